/*
 * Shows the translation string containers as a flat tree for the explorer. A fixed root node has
 * the containers listed by TranslationManager as its children, and every container is a leaf.
 * Column count, labels, cell values, column types and pasted clipboard data are delegated to
 * ColumnSettings, and any change it reports resets the whole tree table. Between sectionSelected
 * and sectionDeselected, a listener on the view config rebuilds the translation filter from
 * TranslationViewConfig or clears it. The table is then reset so it reads the containers again.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.shared.SourceCodeStringContainer;
import com.calnolio.adam.shared.TranslationFilterType;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.applicationframe.section.explorer.AbstractExplorerViewModel;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.treetable.TreeDataItem;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.viewconfig.TranslationViewConfig;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import ln.base_util.Util;

class TranslationExplorerViewModel extends AbstractExplorerViewModel {

    /**
     * Static, so every instance shares this root, and its own child methods give empty answers.
     * The view model's methods recognise it by identity (==) and supply its children from the
     * container list instead.
     */
    static final RowFormatNode rootNode = new RowFormatNode(null) {

        @Override
        public int getChildCount() {
            return 0;
        }

        @Override
        public Object getChild(int index) {
            return null;
        }

        @Override
        public int getIndexOfChild(Object child) {
            return 0;
        }

        @Override
        protected int doGetRowFormatID(List list) {
            return 0;
        }
    };

    /**
     * Settings providing the columns and their contents
     */
    private final ColumnSettings settings;

    /**
     * Config listener listening on changes in {@link TranslationViewConfig}
     */
    private PropertyChangeListener configListener = event -> {

        // Only changes to the translation view config property trigger a refresh, and other
        // properties on the facade are ignored.
        if (Util.equals("keyTranslationViewConfig", event.getPropertyName())) {
            refreshFromViewConfig();
        }
    };

    TranslationExplorerViewModel(ExplorerContext explorerContext, ColumnSettings settings) {
        super(rootNode, explorerContext);
        this.settings = settings;
        // Every change in the column settings triggers a full table reset, not a targeted update.
        settings.addChangeListener(this::fireTreeTableTotalReset);
    }

    @Override
    public void sectionSelected() {

        // The listener is removed again in sectionDeselected, so config changes made while the
        // section is hidden are not applied until the next selection.
        getContext().getAppFrameViewConfig().getPropertyChangeFacade().addPropertyChangeListener(
                "keyTranslationViewConfig", configListener);

        // Refreshes at once so the filter matches the current config even if it changed while the
        // section was deselected.
        refreshFromViewConfig();
    }

    @Override
    public void sectionDeselected() {
        getContext().getAppFrameViewConfig().getPropertyChangeFacade().removePropertyChangeListener(
                "keyTranslationViewConfig", configListener);
    }

    @Override
    public Object getParent(Object object) {

        // Every object other than the root is treated as a direct child of the root.
        if (object == rootNode) {
            return null;
        }

        return rootNode;
    }

    @Override
    public int getChildCount(Object parent) {

        if (parent == rootNode) {
            // The list is fetched from TranslationManager on each call, so the count always
            // follows its current containers.
            return getStringContainers().size();
        }

        return 0;
    }

    @Override
    public Object getChild(Object parent, int index) {

        if (parent == rootNode) {
            return getStringContainers().get(index);
        }

        return null;
    }

    @Override
    public boolean isLeaf(Object object) {
        // Containers have no children, and the root counts as a leaf when the manager has no
        // containers.
        return getChildCount(object) == 0;
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {

        if (parent == rootNode) {
            // List.indexOf yields -1 for an object that is not among the current containers.
            return getStringContainers().indexOf(child);
        }

        return -1;
    }

    @Override
    public Object getDataItem(Object object, int column) {

        // toStringContainer is a plain cast, so a null object returns null and falls through to
        // the column checks, while an object of another type, such as the root node, throws
        // ClassCastException.
        SourceCodeStringContainer container = toStringContainer(object);
        if (container != null) {
            return settings.getDataItem(container, column);
        } else if (column == 0) {
            return object;
        } else {
            return null;
        }
    }

    @Override
    protected boolean setDataItem(Object object, int columnNumber, Object value) {
        // Cells cannot be edited directly, and any attempt throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getColumnCount() {
        return settings.getColumnCount();
    }

    @Override
    public int getColumnLabelRowCount() {
        return settings.getColumnLabelRowCount();
    }

    @Override
    public Object getColumnLabel(int columnLabelRowIndex, int column) {
        return settings.getColumnLabel(columnLabelRowIndex, column);
    }

    @Override
    public int getColumnLabelSpanning(int row, int column) {
        return settings.getColumnLabelSpanning(row, column);
    }

    @Override
    public void setDataItems(TreeDataItem[] clipboardData) {
        // Pasted data is handled by ColumnSettings, which receives this model and the explorer
        // context.
        settings.setDataItems(this, clipboardData, getContext());
    }

    @Override
    public boolean sortChildren(Object parent) {
        return true;
    }

    @Override
    public LNTableCellType getCellType(Object dataExplorerObj, int column) {
        // A new cell type is made on each call, named from the column's type byte; type 2, for
        // example, gives "Byte 2".
        return new ByteColumnCellType(settings.getColumnType(column));
    }

    public ColumnSettings getColumnSettings() {
        return settings;
    }

    public void rebuildStructure() {
        fireTreeTableTotalReset();
    }

    void onStringContainerChanged(SourceCodeStringContainer container) {

        // Any container change resets the entire table, whichever container changed.
        fireTreeTableTotalReset();
    }

    List<SourceCodeStringContainer> getStringContainers() {
        return TranslationManager.getInstance().getContainers();
    }

    SourceCodeStringContainer toStringContainer(Object object) {
        return (SourceCodeStringContainer) object;
    }

    private void refreshFromViewConfig() {

        applyViewConfigFilters();
        fireTreeTableTotalReset();
    }

    private void applyViewConfigFilters() {

        // The app frame's view config must be a ClarkAppFrameViewConfig, otherwise the cast throws
        // ClassCastException.
        TranslationViewConfig tvc = ((ClarkAppFrameViewConfig) getContext().getAppFrameViewConfig())
                .getTranslationViewConfig();

        // The filter is cleared only when release keys, modules and help topic roots are all
        // empty, the character filter is off, and the type is ALL.
        if (!tvc.getFilterReleaseKeys().isEmpty()
                || !tvc.getFilterModules().isEmpty()
                || tvc.isCharacterStringFilterEnabled()
                || !tvc.getFilterHelpTopicRoots().isEmpty()
                || tvc.getFilterType() != TranslationFilterType.ALL) {

            // Empty criteria are passed as null rather than as empty lists; for example, no
            // release keys and two modules give a null key list and a copy of the two modules.
            List<String> filterReleaseKeyList = !tvc.getFilterReleaseKeys().isEmpty()
                    ? new ArrayList<>(tvc.getFilterReleaseKeys()) : null;

            List<String> filterModuleList = !tvc.getFilterModules().isEmpty()
                    ? new ArrayList<>(tvc.getFilterModules()) : null;

            List<Long> helpTopicRootList = !tvc.getFilterHelpTopicRoots().isEmpty()
                    ? new ArrayList<>(tvc.getFilterHelpTopicRoots()) : null;

            // The character string is used only while its filter is enabled, and a stored string
            // is ignored otherwise.
            String filterCharacters = tvc.isCharacterStringFilterEnabled() ? tvc.getFilterCharacterString() : null;
            // The type is passed on unchanged, which can be ALL when some other criterion makes a
            // filter necessary.
            TranslationFilterType filterType = tvc.getFilterType();

            TranslationFilter2 translationFilter2 = new TranslationFilter2(helpTopicRootList, filterReleaseKeyList,
                    filterModuleList, filterCharacters, filterType);

            TranslationManager.getInstance().setFilter(translationFilter2);
        } else {
            // Every criterion is neutral, so filtering is switched off instead of running an empty
            // filter.
            TranslationManager.getInstance().clearFilter();
        }
    }

    /**
     * Cell type for byte columns.
     */
    private static final class ByteColumnCellType extends LNTableCellType {

        ByteColumnCellType(byte columnType) {
            super("Byte " + columnType);
        }
    }
}
