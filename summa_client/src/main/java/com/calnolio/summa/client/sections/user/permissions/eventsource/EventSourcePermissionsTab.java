/*
 * Wraps a permission store in a read-only tab model and builds a PermissionsTab around it. The
 * static factory picks one of two nested models by the store's runtime type and hands it to the
 * private constructor, which sets the model before initUI and activate run. deactivateTab lets
 * code in this package call deactivate later. Both models report no write mode and no editing,
 * ignore listener registration, and throw on any attempt to replace or change the store, so the
 * tab can only display permissions.
 */
package com.calnolio.summa.client.sections.user.permissions.eventsource;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.permission.PermissionStore;
import com.calnolio.summa.client.sections.user.permissions.PermissionsTab;
import com.calnolio.summa.client.sections.user.permissions.PermissionsTabModel;
import com.calnolio.user.shared.datamodel.role.RoleStore;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.permission.UserGroupPermissionStore;
import com.calnolio.user.shared.permission.UserPermissionStore;

import java.beans.PropertyChangeListener;

import org.jetbrains.annotations.NotNull;

public class EventSourcePermissionsTab extends PermissionsTab
{
  public static EventSourcePermissionsTab createEventSourcePermissionTab(@NotNull UIContext pContext,
                                                                         @NotNull PermissionStore pPermissionStore)
  {
    // The user store is tested first, so a store that is an instance of both interfaces gets the
    // user model; any other store, null included, falls through to the IllegalArgumentException
    // below.
    if (pPermissionStore instanceof UserPermissionStore)
    {
      return new EventSourcePermissionsTab(new UserPermissionsTabModel(pContext,
                                                                       (UserPermissionStore) pPermissionStore));
    }
    if (pPermissionStore instanceof UserGroupPermissionStore)
    {
      return new EventSourcePermissionsTab(new UserGroupPermissionsTabModel(pContext,
                                                                            (UserGroupPermissionStore) pPermissionStore));
    }
    throw new IllegalArgumentException("The permission store: '" + pPermissionStore + "' has an invalid format");
  }

  private EventSourcePermissionsTab(PermissionsTabModel pPermissionsTabModel)
  {
    // The model is set first so that it is already in place when initUI and activate run.
    setPermissionsTabModel(pPermissionsTabModel);
    initUI();
    activate();
  }

  @Override
  public boolean isUsable()
  {
    // Always false, so the tab reports itself as not usable whatever its models say.
    return false;
  }

  void deactivateTab()
  {
    deactivate();
  }

  /**
   * Model for a single user's store: the tab sees no user-administration rights and the database
   * access role taken from the store.
   */
  private static class UserPermissionsTabModel implements PermissionsTabModel
  {
    private final UserPermissionStore mStore;
    private final UIContext mContext;

    private UserPermissionsTabModel(UIContext pContext,
                                    UserPermissionStore pStore)
    {
      mContext = pContext;
      mStore = pStore;
    }

    @Override
    public PermissionStore getPermissionStore()
    {
      return mStore;
    }

    @Override
    public @NotNull RoleStore getUserRoles()
    {
      // A fresh RoleStore is built on each call, pairing a fixed NO_ACCESS for user administration
      // with whatever database access role the user store currently holds.
      return new RoleStore(UserAdministrationRole.NO_ACCESS, mStore.getDatabaseAccessRole());
    }

    @Override
    public void setPermissionStore(PermissionStore pStore)
    {
      // Replacing the store is rejected outright, and permissionStoreChanged below is rejected the
      // same way, so callers must not invoke either on this view.
      throw new UnsupportedOperationException("snh - This view should not be editable.");
    }

    @Override
    public void permissionStoreChanged()
    {
      throw new UnsupportedOperationException("snh - This view should not be editable.");
    }

    @Override
    public UIContext getContext()
    {
      return mContext;
    }

    /**
     * Registration is a no-op because the store can never be changed through this model, so there
     * are no change events to deliver.
     */
    @Override
    public void addPermissionStoreChangeListener(PropertyChangeListener pListener)
    {
    }

    @Override
    public void removePermissionStorePropertyChangeListener(PropertyChangeListener pListener)
    {
    }

    @Override
    public boolean isWriteMode()
    {
      return false;
    }

    @Override
    public boolean isEditing()
    {
      return false;
    }
  }

  /**
   * Model for a user group's store; unlike the user model it reports NO_ACCESS for both roles
   * rather than reading a role from the store.
   */
  private static class UserGroupPermissionsTabModel implements PermissionsTabModel
  {
    private final UserGroupPermissionStore mStore;
    private final UIContext mContext;

    private UserGroupPermissionsTabModel(UIContext pContext,
                                         UserGroupPermissionStore pStore)
    {
      mContext = pContext;
      mStore = pStore;
    }

    @Override
    public PermissionStore getPermissionStore()
    {
      return mStore;
    }

    @Override
    public @NotNull RoleStore getUserRoles()
    {
      return new RoleStore(UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.NO_ACCESS);
    }

    @Override
    public void setPermissionStore(PermissionStore pStore)
    {
      // As in the user model, any attempt to set the store or signal a changed store throws
      // UnsupportedOperationException.
      throw new UnsupportedOperationException("snh - not implemented yet: setPermissionStore");
    }

    @Override
    public void permissionStoreChanged()
    {
      throw new UnsupportedOperationException("snh - not implemented yet: permissionStoreChanged");
    }

    @Override
    public UIContext getContext()
    {
      return mContext;
    }

    @Override
    public void addPermissionStoreChangeListener(PropertyChangeListener pListener)
    {
    }

    @Override
    public void removePermissionStorePropertyChangeListener(PropertyChangeListener pListener)
    {
    }

    @Override
    public boolean isWriteMode()
    {
      return false;
    }

    @Override
    public boolean isEditing()
    {
      return false;
    }
  }

}
