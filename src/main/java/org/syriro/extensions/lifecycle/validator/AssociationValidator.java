/*
 * Lifecycle validation hook that allows a state transition only when the current registry resource
 * is associated with a resource of a configured media type. init reads that media type from the
 * parameter map. validate reads the API name from the resource's XML content for logging, then
 * checks the far end of each association of the resource path. It returns true on the first match
 * and otherwise throws, so it never returns false.
 */
package org.syriro.extensions.lifecycle.validator;

import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.governance.registry.extensions.interfaces.CustomValidations;
import org.wso2.carbon.registry.core.Association;
import org.wso2.carbon.registry.core.Registry;
import org.wso2.carbon.registry.core.jdbc.handlers.RequestContext;

public class AssociationValidator implements CustomValidations {



    private static final String REQUIRED_ASSET = "requiredAssetMediaType";
    /**
     * Stays null unless init finds the parameter; validate calls equals on it, so init must run
     * first with that key set.
     */
    private String requiredAssetMediaType;
    private final QName overViewQName = new QName("overview");
    private final QName apiNameQName = new QName("name");
    private Log log = LogFactory.getLog(AssociationValidator.class);
    private static final String SWAGGER_MEDIA_TYPE = "application/swagger+json";


    public void init(Map parameterMap) {

        // An absent key leaves the field unchanged; any present value is stored through toString.
        if (parameterMap.get(REQUIRED_ASSET) != null) {
            requiredAssetMediaType = parameterMap.get(REQUIRED_ASSET).toString();
        }

    }


    public boolean validate(RequestContext requestContext){

        String apiName = null;
        try {
            String currentResourcePath = requestContext.getResourcePath().getPath();

            apiName = getApiName(requestContext.getResource().getContent());

            Registry registry = requestContext.getRegistry();
            Association[] associations = registry.getAllAssociations(currentResourcePath);

            for (Association association : associations) {

                String associationResourcePath;

                // Take the other end of the association, whichever side the current resource is on
                if (association.getDestinationPath().equals(currentResourcePath)) {
                    associationResourcePath = association.getSourcePath();
                } else {
                    associationResourcePath = association.getDestinationPath();
                }

                String mediaType = registry.getMetaData(associationResourcePath).getMediaType();

                // The first associated resource with a matching media type ends the search; other
                // associations are not examined.
                if (requiredAssetMediaType.equals(mediaType)) {
                    return true;
                }

            }

        } catch (Exception ex) {
            // Any failure, such as unparsable content or a missing path, is logged with the API
            // name if it was already read, and surfaced only as a generic message.
            log.error("Unexpected error occurred while trying to change the life of the API : " + apiName + ".", ex);
            throw new RuntimeException("Internal Server Error.");
        }

        // Reached when no association matched, including when the resource has none.
        String errorMessage;
        if (SWAGGER_MEDIA_TYPE.equals(requiredAssetMediaType)) {
            errorMessage = "A swagger needs to be associated to do state transition.";
        } else {
            errorMessage = "Asset of mediaType ( " + requiredAssetMediaType + " ) required to do state transition";
        }

        log.error(errorMessage);
        throw new RuntimeException(errorMessage);

    }

    /**
     * Casts the content to a byte array of XML and returns the text of the first name child under
     * the first overview child. If either element is missing, next() throws, which validate
     * catches.
     */
    private String getApiName(Object resourceContent) throws Exception {

        ByteArrayInputStream in = new ByteArrayInputStream((byte[] )resourceContent);

        StAXOMBuilder builder = new StAXOMBuilder(in);

        OMElement docElement = builder.getDocumentElement();

        return ((OMElement)((OMElement) docElement.getChildrenWithName(overViewQName).next()).
                getChildrenWithName(apiNameQName).next()).getText();

    }

}
