/*
 * Edits a row's legal entity partner through a partner selection field, set up so that its choices
 * can be a partner, the default or null. Reading and writing pass through LegalEntityPartnerUtil:
 * getValue substitutes a shown value via getLegalEntityPartnerOrDefault, and setValue stores what
 * getLegalEntityPartnerOrNull returns. Read-only cells get an editor-less copy of the shared
 * format.
 */
package com.calnolio.summa.client.sections.journal.defaultbe.listeditorcolumns;

import com.calnolio.lisa.selection.DefaultSelectionModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.partner.LegalEntityPartnerUtil;
import com.calnolio.summa.client.sections.journal.defaultbe.ConfigListEditorModel;
import com.calnolio.summa.client.sections.journal.defaultbe.ToolbarButtonSelectionContext;
import com.calnolio.summa.client.widgets.LegalEntityPartnerSelectionField;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

/**
 * A column for visualizing of the legal entity partner of a {@link Row}.
 */
public final class LegalEntityPartnerColumn implements PositionModelColumn<LegalEntityPartnerItemTreeDataNode>
{
    final LNCellFormat cellFormat;
    /**
     * Installed as the cell editor of cellFormat, with an empty DefaultSelectionModel.
     */
    final LegalEntityPartnerSelectionField selectionField;
    final long columnOID;
    final BlockContainer blockContainer;
    final ToolbarButtonSelectionContext selectionContext;

    public LegalEntityPartnerColumn(long columnOID, BlockContainer blockContainer,
                                    ToolbarButtonSelectionContext selectionContext)
    {
        cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        selectionField = new LegalEntityPartnerSelectionField(
                LegalEntityPartnerSelectionField.Config.LEGAL_ENTITY_PARTNER_OR_DEFAULT_OR_NULL);

        this.columnOID = columnOID;
        this.blockContainer = blockContainer;
        this.selectionContext = selectionContext;
        selectionField.initSelectionField(new DefaultSelectionModel());
        cellFormat.setCellEditor(selectionField);
        // Uses the same bottom alignment constant as the account column.
        cellFormat.setVerticalAlignment(ConfigListEditorModel.CELL_ALIGNMENT_VERTICAL_BOTTOM);

    }

    @Override
    public LegalEntityPartnerItemTreeDataNode getValue(final Row row, int rowIndex, int columnIndex)
    {
        // Converts the stored item with getLegalEntityPartnerOrDefault before it reaches the cell.
        return LegalEntityPartnerUtil.getLegalEntityPartnerOrDefault(row.getLegalEntityPartnerItem());
    }

    @Override
    public void setValue(final Row row, LegalEntityPartnerItemTreeDataNode value, int columnIndex)
    {
        // Written on every call with no equality check, after conversion through
        // getLegalEntityPartnerOrNull.
        row.setLegalEntityPartnerItem(LegalEntityPartnerUtil.getLegalEntityPartnerOrNull(value));
    }

    @Override
    public LNCellFormat getCellFormat(Row row, int rowIndex, int columnIndex, boolean editable)
    {
        // Read-only cells get a copy without the selection field, so the shared format keeps its
        // editor.
        if (!editable)
        {
            LNCellFormat readOnlyFormat = cellFormat.cloneFormat();
            readOnlyFormat.setCellEditor(null);
            return readOnlyFormat;
        }
        return cellFormat;
    }

    @Override
    public LNTableCellType getCellType(int columnIndex)
    {
        // Cell type used for legal entity partner cells.
        return SummaKeys.CellTypes.LEGAL_ENTITY_PARTNER_TYPE;
    }

    @Override
    public int getColumnLabelSpanning()
    {
        return 1;
    }

    @Override
    public Data getColumnLabel()
    {
        return (Data) UIText.DE("Partner");
    }
}
