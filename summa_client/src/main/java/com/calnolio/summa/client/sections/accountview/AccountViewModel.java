/*
 * Builds the three-column tree-table model behind the account view: a shared root node, one folder
 * per statistic book, general ledger or sub ledger position model, and under each folder its
 * accounts, or a single placeholder row when there are none. Selecting the section registers the
 * listeners, reloads the folders and rebuilds their children; deselecting it removes the listeners
 * again. Data model events reload the folder list, while account manager and view-config events
 * tell the folders that their account structure changed. General ledger folders cache a merged
 * child list, and other folders query their accounts on every call. One ColumnComparator instance
 * drives both the row sort order and the sort symbols in the headers.
 */
package com.calnolio.summa.client.sections.accountview;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.applicationframe.section.explorer.AbstractExplorerViewModel;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.FormattedObject;
import com.calnolio.lisa.widgets.table.LNCellImage;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceAccessFilteredDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.LedgerSaldoSwitchAccountTreeDataNode;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.Translatable;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.ArrayUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Represents the model for the account view.
 */
public class AccountViewModel extends AbstractExplorerViewModel {

    /**
     * Negative OID of the synthetic root; the navigation controller compares against it to keep
     * navigation to the root enabled.
     */
    public static final long ROOT_OID = -1;
    /**
     * Single shared root instance; getParent, getChild, getChildCount, getIndexOfChild and
     * sortChildren test it with ==, so callers must pass this exact object.
     */
    public static final TreeDataNode ROOT = new TreeDataNode(
            ROOT_OID,
            (NameData) SummaKeys.DPSectionParams.AccountViewDPSection.ROOT_NODE_NAME,
            null,
            URIPath.NIL
    );
    static {
        // Runs once when the class loads, so every model instance shares the same root formatting.
        ROOT.setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
        ROOT.setSymbol(Symbol.FOLDER_ROOT_16);
    }
    /**
     * Only reloadFolders refills this list, and it keeps the list instance; folder order follows
     * the order of the OIDs returned for the three model types.
     */
    private List<PositionFolderNode> folders = new ArrayList<>();
    /**
     * Read by ColumnLabel.getSymbol as well as by sorting, so a click on a header changes the
     * order and the shown arrow together.
     */
    private ColumnComparator comparator = new ColumnComparator();

    //Header
    private final FormattedObject accountColumnLabel = new ColumnLabel(0, UIText.DE("Konto"));
    /**
     * Column 1 shows the debit parent position, or the position of a plain account; column 2 shows
     * only the credit parent of switch nodes.
     */
    private final FormattedObject positionColumnLabel = new ColumnLabel(1, UIText.DE("Position/Saldowechsel +"));
    private final FormattedObject saldoColumnLabel = new ColumnLabel(2, UIText.DE("Saldowechsel -"));

    /**
     * Text rendered by every EmptyPlaceholderNode.
     */
    private static final UIText EMPTY_MESSAGE = UIText.DE("Keine Konten vorhanden");

    /**
     * Constructor.
     *
     * @param explorerContext the ExplorerContext that this model belongs to
     */
    public AccountViewModel(ExplorerContext explorerContext) {
        // The root is fixed here; the folders are only loaded on sectionSelected.
        super(ROOT, explorerContext);
    }

    @Override
    public void sectionSelected() {
        // Listeners go in first, then folders are reloaded, so events that arrive after selection
        // are not missed.
        registerListeners();
        reloadFolders();
        // Reused folders may still hold children cached before the section was deselected, when no
        // events arrived; this forces ledger folders to rebuild them before the full reset
        // repaints.
        for (PositionFolderNode folder : folders) { //notify changed structures
            folder.accountStructureChanged();
        }
        fireTreeTableTotalReset();
    }

    @Override
    public void sectionDeselected() {
        // While deselected nothing updates the cached ledger children; sectionSelected makes up
        // for this.
        unregisterListeners();
    }

    @Override
    public Object getParent(Object item) {
        // The root has no parent, and each folder hangs directly under the root.
        if (item == ROOT) return null;
        if (item instanceof PositionFolderNode) return ROOT;

        // A placeholder keeps a reference to the folder that created it.
        if (item instanceof EmptyPlaceholderNode) return ((EmptyPlaceholderNode) item).getParent();

        // A switch node or account maps back to the folder of its position model; findFolder
        // returns null if that model has no folder in the current list.
        if (item instanceof LedgerSaldoSwitchAccountTreeDataNode) {
            LedgerSaldoSwitchAccountTreeDataNode ledgerSwitch = (LedgerSaldoSwitchAccountTreeDataNode) item;
            return findFolder(ledgerSwitch.getPositionModelOID());
        }
        if (item instanceof AccountTreeDataNode) {
            AccountTreeDataNode tdn = (AccountTreeDataNode) item;
            return findFolder(tdn.getPositionModelOID());
        }
        // Any other type is rejected rather than given a parent.
        throw new ClassCastException("Could not get Parent from class: " + item.getClass().getName());
    }

    @Override
    public void setRoot(Object newRoot) {
        // An equal root skips super.setRoot entirely.
        if (Util.equals(getRoot(), newRoot)) return;
        super.setRoot(newRoot);
    }

    @Override
    public Object getChild(Object parent, int index) {
        // Index into the folder list; an out-of-range index throws from List.get.
        if (parent == ROOT) return folders.get(index);
        if (parent instanceof PositionFolderNode) {
            PositionFolderNode folderNode = (PositionFolderNode) parent;
            // Non-ledger folders build a fresh list on each call, so the index refers to the list
            // as it is at the moment of the call.
            return folderNode.getChildrenList().get(index);
        }
        throw new ClassCastException("Could not get Child from class: " + parent.getClass().getName());
    }

    @Override
    public int getChildCount(Object parent) {
        if (parent == ROOT) return folders.size();

        if (parent instanceof PositionFolderNode) {
            PositionFolderNode folderNode = (PositionFolderNode) parent;
            return folderNode.getChildrenList().size();
        }
        // Accounts, switch nodes and placeholders have no children, so they all report zero and
        // become leaves.
        return 0;
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        // indexOf uses equals, and folders are equal by position model OID.
        if (parent == ROOT) return folders.indexOf(child);
        if (parent instanceof PositionFolderNode) {
            PositionFolderNode folderNode = (PositionFolderNode) parent;
            // A placeholder is a new object on each getChildrenList call, so this lookup only
            // finds it through EmptyPlaceholderNode.equals, which compares the parent folder.
            return folderNode.getChildrenList().indexOf(child);
        }
        throw new ClassCastException("Could not get Child from class: " + parent.getClass().getName());
    }

    public boolean isLeaf(Object node) {
        // Folders always have at least one child (an account or the placeholder), so only rows
        // below folders are leaves.
        return getChildCount(node) == 0;
    }

    /**
     * Always refuses an edit, so no cell value changes.
     */
    protected boolean setDataItem(Object item, int column, Object value) {
        //this is not an editable tree
        return false;
    }

    /**
     * Returns the item itself for column 0, its debit parent position for column 1
     * and its credit parent position for column 2.
     *
     * @param item the Object to get the data Item from (e.g: Accounts)
     * @param columnIndex the column index in the table, starting by 0
     * @return the item, a Position Object or null, if the position does not exist
     */
    @Override
    public Object getDataItem(Object item, int columnIndex) {
        // For a plain account, column 1 looks up its parent position through StatisticsUtil. For a
        // folder or placeholder, columns 1 and 2 yield null.
        if (columnIndex == 0) {
            return item;
        }
        if (columnIndex == 1) {
            return getDebitParentOf(item);
        }
        if (columnIndex == 2) {
            return getCreditParentOf(item);
        }

        // Only columns 0 to 2 exist; any other index throws.
        throw new RuntimeException("Column " + columnIndex + " is out of range");
    }

    @Override
    public int getColumnCount() {
        // Must match the three labels, the three getDataItem cases and the comparator cases.
        return 3;
    }

    @Override
    public int getColumnLabelRowCount() {
        return 1;
    }

    /**
     * Return the formatted Header-names for the given column index.
     *
     * @param rowIndex is currently unused
     * @param columnIndex starts with 0
     * @return the Header-name for the column to render
     */
    @Override
    public Object getColumnLabel(int rowIndex, int columnIndex) {
        // Returns the same label objects each time, so their symbols always reflect the
        // comparator's current state.
        if (columnIndex == 0) return accountColumnLabel;
        if (columnIndex == 1) return positionColumnLabel;
        if (columnIndex == 2) return saldoColumnLabel;

        throw new RuntimeException("Column " + columnIndex + " is out of range");
    }

    @Override
    public boolean sortChildren(Object parentNode) {
        // False only for ROOT, so the folder level is treated differently from the rows inside
        // each folder.
        return parentNode != ROOT;
    }

    /**
     * A raw comparator shared across the whole table, used for every sorted level.
     */
    public Comparator getComparator() {
        return comparator;
    }

    /**
     * Choosing the current column again flips the direction, and choosing another column resets to
     * ascending; for example 1, 1, 0 gives column 1 ascending, then column 1 descending, then
     * column 0 ascending. A full reset follows so the rows and headers redraw.
     */
    public void setCompareColumn(int compareColumn) {
        comparator.setCompareColumn(compareColumn);
        fireTreeTableTotalReset();
    }

    /**
     * Returns the debit parent for the given Object.
     *
     * @param item the item to get the debit parent tdn
     * @return the debit parent tdn or null, if there is no debit parent
     */
    private static Object getDebitParentOf(Object item) {
        // A switch node carries its debit position itself; a plain account resolves it by model
        // OID and parent position OID.
        if (item instanceof LedgerSaldoSwitchAccountTreeDataNode) {
            LedgerSaldoSwitchAccountTreeDataNode ledgerSwitch = (LedgerSaldoSwitchAccountTreeDataNode) item;
            return ledgerSwitch.getDebitParentPosition();
        }
        if (item instanceof AccountTreeDataNode) {
            AccountTreeDataNode tdn = (AccountTreeDataNode) item;
            // The parent position is dereferenced without a check, so every plain account reaching
            // here needs one.
            AccountTreeDataNode.ParentPosition position = tdn.getParentPosition();
            return StatisticsUtil.getPosition(tdn.getPositionModelOID(), position.getPositionOID());
        }
        // Folders and placeholders get null, which renders as an empty cell and sorts as an empty
        // string.
        return null;
    }

    /**
     * Returns the credit parent for the given Object.
     *
     * @param item the item to get the credit parent tdn
     * @return the credit parent tdn or null, if there is no credit parent
     */
    private static Object getCreditParentOf(Object item) {
        // Only switch nodes have a credit side; everything else yields null.
        if (item instanceof LedgerSaldoSwitchAccountTreeDataNode) {
            LedgerSaldoSwitchAccountTreeDataNode ledgerSwitch = (LedgerSaldoSwitchAccountTreeDataNode) item;
            return ledgerSwitch.getCreditParentPosition();
        }
        return null;
    }

    /**
     * Builds the new folder list in model order and reuses existing folder objects by OID, so
     * ledger folders keep their cached children. Folders for models no longer returned are
     * dropped. A new folder becomes a LedgerSaldoFolderNode only for general ledger models.
     */
    private void reloadFolders() {
        long[] modelOIDs = getStatisticPositionModelOIDs();
        // The local list shadows the field, so findFolder below still searches the old folders;
        // that is how existing folders are reused.
        List<PositionFolderNode> folders = new ArrayList<>(modelOIDs.length);
        for (long modelOID : modelOIDs) {
            PositionFolderNode folder = findFolder(modelOID);
            if (folder == null) {
                if (isGeneralLedger(modelOID)) {
                    folder = new LedgerSaldoFolderNode(modelOID);
                } else {
                    folder = new PositionFolderNode(modelOID);
                }
            }
            folders.add(folder);
        }
        // The field's list is refilled in place rather than replaced.
        this.folders.clear();
        this.folders.addAll(folders);
    }

    /**
     * Only models that permit creating accounts are passed on; folders of other models keep their
     * cached children.
     */
    private void notifyAccountStructureChanged(long[] modelOIDs) {
        for (long modelOID : filterCreatableAccountOIDs(modelOIDs)) {
            PositionFolderNode folder = findFolder(modelOID);

            // OIDs without a folder in the current list are ignored.
            if (folder != null) folder.accountStructureChanged();
        }
    }

    /**
     * Defines which position models become folders, both here and in the property listener.
     */
    private long[] getStatisticPositionModelOIDs() {
        return StatisticsUtil.getAllPositionModelOIDs(
                StatisticsUtil.LedgerFinancialPositionModelType.STATISTIC_BOOK,
                StatisticsUtil.LedgerFinancialPositionModelType.GENERAL_LEDGER,
                StatisticsUtil.LedgerFinancialPositionModelType.SUB_LEDGER
        );
    }

    /**
     * Returns true, iff the position model with given OID has the type "General Ledger".
     *
     * @param positionModelOID the OID for the position model
     * @return true, iff the position model with given OID has the type "General Ledger"; false otherwise
     */
    private boolean isGeneralLedger(long positionModelOID) {
        FinancialPositionModelTreeDataNode fp =
                StatisticsUtil.getFinancialPositionModelNode(positionModelOID);
        // The result decides whether reloadFolders creates a merging ledger folder.
        return fp.getPositionModelType() == PositionModelType.General_Ledger;
    }

    /**
     * Four registrations; unregisterListeners must remove the same listener fields under the same
     * property names, or the model keeps receiving events.
     */
    private void registerListeners() {
        DataModelAccess.addDataModelListener(DataModelAccess.get(WorkspaceAccessFilteredDataModelGenerator.class),
                dataModelListener);
        AccountManager.getInstance().addListener(accountManagerListener);
        getContext().getAppFrameViewConfig().getPropertyChangeFacade().addPropertyChangeListener(
                "accountOverviewConsolidatable", propertyChangeListener);
        getContext().getAppFrameViewConfig().getPropertyChangeFacade().addPropertyChangeListener(
                "accountOverviewAccountShowType", propertyChangeListener);
    }

    /**
     * Mirrors registerListeners one for one.
     */
    private void unregisterListeners() {
        DataModelAccess.removeDataModelListener(
                DataModelAccess.get(WorkspaceAccessFilteredDataModelGenerator.class),
                dataModelListener
                );
        AccountManager.getInstance().removeListener(accountManagerListener);
        getContext().getAppFrameViewConfig().getPropertyChangeFacade().removePropertyChangeListener(
                "accountOverviewConsolidatable", propertyChangeListener);
        getContext().getAppFrameViewConfig().getPropertyChangeFacade().removePropertyChangeListener(
                "accountOverviewAccountShowType", propertyChangeListener);
    }

    /**
     * Finds the folder for the given positionModelNode-OID.
     *
     * @param positionModelOID the OID of the position model
     * @return the folder for the given position-model or null, if not found
     */
    private PositionFolderNode findFolder(long positionModelOID) {
        // Linear scan that returns the first folder with the OID, or null.
        for (PositionFolderNode node : folders) {
            if (node.getPositionModelOID() == positionModelOID) {
                return node;
            }
        }
        return null;
    }

    /**
     * Takes position model OIDs and returns those whose configuration permits creating accounts.
     *
     * @param accountOIDs an array of position model OIDs
     * @return an array of the position model OIDs that permit creating accounts
     */
    private long[] filterCreatableAccountOIDs(long[] accountOIDs) {
        // Grows the array by one for each accepted OID and keeps the input order; for example with
        // input {7, 8, 9}, where model 8 has no node, the result is {7, 9}.
        long[] returnArray = new long[0];

        for (long accountOID : accountOIDs) {
            FinancialPositionModelTreeDataNode fpNode = StatisticsUtil.getFinancialPositionModelNode(accountOID);
            if (fpNode != null &&
                    fpNode.getConfigContainer().isCreatableWorkspaceElementPermitted(CreatableWorkspaceElement.ACCOUNT)) {
                returnArray = ArrayUtil.addToArray(returnArray, accountOID);
            }
        }

        return returnArray;
    }

    /**
     * Either view setting changes which accounts getAccountList returns, so every qualifying
     * folder is told and the whole table resets.
     */
    private PropertyChangeListener propertyChangeListener = evt -> {
        if (evt.getPropertyName().equals("accountOverviewConsolidatable") ||
                evt.getPropertyName().equals("accountOverviewAccountShowType")) {
            notifyAccountStructureChanged(getStatisticPositionModelOIDs());
            fireTreeTableTotalReset();
        }
    };

    /**
     * Any data model event may add or remove position models, so the folder list itself is
     * rebuilt.
     */
    private DataModelListener dataModelListener = event -> {
        reloadFolders();
        fireTreeTableTotalReset();
    };

    /**
     * A data change only needs a repaint, while a structure change first rebuilds the ledger
     * folders of the given models.
     */
    private AccountManager.Listener accountManagerListener = new AccountManager.Listener() {
        @Override
        public void accountDataChanged(AccountTreeDataNode accountNode) {
            fireTreeTableTotalReset();
        }

        @Override
        public void accountStructureChanged(long[] positionModelNodes) {
            // Qualified so that the call reaches the outer model rather than this listener's own
            // method.
            AccountViewModel.this.notifyAccountStructureChanged(positionModelNodes);
            fireTreeTableTotalReset();
        }
    };

    /**
     * Contains all properties for the folders.
     */
    class PositionFolderNode implements FormatableNode, Translatable {

        /**
         * Sole identity key for equals and hashCode.
         */
        private final long positionModelOID;

        public PositionFolderNode(long positionModelOID) {
            this.positionModelOID = positionModelOID;
        }

        @Override
        public int getRowFormatID() {
            return Resources.FORMAT_FOLDER_1_BLUE;
        }

        @NotNull
        @Override
        public Symbol getSymbol() {
            return Symbol.FOLDER_ROOT_16;
        }

        public long getPositionModelOID() {
            return positionModelOID;
        }

        /**
         * Final so that subclasses vary only doGetChildrenList; an empty result becomes a
         * one-element list holding a new placeholder.
         */
        public final List getChildrenList() {
            List superList = doGetChildrenList();
            if (superList.isEmpty()) {
                //show a placeholder node when there are no accounts
                List<EmptyPlaceholderNode> placeholderList = new ArrayList<>(1);
                placeholderList.add(new EmptyPlaceholderNode(this));
                return placeholderList;
            }
            return superList;
        }

        /**
         * In the base folder the accounts are queried on each call, so nothing here can become
         * stale.
         */
        List doGetChildrenList() {
            return getAccountList();
        }

        @NotNull
        @Override
        public Data toData() {
            return toData(BaseLocaleManager.getDataFormatContext());
        }

        @NotNull
        public Data toData(@NotNull DataFormatContext dataFormatContext) {
            // The model name is translated per OID for the given format context before it is put
            // into the label.
            NameData model = StatisticsUtil.getPositionModelDataName(positionModelOID);
            ModelLocaleManager mlm = ModelLocaleManager.getInstance();
            NameData name = mlm.translate(positionModelOID, model, dataFormatContext);
            // Singular text only when there is exactly one account. The count comes from
            // getAccountList, not from the merged rows of a ledger folder.
            return (Data) UIText.iif(getAccountList().size() == 1).thenDE("%1 (%2 Konto)")
                    .otherwise("%1 (%2 Konten)")
                    .param("%1", name)
                    .param("%2", getAccountList().size()).build();
        }

        @Override
        public String toString() {
            // Column 0 sorting compares toString, so folders and accounts sort by their displayed
            // text.
            return DisplayDataFormatContextManager.toDisplayString((Supplier<Data>) this::toData);
        }

        /**
         * Intentionally empty; only LedgerSaldoFolderNode reacts to this.
         */
        public void accountStructureChanged() {
            //nothing cached here, the children are read on demand
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Uses instanceof, so a ledger folder and a plain folder with the same OID count as
            // equal.
            if (!(o instanceof PositionFolderNode)) return false;

            PositionFolderNode that = (PositionFolderNode) o;

            if (positionModelOID != that.positionModelOID) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Folds both halves of the long, consistent with the OID-only equals.
            return (int) (positionModelOID ^ (positionModelOID >>> 32));
        }

        /**
         * Show type read from the view config: 2 or 5 lists the accounts filtered by the
         * consolidatable node, 1 or 4 lists all accounts of the model, and any other value yields
         * no accounts, so the folder shows the placeholder.
         */
        protected List<AccountTreeDataNode> getAccountList() {
            ClarkAppFrameViewConfig viewConfig = (ClarkAppFrameViewConfig) getContext().getAppFrameViewConfig();
            byte viewType = viewConfig.getAccountOverviewAccountShowType();
            TreeDataNode consolidatable = viewConfig.getAccountOverviewConsolidatable();
            switch (viewType) {
                case 2:
                case 5:
                    //all with consolidatable
                    return AccountManager.getInstance().getAccounts(positionModelOID, consolidatable);
                case 1:
                case 4:
                    //all
                    return AccountManager.getInstance().getAccounts(positionModelOID);
                default:
                    return Collections.emptyList();
            }
        }
    }

    /**
     * A folder for general ledger position models that merges ledger saldo switch accounts.
     */
    private class LedgerSaldoFolderNode extends PositionFolderNode {

        /**
         * Cached rows: plain accounts and merged switch nodes, rebuilt only in the constructor and
         * in accountStructureChanged.
         */
        private final List<Object> children;

        private LedgerSaldoFolderNode(long positionModelOID) {
            super(positionModelOID);
            this.children = new ArrayList<>();
            // Runs during construction, so the outer model's context must already provide the view
            // config.
            rebuildChildren();
        }

        @Override
        public void accountStructureChanged() {
            rebuildChildren();
        }

        @Override
        public List doGetChildrenList() {
            return children;
        }

        /**
         * Clears the cache and walks the accounts in order. Plain accounts are appended as they
         * are, while switch accounts are wrapped in a switch node together with their saldo
         * position.
         */
        private void rebuildChildren() {
            List<AccountTreeDataNode> accountList = getAccountList();
            children.clear();
            for (AccountTreeDataNode tdn : accountList) {
                if (tdn.isAccountLedgerSaldoSwitchAccount() || tdn.isPositionLedgerSaldoSwitchAccount()) {

                    PositionTreeDataNode saldo = resolveSaldoPosition(tdn);
                    LedgerSaldoSwitchAccountTreeDataNode switchNode =
                            new LedgerSaldoSwitchAccountTreeDataNode(tdn, saldo);
                    // Presence is decided by the switch node's equals, so an account equal to an
                    // existing switch node adds no second row.
                    if (children.contains(switchNode)) {
                        int index = children.indexOf(switchNode);

                        LedgerSaldoSwitchAccountTreeDataNode readSwitchNode =
                                (LedgerSaldoSwitchAccountTreeDataNode) children.get(index);

                    } else {
                        children.add(switchNode);
                    }
                } else {
                    //not a ledger saldo, add normal
                    children.add(tdn);
                }
            }
        }

        /**
         * The debit flag is true if either the position switch or the account switch displays
         * debit; the position is then looked up by model OID and parent position OID.
         */
        private PositionTreeDataNode resolveSaldoPosition(AccountTreeDataNode tdn) {
            boolean displayDebit = (tdn.getPositionLedgerSaldoSwitch() != null &&
                            tdn.getPositionLedgerSaldoSwitch().isDisplayValueHolderValueTypeDebit()) ||
                    (tdn.getAccountLedgerSaldoSwitch() != null &&
                            tdn.getAccountLedgerSaldoSwitch().isDisplayValueHolderValueTypeDebit());
            if (displayDebit) {
                return StatisticsUtil.getPosition(tdn.getPositionModelOID(),
                        tdn.getParentPosition().getPositionOID());
            } else {
                //Credit
                return StatisticsUtil.getPosition(tdn.getPositionModelOID(),
                        tdn.getParentPosition().getPositionOID());
            }
        }
    }

    /**
     * A placeholder node, to be inserted into the table model, when tdns are empty.
     */
    private static class EmptyPlaceholderNode implements FormatableNode {
        /**
         * Drives equals, hashCode and getParent.
         */
        private PositionFolderNode parentFolder;

        public EmptyPlaceholderNode(PositionFolderNode parentFolder) {
            this.parentFolder = parentFolder;
        }

        @Override
        public int getRowFormatID() {
            // Red row with a delete symbol marks the empty folder.
            return Resources.FORMAT_CONTENT_RED;
        }

        @NotNull
        @Override
        public Symbol getSymbol() {
            return Symbol.DELETE_16;
        }

        @Override
        public String toString() {
            return DisplayDataFormatContextManager.toDisplayString((Data) EMPTY_MESSAGE);
        }

        @Override
        public boolean equals(Object o) {
            // Equal when the parent folders are equal, so fresh placeholder instances still match
            // in indexOf.
            if (!(o instanceof EmptyPlaceholderNode)) return false;

            EmptyPlaceholderNode that = (EmptyPlaceholderNode) o;
            return parentFolder.equals(that.getParent());

        }
        @Override
        public int hashCode() {
            // Matches equals by hashing the parent folder.
            return parentFolder != null ? parentFolder.hashCode() : 0;
        }

        public PositionFolderNode getParent() {
            return parentFolder;
        }

    }

    /**
     * Holds the data for columnHeader.
     */
    private class ColumnLabel implements FormattedObject {
        private int columnIndex;
        private UIText title;

        ColumnLabel(int columnIndex, @NotNull UIText title) {
            this.columnIndex = columnIndex;
            this.title = title;
        }

        @Override
        public String toString() {
            return DisplayDataFormatContextManager.toDisplayString((Data) title);
        }

        @NotNull
        public Symbol getSymbol() {
            // Only the active sort column shows an arrow, pointing Z to A when the order is
            // reversed.
            if (columnIndex == comparator.getCompareColumn()) {
                if (comparator.isRevertOrder()) {
                    return Symbol.SORT_Z_TO_A_16;
                } else {
                    return Symbol.SORT_A_TO_Z_16;
                }
            }

            // Inactive columns show no sort symbol.
            return Symbol.NIL;
        }

        public LNCellImage getImage() {
            // Headers carry no image.
            return null;
        }
    }

    /**
     * Static, so it can call the static parent lookups; it keeps no reference to the model.
     */
    private static class ColumnComparator implements Comparator {
        private int compareColumn = 0;
        private boolean revertOrder = false;

        /**
         * Compares the two given objects according to the current compare
         * column and order.
         */
        @Override
        public int compare(Object obj1, Object obj2) {
            // The same object compares equal without being resolved.
            if (obj1 == obj2) {
                return 0;
            }

            Object value1 = resolveCompareValue(obj1);
            Object value2 = resolveCompareValue(obj2);

            // Compares display strings through the locale manager, so column 1 and 2 values sort
            // by the text of their positions.
            int result = BaseLocaleManager.compareStrings(value1.toString(), value2.toString());
            // Negating the result gives descending order without a second comparator.
            return revertOrder ? -result : result;
        }

        public void setCompareColumn(int i) {
            if (compareColumn == i) {
                revertOrder = !revertOrder;
            } else {
                compareColumn = i;
                revertOrder = false;
            }
        }

        public int getCompareColumn() {
            return compareColumn;
        }

        public boolean isRevertOrder() {
            return revertOrder;
        }

        private Object resolveCompareValue(Object item) {
            Object retval;
            switch (compareColumn) {
                case 0: retval = item; break; //compare account name (toString of Node)
                case 1: retval = getDebitParentOf(item); break;
                case 2: retval = getCreditParentOf(item); break;
                default:
                    // Reachable only if compareColumn is set outside 0 to 2, since
                    // setCompareColumn does not check its argument.
                    throw new RuntimeException("Compare Column invalid: " + compareColumn);
            }

            // Null parents become an empty string, so toString in compare never meets null.
            return retval != null ? retval : "";
        }

    }

}
