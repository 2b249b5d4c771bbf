/*
 * Edits a list of script node views, held in a panel model field, as a one-column table. Every
 * cell is edited through a shared ScriptNodeSelectionField and links to its script section. Each
 * insert or set writes into the list from getList and fires a model change.
 */
package com.calnolio.summa.client.widgets;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class ScriptNodeListEditorModel extends AbstractPanelModelListEditorModel<IdentifiableView> {

	private final LNCellFormat cellFormat;

	public ScriptNodeListEditorModel(PanelModel panelModel, String listFieldName) {
		super(panelModel, 0, listFieldName);

		// Cloned so that setting the editor does not alter the shared factory format.
		cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

		// One editor instance serves all rows, including the empty insert row.
		ScriptNodeSelectionField selectionField = new ScriptNodeSelectionField();
		selectionField.initSelectionField();
		cellFormat.setCellEditor(selectionField);
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	@NotNull
	public Data getColumnLabel(int row, int column) {
		return UIText.DE("Skript");
	}

	@Override
	public boolean isMasterColumnValueInsertable(Object value) {
		// Rejects a value already in the list, so a script added through the master column appears
		// only once.
		return !getList().contains(value);
	}

	@Override
	public boolean isRowRemovable(int row) {
		return true;
	}

	@Override
	public void insertRow(int row, Object object) {
		// The cast fails for anything but an IdentifiableView.
		getList().add(row, (IdentifiableView) object);
		fireModelChanged();
	}

	@Override
	public Object getValue(int row, int column) {
		// The single column ignores the column index.
		return getList().get(row);
	}

	@Override
	public void setValue(int row, int column, Object object) {
		getList().set(row, (IdentifiableView) object);
		fireModelChanged();
	}

	@Override
	public LNCellFormat getCellFormat(int row, int column) {
		return this.cellFormat;
	}

	@Override
	public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
		return this.cellFormat;
	}

	@Override
	public String getReference(int row, int column) {
		IdentifiableView value = getList().get(row);
		// The link is built from the row's name and object ID under the scriptSection_ prefix.
		ObjectIDNavigationPoint ovp = new ObjectIDNavigationPoint("scriptSection_", value.getNameData(), value.getObjectID());
		return ovp.getInternalURL().toString();
	}

	@Override
	public LNTableCellType getCellType(int row, int column) {
		return new LNTableCellType("ScriptNode");
	}

	@Override
	public LNTableCellType getCellTypeForMasterColumnInEmptyRow() {
		return new LNTableCellType("ScriptNode");
	}

}
