/*
 * Shows the debit/credit code for one booking value container in a row, and lets the user flip the
 * sign of the amount by typing the other code. The cell's column index minus columnOffset gives
 * the container key in the row's booking values. The shared ToolbarButtonSelectionContext switches
 * both reading and writing between the container's own value and the block's cumulated value.
 */
package com.calnolio.summa.client.sections.journal.defaultbe.listeditorcolumns;

import com.calnolio.lisa.locale.UIDebitCreditCode;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.journal.defaultbe.ToolbarButtonSelectionContext;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingValueContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;

import ln.base_data.Data;
import ln.base_data.text.Text;

/**
 * A column for visualizing of the credit/debit state of one {@link BookingValueContainer}.
 */
public final class CreditDebitColumn implements PositionModelColumn<String>
{
    /**
     * Built from createCellFormat(false, 1, 7) and returned only by getTotalFormat.
     */
    private final LNCellFormat totalFormat;
    private final LNCellFormat cellFormat;
    /**
     * Subtracted from the column index to find the container key. For example, with an offset of
     * 5, column 7 maps to container 2.
     */
    private final int columnOffset;
    private final BlockContainer blockContainer;
    private final ToolbarButtonSelectionContext selectionContext;

    public CreditDebitColumn(BlockContainer blockContainer, int columnOffset,
                             ToolbarButtonSelectionContext selectionContext)
    {
        this.columnOffset = columnOffset;
        this.blockContainer = blockContainer;

        cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
        totalFormat = LNCellFormatFactory.createCellFormat(false, (byte) 1, (byte) 7).cloneFormat();
        this.selectionContext = selectionContext;
        initFormatPreferences();
    }

    @Override
    public String getValue(Row row, int rowIndex, int columnIndex)
    {
        // In cumulated mode the code follows the block's cumulated value for that container, not
        // the row's own amount, and a missing container does not matter there.
        boolean cumulatedValue = this.selectionContext.showCumulatedValues();
        int mappedColumnIndex = columnIndex - columnOffset;
        BookingValueContainer bookingValueContainer = row.getBookingValueContainers().get(mappedColumnIndex);

        long value = cumulatedValue ? blockContainer.getCumulatedValueFor(mappedColumnIndex, row)
                : bookingValueContainer == null ? 0 : bookingValueContainer.getValue();

        // Zero shows as an empty cell; a positive value shows the debit code and a negative one
        // the credit code.
        if (value == 0)
        {
            return null;
        }
        else
        {
            return value > 0 ? UILocaleManager.getUIDebitCreditCode().getDebitCode() : UILocaleManager.getUIDebitCreditCode().getCreditCode();
        }
    }

    @Override
    public void setValue(Row row, String value, int columnIndex)
    {
        // no changes possible
        if (value == null)
        {
            // Blank input never changes the amount.
            return;
        }

        String valueC = value;
        int mappedColumnIndex = columnIndex - columnOffset;
        BookingValueContainer bookingValueContainer = row.getBookingValueContainers().get(mappedColumnIndex);
        if (bookingValueContainer == null)
        {
            return;
        }
        boolean cumulatedValue = this.selectionContext.showCumulatedValues();
        // Input is compared case-insensitively. Text matching neither code, or matching the
        // current sign, leaves the amount unchanged.
        flipSignIfMismatched(valueC, bookingValueContainer, mappedColumnIndex, row, cumulatedValue);
    }

    @Override
    public LNCellFormat getCellFormat(Row row, int rowIndex, int columnIndex, boolean editable)
    {
        return cellFormat;
    }
    @Override
    public LNTableCellType getCellType(int columnIndex)
    {
        return SummaKeys.CellTypes.SOLL_HABEN_CELL_TYPE;
    }

    @Override
    public int getColumnLabelSpanning()
    {
        return 1;
    }

    @Override
    public Data getColumnLabel()
    {
        return (Data) Text.NIL;
    }

    public int getColumnOffset()
    {
        return columnOffset;
    }

    public LNCellFormat getTotalFormat()
    {
        return totalFormat;
    }

    private void initFormatPreferences()
    {
        cellFormat.setCellEditor( new StringField());
    }

    private void flipSignIfMismatched(String value, BookingValueContainer valueContainer, int mappedColumnIndex,
                                      Row row, boolean cumulatedValue)
    {
        long storedValue = cumulatedValue ?  blockContainer.getCumulatedValueFor(mappedColumnIndex,row) : valueContainer.getValue();
        final UIDebitCreditCode uiDebitCreditCode = UILocaleManager.getUIDebitCreditCode();

        // Flips only when the typed code contradicts the sign of the stored value; a zero value
        // never flips.
        if ((uiDebitCreditCode.getDebitCode().equalsIgnoreCase(value) && storedValue < 0) ||
                (uiDebitCreditCode.getCreditCode().equalsIgnoreCase(value) && storedValue > 0))
        {
            long flippedValue = storedValue * -1;
            // In cumulated mode, the container's own value is shifted by flippedValue -
            // storedValue, the distance between the shown total and its negation. For example, a
            // cumulated value of -30 with an own value of -10 gives 30 - (-30) + (-10) = 50.
            valueContainer.setValue(cumulatedValue ? flippedValue - storedValue + valueContainer
                    .getValue() : flippedValue);
        }
    }
}
