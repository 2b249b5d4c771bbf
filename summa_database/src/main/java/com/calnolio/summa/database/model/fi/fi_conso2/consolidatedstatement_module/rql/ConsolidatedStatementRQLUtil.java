package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql;

import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.sarah.database.apps.PersistentApp;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableFolderNode;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.database.model.tree.multidimension.DimensionKey;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree;
import com.calnolio.sarah.database.model.tree.rql.RQLDirectoryElement;
import com.calnolio.sarah.database.model.workspace.WorkspaceElement;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.database.apps.AppNode;
import com.calnolio.summa.database.apps.ProgramNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.ConsolidatedFinancialStatementNode;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.ConsolidatedFinancialStatementTreeConfiguration;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.MultidimensionalTaskableFolderNode;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes.ConsolidatedStatementRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.workspace.ConsolidatedStatementRQLRootWrapper;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Spliterators;
import java.util.stream.StreamSupport;

import ln.base_data.text.Name;
import ln.base_util.IteratorUtil;
import ln.imdb.DatabaseAccess;
import ln.imdb.module.ModuleKey;

import calnolio.plaf.jre.service.res.operation.OperationArgumentException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers that map between the tree nodes of the consolidated statement and the elements
 * exposed over RQL, in both directions.
 */
public class ConsolidatedStatementRQLUtil {
	public static MultidimensionalTree findConsolidatedStatementWorkspace() {
		return searchDesignedTree(SummaRoot.current().getWorkspaceManager().getRootFolder());
	}

	/**
	 * Depth-first, pre-order search: an element is tested before its children, and children in
	 * getChildren order, so the first matching tree wins. Children that are not WorkspaceElements
	 * are skipped. Returns null when nothing under we matches.
	 */
	private static MultidimensionalTree searchDesignedTree(final WorkspaceElement we) {
		if ((we instanceof MultidimensionalTree) && ConsolidatedFinancialStatementTreeConfiguration
				.isDesignedForConsolidatedFinacialStatementNode((MultidimensionalTree) we)) {
			return (MultidimensionalTree) we;
		}

		for (SearchElement c: we.getChildren()) {
			if (c instanceof WorkspaceElement) {
				MultidimensionalTree maybeResult = searchDesignedTree((WorkspaceElement) c);
				if (maybeResult != null) {
					return maybeResult;
				}
			}
		}

		return null;
	}

	/**
	 * Picks the tree for the given group and period level keys, then returns the module key
	 * registered under the alias "MasterDataModul" by the first app whose program ID has the given
	 * prefix. The result is empty when no tree exists for that key, no app matches, or the app has
	 * no such alias.
	 */
	public static Optional<ModuleKey> getMasterDataModule(final long f2pLevelKey, final long periodLevelKey) {
		final DimensionKey dimKey = new DimensionKey(
				Map.of(
						TreeDimension.GROUP, f2pLevelKey,
						TreeDimension.TIME_LEVEL, periodLevelKey)
		);

		final MultidimensionalTree workspace = findConsolidatedStatementWorkspace();
		if (workspace == null) {
			return Optional.empty();
		}

		final Tree tree = workspace.getTree(dimKey);
		if (tree == null) {
			return Optional.empty();
		}

		// 256 is Spliterator.NONNULL. The stream is sequential, so findFirst returns the first
		// match in the tree iterator's order.
		return StreamSupport.stream(
				Spliterators.spliteratorUnknownSize(IteratorUtil.getTreeIterator(
						new ln.base_util.Tree<Node>() {
							@Override
							public Node getRoot() {
								return tree.getRoot();
							}

							@Override
							public Iterator<? extends Node> getChildren(Node node) {
								return node.getChildren().iterator();
							}
						}
				), 256),
				false)
				.filter(AppNode.class::isInstance)
				.map(AppNode.class::cast)
				.map(ProgramNode::getApp)
				.filter(app -> app.getBlueprint().getBlueprintMetaInformation().getPersistentIDEHeader()
						.getProgramID().urlEncoded().startsWith("ln:app/Lufskxvzt2"))
				.findFirst()
				.map(PersistentApp::getAliasToModuleIDMap)
				.map(module -> module.get(Name.valueOf("MasterDataModul")))
				.map(id -> new ModuleKey(DatabaseAccess.current().getModelKey(), id));
	}

	/**
	 * Returns a wrapper for the given node if it is the very top level of the tree,
	 * or the node itself as RQLConsolidatedStatementWorkspace otherwise.
	 */
	public static RQLConsolidatedStatementWorkspace getWrappedParent(Node node) {
		// A node without a parent is the top of the tree and is exposed only through a wrapper.
		// Every other node is cast directly, so it must implement
		// RQLConsolidatedStatementWorkspace or a ClassCastException follows.
		if (node.getParent() == null) {
			return new ConsolidatedStatementRQLRootWrapper((TaskableFolderNode) node);
		} else {
			return (RQLConsolidatedStatementWorkspace) node;
		}
	}

	/**
	 * For parameter unwrapElement:
	 * In the RQL API, we expose wrappers around capables nodes, which are transparent to the user.
	 *
	 * When adding a child to a wrapped parameter,
	 * for real it must be added to the wrapped node.
	 *
	 * That node will automatically be wrapped again when it is exposed to the RQL API.
	 */
	public static Node getUnwrapParent(RQLDirectoryElement unwrapElement) throws OperationArgumentException {
		// Top level nodes are wrapped as long as they have no parent,
		// so they are converted back here.
		if (unwrapElement instanceof ConsolidatedStatementRQLRootWrapper) {
			return ((ConsolidatedStatementRQLRootWrapper) unwrapElement).getRoot();
		}

		if (unwrapElement instanceof MultidimensionalTaskableFolderNode) {
			return (MultidimensionalTaskableFolderNode) unwrapElement;
		}

		if (unwrapElement instanceof ConsolidatedFinancialStatementNode) {
			return (ConsolidatedFinancialStatementNode) unwrapElement;
		}

		// Any other element type gives null, which create turns into a missing-parent error.
		return null;
	}

	/**
	 * Look up the parent hierarchy of node to find a consolidated
	 * financial statement that serves as a capable resource.
	 */
	@Nullable
	public static ConsolidatedStatementRQLCapable findConsolidatedFinancialStatement(@NotNull final Node node) {
		// The search starts at the parent, so the given node itself is never returned. The loop
		// ends at the first statement node or after the top node, whose parent is null.
		Node currentNode = node;

		while (true) {
			currentNode = currentNode.getParent();

			if (currentNode instanceof ConsolidatedFinancialStatementNode) {
				return (ConsolidatedStatementRQLCapable) currentNode;
			}

			if (currentNode == null) {
				return null;
			}
		}
	}
}
