/*
 * Binds a row's description text to a free-text string cell, shown under the label "Buchungstext"
 * with the booking-text cell type.
 */
package com.calnolio.summa.client.sections.journal.defaultbe.listeditorcolumns;

import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.journal.defaultbe.ToolbarButtonSelectionContext;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

/**
 * A column for visualizing of description text of a {@link Row}.
 */
public final class DescriptionColumn implements PositionModelColumn<String>
{

    final long columnOID;
    final LNCellFormat cellFormat;
    final BlockContainer blockContainer;
    final ToolbarButtonSelectionContext selectionContext;

    /**
     * Each instance takes its own copy of the traversable left-aligned format, and
     * initFormatPreferences then gives it a string editor.
     */
    public DescriptionColumn(long columnOID, BlockContainer blockContainer, ToolbarButtonSelectionContext selectionContext)
    {
        this.columnOID = columnOID;
        this.blockContainer = blockContainer;

        cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        this.selectionContext = selectionContext;
        initFormatPreferences();
    }

    @Override
    public String getValue(final Row row, int rowIndex, int columnIndex)
    {
        return row.getDescription();
    }

    @Override
    public void setValue(final Row row, String value, int columnIndex)
    {
        // Rows are written only when the text actually differs from what they hold.
        if (Util.equals(value, row.getDescription()))
        {
            return;
        }
        row.setDescription(value);
    }

    @Override
    public LNCellFormat getCellFormat(Row row, int rowIndex, int columnIndex, boolean editable)
    {
        return cellFormat;
    }

    @Override
    public LNTableCellType getCellType(int columnIndex)
    {
        return SummaKeys.CellTypes.BOOKING_TEXT_CELL_TYPE;
    }

    @Override
    public int getColumnLabelSpanning()
    {
        return 1;
    }

    @Override
    public Data getColumnLabel()
    {
        // Unlike the group column, this label is built on every call.
        return (Data) UIText.DE("Buchungstext");
    }

    private void initFormatPreferences()
    {
        cellFormat.setCellEditor(new StringField());
    }
}
