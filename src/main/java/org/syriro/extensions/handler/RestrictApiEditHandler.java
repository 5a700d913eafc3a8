package org.syriro.extensions.handler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.registry.core.Registry;
import org.wso2.carbon.registry.core.Resource;
import org.wso2.carbon.registry.core.exceptions.RegistryException;
import org.wso2.carbon.registry.core.jdbc.handlers.Handler;
import org.wso2.carbon.registry.core.jdbc.handlers.RequestContext;
import org.wso2.carbon.registry.core.utils.RegistryUtils;

/**
 * Rejects content changes to an existing API unless its lifecycle state equals the configured
 * editable state; updates that leave content unchanged pass.
 */
public class RestrictApiEditHandler extends Handler {

    private static final Log log = LogFactory.getLog(RestrictApiEditHandler.class);

    private String            editableState             = null;

    public void setEditableState(String editableState) {
        this.editableState = editableState;
    }

    @Override
    public void put(RequestContext requestContext) throws RegistryException {
        Resource resource = requestContext.getResource();
        Registry registry = requestContext.getRegistry();
        String resourcePath = requestContext.getResourcePath().getPath();
        String lifecycleStateProperty = "registry.lifecycle.APILifeCycle.state";

        setEditableState(editableState);

        //if api exists
        if(registry.resourceExists(resourcePath)){
            // Only overwriting an existing path is checked; creating a new resource skips all of
            // this.
            Resource oldresource = requestContext.getOldResource();

            Object currentContent = resource.getContent();
            Object oldresourceContent = oldresource.getContent();

            // State comes from the stored resource, not the incoming one, with the list brackets
            // stripped, e.g. "[Published]" becomes "Published"; without the property it is "null".
            String currentLifeCycleState = String.valueOf(oldresource.getProperties().get(lifecycleStateProperty)).replace("[","")
                    .replace("]","");

            // Content may be a String or a byte array, so both sides are turned into text and
            // compared with equals rather than by array identity.
            String currentContentString;
            String oldresourceContentString;

            //if the current content is a string
            if (currentContent instanceof String) {
                currentContentString = (String) currentContent;
                //if the current content is a byte array
            } else {
                // Any content that is not a String is cast to byte[], so another content type
                // throws ClassCastException.
                currentContentString = RegistryUtils.decodeBytes((byte[]) currentContent);
            }

            //if the old resource content is a string
            if (oldresourceContent instanceof String) {
                oldresourceContentString = (String) oldresourceContent;
                //if the old resource content is a byte array
            } else {
                oldresourceContentString = RegistryUtils.decodeBytes((byte[]) oldresourceContent);
            }

            //if the api is not in the allowed state to edit and the request is to edit the content of api
            if (!(currentLifeCycleState.equals(editableState)) && !(currentContentString.equals(oldresourceContentString))) {
                log.error("The API content cannot be updated in " + currentLifeCycleState + " state");
                throw new RuntimeException("The API content cannot be updated in " + currentLifeCycleState + " state");
            }
        }
    }
}
