/*
 * Presents an account consolidation as a tree table: under the root come one folding row per
 * account with its unit rows beneath, a difference total, a spacer, a header, one booking row per
 * account, one row per difference entry and a closing sum total. Cell values are computed per
 * period by the calculator from the entries the panel context holds, and the amount and
 * debit/credit columns split each signed value into its magnitude and its side. Edits write into
 * the entry containers, then notify the context and reset the whole tree; adding or deleting
 * difference entries replaces the container's list instead. The root row list and the
 * optional-column rows exist only after reload has run, which reads the entries last synced into
 * the context.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.accountConsolidation;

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
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationBookingProfitCenterHolderEntryNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationEntryNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ExtendedConsolidationEntryNode;
import com.calnolio.summa.client.sections.journal.tooltipperioddata.TooltipDataChangedCallback;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeUtil;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationValueAggregationHelper;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.accountconsolidation.AccountConsolidationBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ConsolidationBaseProfitCenterHolderEntryNode;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ConsolidationProfitCenterEntryNode;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ExtendedConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ProfitCenterHolderEntryContainer;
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
 * Values of an account consolidation: per account the units' values (folded under the account), their difference,
 * then what is booked: the accounts against their units and the editable difference entries, and the total, which is
 * zero when the booking balances. Values are computed on request; missing unit values are fetched by the calculator.
 */
final class AccountConsolidationTableModel extends AbstractLegalConsolidationBETreeTableModel<AccountConsolidationContext>
		implements OptionColumnSupportHolder {

	/**
	 * How long, in milliseconds, a validation waits for missing unit values: until they are read, even from a busy
	 * server, so Speichern sends the entry whole (balanced by its difference); only a read that fails waits it out.
	 */
	private static final long DELAY_TIME = 30_000;

	/**
	 * Shared marker rows that getValue and getDataItem recognise by identity; being static, every
	 * model instance uses the same node objects.
	 */
	private static final UnsubstantialConsolidationFormatNode diffTotalNode = new UnsubstantialConsolidationFormatNode(
			UnsubstantialConsolidationFormatNode.Type.DIFF_TOTAL, UIName.DE("Differenz"));
	private static final UnsubstantialConsolidationFormatNode emptyNode = new UnsubstantialConsolidationFormatNode(
			UnsubstantialConsolidationFormatNode.Type.EMPTY, Name.NIL);
	private static final UnsubstantialConsolidationFormatNode headerNode = new UnsubstantialConsolidationFormatNode(
			UnsubstantialConsolidationFormatNode.Type.HEADER, UIName.DE("Gebucht wird:"));
	private static final UnsubstantialConsolidationFormatNode sumTotalNode = new UnsubstantialConsolidationFormatNode(
			UnsubstantialConsolidationFormatNode.Type.SUM_TOTAL, UIName.DE("Summe"));

	private final ConsolidationValueCalculator calculator;
	private final TooltipDataChangedCallback tooltipCallback;
	/**
	 * The rows under the root in display order, filled only by reload; getChild, getChildCount and
	 * getIndexOfChild read it by position.
	 */
	private final List<FormatableNode> rootChildren = new ArrayList<>();
	/**
	 * The difference rows of the last reload; getSelectedDiffEntries accepts only these from a
	 * selection.
	 */
	private final List<ExtendedConsolidationEntryNode> diffNodes = new ArrayList<>();
	/**
	 * The booking and difference rows, offered for optional columns; emptied and refilled on each
	 * reload.
	 */
	private final Set<OptionalColumnSupportable> optionalColumnSupportables = new HashSet<>();
	/**
	 * When true, account rows count, fetch and index only their booked children.
	 */
	private boolean showOnlyWithValues;

	AccountConsolidationTableModel(AccountConsolidationContext context, ConsolidationValueCalculator calculator,
			TooltipDataChangedCallback tooltipCallback) {
		super(context, "partnerAccountConsolidationBEColumnWidths");
		this.calculator = calculator;
		this.tooltipCallback = tooltipCallback;
	}

	/** The time a validation waits for missing values, in milliseconds. */
	long getDelayTime() {
		return DELAY_TIME;
	}

	/** Whether the accounts show only the units that have values. */
	void setShowOnlyWithValues(boolean showOnlyWithValues) {
		// The tree is reset only on a real change, since the child count of every account row
		// depends on this flag.
		if (this.showOnlyWithValues != showOnlyWithValues) {
			this.showOnlyWithValues = showOnlyWithValues;
			fireTreeTableTotalReset();
		}
	}

	@Override
	public Object getParent(Object child) {
		// Unit rows know their account row; every other row hangs directly under the root.
		if (child instanceof ConsolidationProfitCenterEntryNode) {
			return ((ConsolidationProfitCenterEntryNode) child).getParent();
		}
		return getRoot();
	}

	@Override
	public Object getChild(Object parent, int index) {
		if (parent == modelRoot) {
			return rootChildren.get(index);
		} else if (parent instanceof ConsolidationBaseProfitCenterHolderEntryNode) {
			ConsolidationBaseProfitCenterHolderEntryNode node = (ConsolidationBaseProfitCenterHolderEntryNode) parent;
			// The flag must be read the same way here, in getChildCount and in getIndexOfChild, or
			// the tree would ask for positions that the other view doesn't have.
			return showOnlyWithValues ? node.getBookedChildNodeAt(index) : node.getChildNodes().get(index);
		}
		throw new IllegalStateException("snh:" + parent);
	}

	@Override
	public int getChildCount(Object parent) {
		if (parent == modelRoot) {
			return rootChildren.size();
		} else if (parent instanceof ConsolidationBaseProfitCenterHolderEntryNode) {
			ConsolidationBaseProfitCenterHolderEntryNode node = (ConsolidationBaseProfitCenterHolderEntryNode) parent;
			return showOnlyWithValues ? node.getBookedChildNodes() : node.getChildNodes().size();
		}
		return 0;
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (parent == modelRoot) {
			return rootChildren.indexOf(child);
		} else if (parent instanceof ConsolidationBaseProfitCenterHolderEntryNode && child instanceof ConsolidationProfitCenterEntryNode) {
			ConsolidationBaseProfitCenterHolderEntryNode node = (ConsolidationBaseProfitCenterHolderEntryNode) parent;
			return showOnlyWithValues ? node.getIndexOfBookedChild((ConsolidationProfitCenterEntryNode) child)
					: node.getChildNodes().indexOf(child);
		}
		return -1;
	}

	@Override
	public boolean isLeaf(Object node) {
		// A row is a leaf when it has no children in the current view, so an account row whose
		// units are all filtered out by showOnlyWithValues also shows as a leaf.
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
		// The meaning of a column comes from the context by its index; amount and debit/credit
		// columns also have the period they show.
		LegalConsolidationBEContext.ColumnType type = getPanelContext().getColumnType(column);
		switch (type) {
			case ACCOUNT:
				return node;
			case LEGALENTITYPARTNER:
				// Booking and difference rows show their partner or, when unset, the default one;
				// other rows leave this cell empty.
				if (node instanceof ConsolidationBookingProfitCenterHolderEntryNode) {
					return LegalEntityPartnerUtil.getLegalEntityPartnerOrDefault(
							((ConsolidationBookingProfitCenterHolderEntryNode) node).getContainer().getLegalEntityPartnerItem());
				} else if (node instanceof ExtendedConsolidationEntryNode) {
					return LegalEntityPartnerUtil.getLegalEntityPartnerOrDefault(
							((ExtendedConsolidationEntryNode) node).getContainer().getLegalEntityPartnerItem());
				}
				return null;
			case TRANSACTIONTYPE:
				if (node instanceof ConsolidationBookingProfitCenterHolderEntryNode) {
					return TransactionTypeUtil.getTransactionTypeOrDefault(
							((ConsolidationBookingProfitCenterHolderEntryNode) node).getContainer().getTransactionType());
				} else if (node instanceof ExtendedConsolidationEntryNode) {
					return TransactionTypeUtil.getTransactionTypeOrDefault(((ExtendedConsolidationEntryNode) node).getContainer().getTransactionType());
				}
				return null;
			case BOOKING:
			case DEBITCREDITKEY:
				// The amount and the debit/credit column take the same signed value and format
				// splits it; the two total rows are flagged so that a zero shows as balanced.
				Long value = getValue(node, getPanelContext().getPeriod(column));
				return value == null ? null : format(value, type, node == diffTotalNode || node == sumTotalNode);
			default:
				return null;
		}
	}

	/** The value of a row in the period; null for rows without values and while unit values are missing. */
	private Long getValue(Object node, Period period) {
		// The two total rows are matched by identity, every other row by its class; the spacer,
		// the header and unknown rows give null.
		List<ProfitCenterHolderEntryContainer> defaultEntries = getDefaultEntries();
		if (node == diffTotalNode) {
			return calculator.sumProfitCenterValues(defaultEntries, period, true);
		} else if (node == sumTotalNode) {
			return calculator.sumConsolidatedValue(defaultEntries, getDiffEntries(), period);
		} else if (node instanceof ConsolidationBaseProfitCenterHolderEntryNode) {
			return calculator.sumProfitCenterValue(((ConsolidationBaseProfitCenterHolderEntryNode) node).getContainer(), period, false, true);
		} else if (node instanceof ConsolidationProfitCenterEntryNode) {
			return calculator.getUnitValue(((ConsolidationProfitCenterEntryNode) node).getContainer(), period, true);
		} else if (node instanceof ConsolidationBookingProfitCenterHolderEntryNode) {
			// what is booked against the units: their sum with the sign changed
			return calculator.sumProfitCenterValue(((ConsolidationBookingProfitCenterHolderEntryNode) node).getContainer(), period, true, true);
		} else if (node instanceof ExtendedConsolidationEntryNode) {
			return calculator.getExtendedValue(((ExtendedConsolidationEntryNode) node).getContainer(), period);
		}
		return null;
	}

	/** The amount column shows the absolute value, the debit/credit column its sign; a zero total shows "ok". */
	private Object format(long value, LegalConsolidationBEContext.ColumnType type, boolean total) {
		// Example with a value of -1500: the amount column shows 1500 and the debit/credit column
		// the credit code. A zero on a total row shows "ok" and an empty side, while a zero
		// elsewhere shows 0 with the debit code.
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
	 * Difference entries take account, type, partner, amount and debit/credit side; the booked accounts take type and
	 * partner.
	 */
	@Override
	protected boolean setDataItem(Object node, int column, Object value) {
		LegalConsolidationBEContext.ColumnType type = getPanelContext().getColumnType(column);
		if (node instanceof ConsolidationBookingProfitCenterHolderEntryNode) {
			ProfitCenterHolderEntryContainer container = ((ConsolidationBookingProfitCenterHolderEntryNode) node).getContainer();
			if (type == LegalConsolidationBEContext.ColumnType.TRANSACTIONTYPE) {
				// A value that isn't a transaction type, such as a cleared cell, stores null,
				// which getDataItem then shows as the default type.
				container.setTransactionType(value instanceof TransactionTypeTreeDataNode ? (TransactionTypeTreeDataNode) value : null);
			} else if (type == LegalConsolidationBEContext.ColumnType.LEGALENTITYPARTNER) {
				container.setLegalEntityPartnerItem(value instanceof LegalEntityPartnerItemTreeDataNode ? (LegalEntityPartnerItemTreeDataNode) value : null);
			} else {
				return false;
			}
		} else if (node instanceof ExtendedConsolidationEntryNode) {
			ExtendedConsolidationValueEntryContainer entry = ((ExtendedConsolidationEntryNode) node).getContainer();
			switch (type) {
				case ACCOUNT:
					// An account can't be cleared: a value of another kind is refused and the
					// entry stays unchanged.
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
					// Only the magnitude is taken from the input and the entry keeps its current
					// side, e.g. typing 200 into a row worth -50 stores -200, while a row at zero
					// becomes a debit.
					long amount = Math.abs(((FormattedNumber) value).longValue());
					boolean credit = calculator.getExtendedValue(entry, period) < 0;
					setDiffValue(entry, period, credit ? -amount : amount);
					break;
				}
				case DEBITCREDITKEY: {
					// Switching the side keeps the magnitude, e.g. the credit code on a row worth
					// 300 stores -300; an unknown code is refused.
					Boolean credit = parseCredit(value);
					if (credit == null) {
						return false;
					}
					Period period = getPanelContext().getPeriod(column);
					long amount = Math.abs(calculator.getExtendedValue(entry, period));
					setDiffValue(entry, period, credit ? -amount : amount);
					break;
				}
				default:
					return false;
			}
		} else {
			return false;
		}
		// Each accepted edit notifies the context and resets the whole tree, since the totals and
		// the first difference entry can change along with the edited cell.
		getPanelContext().fireContainerChanged();
		fireTreeTableTotalReset();
		return true;
	}

	/** Sets a difference entry; the first entry then takes up what is left unbalanced. */
	private void setDiffValue(ExtendedConsolidationValueEntryContainer entry, Period period, long value) {
		LegalConsolidationValueAggregationHelper.clearValuesAndSetValueToLastPeriodForPeriodValueOwner(entry, period, value);
		List<ExtendedConsolidationValueEntryContainer> diffEntries = getDiffEntries();
		// When the edited entry is the first one itself, nothing is recomputed and the balance
		// stays as the user left it.
		if (!diffEntries.isEmpty() && diffEntries.get(0) != entry) {
			calculator.updateDiffValue(diffEntries.get(0), getDefaultEntries(), diffEntries, period);
		}
	}

	/** True for the credit code, false for the debit code, null for anything else. */
	private static Boolean parseCredit(Object value) {
		if (value == null) {
			return null;
		}
		// Codes are compared case-insensitively after trimming against the UI locale's codes, so
		// the text the column shows is accepted back.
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
		UserActionList list = super.getUserActionList(context);
		// Adds the actions for period comments to the base actions; the callback is told when a
		// comment changes.
		getPanelContext().getTooltipPeriodDataSupport().appendTooltipUserActions(list, context, tooltipCallback);
		return list;
	}

	@NotNull
	@Override
	public Data getToolTip(LNTreeTableCell cell, boolean showTooltip) {
		// A period comment stored for the cell replaces the default tooltip.
		String comment = getPanelContext().getTooltipPeriodDataSupport().getTooltipCellComment(cell);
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

	/** Builds the rows anew from the container's entries, keeping the selection and expansion where rows remain. */
	void reload() {
		// The selection and expansion are saved into the context before the rows are replaced, and
		// put back from it once the new rows exist.
		if (expandedNodesController != null) {
			getPanelContext().setSelectedColumn(expandedNodesController.getSelectedColumn());
			getPanelContext().setSelectedPath(expandedNodesController.getSelectedNode());
			getPanelContext().setSelectedPaths(expandedNodesController.getExpandedNodes());
		}
		optionalColumnSupportables.clear();
		rootChildren.clear();
		diffNodes.clear();
		List<ProfitCenterHolderEntryContainer> defaultEntries = getDefaultEntries();
		Period[] periods = getPanelContext().getPeriods();
		for (ProfitCenterHolderEntryContainer entry : defaultEntries) {
			rootChildren.add(new ConsolidationBaseProfitCenterHolderEntryNode(entry, periods));
		}
		rootChildren.add(diffTotalNode);
		rootChildren.add(emptyNode);
		rootChildren.add(headerNode);
		// The booking rows repeat the account entries in the same order; only the last one gets
		// true as its second argument.
		for (int i = 0; i < defaultEntries.size(); i++) {
			ConsolidationBookingProfitCenterHolderEntryNode node = new ConsolidationBookingProfitCenterHolderEntryNode(defaultEntries.get(i),
					i == defaultEntries.size() - 1);
			addOptionalColumnSupportable(node);
			rootChildren.add(node);
		}
		List<ExtendedConsolidationValueEntryContainer> diffEntries = getDiffEntries();
		for (int i = 0; i < diffEntries.size(); i++) {
			// Each difference row carries its position in the list, 0 being the entry that takes
			// up the balance.
			ExtendedConsolidationEntryNode node = new ExtendedConsolidationEntryNode(diffEntries.get(i),
					ConsolidationEntryNode.RowFormatType.ACCOUNT_DEPENDENT, i);
			addOptionalColumnSupportable(node);
			diffNodes.add(node);
			rootChildren.add(node);
		}
		rootChildren.add(sumTotalNode);
		// The reset comes before restoring the expansion, so the saved paths are looked up among
		// the new rows.
		fireTreeTableTotalReset();
		if (expandedNodesController != null) {
			expandedNodesController.setExpandedNodes(getPanelContext().getSelectedPaths(this));
			TreePath selected = getPanelContext().getSelectedPath(this);
			if (selected != null) {
				expandedNodesController.setSelectedNode(selected, getPanelContext().getSelectedColumn());
			}
		}
	}

	/** A difference entry can always be added. */
	boolean canAddRow(LNTreeTableSelection selection) {
		// Only a loaded container is needed; the selection plays no part.
		return getPanelContext().getContainer() != null;
	}

	/** Inserts an empty difference entry after the selected one, or after the last. */
	void addRow(LNTreeTableSelection selection) {
		if (!canAddRow(selection)) {
			return;
		}
		List<ExtendedConsolidationValueEntryContainer> entries = new ArrayList<>(getPanelContext().getContainer().getDiffEntryContainerList());
		List<ExtendedConsolidationValueEntryContainer> selected = getSelectedDiffEntries(selection);
		// Inserts after the last entry in selection order, e.g. with A, B, C and C selected at
		// index 3; with no difference row selected, at the end.
		int index = selected.isEmpty() ? entries.size() : entries.indexOf(selected.get(selected.size() - 1)) + 1;
		entries.add(index, new ExtendedConsolidationValueEntryContainer());
		setDiffEntries(entries);
	}

	/** Difference entries can be deleted, except the first, which takes up the balance. */
	boolean canDeleteRow(LNTreeTableSelection selection) {
		List<ExtendedConsolidationValueEntryContainer> selected = getSelectedDiffEntries(selection);
		// A selection that also holds other rows is refused as a whole, so a mixed selection
		// deletes nothing.
		if (selected.isEmpty() || selected.size() != selection.getSelectedNodes().length) {
			return false;
		}
		List<ExtendedConsolidationValueEntryContainer> entries = getPanelContext().getContainer().getDiffEntryContainerList();
		// The entry at position 0 must stay, because setDiffValue recomputes it to balance the
		// booking.
		return !entries.isEmpty() && !selected.contains(entries.get(0));
	}

	void deleteRow(LNTreeTableSelection selection) {
		if (!canDeleteRow(selection)) {
			return;
		}
		List<ExtendedConsolidationValueEntryContainer> entries = new ArrayList<>(getPanelContext().getContainer().getDiffEntryContainerList());
		// The shortened copy replaces the container's list, so the rows only change once the model
		// is reloaded.
		entries.removeAll(getSelectedDiffEntries(selection));
		setDiffEntries(entries);
	}

	/** One difference entry is selected and some shown period doesn't balance. */
	boolean canEliminateDifference(LNTreeTableSelection selection) {
		if (getSelectedDiffEntries(selection).size() != 1) {
			return false;
		}
		for (Period period : getShownPeriods()) {
			// A period whose sum is still null, because unit values are missing, doesn't count as
			// unbalanced.
			Long sum = calculator.sumConsolidatedValue(getDefaultEntries(), getDiffEntries(), period);
			if (sum != null && sum != 0) {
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
		ExtendedConsolidationValueEntryContainer entry = getSelectedDiffEntries(selection).get(0);
		for (Period period : getShownPeriods()) {
			// Each shown period is balanced on its own; without monthly consolidation there is
			// only the one aggregated range.
			calculator.updateDiffValue(entry, getDefaultEntries(), getDiffEntries(), period);
		}
		getPanelContext().fireContainerChanged();
		fireTreeTableTotalReset();
	}

	private void setDiffEntries(List<ExtendedConsolidationValueEntryContainer> entries) {
		AccountConsolidationBEDataContainer container = getPanelContext().getContainer();
		// The updating flag is reset in finally, so a failing setter doesn't leave the context
		// marked as updating.
		getPanelContext().setUpdating(true);
		try {
			container.setDiffEntryContainerList(entries);
		} finally {
			getPanelContext().setUpdating(false);
		}
		// the section syncs the context and reloads this model on the change of the container
		getPanelContext().fireContainerChanged();
	}

	private List<ExtendedConsolidationValueEntryContainer> getSelectedDiffEntries(LNTreeTableSelection selection) {
		List<ExtendedConsolidationValueEntryContainer> entries = new ArrayList<>();
		if (selection == null) {
			return entries;
		}
		for (Object node : selection.getSelectedNodes()) {
			// Only rows from the last reload count, so a selection still holding rows from before
			// a reload adds nothing for them.
			if (node instanceof ExtendedConsolidationEntryNode && diffNodes.contains(node)) {
				entries.add(((ExtendedConsolidationEntryNode) node).getContainer());
			}
		}
		return entries;
	}

	/** The periods the columns show: each month, or the one range of all months. */
	private Period[] getShownPeriods() {
		Period[] periods = getPanelContext().getPeriods();
		if (!getPanelContext().isConsolidationEveryMonth()) {
			// Without monthly consolidation all periods are folded into one range, so checks and
			// balancing run once for it.
			return new Period[] { LegalConsolidationValueAggregationHelper.createAggregatedMonthRange(periods) };
		}
		return periods;
	}

	/** The entries as last synced into the context; none before the first sync. */
	private List<ProfitCenterHolderEntryContainer> getDefaultEntries() {
		List<ProfitCenterHolderEntryContainer> entries = getPanelContext().getDefaultEntries();
		return entries == null ? Collections.emptyList() : entries;
	}

	private List<ExtendedConsolidationValueEntryContainer> getDiffEntries() {
		// Null from the context becomes an empty list, so callers can iterate without a check.
		List<ExtendedConsolidationValueEntryContainer> entries = getPanelContext().getDiffEntries();
		return entries == null ? Collections.emptyList() : entries;
	}
}
