/*
 * Backs the inter-company consolidation tree table: it turns the context's base and target entries
 * into a flat list of root rows and answers the tree and cell queries from that list. Base account
 * rows fold their unit rows beneath them, showing either every unit or only the booked ones. Each
 * amount is computed per column period by the shared distributor. Edits to cells, and the add,
 * delete and eliminate actions, write into the entry containers and then notify the context. Row
 * structure changes only take effect in the table once refreshModel rebuilds the rows.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.intercompanyconsolidation;

import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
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
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationBookingProfitCenterHolderEntryNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.QuoteConsolidationEntryNode;
import com.calnolio.summa.client.sections.journal.tooltipperioddata.TooltipDataChangedCallback;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeUtil;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationValueAggregationHelper;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ConsolidationBaseProfitCenterHolderEntryNode;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ConsolidationProfitCenterEntryNode;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ProfitCenterHolderEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.QuoteConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationBEDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Values of an inter-company consolidation: per base account the units' values (folded under the account), then what
 * is booked: the base accounts against their units and the target accounts, which take their quote of the base sum
 * and are editable, and the total, the part of the base sum not yet allocated to targets.
 */
final class InterCompanyConsolidationTableModel extends AbstractLegalConsolidationBETreeTableModel<InterCompanyConsolidationContext>
		implements OptionColumnSupportHolder {

	/** Digits of the quotes shown, as percentages. */
	private static final int QUOTE_DECIMALS = 2;

	/**
	 * These placeholder rows are static, so every model instance shares them; getValue and
	 * getDataItem recognise the total row by identity (node == sumTotalNode).
	 */
	private static final UnsubstantialConsolidationFormatNode emptyNode = new UnsubstantialConsolidationFormatNode(
			UnsubstantialConsolidationFormatNode.Type.EMPTY, Name.NIL);
	private static final UnsubstantialConsolidationFormatNode headerNode = new UnsubstantialConsolidationFormatNode(
			UnsubstantialConsolidationFormatNode.Type.HEADER, UIName.DE("Gebucht wird:"));
	private static final UnsubstantialConsolidationFormatNode sumTotalNode = new UnsubstantialConsolidationFormatNode(
			UnsubstantialConsolidationFormatNode.Type.SUM_TOTAL, UIName.DE("Summe"));

	/**
	 * Every amount the table shows comes from this distributor, and quote edits are passed to it
	 * for redistribution.
	 */
	private final InterCompanyValueDistributor distributor;
	private final TooltipDataChangedCallback tooltipCallback;
	/**
	 * Root rows in the order refreshModel adds them: base accounts, spacer, header, one booking
	 * row per base entry, target entries, then the total.
	 */
	private final List<FormatableNode> rootChildren = new ArrayList<>();
	/**
	 * Target rows of the current build only; getSelectedTargetEntries uses it to ignore selected
	 * nodes from an earlier build.
	 */
	private final List<QuoteConsolidationEntryNode> targetNodes = new ArrayList<>();
	/**
	 * Holds the booking and target rows of the current build; refreshModel empties it before
	 * adding the new rows.
	 */
	private final Set<OptionalColumnSupportable> optionalColumnSupportables = new HashSet<>();
	/**
	 * Starts false, so base accounts first show all their units.
	 */
	private boolean showOnlyValues;

	InterCompanyConsolidationTableModel(InterCompanyConsolidationContext context, InterCompanyValueDistributor distributor,
			TooltipDataChangedCallback tooltipCallback) {
		super(context, "partnerAccountConsolidationBEColumnWidths");
		this.distributor = distributor;
		this.tooltipCallback = tooltipCallback;
	}

	/** Whether the base accounts show only the units that have values. */
	void setShowOnlyValues(boolean showOnlyValues) {
		// The table is reset only when the flag actually changes, because a reset redraws every
		// row.
		if (this.showOnlyValues != showOnlyValues) {
			this.showOnlyValues = showOnlyValues;
			fireTreeTableTotalReset();
		}
	}

	@Override
	public Object getParent(Object child) {
		// Unit rows are the only nested rows, so every other row has the root as its parent.
		if (child instanceof ConsolidationProfitCenterEntryNode) {
			return ((ConsolidationProfitCenterEntryNode) child).getParent();
		}
		return getRoot();
	}

	@Override
	public Object getChild(Object parent, int index) {
		// getChild, getChildCount and getIndexOfChild must all read the same showOnlyValues view,
		// or the indexes would refer to different unit lists.
		if (parent == modelRoot) {
			return rootChildren.get(index);
		} else if (parent instanceof ConsolidationBaseProfitCenterHolderEntryNode) {
			ConsolidationBaseProfitCenterHolderEntryNode node = (ConsolidationBaseProfitCenterHolderEntryNode) parent;
			return showOnlyValues ? node.getBookedChildNodeAt(index) : node.getChildNodes().get(index);
		}
		// Only the root and base account rows have children, so no other node should be passed
		// here as a parent.
		throw new IllegalStateException("snh:" + parent);
	}

	@Override
	public int getChildCount(Object parent) {
		if (parent == modelRoot) {
			return rootChildren.size();
		} else if (parent instanceof ConsolidationBaseProfitCenterHolderEntryNode) {
			ConsolidationBaseProfitCenterHolderEntryNode node = (ConsolidationBaseProfitCenterHolderEntryNode) parent;
			return showOnlyValues ? node.getBookedChildNodes() : node.getChildNodes().size();
		}
		// Booking, target, spacer, header, total and unit rows have no children.
		return 0;
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (parent == modelRoot) {
			return rootChildren.indexOf(child);
		} else if (parent instanceof ConsolidationBaseProfitCenterHolderEntryNode && child instanceof ConsolidationProfitCenterEntryNode) {
			ConsolidationBaseProfitCenterHolderEntryNode node = (ConsolidationBaseProfitCenterHolderEntryNode) parent;
			return showOnlyValues ? node.getIndexOfBookedChild((ConsolidationProfitCenterEntryNode) child)
					: node.getChildNodes().indexOf(child);
		}
		return -1;
	}

	@Override
	public boolean isLeaf(Object node) {
		// With showOnlyValues set, a base account whose units have no booked values counts as a
		// leaf.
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
		// The column's type decides what the cell shows; the ACCOUNT column hands back the node
		// itself.
		LegalConsolidationBEContext.ColumnType type = getPanelContext().getColumnType(column);
		switch (type) {
			case ACCOUNT:
				return node;
			case LEGALENTITYPARTNER:
				// Partner and transaction type exist only on booking and target rows; every other
				// row leaves these cells empty.
				if (node instanceof ConsolidationBookingProfitCenterHolderEntryNode) {
					return LegalEntityPartnerUtil.getLegalEntityPartnerOrDefault(
							((ConsolidationBookingProfitCenterHolderEntryNode) node).getContainer().getLegalEntityPartnerItem());
				} else if (node instanceof QuoteConsolidationEntryNode) {
					return LegalEntityPartnerUtil.getLegalEntityPartnerOrDefault(((QuoteConsolidationEntryNode) node).getContainer().getLegalEntityPartnerItem());
				}
				return null;
			case TRANSACTIONTYPE:
				if (node instanceof ConsolidationBookingProfitCenterHolderEntryNode) {
					return TransactionTypeUtil.getTransactionTypeOrDefault(
							((ConsolidationBookingProfitCenterHolderEntryNode) node).getContainer().getTransactionType());
				} else if (node instanceof QuoteConsolidationEntryNode) {
					return TransactionTypeUtil.getTransactionTypeOrDefault(((QuoteConsolidationEntryNode) node).getContainer().getTransactionType());
				}
				return null;
			// A target row shows its stored quote, and only the booking row flagged as last in
			// refreshModel shows 100%; all other rows leave the quote cell empty.
			case BASEQUOTA:
				if (node instanceof QuoteConsolidationEntryNode) {
					return new PercentageNumber(((QuoteConsolidationEntryNode) node).getContainer().getQuote(), QUOTE_DECIMALS, true);
				} else if (node instanceof ConsolidationBookingProfitCenterHolderEntryNode
						&& ((ConsolidationBookingProfitCenterHolderEntryNode) node).isLastBookingEntryRow()) {
					// the base accounts are booked in full
					return new PercentageNumber(1d, QUOTE_DECIMALS, true);
				}
				return null;
			case BOOKING:
			case DEBITCREDITKEY:
				// Each value column belongs to one period; a null value leaves the cell empty, and
				// the total-row flag lets format treat a zero total specially.
				Long value = getValue(node, getPanelContext().getPeriod(column));
				return value == null ? null : format(value, type, node == sumTotalNode);
			default:
				return null;
		}
	}

	/** The value of a row in the period; null for rows without values and while unit values are missing. */
	private Long getValue(Object node, Period period) {
		// The total row shows what is left unallocated between all base entries and all target
		// entries in the period.
		if (node == sumTotalNode) {
			return distributor.getUnallocatedDifference(getBaseEntries(), getTargetEntries(), period);
		} else if (node instanceof ConsolidationBaseProfitCenterHolderEntryNode) {
			// Unlike the booking row below, this passes false as the first flag, so it shows the
			// units' sum without the sign change.
			return distributor.getProfitCenterValue(((ConsolidationBaseProfitCenterHolderEntryNode) node).getContainer(), period, false, true);
		} else if (node instanceof ConsolidationProfitCenterEntryNode) {
			return distributor.getUnitValue(((ConsolidationProfitCenterEntryNode) node).getContainer(), period, true);
		} else if (node instanceof ConsolidationBookingProfitCenterHolderEntryNode) {
			// what is booked against the units: their sum with the sign changed
			return distributor.getProfitCenterValue(((ConsolidationBookingProfitCenterHolderEntryNode) node).getContainer(), period, true, true);
		} else if (node instanceof QuoteConsolidationEntryNode) {
			return distributor.getQuoteEntryValue(((QuoteConsolidationEntryNode) node).getContainer(), period);
		}
		return null;
	}

	/** The amount column shows the absolute value, the debit/credit column its sign; a zero total shows "ok". */
	private Object format(long value, LegalConsolidationBEContext.ColumnType type, boolean total) {
		// Example: a value of -1500 shows 1500 in the amount column and the credit code in the
		// debit/credit column. A zero on any row other than the total counts as debit.
		if (type == LegalConsolidationBEContext.ColumnType.BOOKING) {
			return value == 0 && total ? "ok"
					: new FormattedNumber(Math.abs(value), getPanelContext().getTransactionCurrency().getDecimalDigits(), true);
		}
		if (value == 0 && total) {
			return "";
		}
		return value >= 0 ? UILocaleManager.getUIDebitCreditCode().getDebitCode() : UILocaleManager.getUIDebitCreditCode().getCreditCode();
	}

	/**
	 * Target entries take account, type, partner, quote (which sets their values anew), amount and debit/credit
	 * side; the booked base accounts take type and partner.
	 */
	@Override
	protected boolean setDataItem(Object node, int column, Object value) {
		LegalConsolidationBEContext.ColumnType type = getPanelContext().getColumnType(column);
		// Booking rows accept only the type and partner columns; a value of the wrong class clears
		// that field to null instead of being rejected.
		if (node instanceof ConsolidationBookingProfitCenterHolderEntryNode) {
			ProfitCenterHolderEntryContainer container = ((ConsolidationBookingProfitCenterHolderEntryNode) node).getContainer();
			if (type == LegalConsolidationBEContext.ColumnType.TRANSACTIONTYPE) {
				container.setTransactionType(value instanceof TransactionTypeTreeDataNode ? (TransactionTypeTreeDataNode) value : null);
			} else if (type == LegalConsolidationBEContext.ColumnType.LEGALENTITYPARTNER) {
				container.setLegalEntityPartnerItem(value instanceof LegalEntityPartnerItemTreeDataNode ? (LegalEntityPartnerItemTreeDataNode) value : null);
			} else {
				return false;
			}
		} else if (node instanceof QuoteConsolidationEntryNode) {
			QuoteConsolidationValueEntryContainer entry = ((QuoteConsolidationEntryNode) node).getContainer();
			switch (type) {
				case ACCOUNT:
					// Unlike type and partner, a value that is not an account is rejected and
					// leaves the entry unchanged.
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
				case BASEQUOTA:
					if (!(value instanceof PercentageNumber)) {
						return false;
					}
					// Setting a quote does more than store it: the distributor also recomputes the
					// entry's values from that quote.
					distributor.setQuoteAndDistribute(entry, ((PercentageNumber) value).doubleValue());
					break;
				case BOOKING: {
					if (!(value instanceof FormattedNumber)) {
						return false;
					}
					Period period = getPanelContext().getPeriod(column);
					// The typed number only gives the size of the amount, and the entry keeps its
					// current side. Example: with the entry at -200 in the period, typing 350
					// stores -350.
					long amount = Math.abs(((FormattedNumber) value).longValue());
					boolean credit = distributor.getQuoteEntryValue(entry, period) < 0;
					LegalConsolidationValueAggregationHelper.clearValuesAndSetValueToLastPeriodForPeriodValueOwner(entry, period, credit ? -amount : amount);
					break;
				}
				case DEBITCREDITKEY: {
					// This column keeps the size of the amount and sets only its side. Example:
					// 350 on the debit side with the credit code typed becomes -350.
					Boolean credit = parseCredit(value);
					if (credit == null) {
						return false;
					}
					Period period = getPanelContext().getPeriod(column);
					long amount = Math.abs(distributor.getQuoteEntryValue(entry, period));
					LegalConsolidationValueAggregationHelper.clearValuesAndSetValueToLastPeriodForPeriodValueOwner(entry, period, credit ? -amount : amount);
					break;
				}
				default:
					return false;
			}
		} else {
			return false;
		}
		// Any accepted edit can change other rows, such as other targets after a quote change or
		// the total, so the whole table is reset.
		getPanelContext().notifyContainerChanged();
		fireTreeTableTotalReset();
		return true;
	}

	/** True for the credit code, false for the debit code, null for anything else. */
	private static Boolean parseCredit(Object value) {
		// The check ignores case and surrounding blanks. The credit code is tested first, so it
		// wins if both codes match.
		if (value == null) {
			return null;
		}
		String code = value.toString().trim();
		if (code.equalsIgnoreCase(UILocaleManager.getUIDebitCreditCode().getCreditCode())) {
			return Boolean.TRUE;
		} else if (code.equalsIgnoreCase(UILocaleManager.getUIDebitCreditCode().getDebitCode())) {
			return Boolean.FALSE;
		}
		return null;
	}

	@Override
	public UserActionList getUserActionList(LNTreeTableContext context) {
		// The tooltip period-data actions are appended after the actions the base model supplies.
		UserActionList list = super.getUserActionList(context);
		getPanelContext().getTooltipPeriodDataSupport().appendTooltipUserActions(list, context, tooltipCallback);
		return list;
	}

	@NotNull
	@Override
	public Data getToolTip(LNTreeTableCell cell, boolean showTooltip) {
		// A comment stored for the cell replaces the default tooltip.
		String comment = getPanelContext().getTooltipPeriodDataSupport().getTooltipCellComment(cell);
		return comment != null ? Text.safeValueOf(comment) : super.getToolTip(cell, showTooltip);
	}

	@Override
	public Iterator<OptionalColumnSupportable> getOptionalColumnSupportableIterator() {
		// The set is a HashSet, so iteration order is unspecified.
		return optionalColumnSupportables.iterator();
	}

	@Override
	public void addOptionalColumnSupportable(OptionalColumnSupportable supportable) {
		optionalColumnSupportables.add(supportable);
	}

	/** Builds the rows anew from the entries, keeping the selection and expansion where rows remain. */
	void refreshModel() {
		// Selection and expansion are saved into the context before the rows are replaced, then
		// resolved against the new rows after the reset.
		if (expandedNodesController != null) {
			getPanelContext().setSelectedColumn(expandedNodesController.getSelectedColumn());
			getPanelContext().setSelectedPath(expandedNodesController.getSelectedNode());
			getPanelContext().setSelectedPaths(expandedNodesController.getExpandedNodes());
		}
		// All three lists are emptied so that no node from the previous build survives in them.
		optionalColumnSupportables.clear();
		rootChildren.clear();
		targetNodes.clear();
		List<ProfitCenterHolderEntryContainer> baseEntries = getBaseEntries();
		Period[] periods = getPanelContext().getPeriods();
		for (ProfitCenterHolderEntryContainer entry : baseEntries) {
			rootChildren.add(new ConsolidationBaseProfitCenterHolderEntryNode(entry, periods));
		}
		rootChildren.add(emptyNode);
		rootChildren.add(headerNode);
		for (int i = 0; i < baseEntries.size(); i++) {
			// One booking row per base entry, in the same order as the base entries. Only the last
			// one is flagged, which is the row that shows the 100% quote.
			ConsolidationBookingProfitCenterHolderEntryNode node = new ConsolidationBookingProfitCenterHolderEntryNode(baseEntries.get(i),
					i == baseEntries.size() - 1);
			addOptionalColumnSupportable(node);
			rootChildren.add(node);
		}
		List<QuoteConsolidationValueEntryContainer> targetEntries = getTargetEntries();
		for (int i = 0; i < targetEntries.size(); i++) {
			// Each target row gets its position in the target list.
			QuoteConsolidationEntryNode node = new QuoteConsolidationEntryNode(targetEntries.get(i), i);
			addOptionalColumnSupportable(node);
			targetNodes.add(node);
			rootChildren.add(node);
		}
		rootChildren.add(sumTotalNode);
		// The reset happens before expansion and selection are restored, because the stored paths
		// must be resolved against the new row structure.
		fireTreeTableTotalReset();
		if (expandedNodesController != null) {
			expandedNodesController.setExpandedNodes(getPanelContext().getSelectedPaths(this));
			TreePath selected = getPanelContext().getSelectedPath(this);
			if (selected != null) {
				expandedNodesController.setSelectedNode(selected, getPanelContext().getSelectedColumn());
			}
		}
	}

	/** A target entry can always be added. */
	boolean canAddRow(LNTreeTableSelection selection) {
		// The result depends only on whether the context has a container; the selection is not
		// consulted.
		return getPanelContext().getContainer() != null;
	}

	/** Inserts an empty target entry after each selected one, or one after the last. */
	void addRows(LNTreeTableSelection selection) {
		if (!canAddRow(selection)) {
			return;
		}
		// A copy is edited and handed to setTargetEntries, so the container's own list is not
		// modified in place.
		List<QuoteConsolidationValueEntryContainer> entries = new ArrayList<>(getPanelContext().getContainer().getTargetEntryContainerList());
		List<QuoteConsolidationValueEntryContainer> selected = getSelectedTargetEntries(selection);
		if (selected.isEmpty()) {
			entries.add(new QuoteConsolidationValueEntryContainer());
		} else {
			for (QuoteConsolidationValueEntryContainer entry : selected) {
				// Each position is looked up in the list as it grows, so earlier insertions shift
				// later ones. Example: with A, B, C and A and C selected, the result is A, new, B,
				// C, new.
				entries.add(entries.indexOf(entry) + 1, new QuoteConsolidationValueEntryContainer());
			}
		}
		// The new rows appear only after the context rebuilds the model in response to the
		// notification.
		setTargetEntries(entries);
	}

	/** Target entries can be deleted as long as one remains. */
	boolean canDeleteRow(LNTreeTableSelection selection) {
		// A null selection yields an empty list, so the check stops before it reads the
		// selection's nodes.
		List<QuoteConsolidationValueEntryContainer> selected = getSelectedTargetEntries(selection);
		// Every selected node must be a current target row, and at least one target must remain.
		// Example: with three targets, selecting all three disables deletion.
		return !selected.isEmpty() && selected.size() == selection.getSelectedNodes().length
				&& selected.size() < getPanelContext().getContainer().getTargetEntryContainerList().size();
	}

	void deleteRows(LNTreeTableSelection selection) {
		if (!canDeleteRow(selection)) {
			return;
		}
		List<QuoteConsolidationValueEntryContainer> entries = new ArrayList<>(getPanelContext().getContainer().getTargetEntryContainerList());
		entries.removeAll(getSelectedTargetEntries(selection));
		setTargetEntries(entries);
	}

	/** One target entry is selected and some shown period isn't fully allocated. */
	boolean canEliminateDifference(LNTreeTableSelection selection) {
		// The difference must go onto exactly one target row.
		if (getSelectedTargetEntries(selection).size() != 1) {
			return false;
		}
		for (Period period : getShownPeriods()) {
			Long difference = distributor.getUnallocatedDifference(getBaseEntries(), getTargetEntries(), period);
			// A null difference, which means unit values are missing, does not count as something
			// to eliminate.
			if (difference != null && difference != 0) {
				return true;
			}
		}
		return false;
	}

	/** Puts what is left unallocated in each shown period on the selected target entry. */
	void eliminateDifference(LNTreeTableSelection selection) {
		if (!canEliminateDifference(selection)) {
			return;
		}
		// canEliminateDifference has just guaranteed exactly one selected target, so index 0 is
		// that entry.
		QuoteConsolidationValueEntryContainer entry = getSelectedTargetEntries(selection).get(0);
		for (Period period : getShownPeriods()) {
			Long difference = distributor.getUnallocatedDifference(getBaseEntries(), getTargetEntries(), period);
			if (difference != null && difference != 0) {
				// Example: an entry at 500 with a difference of 200 gets 300, stored in the period
				// through the aggregation helper. Periods with no difference or a null difference
				// are left untouched.
				long value = distributor.getQuoteEntryValue(entry, period) - difference;
				LegalConsolidationValueAggregationHelper.clearValuesAndSetValueToLastPeriodForPeriodValueOwner(entry, period, value);
			}
		}
		// As with a cell edit, the context is notified and every row is redrawn.
		getPanelContext().notifyContainerChanged();
		fireTreeTableTotalReset();
	}

	private void setTargetEntries(List<QuoteConsolidationValueEntryContainer> entries) {
		InterCompanyConsolidationBEDataContainer container = getPanelContext().getContainer();
		// The pending flag is set only while the list is replaced, and the finally block clears it
		// even if the setter throws.
		getPanelContext().setPending(true);
		try {
			container.setTargetEntryList(entries);
		} finally {
			getPanelContext().setPending(false);
		}
		// the section applies the change to the context and rebuilds this model
		getPanelContext().notifyContainerChanged();
	}

	private List<QuoteConsolidationValueEntryContainer> getSelectedTargetEntries(LNTreeTableSelection selection) {
		List<QuoteConsolidationValueEntryContainer> entries = new ArrayList<>();
		if (selection == null) {
			return entries;
		}
		for (Object node : selection.getSelectedNodes()) {
			// Selected nodes that are not target rows of the current build are skipped.
			if (node instanceof QuoteConsolidationEntryNode && targetNodes.contains(node)) {
				entries.add(((QuoteConsolidationEntryNode) node).getContainer());
			}
		}
		return entries;
	}

	/** The periods the columns show: each month, or the one range of all months. */
	private Period[] getShownPeriods() {
		// When the consolidation is not done every month, all column periods are merged into one
		// aggregated range. The eliminate actions then check and fill that single range.
		Period[] periods = getPanelContext().getPeriods();
		if (!getPanelContext().isConsolidationEveryMonth()) {
			return new Period[] { LegalConsolidationValueAggregationHelper.createAggregatedMonthRange(periods) };
		}
		return periods;
	}

	/** The entries as last applied to the context; none before the first change is applied. */
	private List<ProfitCenterHolderEntryContainer> getBaseEntries() {
		List<ProfitCenterHolderEntryContainer> entries = getPanelContext().getBaseEntries();
		// Substituting an empty list lets callers iterate and pass the result on without checking
		// for null.
		return entries == null ? Collections.emptyList() : entries;
	}

	private List<QuoteConsolidationValueEntryContainer> getTargetEntries() {
		// Like the base entries, a null list becomes an empty one, so the total stays computable
		// before the first change is applied.
		List<QuoteConsolidationValueEntryContainer> entries = getPanelContext().getTargetEntries();
		return entries == null ? Collections.emptyList() : entries;
	}
}
