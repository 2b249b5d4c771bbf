package com.calnolio.lisa.widgets.listeditor;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import ln.base_data.Data;
import ln.base_data.text.Text;

/**
 * A one-column list editor over the list under a panel model key: each row shows an element;
 * entering a value adds it. A change is told to the panel model's listeners of the key.
 */
public class SimplePanelModelListEditorModel<T> extends AbstractPanelModelListEditorModel<T> {

	private final String key;
	private Data<?> header;
	private final LNCellFormat format;

	public SimplePanelModelListEditorModel(PanelModel panelModel, String key, Data<?> header, LNCellFormat format) {
		this(panelModel, key, header, format, LNTableCellType.STRING_CELL_TYPE);
	}

	public SimplePanelModelListEditorModel(PanelModel panelModel, String key, Data<?> header, LNCellFormat format, LNTableCellType cellType) {
		super(panelModel, 0, cellType, key);
		this.key = key;
		this.header = header == null ? Text.NIL : header;
		this.format = format == null ? LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT : format;
	}

	@Override
	public Object getValue(int row, int col) {
		return getList().get(row);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setValue(int row, int col, Object value) {
		getList().set(row, (T) value);
		getPanelModel().firePropertyChange(key);
	}

	@Override
	public LNCellFormat getCellFormat(int row, int col) {
		return format;
	}

	@Override
	public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
		return format;
	}

	@Override
	public Data getColumnLabel(int col, int labelRow) {
		return header;
	}

	/** Sets the label of the (only) column; the editor shows it anew. */
	public void setColumnLabel(@org.jetbrains.annotations.Nullable Data<?> header) {
		this.header = header == null ? Text.NIL : header;
		fireModelChanged();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void insertRow(int rowPosition, Object value) {
		getList().add(rowPosition, (T) value);
		getPanelModel().firePropertyChange(key);
	}
}
