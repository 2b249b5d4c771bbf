package com.calnolio.summa.client.sections.journal.defaultbe;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingValueContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;
import com.calnolio.summa.shared.fi.fi_currency2.datamodel.CurrencyTreeDataModel;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model for the dialog to visualize historical rates.
 */
public class HistoricalRatesConversionListEditorModel extends AbstractListEditorModel<List<Object>>
{
    private static final double UNIT_RATE = 1.0;
    private static final int RATE_DECIMAL_DIGITS = 5;

    private BookingValueContainer bookingValueContainer;
    private Row row;
    private List<DisplayCurrencyTreeDataNode> nodes;
    private TransactionCurrencyTreeDataNode transactionCurrencyNode;
    private List<UIText> columnLabels;
    private ClarkAppFrameViewConfig viewConfig;

    private LNCellFormat noneTraversableLeftFormat;
    private CurrencyTreeDataModel currencyTreeDataModel;
    private Comparator<Map.Entry<Long, Double>> currencyNameComparator;

    /**
     * Creates model
     *
     * @param bookingValueContainer bookingValueContainer to access the historical rates
     * @param row the row for the visualized distribution
     * @param nodes the currency nodes
     * @param columnLabels labels for columns
     */
    public HistoricalRatesConversionListEditorModel(BookingValueContainer bookingValueContainer, Row row, List<DisplayCurrencyTreeDataNode> nodes,
                                                    TransactionCurrencyTreeDataNode transactionCurrencyNode, List<UIText> columnLabels, ClarkAppFrameViewConfig viewConfig)
    {
        // Starts with zero rows; the rows shown come from getList, which rebuilds them from the
        // container's historical rates.
        super(0, columnLabels.size(), LNTableCellType.DATA_TYPE_CELL_TYPE);
        setRowLabelColumnCount(0);
        setColumnLabelRowCount(1);

        this.bookingValueContainer = bookingValueContainer;
        this.row = row;
        this.nodes = nodes;
        this.transactionCurrencyNode = transactionCurrencyNode;
        this.columnLabels = columnLabels;
        this.viewConfig = viewConfig;
        // A copy of the shared factory format, so changes to this model's format do not touch the
        // factory constant.
        this.noneTraversableLeftFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();
        this.currencyTreeDataModel = DimensionAccess.getInstance().getCurrency2TreeDataModel();
        // The TreeSet in getList uses this order. Two entries whose currency names are equal count
        // as one element, so only one of them becomes a row.
        this.currencyNameComparator = Comparator.comparing( entry -> currencyTreeDataModel.getCurrencyElementThrowException( entry.getKey() ).getNameData().toString() );

        // Seeds default rates only when the container has none, so reopening the dialog keeps
        // rates already entered.
        if ( !bookingValueContainer.hasHistoricalRates() )
        {
            initHistoricalRates();
        }
    }

    public void insertRow( int rowIndex, Object row )
    {
        // no support for inserting rows
    }

    @Override
    public Object getValue( int rowIndex, int colIndex )
    {
        // Rebuilds and re-sorts every row on each call, so the row index follows currency-name
        // order and always reflects the latest stored rates.
        return getList().get( rowIndex ).get( colIndex );
    }

    @Override
    public void setValue( int rowIndex, int colIndex, @Nullable Object valueObj )
    {
        // Null input and the currency column are ignored.
        if ( valueObj != null && colIndex > 0 )
        {
            // The rate is stored under the currency shown in column 0 of the same row.
            long objectID = ( (DisplayCurrencyTreeDataNode)getValue( rowIndex, 0 ) ).getObjectID();

            int transactionDecimalDigits = transactionCurrencyNode.getDecimalDigits();
            // Converts the stored minor-unit amount, e.g. 12345 with 2 decimal digits gives
            // 123.45.
            double transactionTotal = bookingValueContainer.getValue() / Math.pow( 10, transactionDecimalDigits );

            // Any value that is neither a FormattedNumber nor a boxed Double fails the cast with a
            // ClassCastException.
            double newValue = valueObj instanceof FormattedNumber ? ( (FormattedNumber)valueObj ).doubleValue() : (double) valueObj;

            if ( colIndex == 1 )
            {
                // Columns display rates either in not-inverted form (base-currency / transaction-currency)
                // or inverted (transaction-currency / base-currency, i.e. (1 / not-inverted))
                // depending on the respective view setting.
                // Convert changed inverted rate to actually needed not-inverted rate (what we will save in the entry)
                if ( newValue == 0 )
                {
                    // If the field value became 0, the user meant to reset it to the default rate of #UNIT_RATE
                    newValue = UNIT_RATE;
                }
                // Example: an inverted rate of 0.8 entered by the user is stored as 1.25.
                newValue = viewConfig.isInvertRates() ? 1 / newValue : newValue;
            }
            else if ( colIndex == 2 )
            {
                // The total-column is changed:
                // Convert the amount change to a rate
                if ( newValue == 0 )
                {
                    // If the field value became 0, the user meant to reset it to the default rate of #UNIT_RATE
                    newValue = UNIT_RATE;
                }
                else if ( transactionTotal != 0 )
                {
                    // if the field value became non-zero, then recalculate rate to have a rate that will lead to the same currency amount when multiplied with the transaction-currency total.
                    newValue = newValue / transactionTotal * ( isSignReversed() ? -1 : 1 );
                }
                // else: the transactionTotal is 0, the entered value is stored unchanged.
            }

            // Any column other than 1 or 2 stores the entered number unchanged as the rate.
            bookingValueContainer.setHistoricalRate( objectID, newValue );
            // Lets the table re-read the rows rebuilt from the updated rate.
            fireModelChanged();
        }
    }

    public LNCellFormat getCellFormat( int rowIndex, int colIndex )
    {
        if ( colIndex == 0 )
        {
            // the currency-column is not changeable
            return noneTraversableLeftFormat;
        }
        return createValueCellFormat( rowIndex, colIndex );
    }

    public LNCellFormat getCellFormatForMasterColumnInEmptyRow()
    {
        return null;
    }

    public LNTableCellType getCellType( int rowIndex, int colIndex )
    {
        if ( colIndex == 0 )
        {
            return LNTableCellType.DATA_TYPE_CELL_TYPE;
        }
        return SummaKeys.CellTypes.VALUE_CELL_TYPE;
    }

    @NotNull
    public Data<?> getColumnLabel( int col, int labelRow )
    {
        return columnLabels.get( col );
    }

    public int getColumnCount()
    {
        return columnLabels.size();
    }

    public int getMaxRowCount()
    {
        return nodes.size() - 1;
    }

    /**
     * Gets the list of all rows.
     *
     * @return list of list of objects
     */
    protected List<List<Object>> getList()
    {
        List<List<Object>> list = new ArrayList<>();

        // sort the historical rates by currency name
        SortedSet<Map.Entry<Long, Double>> historicalRates = new TreeSet<>(currencyNameComparator);
        historicalRates.addAll( bookingValueContainer.getHistoricalRates().entrySet() );

        for ( Map.Entry<Long, Double> currency : historicalRates )
        {
            List<Object> line = new ArrayList<>();

            DisplayCurrencyTreeDataNode currencyNode = (DisplayCurrencyTreeDataNode)currencyTreeDataModel.getCurrencyElementThrowException( currency.getKey() );
            line.add( currencyNode );

            int decimalDigits = currencyNode.getDecimalDigits();

            int transactionDecimalDigits = transactionCurrencyNode.getDecimalDigits();

            double rate = currency.getValue();
            if ( rate == 0 )
            {
                rate = UNIT_RATE; // a stored rate of 0 is treated as the unit rate
            }

            // Computed before any inversion, so the amount always uses the not-inverted rate.
            // Example: 12345 with 2 digits and rate 1.1 gives 135.795, or -135.795 with the sign
            // reversed.
            double formattedTotalValueInCurrency = bookingValueContainer.getValue() / Math.pow( 10, transactionDecimalDigits ) * rate * ( isSignReversed() ? -1 : 1 );

            // Inversion changes only the displayed rate, never the stored one.
            if ( viewConfig.isInvertRates() )
            {
                rate = 1 / rate;
            }
            FormattedNumber formattedRate = new FormattedNumber( rate, RATE_DECIMAL_DIGITS, true );
            line.add( formattedRate );
            // The amount is shown with the decimal digits of the target currency, not of the
            // transaction currency.
            line.add( new FormattedNumber( formattedTotalValueInCurrency, decimalDigits, true ) );

            list.add( line );
        }

        return list;
    }

    private LNCellFormat createValueCellFormat( int rowIndex, int colIndex )
    {
        // Cloned per cell, so the per-cell editor is not set on the shared factory format.
        LNCellFormat valueCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
        Object value = getValue( rowIndex, colIndex );
        if ( value instanceof FormattedNumber )
        {
            valueCellFormat.setCellEditor( new FormattedNumberField( (FormattedNumber) value ) );
        }
        else if ( value != null )
        {
            Logger.warning( Text.safeValueOf( "Unexpected value type: " + value.getClass().getName() ) );
        }
        return valueCellFormat;
    }

    private void initHistoricalRates()
    {
        // initially fill historical rates with default value 1
        nodes.forEach( currencyNode -> {
            // Every currency node gets a rate, so each one appears as a row.
            bookingValueContainer.setHistoricalRate( currencyNode.getObjectID(), UNIT_RATE );
        } );
    }

    /**
     * Determine if we view in "debit/credit" mode and the value of the booking is negative, or
     * we are not in "debit/credit" mode and the position model of the row's account is Credit --> sign is reversed (negative value for positive amounts).
     *
     * @return true if we display a reversed sign due to Credit direction.
     */
    private boolean isSignReversed()
    {
        long placementOnBalanceSheet = ConfigListEditorModel.getPositionModelOID( row.getAccount() );
        boolean showDebitCreditSign = viewConfig.isDebitCreditView();
        // && binds tighter than ||, so each mode checks only its own condition.
        return showDebitCreditSign && bookingValueContainer.getValue() < 0
                || !showDebitCreditSign && ConfigListEditorModel.isCredit( placementOnBalanceSheet );
    }

}
