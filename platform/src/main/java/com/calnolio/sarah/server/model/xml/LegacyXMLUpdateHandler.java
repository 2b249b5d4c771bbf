package com.calnolio.sarah.server.model.xml;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Turns elements of older backups (e.g. permissions stored in an old form) into the current model
 * while a backup is restored. Each updater says which elements it handles.
 */
public abstract class LegacyXMLUpdateHandler {

	/** Handles some of the legacy elements that belong to an identifiable. */
	public interface Updater {

		/**
		 * @param objectID the object ID of the identifiable the element belongs to
		 */
		boolean isMyElement(long objectID, LNElement element);

		void run(long objectID, LNElement element);
	}

	private final List<Updater> updaters;

	protected LegacyXMLUpdateHandler(@NotNull Updater... updaters) {
		this.updaters = Collections.unmodifiableList(Arrays.asList(updaters.clone()));
	}

	@NotNull
	public List<Updater> getUpdaters() {
		return updaters;
	}

	/**
	 * Lets the first updater that claims the element handle it.
	 *
	 * @return whether an updater handled it
	 */
	public boolean update(long objectID, @NotNull LNElement element) {
		for (Updater updater : updaters) {
			if (updater.isMyElement(objectID, element)) {
				updater.run(objectID, element);
				return true;
			}
		}
		return false;
	}
}
