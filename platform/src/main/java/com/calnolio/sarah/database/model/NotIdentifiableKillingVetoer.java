package com.calnolio.sarah.database.model;

import ln.imdb.veto.KillingVetoable;
import ln.imdb.veto.KillingVetoer;
import com.calnolio.lisa.doc.html.MediaContent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A part of an element (not itself identifiable) that keeps other elements from being killed;
 * the killing vetoer message of its owner is taken from it.
 */
public interface NotIdentifiableKillingVetoer extends KillingVetoer {

	/** The query of the part's model URI, by which the model's KillingVetoerMessageManager tells its message. */
	String getURIQuery();

	/** Why the element can't be killed while this part refers to it; null for the default message. */
	@Nullable
	MediaContent getCustomKillingVetoerMessage(@NotNull KillingVetoable killingVetoable);
}
