/*
 * Wraps connection-node server and dialog access as lazily run functions. The supplier opens a
 * full-text search and single-select dialog, titled "Verbindung", each time it is called and
 * yields the dialog result. The two functions read a navigation point by identifier and a JDBC
 * configuration by OID through the servlet. A server failure yields null in both functions.
 */
package com.calnolio.summa.client.sections.connection.modelaccess;

import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.connections.jdbc.ConnectionNodesModelAccessService;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.selectionsearch.DefaultSearchResult;
import com.calnolio.lisa.widgets.selectionsearch.SearchAndSingleSelectDialogCreator;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.search.FullTextSearchEngine;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.ConnectionNodeServlet;

import java.util.function.Function;
import java.util.function.Supplier;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

public class ScriptSummaConnectionNodesModelAccessService implements ConnectionNodesModelAccessService {

	@Override
	public Supplier<DefaultSearchResult> getConnectionNodeSearchSupplier(@Nullable UIContext uiContext) {
        // The dialog opens only when the supplier's get is called, not when the supplier is
        // created, and each call opens a new dialog with a new search engine bound to the captured
        // UI context.
        return () -> {
            return SearchAndSingleSelectDialogCreator.showDialog(uiContext, new FullTextSearchEngine(uiContext), UIText.DE("Verbindung"), false).getResult();
        };
	}
	
	@Override @Nullable
	public Function<String, NavigationPoint> readConnectionNodeNavigationPointFunction(@Nullable UIContext uiContext) {
		return conBaseIdentifier -> {
			try {
	    		ConnectionNodeServlet cns = ServletAccess.get(ConnectionNodeServlet.class);
	    		return cns.readJDBCNavigationPoint(conBaseIdentifier);
			}
			catch (ServerAccessException e) {
		       	// Failure here is silent: unlike the JDBC configuration function below, no error
		       	// message is shown, so callers see only a null navigation point.
		       	return null;
			}
		};
	}

	@Override
	public Function<Long, JDBCDatabaseConfig> readConnectionNodeJDBCCDatabaseConfigFunction(){
		return conNodeOID -> {
			try{
				return ServletAccess.get(ConnectionNodeServlet.class).readConnectionNodeJDBCCDatabaseConfig(conNodeOID);
			}
			catch(ServerAccessException e){
				// The error is reported to the user before null is returned.
				ServerAccessUIUtil.showErrorMessage(null, e);
				return null;
			}
		};
	}
}
