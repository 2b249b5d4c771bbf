/*
 * Implements PermissionsTabModel on top of a DPSectionModel. Each call reads, sets or fires a
 * named property of the section model at that moment, with nothing cached. The store property name
 * can be chosen and defaults to "permissionStore", while the roles always come from "userRole".
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.shared.datamodel.role.RoleStore;

import java.beans.PropertyChangeListener;

import org.jetbrains.annotations.NotNull;

public class PermissionsTabModelAdapter implements PermissionsTabModel {
    private final DPSectionModel sectionModel;
    private final String permissionStoreProperty;

    public PermissionsTabModelAdapter(DPSectionModel sectionModel) {
        this(sectionModel, "permissionStore");
    }

    /**
     * storeProperty is used by every store operation: get, set, fire and both listener methods.
     */
    public PermissionsTabModelAdapter(DPSectionModel sectionModel, String storeProperty) {
        this.sectionModel = sectionModel;
        this.permissionStoreProperty = storeProperty;
    }

    @Override
    public PermissionStore getPermissionStore() {
        // Throws ClassCastException if the property holds something other than a PermissionStore.
        return (PermissionStore)this.sectionModel.get(this.permissionStoreProperty);
    }

    @Override
    @NotNull
    public RoleStore getUserRoles() {
        return (RoleStore)this.sectionModel.get("userRole");
    }

    @Override
    public void setPermissionStore(PermissionStore permissionStore) {
        this.sectionModel.set(this.permissionStoreProperty, permissionStore);
    }

    /**
     * Fires the store property so listeners hear of in-place edits, as the section tab's checkbox
     * listeners do after changing the store.
     */
    @Override
    public void permissionStoreChanged() {
        this.sectionModel.firePropertyChange(this.permissionStoreProperty);
    }

    @Override
    public DetailPanelContext getContext() {
        return this.sectionModel.getContext();
    }

    @Override
    public void addPermissionStoreChangeListener(PropertyChangeListener listener) {
        this.sectionModel.getPropertyChangeFacade().addPropertyChangeListener(this.permissionStoreProperty, listener);
    }

    @Override
    public void removePermissionStorePropertyChangeListener(PropertyChangeListener listener) {
        this.sectionModel.getPropertyChangeFacade().removePropertyChangeListener(this.permissionStoreProperty, listener);
    }

    @Override
    public boolean isWriteMode() {
        // True only in WRITE_ACCESS mode.
        return this.sectionModel.getDPSectionMode() == DPSectionModel.DPSectionMode.WRITE_ACCESS;
    }

    @Override
    public boolean isEditing() {
        // Asks the detail panel's state controller on every call.
        return this.sectionModel.getContext().getDetailPanel().getPanelStateController().isEditing();
    }
}
