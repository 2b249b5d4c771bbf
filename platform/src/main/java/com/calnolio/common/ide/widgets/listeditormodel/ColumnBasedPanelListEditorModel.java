package com.calnolio.common.ide.widgets.listeditormodel;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.Column;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A list editor model over a list of row objects held by a panel model under a key, whose columns each show and
 * change one part of a row object. Every change puts a new list under the key, so the panel model notices it.
 */
public abstract class ColumnBasedPanelListEditorModel<T> extends AbstractPanelModelListEditorModel<T> {

	private final UIContext uiContext;
	private final List<Column<T>> columns;
	private final BiFunction<Integer, Object, T> rowFactory;
	private final UnaryOperator<T> rowCopier;

	/**
	 * @param rowFactory makes the row for a value entered in the master column (gets the row position and the value)
	 * @param rowCopier  copies a row (for duplicating it)
	 */
	protected ColumnBasedPanelListEditorModel(int masterColumn, @NotNull UIContext uiContext, @NotNull PanelModel panelModel,
			@NotNull String propertyName, @NotNull List<? extends Column<T>> columns, @NotNull BiFunction<Integer, Object, T> rowFactory,
			@NotNull UnaryOperator<T> rowCopier) {
		super(panelModel, masterColumn, columns.size(), columns.get(masterColumn).getCellType(null), propertyName);
		this.uiContext = uiContext;
		this.columns = List.copyOf(columns);
		this.rowFactory = rowFactory;
		this.rowCopier = rowCopier;
	}

	@NotNull
	protected UIContext getUIContext() {
		return uiContext;
	}

	/** Puts the list under the key instead of the current one. */
	protected void setList(List<T> list) {
		getPanelModel().set(getProperty(), list);
		fireModelChanged();
	}

	@Override
	public Object getValue(int row, int col) {
		return columns.get(col).getValue(getList().get(row), row);
	}

	@Override
	public void setValue(int row, int col, Object value) {
		List<T> list = new ArrayList<>(getList());
		if (columns.get(col).updateRowObject(list.get(row), value, row)) {
			setList(list);
		}
	}

	@Override
	public void insertRow(int rowPosition, Object value) {
		List<T> list = new ArrayList<>(getList());
		list.add(rowPosition, rowFactory.apply(rowPosition, value));
		setList(list);
	}

	@Override
	public void removeRows(@NotNull List<Integer> rows) {
		List<T> list = new ArrayList<>(getList());
		List<Integer> sorted = new ArrayList<>(rows);
		sorted.sort(Comparator.reverseOrder());
		for (int row : sorted) {
			if (isRowRemovable(row)) {
				list.remove(row);
			}
		}
		setList(list);
	}

	@Override
	public void moveRow(int atRow, int toRow) {
		List<T> list = new ArrayList<>(getList());
		list.add(toRow, list.remove(atRow));
		setList(list);
	}

	@Override
	public boolean isRowDuplicateAble(int row) {
		return true;
	}

	/** Puts a copy of the row below it. */
	@Override
	public void duplicateRow(int row) {
		List<T> list = new ArrayList<>(getList());
		list.add(row + 1, rowCopier.apply(list.get(row)));
		setList(list);
	}

	@Nullable
	@Override
	public LNCellFormat getCellFormat(int row, int col) {
		return columns.get(col).getCellFormat(getList().get(row));
	}

	@Nullable
	@Override
	public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
		return columns.get(getMasterColumnIndex()).getCellFormat(null);
	}

	@Override
	public LNTableCellType getCellType(int row, int col) {
		return columns.get(col).getCellType(row < 0 || row >= getList().size() ? null : getList().get(row));
	}

	@Override
	public Data getColumnLabel(int col, int labelRow) {
		return columns.get(col).getColumnLabel(col);
	}
}
