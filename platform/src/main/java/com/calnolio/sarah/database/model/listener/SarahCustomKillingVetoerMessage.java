package com.calnolio.sarah.database.model.listener;

import ln.imdb.veto.KillingVetoable;
import com.calnolio.lisa.doc.html.MediaContent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A killing vetoer that tells itself why it keeps an element from being killed.
 */
public interface SarahCustomKillingVetoerMessage {

	/** Why the element can't be killed while this vetoer refers to it; null for the default message. */
	@Nullable
	MediaContent getCustomKillingVetoerMessage(@NotNull KillingVetoable killingVetoable);
}
