/*
 * Assignment tab whose targets are accounts, shown inside the general ledger's position tree.
 * getTargetDataModel reads the "generalLedger" value of the section model and clones that ledger's
 * position model root. addAccounts then walks the copy and hangs clones of each position's
 * accounts below it. isAssignableTarget admits only account nodes, so positions serve only as
 * structure.
 */
package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Assignment table tab whose targets are Konten.
 */
final class AccountAssignmentTableDPSectionTab extends DataModelAssignmentTableTab {

	AccountAssignmentTableDPSectionTab(ActionListener hyperlinkListener) {
		super(UIText.DE("Konten"), hyperlinkListener, Dimension.ACCOUNT, AutoAssignmentMessage.ACCOUNTS,
				UIName.DE("Konto"), UIText.DE("Konto zuordnen"), "%1 Konten zuordnen");
	}

	@Override
	protected TreeDataModel getTargetDataModel() {
		// Without a chosen ledger there is no model, and the base tab shows an empty tree instead.
		IdentifiableView ledger = (IdentifiableView) getDpSectionModel().get("generalLedger");
		if (ledger == null) {
			return null;
		}
		// the ledger's positions hold no accounts; each gets its accounts as children
		TreeDataNode root = (TreeDataNode) StatisticsUtil.getPositionModel(ledger.getObjectID()).getRoot().clone();
		addAccounts(root);
		return new TreeDataModel.WithoutListener(root);
	}

	private static void addAccounts(TreeDataNode node) {
		// Children are handled before this node's accounts are added, so the recursion never
		// descends into the new account clones; iterating a copy keeps the loop off the live child
		// list.
		for (TreeDataNode child : new ArrayList<>(node.getChildren())) {
			addAccounts(child);
		}
		if (node instanceof PositionTreeDataNode) {
			for (AccountTreeDataNode account : AccountManager.getInstance().getAccounts((PositionTreeDataNode) node)) {
				// Accounts are added as clones, like the cloned root, so the tree is built from
				// copies rather than the account manager's own nodes.
				node.addChild((TreeDataNode) account.clone());
			}
		}
	}

	@Override
	protected boolean isAssignableTarget(@NotNull TreeDataNode node) {
		return node instanceof AccountTreeDataNode;
	}
}
