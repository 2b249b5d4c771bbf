package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.permission;

import com.calnolio.actor.Actor;
import com.calnolio.actor.Avatar;
import com.calnolio.actor.async.Promise;
import com.calnolio.api.permission.PermissionAccess;
import com.calnolio.api.permission.PermissionType;
import com.calnolio.app_base.AppContext;
import com.calnolio.app_base.context_provider.ContextProvider;
import com.calnolio.platform_api.PlatformUtils;
import com.calnolio.platform_api.YouniversalAppsActorApi;
import com.calnolio.sarah.server.session.AbstractSession;
import com.calnolio.sarah.server.session.SessionManager;

import java.util.Objects;

import ln.base_data.permission.Permission;

/**
 * Resolves the app context and the apps actor API through the context provider on every call, so
 * the app oid is read at call time, not at construction.
 */
public class PermissionAccessImplementation implements PermissionAccess {
    private final ContextProvider contextProvider;

    public PermissionAccessImplementation(ContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public Promise<Void> addAppPermission(String permissionName, String permissionLabel, PermissionType type) {
        // The permission is registered under the current app's oid; the promise from the platform
        // permissions API is returned as is.
        return contextProvider.get(YouniversalAppsActorApi.class)
                .permissions()
                .addAppPermission(
                        contextProvider.get(AppContext.class).getYouniversalAppOid(), permissionName,
                        permissionLabel, type
                );
    }

    /**
     * Check whether the user currently logged in has been granted a certain app permission.
     *
     * @param permissionSuffix a permission suffix, combined with the app's oid to the permission name
     * @param forAdmin         whether an admin permission or in contrast a user permission will be checked
     * @return true if the permission was granted to the currently logged-in user; false otherwise (e.g. if no user
     * is logged in)
     */
    @Override
    public boolean hasPermission(String permissionSuffix, boolean forAdmin) {
        // No current avatar means no logged-in user, so the answer is false and no session is
        // looked up.
        Avatar avatar = Actor.current().getCurrentAvatar();
        if (avatar != null) {
            long youniversalAppOid = contextProvider.get(AppContext.class).getYouniversalAppOid();
            AbstractSession session = (AbstractSession) SessionManager.instance().getSession(avatar.avatarId());
            // The name combines app oid and suffix, so one suffix names a distinct permission per
            // app; the category is always "APP_PERMISSION".
            Permission permission = Permission.createPermission(forAdmin,
                    PlatformUtils.createPermissionName(youniversalAppOid, permissionSuffix),
                    "APP_PERMISSION"
            );
            // Once an avatar exists, its session must exist; a missing session throws
            // NullPointerException rather than returning false.
            return Objects.requireNonNull(session).getSecurityManager().hasPermission(permission);
        }
        return false;
    }
}
