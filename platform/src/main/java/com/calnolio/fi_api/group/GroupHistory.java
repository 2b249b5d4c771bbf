package com.calnolio.fi_api.group;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.base.collection.map.IMap;

import org.jetbrains.annotations.NotNull;

/**
 * The consolidation history of a group: the histories of its scopes and dimensions and how the
 * units, scopes and dimension elements map onto each other.
 */
public final class GroupHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	public final IMap<ConsolidationScopeRef, ConsolidationScopeHistory> consolidationScopeHistories;
	@NotNull
	public final IMap<ConsolidationDimensionRef, ConsolidationDimensionHistory> consolidationDimensionHistories;
	/** The default (parent) unit of each scope. */
	@NotNull
	public final IMap<ConsolidationScopeRef, ConsolidationUnitRef> defaultUnitOfScope;
	/** The dimension element each unit stands for. */
	@NotNull
	public final IMap<ConsolidationUnitRef, ConsolidationDimensionElementRef> elementOfUnit;
	/** Per scope, the unit each dimension element is mapped to. */
	@NotNull
	public final IMap<ConsolidationScopeRef, IMap<ConsolidationDimensionElementRef, ConsolidationUnitRef>> unitOfElementPerScope;

	public GroupHistory(@NotNull IMap<ConsolidationScopeRef, ConsolidationScopeHistory> consolidationScopeHistories,
			@NotNull IMap<ConsolidationDimensionRef, ConsolidationDimensionHistory> consolidationDimensionHistories,
			@NotNull IMap<ConsolidationScopeRef, ConsolidationUnitRef> defaultUnitOfScope,
			@NotNull IMap<ConsolidationUnitRef, ConsolidationDimensionElementRef> elementOfUnit,
			@NotNull IMap<ConsolidationScopeRef, IMap<ConsolidationDimensionElementRef, ConsolidationUnitRef>> unitOfElementPerScope) {
		this.consolidationScopeHistories = Objects.requireNonNull(consolidationScopeHistories);
		this.consolidationDimensionHistories = Objects.requireNonNull(consolidationDimensionHistories);
		this.defaultUnitOfScope = Objects.requireNonNull(defaultUnitOfScope);
		this.elementOfUnit = Objects.requireNonNull(elementOfUnit);
		this.unitOfElementPerScope = Objects.requireNonNull(unitOfElementPerScope);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GroupHistory other && consolidationScopeHistories.equals(other.consolidationScopeHistories)
				&& consolidationDimensionHistories.equals(other.consolidationDimensionHistories)
				&& defaultUnitOfScope.equals(other.defaultUnitOfScope) && elementOfUnit.equals(other.elementOfUnit)
				&& unitOfElementPerScope.equals(other.unitOfElementPerScope);
	}

	@Override
	public int hashCode() {
		return consolidationScopeHistories.hashCode();
	}
}
