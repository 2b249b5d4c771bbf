package com.calnolio.lisa.widgets.table;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.print.PrintContext;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import ln.base_data.Data;
import ln.base_data.IconService;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A table of cells: the model gives the values, the format model their look and the column widths, the control model
 * the popup menu and click handling. Column label rows are shown above the data rows and row label columns left of
 * the data columns. The selection is kept in data cell coordinates (row and column from 0, labels left out).
 */
public class LNTable extends LNPanel implements Usable, PrintableComponent {

	private static final UIScaleContext NO_SCALING = new UIScaleContext(1.0);
	private static final Color LABEL_BACKGROUND = new Color(0xE8, 0xEC, 0xF2);

	private LNTableModel model;
	private LNTableFormatModel formatModel;
	private LNTableControlModel controlModel;
	private UIContext uiContext;
	private final LNTableSelectionModel selectionModel = new LNTableSelectionModel(this);
	private final GridModel gridModel = new GridModel();
	private final JTable table = new JTable(gridModel) {
		/**
		 * As wide as the columns, without the free width shared among them: a table of narrow columns (e.g. a ticket's crew) leaves
		 * its form's other fields their room, and one of wide columns (e.g. a rate table's months) shows them whole where there is room.
		 * As high as the rows (one at least), at most the default height: a short table (e.g. a feature's team) takes no more room in
		 * its form. As the scroll pane then counts no horizontal bar, room for one is kept while it shows, so a place narrower than the
		 * columns hides no row behind it and a wider one keeps no empty strip. Placed unstretched in a form's row that takes the spare height (e.g. a rate table's months), it asks for all its rows there.
		 */
		@Override
		public Dimension getPreferredScrollableViewportSize() {
			Dimension size = super.getPreferredScrollableViewportSize();
			javax.swing.JScrollBar horizontal = scrollPane.getHorizontalScrollBar();
			int bar = horizontal.isVisible() ? horizontal.getPreferredSize().height : 0;
			int most = standsInRowGivingRoom() ? Integer.MAX_VALUE : size.height;
			return new Dimension(getPreferredSize().width - sharedWidth, Math.max(getRowHeight(), Math.min(getPreferredSize().height + bar, most)));
		}

		/** Columns given the free width of the view fill it, so the scroll pane counts no horizontal bar for them. */
		@Override
		public boolean getScrollableTracksViewportWidth() {
			return sharedWidth > 0 || super.getScrollableTracksViewportWidth();
		}

		/** Whether this table, or a panel holding it alone (e.g. a sheet table), stands unstretched in a row set to fill. */
		private boolean standsInRowGivingRoom() {
			Component holder = LNTable.this;
			if (holder.getParent() != null && !(holder.getParent().getLayout() instanceof java.awt.GridBagLayout) && holder.getParent().getComponentCount() == 1) {
				holder = holder.getParent();
			}
			if (holder.getParent() == null || !(holder.getParent().getLayout() instanceof java.awt.GridBagLayout)) {
				return false;
			}
			java.awt.GridBagLayout layout = (java.awt.GridBagLayout) holder.getParent().getLayout();
			java.awt.GridBagConstraints c = layout.getConstraints(holder);
			boolean stretched = c.fill == java.awt.GridBagConstraints.VERTICAL || c.fill == java.awt.GridBagConstraints.BOTH;
			return !stretched && layout.rowWeights != null && c.gridy >= 0 && c.gridy < layout.rowWeights.length && layout.rowWeights[c.gridy] > 0;
		}

		@Override
		public TableCellEditor getCellEditor(int row, int column) {
			LNCellFormat format = formatAt(row, column);
			LNCellEditor editor = format == null ? null : format.getCellEditor();
			return editor == null ? super.getCellEditor(row, column) : new LNCellEditorTableAdapter(editor, format);
		}

		@Override
		public TableCellRenderer getCellRenderer(int row, int column) {
			LNCellFormat format = formatAt(row, column);
			TableCellRenderer renderer = format == null ? null : format.getCellRenderer();
			return renderer != null ? renderer : cellRenderer;
		}

		@Override
		public String getToolTipText(MouseEvent event) {
			int row = rowAtPoint(event.getPoint());
			int column = columnAtPoint(event.getPoint());
			return row < 0 || column < 0 ? null : toolTipAt(row, column);
		}
	};
	private final CellRenderer cellRenderer = new CellRenderer();
	private final JScrollPane scrollPane = new JScrollPane(table);
	private boolean usable = true;
	private boolean addCPMenuItems = true;
	private boolean autoCalcPreferredColumnWidth;
	private boolean autoCalcOnlyExpand;
	private boolean syncing;
	/** The free width of the view last shared among the columns by their adjusting weights. */
	private int sharedWidth;
	/** Set by {@link #adjustToPreferredColumnWidth} (to its onlyExpand), so a resized view keeps the columns to their content; null while the format model's widths apply. */
	private Boolean fittedOnlyExpand;
	private final LNTableModelListener modelListener = this::modelChanged;
	private final LNTableEditingCellHandler editingCellHandler = this::editCell;

	public LNTable() {
		super(new BorderLayout());
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setFillsViewportHeight(true);
		table.setTableHeader(null);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setCellSelectionEnabled(true);
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		table.setGridColor(new Color(0xD8, 0xD8, 0xD8));
		table.getSelectionModel().addListSelectionListener(this::tableSelectionChanged);
		table.getColumnModel().getSelectionModel().addListSelectionListener(this::tableSelectionChanged);
		table.addMouseListener(new MouseHandler());
		scrollPane.getViewport().addComponentListener(new java.awt.event.ComponentAdapter() {
			@Override
			public void componentResized(java.awt.event.ComponentEvent e) {
				layoutColumns(fittedOnlyExpand != null, Boolean.TRUE.equals(fittedOnlyExpand));
			}
		});
		// the form around takes the room for the horizontal bar as the bar shows or hides
		scrollPane.getHorizontalScrollBar().addComponentListener(new java.awt.event.ComponentAdapter() {
			@Override
			public void componentShown(java.awt.event.ComponentEvent e) {
				revalidate();
			}

			@Override
			public void componentHidden(java.awt.event.ComponentEvent e) {
				revalidate();
			}
		});
		selectionModel.setScrollRequest(this::scrollToFocusedCell);
		selectionModel.addSelectionListener(new LNTableSelectionListener() {
			@Override
			public void selectionWillChange(LNTableSelectionEvent event) {
			}

			@Override
			public void selectionChanged(LNTableSelectionEvent event) {
				showSelection(event.getNewSelection());
			}
		});
		scrollPane.setBorder(null);
		add(scrollPane, BorderLayout.CENTER);
	}

	public LNTable(@NotNull LNTableModel model, @Nullable LNTableFormatModel formatModel, @Nullable LNTableControlModel controlModel) {
		this();
		this.formatModel = formatModel;
		this.controlModel = controlModel;
		setModel(model);
	}

	// ------------------------------------------------------------------ models

	@Nullable
	public LNTableModel getModel() {
		return model;
	}

	public void setModel(@Nullable LNTableModel model) {
		if (this.model != null) {
			this.model.removeTableEditingCellHandler(editingCellHandler);
		}
		if (formatModel != null) {
			formatModel.removeTableModelListener(modelListener);
		}
		if (formatModel == this.model) {
			formatModel = null;
		}
		this.model = model;
		if (model != null) {
			model.addTableEditingCellHandler(editingCellHandler);
			if (formatModel == null && model instanceof LNTableFormatModel) {
				formatModel = (LNTableFormatModel) model;
			}
		}
		if (formatModel != null) {
			formatModel.addTableModelListener(modelListener);
		}
		rebuild();
	}

	@Nullable
	public LNTableFormatModel getFormatModel() {
		return formatModel;
	}

	public void setFormatModel(@Nullable LNTableFormatModel formatModel) {
		if (this.formatModel != null) {
			this.formatModel.removeTableModelListener(modelListener);
		}
		this.formatModel = formatModel;
		if (formatModel != null) {
			formatModel.addTableModelListener(modelListener);
		}
		rebuild();
	}

	@Nullable
	public LNTableControlModel getControlModel() {
		return controlModel;
	}

	public void setControlModel(@Nullable LNTableControlModel controlModel) {
		this.controlModel = controlModel;
	}

	public void setUIContext(@Nullable UIContext uiContext) {
		this.uiContext = uiContext;
	}

	@Nullable
	public UIContext getUIContext() {
		return uiContext;
	}

	@NotNull
	public LNTableSelectionModel getSelectionModel() {
		return selectionModel;
	}

	/** The Swing table that shows the cells (labels included). */
	@NotNull
	public JTable getJTable() {
		return table;
	}

	// ------------------------------------------------------------------ behaviour

	/** Whether "copy" is added to the popup menu. */
	public void setAddCPMenuItems(boolean addCPMenuItems) {
		this.addCPMenuItems = addCPMenuItems;
	}

	/** Columns without a stored width are made as wide as their content whenever the model changes. */
	public void setAutoCalcPreferredColumnWidth(boolean autoCalc) {
		this.autoCalcPreferredColumnWidth = autoCalc;
		applyColumnWidths();
	}

	/** With automatic widths, columns only ever grow. */
	public void setAutoCalcPreferredColumnWidthOnlyExpand(boolean onlyExpand) {
		this.autoCalcOnlyExpand = onlyExpand;
	}

	/**
	 * Makes each column as wide as its widest shown content.
	 *
	 * @param onlyExpand keep columns that are already wider
	 */
	public void adjustToPreferredColumnWidth(boolean onlyExpand) {
		fittedOnlyExpand = onlyExpand;
		layoutColumns(true, onlyExpand);
	}

	/**
	 * Sets the column widths: the format model's widths (or the content's, when asked or automatic), then the free
	 * width of the view shared among the columns by their adjusting weights.
	 */
	private void layoutColumns(boolean fitContent, boolean onlyExpand) {
		if (model == null) {
			return;
		}
		boolean byContent = fitContent || autoCalcPreferredColumnWidth;
		boolean expandOnly = fitContent ? onlyExpand : autoCalcOnlyExpand;
		int count = table.getColumnCount();
		int labelColumns = labelColumns();
		int[] widths = new int[count];
		double[] weights = new double[count];
		double weightSum = 0;
		int total = 0;
		for (int column = 0; column < count; column++) {
			int width = formatModel == null ? 0 : formatModel.getColumnWidth(column - labelColumns, NO_SCALING);
			if (width <= 0) {
				width = AbstractLNTableModelAndFormatModel.DEFAULT_COLUMN_WIDTH;
			}
			if (byContent) {
				int content = contentWidth(column);
				width = expandOnly ? Math.max(width, content) : content;
			}
			widths[column] = width;
			weights[column] = formatModel == null ? 0 : Math.max(0, formatModel.getColumnAdjustingWeight(column - labelColumns));
			weightSum += weights[column];
			total += width;
		}
		int free = scrollPane.getViewport().getWidth() - total;
		sharedWidth = free > 0 && weightSum > 0 ? free : 0;
		if (free > 0 && weightSum > 0) {
			int given = 0;
			int last = -1;
			for (int column = 0; column < count; column++) {
				if (weights[column] > 0) {
					int share = (int) (free * weights[column] / weightSum);
					widths[column] += share;
					given += share;
					last = column;
				}
			}
			widths[last] += free - given;
		}
		for (int column = 0; column < count; column++) {
			javax.swing.table.TableColumn tableColumn = table.getColumnModel().getColumn(column);
			if (tableColumn.getPreferredWidth() != widths[column]) {
				tableColumn.setPreferredWidth(widths[column]);
			}
		}
		table.revalidate();
	}

	private int contentWidth(int column) {
		int width = 20;
		for (int row = 0; row < table.getRowCount(); row++) {
			Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
			width = Math.max(width, c.getPreferredSize().width + 6);
		}
		return width;
	}

	public boolean isEditing() {
		return table.isEditing();
	}

	/** Ends a running edit, keeping its value. */
	public boolean commitCellEditing() {
		return !table.isEditing() || table.getCellEditor().stopCellEditing();
	}

	/** Ends a running edit, dropping its value. */
	public void abortCellEditing() {
		if (table.isEditing()) {
			table.getCellEditor().cancelCellEditing();
		}
	}

	/** Starts editing the data cell, if it is shown and editable. */
	public void editCell(int row, int column) {
		int viewRow = row + labelRows();
		int viewColumn = column + labelColumns();
		if (viewRow < table.getRowCount() && viewColumn < table.getColumnCount() && gridModel.isCellEditable(viewRow, viewColumn)) {
			table.editCellAt(viewRow, viewColumn);
			Component editor = table.getEditorComponent();
			if (editor != null) {
				editor.requestFocusInWindow();
			}
		}
	}

	@Override
	public void setUsable(boolean usable) {
		this.usable = usable;
		if (!usable) {
			abortCellEditing();
		}
		repaint();
	}

	@Override
	public boolean isUsable() {
		return usable;
	}

	@Override
	public void requestFocus() {
		table.requestFocus();
	}

	@Override
	public boolean requestFocusInWindow() {
		return table.requestFocusInWindow();
	}

	@Override
	public boolean hasFocus() {
		return table.hasFocus();
	}

	/** Focus listeners learn of the focus of the cells too. */
	@Override
	public synchronized void addFocusListener(FocusListener listener) {
		super.addFocusListener(listener);
		if (table != null) {
			table.addFocusListener(listener);
		}
	}

	@Override
	public synchronized void removeFocusListener(FocusListener listener) {
		super.removeFocusListener(listener);
		if (table != null) {
			table.removeFocusListener(listener);
		}
	}

	// ------------------------------------------------------------------ internals

	private int labelRows() {
		return model == null ? 0 : model.getColumnLabelRowCount();
	}

	private int labelColumns() {
		return model == null ? 0 : model.getRowLabelColumnCount();
	}

	/** The format of the shown cell; rows and columns of labels are negative in the format model. */
	@Nullable
	private LNCellFormat formatAt(int viewRow, int viewColumn) {
		if (formatModel == null || model == null) {
			return null;
		}
		int row = viewRow - labelRows();
		int column = viewColumn - labelColumns();
		return formatModel.getCellFormat(row, column, row < 0);
	}

	@Nullable
	private String toolTipAt(int viewRow, int viewColumn) {
		if (model == null) {
			return null;
		}
		int row = viewRow - labelRows();
		int column = viewColumn - labelColumns();
		String comment = row >= 0 && column >= 0 ? model.getCellComment(row, column, false) : null;
		Data tip = model.getToolTip(row, column, row < 0 || column < 0);
		String tipText = tip == null || tip.isNIL() ? null : toDisplayText(tip);
		if (comment == null || comment.isEmpty()) {
			return tipText;
		}
		return tipText == null ? comment : tipText + "\n" + comment;
	}

	private void modelChanged(LNTableModelEvent event) {
		// new widths for columns the model changed without telling (a rate sheet built anew for another level) show the new columns
		if (event.getType() == LNTableModelEvent.COLUMN_WIDTH_CHANGED && table.getColumnCount() == gridModel.getColumnCount()) {
			applyColumnWidths();
		} else if (event.getType() == LNTableModelEvent.DATA_CHANGED) {
			gridModel.fireTableRowsUpdated(0, Math.max(0, gridModel.getRowCount() - 1));
			applyRowHeights();
			if (autoCalcPreferredColumnWidth) {
				layoutColumns(true, autoCalcOnlyExpand);
			}
		} else {
			rebuild();
		}
	}

	/** Shows the model anew: rows, columns, widths, and the selection as far as its cells still exist. */
	private void rebuild() {
		abortCellEditing();
		syncing = true;
		try {
			gridModel.fireTableStructureChanged();
		} finally {
			syncing = false;
		}
		applyColumnWidths();
		applyRowHeights();
		// the scroll pane is a validate root: the form around it takes the rows' new height only if laid out again
		revalidate();
		LNTableSelection selection = selectionModel.getSelection();
		LNTableCell focused = selection.getFocusedCell();
		if (focused != null && model != null && (focused.getRow() >= model.getRowCount() || focused.getColumn() >= model.getColumnCount())) {
			selectionModel.setSelection(LNTableSelection.EMPTY, false, false);
		} else {
			showSelection(selection);
		}
	}

	private void applyColumnWidths() {
		fittedOnlyExpand = null;
		layoutColumns(false, false);
	}

	private void applyRowHeights() {
		if (formatModel == null || model == null) {
			return;
		}
		int labelRows = labelRows();
		for (int row = 0; row < table.getRowCount(); row++) {
			int height = formatModel.getRowHeight(row - labelRows, NO_SCALING);
			if (height > 0 && table.getRowHeight(row) != height) {
				table.setRowHeight(row, height);
			}
		}
	}

	/** The JTable selection follows the selection model. */
	private void showSelection(LNTableSelection selection) {
		syncing = true;
		try {
			table.clearSelection();
			int labelRows = labelRows();
			int labelColumns = labelColumns();
			for (int i = 0; i < selection.getRangeCount(); i++) {
				LNTableCellRange range = selection.getRangeAt(i);
				int firstRow = range.getFirstRow() + labelRows;
				int lastRow = Math.min(range.getLastRow() + labelRows, table.getRowCount() - 1);
				int firstColumn = range.getFirstColumn() + labelColumns;
				int lastColumn = Math.min(range.getLastColumn() + labelColumns, table.getColumnCount() - 1);
				if (firstRow <= lastRow && firstColumn <= lastColumn) {
					table.addRowSelectionInterval(firstRow, lastRow);
					table.addColumnSelectionInterval(firstColumn, lastColumn);
				}
			}
			LNTableCell focused = selection.getFocusedCell();
			if (focused != null) {
				int row = focused.getRow() + labelRows;
				int column = focused.getColumn() + labelColumns;
				if (row < table.getRowCount() && column < table.getColumnCount()) {
					table.getSelectionModel().addSelectionInterval(row, row);
					table.getColumnModel().getSelectionModel().addSelectionInterval(column, column);
				}
			}
		} finally {
			syncing = false;
		}
		table.repaint();
	}

	/** A selection the user made in the JTable goes to the selection model, which may veto it. */
	private void tableSelectionChanged(ListSelectionEvent event) {
		if (syncing || event.getValueIsAdjusting() || model == null) {
			return;
		}
		int labelRows = labelRows();
		int labelColumns = labelColumns();
		List<Integer> rows = new ArrayList<>();
		for (int row : table.getSelectedRows()) {
			if (row >= labelRows) {
				rows.add(row - labelRows);
			}
		}
		int firstColumn = -1;
		int lastColumn = -1;
		for (int column : table.getSelectedColumns()) {
			if (column >= labelColumns) {
				if (firstColumn < 0) {
					firstColumn = column - labelColumns;
				}
				lastColumn = column - labelColumns;
			}
		}
		int policy = selectionModel.getSelectionPolicy();
		List<LNTableCellRange> ranges = new ArrayList<>();
		if (firstColumn >= 0 && !rows.isEmpty()) {
			int start = rows.get(0);
			for (int i = 1; i <= rows.size(); i++) {
				if (i == rows.size() || rows.get(i) != rows.get(i - 1) + 1) {
					ranges.add(new LNTableCellRange(new LNTableCell(start, firstColumn), new LNTableCell(rows.get(i - 1), lastColumn)));
					if (i < rows.size()) {
						start = rows.get(i);
					}
				}
			}
		}
		int leadRow = table.getSelectionModel().getLeadSelectionIndex() - labelRows;
		int leadColumn = table.getColumnModel().getSelectionModel().getLeadSelectionIndex() - labelColumns;
		LNTableCell focused = leadRow >= 0 && leadColumn >= 0 && !ranges.isEmpty() ? new LNTableCell(leadRow, leadColumn) : null;
		if (policy == LNTableSelectionModel.SELECTION_SINGLE && focused != null) {
			ranges.clear();
			ranges.add(new LNTableCellRange(focused, focused));
		} else if (policy == LNTableSelectionModel.SELECTION_SINGLE_RANGE && ranges.size() > 1) {
			LNTableCellRange last = ranges.get(ranges.size() - 1);
			ranges.clear();
			ranges.add(last);
		}
		LNTableSelection selection = ranges.isEmpty() ? LNTableSelection.EMPTY
				: new LNTableSelection(ranges, focused, focused, focused);
		if (!selectionModel.setSelection(selection, false, true)) {
			showSelection(selectionModel.getSelection());
		} else if (policy != LNTableSelectionModel.SELECTION_MULTIPLE) {
			showSelection(selection);
		}
	}

	private void scrollToFocusedCell(LNTableSelection selection) {
		LNTableCell focused = selection.getFocusedCell();
		if (focused != null) {
			int row = focused.getRow() + labelRows();
			int column = focused.getColumn() + labelColumns();
			if (row < table.getRowCount() && column < table.getColumnCount()) {
				table.scrollRectToVisible(table.getCellRect(row, column, true));
			}
		}
	}

	@Nullable
	private LNTableCell cellAt(MouseEvent e) {
		int row = table.rowAtPoint(e.getPoint()) - labelRows();
		int column = table.columnAtPoint(e.getPoint()) - labelColumns();
		return row < 0 || column < 0 ? null : new LNTableCell(row, column);
	}

	private LNTableContext createContext(@Nullable LNTableCell cell) {
		return new LNTableContext(selectionModel.getSelection(), cell, uiContext, usable);
	}

	private final class MouseHandler extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			LNTableCell cell = cellAt(e);
			if (cell == null || controlModel == null || !SwingUtilities.isLeftMouseButton(e)) {
				return;
			}
			int type = e.getClickCount() >= 2 ? LNTableUserInteractionEvent.DOUBLE_CLICK : LNTableUserInteractionEvent.SINGLE_CLICK;
			LNTableUserInteractionEvent event = new LNTableUserInteractionEvent(type, createContext(cell));
			controlModel.userInteracted(event);
			if (type == LNTableUserInteractionEvent.SINGLE_CLICK && !event.isConsumed()
					&& controlModel.isSingleClickInteractable(cell.getRow(), cell.getColumn())) {
				controlModel.userInteracted(new LNTableUserInteractionEvent(LNTableUserInteractionEvent.SINGLE_CLICK_INTERACTION, createContext(cell)));
			}
		}

		private void maybeShowPopup(MouseEvent e) {
			if (!e.isPopupTrigger()) {
				return;
			}
			LNTableCell cell = cellAt(e);
			int labelColumn = table.columnAtPoint(e.getPoint()) - labelColumns();
			if (cell == null && table.rowAtPoint(e.getPoint()) >= labelRows() && labelColumn < 0) {
				// a row's label cell: its column counts back from the data, as the model addresses it
				cell = new LNTableCell(table.rowAtPoint(e.getPoint()) - labelRows(), labelColumn);
			} else if (cell != null && !selectionModel.getSelection().isSelected(cell.getRow(), cell.getColumn())) {
				selectionModel.setSelection(new LNTableSelection(cell.getRow(), cell.getColumn()), false, true);
			}
			UserActionList actions = controlModel == null ? new UserActionList() : controlModel.getUserActionList(createContext(cell));
			if (addCPMenuItems) {
				actions = withCopyItem(actions);
			}
			if (actions != null && !actions.isEmpty()) {
				PopupManager.showPopup(actions, table, e.getX(), e.getY(), false);
			}
		}
	}

	/** Adds "copy" (the selected values as tab separated text) to the end of the actions. */
	private UserActionList withCopyItem(@Nullable UserActionList actions) {
		UserActionList result = new UserActionList();
		if (actions != null && !actions.isEmpty()) {
			result.addAll(actions);
			result.addSeparator();
		}
		result.add(new AbstractUserAction(uiContext, UIText.DE("Kopieren")) {
			@Override
			protected void execute(ActionEvent e) {
				table.getTransferHandler().exportToClipboard(table, Toolkit.getDefaultToolkit().getSystemClipboard(), TransferHandler.COPY);
			}
		});
		return result;
	}

	static String toDisplayText(@Nullable Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Data) {
			return DisplayDataFormatContextManager.toDisplayString((Data<?>) value);
		}
		return String.valueOf(value);
	}

	/** Labels, corners and data cells in one grid. */
	private final class GridModel extends AbstractTableModel {

		@Override
		public int getRowCount() {
			return model == null ? 0 : model.getColumnLabelRowCount() + model.getRowCount();
		}

		@Override
		public int getColumnCount() {
			return model == null ? 0 : model.getRowLabelColumnCount() + model.getColumnCount();
		}

		@Override
		public Object getValueAt(int viewRow, int viewColumn) {
			int row = viewRow - labelRows();
			int column = viewColumn - labelColumns();
			if (row < 0) {
				return model.getColumnLabel(row, column);
			}
			if (column < 0) {
				return model.getRowLabel(row, column);
			}
			return model.getDataItem(row, column);
		}

		@Override
		public boolean isCellEditable(int viewRow, int viewColumn) {
			// a row's label cells are edited where their format has an editor, as a form's account column
			if (!usable || viewRow < labelRows()) {
				return false;
			}
			LNCellFormat format = formatAt(viewRow, viewColumn);
			return format != null && format.isEditable() && format.getCellEditor().isUsable();
		}

		@Override
		public void setValueAt(Object value, int viewRow, int viewColumn) {
			model.setDataItems(new DataItem[] { new DataItem(viewRow - labelRows(), viewColumn - labelColumns(), value) });
		}
	}

	/** Draws a cell as its format says: alignment, colours, font, symbol; Boolean values as check boxes. */
	private final class CellRenderer extends DefaultTableCellRenderer {

		private final JCheckBox checkBox = new JCheckBox();

		CellRenderer() {
			checkBox.setHorizontalAlignment(SwingConstants.CENTER);
			checkBox.setBorderPainted(false);
		}

		@Override
		public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int viewRow, int viewColumn) {
			int row = viewRow - labelRows();
			int column = viewColumn - labelColumns();
			boolean label = row < 0 || column < 0;
			LNCellFormat format = formatAt(viewRow, viewColumn);
			Color background = label ? LABEL_BACKGROUND : t.getBackground();
			if (format != null && format.getBackground() != null && format.getBackground().getColor() != null) {
				background = format.getBackground().getColor();
			}
			if (value instanceof Boolean && !label) {
				checkBox.setSelected((Boolean) value);
				checkBox.setEnabled(usable);
				checkBox.setBackground(isSelected ? t.getSelectionBackground() : background);
				checkBox.setOpaque(true);
				return checkBox;
			}
			setForeground(null);
			setFont(null);
			setIcon(null);
			LNCellContentFormatter contentFormatter = format == null ? null : format.getCellContentFormatter();
			String text = contentFormatter != null ? contentFormatter.toString(value) : toDisplayText(value);
			super.getTableCellRendererComponent(t, text, isSelected && !label, hasFocus && !label, viewRow, viewColumn);
			if (!(isSelected && !label)) {
				setBackground(background);
			}
			if (format != null) {
				// a format's own alignment codes 1 (centre) and 3 (right) too, as LNCellFormat.setHorizontalAlignment takes them
				int alignment = format.getHorizontalAlignment();
				setHorizontalAlignment(alignment == 1 ? SwingConstants.CENTER : alignment == 3 ? SwingConstants.RIGHT : alignment);
				if (format.getForeground() != null && !isSelected) {
					setForeground(format.getForeground());
				}
				if (format.getFont() != null) {
					setFont(format.getFont());
				}
			} else {
				setHorizontalAlignment(value instanceof Number ? SwingConstants.RIGHT : SwingConstants.LEFT);
			}
			if (label && format == null) {
				setFont(t.getFont().deriveFont(Font.BOLD));
			}
			Symbol symbol = contentFormatter != null ? contentFormatter.getSymbol(value)
					: model != null && !label ? model.getSymbol(row, column) : null;
			if (symbol != null) {
				setIcon(IconService.get().createIcon(symbol));
			}
			LNCellImage image = contentFormatter != null ? contentFormatter.getImage(value) : null;
			if (image != null) {
				setIcon(image.getIcon());
			}
			setHorizontalTextPosition(contentFormatter instanceof SparkLineCellContentFormatter
					&& ((SparkLineCellContentFormatter) contentFormatter).isImageAfterText(value) ? SwingConstants.LEADING : SwingConstants.TRAILING);
			if ((!usable || format != null && format.isDisabledStyle()) && !isSelected) {
				setForeground(UIManager.getColor("Label.disabledForeground"));
			}
			return this;
		}
	}

	// ------------------------------------------------------------------ printing

	@Override
	public Dimension getPrintSize() {
		return table.getPreferredSize();
	}

	@Override
	public void preparePrinting() {
		abortCellEditing();
		table.setSize(table.getPreferredSize());
		table.doLayout();
	}

	@Override
	public void print(PrintContext context) {
		Graphics2D g = (Graphics2D) context.getGraphics().create();
		try {
			Rectangle area = context.getPrintArea();
			table.setSize(table.getPreferredSize());
			g.clipRect(area.x, area.y, area.width, area.height);
			table.paint(g);
		} finally {
			g.dispose();
		}
	}

	@Override
	public int[] getPreferredVerticalPageBreaks() {
		int[] breaks = new int[table.getRowCount()];
		for (int row = 0; row < breaks.length; row++) {
			breaks[row] = table.getCellRect(row, 0, true).y;
		}
		return breaks;
	}

	@Override
	public int[] getPreferredHorizontalPageBreaks() {
		int[] breaks = new int[table.getColumnCount()];
		for (int column = 0; column < breaks.length; column++) {
			breaks[column] = table.getCellRect(0, column, true).x;
		}
		return breaks;
	}

	@Override
	public int getHorizontalRepeatingWidth() {
		int width = 0;
		for (int column = 0; column < labelColumns() && column < table.getColumnCount(); column++) {
			width += table.getColumnModel().getColumn(column).getWidth();
		}
		return width;
	}

	@Override
	public int getVerticalRepeatingHeight() {
		int height = 0;
		for (int row = 0; row < labelRows() && row < table.getRowCount(); row++) {
			height += table.getRowHeight(row);
		}
		return height;
	}
}
