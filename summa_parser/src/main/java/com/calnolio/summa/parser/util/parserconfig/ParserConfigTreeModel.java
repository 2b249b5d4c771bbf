/*
 * Presents a parser configuration as a two-level tree for a single-column tree table: one shared
 * root whose children are the configuration's ParserCompanyConfig entries, each of which is a
 * leaf. The structure methods answer by comparing against the root by reference and delegating to
 * the current ParserConfig. Right-click actions come from getUserActionList: sorting on the root,
 * and activation, copy, delete and rename on a company node. Each action reads the focused node
 * from the tree table's selection, changes the config or the node, and fires a total reset.
 * setConfig swaps in a whole new configuration the same way.
 */
package com.calnolio.summa.parser.util.parserconfig;

import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNOneInputDialogCreator;
import com.calnolio.lisa.widgets.dialogs.SortingDialogCreator;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.useraction.ClientUserAction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

/**
 * Component Tree Model: Takes care of the semantic part of the parser config
 * tree, such as the column layout and structure of the tree.
 */
class ParserConfigTreeModel extends AbstractLNTreeTableViewModel {
    /**
     * Supplies the UI context for dialogs and actions, gates the actions through isUsable, and is
     * told to save or show details around copy and rename.
     */
    private ParserConfigPanel panel;
    private LNTreeTable treeTable;
    /**
     * Starts as an UnsupportedParserConfig, so the tree methods have a config to query before
     * setConfig is first called.
     */
    private ParserConfig config = new ParserConfig.UnsupportedParserConfig();

    private NodeFormatModel nodeFormat;

    /**
     * Static, so every instance of this model shares the same root object, and all tree methods
     * recognise it by identity (==).
     */
    private static RootNode rootNode = new RootNode();

    ParserConfigTreeModel(ParserConfigPanel panel) {
        // The root is passed up before any instance field is set, which works only because
        // rootNode is static.
        super(rootNode);

        nodeFormat = new NodeFormatModel();
        this.panel = panel;
        // The tree table is created and owned by this model and is reached from outside only
        // through getTreeTable.
        this.treeTable = new LNTreeTable(this, this.nodeFormat, this);
        treeTable.getSelectionModel().setSelectionPolicy(1);
        treeTable.setAddCPMenuItems(false);
    }

    //------------------------------------------------------------------
    // internal data access:

    @Override
    public Object getParent(Object node) {
        // With only two levels, any node that is not the root is treated as a company node, whose
        // parent is the root.
        if (node == rootNode) {
            return null;
        }
        return rootNode;
    }

    @Override
    public Object getChild(Object parent, int index) {
        // Indexes straight into the config's company list, so index 2 returns its third entry;
        // non-root nodes have no children.
        if (parent == rootNode) {
            return config.getCompanyConfig(index);
        }
        return null;
    }

    @Override
    public int getChildCount(Object parent) {
        if (parent == rootNode) {
            return config.getCompanyConfigCount();
        }
        return 0;
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (parent == rootNode) {
            // The child is cast to ParserCompanyConfig, because the root's children are only ever
            // company configs.
            return config.indexOfCompanyConfig((ParserCompanyConfig) child);
        }
        return 0;
    }

    @Override
    public boolean isLeaf(Object node) {
        // Company nodes always report zero children, so they are always leaves; the root is also a
        // leaf when the config has no company entries.
        return getChildCount(node) == 0;
    }


    /**
     * Just return node
     */
    @Override
    public Object getDataItem(Object node, int col) {
        // There is a single column, so col is ignored and the cell shows the node itself, for
        // example the label from RootNode.toString.
        return node;
    }

    @Override
    protected boolean setDataItem(Object node, int col, Object value) {
        // Cells are never edited in place; every change goes through the actions below.
        throw new UnsupportedOperationException();
    }

    //------------------------------------------------------------------
    // Column labels:

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public int getColumnLabelRowCount() {
        return 0;
    }

    @Override
    public Object getColumnLabel(int labelRow, int modelColumn) {
        return null;
    }

    @Override
    public UserActionList getUserActionList(LNTreeTableContext ctx) {
        // While the panel reports itself not usable, no context actions are offered at all.
        if (!panel.isUsable()) {
            return null;
        }
        Object node = ctx.getSelection().getFocusedCell().getNode();

        // Sorting is offered only for two or more entries, since ordering one entry or none
        // changes nothing.
        if (node == rootNode) {
            if (config.getCompanyConfigs().size() > 1) {
                UserActionList list = new UserActionList();
                list.add(new SortAction());
                return list;
            }
            else {
                return null;
            }
        }

        // Any node other than the root is a company node, read here from the tree table's own
        // selection model, just as the actions read it when they run.
        ParserCompanyConfig companyConfig = (ParserCompanyConfig) treeTable.getSelectionModel().getSelection().
                getFocusedCell().getNode();

        UserActionList list = new UserActionList();
        // The checkbox's initial tick mirrors the focused company's current activation flag.
        list.add(new ImportFlagAction(companyConfig.isActivated()));
        list.addSeparator();
        list.add(new CopyAction());
        list.add(new DeleteAction());
        list.addSeparator();
        list.add(new RenameAction());
        return list;
    }

    //------------------------------------------------------
    //          Modifying Methods:
    //------------------------------------------------------

    private class RenameAction extends ClientUserAction {
        private RenameAction() {
            super(panel.getUIContext(), UIText.DE("Umbenennen"));
            setAccelerator(LNKeyStroke.RENAME);
        }

        /**
         * The focused node is read again at execution time rather than kept from when the menu was
         * built.
         */
        protected void doExecute(ActionEvent e) {
            ParserCompanyConfig company = (ParserCompanyConfig) treeTable.getSelectionModel().getSelection().
                    getFocusedCell().getNode();

            LNOneInputDialogCreator.Result result = LNOneInputDialogCreator.showDialog(getUIContext(),
                    UIText.DE("Buchungskreis umbenennen"), UIText.DE("Bitte geben Sie einen neuen Namen ein:"),
                    Text.safeValueOf(company.getName()), -1, -1);
            // Cancelling is mapped to null, so the single null check below also covers a cancelled
            // dialog and leaves the name unchanged.
            String name = !result.wasDialogCanceled() ? result.getString() : null;

            if (name == null) {
                return;
            }
            company.setName(name);
            // The details view is refreshed for the renamed entry, then the total reset redraws
            // the tree.
            panel.showDetails();
            fireTreeTableTotalReset();
        }
    }

    private class ImportFlagAction extends ClientUserAction {
        private ImportFlagAction(boolean selected) {
            super(panel.getUIContext(), UIText.DE("Beim Datenimport anzeigen"));
            setCheckBox(true);
            setSelected(selected);
        }

        protected void doExecute(ActionEvent e) {
            ParserCompanyConfig company = (ParserCompanyConfig) treeTable.getSelectionModel().getSelection().
                    getFocusedCell().getNode();
            // Flips the stored flag each time instead of reading the checkbox state, so each run
            // toggles activation once.
            company.setActivated(!company.isActivated());
            fireTreeTableTotalReset();
        }
    }

    private class CopyAction extends ClientUserAction {
        private CopyAction() {
            super(panel.getUIContext(), UIText.DE("Kopieren"), Symbol.COPY_16);
            setAccelerator(LNKeyStroke.COPY);
        }

        protected void doExecute(ActionEvent e) {
            LNOneInputDialogCreator.Result result = LNOneInputDialogCreator.showDialog(getUIContext(),
                    UIText.DE("Buchungskreis kopieren"),
                    UIText.DE("Bitte geben Sie den Namen des neuen Buchungskreises an:"),
                    Text.NIL, -1, -1);
            String name = !result.wasDialogCanceled() ? result.getString() : null;
            if (name == null) {
                return;
            }

            // Details are saved before the source node is read, so the copy is made from the state
            // after saveDetails.
            panel.saveDetails();
            ParserCompanyConfig source = (ParserCompanyConfig) treeTable.getSelectionModel().getSelection().
                    getFocusedCell().getNode();

            // The config builds the new entry from the source under the entered name; where it
            // lands in the list is decided there.
            config.addRenamedCompanyConfig(source, name);
            fireTreeTableTotalReset();
        }
    }

    private class DeleteAction extends ClientUserAction {
        private DeleteAction() {
            super(panel.getUIContext(), UIText.DE("Löschen"), Symbol.DELETE_16);
            setAccelerator(LNKeyStroke.DELETE_SELECTION);
        }

        protected void doExecute(ActionEvent e) {
            ParserCompanyConfig toDelete = (ParserCompanyConfig) treeTable.getSelectionModel().getSelection().
                    getFocusedCell().getNode();

            // Nothing is removed unless the user confirms; answering no returns with the config
            // untouched.
            if (!LNOptionPane.showYesNoDialog(treeTable.getXWindow(), UIText.DE("Buchungskreis löschen"),
                    UIText.textDE("Möchten Sie die Konfiguration des Buchungskreises '%1' wirklich löschen?").
                    param("%1", Name.safeValueOf(toDelete.getName())).build())) {
                return;
            }

            // Removing shifts the indices of the following entries, so the whole tree is reset
            // rather than patched.
            config.removeCompanyConfig(toDelete);
            fireTreeTableTotalReset();
        }
    }

    private class SortAction extends ClientUserAction {
        private SortAction() {
            super(panel.getUIContext(), UIText.DE("Sortieren"));
        }

        protected void doExecute(ActionEvent e) {
            // The dialog works on a copy, so a cancelled sort leaves the config's order untouched.
            List<ParserCompanyConfig> toSort = new ArrayList<>(config.getCompanyConfigs());

            ResultMap resultMap = new SortingDialogCreator.Builder().
                    setUiContext(panel.getUIContext()).setAlwaysAlphabeticallySortingAvailable(false)
                    .setTitle(UIText.DE("Buchungskreise")).setElements(toSort).show();

            if (resultMap.wasDialogCanceled()) {
                return;
            }
            toSort.clear();
            // The dialog returns its new order under the key "sortedChildren"; the cast assumes it
            // holds only ParserCompanyConfig entries.
            toSort.addAll((Collection<ParserCompanyConfig>) resultMap.get("sortedChildren"));
            // The whole list is replaced at once in the order chosen in the dialog.
            config.setCompanyConfigs(toSort);
            fireTreeTableTotalReset();
        }
    }

    //------------------------------------------------------------------
    // Access from outside

    void setConfig(ParserConfig config) {
        // Swapping the config replaces every child at once, so only a total reset keeps the table
        // consistent.
        this.config = config;
        fireTreeTableTotalReset();
    }

    ParserConfig getConfig() {
        return config;
    }

    LNTreeTable getTreeTable() {
        return treeTable;
    }

    //------------------------------------------------------------------
    // Helper class: represents root node of this tree model

    private static class RootNode implements FormatableNode {
        @Override
        public @NotNull Symbol getSymbol() {
            return Symbol.FOLDER_ROOT_16;
        }

        @Override
        public int getRowFormatID() {
            return Resources.FORMAT_FOLDER_ROOT;
        }

        @Override
        public String toString() {
            return DisplayDataFormatContextManager.toDisplayString(UIText.DE("Alle Buchungskreise"));
        }
    }
}
