/*
 * A Swing panel for editing a list of SQL queries, shown as a split pane with a query tree on the
 * left and a detail editor on the right. setSqlText parses text into SQLQueryNode objects and
 * loads them into a flat tree model: one root row with one leaf per query. getSqlText serializes
 * the model's current list back to text. Before the tree selection changes, the detail panel
 * writes its edits into the nodes it shows, and it then shows the newly focused node. Any model
 * change re-evaluates the sort button, which is enabled only while the panel is usable and holds
 * more than one query.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.ValidationException;
import com.calnolio.lisa.widgets.ColorFadingPanel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNAction;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNKeyStrokeManager;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.LNTableBackgroundPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.dialogs.LNOneInputDialogCreator;
import com.calnolio.lisa.widgets.dialogs.SortingDialogCreator;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.splitpane.LeftRightSplitPane;
import com.calnolio.lisa.widgets.table.SelectionVetoException;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.DefaultLNTreeTableControlModel;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModelEvent;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModelListener;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionEvent;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionListener;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.client.useraction.ClientUserAction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.tree.TreePath;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

/**
 * component for editing SQL queries
 */
class SqlQueryPanel extends LNPanel implements Usable {

    /**
     * Owning panel; supplies the JDBC configuration and the UI context for the actions, and takes
     * focus requests when validation fails.
     */
    private SummaJDBCConfigPanel host;
    private final UIContext uiContext;

    /**
     * a tree panel for the list of SQL queries
     */
    private QueryTreePanel queryTree; // aggregation

    /**
     * a detail panel for a single node/query
     */
    private SummaJDBCParserDetailPanel detailPanel; // aggregation

    /**
     * Built during field initialization with its own action, which buildToolbar later replaces.
     * Its enabled state is driven by modelListener and by QueryTreePanel.shouldSetUsable, not only
     * by setUsable.
     */
    private LNButton sortButton = LNButton.createToolbarButton(Symbol.SORT_16, new SortQueriesAction());

    /**
     * Read by modelListener, so the sort button stays disabled while the panel is unusable, even
     * after model changes.
     */
    private boolean usableFlag;

    /**
     * Registered on the tree model in buildLayout. On every model event it enables the sort button
     * only if the panel is usable and the model has at least two queries.
     */
    private LNTreeTableModelListener modelListener;

    /**
     * creates new instance.
     *
     * @param host the host panel
     * @param uiContext the context
     */
    SqlQueryPanel(SummaJDBCConfigPanel host, UIContext uiContext) {
        // Must be assigned before buildLayout runs, which registers it on the model. It
        // dereferences queryTree only when an event fires, and by then buildLayout has set
        // queryTree.
        modelListener = new LNTreeTableModelListener() {
            @Override
            public void modelChanged(LNTreeTableModelEvent event) {
                sortButton.setUsable(isUsable() && queryTree.getQueries().size() > 1);
            }
        };
        this.host = host;
        this.uiContext = uiContext;
        // Created before buildLayout, because buildLayout sets its minimum size and places it in
        // the split pane. showDetail(null) then starts the editor with no node selected.
        detailPanel = new SummaJDBCParserDetailPanel(this, uiContext);
        buildLayout();
        showDetail(null);
    }

    /**
     * gets the database configuration of the host
     * @return the database configuration
     */
    public JDBCDatabaseConfig getDatabaseConfig() {
        return host.getJdbcConfig();
    }

    /**
     * sets usable state
     * @param usable new usable state
     */
    public void setUsable(boolean usable) {
        // Only the flag and the two child panels are updated here. The sort button's state is
        // filtered separately through shouldSetUsable.
        usableFlag = usable;
        queryTree.setUsable(usable);
        detailPanel.setUsable(usable);
    }

    /**
     * gets usable state
     * @return usable state
     */
    public boolean isUsable() {
        return usableFlag;
    }

    /**
     * loads a list of SQL queries from text
     * @param sqlText imports SQL queries from text
     */
    void setSqlText(String sqlText) {
        // The parsed list is handed to the model as is and becomes its live backing list. The
        // previous selection position is kept when possible; see replaceQueries.
        List list = SQLQueryNode.fromString(sqlText);
        queryTree.replaceQueries(list);
    }

    /**
     * saves a list of SQL queries to a string
     * @return the SQL text
     */
    String getSqlText() {
        return SQLQueryNode.toString(queryTree.getQueries());
    }

    /**
     * checks that at least one query exists and that all queries are valid
     * @return true if all queries were validated positively
     */
    boolean validateQueries() {
        // Saves pending edits in the detail panel into their nodes first, so validation sees the
        // current editor contents rather than the last saved state.
        detailPanel.saveCurrentNodes();
        List<SQLQueryNode> list = queryTree.getQueries();
        // An empty list fails immediately: focus is moved to the tree table and an error dialog is
        // shown.
        if (list.isEmpty()) {
            host.requestFocus(queryTree.treeTable);
            LNOptionPane.showErrorMessage(getXWindow(), UIText.DE("SQL-Abfrage"), UIText.DE("Bitte legen Sie eine SQL-Abfrage an!"));
            return false;
        }
        // Stops at the first invalid query, in list order. It selects that query, switches the
        // detail panel to the tab named by the exception and shows its message. Later queries are
        // not checked.
        for (SQLQueryNode query : list) {
            try {
                query.validate();
            } catch (ValidationException ex) {
                queryTree.selectQuery(query);
                detailPanel.selectTab(ex.getTabID());
                LNOptionPane.showErrorMessage(getXWindow(), UIText.DE("SQL-Abfrage"), LNException.getMessageDataFrom(ex));
                return false;
            }
        }
        return true;
    }

    /**
     * checks whether any query uses the company variable
     * @return true if at least one query uses it
     */
    boolean hasDirtyQuery() {
        // Short-circuits on the first query whose usesCompanyVariable returns true. An empty list
        // yields false.
        for (SQLQueryNode query : queryTree.getQueries()){
            if (query.usesCompanyVariable()){
                return true;
            }
        }
        return false;
    }

    /**
     * builds the layout
     */
    private void buildLayout() {
        queryTree = new QueryTreePanel(new QuerySelectionHandler());
        queryTree.model.addTreeTableModelListener(modelListener);

        // A 10x10 minimum on both sides lets the split pane divider move almost to either edge.
        // The divider starts 200 pixels from the left.
        Dimension dimension = new Dimension(10, 10);
        queryTree.setMinimumSize(dimension);
        detailPanel.setMinimumSize(dimension);

        LeftRightSplitPane leftRightSplitPane = new LeftRightSplitPane();
        leftRightSplitPane.setLeftComponent(queryTree);
        leftRightSplitPane.setRightComponent(detailPanel);
        leftRightSplitPane.setHorizontalDividerLocation(200);

        VerticalFormFlowLayout.createEmbeddedDefault(this).addFillableRow(leftRightSplitPane);
    }

    /**
     * shows a detail, if applicable
     *
     * @param selection selected node
     */
    private void showDetail(Object selection) {
        detailPanel.setSelectedNode(selection);
    }

    /**
     * Called from the selection handler just before the selection changes, so edits go into the
     * node that is about to lose focus.
     */
    private void refreshDetail() {
        detailPanel.saveCurrentNodes();
    }

    /**
     * panel for selecting a query
     */
    private class QueryTreePanel extends FormPanel implements Usable.Callback {

        /**
         * Triggers the same new-query action as the folder context menu. It is also reachable
         * through the NEW accelerator registered in buildToolbar.
         */
        private LNHyperlink newQueryLink = new LNHyperlink(UIText.DE("Neue SQL-Abfrage anlegen"));
        private ColorFadingPanel toolbarPanel = new ColorFadingPanel(LookAndFeel.FORM_PANEL_BACKGROUND_COLOR);
        private LNTreeTable treeTable; // aggregation
        private QueryTreeModel model; // aggregation
        /**
         * Set only when a context menu is requested, not by the selection listener. The copy and
         * delete actions work on the node under the last context-menu request.
         */
        private Object selectedNode; // aggregation
        /**
         * The root row gets folderMenu (new, reorder); query rows get nodeMenu (copy, delete).
         */
        private UserActionList folderMenu = new UserActionList();
        private UserActionList nodeMenu = new UserActionList();

        /**
         * creates new instance
         *
         * @param listener the listener
         */
        private QueryTreePanel(LNTreeTableSelectionListener listener) {
            super(UIText.DE("SQL-Abfragen"), false);
            folderMenu.add(new NewQueryAction());
            folderMenu.add(new ReorderQueriesAction());
            nodeMenu.add(new CopyQueryAction());
            nodeMenu.addSeparator();
            nodeMenu.add(new DeleteQueryAction());

            model = new QueryTreeModel();
            treeTable = new LNTreeTable(model);
            // The root row is visible, so the folder menu can be opened on it even when the list
            // is empty.
            treeTable.setRootVisible(true);
            treeTable.setMinimumSize(new Dimension(0, 0));
            treeTable.setAddCPMenuItems(false);
            treeTable.setFormatModel(new NodeFormatModel());
            treeTable.setControlModel(new DefaultLNTreeTableControlModel() {
                @Override
                public UserActionList getUserActionList(LNTreeTableContext context) {
                    // When the context is not usable, no menu is offered. Otherwise the focused
                    // cell's node is stored and picks the menu: for example, a right-click on a
                    // query row returns nodeMenu, and one on the root returns folderMenu.
                    if (context.isUsable()) {
                        selectedNode = context.getSelection().getFocusedCell().getNode();
                        return (selectedNode instanceof SQLQueryNode) ? nodeMenu : folderMenu;
                    } else {
                        return UserActionList.EMPTY_USER_ACTION_LIST;
                    }
                }
            });
            treeTable.getSelectionModel().addSelectionListener(listener);
            treeTable.getSelectionModel().setSelectionPolicy(1);

            buildToolbar();
        }


        /**
         * Callback used when usable state is propagated to child widgets. Only the sort button is
         * filtered: with one query, a request to enable it returns false. Every other widget
         * receives renewedUsable unchanged.
         */
        public boolean shouldSetUsable(Usable object, boolean renewedUsable) {
            if (object == sortButton){
                return renewedUsable && getQueries().size() > 1;
            }
            return renewedUsable;
        }

        /**
         * Binds the NEW and SORT key strokes to the link and the sort button, using the same
         * action instances that handle their clicks.
         */
        private void buildToolbar() {
            NewQueryAction newQueryAction = new NewQueryAction();
            newQueryLink.addActionListener(newQueryAction);
            LNKeyStrokeManager.addKeyAccelerator(newQueryLink, LNKeyStroke.NEW, newQueryAction);

            SortQueriesAction sortQueriesAction = new SortQueriesAction();
            sortButton.setAction(sortQueriesAction);
            LNKeyStrokeManager.addKeyAccelerator(sortButton, LNKeyStroke.SORT, sortQueriesAction);

            // layout.
            toolbarPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.gray));
            // Toolbar order is the sort button, then the new-query link. The matte border draws
            // only a one-pixel gray line along the bottom.
            HorizontalFormFlowLayout layout = HorizontalFormFlowLayout.createEmbeddedDefault(toolbarPanel);
            layout.addColumn(sortButton);
            layout.addColumn(newQueryLink);

            LNTableBackgroundPanel centerPanel = new LNTableBackgroundPanel(new BorderLayout());
            centerPanel.setBorder(FormGap.DEFAULT_GAP.createEmptyBorder(false, true, true, true));
            centerPanel.add(treeTable);
            treeTable.setRenderOuterCellBorder(false);

            setMinimumSize(new Dimension(30, 30));
            // No-gap layout: the toolbar row sits directly above the tree, and the tree row fills
            // the remaining height.
            VerticalFormFlowLayout layoutOuterPanel = VerticalFormFlowLayout.createNoGap(this);
            layoutOuterPanel.addRow(toolbarPanel);
            layoutOuterPanel.addFillableRow(centerPanel);
        }

        /**
         * loads the given list of queries and keeps the selected position, if possible.
         *
         * @param list The list of SQLQueryNodes to be displayed
         */
        private void replaceQueries(List list) {
            // Remembers the focused query's position, not its identity. A focused root row, or no
            // focus, leaves index at -1, and no reselection happens.
            SQLQueryNode current = null;
            LNTreeTableCell cell = treeTable.getSelectionModel().getSelection().getFocusedCell();
            int index = -1;
            if (cell != null) {
                Object node = cell.getNode();
                if (node instanceof SQLQueryNode) {
                    current = (SQLQueryNode) node;
                    List<SQLQueryNode> listQueries = model.getQueries();
                    index = listQueries.indexOf(current);
                }
            }

            // Replacing the list fires a total reset, so the old nodes are gone from the tree
            // before the position is restored.
            model.setQueries(list);

            // If query 2 was focused and the new list has 5 entries, the query at position 2 of
            // the new list is selected. With only 2 entries, 2 < 2 fails and nothing is selected.
            if (current != null && index != -1 && index < list.size()) {
                Object nodeAfter = list.get(index);
                TreePath path = treeTable.getTreePath(nodeAfter);
                // The existing selection is cleared before the node at the same position is
                // selected.
                clearSelection();
                treeTable.getSelectionModel().setSelection(new LNTreeTableSelection(path, 0), true, false);
            }

        }

        /**
         * shows a dialog to sort the given list of queries
         *
         * @param elementList the list of queries in SQLQueryNode
         * @return the changed list of queries in SQLQueryNode
         */
        private List showSortDialog(List elementList) {
            // Alphabetical sorting is turned off in the dialog, so only the manual order the user
            // sets is returned.
            ResultMap result = new SortingDialogCreator.Builder().
                    setUiContext(host.getUIContext())
                    .setAlwaysAlphabeticallySortingAvailable(false).setElements(elementList)
                    .show();

            // Returns null on cancel. Otherwise it returns the reordered list stored under the key
            // "sortedChildren".
            if (result.wasDialogCanceled()) {
                return null;
            }
            return (List) result.get("sortedChildren");
        }

        /**
         * gets queries
         * @return list of queries
         */
        private List<SQLQueryNode> getQueries() {
            return model.getQueries();
        }

        /**
         * replaces the current selection by the given query
         *
         * @param query the SQL query to add to the selection
         */
        private void selectQuery(SQLQueryNode query) {
            // Selects column 0 of the query's row. The selection listener then saves the previous
            // node and shows this one.
            treeTable.getSelectionModel().setSelection(new LNTreeTableSelection(new LNTreeTableCell(treeTable.getTreePath(query), 0)), true, false);
        }

        /**
         * clears the selection
         */
        private void clearSelection() {
            treeTable.getSelectionModel().setSelection(LNTreeTableSelection.EMPTY, false, true);
        }
    }

    private static class QueryTreeModel extends AbstractLNTreeTableViewModel {
        /**
         * Shared by all model instances and compared by identity. Every node that is not this root
         * counts as a query leaf.
         */
        private final static FormatableNode rootNode = new FormatableNode() {
            @Override
            public int getRowFormatID() {
                return Resources.FORMAT_FOLDER_ROOT;
            }

            @NotNull
            @Override
            public Symbol getSymbol() {
                return Symbol.FOLDER_ROOT_16;
            }

            @Override
            public String toString() {
                return DisplayDataFormatContextManager.toDisplayString(UIText.DE("Alle SQL-Abfragen"));
            }
        };

        /**
         * With setQueries this becomes whatever list the caller passes, for example the list from
         * SQLQueryNode.fromString, so later add and remove calls change that caller's list.
         */
        private List<SQLQueryNode> queries = new ArrayList<SQLQueryNode>();

        public QueryTreeModel() {
            super(rootNode);
        }

        /**
         * Cells cannot be edited in place. Query data is changed only through the detail panel.
         */
        protected boolean setDataItem(Object node, int column, Object data) {
            throw new UnsupportedOperationException();
        }

        /**
         * The tree is exactly two levels deep, so any non-root node's parent is the root.
         */
        @Override
        public Object getParent(Object node) {
            if (node == rootNode) {
                return null;
            } else {
                return rootNode;
            }
        }

        /**
         * Only the root has children. Position pos is an index into queries and must lie in
         * 0..size-1.
         */
        @Override
        public Object getChild(Object parent, int pos) {
            if (parent == rootNode) {
                return queries.get(pos);
            } else {
                return null;
            }
        }

        @Override
        public int getChildCount(Object node) {
            if (node == rootNode) {
                return queries.size();
            } else {
                return 0;
            }
        }

        @Override
        public int getIndexOfChild(Object parent, Object child) {
            if (parent == rootNode) {
                return queries.indexOf(child);
            } else {
                return -1;
            }
        }

        @Override
        public boolean isLeaf(Object node) {
            return (node != rootNode);
        }

        /**
         * The single column shows the node itself. The format model renders it from getRowFormatID
         * and getSymbol, and from toString for the root.
         */
        @Override
        public Object getDataItem(Object node, int column) {
            return node;
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public int getColumnLabelRowCount() {
            // Zero label rows means no column header is shown.
            return 0;
        }

        @Override
        public Object getColumnLabel(int row, int column) {
            return null;
        }

        /**
         * Stores the given list without copying and fires a total reset, so the tree rebuilds
         * completely.
         */
        private void setQueries(List list) {
            queries = list;
            fireTreeTableTotalReset();
        }

        private List<SQLQueryNode> getQueries() {
            return queries;
        }

        private void addQuery(SQLQueryNode t) {
            queries.add(t);
            fireTreeTableTotalReset();
        }

        /**
         * Ignores anything that is not a query, such as the root row from a context menu. The list
         * is then left unchanged and no event fires.
         */
        private void removeQuery(Object selectedNode) {
            if (selectedNode instanceof SQLQueryNode) {
                queries.remove(selectedNode);
                fireTreeTableTotalReset();
            }
        }

        /**
         * The Integer entries are unboxed to int, so queries.remove picks the remove-by-index
         * overload. For example, row {2} with difference -1 moves the query at 2 to position 1.
         * Entries are handled one after another on the already-shifted list. No model event is
         * fired here.
         */
        void moveQueries(Integer[] row, int difference) {
            for (int index : row){
                SQLQueryNode node = queries.remove(index);
                queries.add(index + difference, node);
            }
        }
    }

    /**
     * handles selection changes for the query tree
     */
    private class QuerySelectionHandler implements LNTreeTableSelectionListener {

        /**
         * Saves the outgoing node's edits before the selection moves. It never vetoes the change.
         */
        public void selectionWillChange(LNTreeTableSelectionEvent lnTreeTableSelectionEvent) throws SelectionVetoException {
            refreshDetail();
        }

        /**
         * A selection with no focused cell passes null, which clears the detail panel.
         */
        public void selectionChanged(LNTreeTableSelectionEvent lnTreeTableSelectionEvent) {
            LNTreeTableSelection selection = lnTreeTableSelectionEvent.getNewSelection();
            LNTreeTableCell cell = selection.getFocusedCell();
            showDetail(cell == null ? null : cell.getNode());
        }
    }

    /**
     * Creates a new SQL query.
     */
    private class NewQueryAction extends ClientUserAction {

        /**
         * Creates a new instance of NewQueryAction, using the UIContext of the host panel.
         */
        private NewQueryAction() {
            // The NEW accelerator is set on the action itself. The folder menu entry and the
            // toolbar link each use their own instance.
            super(host.getUIContext(), UIText.DE("SQL-Abfrage"));
            setAccelerator(LNKeyStroke.NEW);
        }

        /**
         * A new query with default values is added to the treeModel of the queryTree and selected.
         */
        @Override
        protected void doExecute(ActionEvent actionEvent) {
            Name name = AbstractNewElementOKCancelDialogCreator.showDialogForNewName(getUIContext(), UIText.DE("SQL-Abfrage"));
            // A NIL name, as returned by the name dialog, creates nothing.
            if (!name.isNIL()) {
                SQLQueryNode node = new SQLQueryNode();
                node.setViewName(name.stringValue());
                // The view name is set before the defaults are applied.
                node.setDefaultValues();
                queryTree.model.addQuery(node);
                // After the total reset from addQuery, the new node is selected, so the detail
                // panel opens it at once.
                queryTree.selectQuery(node);
            }
        }
    }

    /**
     * sort queries by dialog
     */
    private class ReorderQueriesAction extends ClientUserAction {
        public ReorderQueriesAction() {
            super(host.getUIContext(), UIText.DE("Reihenfolge festlegen"), Symbol.SORT_16);
            setAccelerator(LNKeyStroke.SORT);
        }

        @Override
        protected void doExecute(ActionEvent actionEvent) {
            // The dialog works on a copy, so cancelling leaves the model's list as it was.
            List elementList = new ArrayList(queryTree.model.getQueries());
            List sorted = queryTree.showSortDialog(elementList);
            if (sorted == null) {
                return;
            }
            // The result is copied into a new ArrayList, so the model owns a list separate from
            // the one the dialog returned.
            List list = new ArrayList(sorted);
            queryTree.model.setQueries(list);
        }
    }

    /**
     * A CopyQueryAction copies the selected SQL query.
     */
    private class CopyQueryAction extends ClientUserAction {

        public CopyQueryAction() {
            super(host.getUIContext(), UIText.DE("Kopieren"), Symbol.COPY_16);
            setAccelerator(LNKeyStroke.COPY);
        }

        /**
         * Copies the query of the selected node. Shows an input dialog for the new name.
         */
        @Override
        protected void doExecute(ActionEvent actionEvent) {
            // Acts on the node from the last context-menu request. Returns quietly if that was the
            // root or nothing.
            if (!(queryTree.selectedNode instanceof SQLQueryNode)) {
                return;
            }

            LNOneInputDialogCreator.Result result = LNOneInputDialogCreator.showDialog(
                    getUIContext(),
                    UIText.DE("SQL-Abfrage kopieren"),
                    UIText.DE("Bitte geben Sie den Namen der neuen SQL-Abfrage an:"),
                    Text.NIL, -1, -1);

            // A cancelled dialog is turned into a null name, so cancelling and getting null back
            // from getString both stop the copy.
            String newName = result.wasDialogCanceled() ? null : result.getString();

            if (newName == null) {
                return;
            }

            SQLQueryNode q = (SQLQueryNode) queryTree.selectedNode;

            // The new node is built from the persistent form of the selected query, then renamed.
            // It is appended at the end of the list but not selected.
            SQLQueryNode node = new SQLQueryNode(q.toPersistent());
            node.setViewName(newName);
            queryTree.model.addQuery(node);
        }
    }

    /**
     * DeleteAction for an SQLQueryNode.
     */
    private class DeleteQueryAction extends ClientUserAction {

        public DeleteQueryAction() {
            super(host.getUIContext(), UIText.DE("Löschen"), Symbol.DELETE_16);
            setAccelerator(LNKeyStroke.DELETE_SELECTION);
        }

        /**
         * The selectedNode is deleted from the queryTree.
         */
        @Override
        protected void doExecute(ActionEvent actionEvent) {
            // Removes the last context-menu node. The root row is ignored by removeQuery.
            queryTree.model.removeQuery(queryTree.selectedNode);
        }
    }

    /**
     * shows Sorting dialog and saves queries
     */
    private class SortQueriesAction extends LNAction {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            // Works on a copy, so cancelling the dialog leaves the model untouched.
            List<SQLQueryNode> sqlQueryNodes = new ArrayList<SQLQueryNode>(queryTree.model.getQueries());
            ResultMap result = new SortingDialogCreator.Builder().setUiContext(uiContext)
                    .setAlwaysAlphabeticallySortingAvailable(false)
                    .setTitle(UIText.DE("SQL-Abfrage")).setElements(sqlQueryNodes).show();
            if (result.wasDialogCanceled()) {
                return;
            }
            // On OK, the copy is refilled with the dialog's order and becomes the model's list.
            // setQueries already fires a total reset, and the next line fires another.
            sqlQueryNodes.clear();
            sqlQueryNodes.addAll((Collection<SQLQueryNode>) result.get("sortedChildren"));
            queryTree.model.setQueries(sqlQueryNodes);
            queryTree.model.fireTreeTableTotalReset();
        }
    }
}
