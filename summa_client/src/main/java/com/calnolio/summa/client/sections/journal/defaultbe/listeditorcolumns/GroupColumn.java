/*
 * Binds a row's free-text group to an editable string cell with the grouping cell type. The column
 * header reuses the label of the list editor's sort-rows action.
 */
package com.calnolio.summa.client.sections.journal.defaultbe.listeditorcolumns;

import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.listeditor.SortRowsUserAction;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * A column for visualizing of the group of a {@link Row}.
 */
public final class GroupColumn implements PositionModelColumn<String>
{

    /**
     * Taken from SortRowsUserAction, so this header shows the same text as the sort action.
     */
    private final UIText columnLabel = SortRowsUserAction.COLUMN_LABEL;
    private final LNCellFormat cellFormat;

    public GroupColumn()
    {
        // The string editor is put on this instance's copy of the traversable left-aligned format.
        cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        initFormatPreferences();
    }

    @Override
    public String getValue(final Row row, int rowIndex, int columnIndex)
    {
        return row.getGroup();
    }

    @Override
    public void setValue(final Row row, String value, int columnIndex)
    {
        // Identical input leaves the row untouched.
        if (Util.equals(value, row.getGroup()))
        {
            return;
        }
        row.setGroup(value);
    }

    @Override
    public LNCellFormat getCellFormat(Row row, int rowIndex, int columnIndex, boolean editable)
    {
        // The editor stays in place even when editable is false.
        return cellFormat;
    }

    @Override
    public LNTableCellType getCellType(int columnIndex)
    {
        return SummaKeys.CellTypes.GROUPING_CELL_TYPE;
    }

    @Override
    public int getColumnLabelSpanning()
    {
        return 1;
    }

    @NotNull
    @Override
    public Data getColumnLabel()
    {
        return (Data) columnLabel;
    }

    private void initFormatPreferences()
    {
        cellFormat.setCellEditor( new StringField());
    }
}
