/*
 * Serializable, read-only request for a ledger list. Four flags pick which kinds of ledger to
 * include, a list adds ledgers by ref, and cross product filters can be attached at three levels:
 * per ledger, per kind of ledger and for all ledgers. The getters hand back the stored collections
 * themselves.
 */
package com.calnolio.fi_api.ledger;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.map.IMap;

import org.jetbrains.annotations.NotNull;

/**
 * Which ledgers a workspace (ledger list) request asks for: the kinds to include, ledgers
 * requested by ref, and cross product filters (per ledger, per kind of ledger, and common ones).
 */
public final class WorkspaceRetrievalOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean includeGeneralLedgers;
	private final boolean includeSubledgers;
	private final boolean includeStatisticBooks;
	private final boolean includeSchedules;
	@NotNull
	private final IList<LedgerRef> requestedLedgers;
	/**
	 * Filters for a single ledger, keyed by its ref.
	 */
	@NotNull
	private final IMap<LedgerRef, IList<CrossProductFilter>> crossProductFiltersLedgers;
	/**
	 * Filters for a whole kind of ledger, keyed by the CrossProductFilterEnum value.
	 */
	@NotNull
	private final IMap<CrossProductFilterEnum, IList<CrossProductFilter>> crossProductFiltersLedgerCategories;
	/**
	 * Filters not tied to any ledger or kind.
	 */
	@NotNull
	private final IList<CrossProductFilter> crossProductFilters;

	/**
	 * The flags are taken as given. Each of the four collections must be non-null, else
	 * NullPointerException is thrown, though an empty one is fine.
	 */
	public WorkspaceRetrievalOptions(boolean includeGeneralLedgers, boolean includeSubledgers, boolean includeStatisticBooks,
			boolean includeSchedules, @NotNull IList<LedgerRef> requestedLedgers,
			@NotNull IMap<LedgerRef, IList<CrossProductFilter>> crossProductFiltersLedgers,
			@NotNull IMap<CrossProductFilterEnum, IList<CrossProductFilter>> crossProductFiltersLedgerCategories,
			@NotNull IList<CrossProductFilter> crossProductFilters) {
		this.includeGeneralLedgers = includeGeneralLedgers;
		this.includeSubledgers = includeSubledgers;
		this.includeStatisticBooks = includeStatisticBooks;
		this.includeSchedules = includeSchedules;
		// Each collection is stored as passed, without a copy, once it has passed the null check.
		this.requestedLedgers = Objects.requireNonNull(requestedLedgers);
		this.crossProductFiltersLedgers = Objects.requireNonNull(crossProductFiltersLedgers);
		this.crossProductFiltersLedgerCategories = Objects.requireNonNull(crossProductFiltersLedgerCategories);
		this.crossProductFilters = Objects.requireNonNull(crossProductFilters);
	}

	public boolean includeGeneralLedgers() {
		return includeGeneralLedgers;
	}

	public boolean includeSubledgers() {
		return includeSubledgers;
	}

	public boolean includeStatisticBooks() {
		return includeStatisticBooks;
	}

	public boolean includeSchedules() {
		return includeSchedules;
	}

	/**
	 * Ledgers asked for by ref (in addition to the included kinds).
	 */
	@NotNull
	public IList<LedgerRef> requestedLedgers() {
		return requestedLedgers;
	}

	@NotNull
	public IMap<LedgerRef, IList<CrossProductFilter>> getCrossProductFiltersLedgers() {
		return crossProductFiltersLedgers;
	}

	@NotNull
	public IMap<CrossProductFilterEnum, IList<CrossProductFilter>> getCrossProductFiltersLedgerCategories() {
		return crossProductFiltersLedgerCategories;
	}

	@NotNull
	public IList<CrossProductFilter> getCrossProductFilters() {
		return crossProductFilters;
	}

	/**
	 * Whether no cross product filter of any kind is set.
	 */
	public boolean areAllCrossProductFiltersEmpty() {
		// True only when all three levels are empty. A map holding one ledger ref with an empty
		// filter list still counts as non-empty, so the result is then false.
		return crossProductFiltersLedgers.isEmpty() && crossProductFiltersLedgerCategories.isEmpty()
				&& crossProductFilters.isEmpty();
	}
}
