package com.calnolio.changeevent.server.legacy;

import com.calnolio.changeevent.server.PersistentChangeEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Brings a change event read from an older file up to date; gives the event itself where
 * nothing changes.
 */
public interface ChangeEventLegacyUpdater {

	@NotNull
	PersistentChangeEvent handlePersistentChangeEvent(@NotNull PersistentChangeEvent event);
}
