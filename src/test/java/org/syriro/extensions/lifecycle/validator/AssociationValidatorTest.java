/*
 * Runs AssociationValidator through RegistryExample.validate on the shared registry. It checks
 * that a refused transition comes back as a RuntimeException whose message refusal returns, and
 * that an associated asset of the required media type lets the transition pass.
 */
package org.syriro.extensions.lifecycle.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.syriro.extensions.example.RegistryExample.API;
import static org.syriro.extensions.example.RegistryExample.SWAGGER;
import static org.syriro.extensions.example.RegistryExample.WSDL;
import static org.syriro.extensions.example.RegistryExample.put;
import static org.syriro.extensions.example.RegistryExample.putApi;
import static org.syriro.extensions.example.RegistryExample.validate;

import org.junit.BeforeClass;
import org.junit.Test;
import org.syriro.extensions.example.RegistryExample;
import org.wso2.carbon.registry.core.Registry;

/** The validator as a lifecycle transition runs it, on the embedded registry. */
public class AssociationValidatorTest {

    private static Registry registry;

    @BeforeClass
    public static void start() throws Exception {
        registry = RegistryExample.start();
    }

    /**
     * The message is returned whole so the tests compare it exactly, unlike the handler tests,
     * which compare only the ending.
     */
    private static String refusal(String path, String requiredAssetMediaType) {
        return assertThrows(RuntimeException.class, () -> validate(path, requiredAssetMediaType)).getMessage();
    }

    @Test
    public void transitionNeedsAssociatedSwagger() throws Exception {
        putApi("/validator/api", "Api", "Created");
        assertEquals("A swagger needs to be associated to do state transition.", refusal("/validator/api", SWAGGER));
        put("/validator/swagger", SWAGGER, "{}", null);
        // The link is stored from the swagger to the API with usedBy, and validation still passes,
        // so a link in that direction satisfies the requirement.
        registry.addAssociation("/validator/swagger", "/validator/api", "usedBy");
        assertTrue(validate("/validator/api", SWAGGER));
    }

    @Test
    public void otherMediaTypeAndUnreadableContent() throws Exception {
        putApi("/validator/other", "Other", "Created");
        assertEquals("Asset of mediaType ( " + WSDL + " ) required to do state transition",
                refusal("/validator/other", WSDL));
        // An API resource whose content is JSON rather than the XML metadata gives the generic
        // error message.
        put("/validator/json", API, "{}", "Created");
        assertEquals("Internal Server Error.", refusal("/validator/json", SWAGGER));
    }
}
