/*
 * Adapts partner account consolidation data to a three-level tree table: combination rows at the
 * root followed by a shared total row, relation rows under each combination, and entry rows under
 * each relation. Cell values are computed on demand: the values for the column's period are summed
 * through PartnerAccountConsolidationSums and formatted by the panel context. rebuildNodes
 * recreates the root rows from the context's combination list and restores expansion and selection
 * through the context's node keys. Clicking an entry's booking cell, with the split-up permission,
 * opens the account value split-up dialog after a further permission check.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.partnerAccountConsolidation;

import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableUserInteractionEvent;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.partner.LegalEntityPartnerUtil;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.misc.splitup.AccountValueSplitUpDialogCreator;
import com.calnolio.summa.client.sections.journal.legalconsolidation.AbstractLegalConsolidationBETreeTableModel;
import com.calnolio.summa.client.sections.journal.legalconsolidation.LegalConsolidationBEContext;
import com.calnolio.summa.client.sections.journal.legalconsolidation.UnsubstantialConsolidationFormatNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionColumnSupportHolder;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionalColumnSupportable;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationDefaultEntryNode;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.DefaultConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.ConsolidationBECombinationContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/** Model for tree table of specific partner account consolidation */
class PartnerAccountConsolidationTreeTableModel extends AbstractLegalConsolidationBETreeTableModel<PartnerAccountConsolidationContext> implements
		OptionColumnSupportHolder {

	/**
	 * Static, so every model instance shares it; it is recognised by identity in getParent and
	 * getDataItem and is appended after the combination rows only when combinations exist.
	 */
	private static final UnsubstantialConsolidationFormatNode totalNode = new UnsubstantialConsolidationFormatNode(
			UnsubstantialConsolidationFormatNode.Type.SUM_TOTAL, UIName.DE("Summe"));
	/**
	 * Root-level rows in display order, filled only by rebuildNodes.
	 */
	private final List<FormatableNode> nodes = new ArrayList<FormatableNode>();
	/**
	 * Cleared on each rebuild, so entries registered through addOptionalColumnSupportable before a
	 * rebuild are dropped.
	 */
	private final Set<OptionalColumnSupportable> optionalColumnSupportables = new HashSet<OptionalColumnSupportable>();

	public PartnerAccountConsolidationTreeTableModel(PartnerAccountConsolidationContext panelContext) {
		super(panelContext, "partnerAccountConsolidationBEColumnWidths");
	}

	/**
	 * Combinations and the total sit directly under the root, while relations and entries report
	 * the parent they hold; any other object, including the root itself, throws
	 * IllegalStateException.
	 */
	public Object getParent(Object child) {
		if (child == totalNode) {
			return getRoot();
		} else if (child instanceof PartnerAccountConsolidationCombinationNode) {
			return getRoot();
		} else if (child instanceof PartnerAccountConsolidationRelationNode) {
			PartnerAccountConsolidationRelationNode relationNode = (PartnerAccountConsolidationRelationNode) child;
			return relationNode.getParent();
		} else if (child instanceof ConsolidationDefaultEntryNode) {
			ConsolidationDefaultEntryNode entryNode = (ConsolidationDefaultEntryNode) child;
			return entryNode.getParent();
		} else {
			throw new IllegalStateException("snh:" + child);
		}
	}

	public Object getChild(Object parent, int index) {
		if (parent == modelRoot) {
			return nodes.get(index);
		} else if (parent instanceof PartnerAccountConsolidationCombinationNode) {
			PartnerAccountConsolidationCombinationNode combinationNode = (PartnerAccountConsolidationCombinationNode) parent;
			return combinationNode.getChild(index);
		} else if (parent instanceof PartnerAccountConsolidationRelationNode) {
			PartnerAccountConsolidationRelationNode relationNode = (PartnerAccountConsolidationRelationNode) parent;
			return relationNode.getChild(index);
		} else {
			throw new IllegalStateException("snh:" + parent);
		}
	}

	/**
	 * An empty combination list makes every node childless, including the root, so the tree shows
	 * no rows; node types other than root, combination and relation count as childless here
	 * instead of throwing.
	 */
	public int getChildCount(Object parent) {
		if (getPanelContext().getCombinationList().isEmpty()) {
			return 0;
		}

		if (parent == modelRoot) {
			return nodes.size();
		} else if (parent instanceof PartnerAccountConsolidationCombinationNode) {
			PartnerAccountConsolidationCombinationNode combinationNode = (PartnerAccountConsolidationCombinationNode) parent;
			return combinationNode.getChildSize();
		} else if (parent instanceof PartnerAccountConsolidationRelationNode) {
			PartnerAccountConsolidationRelationNode relationNode = (PartnerAccountConsolidationRelationNode) parent;
			return relationNode.getChildSize();
		} else {
			return 0;
		}
	}

	/**
	 * Returns -1 for every query while the combination list is empty, matching getChildCount; the
	 * casts require the child to belong to the level directly below its parent.
	 */
	public int getIndexOfChild(Object parent, Object child) {
		if (getPanelContext().getCombinationList().isEmpty()) {
			return -1;
		}

		if (parent == modelRoot) {
			return nodes.indexOf(child);
		} else if (parent instanceof PartnerAccountConsolidationCombinationNode) {
			PartnerAccountConsolidationCombinationNode combinationNode = (PartnerAccountConsolidationCombinationNode) parent;
			return combinationNode.indexOf((PartnerAccountConsolidationRelationNode) child);
		} else if (parent instanceof PartnerAccountConsolidationRelationNode) {
			PartnerAccountConsolidationRelationNode relationNode = (PartnerAccountConsolidationRelationNode) parent;
			return relationNode.indexOf((ConsolidationDefaultEntryNode) child);
		} else {
			throw new IllegalStateException("snh:" + parent);
		}
	}

	/**
	 * Leaf status follows getChildCount, so rows other than combinations and relations are leaves,
	 * and every row is a leaf while the combination list is empty.
	 */
	@Override
	public boolean isLeaf(Object node) {
		return getChildCount(node) == 0;
	}

	/**
	 * Account columns return the row node itself, and legal entity partner columns show a partner
	 * only on entry rows. Every other column sums the row's values for the column's period and
	 * formats the sum. Total and combination rows format with signFlipped true, so a zero sum
	 * shows "ok"; relation and entry rows pass false and show a zero amount.
	 */
	public Object getDataItem(Object rowNode, int col) {
		LegalConsolidationBEContext.ColumnType columnType = getPanelContext().getColumnType(col);
		if (columnType == LegalConsolidationBEContext.ColumnType.ACCOUNT) {
			return rowNode;
		} else if (columnType == LegalConsolidationBEContext.ColumnType.LEGALENTITYPARTNER) {
			if (!(rowNode instanceof ConsolidationDefaultEntryNode)) {
				return "";
			}
			ConsolidationDefaultEntryNode entryNode = (ConsolidationDefaultEntryNode) rowNode;
			return LegalEntityPartnerUtil.getLegalEntityPartnerOrNull(entryNode.getContainer().getLegalEntityPartnerItem());
		} else {

			// The total sums across the whole combination list taken from the context, not across
			// the nodes list.
			if (rowNode == totalNode) {
				long sum = PartnerAccountConsolidationSums.sumContainers(getPanelContext().getCombinationList(), getPanelContext().getPeriod(col),
						usesBookingLogicUntil80());
				return getPanelContext().formatValue(sum, columnType, true);
			} else if (rowNode instanceof PartnerAccountConsolidationCombinationNode) {
				PartnerAccountConsolidationCombinationNode combiNode = (PartnerAccountConsolidationCombinationNode) rowNode;

				long sum = PartnerAccountConsolidationSums.sumContainer(combiNode.getContainer(), getPanelContext().getPeriod(col), false,
						usesBookingLogicUntil80());
				return getPanelContext().formatValue(sum, columnType, true);
			} else if (rowNode instanceof PartnerAccountConsolidationRelationNode) {
				PartnerAccountConsolidationRelationNode relationNode = (PartnerAccountConsolidationRelationNode) rowNode;
				PartnerAccountConsolidationCombinationNode combiNode = relationNode.getParent();

				long sum = PartnerAccountConsolidationSums.sumRelation(combiNode.getContainer(), relationNode.getContainer(), getPanelContext()
						.getPeriod(col), false, usesBookingLogicUntil80());
				return getPanelContext().formatValue(sum, columnType, false);
			} else if (rowNode instanceof ConsolidationDefaultEntryNode) {
				ConsolidationDefaultEntryNode entryNode = (ConsolidationDefaultEntryNode) rowNode;
				DefaultConsolidationValueEntryContainer bc = entryNode.getContainer();
				// The cast assumes the fixed three-level structure: entry under relation, relation
				// under combination.
				PartnerAccountConsolidationRelationNode relationNode = (PartnerAccountConsolidationRelationNode) entryNode.getParent();
				PartnerAccountConsolidationCombinationNode combinationNode = relationNode.getParent();

				// Entry sums need the entry's own container together with the container of its
				// combination two levels up.
				long sum = PartnerAccountConsolidationSums.sumOwnerValue(combinationNode.getContainer(), bc, getPanelContext().getPeriod(col),
						false, usesBookingLogicUntil80());

				return getPanelContext().formatValue(sum, columnType, false);
			} else {
				return null;
			}
		}
	}

	public int getColumnCount() {
		return getPanelContext().getColumnCount();
	}

	/**
	 * The label is taken from the context by the row index alone.
	 */
	public Object getColumnLabel(int column, int row) {
		return getPanelContext().getColumnLabel(row);
	}

	@Override
	public LNTableCellType getCellType(Object rowNode, int col) {
		LegalConsolidationBEContext.ColumnType columnType = getPanelContext().getColumnType(col);

		return columnType.getCellType();
	}

	/**
	 * Interactable means an entry row's booking cell plus the account split-up permission for the
	 * current user; the tooltip uses the same test.
	 */
	public boolean isSingleClickInteractable(LNTreeTableCell treeTableCell) {
		return isEditableBookingCell(treeTableCell.getNode(), treeTableCell.getColumn())
				&& com.calnolio.permission.SecurityManager.current().hasPermission(
						SummaPermissions.AccountPermissions.SHOW_ACCOUNT_SPLITUP_PERMISSION);
	}

	public void userInteracted(LNTreeTableUserInteractionEvent event) {
		LNTreeTableCell interactedCell = event.getTreeTableContext().getInteractedCell();
		// Only event type 3 opens the dialog; the entry cast below relies on
		// isSingleClickInteractable, which accepts entry rows only.
		if (isSingleClickInteractable(interactedCell) && event.getType() == 3) {
			UIContext uiContext = getPanelContext().getDetailPanelContext();
			ConsolidationDefaultEntryNode entryNode = (ConsolidationDefaultEntryNode) interactedCell.getNode();
			PartnerAccountConsolidationRelationNode relationNode = (PartnerAccountConsolidationRelationNode) entryNode.getParent();

			// The relation's first consolidation unit is the element whose postings the dialog
			// shows.
			IdentifiableView consolidationElement = relationNode.getContainer().getConsolidationUnit1();
			long consolidationElementOID = consolidationElement.getObjectID();

			// When permissions for this element are missing, a dialog reports them and the method
			// returns before any lookup.
			PartnerAccountConsolidationPermissionCheck.PermissionCheckResult accessCheckResult = PartnerAccountConsolidationPermissionCheck.check(
					getPanelContext().getContainer(), consolidationElement);
			if (accessCheckResult.hasMissingPermissions()) {
				accessCheckResult.showDialog(uiContext);
				return;
			}
			// A null node from the filtered data model makes showError display the message and
			// throw, so the dialog below is not opened with a null node.
			OrganisationElementTreeDataNode consolidationElementNode = DimensionAccess.getInstance().getFilteredOrganisationElementDataModel()
					.getTreeDataNodeForOID(consolidationElementOID);
			if (consolidationElementNode == null) {
				showError(
						UIText.textDE("Die Belege k\u00f6nnen nicht angezeigt werden, da Ihnen n\u00f6tige Berechtigungen f\u00fcr das konsolidierbare Element '%1' mit der OID %2 fehlen.").param(
								"%1", Text.valueOf(String.valueOf(consolidationElementOID))).build(),
						"The previous permissions check for the consolidatable element with the OID '" + consolidationElementOID + "' was not exhaustive enough.");
			}

			// The display currency comes from the context's transaction currency, while the dialog
			// is given the placeholder for all transaction currencies and the clicked column's
			// period.
			DisplayCurrencyTreeDataNode displayCurrencyNode = CurrencyClientUtil.findDisplayCurrency(getPanelContext().getTransactionCurrency()
					.getDisplayCurrencyOID());
			AccountValueSplitUpDialogCreator.showDialog(uiContext.getUiContainer(), uiContext, getPanelContext().getClarkAppFrameViewConfig(),
					entryNode.getContainer().getAccount(), consolidationElementNode, getPanelContext().getTimeLevel(),
					getPanelContext().getBaseValuationLevel(), CurrencyClientUtil.findAllTransactionCurrenciesPlaceholder(), displayCurrencyNode,
					DimensionAccess.getInstance().findQueryLegalEntityPartner(), getPanelContext().getPeriod(interactedCell.getColumn()));
		}
	}

	@NotNull
	@Override
	public Data getToolTip(LNTreeTableCell treeTableCell, boolean rendered) {
		if (isSingleClickInteractable(treeTableCell))
			return UIText.DE("Belege anzeigen");
		else
			return super.getToolTip(treeTableCell, rendered);
	}

	public Iterator<OptionalColumnSupportable> getOptionalColumnSupportableIterator() {
		return optionalColumnSupportables.iterator();
	}

	public void addOptionalColumnSupportable(OptionalColumnSupportable optionalColumnSupportable) {
		optionalColumnSupportables.add(optionalColumnSupportable);
	}

	/**
	 * Read-only view over the live list, so it reflects later rebuilds.
	 */
	List<FormatableNode> getVisibleNodes() {
		return Collections.unmodifiableList(nodes);
	}

	/**
	 * Returns false for every cell, so no value is ever written back.
	 */
	protected boolean setDataItem(Object arg0, int arg1, Object arg2) {
		return false;
	}

	/**
	 * Order matters here. The current selection, selected column and expanded rows are turned into
	 * keys before the nodes are replaced, because the old TreePaths point to node objects the
	 * rebuild discards. After fireTreeTableTotalReset the keys are resolved against the new nodes
	 * and expansion is restored. The selection is set again only if its key still matches a row.
	 */
	void rebuildNodes() {
		getPanelContext().setSelectedTreePath(expandedNodesController.getSelectedNode());
		getPanelContext().setSelectedColumn(expandedNodesController.getSelectedColumn());
		getPanelContext().setSelectedPaths(expandedNodesController.getExpandedNodes());

		optionalColumnSupportables.clear();
		nodes.clear();
		if (hasCombinations()) {
			for (ConsolidationBECombinationContainer combinationContainer : getPanelContext().getCombinationList()) {
				nodes.add(new PartnerAccountConsolidationCombinationNode(combinationContainer, this));
			}
			nodes.add(totalNode);
		}

		fireTreeTableTotalReset();

		expandedNodesController.setExpandedNodes(getPanelContext().getSelectedTreePaths(this));

		TreePath selectedNodePath = getPanelContext().getSelectedTreePath(this);
		if (selectedNodePath != null) {
			expandedNodesController.setSelectedNode(selectedNodePath, getPanelContext().getSelectedColumn());
		}
	}

	boolean hasCombinations() {
		return !getPanelContext().getCombinationList().isEmpty();
	}

	private boolean usesBookingLogicUntil80() {
		return getPanelContext().getContainer().useBookingLogicUntil80();
	}

	/**
	 * Accepts entry rows in the first booking column and in every second column after it. Example:
	 * with the first booking column at 3, columns 3 and 5 pass, while column 4 (odd offset) and
	 * column 2 (before the first booking column) do not.
	 */
	private boolean isEditableBookingCell(Object rowNode, int col) {
		// Permissions are not checked here.
		if (col - getPanelContext().getFirstBookingColumnIndex() < 0) {
			return false;
		}
		if ((col - getPanelContext().getFirstBookingColumnIndex()) % 2 != 0) {
			return false;
		}

		if (!(rowNode instanceof ConsolidationDefaultEntryNode)) {
			return false;
		}

		return true;
	}

	/**
	 * Shows the message with the exception attached and then throws it, so no code after the call
	 * in the caller runs.
	 */
	private void showError(UIText msg, String logMsg) {
		ShouldNeverHappenException snHE = new ShouldNeverHappenException(logMsg);
		LNExceptionDialogCreator.newDialog(getPanelContext().getDetailPanelContext()).withMessage(msg).withThrowable(snHE).show();
		throw snHE;
	}
}
