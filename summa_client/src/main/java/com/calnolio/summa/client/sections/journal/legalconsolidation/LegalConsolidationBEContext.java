package com.calnolio.summa.client.sections.journal.legalconsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.journal.tooltipperioddata.TooltipPeriodDataSupport;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationValueAggregationHelper;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;

/**
 * Base class of the business event context object. The context object contains data and helper methods, which will be
 * shared between the various business modules of the legal consolidation BEs.
 */
public abstract class LegalConsolidationBEContext<T extends BusinessEventDataContainer> {

    /**
     * Placeholder returned by getSaldoOrDots for cells without an amount.
     */
    public static final String DOTS = "...";

    /**
     * Declaration order is the left-to-right column order, because getColumnType and
     * getFirstBookingColumnIndex walk values() in this order. BOOKING and DEBITCREDITKEY must stay
     * last, since every column from the first BOOKING on alternates between these two.
     */
    public enum ColumnType {
        ACCOUNT,
        LEGALENTITYPARTNER,
        TRANSACTIONTYPE, //IC Profit Elimination
        BASEQUOTA, //IC Profit Elimination
        BOOKING,
        DEBITCREDITKEY;

        private LNTableCellType cellType;

        ColumnType() {
            this.cellType = new LNTableCellType(name());
        }

        public LNTableCellType getCellType() {
            return cellType;
        }
    }

    /**
     * Stays zero until setDecimalDigits is called.
     */
    private int decimalDigits;
    private final Set<ColumnType> visibleColumnTypes = new HashSet<>();
    /**
     * The cache is keyed by period index only. It must be emptied through clearPeriodCache
     * whenever the periods or the consolidateEveryMonth flag change, or stale periods are
     * returned.
     */
    private final Map<Integer, Period> periodCache = new HashMap<>();

    private DPSectionModel model;
    private TooltipPeriodDataSupport tooltipSupport;
    private int selectedColumn;

    public LegalConsolidationBEContext(DPSectionModel model) {
        this.model = model;
        this.tooltipSupport = new LegalConsolidationTooltipSupport(this);
        // TRANSACTIONTYPE and BASEQUOTA stay hidden until they are added through
        // addVisibleColumnType.
        this.visibleColumnTypes.add(ColumnType.ACCOUNT);
        this.visibleColumnTypes.add(ColumnType.LEGALENTITYPARTNER);
        this.visibleColumnTypes.add(ColumnType.BOOKING);
        this.visibleColumnTypes.add(ColumnType.DEBITCREDITKEY);
    }

    public void setSelectedColumn(int selectedColumn) {
        this.selectedColumn = selectedColumn;
    }

    public int getSelectedColumn() {
        return selectedColumn;
    }

    /**
     * Returns all available periods.
     * @return all available periods.
     */
    public abstract Period[] getPeriods();

    /**
     * Returns the data container of the currently selected node in the tree.
     * @return the data container
     */
    public abstract T getContainer();

    /**
     * Returns the behaviour used within the aggregation of the partner account tree.
     * @return the behaviour used within the aggregation of the partner account tree.
     */
    public abstract IdentifiableView getBaseValuationLevel();

    protected abstract ConsolidationMainType getConsolidationMainType();

    /**
     * Returns a data support class used to manage the tooltip period data.
     * @return a data support class used to manage the tooltip period data.
     */
    public final TooltipPeriodDataSupport getTooltipPeriodDataSupport() {
        return tooltipSupport;
    }

    /**
     * Returns if a valid tree node is selected. The default implementation always returns true.
     * @return true, if a valid tree node is selected. Otherwise false.
     */
    public boolean isValidNodeSelected() {
        return true;
    }

    /**
     * Returns if the actual time level is selected.
     * @return if the actual time level is selected.
     */
    public boolean isActualTL() {
        return DimensionAccess.getInstance().getActualTimeLevel().equals(getTimeLevel());
    }

    /**
     * Returns the selected time level.
     * @return the selected time level.
     */
    public IdentifiableView getTimeLevel() {
        return getContainer().getTimeLevel();
    }

    /**
     * Returns the selected accounting area.
     * @return the selected accounting area.
     */
    public AccountingAreaTreeDataNode getAccountingArea() {
        // Assumes the container's financial area is an accounting area; any other type fails the
        // cast.
        return (AccountingAreaTreeDataNode) getContainer().getFinancialAreaIdentifiable();
    }
    /**
     * Returns true, if the consolidation should be done for all periods of the selected time level.
     * @return true, if the consolidation should be done for all periods of the selected time level.
     */
    public boolean isConsolidationEveryMonth() {
        // The value is unboxed from the section model, so the model must hold a Boolean under
        // "consolidateEveryMonth". A missing value throws NullPointerException.
        return (Boolean) getModel().get("consolidateEveryMonth");
    }

    /**
     * Returns the {@link ColumnType} of the column at the index.
     * @param columnIndexWithoutCaptionColumn the index of the column
     * @return {@link ColumnType} of the column at the index.
     */
    public ColumnType getColumnType(int columnIndexWithoutCaptionColumn) {
        // Columns before the first BOOKING are the visible leading types in declaration order.
        // From there on, even offsets are BOOKING and odd ones DEBITCREDITKEY. With the default
        // visible set, index 0 is ACCOUNT, 1 LEGALENTITYPARTNER, 2 BOOKING, 3 DEBITCREDITKEY, 4
        // BOOKING, and so on.
        int firstBookingColumnIndex = getFirstBookingColumnIndex();
        if (columnIndexWithoutCaptionColumn < firstBookingColumnIndex) {
            List<ColumnType> columnTypes = new ArrayList<>();
            for (ColumnType columnType : ColumnType.values()) {
                if (visibleColumnTypes.contains(columnType)) {
                    columnTypes.add(columnType);
                }
            }
            return columnTypes.get(columnIndexWithoutCaptionColumn);
        }

        return (columnIndexWithoutCaptionColumn - firstBookingColumnIndex) % 2 == 0 ? ColumnType.BOOKING : ColumnType.DEBITCREDITKEY;
    }

    /**
     * Returns the {@link Period} for the column at the index.
     * @param columnIndexWithoutCaptionColumn the index of the column
     * @return the {@link Period} for the column at the index
     */
    public Period getPeriod(int columnIndexWithoutCaptionColumn) {
        int periodIndex = getPeriodIndex(columnIndexWithoutCaptionColumn);
        Period ret = null;

        // Try to find value in cache.
        if (periodCache.containsKey(periodIndex)) {
            ret = periodCache.get(periodIndex);
        }

        // If found cached value, return it.
        if (ret != null) {
            return ret;
        }

        // If we don't do monthly consolidation, craft the 'period range' based on the available months.
        if (isConsolidationEveryMonth()) {
            ret = getPeriods()[periodIndex];
            periodCache.put(periodIndex, ret);
        } else {
            ret = LegalConsolidationValueAggregationHelper.createAggregatedMonthRange(getPeriods());
            periodCache.put(periodIndex, ret);
        }
        return ret;
    }

    /**
     * Returns the number of columns for the table which shows the live list of bookings.
     * @return the number of columns for the table which shows the live list of bookings.
     */
    public int getColumnCount() {
        // With monthly consolidation, the count is the leading visible columns plus one
        // BOOKING/DEBITCREDITKEY pair per period, e.g. 4 visible types and 12 periods give 4 - 2 +
        // 24 = 26. Otherwise there is a single pair for the aggregated range, so the visible size
        // is the count. Both formulas assume BOOKING and DEBITCREDITKEY are visible.
        if (isConsolidationEveryMonth()) {
            return visibleColumnTypes.size() - 2 + 2 * getPeriods().length;
        } else {
            return visibleColumnTypes.size();
        }
    }

    public int getColumnLabelSpanning(int columnIndexWithoutCaptionColumn, int columnLabelSpanning) {
        // The result depends on the following column: 2 when it is BOOKING, 0 when it is
        // DEBITCREDITKEY, and the given spanning otherwise.
        ColumnType nextColumnType = getColumnType(columnIndexWithoutCaptionColumn + 1);
        if(nextColumnType== ColumnType.BOOKING) {
            return 2;
        }
        if(nextColumnType==ColumnType.DEBITCREDITKEY) {
            return 0;
        } else {
            return columnLabelSpanning;
        }
    }

    public boolean isColumnTypeVisible(ColumnType type){
        return visibleColumnTypes.contains(type);
    }

    /**
     * Returns the column label.
     * @param columnIndexWithoutCaptionColumn the index of the column where the label is required
     * @return the column label.
     */
    public Object getColumnLabel(int columnIndexWithoutCaptionColumn) {
        ColumnType columnType = getColumnType(columnIndexWithoutCaptionColumn);
        if (columnType == ColumnType.ACCOUNT) {
            return UIText.DE("Konto");
        }
        if (columnType == ColumnType.LEGALENTITYPARTNER) {
            return UIText.DE("Partner");
        }
        // IC PROFIT ELIMINATION
        if(columnType == ColumnType.TRANSACTIONTYPE) {
            return UIText.DE("Bewegungsart");
        }
        if(columnType == ColumnType.BASEQUOTA) {
            return null;
        }

        // Both columns of a pair get the same period label. Without monthly consolidation, every
        // pair shows the aggregated range.
        Period[] periods = getPeriods();
        if (isConsolidationEveryMonth()) {
            return periods[getPeriodIndex(columnIndexWithoutCaptionColumn)].getShortName();
        }

        return LegalConsolidationValueAggregationHelper.createAggregatedMonthRange(periods).getShortName();
    }

    /**
     * Returns the detail panel context which contains this context object.
     * @return the detail panel context which contains this context object.
     */
    public DetailPanelContext getDetailPanelContext() {
        return getModel().getContext();
    }

    /**
     * Returns the {@link ClarkAppFrameViewConfig}.
     * @return the {@link ClarkAppFrameViewConfig}.
     */
    public ClarkAppFrameViewConfig getClarkAppFrameViewConfig() {
        return (ClarkAppFrameViewConfig) getModel().getContext().getAppFrameViewConfig();
    }

    /**
     * Filters the saldo amount or returns ... if the value is null.
     * @param amountValue the saldo value
     * @param columnIndexWithoutCaptionColumn the index of the column
     * @return filtered saldo value
     */
    public Object getSaldoOrDots(Long amountValue, int columnIndexWithoutCaptionColumn) {
        final ColumnType columnType = getColumnType(columnIndexWithoutCaptionColumn);
        // A null amount shows DOTS. The BOOKING column shows the absolute value and the key column
        // carries the sign: negative is credit, zero and positive are debit. So -1500 shows as
        // 1500 with the credit code. Leading column types are rejected.
        if (amountValue == null) {
            return DOTS;
        } else if (columnType == ColumnType.BOOKING) {
            return new FormattedNumber(Math.abs(amountValue), decimalDigits, true);
        } else if (columnType == ColumnType.DEBITCREDITKEY) {
            if (amountValue < 0) {
                return UILocaleManager.getUIDebitCreditCode().getCreditCode();
            } else {
                return UILocaleManager.getUIDebitCreditCode().getDebitCode();
            }
        } else {
            throw new IllegalArgumentException("snh: wrong columnType: "+columnType);
        }
    }

    /**
     * Clears the cache which stores the {@link Period} for the column to avoid the creation of the period object
     * every time when a cell label is wanted.
     */
    public void clearPeriodCache() {
        periodCache.clear();
    }

    /**
     * Sets the number of decimal digits.
     * @param decimalDigits the number of decimal digits.
     */
    public void setDecimalDigits(int decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    /**
     * Returns true, if the top level node of the tree represents the profit and loss consolidation.
     * @return true, if the top level node of the tree represents the profit and loss consolidation.
     */
    public boolean isProfitLossConsolidation() {
        return getConsolidationMainType() == ConsolidationMainType.PROFIT_LOSS_CONSOLIDATION;
    }

    /**
     * Returns true, if the top level node of the tree represents the liabilities consolidation.
     * @return true, if the top level node of the tree represents the liabilities consolidation.
     */
    public boolean isLiabilitiesConsolidation() {
        return getConsolidationMainType() == ConsolidationMainType.LIABILITIES_CONSOLIDATION;
    }

    /*--- protected/package stuff ---*/

    protected DPSectionModel getModel() {
        return model;
    }

    protected int getDecimalDigits() {
        return decimalDigits;
    }

    /**
     * Returns the index of the first {@link ColumnType#BOOKING} column from the left side of the result table.
     * @return the index of the first {@link ColumnType#BOOKING} column from the left side of the result table.
     */
    public int getFirstBookingColumnIndex() {
        // Counts the visible types declared before BOOKING. BOOKING itself is found whether or not
        // it is visible, so the exception is reached only if BOOKING leaves the enum.
        int pos = 0;
        for (ColumnType columnType : ColumnType.values()) {
            if (columnType == ColumnType.BOOKING) {
                return pos;
            }
            if (visibleColumnTypes.contains(columnType)) {
                pos++;
            }
        }
        throw new IllegalArgumentException("snh: no ColumnType.Booking specified");
    }

    public void removeVisibleColumnType(ColumnType columnType) {
        visibleColumnTypes.remove(columnType);
    }

    public void addVisibleColumnType(ColumnType columnType) {
        visibleColumnTypes.add(columnType);
    }

    /**
     * Returns the index of periods within the array of available periods.
     * @param columnIndexWithoutCaptionColumn the index of the column within the result table
     * @return the index of periods within the array of available periods
     */
    private int getPeriodIndex(int columnIndexWithoutCaptionColumn) {
        // Each period covers a BOOKING column and the DEBITCREDITKEY column after it. For example,
        // with the first booking at index 2, column 5 gives (5 - 2) / 2 = 1. The assert is checked
        // only when assertions are enabled.
        int columnIndex = (columnIndexWithoutCaptionColumn - getFirstBookingColumnIndex()) / 2;
        assert columnIndex >= 0 : "column index must be greater then -1";
        return columnIndex;
    }
}
