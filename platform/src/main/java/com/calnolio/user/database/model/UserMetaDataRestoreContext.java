package com.calnolio.user.database.model;

import java.util.function.Function;

import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.set.RSet;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * What restoring the users of an older database needs: the updaters that turn permissions of
 * old permission events into present ones.
 */
public interface UserMetaDataRestoreContext {

	/** Turns permissions of old events into present ones. */
	interface EventUpdater {

		/** By name of the old permission section: the present permission for write (true) or read access. */
		@NotNull
		IMap<String, Function<Boolean, Permission>> getPermissionUpdateFunctions();
	}

	RSet<EventUpdater> getEventUpdaters();
}
