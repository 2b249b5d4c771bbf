package com.calnolio.lisa.widgets.listeditor;

import java.util.List;

import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import ln.base_data.Data;
import ln.base_data.text.Text;

/**
 * A one-column list editor over a list: each row shows an element; entering a value in the empty
 * row adds it, editing a row replaces the element.
 */
public class SimpleListEditorModel<T> extends AbstractListEditorModel<T> {

	private List<T> list;
	private final Data<?> header;
	private final LNCellFormat format;

	/**
	 * @param format the format of the cells; null for the default
	 */
	public SimpleListEditorModel(List<T> list, Data<?> header, LNCellFormat format, LNTableCellType cellType) {
		super(0, 1, cellType);
		this.list = list;
		this.header = header == null ? Text.NIL : header;
		this.format = format == null ? LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT : format;
	}

	@Override
	protected List<T> getList() {
		return list;
	}

	/** Shows the given list instead. */
	protected void setList(List<T> list) {
		this.list = list;
		fireModelChanged();
	}

	@Override
	public Object getValue(int row, int col) {
		return list.get(row);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setValue(int row, int col, Object value) {
		list.set(row, (T) value);
		fireModelChanged();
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

	@SuppressWarnings("unchecked")
	@Override
	public void insertRow(int rowPosition, Object value) {
		list.add(rowPosition, (T) value);
		fireModelChanged();
	}
}
