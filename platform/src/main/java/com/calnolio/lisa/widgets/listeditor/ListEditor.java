package com.calnolio.lisa.widgets.listeditor;

import com.calnolio.lisa.widgets.table.LNCellEditor;
import com.calnolio.lisa.widgets.table.LNCellEditorTableAdapter;
import com.calnolio.lisa.widgets.table.LNCellFormat;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.ui_x.XComponent;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Edits a list as a table: one row per element, an empty row at the end to enter new ones, and
 * buttons to remove and move rows. Cells are edited with the editor component of their
 * {@link LNCellFormat}.
 */
public class ListEditor extends JPanel implements XComponent {

	private final RowTableModel tableModel = new RowTableModel();
	private final JTable table = new JTable(tableModel) {
		@Override
		public TableCellEditor getCellEditor(int row, int column) {
			LNCellFormat format = tableModel.formatAt(row, column);
			LNCellEditor editor = format == null ? null : format.getCellEditor();
			return editor == null ? super.getCellEditor(row, column) : new LNCellEditorTableAdapter(editor, format);
		}

		@Override
		public TableCellRenderer getCellRenderer(int row, int column) {
			LNCellFormat format = tableModel.formatAt(row, column);
			TableCellRenderer renderer = format == null ? null : format.getCellRenderer();
			return renderer == null ? super.getCellRenderer(row, column) : renderer;
		}
	};
	private final JButton removeButton = new JButton("Entfernen");
	private final JButton upButton = new JButton("\u25B2");
	private final JButton downButton = new JButton("\u25BC");
	private final List<ListEditorViewModelListener> viewModelListeners = new CopyOnWriteArrayList<>();
	private final Runnable modelListener = this::modelChanged;
	private AbstractListEditorModel<?> model;
	private boolean addAndRemoveAvailable = true;
	private boolean moveAvailable = true;

	public ListEditor() {
		super(new BorderLayout());
		setOpaque(false);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setFillsViewportHeight(true);
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(400, 150));
		add(scroll, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 3, 3));
		buttons.setOpaque(false);
		buttons.add(upButton);
		buttons.add(downButton);
		buttons.add(removeButton);
		add(buttons, BorderLayout.SOUTH);
		removeButton.addActionListener(e -> removeSelectedRows());
		upButton.addActionListener(e -> moveSelectedRow(-1));
		downButton.addActionListener(e -> moveSelectedRow(1));
		table.getSelectionModel().addListSelectionListener(e -> updateButtons());
		updateButtons();
	}

	public ListEditor(@NotNull AbstractListEditorModel<?> model) {
		this();
		setModel(model);
	}

	public void setModel(@Nullable AbstractListEditorModel<?> model) {
		if (this.model != null) {
			this.model.removeModelListener(modelListener);
		}
		this.model = model;
		if (model != null) {
			model.addModelListener(modelListener);
		}
		modelChanged();
	}

	@Nullable
	public AbstractListEditorModel<?> getModel() {
		return model;
	}

	/** Whether rows can be entered and removed. */
	public void setAddAndRemoveAvailable(boolean available) {
		addAndRemoveAvailable = available;
		modelChanged();
	}

	public void setMoveAvailable(boolean available) {
		moveAvailable = available;
		updateButtons();
	}

	public void addListViewModelEditorListener(@NotNull ListEditorViewModelListener listener) {
		viewModelListeners.add(listener);
	}

	public void removeListViewModelEditorListener(@NotNull ListEditorViewModelListener listener) {
		viewModelListeners.remove(listener);
	}

	@Nullable
	@Override
	public XWindow getXWindowOrNull() {
		return XWindow.ancestorOf(this);
	}

	private void modelChanged() {
		if (table.isEditing()) {
			table.getCellEditor().cancelCellEditing();
		}
		tableModel.fireTableStructureChanged();
		updateButtons();
		for (ListEditorViewModelListener listener : viewModelListeners) {
			listener.viewModelChanged();
		}
	}

	private void updateButtons() {
		int rowCount = model == null ? 0 : model.getRowCount();
		int[] selected = table.getSelectedRows();
		boolean anyRow = selected.length > 0 && selected[0] < rowCount;
		removeButton.setVisible(addAndRemoveAvailable);
		removeButton.setEnabled(anyRow);
		upButton.setVisible(moveAvailable);
		downButton.setVisible(moveAvailable);
		upButton.setEnabled(selected.length == 1 && selected[0] > 0 && selected[0] < rowCount);
		downButton.setEnabled(selected.length == 1 && selected[0] < rowCount - 1);
	}

	private void removeSelectedRows() {
		if (model == null) {
			return;
		}
		List<Integer> rows = new ArrayList<>();
		for (int row : table.getSelectedRows()) {
			if (row < model.getRowCount()) {
				rows.add(row);
			}
		}
		model.removeRows(rows);
	}

	private void moveSelectedRow(int direction) {
		int row = table.getSelectedRow();
		if (model == null || row < 0 || row + direction < 0 || row + direction >= model.getRowCount()) {
			return;
		}
		model.moveRow(row, row + direction);
		table.getSelectionModel().setSelectionInterval(row + direction, row + direction);
	}

	/** The model's rows, plus an empty row to enter a new one while that is allowed. */
	private final class RowTableModel extends AbstractTableModel {

		private boolean isEmptyRow(int row) {
			return row >= model.getRowCount();
		}

		LNCellFormat formatAt(int row, int col) {
			if (model == null) {
				return null;
			}
			if (isEmptyRow(row)) {
				return col == model.getMasterColumn() ? model.getCellFormatForMasterColumnInEmptyRow() : null;
			}
			return model.getCellFormat(row, col);
		}

		@Override
		public int getRowCount() {
			return model == null ? 0 : model.getRowCount() + (addAndRemoveAvailable ? 1 : 0);
		}

		@Override
		public int getColumnCount() {
			return model == null ? 0 : model.getColumnCount();
		}

		@Override
		public String getColumnName(int col) {
			return DisplayDataFormatContextManager.toDisplayString(model.getColumnLabel(col, 0));
		}

		@Override
		public Object getValueAt(int row, int col) {
			return isEmptyRow(row) ? null : model.getValue(row, col);
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			LNCellFormat format = formatAt(row, col);
			return format != null && format.isEditable();
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			if (!isEmptyRow(row)) {
				model.setValue(row, col, value);
			} else if (value != null && !"".equals(value) && model.isMasterColumnValueInsertable(value)) {
				model.insertRow(model.getRowCount(), value);
			}
		}
	}

	/** Edits a cell with the component of its format. */
	/** The selected cells; rows past the list are the empty row. */
	@NotNull
	public ListEditorSelection getSelection() {
		java.util.List<com.calnolio.lisa.widgets.table.LNTableCellRange> ranges = new ArrayList<>();
		int[] rows = table.getSelectedRows();
		int[] columns = table.getSelectedColumns();
		if (rows.length > 0 && columns.length > 0) {
			int firstColumn = columns[0];
			int lastColumn = columns[columns.length - 1];
			int start = rows[0];
			for (int i = 1; i <= rows.length; i++) {
				if (i == rows.length || rows[i] != rows[i - 1] + 1) {
					ranges.add(new com.calnolio.lisa.widgets.table.LNTableCellRange(
							new com.calnolio.lisa.widgets.table.LNTableCell(start, firstColumn),
							new com.calnolio.lisa.widgets.table.LNTableCell(rows[i - 1], lastColumn)));
					if (i < rows.length) {
						start = rows[i];
					}
				}
			}
		}
		return new ListEditorSelection(ranges, table.getSelectionModel().getLeadSelectionIndex(),
				table.getColumnModel().getSelectionModel().getLeadSelectionIndex(), model == null ? 0 : model.getRowCount());
	}

	/** Shows the action as a button below the list; it runs on the current selection. */
	public void addListEditorUserAction(@NotNull ListEditorUserAction action) {
		JButton button = new JButton(action);
		Component buttons = ((BorderLayout) getLayout()).getLayoutComponent(BorderLayout.SOUTH);
		((JPanel) buttons).add(button, 0);
		table.getSelectionModel().addListSelectionListener(e -> button.setEnabled(action.isEnabled() && action.isUsableForCurrentSelection()));
		if (action.getAccelerator() != null) {
			getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(action.getAccelerator().getKeyStroke(), action);
			getActionMap().put(action, action);
		}
		revalidate();
	}
}
