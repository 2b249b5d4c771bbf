/*
 * Maps integer column indices of a Sheet onto its Column and RowLabels objects and hands width
 * reads and writes to the inherited width methods, which work on those objects. Adjusting weights
 * are fixed at zero for both data columns and row label columns. Weight changes are refused by
 * returning false, while width changes are passed on only for indices inside the sheet.
 */
package com.calnolio.summa.client.sections.journal.balanceleadover.values;

import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.ColumnWidthController;
import com.calnolio.lisa.widgets.sheet.RowLabels;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.summa.client.sections.journal.formbe.gui.AbstractBusinessEventColumnWidthController;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;

/**
 * ColumnWidthController for the sheet table.
 *
 */
final class SheetColumnWidthController extends AbstractBusinessEventColumnWidthController
    implements ColumnWidthController
{
    /**
     * Sheet whose data columns and row label columns the integer indices of this controller refer
     * to; fixed at construction.
     */
    private final Sheet sheet;

    /**
     * Creates a column width controller for the given sheet.
     *
     * @param viewConfig view config
     * @param sheet sheet
     * @param id identifier
     */
    public SheetColumnWidthController(ClarkAppFrameViewConfig viewConfig, Sheet sheet, String id)
    {
        super( viewConfig, id );
        this.sheet = sheet;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getColumnAdjustingWeight(int col)
    {
        // Resolves the index to its Column and goes through the protected overload below, which
        // returns 0, so every data column weighs zero.
        return getColumnAdjustingWeight( this.sheet.getColumn( col ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setColumnAdjustingWeight(int col, double weight)
    {
        // Weights cannot be changed here; false reports that the given value was not taken.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getRowLabelAdjustingWeight(int col)
    {
        // Same path as for data columns: the row label column is looked up and the protected
        // overload returns 0.
        return getRowLabelAdjustingWeight( this.sheet.getRowLabels( col ) );
    }

    /**
     * @see {@link AbstractBusinessEventColumnWidthController#getColumnAdjustingWeight(Column)}
     */
    @Override
    protected double getColumnAdjustingWeight(Column column)
    {
        return 0;
    }

    /**
     * @see {@link AbstractBusinessEventColumnWidthController#getRowLabelAdjustingWeight(RowLabels)}
     */
    @Override
    protected double getRowLabelAdjustingWeight(RowLabels rowLabels)
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnWidth(int col)
    {
        return getColumnWidth( this.sheet.getColumn( col ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowLabelWidth(int col)
    {
        // Row label columns use the same inherited getColumnWidth name as data columns, with the
        // overload picked by the RowLabels argument type.
        return getColumnWidth( this.sheet.getRowLabels( col ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setRowLabelWidth(int col, int width)
    {
        // Indices at or beyond the row label count return false before getRowLabels is called;
        // with 2 row label columns, index 2 gives false.
        if (col < this.sheet.getRowLabelsCount())
        {
            return setColumnWidth( this.sheet.getRowLabels( col ), width );
        }
        else
        {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setColumnWidth(int col, int width)
    {
        // As for row labels, an index at or past getColumnCount returns false without a lookup.
        if (col < this.sheet.getColumnCount())
        {
            return setColumnWidth( this.sheet.getColumn( col ), width );
        }
        else
        {
            return false;
        }
    }
}
