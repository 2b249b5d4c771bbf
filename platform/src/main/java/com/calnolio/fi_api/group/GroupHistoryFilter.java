/*
 * Builds a copy of a group history narrowed to the scopes the options include, running the same
 * includesScope test over each of the three scope-keyed maps.
 */
package com.calnolio.fi_api.group;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;

import org.jetbrains.annotations.NotNull;

/**
 * Narrows a group history to the scopes the retrieval options ask for.
 */
public final class GroupHistoryFilter {

	@NotNull
	private final GroupHistory history;

	public GroupHistoryFilter(@NotNull GroupHistory history) {
		this.history = Objects.requireNonNull(history);
	}

	@NotNull
	public GroupHistory filter(@NotNull GroupHistoryRetrievalOptions options) {
		Map<ConsolidationScopeRef, ConsolidationScopeHistory> scopes = new LinkedHashMap<>();
		for (RMap.Entry<ConsolidationScopeRef, ConsolidationScopeHistory> entry : history.consolidationScopeHistories) {
			if (options.includesScope(entry.key())) {
				scopes.put(entry.key(), entry.value());
			}
		}
		Map<ConsolidationScopeRef, ConsolidationUnitRef> defaultUnits = new LinkedHashMap<>();
		for (RMap.Entry<ConsolidationScopeRef, ConsolidationUnitRef> entry : history.defaultUnitOfScope) {
			if (options.includesScope(entry.key())) {
				defaultUnits.put(entry.key(), entry.value());
			}
		}
		Map<ConsolidationScopeRef, IMap<ConsolidationDimensionElementRef, ConsolidationUnitRef>> elements = new LinkedHashMap<>();
		for (RMap.Entry<ConsolidationScopeRef, IMap<ConsolidationDimensionElementRef, ConsolidationUnitRef>> entry : history.unitOfElementPerScope) {
			if (options.includesScope(entry.key())) {
				elements.put(entry.key(), entry.value());
			}
		}
		// Dimension histories and the unit-to-element map are not keyed by scope, so they pass
		// through unfiltered. For example, options naming only scope A over a history with scopes
		// A and B keep A's scope history, default unit and element map, while elementOfUnit is
		// kept whole, including any entries for units that only B maps to.
		return new GroupHistory(IMap.ofAll(scopes), history.consolidationDimensionHistories, IMap.ofAll(defaultUnits),
				history.elementOfUnit, IMap.ofAll(elements));
	}
}
