package com.calnolio.lisa.widgets.listeditor;

import com.calnolio.lisa.doc.MediaDocumentSourceHyperlinkHandler;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.table.LNCellEditor;
import com.calnolio.lisa.widgets.table.LNCellEditorTableAdapter;
import com.calnolio.lisa.widgets.table.LNCellFormat;

import java.awt.BorderLayout;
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
public class ListEditor extends JPanel implements XComponent, Usable {

	private final RowTableModel tableModel = new RowTableModel();
	private final JTable table = new JTable(tableModel) {
		@Override
		public TableCellEditor getCellEditor(int row, int column) {
			LNCellFormat format = tableModel.formatAt(row, column);
			LNCellEditor editor = format == null ? null : format.getCellEditor();
			java.awt.Component drawn = editor instanceof javax.swing.JTextField ? prepareRenderer(getCellRenderer(row, column), row, column) : null;
			if (drawn instanceof javax.swing.JLabel) {
				// the text is typed where the cell draws its value, so that it shows in a cell wider than the view
				((javax.swing.JTextField) editor).setHorizontalAlignment(((javax.swing.JLabel) drawn).getHorizontalAlignment());
			}
			return editor == null ? super.getCellEditor(row, column) : new LNCellEditorTableAdapter(editor, format);
		}

		/** Columns that don't fit at their widths (e.g. a time series' twelve months) scroll sideways instead of being squeezed. */
		@Override
		public boolean getScrollableTracksViewportWidth() {
			return getParent() == null || getPreferredSize().width <= getParent().getWidth();
		}

		@Override
		protected void paintComponent(java.awt.Graphics g) {
			super.paintComponent(g);
			if (noElementsText != null && model != null && model.getRowCount() == 0) {
				g.setColor(java.awt.Color.GRAY);
				g.drawString(noElementsText, 6, getRowHeight() * (addAndRemoveAvailable ? 2 : 1) + g.getFontMetrics().getAscent());
			}
		}

		@Override
		public TableCellRenderer getCellRenderer(int row, int column) {
			LNCellFormat format = tableModel.formatAt(row, column);
			TableCellRenderer renderer = format == null ? null : format.getCellRenderer();
			if (renderer == null && format != null && format.getCellContentFormatter() != null) {
				// the cell shows its value as the format's content formatter writes it
				TableCellRenderer text = super.getCellRenderer(row, column);
				com.calnolio.lisa.widgets.table.LNCellContentFormatter<Object> formatter = format.getCellContentFormatter();
				return (t, value, selected, focus, r, c) -> text.getTableCellRendererComponent(t, value == null ? null : formatter.toString(value),
						selected, focus, r, c);
			}
			return renderer == null ? super.getCellRenderer(row, column) : renderer;
		}
	};
	private final JScrollPane scroll = new JScrollPane(table);
	/** The rows the table was last told of. */
	private int shownRowCount;
	/** The model's row labels (e.g. what each row stands for), shown beside its rows. */
	private final javax.swing.JList<String> rowLabels = new javax.swing.JList<>();
	private final JButton removeButton = new JButton("Entfernen");
	private final JButton upButton = new JButton("\u25B2");
	private final JButton downButton = new JButton("\u25BC");
	private boolean copyAvailable;
	private final List<ListEditorViewModelListener> viewModelListeners = new CopyOnWriteArrayList<>();
	private final ListEditorModelListener modelListener = this::modelChanged;
	private ListEditorModel model;
	private boolean addAndRemoveAvailable = true;
	private boolean moveAvailable = true;
	private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 3, 3));
	private final JButton addButton = new JButton("Hinzuf\u00fcgen");
	private boolean usable = true;
	private final java.util.List<Runnable> actionButtonUpdates = new ArrayList<>();
	private boolean printAvailable;
	private AddEmptyRowHandler addEmptyRowHandler;
	private MediaDocumentSourceHyperlinkHandler hyperlinkHandler;
	private String noElementsText;

	/** Where the buttons stand, seen from the list. */
	public enum ButtonOrientation {
		NORTH, SOUTH, EAST, WEST
	}

	/** Inserts a new, empty element when the user asks for one. */
	@FunctionalInterface
	public interface AddEmptyRowHandler {

		/** @param row the row the new element is added after: the focused row, or the last row while none has the focus */
		void addEmptyRow(int row);
	}

	public ListEditor() {
		super(new BorderLayout());
		setOpaque(false);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setFillsViewportHeight(true);
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		tableModel.addTableModelListener(e -> shownRowCount = tableModel.getRowCount());
		scroll.setPreferredSize(new Dimension(400, 150));
		add(scroll, BorderLayout.CENTER);
		JPanel buttons = buttonPanel;
		buttons.setOpaque(false);
		addButton.setVisible(false);
		addButton.addActionListener(e -> addEmptyRow());
		buttons.add(addButton);
		buttons.add(upButton);
		buttons.add(downButton);
		buttons.add(removeButton);
		add(buttons, BorderLayout.SOUTH);
		for (JButton button : new JButton[] {addButton, removeButton, upButton, downButton}) {
			// a click leaves the focus in the cell being edited: the button's action ends that edit before it changes the rows
			button.setRequestFocusEnabled(false);
		}
		removeButton.addActionListener(e -> removeSelectedRows());
		upButton.addActionListener(e -> moveSelectedRow(-1));
		downButton.addActionListener(e -> moveSelectedRow(1));
		table.getSelectionModel().addListSelectionListener(e -> updateButtons());
		table.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent e) {
				followHyperlink(e);
			}

			@Override
			public void mousePressed(java.awt.event.MouseEvent e) {
				maybeShowPrintMenu(e);
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent e) {
				maybeShowPrintMenu(e);
			}
		});
		updateButtons();
	}

	private final List<ListEditorFocusedRowListener> focusedRowListeners = new CopyOnWriteArrayList<>();
	private int lastFocusedRow = -1;
	private boolean focusedRowTracking;

	/** Told whenever another row gets the focus, and when the list changes (the focused row's values may have). */
	public void addListEditorFocusedRowListener(@NotNull ListEditorFocusedRowListener listener) {
		if (!focusedRowTracking) {
			focusedRowTracking = true;
			lastFocusedRow = getFocusedModelRowIndex();
			table.getSelectionModel().addListSelectionListener(e -> {
				if (!e.getValueIsAdjusting()) {
					int focused = getFocusedModelRowIndex();
					if (focused != lastFocusedRow) {
						lastFocusedRow = focused;
						for (ListEditorFocusedRowListener l : focusedRowListeners) {
							l.focusedRowChanged(focused);
						}
					}
				}
			});
		}
		focusedRowListeners.add(listener);
	}

	/** The row of the model that has the focus; -1 for none, also while the empty row has it. */
	private int getFocusedModelRowIndex() {
		return model != null && getFocusedRowIndex() < model.getRowCount() ? getFocusedRowIndex() : -1;
	}

	public void removeListEditorFocusedRowListener(@NotNull ListEditorFocusedRowListener listener) {
		focusedRowListeners.remove(listener);
	}

	/** The same as {@link #addListEditorFocusedRowListener}. */
	public void addListEditorFocusedRowEditorListener(@NotNull ListEditorFocusedRowListener listener) {
		addListEditorFocusedRowListener(listener);
	}

	/** Where the buttons stand; below the list by default. */
	public void setButtonOrientation(@NotNull ButtonOrientation orientation) {
		remove(buttonPanel);
		String constraint = orientation == ButtonOrientation.NORTH ? BorderLayout.NORTH : orientation == ButtonOrientation.EAST ? BorderLayout.EAST
				: orientation == ButtonOrientation.WEST ? BorderLayout.WEST : BorderLayout.SOUTH;
		buttonPanel.setLayout(orientation == ButtonOrientation.EAST || orientation == ButtonOrientation.WEST
				? new javax.swing.BoxLayout(buttonPanel, javax.swing.BoxLayout.Y_AXIS)
				: new FlowLayout(orientation == ButtonOrientation.NORTH ? FlowLayout.LEFT : FlowLayout.RIGHT, 3, 3));
		add(buttonPanel, constraint);
		revalidate();
	}

	/** With a handler, a button inserts new empty elements through it. */
	public void setAddEmptyRowHandler(@Nullable AddEmptyRowHandler handler) {
		this.addEmptyRowHandler = handler;
		tableModel.fireTableDataChanged();
		updateButtons();
	}

	private void addEmptyRow() {
		if (addEmptyRowHandler == null || model == null || !stopCellEditing()) {
			return;
		}
		int focused = getFocusedRowIndex();
		int row = focused >= 0 && focused < model.getRowCount() ? focused : model.getRowCount() - 1;
		addEmptyRowHandler.addEmptyRow(row);
		setSelection(row + 1);
	}

	/** Whether the list can be edited; otherwise it is only shown. */
	public void setUsable(boolean usable) {
		this.usable = usable;
		if (!usable && table.isEditing()) {
			table.getCellEditor().cancelCellEditing();
		}
		updateButtons();
		table.repaint();
	}

	public boolean isUsable() {
		return usable;
	}

	/** Whether the popup menu of the list offers to print it. */
	public void setPrintAvailable(boolean printAvailable) {
		this.printAvailable = printAvailable;
	}

	/** Whether the popup menu of the list offers to copy the selected cells. */
	public void setCopyAvailable(boolean copyAvailable) {
		this.copyAvailable = copyAvailable;
	}

	public boolean isCopyAvailable() {
		return copyAvailable;
	}

	public boolean isPrintAvailable() {
		return printAvailable;
	}

	/** The actions offered in the popup menu, in the order they were added. */
	private final java.util.List<ListEditorUserAction> popupActions = new java.util.ArrayList<>();

	private void maybeShowPrintMenu(java.awt.event.MouseEvent e) {
		if (!e.isPopupTrigger() || !printAvailable && !copyAvailable && popupActions.isEmpty()) {
			return;
		}
		javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();
		for (ListEditorUserAction action : popupActions) {
			if (!action.isVisible(true)) {
				continue;
			}
			if (action.separatorPosition() == ListEditorUserAction.SeparatorPosition.BEFORE && menu.getComponentCount() > 0) {
				menu.addSeparator();
			}
			javax.swing.JMenuItem item = new javax.swing.JMenuItem(action);
			item.setEnabled((usable || !action.changesList()) && action.isUsableForCurrentSelection() && action.isEnabled());
			menu.add(item);
			if (action.separatorPosition() == ListEditorUserAction.SeparatorPosition.AFTER) {
				menu.addSeparator();
			}
		}
		if ((copyAvailable || printAvailable) && !popupActions.isEmpty()) {
			menu.addSeparator();
		}
		if (copyAvailable) {
			javax.swing.JMenuItem copy = new javax.swing.JMenuItem("Kopieren");
			// the table's own copy action puts the selected cells on the clipboard as text
			copy.addActionListener(a -> javax.swing.TransferHandler.getCopyAction()
					.actionPerformed(new java.awt.event.ActionEvent(table, java.awt.event.ActionEvent.ACTION_PERFORMED, "copy")));
			menu.add(copy);
		}
		if (printAvailable) {
			javax.swing.JMenuItem print = new javax.swing.JMenuItem("Drucken");
			print.addActionListener(a -> {
				try {
					table.print();
				} catch (java.awt.print.PrinterException ex) {
					javax.swing.JOptionPane.showMessageDialog(this, ex.getMessage(), "Drucken", javax.swing.JOptionPane.ERROR_MESSAGE);
				}
			});
			menu.add(print);
		}
		menu.show(table, e.getX(), e.getY());
	}

	/** Follows links in cells: a click on a cell whose text holds an href goes to the handler. */
	public void setHyperlinkHandler(@Nullable MediaDocumentSourceHyperlinkHandler hyperlinkHandler) {
		this.hyperlinkHandler = hyperlinkHandler;
	}

	private void followHyperlink(java.awt.event.MouseEvent e) {
		if (hyperlinkHandler == null || !hyperlinkHandler.isHyperlinkNavigationAvailable() || model == null) {
			return;
		}
		int row = table.rowAtPoint(e.getPoint());
		int col = table.columnAtPoint(e.getPoint());
		if (row < 0 || col < 0 || row >= model.getRowCount()) {
			return;
		}
		Object value = model.getValue(row, col);
		String text = value instanceof ln.base_data.Data ? DisplayDataFormatContextManager.toDisplayString((ln.base_data.Data<?>) value)
				: value == null ? "" : value.toString();
		java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("href=[\"']([^\"']+)[\"']").matcher(text);
		XWindow window = getXWindowOrNull();
		if (matcher.find() && window != null) {
			com.calnolio.lisa.ui.UIContext context = new com.calnolio.lisa.ui.AbstractUIContext() {
				@Override
				public com.calnolio.lisa.applicationframe.UIContainer getUiContainer() {
					return null;
				}

				@Override
				public XWindow getXWindow() {
					return window;
				}

				@Override
				public com.calnolio.lisa.application.viewconfig.AppFrameViewConfig getAppFrameViewConfig() {
					return null;
				}
			};
			hyperlinkHandler.handleHyperlink(context, matcher.group(1));
		}
	}

	/** The text shown in place of rows while the list is empty. */
	public void setNoElementsText(@Nullable ln.base_data.Data<?> text) {
		this.noElementsText = text == null ? null : DisplayDataFormatContextManager.toDisplayString(text);
		table.repaint();
	}

	/** The row that has the focus; -1 for none. */
	public int getFocusedRowIndex() {
		return table.getSelectionModel().getLeadSelectionIndex() < table.getRowCount() ? table.getSelectionModel().getLeadSelectionIndex() : -1;
	}

	/** Selects the row alone. */
	public void setSelection(int row) {
		if (row >= 0 && row < table.getRowCount()) {
			table.getSelectionModel().setSelectionInterval(row, row);
			table.scrollRectToVisible(table.getCellRect(row, 0, true));
		} else {
			table.clearSelection();
		}
	}

	/** Selects no row. */
	public void clearSelection() {
		table.clearSelection();
	}

	/**
	 * The row where new elements are entered, after the last row; -1 while none can be entered (also while a handler adds
	 * the rows, or the model allows no empty row after its last row).
	 */
	public int getEmptyRowIndex() {
		return model != null && addAndRemoveAvailable && addEmptyRowHandler == null && model.isEmptyRowAddableAfter(model.getRowCount() - 1)
				? model.getRowCount() : -1;
	}

	@Nullable
	public ListEditorModel getListEditorModel() {
		return model;
	}

	public ListEditor(@NotNull ListEditorModel model) {
		this();
		setModel(model);
	}

	/** @param addAndRemoveAvailable whether rows can be entered and removed */
	public ListEditor(@NotNull ListEditorModel model, boolean addAndRemoveAvailable) {
		this();
		this.addAndRemoveAvailable = addAndRemoveAvailable;
		setModel(model);
	}

	/**
	 * @param columnWidths          gives the column widths and keeps those the user sets
	 * @param addAndRemoveAvailable whether rows can be entered and removed
	 * @param moveAvailable         whether rows can be moved
	 */
	public ListEditor(@NotNull ListEditorModel model, @NotNull com.calnolio.lisa.widgets.table.ColumnWidthSupport columnWidths,
			boolean addAndRemoveAvailable, boolean moveAvailable) {
		this(model, addAndRemoveAvailable);
		this.moveAvailable = moveAvailable;
		this.columnWidths = columnWidths;
		applyColumnWidths();
		table.getColumnModel().addColumnModelListener(new javax.swing.event.TableColumnModelListener() {
			@Override
			public void columnAdded(javax.swing.event.TableColumnModelEvent e) {
				applyColumnWidths();
			}

			@Override
			public void columnRemoved(javax.swing.event.TableColumnModelEvent e) {
			}

			@Override
			public void columnMoved(javax.swing.event.TableColumnModelEvent e) {
			}

			@Override
			public void columnMarginChanged(javax.swing.event.ChangeEvent e) {
				if (!applyingWidths && table.getTableHeader() != null && table.getTableHeader().getResizingColumn() != null) {
					javax.swing.table.TableColumn column = table.getTableHeader().getResizingColumn();
					columnWidths.setColumnWidth(column.getModelIndex(), column.getWidth());
				}
			}

			@Override
			public void columnSelectionChanged(javax.swing.event.ListSelectionEvent e) {
			}
		});
		updateButtons();
	}

	private com.calnolio.lisa.widgets.table.ColumnWidthSupport columnWidths;
	private boolean applyingWidths;

	private void applyColumnWidths() {
		if (columnWidths == null) {
			return;
		}
		applyingWidths = true;
		try {
			for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
				javax.swing.table.TableColumn column = table.getColumnModel().getColumn(i);
				column.setPreferredWidth(columnWidths.getColumnWidth(column.getModelIndex()));
			}
		} finally {
			applyingWidths = false;
		}
	}

	public void setModel(@Nullable ListEditorModel model) {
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
	public ListEditorModel getModel() {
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

	public void removeListEditorViewModelListener(@NotNull ListEditorViewModelListener listener) {
		removeListViewModelEditorListener(listener);
	}

	/** Whether the column widths follow the content (growing and shrinking); off keeps the widths set. */
	public void setAutoCalcPreferredColumnWidth(boolean autoCalc) {
		if (autoCalc) {
			setAutoCalcPreferredColumnWidthOnlyExpand(false);
		} else {
			autoCalcOnlyExpand = null;
		}
	}

	public void setAutoCalcPreferredColWidth(boolean autoCalc) {
		setAutoCalcPreferredColumnWidth(autoCalc);
	}

	/** Whether each row is as high as its highest cell; off keeps the table's row height. */
	public void setAutoCalcPreferredRowHeight(boolean autoCalc) {
		autoCalcRowHeight = autoCalc;
		if (autoCalc) {
			calcPreferredRowHeights();
		}
	}

	private boolean autoCalcRowHeight;

	private void calcPreferredRowHeights() {
		for (int r = 0; r < table.getRowCount(); r++) {
			int height = table.getRowHeight();
			for (int c = 0; c < table.getColumnCount(); c++) {
				height = Math.max(height, table.prepareRenderer(table.getCellRenderer(r, c), r, c).getPreferredSize().height);
			}
			table.setRowHeight(r, height);
		}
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
		if (!showsModelColumns()) {
			tableModel.fireTableStructureChanged();
		} else if (tableModel.getRowCount() == shownRowCount) {
			// a value set: the columns stay as laid out (a click that ends a cell's edit still finds the cell clicked), the rows chosen stay
			tableModel.fireTableRowsUpdated(0, shownRowCount - 1);
		} else {
			tableModel.fireTableDataChanged();
		}
		updateRowLabels();
		if (autoCalcOnlyExpand != null) {
			calcPreferredColumnWidths(autoCalcOnlyExpand);
		}
		if (autoCalcRowHeight) {
			calcPreferredRowHeights();
		}
		updateButtons();
		for (ListEditorViewModelListener listener : viewModelListeners) {
			listener.viewModelChanged();
		}
		// the focused row's details follow a change of its values
		if (focusedRowTracking) {
			lastFocusedRow = getFocusedModelRowIndex();
			for (ListEditorFocusedRowListener l : focusedRowListeners) {
				l.focusedRowChanged(lastFocusedRow);
			}
		}
	}

	/** Whether the table's columns are the model's, with their labels. */
	private boolean showsModelColumns() {
		boolean same = table.getColumnCount() == tableModel.getColumnCount();
		for (int c = 0; same && c < table.getColumnCount(); c++) {
			javax.swing.table.TableColumn column = table.getColumnModel().getColumn(c);
			same = java.util.Objects.equals(column.getHeaderValue(), tableModel.getColumnName(column.getModelIndex()));
		}
		return same;
	}

	/** Ends a cell's edit keeping what was typed. */
	private boolean stopCellEditing() {
		return !table.isEditing() || table.getCellEditor().stopCellEditing();
	}

	/** Lists the model's row labels beside the rows, as high as they are; nothing where the model has none. */
	private void updateRowLabels() {
		javax.swing.DefaultListModel<String> labels = new javax.swing.DefaultListModel<>();
		for (int row = 0; model != null && model.getRowLabelColumnCount() > 0 && row < tableModel.getRowCount(); row++) {
			labels.addElement(row < model.getRowCount() ? DisplayDataFormatContextManager.toDisplayString(model.getRowLabel(row, 0)) : "");
		}
		// a list's new model clears its selection: the table's is given back after
		rowLabels.setSelectionModel(new javax.swing.DefaultListSelectionModel());
		rowLabels.setModel(labels);
		rowLabels.setFixedCellHeight(table.getRowHeight());
		rowLabels.setBackground(getBackground());
		rowLabels.setFocusable(false);
		rowLabels.setSelectionModel(table.getSelectionModel());
		scroll.setRowHeaderView(labels.isEmpty() ? null : rowLabels);
		// the row labels' column is the model's first, its label stands above them, as wide as they are
		javax.swing.JLabel corner = labels.isEmpty() ? null : new javax.swing.JLabel(DisplayDataFormatContextManager.toDisplayString(model.getColumnLabel(0, 0)));
		rowLabels.setFixedCellWidth(-1);
		if (corner != null) {
			corner.setBorder(javax.swing.UIManager.getBorder("TableHeader.cellBorder"));
			rowLabels.setFixedCellWidth(Math.max(rowLabels.getPreferredSize().width, corner.getPreferredSize().width));
		}
		scroll.setCorner(JScrollPane.UPPER_LEFT_CORNER, corner);
	}

	/** null while the column widths are not fitted to the content. */
	private Boolean autoCalcOnlyExpand;

	/**
	 * Fits the column widths to their header and values, now and whenever the rows change.
	 *
	 * @param onlyExpand whether a column only ever grows (else it also shrinks to its content)
	 */
	public void setAutoCalcPreferredColumnWidthOnlyExpand(boolean onlyExpand) {
		autoCalcOnlyExpand = onlyExpand;
		calcPreferredColumnWidths(onlyExpand);
	}

	private void calcPreferredColumnWidths(boolean onlyExpand) {
		javax.swing.table.TableColumnModel columns = table.getColumnModel();
		for (int c = 0; c < columns.getColumnCount(); c++) {
			javax.swing.table.TableColumn column = columns.getColumn(c);
			TableCellRenderer headerRenderer = column.getHeaderRenderer() != null ? column.getHeaderRenderer()
					: table.getTableHeader() == null ? null : table.getTableHeader().getDefaultRenderer();
			int width = headerRenderer == null ? 0
					: headerRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, c).getPreferredSize().width;
			for (int r = 0; r < table.getRowCount(); r++) {
				width = Math.max(width, table.prepareRenderer(table.getCellRenderer(r, c), r, c).getPreferredSize().width);
			}
			width += 2 * table.getIntercellSpacing().width + 8;
			column.setPreferredWidth(onlyExpand ? Math.max(column.getPreferredWidth(), width) : width);
		}
	}

	/** Where the first row starts (below the header) and how high it is. */
	@NotNull
	public com.calnolio.lisa.widgets.layout.FirstLineSize getFirstLineSize() {
		int top = table.getTableHeader() == null ? 0 : table.getTableHeader().getPreferredSize().height;
		return new com.calnolio.lisa.widgets.layout.FirstLineSize(top, table.getRowHeight());
	}

	/** Removes all rows (those the model lets go). */
	public void clearAllRows() {
		if (model == null) {
			return;
		}
		List<Integer> rows = new ArrayList<>();
		for (int r = 0; r < model.getRowCount(); r++) {
			rows.add(r);
		}
		model.removeRows(rows);
	}

	private void updateButtons() {
		int rowCount = model == null ? 0 : model.getRowCount();
		int[] selected = table.getSelectedRows();
		boolean anyRow = selected.length > 0 && selected[0] < rowCount;
		removeButton.setVisible(addAndRemoveAvailable);
		removeButton.setEnabled(usable && anyRow);
		addButton.setVisible(addEmptyRowHandler != null);
		addButton.setEnabled(usable && model != null);
		upButton.setVisible(moveAvailable);
		downButton.setVisible(moveAvailable);
		upButton.setEnabled(usable && selected.length == 1 && selected[0] > 0 && selected[0] < rowCount);
		downButton.setEnabled(usable && selected.length == 1 && selected[0] < rowCount - 1);
		actionButtonUpdates.forEach(Runnable::run);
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
		if (stopCellEditing()) {
			model.removeRows(rows);
		}
	}

	private void moveSelectedRow(int direction) {
		int row = table.getSelectedRow();
		if (model == null || row < 0 || row + direction < 0 || row + direction >= model.getRowCount() || !stopCellEditing()) {
			return;
		}
		if (model instanceof AbstractListEditorModel) {
			model.moveRow(row, row + direction);
		} else {
			model.moveRow(row, direction);
		}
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
				return col == model.getMasterColumnIndex() ? model.getCellFormatForMasterColumnInEmptyRow() : null;
			}
			return model.getCellFormat(row, col);
		}

		@Override
		public int getRowCount() {
			return model == null ? 0 : model.getRowCount() + (getEmptyRowIndex() >= 0 ? 1 : 0);
		}

		@Override
		public int getColumnCount() {
			return model == null ? 0 : model.getColumnCount();
		}

		@Override
		public String getColumnName(int col) {
			// the model counts its row labels' columns before its own
			return DisplayDataFormatContextManager.toDisplayString(model.getColumnLabel(col + model.getRowLabelColumnCount(), 0));
		}

		@Override
		public Object getValueAt(int row, int col) {
			return isEmptyRow(row) ? null : model.getValue(row, col);
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			LNCellFormat format = formatAt(row, col);
			return usable && format != null && format.isEditable();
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

	/** The selected cells; rows past the list are the empty row. */
	@NotNull
	public ListEditorSelection getSelection() {
		java.util.List<com.calnolio.lisa.widgets.table.LNTableCellRange> ranges = new ArrayList<>();
		int[] rows = table.getSelectedRows();
		int[] columns = table.getSelectedColumns();
		if (columns.length == 0 && table.getColumnCount() > 0) {
			// a row chosen as a whole (setSelection) spans its cells
			columns = new int[] {0, table.getColumnCount() - 1};
		}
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

	/** Pastes clipboard text into the list on Ctrl+V through the handler; null for the default. */
	public void setTablePasteHandler(@Nullable ListEditorTablePasteHandler pasteHandler) {
		// a headless toolkit has no menu shortcut key
		javax.swing.KeyStroke paste = javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_V, java.awt.GraphicsEnvironment.isHeadless()
				? java.awt.event.InputEvent.CTRL_DOWN_MASK : java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
		if (pasteHandler == null) {
			table.getInputMap(WHEN_FOCUSED).remove(paste);
			return;
		}
		table.getInputMap(WHEN_FOCUSED).put(paste, "listEditorPaste");
		table.getActionMap().put("listEditorPaste", new javax.swing.AbstractAction() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				pasteHandler.paste();
			}
		});
	}

	/** Shows the action as a button below the list; it runs on the current selection. */
	public void addListEditorUserAction(@NotNull ListEditorUserAction action) {
		if (action.getLocation() != ListEditorUserAction.Location.TOOLBAR) {
			popupActions.add(action);
		}
		if (action.getLocation() == ListEditorUserAction.Location.POPUP) {
			if (action.getAccelerator() != null) {
				getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(action.getAccelerator().getKeyStroke(), action);
				getActionMap().put(action, action);
			}
			return;
		}
		JButton button = new JButton(action);
		buttonPanel.add(button, 0);
		button.setVisible(action.isVisible(false));
		// an action that changes the list is enabled only while the list is usable (edited), as the others
		Runnable update = () -> button.setEnabled((usable || !action.changesList()) && action.isEnabled() && action.isUsableForCurrentSelection());
		actionButtonUpdates.add(update);
		update.run();
		javax.swing.event.ListSelectionListener selectionListener = e -> {
			button.setVisible(action.isVisible(true));
			update.run();
		};
		// the cell chosen matters to actions on cells: rows and columns both
		table.getSelectionModel().addListSelectionListener(selectionListener);
		table.getColumnModel().getSelectionModel().addListSelectionListener(selectionListener);
		if (action.getAccelerator() != null) {
			getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(action.getAccelerator().getKeyStroke(), action);
			getActionMap().put(action, action);
		}
		revalidate();
	}
}
