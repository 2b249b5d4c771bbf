/*
 * Exposes a single execute call, tagged @Servlet(671), that takes a request path string and
 * returns the HTTPContent produced for it; failures reach the caller as ServerAccessException.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Execute;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.sarah.shared.web.HTTPContent;

@Servlet(671)
public interface EdgarGetValuesServlet extends PackagedResponseServlet {

    @Execute
    @MethodKey(673)
    HTTPContent executeServlet(String requestPath) throws ServerAccessException;
}
