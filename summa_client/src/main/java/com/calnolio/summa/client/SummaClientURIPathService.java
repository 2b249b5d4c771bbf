/*
 * Looks up the URI path of an object ID on the server through the RQL servlet, and shows an error
 * while returning URIPath.NIL when the server call fails.
 */
package com.calnolio.summa.client;

import com.calnolio.lisa.panelwidgets.URIPathService;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.RQLServlet;

import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public class SummaClientURIPathService implements URIPathService {
    @NotNull
    public URIPath retrieveURIPathForOID(long objectID) {
        // The UI context is taken before the server call so that an error can be shown in the
        // current container. This step assumes such a container exists.
        UIContext uiContext = UIController.getInstance().getCurrentUIContainer().getUIContext();

        try {
            return ((RQLServlet)ServletAccess.get(RQLServlet.class)).readURIPathForOID(objectID);
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(uiContext, e);
            // Returning NIL instead of null keeps the @NotNull contract when the server cannot be
            // reached.
            return URIPath.NIL;
        }
    }
}
