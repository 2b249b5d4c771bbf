/*
 * Creates financial statement nodes. It can copy an existing statement under a target with a new
 * name and month range, or create an empty smart-accounting or consolidated statement under a
 * parent. The copy is made in Util.createFinancialStatementCopy. It uses an AppCopyContext to
 * collect the apps the copy updated or left out, and fills the AppCopyContainer returned to the
 * client. The servlet then adds execution containers from the copy's app-provider children via
 * AppsServletImpl. AppCopyContext holds updated apps with their blueprints and omitted apps in the
 * order they are reported.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.database.apps.Blueprint;
import com.calnolio.sarah.database.apps.ModuleOwner;
import com.calnolio.sarah.database.apps.PersistentApp;
import com.calnolio.sarah.database.model.tree.FileNode2;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TextDocumentNode;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.container.AppCopyContainer;
import com.calnolio.summa.database.apps.YouniversalAppAssistantNode;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.ConsolidatedFinancialStatementNode;
import com.calnolio.summa.database.model.multidimensional.ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode;
import com.calnolio.summa.database.model.multidimensional.SmartAccountingStatementTimeLevelDependentMultidimensionalTreeNode;
import com.calnolio.summa.database.model.smartaccounting.SmartAccountingFinancialStatementNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.apps.AppsServletImpl;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialStatementServlet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FinancialStatementServletImpl extends AbstractIMDBServlet implements FinancialStatementServlet {

	/**
	 * The container is filled in two stages: first the updated and omitted apps from Util, then
	 * the execution containers collected from the new copy.
	 */
	@Override
	public AppCopyContainer createFinancialStatementCopy(long sourceOID,
														 long targetOID,
														 Name copyName,
														 @NotNull MonthRange monthRange) {
		AppCopyContainer result = new AppCopyContainer();

		Node copy = Util.createFinancialStatementCopy(result, sourceOID, targetOID, copyName, monthRange);
		AppsServletImpl.collectAppProviderChildren(copy, result.getExecutionContainers());
		return result;
	}

	/**
	 * The month range may be null and is given to the node's constructor. The node is named only
	 * after it has been attached to the parent. A missing parent becomes a ServerAccessException.
	 */
	@Override
	public void createSmartAccountingFinancialStatementNode(long parentOID,
															@Nullable MonthRange monthRange,
															Name name) throws ServerAccessException {
		try {
			Node parent = (Node) IdentifiableManager.current().getIdentifiable(parentOID);
			SmartAccountingFinancialStatementNode node = new SmartAccountingFinancialStatementNode(monthRange);
			parent.addChild(node);
			node.setName((NameData) name);
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}

	/**
	 * Works like the smart-accounting variant, but builds a ConsolidatedFinancialStatementNode.
	 */
	@Override
	public void createConsolidatedFinancialStatementNode(long parentOID,
														 @Nullable MonthRange monthRange,
														 Name name) throws ServerAccessException {
		try {
			Node parent = (Node) IdentifiableManager.current().getIdentifiable(parentOID);
			ConsolidatedFinancialStatementNode node = new ConsolidatedFinancialStatementNode(monthRange);
			parent.addChild(node);
			node.setName((NameData) name);
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}

	public static final class Util {
		/**
		 * Source and target are looked up with the runtime-exception variant. The copy context
		 * uses the target as its tree boundary and option keys that skip text document nodes, file
		 * nodes and "appState". The copy is attached only after the app lists have been gathered.
		 */
		@NotNull
		public static Node createFinancialStatementCopy(AppCopyContainer result,
														long sourceOID,
														long targetOID,
														Name copyName,
														@NotNull MonthRange monthRange) {
			Node source = (Node) IdentifiableManager.current().getIdentifiableThrowRuntimeException(sourceOID);
			Node target = (Node) IdentifiableManager.current().getIdentifiableThrowRuntimeException(targetOID);

			AppCopyContext context = new AppCopyContext(target,
					TextDocumentNode.SKIP_COPY_TEXTDOCUMENTNODE, FileNode2.SKIP_COPY_FILENODE2,
					"appState");

			Node copy = (Node) source.createCopy(target, context);
			// report app assistant nodes of the source that have a newer version as updated apps
			source.getTreeIterator().forEachRemaining(node -> {
				if (!(node instanceof YouniversalAppAssistantNode) ||
						!((YouniversalAppAssistantNode) node).hasNewVersion()) {
					return;
				}
				result.getUpdatedApps().add(node.createIdentifiableView());
			});
			// Apps the copy context reported as updated are added after those found in the source
			// tree walk above.
			for (ModuleOwner moduleOwner : context.getUpdatedApps()) {
				result.getUpdatedApps().add(moduleOwner.createIdentifiableView());
			}
			for (ModuleOwner moduleOwner : context.getOmittedApps()) {
				result.getOmittedApps().add(moduleOwner.createIdentifiableView());
			}
			// The copy is attached and named before its month range is set. A copy of neither
			// supported statement type throws UnsupportedOperationException, and by then it has
			// already been added under the target.
			target.addChild(copy);
			copy.setName((NameData) copyName, true);
			if ((Object) copy instanceof ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode) {
				((ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode) (Object) copy).setMonthRange(monthRange);
			} else if ((Object) copy instanceof SmartAccountingStatementTimeLevelDependentMultidimensionalTreeNode) {
				((SmartAccountingStatementTimeLevelDependentMultidimensionalTreeNode) (Object) copy).setMonthRange(monthRange);
			} else {
				throw new UnsupportedOperationException("snh: " + copy);
			}
			return copy;
		}
	}

	/**
	 * Records, during a copy, which apps got an updated blueprint and which were left out. Util
	 * then reads both lists back.
	 */
	public static final class AppCopyContext extends CopyContext implements PersistentApp.AppCopyContext {
		/**
		 * Keyed by app, so reporting the same app again replaces its blueprint and the app is
		 * listed only once. The iteration order follows the HashMap and is not fixed.
		 */
		private final Map<ModuleOwner, Blueprint> updatedBlueprints = new HashMap<>();
		/**
		 * Keeps the report order and any duplicates.
		 */
		private final List<ModuleOwner> omittedApps = new ArrayList<>();

		public AppCopyContext(Node isCopyUpToThisPointInTree, String... optionKeys) {
			super(isCopyUpToThisPointInTree, optionKeys);
		}

		@Override
		public void addUpdatedApp(ModuleOwner app, Blueprint updatedBlueprint) {
			updatedBlueprints.put(app, updatedBlueprint);
		}

		@Override
		public @NotNull Collection<ModuleOwner> getUpdatedApps() {
			// A read-only view backed by the map, so apps added later also show up in it.
			return Collections.unmodifiableCollection(updatedBlueprints.keySet());
		}

		@Override
		public @Nullable Blueprint getUpdatedBlueprintForApp(ModuleOwner oldApp) {
			// Returns null for an app that was never reported as updated.
			return updatedBlueprints.get(oldApp);
		}

		@Override
		public void addOmittedApp(ModuleOwner app) {
			omittedApps.add(app);
		}

		@Override
		public @NotNull Collection<ModuleOwner> getOmittedApps() {
			// A read-only view backed by the list, in report order.
			return Collections.unmodifiableList(omittedApps);
		}
	}
}
