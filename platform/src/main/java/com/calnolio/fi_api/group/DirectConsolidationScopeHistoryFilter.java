/*
 * Produces a new direct scope history that holds only the scopes the options include, leaving the
 * wrapped history untouched.
 */
package com.calnolio.fi_api.group;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;

import org.jetbrains.annotations.NotNull;

/**
 * Narrows a direct consolidation scope history to the scopes the retrieval options ask for.
 */
public final class DirectConsolidationScopeHistoryFilter {

	@NotNull
	private final DirectConsolidationScopeHistory history;

	public DirectConsolidationScopeHistoryFilter(@NotNull DirectConsolidationScopeHistory history) {
		this.history = Objects.requireNonNull(history);
	}

	@NotNull
	public DirectConsolidationScopeHistory filter(@NotNull GroupHistoryRetrievalOptions options) {
		// A LinkedHashMap keeps the surviving entries in the order the source map yields them. If
		// the options name no scopes, every entry passes; if they name an empty set, none does and
		// the result map is empty.
		Map<ConsolidationScopeRef, ConsolidationScopeHistory> scopes = new LinkedHashMap<>();
		for (RMap.Entry<ConsolidationScopeRef, ConsolidationScopeHistory> entry : history.consolidationScopeHistories) {
			if (options.includesScope(entry.key())) {
				scopes.put(entry.key(), entry.value());
			}
		}
		return new DirectConsolidationScopeHistory(IMap.ofAll(scopes));
	}
}
