/*
 * Answers preview-database queries for the currently bound view node. It calls the database parser
 * servlet with the node's object ID and a module GUID, and shows any server access failure in the
 * bound UI context. bind must run before isCreated or getModuleID, since both dereference the
 * view; unbind clears only the view. Creating, updating and deleting preview databases are all
 * rejected with UnsupportedOperationException.
 */
package com.calnolio.summa.client.sections.dashboard;

import com.calnolio.common.dom.script.preview.PreviewDatabaseHandler;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.SummaDatabaseParserServlet;

import ln.base_data.num.Int32;
import ln.base_data.other.UUID;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

class DashboardPreviewDatabaseHandler implements PreviewDatabaseHandler {
	
	/** current node view */
	private IdentifiableView view;
	/** uiContext for the view node */
	private UIContext uiContext;

	@Override
	public boolean isCreated(@NotNull UUID moduleGuid) {
		try {
			SummaDatabaseParserServlet servlet = ServletAccess.get(SummaDatabaseParserServlet.class);
			// Requires a prior bind, because the view is dereferenced here; the servlet answers
			// per pair of node object ID and module GUID.
			return servlet.readIsPreviewDatabaseCreated(view.getObjectID(), moduleGuid);
		}
		catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(uiContext, e);
		}
		
		// Reached only after a server access failure has already been shown, so callers cannot
		// tell a failed lookup from a database that is not created.
		return false;
	}

	@Override
	public Int32 getModuleID(UUID moduleGuid) {
		try {
			SummaDatabaseParserServlet servlet = ServletAccess.get(SummaDatabaseParserServlet.class);
			return servlet.readPreviewModuleID(view.getObjectID(), moduleGuid);
		}
		catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(uiContext, e);
		}
		
		// Null means the lookup failed and the error was already displayed to the user.
		return null;
	}

	@Override
	public boolean update(UUID moduleGuid, Name moduleName) {
		throw new UnsupportedOperationException("snh: not supported anymore");
	}

	@Override
	public boolean delete(UUID moduleGuid) {
		throw new UnsupportedOperationException("snh: not supported anymore");
	}
	
	@Override
	public boolean create(UUID moduleGuid, Name moduleName) {
		throw new UnsupportedOperationException("snh: not supported anymore");
	}
	

	/**
	 * Sets the current {@link IdentifiableView view node} and the
	 * {@link UIContext uiContext} used to show error messages.
	 */
	void bind(IdentifiableView view, UIContext uiContext) {
		this.view = view;
		this.uiContext = uiContext;
	}
	
	/**
	 * Resets the bound view node.
	 */
	void unbind() {
		// The UI context is kept, so a later bind replaces both fields while an unbind clears only
		// the view.
		this.view = null;
	}

}
