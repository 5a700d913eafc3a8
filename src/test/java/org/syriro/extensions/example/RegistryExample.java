/*
 * Boots one embedded registry for the whole JVM and offers static helpers that the example run and
 * the three test classes call against it. put stores a resource with an optional lifecycle state.
 * validate builds a request context and runs AssociationValidator as a transition would. domains
 * sets the thread's user and realm before asking FunctionalDomainPopulator, and addUser fills the
 * in-memory user store. start has to run before any other helper, because they all read the static
 * registry and realm fields it sets; main then walks each scenario in order, and show turns each
 * result or exception into one printed line.
 */
package org.syriro.extensions.example;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.syriro.extensions.lifecycle.validator.AssociationValidator;
import org.syriro.extensions.rxt.FunctionalDomainPopulator;
import org.wso2.carbon.context.PrivilegedCarbonContext;
import org.wso2.carbon.registry.core.Registry;
import org.wso2.carbon.registry.core.Resource;
import org.wso2.carbon.registry.core.ResourcePath;
import org.wso2.carbon.registry.core.config.RegistryContext;
import org.wso2.carbon.registry.core.internal.RegistryDataHolder;
import org.wso2.carbon.registry.core.jdbc.EmbeddedRegistryService;
import org.wso2.carbon.registry.core.jdbc.handlers.RequestContext;
import org.wso2.carbon.registry.core.jdbc.realm.InMemoryRealmService;
import org.wso2.carbon.user.api.UserStoreManager;

/**
 * Does the server's part for the extensions: starts WSO2's embedded registry core, which stands in
 * for the G-Reg / API Manager server, with the handlers of src/test/resources/registry.xml, and runs
 * every job through it, printing each outcome.
 */
public class RegistryExample {

    /**
     * Media types that putApi and the association scenarios stamp on resources; the tests import
     * these constants so every caller uses the same strings.
     */
    public static final String API = "application/vnd.wso2-api+xml";
    public static final String APPCODE = "application/vnd.wso2-appcode+xml";
    public static final String SWAGGER = "application/swagger+json";
    public static final String WSDL = "application/wsdl+xml";
    /**
     * Property that holds the lifecycle state; put sets it only when a state is given, so assets
     * such as swaggers carry none.
     */
    public static final String STATE = "registry.lifecycle.APILifeCycle.state";

    /**
     * Set once by start and shared by every caller in the JVM, so data written by one test stays
     * visible to the next; the tests keep to distinct paths and user names for that reason.
     */
    private static InMemoryRealmService realm;
    private static Registry registry;

    /** Starts the registry once per JVM, on an empty database, and returns it. */
    public static synchronized Registry start() throws Exception {
        // Repeated calls from several test classes reuse the first registry instead of booting a
        // second one, and synchronized keeps two threads from both seeing null.
        if (registry == null) {
            // Tenant domain and id are put on the calling thread's context before the registry is
            // created.
            PrivilegedCarbonContext carbonContext = PrivilegedCarbonContext.getThreadLocalCarbonContext();
            carbonContext.setTenantDomain("carbon.super");
            carbonContext.setTenantId(-1234);
            realm = new InMemoryRealmService();
            // The data holder gets the same realm that the registry context receives below, so
            // both work with one user store.
            RegistryDataHolder.getInstance().setRealmService(realm);
            // The path is relative to the working directory, so start finds the configuration only
            // when run from the project root; try-with-resources closes the stream once the
            // context has been read.
            try (InputStream in = new FileInputStream("src/test/resources/registry.xml")) {
                RegistryContext context = RegistryContext.getBaseInstance(in, realm);
                // setSetup(true) prepares the database schema on start, and the database
                // configuration named embedded in registry.xml is the one selected.
                context.setSetup(true);
                context.selectDBConfig("embedded");
                registry = new EmbeddedRegistryService(context).getSystemRegistry();
            }
        }
        return registry;
    }

    /**
     * Returns null until start has run.
     */
    public static InMemoryRealmService realm() {
        return realm;
    }

    /** Puts an API whose content names it, in the given lifecycle state. */
    public static void putApi(String path, String name, String state) throws Exception {
        // The name is joined into the XML as it stands, unescaped, so it should hold no markup
        // characters.
        put(path, API, "<metadata><overview><name>" + name + "</name></overview></metadata>", state);
    }

    /**
     * A put on an existing path replaces the stored resource, which is how callers change content
     * or state; a null state leaves the lifecycle property off.
     */
    public static void put(String path, String mediaType, String content, String state) throws Exception {
        Resource resource = registry.newResource();
        resource.setMediaType(mediaType);
        resource.setContent(content);
        if (state != null) {
            resource.setProperty(STATE, state);
        }
        registry.put(path, resource);
    }

    /** What the lifecycle does on a transition: init with the validation's parameters, then validate. */
    public static boolean validate(String path, String requiredAssetMediaType) throws Exception {
        // requiredAssetMediaType is the only parameter passed, and init runs before validate, the
        // same order a transition uses.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("requiredAssetMediaType", requiredAssetMediaType);
        AssociationValidator validator = new AssociationValidator();
        validator.init(parameters);
        // The context carries only the registry, the path and the resource read back from the
        // store; the other constructor arguments stay null, so the path has to have been stored
        // first.
        RequestContext requestContext = new RequestContext(registry, null, null);
        requestContext.setResourcePath(new ResourcePath(path));
        requestContext.setResource(registry.get(path));
        // A refusal shows up as a RuntimeException with a message, not as false; the tests rely on
        // that.
        return validator.validate(requestContext);
    }

    /** What the publisher form does: the dropdown's values for the logged-in user. */
    public static String[] domains(String userName) throws Exception {
        // Username and realm stay set on the current thread, so later registry work on this thread
        // sees the last user that domains was asked about.
        PrivilegedCarbonContext carbonContext = PrivilegedCarbonContext.getThreadLocalCarbonContext();
        carbonContext.setUsername(userName);
        carbonContext.setUserRealm(realm.getBootstrapRealm());
        // Only the media type and the registry are passed; the resource path is null.
        return new FunctionalDomainPopulator().getList(API, null, registry);
    }

    public static void addUser(String userName, String... roles) throws Exception {
        // Missing roles are created first, because addUser needs them to exist; a role that
        // already exists from an earlier call is reused, so one role can serve several users.
        UserStoreManager users = realm.getBootstrapRealm().getUserStoreManager();
        for (String role : roles) {
            if (!users.isExistingRole(role)) {
                users.addRole(role, null, null);
            }
        }
        // Every user gets the same password, and a call with no roles adds a user with an empty
        // role list.
        users.addUser(userName, "password", roles, null, null);
    }

    /**
     * The label is printed with either the job's value or, on any exception, "refused: " plus the
     * message, so main carries on after a refusal; a String array prints element by element, for
     * example [invest, payment].
     */
    private static void show(String what, Callable<Object> job) {
        String outcome;
        try {
            Object value = job.call();
            outcome = value instanceof String[] ? Arrays.toString((String[]) value) : String.valueOf(value);
        } catch (Exception e) {
            outcome = "refused: " + e.getMessage();
        }
        System.out.println(what + " -> " + outcome);
    }

    public static void main(String[] args) throws Exception {
        final Registry registry = start();

        System.out.println("1, 2. RestrictApiDeleteHandler and RestrictApiEditHandler (deletable and editable in Created)");
        // Each later step depends on this one: the content changes in Created, then only the state
        // changes, then the content changes while Published, then a delete is tried while
        // Published.
        putApi("/apis/payments", "Payments", "Created");
        show("edit content in Created", () -> { putApi("/apis/payments", "Payments v2", "Created"); return "done"; });
        show("move to Published, content unchanged", () -> { putApi("/apis/payments", "Payments v2", "Published"); return "done"; });
        show("edit content in Published", () -> { putApi("/apis/payments", "Payments v3", "Published"); return "done"; });
        show("delete in Published", () -> { registry.delete("/apis/payments"); return "done"; });
        // The API goes back to Created with its content unchanged, so the delete that follows can
        // pass and resourceExists reports false.
        putApi("/apis/payments", "Payments v2", "Created");
        show("delete in Created", () -> { registry.delete("/apis/payments"); return "exists: " + registry.resourceExists("/apis/payments"); });

        System.out.println("3, 4, 5, 6. Association handlers, each reached through AssociationFilter");
        putApi("/apis/cards", "Cards", "Created");
        // Each row gives a path prefix, a media type and an association type; the two targets per
        // row try a first association and then a second of the same kind.
        for (String[] asset : new String[][] { { "appcode", APPCODE, "appcode" }, { "swagger", SWAGGER, "depends" },
                { "wsdl", WSDL, "implements" } }) {
            for (int i = 1; i <= 2; i++) {
                // For example, the swagger row with i = 2 yields /swaggers/swagger2.
                final String target = "/" + asset[0] + "s/" + asset[0] + i;
                final String type = asset[2];
                put(target, asset[1], "{}", null);
                show("associate /apis/cards " + type + " " + target, () -> {
                    registry.addAssociation("/apis/cards", target, type);
                    return "added";
                });
            }
        }

        System.out.println("7. AssociationValidator (requiredAssetMediaType " + SWAGGER + ")");
        putApi("/apis/invest", "Invest", "Created");
        // The first transition runs before any association exists; a swagger is then stored and
        // linked with depends before the second run.
        show("transition without a swagger", () -> validate("/apis/invest", SWAGGER));
        put("/swaggers/invest", SWAGGER, "{}", null);
        registry.addAssociation("/apis/invest", "/swaggers/invest", "depends");
        show("transition with a swagger", () -> validate("/apis/invest", SWAGGER));

        System.out.println("8. FunctionalDomainPopulator");
        // alice holds two api_publisher_ roles and one other role, while bob gets none.
        addUser("alice", "api_publisher_payment", "api_publisher_cards", "auditor");
        addUser("bob");
        show("alice (payment, cards, auditor)", () -> domains("alice"));
        show("bob (no creator role)", () -> domains("bob"));
        // The registry's cache and log writer threads run on, as in the server.
        System.exit(0);
    }
}
