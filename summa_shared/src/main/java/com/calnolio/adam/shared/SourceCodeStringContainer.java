/*
 * Describes one text string found in source code, with its translations per UI language, an
 * occurrence count, translation flags and a description document. Identity depends on the original
 * text alone. Two containers for the same text are equal even when their translations or counts
 * differ. updateBy copies every other field from another container and replaces the translation
 * list entirely. This lets a held instance be refreshed in place without changing its identity or
 * hash code.
 */
package com.calnolio.adam.shared;

import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.lisa.doc.html.MediaDocument;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SourceCodeStringContainer implements Serializable, Updatable {
	private final String originalText;
	private final List<TranslationContainer> translationContainers;
	private int occurrenceCount;
	private boolean translationNecessary;
	private MediaDocument description;
	private boolean deviantGermanText;
	private boolean applyDeviantTextToSourceCode;

	public SourceCodeStringContainer(
			final String originalText,
			final boolean translationNecessary,
			final boolean deviantGermanText,
			final boolean applyDeviantTextToSourceCode,
			final int occurrenceCount,
			final TranslationContainer[] translationContainers,
			final MediaDocument description) {

		this.originalText = originalText;
		this.translationNecessary = translationNecessary;
		this.deviantGermanText = deviantGermanText;
		this.applyDeviantTextToSourceCode = applyDeviantTextToSourceCode;
		this.occurrenceCount = occurrenceCount;
		// Wraps the array in a new, modifiable ArrayList so updateBy can clear and refill it; a
		// null array throws NullPointerException here.
		this.translationContainers = new ArrayList<>(Arrays.asList(translationContainers));
		this.description = description;
	}

	/**
	 * Linear search that returns the first container whose UI language key equals the argument. It
	 * returns null when nothing matches or the list is empty.
	 */
	public TranslationContainer getTranslationContainer(final String uiLanguageKey) {
		for (final TranslationContainer translationContainer : translationContainers) {
			if (translationContainer.getUILanguageKey().equals(uiLanguageKey)) {
				return translationContainer;
			}
		}
		return null;
	}

	public MediaDocument getDescription() {
		return description;
	}

	public String getOriginalText() {
		return originalText;
	}

	public int getOccurrenceCount() {
		return occurrenceCount;
	}

	@Override
	public String toString() {
		return this.getOriginalText();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}

		// instanceof, unlike a getClass check, lets a subclass instance equal a base instance that
		// has the same text.
		if (!(o instanceof SourceCodeStringContainer)) {
			return false;
		}

		final SourceCodeStringContainer that = (SourceCodeStringContainer) o;

		return originalText != null ? originalText.equals(that.originalText) : that.originalText == null;
	}

	@Override
	public int hashCode() {
		return originalText != null ? originalText.hashCode() : 0;
	}

	public void updateBy(final Updatable updatable) {
		// Throws ClassCastException when given any other Updatable type. The final originalText is
		// kept, so equals and hashCode give the same results after the update. Clearing before
		// addAll leaves exactly the update's translations, not a merge of old and new.
		final SourceCodeStringContainer update = (SourceCodeStringContainer) updatable;
		this.occurrenceCount = update.occurrenceCount;
		this.translationContainers.clear();
		this.translationContainers.addAll(update.translationContainers);
		this.translationNecessary = update.isTranslationNecessary();
		this.deviantGermanText = update.hasDeviantGermanText();
		this.applyDeviantTextToSourceCode = update.isApplyDeviantTextToSourceCode();
		this.description = update.getDescription();
	}

	public boolean isTranslationNecessary() {
		return translationNecessary;
	}

	public boolean hasDeviantGermanText() {
		return deviantGermanText;
	}

	public boolean isApplyDeviantTextToSourceCode() {
		return applyDeviantTextToSourceCode;
	}
}
