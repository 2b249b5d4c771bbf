package com.calnolio.lisa.widgets.treetable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreePath;

import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.print.PrintContext;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import ln.base_data.Data;
import ln.base_data.IconService;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.Nullable;

/**
 * A table whose rows are the nodes of a tree: the first column shows the tree with expand and
 * collapse handles, the other columns the values of each node. The model gives nodes and values,
 * the format model the look, the control model the popup menu and click handling.
 */
public class LNTreeTable extends LNPanel implements Usable, PrintableComponent, Expandable {

	private static final int INDENT = 16;
	private static final UIScaleContext NO_SCALING = new UIScaleContext(1.0);

	private LNTreeTableModel model;
	private LNTreeTableFormatModel formatModel = new NodeFormatModel();
	private LNTreeTableControlModel controlModel;
	private boolean actionsEnabled = true;
	private UIContext uiContext;
	private final LNTreeTableSelectionModel selectionModel = new LNTreeTableSelectionModel(this);
	private final Set<TreePath> expanded = new HashSet<>();
	private final List<TreePath> rows = new ArrayList<>();
	private final RowTableModel tableModel = new RowTableModel();
	private final JTable table = new JTable(tableModel) {
		@Override
		public javax.swing.table.TableCellEditor getCellEditor(int row, int column) {
			LNCellFormat format = formatModel.getCellFormat(rows.get(row).getLastPathComponent(), column, false);
			com.calnolio.lisa.widgets.table.LNCellEditor editor = format == null ? null : format.getCellEditor();
			return editor == null ? super.getCellEditor(row, column)
					: new com.calnolio.lisa.widgets.table.LNCellEditorTableAdapter(editor, format);
		}

		/** The renderer of the cell's format (e.g. check boxes) where it has one, but in the tree column; the tree's own otherwise. */
		@Override
		public javax.swing.table.TableCellRenderer getCellRenderer(int row, int column) {
			LNCellFormat format = column == 0 || formatModel == null ? null
					: formatModel.getCellFormat(rows.get(row).getLastPathComponent(), column, false);
			javax.swing.table.TableCellRenderer renderer = format == null ? null : format.getCellRenderer();
			return renderer != null ? renderer : super.getCellRenderer(row, column);
		}

		/** A header as high as its highest label, also where the first column's label has fewer lines than the others. */
		@Override
		protected javax.swing.table.JTableHeader createDefaultTableHeader() {
			return new javax.swing.table.JTableHeader(columnModel) {
				@Override
				public Dimension getPreferredSize() {
					Dimension size = super.getPreferredSize();
					for (int column = 0; column < getColumnModel().getColumnCount(); column++) {
						size.height = Math.max(size.height, getDefaultRenderer().getTableCellRendererComponent(getTable(),
								getColumnModel().getColumn(column).getHeaderValue(), false, false, -1, column).getPreferredSize().height);
					}
					return size;
				}
			};
		}

		/**
		 * With its columns fitted to their values, at least as wide as they are (not only Swing's default 450 px), so a tree table
		 * such as a user's Berechtigungen shows them whole where there is room.
		 */
		@Override
		public Dimension getPreferredScrollableViewportSize() {
			Dimension size = super.getPreferredScrollableViewportSize();
			int width = 0;
			for (int column = 0; column < getColumnCount(); column++) {
				width += getColumnModel().getColumn(column).getPreferredWidth();
			}
			return autoCalcPreferredColumnWidth ? new Dimension(Math.max(size.width, width), size.height) : size;
		}

		/**
		 * Narrower than the view, the table fills it; wider, it scrolls. A view shown only in part (in a tab wider than the
		 * window) isn't filled, so the columns keep their widths where they are seen.
		 */
		@Override
		public boolean getScrollableTracksViewportWidth() {
			return getParent() != null && getPreferredSize().width < getParent().getWidth()
					&& ((javax.swing.JComponent) getParent()).getVisibleRect().width >= getParent().getWidth();
		}

		/** The columns shown are the model's, also where it changed them without an event (e.g. an optional column shown again). */
		@Override
		protected void paintComponent(java.awt.Graphics g) {
			if (getColumnCount() != tableModel.getColumnCount()) {
				rebuild(true);
			}
			super.paintComponent(g);
		}
	};
	private final JScrollPane scrollPane = new JScrollPane(table);
	private boolean rootVisible = true;
	private boolean usable = true;
	private boolean addCPMenuItems = true;
	private boolean autoCalcPreferredColumnWidth;
	private boolean autoCalcOnlyExtend;
	/** The widths wait for the table to be shown, as it was not seen when its rows changed. */
	private boolean autoCalcPending;
	private boolean renderOuterCellBorder = true;
	private byte cachingMode;
	private boolean syncingSelection;
	private final LNTreeTableModelListener modelListener = this::modelChanged;

	public LNTreeTable() {
		super(new BorderLayout());
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		table.setFillsViewportHeight(true);
		table.setShowGrid(false);
		table.setDefaultRenderer(Object.class, new CellRenderer());
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setCellSelectionEnabled(true);
		table.getSelectionModel().addListSelectionListener(this::tableSelectionChanged);
		table.getColumnModel().getSelectionModel().addListSelectionListener(this::tableSelectionChanged);
		table.addMouseListener(new MouseHandler());
		table.addKeyListener(new KeyHandler());
		table.getColumnModel().addColumnModelListener(new javax.swing.event.TableColumnModelListener() {
			@Override
			public void columnAdded(javax.swing.event.TableColumnModelEvent e) {
			}

			@Override
			public void columnRemoved(javax.swing.event.TableColumnModelEvent e) {
			}

			@Override
			public void columnMoved(javax.swing.event.TableColumnModelEvent e) {
			}

			@Override
			public void columnMarginChanged(javax.swing.event.ChangeEvent e) {
				storeColumnWidths();
			}

			@Override
			public void columnSelectionChanged(ListSelectionEvent e) {
			}
		});
		selectionModel.setScrollRequest(this::scrollToFocusedCell);
		selectionModel.addSelectionListener(new LNTreeTableSelectionListener() {
			@Override
			public void selectionWillChange(LNTreeTableSelectionEvent event) {
			}

			@Override
			public void selectionChanged(LNTreeTableSelectionEvent event) {
				showSelection(event.getNewSelection());
			}
		});
		scrollPane.setBorder(null);
		add(scrollPane, BorderLayout.CENTER);
		addHierarchyListener(event -> {
			if ((event.getChangeFlags() & java.awt.event.HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing() && autoCalcPending) {
				autoCalcPending = false;
				calcPreferredColumnWidth();
			}
		});
	}

	public LNTreeTable(LNTreeTableModel model) {
		this(model, new NodeFormatModel(), null);
	}

	public LNTreeTable(LNTreeTableModel model, LNTreeTableFormatModel formatModel) {
		this(model, formatModel, null);
	}

	public LNTreeTable(LNTreeTableModel model, LNTreeTableFormatModel formatModel, LNTreeTableControlModel controlModel) {
		this();
		this.formatModel = formatModel == null ? new NodeFormatModel() : formatModel;
		this.controlModel = controlModel;
		setModel(model);
	}

	public LNTreeTableModel getModel() {
		return model;
	}

	/** Shows another model; expansion and selection start anew. */
	public void setModel(LNTreeTableModel model) {
		if (this.model != null) {
			this.model.removeTreeTableModelListener(modelListener);
		}
		this.model = model;
		expanded.clear();
		selectionModel.setSelection(LNTreeTableSelection.EMPTY, false, false);
		if (model != null) {
			model.addTreeTableModelListener(modelListener);
		}
		addRootPath();
		rebuild(true);
	}

	public LNTreeTableFormatModel getFormatModel() {
		return formatModel;
	}

	public void setFormatModel(LNTreeTableFormatModel formatModel) {
		this.formatModel = formatModel == null ? new NodeFormatModel() : formatModel;
		rebuild(true);
	}

	public LNTreeTableControlModel getControlModel() {
		return controlModel;
	}

	/** Whether the actions the control model offers may run; where not, its popup shows them disabled. */
	public void setActionsEnabled(boolean actionsEnabled) {
		this.actionsEnabled = actionsEnabled;
	}

	public void setControlModel(LNTreeTableControlModel controlModel) {
		this.controlModel = controlModel;
	}

	/** The UI context handed to the control model. */
	public void setUIContext(UIContext uiContext) {
		this.uiContext = uiContext;
	}

	/** The UI context set, else that of the UI container the table is shown in (null while it is shown in none). */
	public UIContext getUIContext() {
		UIContainer container = (UIContainer) SwingUtilities.getAncestorOfClass(UIContainer.class, this);
		return uiContext != null || container == null ? uiContext : container.getUIContext();
	}

	public LNTreeTableSelectionModel getSelectionModel() {
		return selectionModel;
	}

	public JScrollBar getVerticalScrollBar() {
		return scrollPane.getVerticalScrollBar();
	}

	public boolean isRootVisible() {
		return rootVisible;
	}

	public void setRootVisible(boolean rootVisible) {
		this.rootVisible = rootVisible;
		rebuild(false);
	}

	/** Whether the popup menu offers copying. */
	public void setAddCPMenuItems(boolean addCPMenuItems) {
		this.addCPMenuItems = addCPMenuItems;
	}

	public void setRenderOuterCellBorder(boolean renderOuterCellBorder) {
		this.renderOuterCellBorder = renderOuterCellBorder;
		table.setShowGrid(renderOuterCellBorder);
		repaint();
	}

	/** Values are read from the model when shown; the mode is kept for callers that ask. */
	public void setCachingMode(byte cachingMode) {
		this.cachingMode = cachingMode;
	}

	public byte getCachingMode() {
		return cachingMode;
	}

	/** Values are read from the model when shown, so there is nothing to fetch in advance. */
	public void ensureAllValuesFetched() {
		// the table drops its selection with the data; the selection model keeps it and shows it again below
		syncingSelection = true;
		try {
			tableModel.fireTableDataChanged();
		} finally {
			syncingSelection = false;
		}
		showSelection(selectionModel.getSelection());
	}

	/** Fits the column widths to their contents whenever the rows change. */
	public void setAutoCalcPreferredColumnWidth(boolean autoCalc) {
		this.autoCalcPreferredColumnWidth = autoCalc;
		if (autoCalc) {
			calcPreferredColumnWidth();
		}
	}

	/** Like setAutoCalcPreferredColumnWidth, but columns only grow. */
	public void setAutoCalcPreferredColumnWidthOnlyExtend(boolean onlyExtend) {
		this.autoCalcOnlyExtend = onlyExtend;
		setAutoCalcPreferredColumnWidth(true);
	}

	/** Widens (or narrows) each column to its widest shown value. */
	public void calcPreferredColumnWidth() {
		for (int column = 0; column < table.getColumnCount(); column++) {
			calcPreferredColumnWidth(column, autoCalcOnlyExtend);
		}
	}

	/**
	 * Sets the column's width to its widest shown value.
	 *
	 * @param onlyExtend whether the column only grows
	 */
	public void calcPreferredColumnWidth(int column, boolean onlyExtend) {
		if (column < 0 || column >= table.getColumnCount()) {
			return;
		}
		{
			int width = 30;
			for (int row = 0; row < table.getRowCount(); row++) {
				Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
				width = Math.max(width, c.getPreferredSize().width + 8);
			}
			TableColumn tableColumn = table.getColumnModel().getColumn(column);
			if (!onlyExtend || width > tableColumn.getPreferredWidth()) {
				tableColumn.setPreferredWidth(width);
			}
		}
	}

	/** The number of shown rows. */
	public int getRowCount() {
		return rows.size();
	}

	/** Adds the copy entry to the actions (for control models that build their own menu). */
	public void addCPMenuItems(UserActionList actions) {
		actions.addAll(withCopyItem(new UserActionList()));
	}

	/** The path from the root to the node, found through the model's parents. */
	public TreePath getTreePath(Object node) {
		List<Object> path = new ArrayList<>();
		for (Object n = node; n != null; n = model.getParent(n)) {
			path.add(0, n);
		}
		return new TreePath(path.toArray());
	}

	public boolean isExpanded(TreePath path) {
		return expanded.contains(path);
	}

	public void expand(TreePath path) {
		for (TreePath p = path; p != null; p = p.getParentPath()) {
			expanded.add(p);
		}
		rebuild(false);
	}

	public void collapse(TreePath path) {
		expanded.remove(path);
		rebuild(false);
	}

	public void expandAll() {
		expandPathes((m, s, p) -> LNTreeTableExpansionController.EXPAND);
	}

	/** Collapses all nodes below the root. */
	public void collapseAll() {
		expanded.clear();
		addRootPath();
		rebuild(false);
	}

	/** Walks the tree from the root and expands or collapses each node as the controller says. */
	public void expandPathes(LNTreeTableExpansionController controller) {
		TreePath rootPath = getRootPath();
		if (rootPath != null) {
			applyExpansion(controller, rootPath);
			rebuild(false);
		}
	}

	private void applyExpansion(LNTreeTableExpansionController controller, TreePath path) {
		Object node = path.getLastPathComponent();
		if (model.isLeaf(node)) {
			return;
		}
		byte mode = controller.getExpansionMode(model, selectionModel.getSelection(), path);
		switch (mode) {
			case LNTreeTableExpansionController.COLLAPSE:
				expanded.remove(path);
				return;
			case LNTreeTableExpansionController.COLLAPSE_ALL:
				expanded.removeIf(p -> path.isDescendant(p));
				return;
			case LNTreeTableExpansionController.EXPAND:
				expanded.add(path);
				break;
			default:
				break;
		}
		for (int i = 0; i < model.getChildCount(node); i++) {
			applyExpansion(controller, path.pathByAddingChild(model.getChild(node, i)));
		}
	}

	public TreePath[] getExpandedNodes() {
		return expanded.toArray(new TreePath[0]);
	}

	/** Expands exactly the given paths (and the root). */
	public void setExpandedNodes(TreePath[] paths) {
		expanded.clear();
		addRootPath();
		if (paths != null) {
			expanded.addAll(Arrays.asList(paths));
		}
		rebuild(false);
	}

	/** How many levels below the root are shown now. */
	@Override
	public int getFocusedLevel() {
		LNTreeTableCell focused = getSelectionModel().getSelection().getFocusedCell();
		return focused == null || focused.getTreePath() == null ? 1 : focused.getTreePath().getPathCount();
	}

	public int getDeepestShownLevel() {
		int deepest = 1;
		for (TreePath path : rows) {
			deepest = Math.max(deepest, path.getPathCount());
		}
		return deepest;
	}

	@Override
	public void setUsable(boolean usable) {
		this.usable = usable;
		repaint();
	}

	@Override
	public boolean isUsable() {
		return usable;
	}

	private void modelChanged(LNTreeTableModelEvent event) {
		switch (event.getType()) {
			case TOTAL_RESET:
				if (table.isEditing()) {
					table.getCellEditor().cancelCellEditing();
				}
				rebuild(true);
				LNTreeTableCell focused = selectionModel.getSelection().getFocusedCell();
				if (focused != null && focused.getTreePath() != null && !leadsToNode(focused.getTreePath())) {
					selectionModel.clearSelection();
				}
				break;
			case TABLE_COLUMN_WIDTH_CHANGED:
				applyColumnWidths();
				break;
			default:
				tableModel.fireTableRowsUpdated(0, Math.max(0, rows.size() - 1));
				break;
		}
	}

	/** The path of the model's root; null without a model or while its root is null (nothing loaded). */
	@Nullable
	private TreePath getRootPath() {
		return model == null || model.getRoot() == null ? null : new TreePath(model.getRoot());
	}

	private void addRootPath() {
		TreePath rootPath = getRootPath();
		if (rootPath != null) {
			expanded.add(rootPath);
		}
	}

	/**
	 * Lays out the shown rows anew from the tree and the expanded paths; with a structure change the
	 * columns are built anew too. Expanded paths and the selection are kept where they still lead
	 * to nodes.
	 */
	private void rebuild(boolean structureChanged) {
		rows.clear();
		TreePath rootPath = getRootPath();
		if (rootPath != null) {
			if (rootVisible) {
				rows.add(rootPath);
			}
			if (!rootVisible || expanded.contains(rootPath)) {
				addChildRows(rootPath);
			}
		}
		// the table drops its selection with the rows; the selection model keeps it and shows it again below
		boolean syncing = syncingSelection;
		syncingSelection = true;
		try {
			if (structureChanged) {
				tableModel.fireTableStructureChanged();
				applyColumnWidths();
				updateHeader();
			} else {
				tableModel.fireTableDataChanged();
			}
		} finally {
			syncingSelection = syncing;
		}
		// a row of a registered row format is as high as the format gives (e.g. a separator line's half-high row), where the
		// format model gives heights of its own: a plain NodeFormatModel's one height for every row keeps the table's
		for (int row = 0, count = ownRowHeights() ? rows.size() : 0; row < count; row++) {
			Object node = rows.get(row).getLastPathComponent();
			if (node instanceof FormatableNode && com.calnolio.lisa.util.Resources.getInstance().getRowFormat(((FormatableNode) node).getRowFormatID()) != null) {
				table.setRowHeight(row, Math.max(1, formatModel.getRowHeight(node, false, null)));
			}
		}
		// a table not seen asks its cells' renderers once it is shown, not while what they show may be half changed
		autoCalcPending = autoCalcPreferredColumnWidth && !isVisibleInItsParents();
		if (autoCalcPreferredColumnWidth && !autoCalcPending) {
			calcPreferredColumnWidth();
		}
		showSelection(selectionModel.getSelection());
	}

	/**
	 * Whether the table stands where it can be seen: in a panel that is placed (not e.g. the table of a category not
	 * chosen), each container visible (not a tab behind another or hidden).
	 */
	private boolean isVisibleInItsParents() {
		if (getParent() == null || getParent().getParent() == null) {
			return false;
		}
		for (Component component = this; component != null; component = component.getParent()) {
			if (!component.isVisible()) {
				return false;
			}
		}
		return true;
	}

	/** Whether the path still leads from the model's root through its children. */
	private boolean leadsToNode(TreePath path) {
		if (model == null || !path.getPathComponent(0).equals(model.getRoot())) {
			return false;
		}
		for (int i = 1; i < path.getPathCount(); i++) {
			if (model.getIndexOfChild(path.getPathComponent(i - 1), path.getPathComponent(i)) < 0) {
				return false;
			}
		}
		return true;
	}

	private void addChildRows(TreePath parentPath) {
		Object parent = parentPath.getLastPathComponent();
		int count = model.isLeaf(parent) ? 0 : model.getChildCount(parent);
		for (int i = 0; i < count; i++) {
			TreePath childPath = parentPath.pathByAddingChild(model.getChild(parent, i));
			rows.add(childPath);
			if (expanded.contains(childPath)) {
				addChildRows(childPath);
			}
		}
	}

	private void updateHeader() {
		boolean showHeader = model != null && model.getColumnLabelRowCount() > 0;
		scrollPane.setColumnHeaderView(showHeader ? table.getTableHeader() : null);
	}

	private void applyColumnWidths() {
		syncingSelection = true;
		try {
			for (int column = 0; column < table.getColumnCount(); column++) {
				// no narrower than its header's label, which stays readable
				TableColumn tableColumn = table.getColumnModel().getColumn(column);
				int label = table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false, false, -1,
						column).getPreferredSize().width;
				tableColumn.setPreferredWidth(Math.max(formatModel.getColumnWidth(column, NO_SCALING), label));
			}
		} finally {
			syncingSelection = false;
		}
	}

	/** Stores only the widths the user drags in the header, not those the table's layout gives its columns. */
	private void storeColumnWidths() {
		if (syncingSelection || model == null || table.getTableHeader().getResizingColumn() == null) {
			return;
		}
		List<ColumnWidthContainer> widths = new ArrayList<>();
		for (int column = 0; column < table.getColumnCount(); column++) {
			int width = table.getColumnModel().getColumn(column).getWidth();
			if (width != formatModel.getColumnWidth(column, NO_SCALING)) {
				widths.add(new ColumnWidthContainer(column, width));
			}
		}
		if (!widths.isEmpty()) {
			formatModel.setColumnWidth(widths.toArray(new ColumnWidthContainer[0]));
		}
	}

	/** The JTable selection follows the model's selection. */
	private void showSelection(LNTreeTableSelection selection) {
		syncingSelection = true;
		try {
			table.clearSelection();
			for (TreePathRange range : selection.getRanges()) {
				int row = rows.indexOf(range.getTreePath());
				if (row >= 0) {
					table.addRowSelectionInterval(row, row);
					int last = Math.min(range.getColumnRange().getLastColumn(), table.getColumnCount() - 1);
					if (range.getColumnRange().getFirstColumn() <= last) {
						table.addColumnSelectionInterval(range.getColumnRange().getFirstColumn(), last);
					}
				}
			}
		} finally {
			syncingSelection = false;
		}
		table.repaint();
	}

	/** A selection the user made in the JTable goes to the selection model (which may veto it). */
	private void tableSelectionChanged(ListSelectionEvent event) {
		if (syncingSelection || event.getValueIsAdjusting()) {
			return;
		}
		int[] selectedRows = table.getSelectedRows();
		int[] selectedColumns = table.getSelectedColumns();
		List<TreePathRange> ranges = new ArrayList<>();
		if (selectedColumns.length > 0) {
			ColumnRange columns = new ColumnRange(selectedColumns[0], selectedColumns[selectedColumns.length - 1]);
			for (int row : selectedRows) {
				ranges.add(new TreePathRange(rows.get(row), columns));
			}
		}
		int leadRow = table.getSelectionModel().getLeadSelectionIndex();
		int leadColumn = table.getColumnModel().getSelectionModel().getLeadSelectionIndex();
		LNTreeTableCell focused = leadRow >= 0 && leadRow < rows.size() && !ranges.isEmpty()
				? new LNTreeTableCell(rows.get(leadRow), Math.max(0, leadColumn)) : null;
		LNTreeTableSelection selection = ranges.isEmpty() ? LNTreeTableSelection.EMPTY
				: new LNTreeTableSelection(ranges.toArray(new TreePathRange[0]), focused, focused, focused);
		if (!selectionModel.setSelection(selection, false, true)) {
			showSelection(selectionModel.getSelection());
		}
	}

	private void scrollToFocusedCell(LNTreeTableSelection selection) {
		LNTreeTableCell focused = selection.getFocusedCell();
		if (focused != null && focused.getTreePath() != null) {
			TreePath parent = focused.getTreePath().getParentPath();
			if (parent != null && !rows.contains(focused.getTreePath())) {
				expand(parent);
			}
			int row = rows.indexOf(focused.getTreePath());
			if (row >= 0) {
				table.scrollRectToVisible(table.getCellRect(row, Math.max(0, focused.getColumn()), true));
			}
		}
	}

	private LNTreeTableCell cellAt(MouseEvent e) {
		int row = table.rowAtPoint(e.getPoint());
		int column = table.columnAtPoint(e.getPoint());
		return row < 0 || column < 0 ? null : new LNTreeTableCell(rows.get(row), column);
	}

	private LNTreeTableContext createContext(LNTreeTableCell cell) {
		return new LNTreeTableContext(this, selectionModel.getSelection(), cell, getUIContext());
	}

	/** Whether the point lies on the expand/collapse handle of the row. */
	private boolean onHandle(MouseEvent e, int row) {
		if (table.columnAtPoint(e.getPoint()) != 0) {
			return false;
		}
		int depth = depthOf(rows.get(row));
		int x = e.getX() - table.getCellRect(row, 0, false).x;
		return x >= depth * INDENT && x < (depth + 1) * INDENT;
	}

	private int depthOf(TreePath path) {
		return path.getPathCount() - (rootVisible ? 1 : 2);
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
			LNTreeTableCell cell = cellAt(e);
			if (cell == null || !SwingUtilities.isLeftMouseButton(e)) {
				return;
			}
			int row = table.rowAtPoint(e.getPoint());
			Object node = cell.getNode();
			if (e.getClickCount() == 1 && onHandle(e, row) && !model.isLeaf(node)) {
				toggle(cell.getTreePath());
				return;
			}
			if (controlModel != null) {
				int type = e.getClickCount() >= 2 ? LNTreeTableUserInteractionEvent.DOUBLE_CLICK : LNTreeTableUserInteractionEvent.SINGLE_CLICK;
				LNTreeTableUserInteractionEvent event = new LNTreeTableUserInteractionEvent(type, createContext(cell));
				controlModel.userInteracted(event);
				if (type == LNTreeTableUserInteractionEvent.SINGLE_CLICK && !event.isConsumed() && controlModel.isSingleClickInteractable(cell)) {
					controlModel.userInteracted(new LNTreeTableUserInteractionEvent(LNTreeTableUserInteractionEvent.SINGLE_CLICK_INTERACTION, createContext(cell)));
				}
				if (event.isConsumed()) {
					return;
				}
			}
			if (e.getClickCount() == 2 && !model.isLeaf(node)) {
				toggle(cell.getTreePath());
			}
		}

		private void toggle(TreePath path) {
			if (expanded.contains(path)) {
				collapse(path);
			} else {
				expand(path);
			}
		}

		private void maybeShowPopup(MouseEvent e) {
			if (!e.isPopupTrigger() || controlModel == null) {
				return;
			}
			LNTreeTableCell cell = cellAt(e);
			if (cell != null && !selectionModel.getSelection().isSelected(cell.getTreePath(), cell.getColumn())) {
				selectionModel.setSelection(new LNTreeTableSelection(cell.getTreePath(), cell.getColumn()), false, true);
			}
			UserActionList actions = controlModel.getUserActionList(createContext(cell));
			if (!actionsEnabled) {
				actions.applyToActions(action -> true, action -> action.setEnabled(false));
			}
			if (addCPMenuItems) {
				actions = withCopyItem(actions);
			}
			PopupManager.showPopup(actions, table, e.getX(), e.getY(), false);
		}
	}

	/**
	 * Runs the enabled action of the popup menu whose accelerator is the shortcut pressed (e.g. Delete) on the selection,
	 * as its menu entry on the focused cell would; other keys are left to the table.
	 */
	private final class KeyHandler extends java.awt.event.KeyAdapter {

		@Override
		public void keyPressed(java.awt.event.KeyEvent e) {
			int code = e.getKeyCode();
			boolean shortcut = code == java.awt.event.KeyEvent.VK_DELETE || code >= java.awt.event.KeyEvent.VK_F1 && code <= java.awt.event.KeyEvent.VK_F12
					|| (e.getModifiersEx() & (java.awt.event.InputEvent.CTRL_DOWN_MASK | java.awt.event.InputEvent.ALT_DOWN_MASK)) != 0
							&& code != java.awt.event.KeyEvent.VK_CONTROL && code != java.awt.event.KeyEvent.VK_ALT && code != java.awt.event.KeyEvent.VK_SHIFT;
			if (!shortcut || controlModel == null || !actionsEnabled || selectionModel.getSelection().getSelectedNodes().length == 0) {
				return;
			}
			javax.swing.KeyStroke stroke = javax.swing.KeyStroke.getKeyStrokeForEvent(e);
			controlModel.getUserActionList(createContext(selectionModel.getSelection().getFocusedCell())).applyToActions(action -> !e.isConsumed() && action.isEnabled()
					&& action.getAccelerator() != null && stroke.equals(action.getAccelerator().getKeyStroke()), action -> {
						e.consume();
						action.actionPerformed(new java.awt.event.ActionEvent(table, java.awt.event.ActionEvent.ACTION_PERFORMED, null));
					});
		}
	}

	/** Adds "copy" (the selected values as tab separated text) to the end of the actions. */
	private UserActionList withCopyItem(UserActionList actions) {
		UserActionList result = new UserActionList();
		result.addAll(actions);
		result.addSeparator();
		result.add(new com.calnolio.lisa.useraction.AbstractUserAction(uiContext, ln.base_data.i18n.UIText.DE("Kopieren")) {
			@Override
			protected void execute(java.awt.event.ActionEvent e) {
				table.getTransferHandler().exportToClipboard(table, java.awt.Toolkit.getDefaultToolkit().getSystemClipboard(),
						javax.swing.TransferHandler.COPY);
			}
		});
		return result;
	}

	static String toDisplayText(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Data) {
			return DisplayDataFormatContextManager.toDisplayString((Data<?>) value);
		}
		return String.valueOf(value);
	}

	private final class RowTableModel extends AbstractTableModel {

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public int getColumnCount() {
			return model == null ? 0 : model.getColumnCount();
		}

		@Override
		public String getColumnName(int column) {
			if (model == null || model.getColumnLabelRowCount() == 0) {
				return "";
			}
			StringBuilder label = new StringBuilder("<html>");
			// label rows are counted back from the lowest, -1, up to the highest; several rows stay one line each
			for (int row = -model.getColumnLabelRowCount(); row < 0; row++) {
				if (row > -model.getColumnLabelRowCount()) {
					label.append("<br>");
				}
				String line = toDisplayText(model.getColumnLabel(row, column)).replace("<", "&lt;");
				label.append(model.getColumnLabelRowCount() > 1 ? "<nobr>" + line + "</nobr>" : line);
			}
			return label.append("</html>").toString();
		}

		@Override
		public Object getValueAt(int row, int column) {
			return model.getDataItem(rows.get(row).getLastPathComponent(), column);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			if (!usable) {
				return false;
			}
			LNCellFormat format = formatModel.getCellFormat(rows.get(row).getLastPathComponent(), column, false);
			return format != null && format.isEditable();
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			model.setDataItems(new TreeDataItem[] { new TreeDataItem(rows.get(row).getLastPathComponent(), column, value) });
		}
	}

	private final class CellRenderer extends DefaultTableCellRenderer {

		private int indent;
		private Icon handle;

		@Override
		public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			setForeground(null); // the renderer keeps a colour set before; start from the table's
			TreePath path = rows.get(row);
			Object node = path.getLastPathComponent();
			LNCellFormat format = formatModel.getCellFormat(node, column, isSelected);
			com.calnolio.lisa.widgets.table.LNCellContentFormatter contentFormatter = column == 0 || format == null ? null
					: format.getCellContentFormatter();
			super.getTableCellRendererComponent(t, contentFormatter != null ? contentFormatter.toString(value) : toDisplayText(value),
					isSelected, hasFocus, row, column);
			LNCellFormat rowFormat = formatModel.getRowFormat(node, isSelected);
			if (rowFormat != null && rowFormat.getFont() != null) {
				setFont(rowFormat.getFont());
			}
			if (!isSelected) {
				setBackground(rowFormat != null && rowFormat.getBackground() != null ? rowFormat.getBackground().getColor() : t.getBackground());
				if (rowFormat != null && rowFormat.getForeground() != null) {
					setForeground(rowFormat.getForeground());
				}
			}
			setHorizontalAlignment(javax.swing.SwingConstants.LEADING); // the renderer keeps an alignment set before
			if (format != null) {
				setHorizontalAlignment(format.getHorizontalAlignment());
				if (format.getForeground() != null && !isSelected) {
					setForeground(format.getForeground());
				}
			}
			if (!usable && !isSelected) {
				setForeground(UIManager.getColor("Label.disabledForeground"));
			}
			LNTreeTableCell cell = new LNTreeTableCell(path, column);
			if (controlModel != null) {
				Data tip = controlModel.getToolTip(cell, true);
				setToolTipText(tip == null || tip.isNIL() ? null : toDisplayText(tip));
			}
			if (column == 0) {
				indent = depthOf(path) * INDENT;
				handle = model.isLeaf(node) ? null
						: UIManager.getIcon(expanded.contains(path) ? "Tree.expandedIcon" : "Tree.collapsedIcon");
				Symbol symbol = formatModel.getSymbol(node);
				setIcon(IconService.get().createIcon(symbol));
				setBorder(javax.swing.BorderFactory.createEmptyBorder(0, indent + INDENT, 0, 0));
			} else {
				handle = null;
				com.calnolio.lisa.widgets.table.LNCellImage image = contentFormatter != null ? contentFormatter.getImage(value) : null;
				setIcon(image != null ? image.getIcon() : null);
				setHorizontalTextPosition(contentFormatter instanceof com.calnolio.lisa.widgets.table.SparkLineCellContentFormatter
						&& ((com.calnolio.lisa.widgets.table.SparkLineCellContentFormatter) contentFormatter).isImageAfterText(value)
								? javax.swing.SwingConstants.LEADING : javax.swing.SwingConstants.TRAILING);
			}
			// the lines the row format draws above and below the row (e.g. a separator line's)
			for (int side : new int[] { javax.swing.SwingConstants.TOP, javax.swing.SwingConstants.BOTTOM }) {
				com.calnolio.lisa.widgets.table.LNCellBorderStyle line = rowFormat == null ? null : rowFormat.getBorderStyle(side);
				if (line != null && line.getColor() != null) {
					int top = side == javax.swing.SwingConstants.TOP ? line.getThickness() : 0;
					setBorder(javax.swing.BorderFactory.createCompoundBorder(
							javax.swing.BorderFactory.createMatteBorder(top, 0, line.getThickness() - top, 0, line.getColor()), getBorder()));
				}
			}
			return this;
		}

		@Override
		protected void paintComponent(java.awt.Graphics g) {
			super.paintComponent(g);
			if (handle != null) {
				handle.paintIcon(this, g, indent + (INDENT - handle.getIconWidth()) / 2, (getHeight() - handle.getIconHeight()) / 2);
			}
		}
	}

	/** As wide as the columns are laid out (the preferred size counts their preferred widths), the rows below the header. */
	@Override
	public Dimension getPrintSize() {
		int headerHeight = getVerticalRepeatingHeight();
		return new Dimension(table.getColumnModel().getTotalColumnWidth(), table.getPreferredSize().height + headerHeight);
	}

	@Override
	public void preparePrinting() {
		table.doLayout();
	}

	/** Draws the header (at the top) and the rows below it. */
	@Override
	public void print(PrintContext context) {
		Graphics2D g = context.getGraphics();
		int headerHeight = getVerticalRepeatingHeight();
		Dimension size = getPrintSize();
		if (headerHeight > 0) {
			table.getTableHeader().setSize(size.width, headerHeight);
			table.getTableHeader().paint(g);
		}
		Graphics2D body = (Graphics2D) g.create();
		try {
			body.translate(0, headerHeight);
			Rectangle area = context.getPrintArea();
			table.setSize(size.width, size.height - headerHeight);
			body.clipRect(area.x, area.y - headerHeight, area.width, area.height);
			table.paint(body);
		} finally {
			body.dispose();
		}
	}

	@Override
	public int[] getPreferredVerticalPageBreaks() {
		int header = getVerticalRepeatingHeight();
		int[] breaks = new int[table.getRowCount()];
		for (int row = 0; row < breaks.length; row++) {
			breaks[row] = header + table.getCellRect(row, 0, true).y;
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
		return 0;
	}

	@Override
	public int getVerticalRepeatingHeight() {
		return scrollPane.getColumnHeader() == null || scrollPane.getColumnHeader().getView() == null ? 0
				: table.getTableHeader().getPreferredSize().height;
	}

	private boolean ownRowHeights() {
		try {
			return formatModel.getClass().getMethod("getRowHeight", Object.class, boolean.class,
					com.calnolio.ui_scaling.dto.UIScaleContext.class).getDeclaringClass() != NodeFormatModel.class;
		} catch (NoSuchMethodException e) {
			return true;
		}
	}
}
