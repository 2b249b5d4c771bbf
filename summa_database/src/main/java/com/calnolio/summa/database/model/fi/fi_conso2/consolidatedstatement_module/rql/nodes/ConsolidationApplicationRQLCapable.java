/*
 * Exposes an AppNode consolidation application as a REST resource through default methods. The
 * path segment is the encoded domain ID of the node. The parent resource is the consolidation
 * application manager held by SummaRoot, which decodes that segment again in getChild. Read copies
 * the name, parent, level, icon, row format, journal tree and group statement into the container
 * and ends with fillRowData. Update reparents the node only when needed and then applies the name
 * and icon. A nested manager lists the application's IMDB modules.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableFolderNode;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.tree.rql.RQLDirectoryElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.apps.AppNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.ConsolidatedStatementRQLUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.RQLConsolidatedStatementWorkspace;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.journal.ConsolidatedStatementJournalRQLWrapper;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes._message._ConsolidationApplicationRQLCapable;
import com.calnolio.summa.database.model.fi.rql.ModuleDependant;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

public interface ConsolidationApplicationRQLCapable extends RQLConsolidatedStatementWorkspace, Castable<AppNode>, DomainIdentifiable, ModuleDependant {
	@Override
	default URIPathSegment getPathSegment() {
		// The encoded domain ID must round-trip through the decode in
		// ConsolidationApplicationRQLManager.getChild, or lookups of this resource fail.
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(((AppNode) getCastedInstance()).getDomainID()));
	};

	@Override
	default Resource getParentResource() {
		return SummaRoot.current().getConsolidationApplicationRQLManager();
	}

	@Read
	default void readConsolidationApplicationRQLCapable(_ConsolidationApplicationRQLCapable.Read r) throws ResourceException {
		Node node = (Node) getCastedInstance();

		// Build the name
		Name name = RQLUtil.getName(node);
		r.setName(RQLUtil.getName(node));
		r.setAnyName(AnyName.valueOf((NameData) name));

		// Build the parent according to the parent type
		Node parent = node.getParent();
		RQLConsolidatedStatementWorkspace nodeParent = null;
		// Only a TaskableFolderNode parent is wrapped. Any other parent is cast directly, so it
		// must already implement RQLConsolidatedStatementWorkspace, or ClassCastException is
		// thrown.
		if (parent instanceof TaskableFolderNode) {
			nodeParent = ConsolidatedStatementRQLUtil.getWrappedParent(parent);
		} else {
			nodeParent = (RQLConsolidatedStatementWorkspace) parent;
		}
		r.setParent(nodeParent);
		
		// Build the level
		r.setLevel(RQLUtil.calculateLevel(node, false));

		// Build icon
		Symbol icon = node.getSymbol();
		r.setIcon(icon);

		// Build the format
		r.setRowFormat(RQLUtil.getRowFormat(node.getRowFormatID()));

		// Build the group statement tree
		r.setGroupStatementDirectory(new ConsolidatedStatementJournalRQLWrapper((InnerMultidimensionalTree) ((AppNode) getCastedInstance()).getTree()));

		// Build the group statement
		r.setGroupStatement(ConsolidatedStatementRQLUtil.findConsolidatedFinancialStatement(node));

		r.fillRowData();
	}

	@Update
	default void updateConsolidationApplicationRQLCapable(_ConsolidationApplicationRQLCapable.Update u) throws ResourceException {
		AppNode appNode = (AppNode) getCastedInstance();

		RQLHierarchyElement parent = u.getParent(ConsolidatedStatementRQLUtil.getWrappedParent(appNode.getParent()));
		if (parent != null) {
			// Reparenting is skipped when the requested parent equals the current node, or when it
			// is a directory element that unwraps to the current node. For example, if the client
			// sends back the wrapped current folder, the first test passes, but the unwrapped
			// parent equals the current one, so addChild is not called.
			if (!parent.equals(appNode.getParent()) && !(parent instanceof RQLDirectoryElement
					&& ConsolidatedStatementRQLUtil.getUnwrapParent((RQLDirectoryElement) parent).equals(appNode.getParent()))) {
				ConsolidatedStatementRQLUtil.getUnwrapParent((RQLDirectoryElement) parent).addChild(appNode);
			}

			Name name = u.getName(appNode.getNameData().getGlobalName());
			// The current global name is the default, and the helper decides whether forceName
			// runs.
			RQLParameterUpdateHelper.updateName(name, () -> appNode.forceName((NameData) name));

			// Update the icon
			final Symbol icon = u.getIcon(appNode.getSymbol());
			RQLParameterUpdateHelper.updateSymbol(icon, () -> appNode.setSymbol(icon));
		} else {
			// A null parent aborts the update before the name or icon change.
			throw new IllegalUserActionException(UIText
					.textDE("Bitte geben Sie ein Elternelement für die Anwendung '%1' an!")
					.param("%1", (Data) appNode.getName_2())
					.build()
			);
		}
	}

	default ConsolidationApplicationIMDBModuleRQLManager getConsolidationApplicationIMDBModulesRQLManager() {
		// A new sub-resource is created on each call, with this application as its parent.
		return new ConsolidationApplicationIMDBModuleRQLManager(this);
	}

}
