/*
 * Registry handler that refuses to delete a resource unless its API lifecycle state property
 * equals the configured deletable state, signalling the refusal with a logged RuntimeException.
 */
package org.syriro.extensions.handler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.registry.core.Resource;
import org.wso2.carbon.registry.core.exceptions.RegistryException;
import org.wso2.carbon.registry.core.jdbc.handlers.Handler;
import org.wso2.carbon.registry.core.jdbc.handlers.RequestContext;

public class RestrictApiDeleteHandler extends Handler {

	private static final Log log = LogFactory.getLog(RestrictApiDeleteHandler.class);

    /**
     * Compared as an exact, case-sensitive string; if never set, the comparison is with null and
     * fails, so every delete is refused.
     */
    private String            deletableState             = null;

    public void setDeletableState(String deletableState) {
        this.deletableState = deletableState;
    }

    @Override
    public void delete(RequestContext requestContext) throws RegistryException {
        Resource resource = requestContext.getResource();

        String lifecycleStateProperty = "registry.lifecycle.APILifeCycle.state";
        setDeletableState(deletableState);
        // The property value prints as a list, e.g. "[Created]", so the brackets are stripped to
        // leave "Created". A resource without this property is in state "null".
        String currentState = String.valueOf(resource.getProperties().get(lifecycleStateProperty)).replace("[", "").replace("]", "");

        // Example: with deletable state "Created", a resource in "[Published]" throws "The API
        // cannot be deleted in Published state".
        if (!currentState.equals(deletableState)) {
            log.error("The API cannot be deleted in " + currentState + " state");
            throw new RuntimeException("The API cannot be deleted in " + currentState + " state");
        }
    }
}
