/*
 * Configures multidimensional trees that hold consolidated financial statement nodes. Their
 * dimensions are fixed to time level and group. Their addable-children list is fixed and can't be
 * edited. The configuration is licensed through the FI consolidation 2 flag, and such trees can't
 * be killed. When a node is pasted into an inner tree, LocationValidator calls
 * checkSpecialConstraints on this configuration. That check rejects a second group statement
 * application in the same tree.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic;

import com.calnolio.common.ide.apps.AppDeploymentClass;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.apps.PersistentIDEFileHeader;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.tree.multidimension.AbstractMultidimensionalTreeConfiguration;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.shared.misc.NodeInfoContainer;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.database.apps.AppNode;
import com.calnolio.summa.shared.NodeIDs;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Predicate;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Configuration of {@link MultidimensionalTree} that contains {@link ConsolidatedFinancialStatementNode}
 *
 */
public class ConsolidatedFinancialStatementTreeConfiguration extends AbstractMultidimensionalTreeConfiguration implements DefaultObjectGraphMember {
	/**
	 * Every tree with this configuration uses the chess-piece symbol.
	 */
	public ConsolidatedFinancialStatementTreeConfiguration() {
		super(Symbol.CHESS_PIECE_16);
	}

	/**
	 * Returns false when the tree's configuration is null or of another type. A null tree throws a
	 * NullPointerException.
	 */
	public static boolean isDesignedForConsolidatedFinacialStatementNode(MultidimensionalTree tree) {
		return tree.getMultidimensionaltreeConfiguration() instanceof ConsolidatedFinancialStatementTreeConfiguration;
	}

	/**
	 * Builds a new fixed-size list on each call, with time level first and group second.
	 */
	public List<TreeDimension> getTreeDimensions() {
		return Arrays.asList(TreeDimension.TIME_LEVEL, TreeDimension.GROUP);
	}

	@Override
	public NodeInfoContainer.TreeInfo.TreeType getTreeType() {
		return NodeInfoContainer.TreeInfo.TreeType.CONSOLIDATED_FINANCIAL_STATEMENT;
	}

	public boolean isTreeKillable() {
		return false;
	}

	public UIName getTreeTypeName() {
		return UIName.DE("Arbeitsbereich");
	}

	/**
	 * The license is read again on each call, so a license change takes effect without rebuilding
	 * the configuration.
	 */
	@Override
	public boolean isLicensed() {
		return LicenseController.getInstance().getLicense().isFIConsolidation_2_Enabled();
	}

	public boolean isAddableChildrenConfigEditable() {
		return false;
	}

	/**
	 * Because the config is not editable, this list is returned on every call, and the setter
	 * below always throws.
	 */
	public AddableChildrenConfig getAddableChildrenConfig() {
		return AddableChildrenConfig.of(
			NodeIDs.CONSOLIDATED_FINANCIAL_STATEMENT_NODE,
			com.calnolio.sarah.shared.workspace.NodeIDs.MULTIDIMENSIONAL_TASKABLE_FOLDER,
			com.calnolio.sarah.shared.workspace.NodeIDs.APP_NODE,
			com.calnolio.sarah.shared.workspace.NodeIDs.YOUNIVERSAL_APP_ASSISTANT_NODE,
			NodeIDs.ASSISTANT_REPORT,
			com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
			com.calnolio.sarah.shared.workspace.NodeIDs.FILE);
	}

	public void setAddableChildrenConfig(AddableChildrenConfig addableChildrenConfig) {
		throw new UnsupportedOperationException("AddableChildrenConfig can't be changed in ConsolidatedFinancialStatementTreeConfiguration");
	}

	@NotNull
	public NameData getFixedRootFolderName() {
		// Trees with this configuration get the NIL name as their fixed root folder name.
		return (NameData) Name.NIL;
	}

	/**
	 * Check that the group statement application exists only once in this tree.
   *
   * @param multidimensionalTree the tree in which this change will happen
   * @param nodeToAdd the node to add to the tree
   *
   *
   * @throws IllegalUserActionException if another group statement application already exists in this tree
   */
	@Override
	public void checkSpecialConstraints(InnerMultidimensionalTree multidimensionalTree, Node nodeToAdd) {
		// Only AppNodes whose app has a blueprint are checked. Any other node passes without an
		// exception.
		if (nodeToAdd instanceof AppNode && ((AppNode) nodeToAdd).getApp().getBlueprint() != null) {
			PersistentIDEFileHeader ideFileHeader = ((AppNode) nodeToAdd).getApp().getBlueprint().getBlueprintMetaInformation()
					.getPersistentIDEHeader();

      //Do those checks only for GroupStatementApplications
			if (ideFileHeader != null && ideFileHeader.getDeploymentClasses().contains(AppDeploymentClass.GROUP_STATEMENT_APPLICATION)) {
        //Get all already existing other group statement applications of this tree
                Iterator<?> proAppsOfTree = multidimensionalTree.getIterator((Predicate<Node>) node -> {
                    // The node being added is skipped by object ID, so it is not counted against
                    // itself. The rest of the test repeats the outer check: an AppNode with a
                    // blueprint whose header lists the group statement deployment class.
                    if (node instanceof AppNode && node.getObjectID() != nodeToAdd.getObjectID() && ((AppNode) node).getApp().getBlueprint() != null) {
                        PersistentIDEFileHeader ideFileHeader1 = ((AppNode) node).getApp().getBlueprint().getBlueprintMetaInformation()
                                .getPersistentIDEHeader();
                        return (ideFileHeader1 != null && ideFileHeader1.getDeploymentClasses().contains(AppDeploymentClass.GROUP_STATEMENT_APPLICATION));
                    }
                    return false;
                });

				// One match is enough, so the iterator is only asked for its first element.
				if (proAppsOfTree.hasNext()) {
          // The error message names the app that was being added, taken from its own IDE header.
          UIName nameOfApp = ideFileHeader.getProgramName();

					throw new IllegalUserActionException(UIText.textDE("Die '%1' - App darf für diese Kombination aus Datenebene und Konzern nur einmal existieren.")
							.param("%1", (Data) nameOfApp).build());
        }
      }
    }
  }

	private static int counter = 0;

	protected void fillXMLElement(LNElement codePrivate) {

	}


	/**
	 * Reflection-based XML constructor. It only delegates to the superclass.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public ConsolidatedFinancialStatementTreeConfiguration(LNElement codePrivate) {
			super(codePrivate);
	}

	public ConsolidatedFinancialStatementTreeConfiguration(LogConstructorElement element) {
		super(element);
	}

	public ConsolidatedFinancialStatementTreeConfiguration(InstanceConstructorElement element) {
		super(element);
	}
}
