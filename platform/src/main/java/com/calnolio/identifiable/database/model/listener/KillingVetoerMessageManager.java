package com.calnolio.identifiable.database.model.listener;

import com.calnolio.lisa.doc.html.MediaContent;

import ln.base_data.uri.URI;
import ln.imdb.veto.KillingVetoable;

import org.jetbrains.annotations.Nullable;

/**
 * Tells, for a killing vetoer given by its URI, why it keeps an object from being killed.
 */
public interface KillingVetoerMessageManager {

	/** The message, null where there is none for the vetoer. */
	@Nullable
	MediaContent getVetoerMessageOrNull(@Nullable KillingVetoable killingVetoable, URI uri);
}
