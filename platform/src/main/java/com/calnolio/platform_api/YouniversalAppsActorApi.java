package com.calnolio.platform_api;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.api.ActorApi;
import com.calnolio.actor.api.LocalActorApiProxy;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.api.permission.PermissionType;
import com.calnolio.base.collection.list.RList;
import com.calnolio.platform_api.permission.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * The API of the platform's apps actor of one model: the installed apps and their permissions.
 */
public interface YouniversalAppsActorApi extends ActorApi {

	/** The API of the actor at the address (see {@link LocalActorApiProxy}). */
	@NotNull
	static YouniversalAppsActorApi of(@NotNull ActorAddress address) {
		return LocalActorApiProxy.of(YouniversalAppsActorApi.class, address);
	}

	/** The address of the apps actor of the model with the key: one actor per model, its id taken from the key. */
	@NotNull
	static ActorAddress createActorAddress(@NotNull String modelKey) {
		return ActorAddress.of(("youniversalApps:" + modelKey).hashCode());
	}

	@NotNull
	PermissionsApi permissions();

	@NotNull
	AppDetailsApi appDetails();

	/** The permissions the installed apps declare. */
	interface PermissionsApi {

		/** Declares a permission of the app with the root object ID. */
		@NotNull
		Promise<Void> addAppPermission(long appRootObjectId, @NotNull String permissionName, @NotNull String permissionLabel,
				@NotNull PermissionType type);

		/** The permissions of the app, kept up to date. */
		@NotNull
		ObservePromise<RList<Permission>> getPermissionsForApp(long appRootObjectId);
	}

	/** The apps installed in the model. */
	interface AppDetailsApi {

		/** The installed apps, kept up to date. */
		@NotNull
		ObservePromise<RList<InstalledYouniversalApp>> installedApps();
	}
}
