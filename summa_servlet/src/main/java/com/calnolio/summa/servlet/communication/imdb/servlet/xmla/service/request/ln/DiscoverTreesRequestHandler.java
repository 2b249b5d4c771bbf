/*
 * Lists every Tree workspace as a discover rowset with only the base OID and NAME columns, keeping
 * each tree the current user may access.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln;

import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions.RestrictionHandler;

import java.util.Collection;
import java.util.Iterator;

public class DiscoverTreesRequestHandler extends DiscoverRequestHandler2<Tree> {

	public DiscoverTreesRequestHandler() {
		// No extra columns are passed, so rows hold just OID and NAME.
		super();
	}

	@Override
	public String getSchemaRowsetName() {
		return "DISCOVER_TREES";
	}

	@Override
	public String getUUID() {
		return "087ED376-5CC2-413D-8B22-AC84014978D0";
	}

	@Override
	public String getDescription() {
		return "A list of all hierarchies.";
	}

	@Override
	protected DiscoverLNResultSet<Tree> doGetData(Collection<RestrictionHandler<Tree>> restrictions) throws LNXMLAInfoException {
		// Takes all workspaces of type Tree and hands them, with the restriction handlers, to the
		// result set.
		Iterator<Tree> trees = SummaRoot.current().getWorkspaceManager().getAllWorkspaces(Tree.class).iterator();

		return new DiscoverIdentifiableResultSet<Tree>(trees, getColumnData(), restrictions) {
			@Override
			protected boolean isPermitted(Tree entity) {
				// Tree access is checked per tree with its own object ID; this is the only per-row
				// check here.
				return SecurityManager.current().hasPermission(SarahPermissions.TreePermissions.create(entity.getObjectID(), false));
			}
		};
	}

}
