/*
 * Checks the handlers that registry.xml attaches to the shared registry by making ordinary
 * registry calls through RegistryExample and asserting on the exception messages they raise. Each
 * test works in its own folder, so resources left by other tests in the same JVM don't interfere.
 * assertRefused matches only the end of a message, and associate builds a handler directly to try
 * associationType values other than the configured one.
 */
package org.syriro.extensions.handler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.syriro.extensions.example.RegistryExample.APPCODE;
import static org.syriro.extensions.example.RegistryExample.SWAGGER;
import static org.syriro.extensions.example.RegistryExample.WSDL;
import static org.syriro.extensions.example.RegistryExample.put;
import static org.syriro.extensions.example.RegistryExample.putApi;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.syriro.extensions.example.RegistryExample;
import org.wso2.carbon.registry.core.Registry;
import org.wso2.carbon.registry.core.jdbc.handlers.RequestContext;
import org.wso2.carbon.registry.core.utils.RegistryUtils;

/** The handlers as src/test/resources/registry.xml joins them to the embedded registry. */
public class RestrictHandlersTest {

    private static Registry registry;

    @BeforeClass
    public static void start() throws Exception {
        registry = RegistryExample.start();
    }

    /**
     * Only the ending is compared, so any text that comes before the expected phrase in the
     * exception message is ignored.
     */
    private static void assertRefused(String message, ThrowingRunnable request) {
        assertTrue(assertThrows(Exception.class, request).getMessage().endsWith(message));
    }

    private static String content(String path) throws Exception {
        // Stored content comes back as bytes and is decoded to check which name was kept.
        return RegistryUtils.decodeBytes((byte[]) registry.get(path).getContent());
    }

    @Test
    public void deleteOnlyInDeletableState() throws Exception {
        // The API survives a refused delete while Published; after putApi moves it to Created with
        // unchanged content, the delete passes.
        putApi("/delete/api", "Api", "Published");
        assertRefused("The API cannot be deleted in Published state", () -> registry.delete("/delete/api"));
        assertTrue(registry.resourceExists("/delete/api"));
        putApi("/delete/api", "Api", "Created");
        registry.delete("/delete/api");
        assertFalse(registry.resourceExists("/delete/api"));
    }

    @Test
    public void contentChangeRefusedOutsideEditableState() throws Exception {
        // Both changes are refused with the Published message, the one that keeps Published and
        // the one that also moves to Created, so the stored state decides; the stored name stays
        // Api.
        putApi("/edit/api", "Api", "Published");
        assertRefused("The API content cannot be updated in Published state",
                () -> putApi("/edit/api", "Changed", "Published"));
        assertRefused("The API content cannot be updated in Published state",
                () -> putApi("/edit/api", "Changed", "Created"));
        assertTrue(content("/edit/api").contains("<name>Api</name>"));
    }

    @Test
    public void newApiUnchangedContentAndEditableStatePass() throws Exception {
        // A new path is accepted in any state, and with unchanged content the state can move from
        // Retired to Deprecated to Created; the content change goes through only once the API is
        // in Created.
        putApi("/edit/new", "Api", "Retired");
        putApi("/edit/new", "Api", "Deprecated");
        putApi("/edit/new", "Api", "Created");
        putApi("/edit/new", "Changed", "Created");
        assertTrue(content("/edit/new").contains("<name>Changed</name>"));
    }

    /** A first association of the type to an asset of the media type passes; a second is refused. */
    private static void assertSecondRefused(String folder, String mediaType, String type, String message)
            throws Exception {
        // The folder keeps each case's paths apart, for example /swagger/api, /swagger/one and
        // /swagger/two; if the first addAssociation throws, the test fails before the refusal is
        // checked.
        putApi(folder + "/api", "Api", "Created");
        put(folder + "/one", mediaType, "{}", null);
        put(folder + "/two", mediaType, "{}", null);
        registry.addAssociation(folder + "/api", folder + "/one", type);
        assertRefused(message, () -> registry.addAssociation(folder + "/api", folder + "/two", type));
    }

    @Test
    public void secondAppcodeRefused() throws Exception {
        // Each association type has its own refusal message.
        assertSecondRefused("/appcode", APPCODE, "appcode", "the asset already has an association of same media type");
    }

    @Test
    public void secondSwaggerRefused() throws Exception {
        assertSecondRefused("/swagger", SWAGGER, "depends", "Association of same media type already exists");
    }

    @Test
    public void secondAssociationOfConfiguredNameRefused() throws Exception {
        assertSecondRefused("/association", WSDL, "implements", "This association cannot be added!");
    }

    @Test
    public void swaggerUsedByAnotherApiRefused() throws Exception {
        // The existing link runs from the swagger to the first API with usedBy, and a depends link
        // from the second API is still refused, so this reverse link counts as taken.
        putApi("/swagger/first", "First", "Created");
        putApi("/swagger/second", "Second", "Created");
        put("/swagger/shared", SWAGGER, "{}", null);
        registry.addAssociation("/swagger/shared", "/swagger/first", "usedBy");
        assertRefused("Association of same media type already exists",
                () -> registry.addAssociation("/swagger/second", "/swagger/shared", "depends"));
    }

    /** The handler configured as registry.xml would with another associationType value. */
    private static ThrowingRunnable associate(String associationType, String source, String target) {
        // The request's association type is fixed to implements while the configured value varies,
        // so only the handling of associationType differs between calls.
        RestrictAssociationHandler handler = new RestrictAssociationHandler();
        handler.setMediaType(WSDL);
        handler.setAssociationType(associationType);
        RequestContext requestContext = new RequestContext(registry, null, null);
        requestContext.setSourcePath(source);
        requestContext.setTargetPath(target);
        requestContext.setAssociationType("implements");
        // The handler and context are built now, but addAssociation runs only when assertRefused
        // invokes the runnable.
        return () -> handler.addAssociation(requestContext);
    }

    @Test
    public void associationNamesChecked() throws Exception {
        putApi("/names/first", "First", "Created");
        putApi("/names/second", "Second", "Created");
        put("/names/wsdl", WSDL, "{}", null);
        // With implements,implementedBy configured, the existing implementedBy link to the first
        // API blocks linking a second API; ",," yields no type names and three names are too many,
        // and each case has its own message.
        registry.addAssociation("/names/wsdl", "/names/first", "implementedBy");
        assertRefused("This association cannot be added!",
                associate("implements,implementedBy", "/names/second", "/names/wsdl"));
        assertRefused("No association type were provided!", associate(",,", "/names/second", "/names/wsdl"));
        assertRefused("Invalid number of association types!",
                associate("implements,implementedBy,uses", "/names/second", "/names/wsdl"));
    }
}
