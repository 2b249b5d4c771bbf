package com.calnolio.fi_app_shared.assistant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.calnolio.actor.async.Promise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.NamedRefApi;
import com.calnolio.fi_api.common.Ref;

import org.jetbrains.annotations.NotNull;

/**
 * Brings named refs up to date: asks the named-ref API for the current names of their refs and
 * hands each answer to the updater given with the ref.
 */
public final class NamedRefUpdater {

	private final NamedRefApi namedRefApi;
	private final Map<Ref, List<Consumer<NamedRef>>> updaters = new LinkedHashMap<>();

	public NamedRefUpdater(@NotNull NamedRefApi namedRefApi) {
		this.namedRefApi = namedRefApi;
	}

	/** The updater gets the current named ref of the ref when {@link #executeUpdate()} has it. */
	public void addNamedRef(@NotNull NamedRef namedRef, @NotNull Consumer<NamedRef> updater) {
		updaters.computeIfAbsent(namedRef.getRef(), r -> new ArrayList<>()).add(updater);
	}

	/** Asks for the current named refs of all refs added and runs their updaters; done when all ran. */
	@NotNull
	public Promise<Void> executeUpdate() {
		if (updaters.isEmpty()) {
			return Promise.okVoid();
		}
		return namedRefApi.namedRefList(IList.ofAll(updaters.keySet())).thenMap(current -> {
			for (NamedRef namedRef : current) {
				List<Consumer<NamedRef>> refUpdaters = updaters.get(namedRef.getRef());
				if (refUpdaters != null) {
					for (Consumer<NamedRef> updater : refUpdaters) {
						updater.accept(namedRef);
					}
				}
			}
			return (Void) null;
		});
	}
}
