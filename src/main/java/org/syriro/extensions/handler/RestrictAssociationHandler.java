/*
 * Registry handler that applies the association check to one or two configured types. The
 * comma-separated associationType is split: a single name runs only the forward check on the
 * source, and two names also run the reverse check on the target. Each check is a separate method
 * that reports whether a conflicting association exists. addAssociation throws one
 * RuntimeException if either check is true, or if the configured list has no names or more than
 * two.
 */
package org.syriro.extensions.handler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.registry.core.Association;
import org.wso2.carbon.registry.core.Registry;
import org.wso2.carbon.registry.core.exceptions.RegistryException;
import org.wso2.carbon.registry.core.jdbc.handlers.Handler;
import org.wso2.carbon.registry.core.jdbc.handlers.RequestContext;

public class RestrictAssociationHandler extends Handler {

    private static final Log  log               = LogFactory.getLog(RestrictAssociationHandler.class);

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

        boolean isAssociationAvailable = false;
        boolean isReverseAssociationAvailable = false;

        setMediaType(mediaType);
        setAssociationType(associationType);

        // Counts follow String.split, which drops trailing empty strings: "a" and "a," give 1,
        // "a,b" gives 2, "," gives 0 and "a,,b" gives 3; an unset associationType throws
        // NullPointerException here.
        int associationCount = associationType.split(",").length;
        log.info("Association Count: " + associationCount);
        if (associationCount == 0) {
            log.error("No association types were provided!");
            throw new RuntimeException("No association type were provided!");
        } else if (associationCount > 2) {
            log.error("Invalid number of association types!");
            throw new RuntimeException("Invalid number of association types!");
        } else if (associationCount >= 1) {
            if (associationCount == 1) {
                String associationName = associationType.split(",")[0];

                isAssociationAvailable = isAssociationExists(registry, sourcePath, publisherAssociationType, associationName);
            } else if (associationCount == 2) {
                String associationName = associationType.split(",")[0];
                String reverseAssociationName = associationType.split(",")[1];

                isAssociationAvailable = isAssociationExists(registry, sourcePath, publisherAssociationType, associationName);
                // The reverse check needs the source's media type, which is read from the source
                // metadata before the branch.
                isReverseAssociationAvailable = isReverseAssociationExists(registry, targetPath, reverseAssociationName, currentMediaType);
            }
        }

        if (isAssociationAvailable || isReverseAssociationAvailable) {
            throw new RuntimeException("This association cannot be added!");
        }
    }

    /**
     * Returns true if any existing association of associationName from sourcePath points at a
     * resource of the configured mediaType and the request's own type equals that name; all
     * associations are scanned, each with one metadata lookup, and every match is logged.
     */
    public boolean isAssociationExists(Registry registry, String sourcePath, String publisherAssociationType, String associationName) throws RegistryException {
        Association[] typeAssociations = registry.getAssociations(sourcePath, associationName);
        boolean flag = false;

        for (Association association : typeAssociations) {
            String associationDestinationMediaType = registry.getMetaData(association.getDestinationPath()).getMediaType();

            if (sourcePath.equals(association.getSourcePath()) &&
                    publisherAssociationType.equals(associationName) &&
                    mediaType.equals(associationDestinationMediaType) &&
                    typeAssociations.length >= 1) {

                log.error("This association cannot be added because the asset already has an association of " + associationDestinationMediaType + " media type");
                flag = true;
            }
        }

        return flag;
    }

    /**
     * Returns true if any association of reverseAssociationName from targetPath ends at a resource
     * whose media type equals currentMediaType; the null test means destinations without a media
     * type never match, even when currentMediaType is itself null.
     */
    public boolean isReverseAssociationExists(Registry registry, String targetPath, String reverseAssociationName, String currentMediaType) throws RegistryException {
        Association[] reverseTypeAssociations = registry.getAssociations(targetPath, reverseAssociationName);
        boolean flag = false;

        for (Association association : reverseTypeAssociations) {
            String associationTargetMediaType = registry.getMetaData(association.getDestinationPath()).getMediaType();

            if (associationTargetMediaType != null && associationTargetMediaType.equals(currentMediaType)) {
                log.error("This association cannot be added because the target asset already has an association with " + associationTargetMediaType + " media type");
                flag = true;
            }
        }

        return flag;
    }
}
