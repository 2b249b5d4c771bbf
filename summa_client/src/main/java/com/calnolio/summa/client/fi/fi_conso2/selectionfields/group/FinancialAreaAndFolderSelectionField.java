/*
 * Checks a newly chosen node in a tree selection field against the rows already held in column 0
 * of a bound list editor model. `checkSelectedItemAvailable` skips the empty path and re-selection
 * of the current path, then hands the node and the node being replaced to a verifier. The verifier
 * chooses a check by node type. Accounting and consolidation areas are refused when a listed row
 * of the matching kind is one of their ancestors. Folders are also refused when an ancestor is
 * listed, and otherwise listed rows lying below the folder are overwritten or deleted. Until
 * `setListEditorModel` has been called, every path is accepted.
 */
package com.calnolio.summa.client.fi.fi_conso2.selectionfields.group;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.listeditor.ListEditorModel;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.DefaultConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationAreaTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds list-aware checks to the multi-root tree field. `checkSelectedItemAvailable` throws
 * `SelectionException` to refuse a path before it becomes the selection.
 */
public class FinancialAreaAndFolderSelectionField extends FinancialAreaSelectionField {
    /**
     * One verifier per field, so the list binding set through `setListEditorModel` lasts as long
     * as the field.
     */
    private final FolderSelectionVerifier selectionVerifier = new FolderSelectionVerifier();
    
    protected FinancialAreaAndFolderSelectionField(boolean forConsolidationArea) {
        super(forConsolidationArea);
    }
    
    /**
     * Hides the superclass factory of the same name so callers get this subclass. The argument
     * `false` selects the fake-root tree whose children are the configured roots.
     */
    public static FinancialAreaAndFolderSelectionField createForMultipleDataModelRoots() {
        return new FinancialAreaAndFolderSelectionField(false);
    }
    
    /**
     * Until this runs, `verifySelection` returns at once and no path is refused.
     */
    public void setListEditorModel(@NotNull ListEditorModel listEditorModel) {
        selectionVerifier.setListEditorModel(listEditorModel);
    }
    
    /**
     * The last node of the current selection is taken first so the list row holding it can be left
     * out of the checks, since the new choice replaces it.
     */
    public void checkSelectedItemAvailable(@NotNull TreeSelectionFieldTreePath selection) throws SelectionException {
        TreeSelectionFieldTreePath currentSelection = getSelection();
        // An empty current selection has a null tree path, so no old folder is excluded.
        ConsolidatableElementTreeDataNode oldSelectedFolder =
                currentSelection.getTreePath() != null ? (ConsolidatableElementTreeDataNode)currentSelection.getTreePath().getLastPathComponent() : null;
        
        // Identity comparison: handing in the very same path object needs no check.
        if (selection == currentSelection) {
            return;
        }
        
        // The empty path carries no node, so there is nothing to verify.
        if (selection.getTreePath() != null) {
            selectionVerifier.verifySelection(selection, oldSelectedFolder);
        }
    }
    
    /**
     * Re-reads the list model on every check, so rows added or removed since the last call are
     * seen.
     */
    private static class FolderSelectionVerifier {
        private ListEditorModel listEditorModel;
        
        public void setListEditorModel(@NotNull ListEditorModel listEditorModel) {
            this.listEditorModel = listEditorModel;
        }
        
        public void verifySelection(@NotNull TreeSelectionFieldTreePath selection, @Nullable ConsolidatableElementTreeDataNode oldSelectedFolder) throws SelectionException {
            if (listEditorModel == null) {
                return;
            }
            
            TreeDataNode node = (TreeDataNode)selection.getTreePath().getLastPathComponent();
            
            // Nodes of any other type pass unchecked. The two area branches only look at
            // ancestors, while the folder branch can also rewrite the list.
            if (node instanceof AccountingAreaTreeDataNode) {
                verifyAccountingAreaSelection(selection, oldSelectedFolder);
            } else if (node instanceof ConsolidationAreaTreeDataNode) {
                verifyConsolidationAreaSelection(selection, oldSelectedFolder);
            } else if (node instanceof DefaultConsolidatableElementTreeDataNode) {
                verifySelectedFolder(selection, oldSelectedFolder);
            }
        }
        
        /**
         * First refuses the nodes with object ID 1401 or 4601. Then it checks the selection
         * against the listed rows minus the old selection: it refuses the folder if one of its
         * ancestors is listed, and otherwise cleans up listed rows below it.
         */
        public void verifySelectedFolder(@NotNull TreeSelectionFieldTreePath selectedFolder, @Nullable ConsolidatableElementTreeDataNode oldSelectedFolder) throws SelectionException {
            TreeDataNode selectedFolderNode = (TreeDataNode)selectedFolder.getTreePath().getLastPathComponent();
            
            if (selectedFolderNode.getObjectID() == 1401L || selectedFolderNode.getObjectID() == 4601L) {
                throw new SelectionException(UIText.DE("Bitte wählen Sie einen Buchungskreis, einen Buchungskreis für Konsolidierungsbuchungen, einen Konsolidierungskreis oder einen Ordner!"));
            }
            
            // `getLegalEntities` builds a new list, so this removal leaves the model's rows
            // untouched. `remove` drops at most one equal entry.
            List<ConsolidatableElementTreeDataNode> details = getLegalEntities();
            details.remove(oldSelectedFolder);
            
            Map<ConsolidatableElementTreeDataNode, DefaultConsolidatableElementTreeDataNode> detailParentsMap  = parentMapOf(details);
            
            // With no other rows listed there is nothing to clash with. The ancestor check runs
            // first, so rows are only rewritten once the folder has been accepted.
            if (detailParentsMap.size() > 0) {
                rejectDescendantOfSelectedFolder(details, selectedFolder);
                
                removeRedundantSelections(detailParentsMap, selectedFolder);
            }
        }
        
        @NotNull
        private Map<ConsolidatableElementTreeDataNode, DefaultConsolidatableElementTreeDataNode> parentMapOf(@NotNull List<ConsolidatableElementTreeDataNode> details) {
            Map<ConsolidatableElementTreeDataNode, DefaultConsolidatableElementTreeDataNode> detailParentsMap = new HashMap<>();
            
            for (ConsolidatableElementTreeDataNode detail : details) {
                DefaultConsolidatableElementTreeDataNode parent = (DefaultConsolidatableElementTreeDataNode)detail.getParent();
                
                if (parent != null && (parent.getObjectID() == 1401L || parent.getObjectID() == 4601L)) { // remove parent root nodes
                    parent = null;
                }
                
                detailParentsMap.put(detail, parent);
            }
            
            return detailParentsMap;
        }
        
        @NotNull
        private Map<ConsolidatableElementTreeDataNode, DefaultConsolidatableElementTreeDataNode> grandParentMapOf(@NotNull Map<ConsolidatableElementTreeDataNode, DefaultConsolidatableElementTreeDataNode> detailParentsMap) {
            Map<ConsolidatableElementTreeDataNode, DefaultConsolidatableElementTreeDataNode> detailParentGrandParentsMap = new HashMap<>();
            
            for (ConsolidatableElementTreeDataNode detail : detailParentsMap.keySet()) {
                DefaultConsolidatableElementTreeDataNode parent = detailParentsMap.get(detail);
                
                if (parent != null && parent.getObjectID() != 1401L && parent.getObjectID() != 4601L) { // remove parent root nodes
                    TreeDataNode grandParent = parent.getParent();
                    
                    if (grandParent instanceof DefaultConsolidatableElementTreeDataNode) {
                        detailParentGrandParentsMap.put(detail, (DefaultConsolidatableElementTreeDataNode)grandParent);
                    }
                }
            }
            
            return detailParentGrandParentsMap;
        }
        
        /**
         * Walks from the selected folder's parent up to the top of the tree, with no stop at 1401
         * or 4601. It throws at the first ancestor that is itself a listed row, since that row
         * already covers the folder.
         */
        private void rejectDescendantOfSelectedFolder(@NotNull List<? extends TreeDataNode> details, @NotNull TreeSelectionFieldTreePath selectedFolder) throws SelectionException {
            boolean insideSelection = true;
            TreeDataNode currNode = (TreeDataNode)selectedFolder.getTreePath().getParentPath().getLastPathComponent();
            
            while (insideSelection) {
                if (details.contains(currNode)) {
                    throw new SelectionException(UIText.textDE("Der Ordner '%1' ist ein Unterordner des bereits gewählten Ordners '%2'!")
                            .param("%1", Text.safeValueOf(((TreeDataNode)selectedFolder.getTreePath().getLastPathComponent()).getName()))
                            .param("%2", Text.safeValueOf(currNode.getName())).build());
                }
                if (currNode.getParent() != null) {
                    currNode = currNode.getParent();
                } else {
                    insideSelection = false;
                }
            }
        }
        
        /**
         * Handles listed rows below the selected folder, one tree level per call. Rows whose
         * current ancestor equals the folder are overwritten or deleted, then the method recurses
         * on `grandParentMapOf`. Example: folder F not listed, rows X (child of F) and Y
         * (grandchild of F). The first call overwrites X's row with F; the second finds Y's
         * grandparent F and deletes Y's row.
         */
        private void removeRedundantSelections(@NotNull Map<ConsolidatableElementTreeDataNode, DefaultConsolidatableElementTreeDataNode> detailParentsMap, @NotNull TreeSelectionFieldTreePath selectedFolder) {
            // The flag starts set once the folder is already listed, so across all levels only the
            // first matching row is overwritten and later matching rows are deleted.
            TreeDataNode selectedFolderNode = (TreeDataNode)selectedFolder.getTreePath().getLastPathComponent();
            boolean firstSelectedFolder = getLegalEntities().contains(selectedFolderNode);
            
            // `HashMap` iteration order decides which of several matching rows at one level is
            // overwritten.
            for (ConsolidatableElementTreeDataNode detail : detailParentsMap.keySet()) {
                DefaultConsolidatableElementTreeDataNode parent = detailParentsMap.get(detail);
                
                if (parent != null && parent.equals(selectedFolderNode)) {
                    // Rows match by `equals` on column 0. `getRowCount` is read on every pass, so
                    // the loop bound follows the removals.
                    for (int i = 0; i < listEditorModel.getRowCount(); i++) {
                        if (detail.equals((ConsolidatableElementTreeDataNode)listEditorModel.getValue(i, 0))) {
                            if (!firstSelectedFolder) {
                                listEditorModel.setValue(i, 0, selectedFolderNode);
                                
                                firstSelectedFolder = true;
                            } else {
                                listEditorModel.removeRows(new ArrayList<>(Collections.singletonList(i)));
                            }
                        }
                    }
                    
                    // Shown once for each matching listed node, after its row has been changed.
                    LNOptionPane.showInformationMessage(UIController.getInstance().getCurrentUIContainer(),
                            UIText.DE("Redundante Auswahl"),
                            UIText.textDE("Der gewählte Ordner '%1' enthält das Element '%2'! Das Element '%2' wird aus der Liste entfernt. Alle Elemente des gewählten Ordners '%1' werden dem Audit Trail hinzugefügt.")
                                    .param("%1", Text.safeValueOf(selectedFolderNode.getName()))
                                    .param("%2", Text.safeValueOf(detail.getName())).build());
                }
            }
            
            // Ends the recursion once no entry has an ancestor left. `grandParentMapOf` omits
            // entries without a suitable grandparent, so the maps shrink level by level.
            if (!detailParentsMap.values().stream().anyMatch(Objects::nonNull)) {
                return;
            }
            
            removeRedundantSelections(grandParentMapOf(detailParentsMap), selectedFolder);
        }
        
        /**
         * Only listed nodes whose delegate class name contains "Accounting" count. The area is
         * refused when one of them is on its ancestor path.
         */
        private void verifyAccountingAreaSelection(@NotNull TreeSelectionFieldTreePath selectedFolder, @Nullable TreeDataNode oldSelectedFolder) throws SelectionException {
            List<ConsolidatableElementTreeDataNode> details =
                    getLegalEntities().stream()
                            .filter((detail) -> detail.getDelegateClass().contains("Accounting"))
                            .collect(Collectors.toList());
            
            details.remove(oldSelectedFolder);
            
            rejectElementInSelectedFolder(details, selectedFolder);
        }
        
        /**
         * Listed nodes whose delegate class name contains "Consolidation" or equals the group
         * folder class count. A listed group folder above the chosen consolidation area therefore
         * blocks it.
         */
        private void verifyConsolidationAreaSelection(@NotNull TreeSelectionFieldTreePath selectedFolder, @Nullable TreeDataNode oldSelectedFolder) throws SelectionException {
            List<ConsolidatableElementTreeDataNode> details =
                    getLegalEntities().stream()
                            .filter((detail) -> detail.getDelegateClass().contains("Consolidation") ||
                                    detail.getDelegateClass().equals("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroupFolder"))
                            .collect(Collectors.toList());
            
            details.remove(oldSelectedFolder);
            
            rejectElementInSelectedFolder(details, selectedFolder);
        }
        
        /**
         * Like `rejectDescendantOfSelectedFolder`, this walks upward from the selected node's
         * parent and throws at the first listed ancestor. It stops at a node whose parent has ID
         * 1401 or 4601. Example: path 1401 > G > A tests G, then ends because G's parent is 1401.
         */
        private void rejectElementInSelectedFolder(@NotNull List<? extends TreeDataNode> details, @NotNull TreeSelectionFieldTreePath selectedFolder) throws SelectionException {
            boolean insideSelection = true;
            TreeDataNode currNode = (ConsolidatableElementTreeDataNode)selectedFolder.getTreePath().getParentPath().getLastPathComponent();
            
            while (insideSelection) {
                if (details.contains(currNode)) {
                    throw new SelectionException(UIText.textDE("Das Element '%1' ist ein Element des bereits gewählten Ordners '%2'!")
                            .param("%1", Text.safeValueOf(selectedFolder.getTreePath().getLastPathComponent().toString()))
                            .param("%2", Text.safeValueOf(currNode.getName())).build());
                }
                
                TreeDataNode parent = currNode.getParent();
                if (parent == null || parent.getObjectID() == 1401L || parent.getObjectID() == 4601L) {
                    insideSelection = false;
                } else {
                    currNode = parent;
                }
            }
        }
        
        @NotNull
        public List<ConsolidatableElementTreeDataNode> getLegalEntities() {
            List<ConsolidatableElementTreeDataNode> entitiesOfListEditor = new ArrayList<>();
            
            for (int i = 0; i < listEditorModel.getRowCount(); i++) {
                entitiesOfListEditor.add((ConsolidatableElementTreeDataNode)listEditorModel.getValue(i, 0));
            }
            
            return entitiesOfListEditor;
        }
    }
}
