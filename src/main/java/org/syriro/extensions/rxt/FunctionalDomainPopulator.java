package org.syriro.extensions.rxt;

import java.util.ArrayList;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.context.CarbonContext;
import org.wso2.carbon.governance.generic.ui.utils.DropDownDataPopulator;
import org.wso2.carbon.registry.core.Registry;
import org.wso2.carbon.user.api.UserRealm;

/**
 * Both getList overloads ignore their arguments. The list depends only on the user in the
 * thread-local Carbon context.
 */
public class FunctionalDomainPopulator implements DropDownDataPopulator {

    private static final Log log = LogFactory.getLog(FunctionalDomainPopulator.class);

    private static final String[] API_CREATOR_ROLES = { "api_publisher_payment", "api_publisher_cards",
            "api_publisher_invest" };

    public String[] getList(HttpServletRequest httpServletRequest, ServletConfig servletConfig) {
        return getDomainList();
    }

    public String[] getList(String mediaType, String resourcePath, Registry registry) {
        return getDomainList();
    }

    private String[] getDomainList() {
        CarbonContext carbonContext = CarbonContext.getThreadLocalCarbonContext();
        String userName = carbonContext.getUsername();
        UserRealm userRealm = carbonContext.getUserRealm();
        try {
            //Get roles of current user
            String[] rolesOfCurrentUser =  userRealm.getUserStoreManager().getRoleListOfUser(userName);
            ArrayList<String> allowedDomains = new ArrayList<String>();


            //Check if those roles matches with api creator roles
            for (String role : rolesOfCurrentUser) {
                // Looping through the Array, looking to see if the text is found
                for (String apiCreatorRole : API_CREATOR_ROLES) {
                    if (role.equals(apiCreatorRole)) {
                        // Strip the "api_publisher_" prefix to get the domain name
                        String roleName = apiCreatorRole.substring(14);
                        // For example, "api_publisher_cards" yields "cards".
                        allowedDomains.add(roleName);
                        break;
                    }
                }
            }

            // The dropdown never gets an empty list. A user with no creator role sees this message
            // as the only entry.
            if (allowedDomains.isEmpty()) {
                allowedDomains.add("User doesn't have permission to create API.");
            }

            return allowedDomains.toArray(new String[allowedDomains.size()]);

        } catch (Exception e) {
            // Errors are logged, not thrown. They show as a single dropdown entry instead.
            log.error("Internal Error while retrieving allowed roles", e);
            return new String[] { "Internal Error while retrieving allowed roles" };
        }
    }

}
