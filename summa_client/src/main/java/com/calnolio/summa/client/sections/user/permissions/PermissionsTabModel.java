/*
 * Lets the permission views read and change a permission store, roles, context and edit state
 * without knowing where they are kept; PermissionsTab works against this type.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.shared.datamodel.role.RoleStore;

import java.beans.PropertyChangeListener;

import org.jetbrains.annotations.NotNull;

public interface PermissionsTabModel {
  PermissionStore getPermissionStore();

  @NotNull RoleStore getUserRoles();

  void setPermissionStore(PermissionStore store);

  void permissionStoreChanged();

  UIContext getContext();

  void addPermissionStoreChangeListener(PropertyChangeListener listener);

  void removePermissionStorePropertyChangeListener(PropertyChangeListener listener);

  boolean isWriteMode();

  boolean isEditing();
}
