/*
 * Asks FunctionalDomainPopulator for dropdown values through RegistryExample.domains, which sets
 * the thread's user and realm first, and checks the entries returned for users with and without
 * api_publisher_ roles.
 */
package org.syriro.extensions.rxt;

import static org.junit.Assert.assertArrayEquals;
import static org.syriro.extensions.example.RegistryExample.addUser;
import static org.syriro.extensions.example.RegistryExample.domains;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.syriro.extensions.example.RegistryExample;
import org.wso2.carbon.context.PrivilegedCarbonContext;

/** The dropdown's values for users of the embedded user store, as the publisher form asks. */
public class FunctionalDomainPopulatorTest {

    @BeforeClass
    public static void start() throws Exception {
        RegistryExample.start();
    }

    @Test
    public void domainsOfCreatorRoles() throws Exception {
        // carol's two api_publisher_ roles give the entries invest and payment, and auditor adds
        // nothing; the result is sorted so the check doesn't depend on order.
        addUser("carol", "api_publisher_invest", "auditor", "api_publisher_payment");
        String[] domains = domains("carol");
        Arrays.sort(domains);
        assertArrayEquals(new String[] { "invest", "payment" }, domains);
    }

    @Test
    public void permissionAndErrorEntries() throws Exception {
        // A user with no api_publisher_ role gets a single explanatory entry instead of an empty
        // list.
        addUser("dave", "auditor");
        assertArrayEquals(new String[] { "User doesn't have permission to create API." }, domains("dave"));
        // With the thread's realm cleared, getList returns an error entry; domains sets the realm
        // again for any later call.
        PrivilegedCarbonContext.getThreadLocalCarbonContext().setUserRealm(null);
        assertArrayEquals(new String[] { "Internal Error while retrieving allowed roles" },
                new FunctionalDomainPopulator().getList(null, null));
    }
}
