/*
 * Registry handler that checks a new association in both directions before it is added. The source
 * must not already link, under the forward type, to an asset of the configured media type, and the
 * target must not already link, under the reverse type, to an asset with the source's media type.
 * Both checks run to the end and log each match, then a single RuntimeException is thrown if
 * either found one.
 */
package org.syriro.extensions.handler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.registry.core.Association;
import org.wso2.carbon.registry.core.Registry;
import org.wso2.carbon.registry.core.exceptions.RegistryException;
import org.wso2.carbon.registry.core.jdbc.handlers.Handler;
import org.wso2.carbon.registry.core.jdbc.handlers.RequestContext;

public class RestrictApiSwaggerHandler extends Handler {

    private static final Log  log               = LogFactory.getLog(RestrictApiSwaggerHandler.class);

    private String            mediaType             = null;
    private String            associationType        = null;

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setAssociationType(String associationType) {
        this.associationType = associationType;
    }

    @Override
    public void addAssociation(RequestContext requestContext) throws RegistryException {
        Registry registry = requestContext.getRegistry();
        String sourcePath = requestContext.getSourcePath();
        String targetPath = requestContext.getTargetPath();
        String currentMediaType = registry.getMetaData(sourcePath).getMediaType();
        String publisherAssociationType = requestContext.getAssociationType();

        boolean isAssociation = false;
        boolean isReverseAssociation = false;

        setMediaType(mediaType);
        setAssociationType(associationType);

            // associationType must hold at least two comma-separated names, forward then reverse,
            // such as "a,b"; with only one name, index 1 throws ArrayIndexOutOfBoundsException.
            String associationName = associationType.split(",")[0];
            String reverseAssociationName = associationType.split(",")[1];

            Association[] typeAssociations = registry.getAssociations(sourcePath, associationName);

            Association[] reverseTypeAssociations = registry.getAssociations(targetPath, reverseAssociationName);

            for (Association association : typeAssociations) {
                String associationDestinationMediaType = registry.getMetaData(association.getDestinationPath()).getMediaType();

                // This matches only when the request's own association type equals the forward
                // name and the destination's media type equals the configured one.
                if (sourcePath.equals(association.getSourcePath()) &&
                        publisherAssociationType.equals(associationName) &&
                        mediaType.equals(associationDestinationMediaType) &&
                        typeAssociations.length >= 1) {

                    log.error("This association cannot be added because the asset already has an association of same media type");
                    isAssociation = true;
                }
            }
            for (Association association : reverseTypeAssociations) {
                String associationTargetMediaType = registry.getMetaData(association.getDestinationPath()).getMediaType();
                // The reverse check ignores the requested type: it refuses whenever an existing
                // reverse association from the target ends at an asset with the source's media
                // type, and the null test skips destinations without a media type.
                if (associationTargetMediaType != null && associationTargetMediaType.equals(currentMediaType)) {
                    log.error("This association cannot be added because the target asset already has an association with same media type");
                    isReverseAssociation = true;
                }
            }

        if (isAssociation || isReverseAssociation) {
            throw new RuntimeException("Exception: Association of same media type already exists");
        }
    }
}
