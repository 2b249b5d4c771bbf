/*
 * Per-cell behaviour strategy: for a given cell it supplies the editor, table cell type, format
 * and value, and it writes new values. Format and value access also take a FormValueContext.
 */
package com.calnolio.summa.client.sections.journal.formbe;

import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.format.CellFormat;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

import java.io.Serializable;

public interface CellMetaData extends Serializable {

    Editor getEditor(Cell cell);

    LNTableCellType getCellType(Cell cell);

    CellFormat getFormat(Cell cell, FormValueContext formValueContext);

    Object getValue(Cell cell, FormValueContext formValueContext);

    boolean setValue(Cell cell, FormValueContext formValueContext, Object newValue);

}
