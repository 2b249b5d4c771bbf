/*
 * Builds the tree-table rows for the selected combination of a partner-account consolidation and
 * computes every value cell when it is asked for. The root rows come from a combination node (the
 * relation rows), then one row per difference entry, a shared total row and, when the deferred-tax
 * data is complete, a deferred taxes header. The node lists are rebuilt lazily whenever the
 * selected combination or its difference entry list no longer matches the state they were built
 * from, so tree queries always see the current combination. Edits, additions, removals and
 * eliminations change the combination's difference entries. Each of them then asks the panel
 * context to recalculate before it resets or reloads the table, so the redraw reads the new
 * values.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.partnerAccountConsolidation;

import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.partner.LegalEntityPartnerUtil;
import com.calnolio.summa.client.sections.journal.legalconsolidation.AbstractLegalConsolidationBETreeTableModel;
import com.calnolio.summa.client.sections.journal.legalconsolidation.LegalConsolidationBEContext;
import com.calnolio.summa.client.sections.journal.legalconsolidation.UnsubstantialConsolidationFormatNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionColumnSupportHolder;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionalColumnSupportable;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationDefaultEntryNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationDeferredTaxesNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationEntryNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationHeaderDeferredTaxesNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ExtendedConsolidationEntryNode;
import com.calnolio.summa.client.sections.journal.tooltipperioddata.TooltipDataChangedCallback;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeUtil;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.DeferredTaxesCalculator;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationValueAggregationHelper;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ExtendedConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.ConsolidationBECombinationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationBEDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Entry table of the combination chosen in the detail panel: both relations with their unit entries, the
 * difference entries that balance them (editable), the total (zero when balanced) and, with deferred taxes, their
 * header. Values are computed on request from the combination.
 */
final class PartnerAccountConsolidationTreeModel extends AbstractLegalConsolidationBETreeTableModel<PartnerAccountConsolidationSelection>
		implements OptionColumnSupportHolder {

	/**
	 * One static instance serves as the total row in every model. getDataItem recognises it by
	 * identity (node == totalNode), so it must never be copied or recreated.
	 */
	private static final UnsubstantialConsolidationFormatNode totalNode = new UnsubstantialConsolidationFormatNode(
			UnsubstantialConsolidationFormatNode.Type.SUM_TOTAL, UIName.DE("Summe"));

	/**
	 * Passed to the tooltip period-data support when it appends its user actions. It is not used
	 * anywhere else here.
	 */
	private final TooltipDataChangedCallback tooltipCallback;
	/** Root children in display order: relations, difference entries, total, deferred taxes header. */
	private final List<FormatableNode> rootChildren = new ArrayList<>();
	/**
	 * The rows built for the difference entries in the last buildNodes.
	 * getSelectedDifferenceEntries accepts only selected nodes found in this list, so that only
	 * difference rows of this model count.
	 */
	private final List<ExtendedConsolidationEntryNode> differenceNodes = new ArrayList<>();
	/**
	 * Cleared and refilled by buildNodes, which registers each difference row. Because it is a
	 * HashSet, a supportable added twice is kept once, and the iteration order is not defined.
	 */
	private final Set<OptionalColumnSupportable> optionalColumnSupportables = new HashSet<>();
	/** The combination and difference entries the nodes were built from; a change rebuilds them. */
	private ConsolidationBECombinationContainer builtCombination;
	/**
	 * A copy of the entry list, not the combination's own list. After an entry is added or
	 * removed, List.equals in getRootChildren then sees a difference and triggers a rebuild.
	 */
	private List<ExtendedConsolidationValueEntryContainer> builtDifferenceEntries = new ArrayList<>();

	PartnerAccountConsolidationTreeModel(PartnerAccountConsolidationSelection context, TooltipDataChangedCallback tooltipCallback) {
		super(context, "partnerAccountConsolidationBEColumnWidths");
		this.tooltipCallback = tooltipCallback;
	}

	@Override
	public Object getParent(Object child) {
		// Entry rows and deferred tax rows know their parent node. Every other row (relation,
		// difference entry, total, deferred taxes header) hangs directly on the root.
		if (child instanceof ConsolidationDefaultEntryNode) {
			return ((ConsolidationDefaultEntryNode<?>) child).getParent();
		} else if (child instanceof ConsolidationDeferredTaxesNode) {
			return ((ConsolidationDeferredTaxesNode) child).getParent();
		}
		return getRoot();
	}

	@Override
	public Object getChild(Object parent, int index) {
		if (parent == modelRoot) {
			// Goes through getRootChildren, which rebuilds the rows first if the combination or
			// its difference entries have changed.
			return getRootChildren().get(index);
		} else if (parent instanceof PartnerAccountConsolidationRelationNode) {
			return ((PartnerAccountConsolidationRelationNode) parent).getChild(index);
		} else if (parent instanceof ConsolidationHeaderDeferredTaxesNode) {
			return ((ConsolidationHeaderDeferredTaxesNode) parent).getChild(index);
		}
		// Only the root, relation nodes and the tax header have children. getChildCount reports 0
		// for every other node, so a tree that follows it never asks here for another parent.
		throw new IllegalStateException("snh:" + parent);
	}

	@Override
	public int getChildCount(Object parent) {
		// With no combination selected the tree is empty: even the root reports no children.
		if (getCombination() == null) {
			return 0;
		}
		if (parent == modelRoot) {
			return getRootChildren().size();
		} else if (parent instanceof PartnerAccountConsolidationRelationNode) {
			return ((PartnerAccountConsolidationRelationNode) parent).getChildSize();
		} else if (parent instanceof ConsolidationHeaderDeferredTaxesNode) {
			return ((ConsolidationHeaderDeferredTaxesNode) parent).getChildSize();
		}
		return 0;
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (getCombination() == null) {
			return -1;
		}
		if (parent == modelRoot) {
			// Like getChild, this may rebuild the rows first. A child that is not found gives -1.
			return getRootChildren().indexOf(child);
		} else if (parent instanceof PartnerAccountConsolidationRelationNode && child instanceof ConsolidationDefaultEntryNode) {
			return ((PartnerAccountConsolidationRelationNode) parent).getChildNodes().indexOf(child);
		} else if (parent instanceof ConsolidationHeaderDeferredTaxesNode && child instanceof ConsolidationDeferredTaxesNode) {
			return ((ConsolidationHeaderDeferredTaxesNode) parent).indexOf((ConsolidationDeferredTaxesNode) child);
		}
		return -1;
	}

	@Override
	public boolean isLeaf(Object node) {
		// Derived from getChildCount, so every node is a leaf while no combination is selected.
		return getChildCount(node) == 0;
	}

	@Override
	public int getColumnCount() {
		return getPanelContext().getColumnCount();
	}

	@Override
	public Object getColumnLabel(int row, int column) {
		return getPanelContext().getColumnLabel(column);
	}

	@Override
	public LNTableCellType getCellType(Object node, int column) {
		return getPanelContext().getColumnType(column).getCellType();
	}

	@Override
	public Object getDataItem(Object node, int column) {
		LegalConsolidationBEContext.ColumnType type = getPanelContext().getColumnType(column);
		ConsolidationBECombinationContainer combination = getCombination();
		// The account column hands out the node itself, and its cell type decides how the node is
		// shown. The account, partner and transaction-type columns are answered from the node
		// alone, even without a combination.
		if (type == LegalConsolidationBEContext.ColumnType.ACCOUNT) {
			return node;
		}
		if (type == LegalConsolidationBEContext.ColumnType.LEGALENTITYPARTNER) {
			// Only entry rows and deferred tax rows have a partner, falling back to a default when
			// their item is not set. Every other row returns null.
			return node instanceof ConsolidationEntryNode ? LegalEntityPartnerUtil.getLegalEntityPartnerOrDefault(
					((ConsolidationEntryNode<?>) node).getContainer().getLegalEntityPartnerItem())
					: node instanceof ConsolidationDeferredTaxesNode ? LegalEntityPartnerUtil.getLegalEntityPartnerOrDefault(
							((ConsolidationDeferredTaxesNode) node).getLegalEntityPartnerItem()) : null;
		}
		if (type == LegalConsolidationBEContext.ColumnType.TRANSACTIONTYPE) {
			// A transaction type appears only on difference entry rows and on deferred tax rows
			// marked as balance. All other rows leave the cell empty.
			if (node instanceof ExtendedConsolidationEntryNode) {
				return TransactionTypeUtil.getTransactionTypeOrDefault(((ExtendedConsolidationEntryNode) node).getContainer().getTransactionType());
			} else if (node instanceof ConsolidationDeferredTaxesNode && ((ConsolidationDeferredTaxesNode) node).isBalance()) {
				return TransactionTypeUtil.getTransactionTypeOrDefault(((ConsolidationDeferredTaxesNode) node).getTransactionType());
			}
			return null;
		}
		// From here on only the booking and debit/credit columns carry values, and only while a
		// combination is selected. Every other column type gives null.
		if (combination == null || (type != LegalConsolidationBEContext.ColumnType.BOOKING
				&& type != LegalConsolidationBEContext.ColumnType.DEBITCREDITKEY)) {
			return null;
		}
		Period period = getPanelContext().getPeriod(column);
		if (node == totalNode) {
			// The total adds the relation sum to the sum of the difference entries, so it is zero
			// when they balance. For example, relations of 500 and difference entries of -500 give
			// 0. Only this row passes true as the third argument to formatValue.
			long sum = PartnerAccountConsolidationSums.sumContainer(combination, period, true, usesBookingLogicUntil80())
					+ PartnerAccountConsolidationSums.sumDifferenceEntries(combination, period);
			return getPanelContext().formatValue(sum, type, true);
		} else if (node instanceof PartnerAccountConsolidationRelationNode) {
			long sum = PartnerAccountConsolidationSums.sumRelation(combination, ((PartnerAccountConsolidationRelationNode) node).getContainer(),
					period, true, usesBookingLogicUntil80());
			return getPanelContext().formatValue(sum, type, false);
		} else if (node instanceof ExtendedConsolidationEntryNode) {
			long value = PartnerAccountConsolidationSums.getEntryValue(((ExtendedConsolidationEntryNode) node).getContainer(), period);
			return getPanelContext().formatValue(value, type, false);
		} else if (node instanceof ConsolidationDefaultEntryNode) {
			long value = PartnerAccountConsolidationSums.sumOwnerValue(combination,
					((ConsolidationDefaultEntryNode<?>) node).getContainer(), period, true, usesBookingLogicUntil80());
			return getPanelContext().formatValue(value, type, false);
		} else if (node instanceof ConsolidationDeferredTaxesNode) {
			ConsolidationDeferredTaxesNode taxesNode = (ConsolidationDeferredTaxesNode) node;
			// The taxes are those on the difference entries, the unconsolidated rest of the combination.
			long saldo = DeferredTaxesCalculator.getDeferredTaxSaldo(getTaxRate(combination), 1d, 1d,
					combination.getCombinationDifferenceEntries().iterator(), period, false, !taxesNode.isBalance(),
					usesBookingLogicUntil80());
			// The clamp limits the sign of the saldo shown. Under ONLY_NEGATIVE, Math.max shows a
			// saldo of -120 as 0 and keeps 80. Under ONLY_POSITIVE, Math.min shows 80 as 0 and
			// keeps -120.
			switch (taxesNode.getShowValues()) {
				case ONLY_NEGATIVE:
					saldo = Math.max(saldo, 0);
					break;
				case ONLY_POSITIVE:
					saldo = Math.min(saldo, 0);
					break;
				default:
					break;
			}
			return getPanelContext().formatValue(saldo, type, false);
		}
		return null;
	}

	/** Only the cells of difference entries are edited: account, type, partner, amount and its debit/credit side. */
	@Override
	protected boolean setDataItem(Object node, int column, Object value) {
		// Edits on any other row are refused by returning false, and nothing is recalculated.
		if (!(node instanceof ExtendedConsolidationEntryNode)) {
			return false;
		}
		ExtendedConsolidationValueEntryContainer entry = ((ExtendedConsolidationEntryNode) node).getContainer();
		switch (getPanelContext().getColumnType(column)) {
			case ACCOUNT:
				// A value that is not an account node is rejected and the entry is left unchanged.
				// The type and partner columns below instead accept anything and clear the field
				// when the value has the wrong type or is null.
				if (!(value instanceof AccountTreeDataNode)) {
					return false;
				}
				entry.setAccount((AccountTreeDataNode) value);
				break;
			case TRANSACTIONTYPE:
				entry.setTransactionType(value instanceof TransactionTypeTreeDataNode ? (TransactionTypeTreeDataNode) value : null);
				break;
			case LEGALENTITYPARTNER:
				entry.setLegalEntityPartnerItem(value instanceof LegalEntityPartnerItemTreeDataNode ? (LegalEntityPartnerItemTreeDataNode) value : null);
				break;
			case BOOKING: {
				if (!(value instanceof FormattedNumber)) {
					return false;
				}
				Period period = getPanelContext().getPeriod(column);
				// The sign the user typed is dropped, and the entry keeps its current side. If the
				// entry holds -300 (credit) and 450 or -450 is entered, it stores -450. A current
				// value of zero counts as debit.
				long amount = Math.abs(((FormattedNumber) value).longValue());
				boolean credit = PartnerAccountConsolidationSums.getEntryValue(entry, period) < 0;
				LegalConsolidationValueAggregationHelper.clearValuesAndSetValueToLastPeriodForPeriodValueOwner(entry, period, credit ? -amount : amount);
				break;
			}
			case DEBITCREDITKEY: {
				if (value == null) {
					return false;
				}
				// The trimmed text is compared, ignoring case, with the locale's credit code and
				// then its debit code. Any other text is rejected. The amount is kept and only its
				// sign changes: 300 with the credit code becomes -300.
				String code = value.toString().trim();
				boolean credit;
				if (code.equalsIgnoreCase(UILocaleManager.getUIDebitCreditCode().getCreditCode())) {
					credit = true;
				} else if (code.equalsIgnoreCase(UILocaleManager.getUIDebitCreditCode().getDebitCode())) {
					credit = false;
				} else {
					return false;
				}
				Period period = getPanelContext().getPeriod(column);
				long amount = Math.abs(PartnerAccountConsolidationSums.getEntryValue(entry, period));
				LegalConsolidationValueAggregationHelper.clearValuesAndSetValueToLastPeriodForPeriodValueOwner(entry, period, credit ? -amount : amount);
				break;
			}
			default:
				return false;
		}
		// The panel recalculates before the reset so that the redrawn rows read the updated sums.
		getPanelContext().recalculate();
		fireTreeTableTotalReset();
		return true;
	}

	@Override
	public UserActionList getUserActionList(LNTreeTableContext context) {
		UserActionList list = super.getUserActionList(context);
		// The tooltip period-data actions are appended to the list the superclass builds, not used
		// in place of it.
		getPanelContext().getTooltipPeriodDataSupport().appendTooltipUserActions(list, context, tooltipCallback);
		return list;
	}

	@NotNull
	@Override
	public Data getToolTip(LNTreeTableCell cell, boolean showTooltip) {
		String comment = getPanelContext().getTooltipPeriodDataSupport().getTooltipCellComment(cell);
		// A period-data comment on the cell takes the place of the default tooltip. Without a
		// comment, the superclass tooltip is shown.
		return comment != null ? Text.safeValueOf(comment) : super.getToolTip(cell, showTooltip);
	}

	@Override
	public Iterator<OptionalColumnSupportable> getOptionalColumnSupportableIterator() {
		return optionalColumnSupportables.iterator();
	}

	@Override
	public void addOptionalColumnSupportable(OptionalColumnSupportable supportable) {
		optionalColumnSupportables.add(supportable);
	}

	/** Builds the rows anew from the chosen combination, keeping the selection and expansion where the rows remain. */
	void reload() {
		// buildNodes replaces the node objects, so the selection, the selected column and the
		// expanded paths are parked in the panel context first. Afterwards they are resolved
		// against the new tree via this model. All of this happens only when there is a
		// controller.
		if (expandedNodesController != null) {
			getPanelContext().setSelectedTreePath(expandedNodesController.getSelectedNode());
			getPanelContext().setSelectedColumn(expandedNodesController.getSelectedColumn());
			getPanelContext().setSelectedPaths(expandedNodesController.getExpandedNodes());
		}
		buildNodes();
		fireTreeTableTotalReset();
		if (expandedNodesController != null) {
			expandedNodesController.setExpandedNodes(getPanelContext().getSelectedTreePaths(this));
			TreePath selected = getPanelContext().getSelectedTreePath(this);
			if (selected != null) {
				expandedNodesController.setSelectedNode(selected, getPanelContext().getSelectedColumn());
			}
		}
	}

	/** A difference entry can be added while a combination is shown. */
	boolean canAddRow(LNTreeTableSelection selection) {
		return getCombination() != null && getPanelContext().isValidNodeSelected();
	}

	/** Inserts an empty difference entry after the selected one, or after the last. */
	void addRow(LNTreeTableSelection selection) {
		if (!canAddRow(selection)) {
			return;
		}
		ConsolidationBECombinationContainer combination = getCombination();
		// By default the new entry goes to the end of the list. Otherwise it goes right after the
		// last entry in the selection order. With entries [A, B, C] and B selected, the index is
		// 2, so the new entry lands between B and C.
		int index = combination.getCombinationDifferenceEntries().size();
		List<ExtendedConsolidationValueEntryContainer> selected = getSelectedDifferenceEntries(selection);
		if (!selected.isEmpty()) {
			index = combination.getCombinationDifferenceEntries().indexOf(selected.get(selected.size() - 1)) + 1;
		}
		combination.addDifferenceEntry(index);
		getPanelContext().recalculate();
		// The entry list has changed, so the rows are rebuilt through reload, which keeps the
		// expansion and the selection.
		reload();
	}

	/**
	 * Only difference entries can be removed, and the first one stays: the difference of the combination is booked
	 * on it.
	 */
	boolean canRemoveRow(LNTreeTableSelection selection) {
		if (getCombination() == null || !getPanelContext().isValidNodeSelected()) {
			return false;
		}
		List<ExtendedConsolidationValueEntryContainer> selected = getSelectedDifferenceEntries(selection);
		// Every selected node must be a difference row. A mixed selection, such as a difference
		// row together with the total, is refused as a whole.
		if (selected.isEmpty() || selected.size() != selection.getSelectedNodes().length) {
			return false;
		}
		List<ExtendedConsolidationValueEntryContainer> entries = getCombination().getCombinationDifferenceEntries();
		return !entries.isEmpty() && !selected.contains(entries.get(0));
	}

	void removeRow(LNTreeTableSelection selection) {
		if (!canRemoveRow(selection)) {
			return;
		}
		ConsolidationBECombinationContainer combination = getCombination();
		for (ExtendedConsolidationValueEntryContainer entry : getSelectedDifferenceEntries(selection)) {
			// The index is looked up again for each entry because each removal shifts the entries
			// after it. An entry that is no longer found is skipped.
			int index = combination.getCombinationDifferenceEntries().indexOf(entry);
			if (index >= 0) {
				combination.removeDifferenceEntry(index);
			}
		}
		getPanelContext().recalculate();
		reload();
	}

	/** One difference entry is selected and some period of the combination doesn't balance. */
	boolean canEliminateDifference(LNTreeTableSelection selection) {
		if (getCombination() == null || !getPanelContext().isValidNodeSelected()
				|| getSelectedDifferenceEntries(selection).size() != 1) {
			return false;
		}
		// A single shown period that does not balance is enough to allow the elimination.
		for (Period period : getShownPeriods()) {
			if (hasDifference(period)) {
				return true;
			}
		}
		return false;
	}

	/** Sets the selected difference entry so that each shown period balances. */
	void eliminateDifference(LNTreeTableSelection selection) {
		if (!canEliminateDifference(selection)) {
			return;
		}
		ExtendedConsolidationValueEntryContainer entry = getSelectedDifferenceEntries(selection).get(0);
		for (Period period : getShownPeriods()) {
			// Only periods that do not balance are reset. Values of balanced periods stay as they
			// are.
			if (hasDifference(period)) {
				PartnerAccountConsolidationSums.resetDifferenceToLastPeriod(getCombination(), entry, period, usesBookingLogicUntil80());
			}
		}
		getPanelContext().recalculate();
		fireTreeTableTotalReset();
	}

	/**
	 * The combination's unit values are taken at the new quote, and its first difference entry follows them so that each
	 * shown period balances again, as the server sets it; the values shown follow on the next reset.
	 */
	void applyQuote(double oldQuote, double newQuote) {
		ConsolidationBECombinationContainer combination = getCombination();
		// Nothing happens without a combination or when the quote is unchanged, compared exactly
		// as doubles.
		if (combination != null && oldQuote != newQuote) {
			combination.setQuote(newQuote);
			// When there are no difference entries, the loop runs over an empty array, so
			// getFirstDifferenceEntry is never called.
			for (Period period : combination.getCombinationDifferenceEntries().isEmpty() ? new Period[0] : getShownPeriods()) {
				PartnerAccountConsolidationSums.resetDifferenceToLastPeriod(combination, combination.getFirstDifferenceEntry(), period,
						usesBookingLogicUntil80());
			}
		}
	}

	private List<FormatableNode> getRootChildren() {
		ConsolidationBECombinationContainer combination = getCombination();
		// A rebuild happens when a different combination object is selected, or when its
		// difference entries no longer equal, element by element, the copy taken at the last
		// build.
		if (combination != builtCombination || !builtDifferenceEntries.equals(
				combination == null ? List.of() : combination.getCombinationDifferenceEntries())) {
			buildNodes();
		}
		return rootChildren;
	}

	private void buildNodes() {
		ConsolidationBECombinationContainer combination = getCombination();
		optionalColumnSupportables.clear();
		rootChildren.clear();
		differenceNodes.clear();
		// The built state is recorded before the null check. A missing combination therefore
		// leaves empty rows that still match, and getRootChildren does not rebuild on every call.
		builtCombination = combination;
		builtDifferenceEntries = new ArrayList<>();
		if (combination == null) {
			return;
		}
		PartnerAccountConsolidationCombinationNode combinationNode = new PartnerAccountConsolidationCombinationNode(combination, this);
		// Only the children of the combination node become root rows. The combination node itself
		// is not shown.
		rootChildren.addAll(combinationNode.getChildNodes());
		List<ExtendedConsolidationValueEntryContainer> entries = combination.getCombinationDifferenceEntries();
		builtDifferenceEntries.addAll(entries);
		for (int i = 0; i < entries.size(); i++) {
			ExtendedConsolidationEntryNode node = new ExtendedConsolidationEntryNode(entries.get(i),
					ConsolidationEntryNode.RowFormatType.ACCOUNT_DEPENDENT, i);
			differenceNodes.add(node);
			addOptionalColumnSupportable(node);
			rootChildren.add(node);
		}
		rootChildren.add(totalNode);
		PartnerAccountConsolidationBEDataContainer container = getPanelContext().getContainer();
		// The header is added only when deferred taxes are enabled and all three tax containers
		// are present. Otherwise the tax rows are missing entirely.
		if (getPanelContext().isDeferredTaxEnabled() && container.getDeferredTaxesBalanceOrDebit() != null
				&& container.getDeferredTaxesBalanceCredit() != null && container.getDeferredTaxesDelta() != null) {
			rootChildren.add(new ConsolidationHeaderDeferredTaxesNode(getTaxRate(combination), container.getDeferredTaxesBalanceOrDebit(),
					container.getDeferredTaxesBalanceCredit(), container.getDeferredTaxesDelta(), true, this));
		}
	}

	private List<ExtendedConsolidationValueEntryContainer> getSelectedDifferenceEntries(LNTreeTableSelection selection) {
		List<ExtendedConsolidationValueEntryContainer> entries = new ArrayList<>();
		// A null selection yields an empty list. The can* checks that depend on selected entries
		// then refuse.
		if (selection == null) {
			return entries;
		}
		for (Object node : selection.getSelectedNodes()) {
			// contains compares with equals, which keeps out nodes that were not built by the last
			// buildNodes call.
			if (node instanceof ExtendedConsolidationEntryNode && differenceNodes.contains(node)) {
				entries.add(((ExtendedConsolidationEntryNode) node).getContainer());
			}
		}
		return entries;
	}

	/** The periods the columns show: each month, or the one range of all months. */
	private Period[] getShownPeriods() {
		Period[] periods = getPanelContext().getPeriods();
		if (!getPanelContext().isConsolidationEveryMonth()) {
			// Without monthly consolidation, one aggregated month range built from all the column
			// periods is returned. Three month columns then give a single period.
			return new Period[] { LegalConsolidationValueAggregationHelper.createAggregatedMonthRange(periods) };
		}
		return periods;
	}

	/** The negated sum of the relations has to match the sum of the difference entries. */
	private boolean hasDifference(Period period) {
		ConsolidationBECombinationContainer combination = getCombination();
		long sum = PartnerAccountConsolidationSums.sumContainer(combination, period, true, usesBookingLogicUntil80());
		// The period balances when the difference entries hold the negated relation sum. For
		// relations of 500, differences of -500 balance, while -400 leaves a difference.
		return -sum != PartnerAccountConsolidationSums.sumDifferenceEntries(combination, period);
	}

	private static double getTaxRate(ConsolidationBECombinationContainer combination) {
		// A tax rate that is not set counts as 0.
		return combination.getTaxRateValue() == null ? 0d : combination.getTaxRateValue();
	}

	private ConsolidationBECombinationContainer getCombination() {
		return getPanelContext().getSelectedCombination();
	}

	private boolean usesBookingLogicUntil80() {
		// The flag is read from the panel container and passed to every sum, so all values shown
		// use the same booking logic.
		return getPanelContext().getContainer().useBookingLogicUntil80();
	}
}
