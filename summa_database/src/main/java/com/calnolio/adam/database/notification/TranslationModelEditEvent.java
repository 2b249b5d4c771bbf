/*
 * Event for a newly added source code string and its translations, carrying the string and keyed
 * through ModelEvent by the string's notification key.
 */
package com.calnolio.adam.database.notification;

import com.calnolio.adam.database.model.translation.SourceCodeString;
import com.calnolio.identifiable.database.notification.ModelEvent;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A source code string (with its translations) was changed.
 */
public class TranslationModelEditEvent extends ModelEvent {

	@NotNull
	private final SourceCodeString sourceCodeString;

	public TranslationModelEditEvent(@NotNull SourceCodeString sourceCodeString) {
		super(sourceCodeString.getNotificationKey());
		this.sourceCodeString = sourceCodeString;
	}

	@NotNull
	public SourceCodeString getSourceCodeString() {
		return sourceCodeString;
	}

	@Override
	public boolean equals(Object o) {
		// The cast runs only after super.equals(o) holds, since && short-circuits; equal events
		// also need equal strings.
		return super.equals(o) && sourceCodeString.equals((((TranslationModelEditEvent) o).sourceCodeString));
	}

	@Override
	public int hashCode() {
		// Mixes the superclass hash with the string's hash, matching what equals compares.
		return 31 * super.hashCode() + Objects.hashCode(sourceCodeString);
	}
}
