package com.calnolio.fi_app_integration;

import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.string.Qid;

import java.util.Optional;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Preferences apps keep per user: a value per qualified id. Listeners are told the id of each value
 * set.
 */
public interface PreferencesStore {

	@NotNull
	Optional<Beamable> get(@NotNull Qid qid);

	/** Null removes the value. */
	void set(@NotNull Qid qid, @Nullable Beamable value);

	void addChangeListener(@NotNull Consumer<Qid> listener);

	void removeChangeListener(@NotNull Consumer<Qid> listener);
}
