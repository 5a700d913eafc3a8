/*
 * Registry handler that refuses to add an association when the source asset already has one of the
 * configured type pointing at an asset of the configured media type. Both settings arrive through
 * the setters before addAssociation runs, and the refusal is signalled by a logged
 * RuntimeException thrown out of the handler.
 */
package org.syriro.extensions.handler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.registry.core.Association;
import org.wso2.carbon.registry.core.Registry;
import org.wso2.carbon.registry.core.exceptions.RegistryException;
import org.wso2.carbon.registry.core.jdbc.handlers.Handler;
import org.wso2.carbon.registry.core.jdbc.handlers.RequestContext;

public class RestrictApiAppcodeHandler extends Handler {

    private static final Log  log               = LogFactory.getLog(RestrictApiAppcodeHandler.class);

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
        String publisherAssociationType = requestContext.getAssociationType();

        setMediaType(mediaType);
        setAssociationType(associationType);

        // Only the first comma-separated entry is used, so "a,b" gives "a"; associationType must
        // be set, or split throws NullPointerException.
        String associationName = associationType.split(",")[0];
        Association[] typeAssociations = registry.getAssociations(sourcePath, associationName);

        // Each existing association of that type costs one metadata lookup on its destination; a
        // request whose own type differs from the name, such as "b" here, never matches, so the
        // add goes through.
        for (Association association : typeAssociations) {
            String associationDestinationMediaType = registry.getMetaData(association.getDestinationPath()).getMediaType();

            if (sourcePath.equals(association.getSourcePath()) &&
                    publisherAssociationType.equals(associationName) &&
                    typeAssociations.length >= 1 && mediaType.equals(associationDestinationMediaType)) {

                log.error("This association cannot be added because the asset already has an association of same media type");
                throw new RuntimeException("This association cannot be added because the asset already has an association of same media type");
            }
        }
    }
}
