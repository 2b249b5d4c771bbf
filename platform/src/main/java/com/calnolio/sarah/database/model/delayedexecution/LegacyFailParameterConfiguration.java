package com.calnolio.sarah.database.model.delayedexecution;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * The stored parameters of a request whose kind can no longer run after a system update.
 */
public class LegacyFailParameterConfiguration extends DefaultParameterConfiguration {

	public LegacyFailParameterConfiguration(@NotNull LNElement element) {
		super(element);
	}

	public LegacyFailParameterConfiguration(LogConstructorElement element) {
		super(element);
	}

	public LegacyFailParameterConfiguration(InstanceConstructorElement element) {
		super(element);
	}
}
