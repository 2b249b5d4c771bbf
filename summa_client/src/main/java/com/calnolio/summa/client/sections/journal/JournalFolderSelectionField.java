/*
 * Lets a form field pick a journal folder from a popup tree. initSelectionField builds a journal
 * tree view model over a delegate that filters a booking tree down to journal-folder nodes. It
 * fixes the financial area and time level read from the panel model, roots the tree at the first
 * visible folder, and binds the chosen node to a panel model field. initSelectionField must run
 * before activate, deactivate or setSelectionValidator, because the tree model is set only there.
 * While active, the field listens to the shared journal manager and reloads the tree on every
 * journal change.
 */
package com.calnolio.summa.client.sections.journal;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.applicationframe.context.EDSContext;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionValidator;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.view.FilterTreeViewModel;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import javax.swing.tree.TreePath;

import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JournalFolderSelectionField extends TreeSelectionField implements JournalDataModelManager.Listener {

    private JournalTreeViewModel treeViewModel;
    private JournalTreeViewModelDelegate treeDelegate;

    public void initSelectionField(EDSContext context, PanelModel panelModel, String fieldName) {

        // Kept as a field because reload and isModelLoaded query the filtered tree directly rather
        // than through the view model.
        this.treeDelegate = new FolderTreeViewModel(context);

        treeViewModel = JournalTreeViewModel.create(new ExplorerSectionContext(context), treeDelegate);

        initViewModel(context, panelModel);

        setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController(
                "selectionFieldPopupSizeJournalFolder", getUIScaleContext()));
        DefaultTreeSelectionFieldModel fieldModel = new DefaultTreeSelectionFieldModel(treeViewModel,
                new NodeFormatModel(), treeViewModel, true);
        fieldModel.setObjectSelectionDelegate(panelModel, fieldName);
        setTreeSelectionFieldModel(fieldModel);
    }

    @Override
    public void activate() {
        super.activate();
        treeViewModel.activate();
        JournalDataModelManager.getInstance().addListener(this);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        treeViewModel.deactivate();
        JournalDataModelManager.getInstance().removeListener(this);
    }

    public boolean isModelLoaded() {
        return treeDelegate.isModelLoaded();
    }

    @Override
    public void journalChanged(@Nullable DataModelEvent event) {
        reload();
    }

    public void setSelectionValidator(TreeSelectionValidator validator) {
        // Both fields are set only by initSelectionField, so passing this guard also means the
        // field model below is the DefaultTreeSelectionFieldModel created there, which makes the
        // cast hold.
        if (!isInitialized()) {
            throw new IllegalStateException("Please call method 'initSelectionField' first!");
        }

        DefaultTreeSelectionFieldModel model = (DefaultTreeSelectionFieldModel) getTreeSelectionFieldModel();
        model.setSelectionValidator(validator);
    }

    private void initViewModel(final EDSContext context, final PanelModel panelModel) {

        // Area and time level are read once here and captured by the anonymous context, so later
        // changes to these panel model entries are not seen by the tree.
        final FinancialAreaTreeDataNode financialArea = (FinancialAreaTreeDataNode) panelModel
                .get("financialArea");
        final TimeLevelTreeDataNode timeLevel = (TimeLevelTreeDataNode) panelModel.get("timeLevel");

        treeViewModel.setSelectionContext(new JournalTreeViewModel.JournalSelectionContext() {

            @Override
            public FinancialAreaTreeDataNode getFinancialArea() {
                return financialArea;
            }

            @Override
            public TimeLevelTreeDataNode getTimeLevel() {
                return timeLevel;
            }

            @Override
            public boolean isProfitCenterSelected() {
                // True only for a non-null area whose delegate class equals one of three fixed
                // names; any other class, or a null area, yields false.
                return financialArea != null
                        && (financialArea
                                .getDelegateClass()
                                .equals("com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea")
                                || financialArea
                                        .getDelegateClass()
                                        .equals("com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea") || financialArea
                                .getDelegateClass()
                                .equals("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea"));
            }
        });
        // Placed after setSelectionContext so the first load happens with the area and time level
        // already set.
        reload();

        // The cast holds because treeDelegate is always a FolderTreeViewModel, which extends
        // BookingTreeViewModel.
        treeViewModel.setUserInteractionController(new NewDefaultBEPopupController(context, treeViewModel,
                (BookingTreeViewModel) treeDelegate));
    }

    private void reload() {
        treeViewModel.update();
        if (treeDelegate.isModelLoaded()) {
            // The shown root is the first filtered child of the delegate's root, so the folder
            // tree starts one level down. If the root has no journal-folder child, getChild throws
            // IndexOutOfBoundsException. Before the model is loaded, the root is left as it was.
            TreeDataNode rootNode = treeDelegate.getRoot();
            Object rootChild = treeDelegate.getChild(rootNode, 0);
            treeViewModel.setRoot(rootChild);
        }
    }

    private boolean isInitialized() {
        return treeViewModel != null && treeDelegate != null;
    }

    /**
     * Booking tree model that only shows journal folders.
     */
    private static class FolderTreeViewModel extends BookingTreeViewModel {

        /**
         * A node passes only when its delegate class equals the journal folder class name; the
         * cast assumes every child is a TreeDataNode.
         */
        private final FilterTreeViewModel.NodeFilter nodeFilter = new FilterTreeViewModel.NodeFilter() {
            public boolean isValidNode(Object object) {
                return Util.equals(((TreeDataNode) object).getDelegateClass(),
                        "com.calnolio.summa.database.model.businessevent.report.JournalFolder");
            }
        };

        private FolderTreeViewModel(EDSContext context) {
            super(context);
        }

        @Override
        public Object getChild(Object parent, int index) {
            // Maps a filtered index to the underlying child by counting only passing children.
            // Example: with raw children [folder A, booking, folder B], index 1 skips the booking
            // and returns folder B, while index 2 finds no match and throws.
            int realIndex = 0;
            int childCount = super.getChildCount(parent);
            for (int i = 0; i < childCount; i++) {
                Object child = super.getChild(parent, i);
                if (nodeFilter.isValidNode(child)) {
                    if (realIndex == index) {
                        return child;
                    } else {
                        realIndex++;
                    }
                }
            }
            throw new IndexOutOfBoundsException();
        }

        @Override
        public int getChildCount(Object parent) {
            // Each call scans every raw child, so all three overrides take time linear in the
            // unfiltered child count.
            int numberOfVisibleChildren = 0;
            int childCount = super.getChildCount(parent);
            for (int i = 0; i < childCount; i++) {
                Object child = super.getChild(parent, i);
                if (nodeFilter.isValidNode(child)) {
                    numberOfVisibleChildren++;
                }
            }
            return numberOfVisibleChildren;
        }

        @Override
        public int getIndexOfChild(Object parent, Object child) {
            // Inverse of getChild. With [folder A, booking, folder B], folder B yields 1, and the
            // booking yields -1 because it is filtered out.
            int realIndex = 0;
            int childCount = super.getChildCount(parent);
            for (int i = 0; i < childCount; i++) {
                Object currentChild = super.getChild(parent, i);
                if (nodeFilter.isValidNode(currentChild)) {
                    if (currentChild.equals(child)) {
                        return realIndex;
                    } else {
                        realIndex++;
                    }
                }
            }
            return -1;
        }
    }

    /**
     * Minimal context for a tree shown outside an explorer: it exposes the given context, reports
     * no current explorer node, and ignores root visibility, focus and node selection requests.
     */
    private class ExplorerSectionContext implements JournalTreeViewModel.SectionContext {

        private final EDSContext context;

        private ExplorerSectionContext(EDSContext context) {
            this.context = context;
        }

        @NotNull
        @Override
        public ExplorerContext getExplorerContext() {
            return context;
        }

        @Override
        public void setRootVisible(boolean visible) {
        }

        @Nullable
        @Override
        public Object getCurrentExplorerNode() {
            return null;
        }

        @Override
        public void requestFocusOnUpdate() {
        }

        @Override
        public void setCurrentExplorerNode(TreePath path, int row) {
        }
    }
}
