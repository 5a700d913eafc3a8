/*
 * Stand-in for the G-Reg generic UI's DropDownDataPopulator interface, which no reachable registry
 * serves. It holds only the two getList methods that an RXT options populator implements; the
 * server supplies the real interface, so the packaged jar leaves this one out.
 */
package org.wso2.carbon.governance.generic.ui.utils;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

import org.wso2.carbon.registry.core.Registry;

public interface DropDownDataPopulator {

    String[] getList(HttpServletRequest request, ServletConfig config);

    String[] getList(String mediaType, String resourcePath, Registry registry);
}
