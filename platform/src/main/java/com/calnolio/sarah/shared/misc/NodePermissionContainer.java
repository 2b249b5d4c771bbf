package com.calnolio.sarah.shared.misc;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Which read accesses a node (e.g. a report) needs besides its own: to time levels, valuation
 * levels, consolidatables and which kind of financial areas.
 */
public final class NodePermissionContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The kind of financial area the node needs read access to.
	 */
	public enum NeededFinancialAreaReadAccess {
		NONE,
		ACCOUNTING_AREA,
		CONSOLIDATION_AREA,
		/** Read access to accounting areas or to consolidation areas suffices. */
		ACCOUNTING_AREA_AND_CONSOLIDATION_AREA
	}

	private final boolean timeLevelReadAccessNeeded;
	private final boolean valuationLevelReadAccessNeeded;
	private final boolean consolidatableReadAccessNeeded;
	@NotNull
	private final NeededFinancialAreaReadAccess neededFinancialAreaReadAccess;

	public NodePermissionContainer(boolean timeLevelReadAccessNeeded, boolean valuationLevelReadAccessNeeded,
			boolean consolidatableReadAccessNeeded, @NotNull NeededFinancialAreaReadAccess neededFinancialAreaReadAccess) {
		this.timeLevelReadAccessNeeded = timeLevelReadAccessNeeded;
		this.valuationLevelReadAccessNeeded = valuationLevelReadAccessNeeded;
		this.consolidatableReadAccessNeeded = consolidatableReadAccessNeeded;
		this.neededFinancialAreaReadAccess = neededFinancialAreaReadAccess;
	}

	public boolean isTimeLevelReadAccessNeeded() {
		return timeLevelReadAccessNeeded;
	}

	public boolean isValuationLevelReadAccessNeeded() {
		return valuationLevelReadAccessNeeded;
	}

	public boolean isConsolidatableReadAccessNeeded() {
		return consolidatableReadAccessNeeded;
	}

	@NotNull
	public NeededFinancialAreaReadAccess getNeededFinancialAreaReadAccess() {
		return neededFinancialAreaReadAccess;
	}
}
