/*
 * Shows a report in a sortable, cell-selectable Swing table under a headline label, and prints it.
 * The inner table model reads the current report field directly, so setSimpleTable only swaps that
 * field and fires a structure change. The sorter maps view rows to report rows, which is why every
 * lookup by mouse position, renderer row or selection converts through the table first. Selection
 * changes are turned into report-row ranges and pushed to the selection model that outside
 * listeners watch. A panel model key can feed the viewer, and each change of that key reloads the
 * whole report.
 */
package com.calnolio.lisa.report;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.util.print.AbstractScalablePrintHandler;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.util.print.PrintContext;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.util.print.ScalablePrintHandler;
import com.calnolio.lisa.util.print.ScalablePrintProperties;
import com.calnolio.lisa.util.print.StringHeaderFooterPart;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.table.LNTableCell;
import com.calnolio.lisa.widgets.table.LNTableCellRange;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.lisa.widgets.table.LNTableSelectionEvent;
import com.calnolio.lisa.widgets.table.LNTableSelectionListener;
import com.calnolio.lisa.widgets.table.LNTableSelectionModel;

import ln.base_data.Data;
import ln.base_data.IconService;
import ln.base_data.locale.DisplayDataFormatContextManager;

/**
 * Shows a simple table report: its headline above a sortable table. Cells with a link are drawn
 * as links and followed through the hyperlink handler when clicked.
 */
public class SimpleTableReportViewer extends LNPanel implements PrintableComponent {

	private final JLabel headLine = new JLabel();
	private final ReportTableModel tableModel = new ReportTableModel();
	private final JTable table = new JTable(tableModel) {
		/**
		 * As high as the rows (one at least), at most the default height, as a platform LNTable: a short report (e.g. a development feature's team
		 * overview) takes no more room in its form. As wide as its fitted columns, the default width at least.
		 */
		@Override
		public Dimension getPreferredScrollableViewportSize() {
			Dimension size = super.getPreferredScrollableViewportSize();
			// With a default viewport height of 400, a row height of 16 and four rows (64 high),
			// the height is max(16, min(64, 400)) = 64. An empty table gives max(16, 0) = 16.
			return new Dimension(Math.max(size.width, getPreferredSize().width), Math.max(getRowHeight(), Math.min(getPreferredSize().height, size.height)));
		}
	};
	/**
	 * Works on the same model as the table. View row indices therefore differ from report row
	 * indices once a sort is set.
	 */
	private final TableRowSorter<TableModel> sorter = new TableRowSorter<>(tableModel);
	/**
	 * Holds the selection in report rows. It is refilled from the table's two selection models and
	 * reset to empty whenever a report is set.
	 */
	private final LNTableSelectionModel selectionModel = new LNTableSelectionModel(this);
	private final JScrollPane scrollPane = new JScrollPane(table);
	/**
	 * Null while no report is shown. The table model then reports zero rows and columns, so its
	 * cell methods are not asked for values.
	 */
	private SimpleTableReport report;
	private HyperlinkHandler hyperlinkHandler;
	private PanelModel model;
	private String key;
	/**
	 * Any change of the bound key reloads the whole report, which also clears sorting state
	 * through the structure change and empties the selection.
	 */
	private final PropertyChangeListener modelListener = e -> setSimpleTable((SimpleTableReport) model.get(key));
	private ScalablePrintProperties printProperties;
	private AbstractSimpleTableReportCellHandler cellHandler;
	private SimpleTableHyperlinkPopupController hyperlinkPopupController;
	private boolean selectFirstCellOnFocus;

	public SimpleTableReportViewer() {
		super(new BorderLayout());
		// Auto creation is switched off after installing the sorter, so a later structure change
		// keeps this sorter rather than replacing it.
		table.setRowSorter(sorter);
		table.setAutoCreateRowSorter(false);
		// The table model declares no column classes, so every column falls back to Object and
		// uses this renderer.
		table.setDefaultRenderer(Object.class, new CellRenderer());
		// With cell selection both rows and columns are selected, so a change in either selection
		// model alters the selected cells. That is why both models get a listener.
		table.setCellSelectionEnabled(true);
		table.getSelectionModel().addListSelectionListener(e -> {
			// Skipped while the user is still dragging; the selection is pushed once when it
			// settles.
			if (!e.getValueIsAdjusting()) {
				selectionModel.setSelection(currentSelection(), false, false);
			}
		});
		table.getColumnModel().getSelectionModel().addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				selectionModel.setSelection(currentSelection(), false, false);
			}
		});
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The point gives view coordinates, which cellAt converts to report coordinates; a
				// point outside any cell gives -1 and so a null cell.
				SimpleTableReport.Cell cell = cellAt(table.rowAtPoint(e.getPoint()), table.columnAtPoint(e.getPoint()));
				if (cell != null && cell.getLink() != null && hyperlinkHandler != null) {
					hyperlinkHandler.handleHyperlink(cell.getLink());
				}
			}
		});
		table.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				SimpleTableReport.Cell cell = cellAt(table.rowAtPoint(e.getPoint()), table.columnAtPoint(e.getPoint()));
				// The hand cursor is shown only where a click would reach a handler: a cell with a
				// link while a handler is set.
				table.setCursor(cell != null && cell.getLink() != null && hyperlinkHandler != null
						? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
			}
		});
		add(headLine, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * Whether a focus request on the viewer selects the first cell when none is selected yet, so the
	 * keyboard can move on from there.
	 */
	public void setSelectFirstTraversableCellOnFocusRequest(boolean selectFirstCell) {
		this.selectFirstCellOnFocus = selectFirstCell;
	}

	@Override
	public void requestFocus() {
		table.requestFocus();
		// Runs after the focus request, whether or not focus was granted.
		selectFirstCellIfWanted();
	}

	@Override
	public boolean requestFocusInWindow() {
		boolean granted = table.requestFocusInWindow();
		selectFirstCellIfWanted();
		return granted;
	}

	private void selectFirstCellIfWanted() {
		// Applies only while no row is selected and the table has at least one cell. Row 0 and
		// column 0 are view indices, so after sorting this is the top row shown.
		if (selectFirstCellOnFocus && table.getSelectedRow() < 0 && table.getRowCount() > 0 && table.getColumnCount() > 0) {
			table.changeSelection(0, 0, false, false);
		}
	}

	/** Shows the report; null shows an empty table. */
	public void setSimpleTable(SimpleTableReport report) {
		this.report = report;
		// A NIL headline is treated like a missing one. An empty headline hides the label so it
		// takes no room above the table.
		Data<?> head = report == null ? null : report.getHeadLine();
		headLine.setText(head == null || head.isNIL() ? "" : DisplayDataFormatContextManager.toDisplayString(head));
		headLine.setVisible(!headLine.getText().isEmpty());
		// Makes the table rebuild its columns from the new column count, which drops earlier
		// column widths; fitColumns must therefore run afterwards.
		tableModel.fireTableStructureChanged();
		fitColumns();
		// Clears the outside selection even though the table's own selection listeners may also
		// fire during the rebuild.
		selectionModel.setSelection(LNTableSelection.EMPTY, false, false);
	}

	/** Each column asks for the width of its header and of its widest cell's text and symbol. */
	private void fitColumns() {
		// For each column the width is the larger of the header renderer's preferred width and,
		// per row, the text width plus the icon width and a 4-pixel gap. For example, text of 50
		// pixels with a 16-pixel icon gives 70; with a 40-pixel header and an intercell spacing of
		// 1 the column asks for 70 + 2 + 1 + 2 = 75.
		java.awt.FontMetrics metrics = table.getFontMetrics(table.getFont());
		for (int column = 0; column < table.getColumnCount(); column++) {
			javax.swing.table.TableColumn tableColumn = table.getColumnModel().getColumn(column);
			int width = table.getTableHeader().getDefaultRenderer()
					.getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false, false, -1, column).getPreferredSize().width;
			for (int row = 0; row < table.getRowCount(); row++) {
				SimpleTableReport.Cell cell = cellAt(row, column);
				// Rows are walked in view order; cellAt and getValueAt both take view rows, so
				// text and symbol come from the same report cell.
				javax.swing.Icon icon = cell == null ? null : IconService.get().createIcon(cell.getSymbol());
				width = Math.max(width, metrics.stringWidth(text(table.getValueAt(row, column))) + (icon == null ? 0 : icon.getIconWidth() + 4));
			}
			// the cell's border on both sides and the grid line
			tableColumn.setPreferredWidth(width + 2 + table.getIntercellSpacing().width + 2);
		}
	}

	/** Shows the report; with keepSorting the rows stay sorted as they were. */
	public void setSimpleTable(SimpleTableReport report, boolean keepSorting) {
		// The keys are copied before setSimpleTable runs, since its structure change goes through
		// the sorter first.
		List<? extends RowSorter.SortKey> sortKeys = new ArrayList<>(sorter.getSortKeys());
		setSimpleTable(report);
		if (keepSorting && report != null) {
			List<RowSorter.SortKey> valid = new ArrayList<>();
			// Keys for columns the new report no longer has are dropped. The sorter rejects an
			// out-of-range column with an IllegalArgumentException, so sorting by column 4 is lost
			// when the new report has three columns.
			for (RowSorter.SortKey key : sortKeys) {
				if (key.getColumn() < tableModel.getColumnCount()) {
					valid.add(key);
				}
			}
			sorter.setSortKeys(valid);
		}
	}

	public SimpleTableReport getSimpleTable() {
		return report;
	}

	/** Shows the report under the panel model key and follows its changes. */
	public void setModelAndKey(PanelModel model, String key) {
		// The listener is removed under the old key before rebinding, so binding again to the same
		// model and key does not register it twice. The new model must not be null.
		if (this.model != null) {
			this.model.getPropertyChangeFacade().removePropertyChangeListener(this.key, modelListener);
		}
		this.model = model;
		this.key = key;
		model.getPropertyChangeFacade().addPropertyChangeListener(key, modelListener);
		// Shows the key's current value at once instead of waiting for its first change.
		setSimpleTable((SimpleTableReport) model.get(key));
	}

	public void setHyperlinkHandler(HyperlinkHandler hyperlinkHandler) {
		this.hyperlinkHandler = hyperlinkHandler;
	}

	/** Shows the report again (e.g. after it was changed in place). */
	public void refresh() {
		// Unlike setSimpleTable, this keeps columns, widths and sort keys and only reads the
		// values and row count again.
		tableModel.fireTableDataChanged();
	}

	/** Back to the report's own row order. */
	public void clearFilterAndSorting() {
		// Null filter and null sort keys leave rows in report order.
		sorter.setRowFilter(null);
		sorter.setSortKeys(null);
	}

	public void sort(int column, boolean ascending) {
		// The column is a report column index; the sorter rejects one outside the current column
		// count.
		sorter.setSortKeys(Collections.singletonList(new RowSorter.SortKey(column, ascending ? SortOrder.ASCENDING : SortOrder.DESCENDING)));
	}

	public com.calnolio.lisa.widgets.table.LNTableModel getTableModel() {
		// The wrapping model is only handed out; rendering and sorting still use the viewer's own
		// model.
		return externalTableModel != null ? externalTableModel : tableModel;
	}

	/** A model wrapping the viewer's own (e.g. a decorator); the table keeps showing the report's values. */
	@org.jetbrains.annotations.Nullable
	private com.calnolio.lisa.widgets.table.LNTableModel externalTableModel;

	/** Sets a model that wraps the viewer's own table model (getTableModel returns it from now on). */
	public void setTableModel(@org.jetbrains.annotations.Nullable com.calnolio.lisa.widgets.table.LNTableModel model) {
		// Passing the viewer's own model clears the wrapper, so getTableModel returns the inner
		// model again.
		externalTableModel = model == tableModel ? null : model;
		table.repaint();
	}

	/**
	 * Kept as a marker: the renderer compares formatModel against it by identity to tell whether
	 * outside row formats apply.
	 */
	private final com.calnolio.lisa.widgets.table.LNTableFormatModel defaultFormatModel = new DefaultReportFormatModel();
	private com.calnolio.lisa.widgets.table.LNTableFormatModel formatModel = defaultFormatModel;

	/** The format model: the row formats (background, foreground) it gives are used for the rows. */
	@org.jetbrains.annotations.NotNull
	public com.calnolio.lisa.widgets.table.LNTableFormatModel getFormatModel() {
		return formatModel;
	}

	public void setFormatModel(@org.jetbrains.annotations.Nullable com.calnolio.lisa.widgets.table.LNTableFormatModel formatModel) {
		// Null restores the built-in model, so getFormatModel never returns null.
		this.formatModel = formatModel == null ? defaultFormatModel : formatModel;
		table.repaint();
	}

	/** The viewer's own format model: no formats of its own; widths and heights as the table has them. */
	private final class DefaultReportFormatModel implements com.calnolio.lisa.widgets.table.LNTableFormatModel {
		private final List<com.calnolio.lisa.widgets.table.LNTableModelListener> listeners = new ArrayList<>();

		@Override
		public com.calnolio.lisa.widgets.table.LNCellFormat getCellFormat(int row, int column, boolean headerRow) {
			return null;
		}

		@Override
		public com.calnolio.lisa.widgets.table.LNCellFormat getRowCellFormat(int row) {
			return null;
		}

		@Override
		public com.calnolio.lisa.widgets.table.LNCellFormat getColumnCellFormat(int column, boolean isLabel) {
			return null;
		}

		@Override
		public int getResizeColumnIndex(int identifier) {
			return -1;
		}

		@Override
		public void addTableModelListener(com.calnolio.lisa.widgets.table.LNTableModelListener listener) {
			listeners.add(listener);
		}

		@Override
		public void removeTableModelListener(com.calnolio.lisa.widgets.table.LNTableModelListener listener) {
			listeners.remove(listener);
		}

		@Override
		public double getColumnAdjustingWeight(int column) {
			return 0;
		}

		@Override
		public void setColumnAdjustingWidth(int column, double weight) {
		}

		@Override
		public int getRowHeight(int row, com.calnolio.ui_scaling.dto.UIScaleContext scaleContext) {
			// One height for every row, as the table uses a uniform row height.
			return table.getRowHeight();
		}

		@Override
		public void setRowHeight(int row, int height) {
		}

		@Override
		public void setRowHeight(com.calnolio.lisa.widgets.table.RowHeightContainer[] containers) {
		}

		@Override
		public int getColumnWidth(int column, com.calnolio.ui_scaling.dto.UIScaleContext scaleContext) {
			// Reads the width the column currently has, not its preferred width; an index past the
			// last column gives 0.
			return column < table.getColumnModel().getColumnCount() ? table.getColumnModel().getColumn(column).getWidth() : 0;
		}

		@Override
		public void setColumnWidth(int column, int width) {
			if (column < table.getColumnModel().getColumnCount()) {
				// Sets the preferred width, which the table's resize mode may still change;
				// indices past the last column are ignored.
				table.getColumnModel().getColumn(column).setPreferredWidth(width);
			}
		}

		@Override
		public void setColumnWidth(com.calnolio.lisa.widgets.table.ColumnWidthContainer[] containers) {
			// Each entry is applied on its own, with the same bounds check.
			for (com.calnolio.lisa.widgets.table.ColumnWidthContainer container : containers) {
				setColumnWidth(container.getColumn(), container.getWidth());
			}
		}
	}

	/** The selection, by row of the report (not of the sorted view). */
	public LNTableSelection getSelection() {
		// Ranges use report rows, so they stay valid when the user re-sorts.
		return selectionModel.getSelection();
	}

	public void clearSelection() {
		// The table's selection listeners then push the empty selection to the selection model.
		table.clearSelection();
	}

	public void addSelectionListener(LNTableSelectionListener listener) {
		selectionModel.addSelectionListener(listener);
	}

	public void removeSelectionListener(LNTableSelectionListener listener) {
		selectionModel.removeSelectionListener(listener);
	}

	/** Lets the handler format the cells further. */
	public void setCellEditorHandler(AbstractSimpleTableReportCellHandler cellHandler) {
		this.cellHandler = cellHandler;
		table.repaint();
	}

	/** Offers a popup menu for the links of the selected cells on a right click. */
	public void setHyperlinkPopupController(SimpleTableHyperlinkPopupController controller) {
		// The mouse listener is installed once, when the first controller arrives. Later calls
		// only swap the field, and a null controller turns the popup off through the check in
		// showLinkPopup.
		if (hyperlinkPopupController == null && controller != null) {
			table.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					// Popup triggers come on press on some platforms and on release on others, so
					// both events are checked.
					showLinkPopup(e);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					showLinkPopup(e);
				}
			});
		}
		this.hyperlinkPopupController = controller;
	}

	private void showLinkPopup(MouseEvent e) {
		if (!e.isPopupTrigger() || hyperlinkPopupController == null) {
			return;
		}
		int viewRow = table.rowAtPoint(e.getPoint());
		int column = table.columnAtPoint(e.getPoint());
		// A right click outside the selection first selects the clicked cell. One inside the
		// selection keeps a multi-cell selection, so its links are all offered.
		if (viewRow >= 0 && !table.isCellSelected(viewRow, column)) {
			table.changeSelection(viewRow, column, false, false);
		}
		List<String> links = new ArrayList<>();
		// Every selected row is crossed with every selected column. Each linked cell adds its
		// link, so the same link can appear more than once.
		for (int selectedRow : table.getSelectedRows()) {
			for (int selectedColumn : table.getSelectedColumns()) {
				SimpleTableReport.Cell cell = cellAt(selectedRow, selectedColumn);
				if (cell != null && cell.getLink() != null) {
					links.add(cell.getLink());
				}
			}
		}
		if (links.isEmpty()) {
			return;
		}
		com.calnolio.lisa.useraction.UserActionList actions = new com.calnolio.lisa.useraction.UserActionList();
		hyperlinkPopupController.fillUserActionList(actions, links.toArray(new String[0]));
		// No menu is shown when the controller adds no actions for these links.
		if (!actions.isEmpty()) {
			actions.createPopupMenu().show(table, e.getX(), e.getY());
		}
	}

	/** The key of a row of the report: its index in the report. */
	public Object getRowKey(int row) {
		// The given index is returned unchanged, so it is a key only when the caller passes a
		// report row rather than a view row.
		return row;
	}

	/** The key the report gave the column; empty where it has none. */
	public java.util.Optional<String> getColumnKey(int column) {
		// Empty both while no report is shown and where the report gives the column no key.
		return report == null ? java.util.Optional.empty() : java.util.Optional.ofNullable(report.getColumnKey(column));
	}

	/** The focused cell, by row of the report; null when nothing is selected. */
	public LNTableCell getFocusedCell() {
		return getSelection().getFocusedCell();
	}

	/** The value in a row of the report and a column. */
	public Object getDataItem(int row, int column) {
		// Takes report coordinates, not view ones. It needs a report to be shown, and a row
		// shorter than the column gives null.
		return tableModel.getValueAt(row, column);
	}

	/**
	 * Each selected view row becomes one range in its report row, from the first to the last
	 * selected column. With view rows 2 and 3 showing report rows 5 and 1 and columns 1 to 3
	 * selected, the ranges are (5,1)-(5,3) and (1,1)-(1,3).
	 */
	private LNTableSelection currentSelection() {
		int[] rows = table.getSelectedRows();
		int[] columns = table.getSelectedColumns();
		if (rows.length == 0 || columns.length == 0) {
			return LNTableSelection.EMPTY;
		}
		List<LNTableCellRange> ranges = new ArrayList<>();
		for (int viewRow : rows) {
			int row = table.convertRowIndexToModel(viewRow);
			ranges.add(new LNTableCellRange(new LNTableCell(row, columns[0]), new LNTableCell(row, columns[columns.length - 1])));
		}
		int lead = table.getSelectionModel().getLeadSelectionIndex();
		// The lead row is converted to a report row; without a lead, the first range's row is
		// used. A missing lead column falls back to 0.
		LNTableCell focused = new LNTableCell(lead < 0 ? ranges.get(0).getFirstPosition().getRow() : table.convertRowIndexToModel(lead),
				Math.max(0, table.getColumnModel().getSelectionModel().getLeadSelectionIndex()));
		return new LNTableSelection(ranges, focused, focused, focused);
	}

	/**
	 * Returns null with no report, for negative view indices, or where the row has fewer cells
	 * than the column index, since rows may be shorter than the header.
	 */
	private SimpleTableReport.Cell cellAt(int viewRow, int column) {
		if (report == null || viewRow < 0 || column < 0) {
			return null;
		}
		List<SimpleTableReport.Cell> cells = report.getRows().get(table.convertRowIndexToModel(viewRow)).getCells();
		int modelColumn = table.convertColumnIndexToModel(column);
		return modelColumn < cells.size() ? cells.get(modelColumn) : null;
	}

	/** Prints the table with the headline centred above. */
	public ScalablePrintHandler getPrintHandler() {
		// Each call makes a new handler, but all of them read and write the viewer's
		// printProperties, so settings chosen for one print apply to the next.
		return new AbstractScalablePrintHandler() {
			@Override
			public PrintableComponent getPrintableComponent() {
				return SimpleTableReportViewer.this;
			}

			@Override
			public HeaderFooter getHeader() {
				HeaderFooter header = new HeaderFooter(true);
				// The header is left without a centre part when there is no headline.
				if (report != null && report.getHeadLine() != null) {
					header.setCenterComponent(new StringHeaderFooterPart(report.getHeadLine()));
				}
				return header;
			}

			@Override
			public ScalablePrintProperties getScalablePrintProperties() {
				return printProperties;
			}

			@Override
			public void setScalablePrintProperties(ScalablePrintProperties properties) {
				printProperties = properties;
			}
		};
	}

	@Override
	public Dimension getPrintSize() {
		// The header is added to the height because print paints it above the body at the same
		// offset.
		return new Dimension(table.getColumnModel().getTotalColumnWidth(), table.getPreferredSize().height + getVerticalRepeatingHeight());
	}

	/** The columns are printed at the widths they are shown. */
	@Override
	public void preparePrinting() {
		// The table is usually only as wide as its scroll viewport; sizing it to the full column
		// width lets print paint every column.
		table.setSize(table.getColumnModel().getTotalColumnWidth(), table.getPreferredSize().height);
	}

	@Override
	public void print(PrintContext context) {
		Graphics2D g = context.getGraphics();
		int headerHeight = getVerticalRepeatingHeight();
		// The header is sized to its preferred size so it paints outside the scroll pane, as that
		// pane may have laid it out differently.
		table.getTableHeader().setSize(table.getTableHeader().getPreferredSize());
		table.getTableHeader().paint(g);
		// The body paints on a child graphics moved down by the header height; disposing it in
		// finally leaves the caller's graphics untouched.
		Graphics2D body = (Graphics2D) g.create();
		try {
			body.translate(0, headerHeight);
			table.paint(body);
		} finally {
			body.dispose();
		}
	}

	@Override
	public int[] getPreferredVerticalPageBreaks() {
		int[] breaks = new int[table.getRowCount()];
		for (int row = 0; row < breaks.length; row++) {
			// Candidates are each row's top edge, shifted by the header height to match the
			// printed layout, so a page never cuts through a row.
			breaks[row] = getVerticalRepeatingHeight() + table.getCellRect(row, 0, true).y;
		}
		return breaks;
	}

	@Override
	public int[] getPreferredHorizontalPageBreaks() {
		int[] breaks = new int[table.getColumnCount()];
		for (int column = 0; column < breaks.length; column++) {
			// Each column's left edge, taken from row 0, as a candidate page break.
			breaks[column] = table.getCellRect(0, column, true).x;
		}
		return breaks;
	}

	@Override
	public int getHorizontalRepeatingWidth() {
		// No column is repeated on every page; only the header rows repeat, through
		// getVerticalRepeatingHeight.
		return 0;
	}

	@Override
	public int getVerticalRepeatingHeight() {
		return table.getTableHeader().getPreferredSize().height;
	}

	private static String text(Object value) {
		if (value == null) {
			return "";
		}
		// Data values go through the display formatter, so locale-dependent formatting matches the
		// headline; other values use String.valueOf.
		return value instanceof Data ? DisplayDataFormatContextManager.toDisplayString((Data<?>) value) : String.valueOf(value);
	}

	/** The rows of the report; read-only. */
	private final class ReportTableModel extends AbstractTableModel implements com.calnolio.lisa.widgets.table.LNTableModel {

		private final List<com.calnolio.lisa.widgets.table.LNTableEditingCellHandler> editingCellHandlers = new ArrayList<>();

		@Override
		public int getColumnLabelRowCount() {
			// One label row, the header; there are no row label columns.
			return 1;
		}

		@Override
		public int getRowLabelColumnCount() {
			return 0;
		}

		@Override
		public Object getDataItem(int row, int column) {
			return getValueAt(row, column);
		}

		/** The report is not edited through the viewer. */
		@Override
		public void setDataItems(com.calnolio.lisa.widgets.table.DataItem[] items) {
			throw new UnsupportedOperationException("the report viewer is read-only");
		}

		@Override
		public Object getColumnLabel(int row, int column) {
			// Like getValueAt, this assumes a report is shown; the table asks only for columns
			// that getColumnCount reports, and that count is 0 without one.
			return report.getColumnHeaders().get(column);
		}

		@Override
		public Object getRowLabel(int row, int column) {
			return null;
		}

		@Override
		public void getSpanning(int row, int column, Dimension result) {
			result.setSize(1, 1);
		}

		@Override
		public com.calnolio.lisa.widgets.table.LNTableCellType getCellType(int row, int column) {
			return com.calnolio.lisa.widgets.table.LNTableCellType.STRING_CELL_TYPE;
		}

		@Override
		public ln.base_data.other.Symbol getSymbol(int row, int column) {
			// Bounds are checked here because callers outside the table may ask for any cell. A
			// missing or short row gives Symbol.NIL.
			SimpleTableReport.Cell cell = row < getRowCount() && column < report.getRows().get(row).getCells().size()
					? report.getRows().get(row).getCells().get(column) : null;
			return cell == null ? ln.base_data.other.Symbol.NIL : cell.getSymbol();
		}

		@Override
		public String getCellComment(int row, int column, boolean withLabels) {
			return null;
		}

		@org.jetbrains.annotations.NotNull
		@Override
		public Data getToolTip(int row, int column, boolean onLabelView) {
			return ln.base_data.text.Text.NIL;
		}

		@Override
		public boolean isBreakableAfterColumn(int column) {
			return true;
		}

		@Override
		public boolean isBreakableAfterRow(int row) {
			return true;
		}

		@Override
		public void localeChanged() {
			// Values are formatted on each render, so a data change is enough to show them in the
			// new locale.
			fireTableDataChanged();
		}

		@Override
		public void addTableEditingCellHandler(com.calnolio.lisa.widgets.table.LNTableEditingCellHandler handler) {
			editingCellHandlers.add(handler);
		}

		@Override
		public void removeTableEditingCellHandler(com.calnolio.lisa.widgets.table.LNTableEditingCellHandler handler) {
			editingCellHandlers.remove(handler);
		}

		@Override
		public int getRowCount() {
			return report == null ? 0 : report.getRowCount();
		}

		@Override
		public int getColumnCount() {
			return report == null ? 0 : report.getColumnHeaders().size();
		}

		@Override
		public String getColumnName(int column) {
			return text(report.getColumnHeaders().get(column));
		}

		@Override
		public Object getValueAt(int row, int column) {
			List<SimpleTableReport.Cell> cells = report.getRows().get(row).getCells();
			// Rows shorter than the header give null for the missing columns, and the renderer
			// shows these as empty.
			return column < cells.size() ? cells.get(column).getValue() : null;
		}
	}

	private final class CellRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			setForeground(null); // the renderer keeps a colour set before; start from the table's
			// The formatted text is passed on instead of the raw value, so Data values read as the
			// display formatter writes them.
			super.getTableCellRendererComponent(t, text(value), isSelected, hasFocus, row, column);
			SimpleTableReport.Cell cell = cellAt(row, column);
			setIcon(cell == null ? null : IconService.get().createIcon(cell.getSymbol()));
			// Decided on the raw value, so numbers are right-aligned even though they are shown as
			// text.
			setHorizontalAlignment(value instanceof Number ? RIGHT : LEFT);
			if (cellHandler != null) {
				// The handler works in report coordinates and with the report's row and column
				// keys. It starts from the alignment chosen above and may change it and the
				// foreground.
				int modelRow = t.convertRowIndexToModel(row);
				com.calnolio.lisa.widgets.table.LNCellFormat format = new com.calnolio.lisa.widgets.table.LNCellFormat(
						getHorizontalAlignment(), true);
				int modelColumn = t.convertColumnIndexToModel(column);
				cellHandler.enhanceFormat(modelRow, modelColumn, format, getRowKey(modelRow), getColumnKey(modelColumn).orElse(null));
				setHorizontalAlignment(format.getHorizontalAlignment());
				// A selected cell keeps the selection colour.
				if (format.getForeground() != null && !isSelected) {
					setForeground(format.getForeground());
				}
			}
			// Only an outside format model supplies row colours. The background is reset to the
			// table's when no colour is given, because the single renderer component keeps the
			// colour of the cell painted before.
			if (!isSelected && formatModel != defaultFormatModel) {
				com.calnolio.lisa.widgets.table.LNCellFormat rowFormat = formatModel.getRowCellFormat(t.convertRowIndexToModel(row));
				if (rowFormat != null && rowFormat.getBackground() != null && rowFormat.getBackground().getColor() != null) {
					setBackground(rowFormat.getBackground().getColor());
				} else {
					setBackground(t.getBackground());
				}
				if (rowFormat != null && rowFormat.getForeground() != null) {
					setForeground(rowFormat.getForeground());
				}
			}
			SimpleTableReport.Row reportRow = report == null ? null : report.getRows().get(t.convertRowIndexToModel(row));
			// Later steps override earlier foregrounds: the report's red or grey beats the
			// handler's and the row format's colour, and red wins when a row is both red and
			// faded.
			if (reportRow != null && !isSelected && (reportRow.isHighlightRed() || reportRow.isFaded())) {
				setForeground(reportRow.isHighlightRed() ? Color.RED : Color.GRAY);
			}
			if (cell != null && cell.isHyperlinkStyle() && !isSelected) {
				setForeground(Color.BLUE);
				// Rendered as HTML to underline it; "<" is escaped so cell text cannot be read as
				// markup.
				setText("<html><u>" + text(value).replace("<", "&lt;") + "</u></html>");
			}
			// a cell cut by its column shows its whole text as its tool tip
			setToolTipText(getPreferredSize().width > t.getColumnModel().getColumn(column).getWidth() ? text(value) : null);
			return this;
		}
	}
}
