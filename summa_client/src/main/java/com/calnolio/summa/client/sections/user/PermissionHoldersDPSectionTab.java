/*
 * A detail-panel tab that edits one list of permission holders on the section model. In CHILDREN
 * mode it edits the key childPermissionHolders and offers users or groups; in PARENTS mode it
 * edits parentPermissionHolders and offers only groups. initDPSection must run before activate,
 * because it captures the section model and creates the list model that activate refreshes. In
 * user mode every model change asks the server for a recomputed permission store.
 */
package com.calnolio.summa.client.sections.user;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.permission.PermissionStore;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.user.UserSelectionField;
import com.calnolio.sarah.client.user.UserSelectionFieldConfig;
import com.calnolio.sarah.client.view.AbstractExplorerNodeDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;
import com.calnolio.user.shared.permission.UserPermissionStore;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Tab listing the permission holders to which a user group transfers its permissions,
 * or from which a user or user group receives permissions.
 */
public class PermissionHoldersDPSectionTab extends DPSectionTab {

    enum HolderType{
        CHILDREN,
        PARENTS
    }

    private final HolderType holderType;
    /**
     * Selects the column label and cell type, and decides whether model changes trigger a
     * server-side permission refresh.
     */
    private final boolean userMode;
    private final String permissionHoldersKey;
    private final UserSelectionFieldConfig selectionConfig;

    private final LNLabel descriptionLabel = LNLabel.createEmptyText();
    private final UserSelectionField holderSelectionField = new UserSelectionField();
    /**
     * Null until initDPSection runs; the inner list model reads it in its constructor.
     */
    private AbstractExplorerNodeDPSectionModel sectionModel;
    private final ListEditor holderEditor = new ListEditor();
    private PermissionHolderListModel listModel;

    PermissionHoldersDPSectionTab(HolderType holderType, boolean userMode){
        // The tab title follows the holder type: permissions transferred for CHILDREN, permissions
        // received for PARENTS.
        super(holderType == HolderType.CHILDREN ? UIText.DE("Übertragene Berechtigungen"):UIText.DE("Erhaltene Berechtigungen"));
        this.holderType = holderType;
        this.userMode = userMode;
        if(holderType == HolderType.CHILDREN){
            permissionHoldersKey = "childPermissionHolders";
            selectionConfig = UserSelectionFieldConfig.USER_OR_USERGROUP;
        }else {
            permissionHoldersKey = "parentPermissionHolders";
            selectionConfig = UserSelectionFieldConfig.USERGROUP_OR_NULL;
        }
    }

    @Override
    protected void initDPSection(DPSection section) {
        // The section must supply an AbstractExplorerNodeDPSectionModel, otherwise the cast fails.
        this.sectionModel = (AbstractExplorerNodeDPSectionModel) section.getDPSectionModel();
        listModel = new PermissionHolderListModel();
        holderEditor.setModel(listModel);
        holderEditor.setMoveAvailable(false);
    }

    @Override
    protected void activate() {
        // The validator rejects only a selection equal to the node currently shown, so a group
        // cannot grant permissions to itself. Values that are not an IdentifiableView pass
        // unchecked.
        holderSelectionField.initSelectionField(selectionConfig, userGroup -> {
            if (!(userGroup instanceof IdentifiableView)) {
                return;
            }
            if (!sectionModel.getContext().getCurrentExplorerNode().equals(userGroup)) {
                return;
            }
            throw new SelectionException(UIText.DE("Die Benutzergruppe kann keine Berechtigungen an sich selbst vergeben!"));
        });

        // Through the override below this also runs refreshPermissions.
        listModel.fireModelChanged();

        // CHILDREN mode always describes a group transferring permissions; PARENTS mode wording
        // depends on whether a user or a group is shown.
        if(holderType == HolderType.CHILDREN){
            descriptionLabel.setText(UIText.DE("Die Benutzergruppe überträgt die Berechtigungen an folgende Benutzer und Benutzergruppen:"));
        }else if(userMode){
            descriptionLabel.setText(UIText.DE("Der Benutzer erhält die Berechtigungen von folgenden Benutzergruppen:"));
        }else{
            descriptionLabel.setText(UIText.DE("Die Benutzergruppe erhält die Berechtigungen von folgenden Benutzergruppen:"));
        }
    }

    @Override
    protected void deactivate() {
    }

    @Override
    protected void initUI() {
        FormLayout panelLayout = getContentPanelLayout();
        // The description spans two columns, and row 1 with the editor takes any extra vertical
        // space.
        panelLayout.add(0, 0, 2, 1, descriptionLabel, FormAlignment.WEST);
        panelLayout.add(0, 1, holderEditor, FormLayout.NORTH_FILL);
        panelLayout.addRowToFillIfSpaceAvailable(1);
    }

    /**
     * As an inner class it reads sectionModel, permissionHoldersKey, userMode and
     * holderSelectionField from the tab, so it must be created after sectionModel is set.
     */
    private class PermissionHolderListModel extends AbstractPermissionHoldersListEditorPanelModel{

        private final LNCellFormat cellFormat = new LNCellFormat();
        private final LNTableCellType userGroupCellType = new LNTableCellType("userGroupCellType");
        private final LNTableCellType userCellType = new LNTableCellType("userCellType");

        private PermissionHolderListModel() {
            super(sectionModel, permissionHoldersKey, sectionModel.getContext());
            cellFormat.setCellEditor(holderSelectionField);
        }

        @Override
        @NotNull
        UIText getMasterColumnLabel() {
            // In user mode the column always lists groups; otherwise the label depends on the
            // holder type.
            return userMode ? UIText.DE("Benutzergruppen") :
                    holderType == HolderType.CHILDREN ? UIText.DE("Benutzer oder Benutzergruppe") : UIText.DE("Benutzergruppe");
        }

        @Override
        LNTableCellType getMasterCellType() {
            return userMode ? userGroupCellType : userCellType;
        }

        @Override
        LNCellFormat getMasterCellFormat() {
            return cellFormat;
        }

        /**
         * Every model change also recomputes permissions, so the permission store follows the
         * edited holder list.
         */
        @Override
        protected void fireModelChanged() {
            super.fireModelChanged();
            refreshPermissions();
        }

        /**
         * In user mode it sends the shown node's object ID, the current category-to-permissions
         * map, the parent holders grouped by object ID and an admin flag to the server. The
         * returned store replaces permissionStore. If the server call fails, an error message is
         * shown and the model is left as it was.
         */
        private void refreshPermissions() {
            if (userMode) {
                try {
                    PermissionStore currentPermissionStore = sectionModel.get("permissionStore");
                    boolean isAdmin = false;
                    // The admin flag is true only for a UserPermissionStore that reports all
                    // permissions.
                    if (sectionModel.get("permissionStore") instanceof UserPermissionStore) {
                        isAdmin = ((UserPermissionStore) currentPermissionStore).hasAllPermissions();
                    }
                    final PermissionStore updatedPermissionStore = ServletAccess.get(UserServlet.class).readTemporaryUpdatedPermissionStore(
                            sectionModel.getCurrentExplorerNode().getObjectID(), currentPermissionStore.getCategoryToPermissionsMap(),
                            PermissionHolderWrapper.groupIntervalsByObject(sectionModel.getValue("parentPermissionHolders")), isAdmin);
                    sectionModel.set("permissionStore", updatedPermissionStore);
                    // Listeners on parentPermissionHolders are notified after the store has been
                    // replaced.
                    sectionModel.firePropertyChange("parentPermissionHolders");
                } catch (ServerAccessException e) {
                    ServerAccessUIUtil.showErrorMessage(sectionModel.getContext(), e);
                }
            }
        }

    }
}
