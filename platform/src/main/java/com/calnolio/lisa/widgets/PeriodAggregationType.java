package com.calnolio.lisa.widgets;

/**
 * How the values of several periods are combined into one.
 */
public enum PeriodAggregationType {
	SUM(1),
	AVERAGE(2),
	LAST_VALUE(3);

	/** The id stored in model files; it stays when constants are renamed or reordered. */
	private final int persistentID;

	PeriodAggregationType(int persistentID) {
		this.persistentID = persistentID;
	}

	public int getPersistentID() {
		return persistentID;
	}

	/** The type whose persistent id is written in the string, e.g. "1" for SUM. */
	public static PeriodAggregationType fromPersistentIdString(String id) {
		int value = Integer.parseInt(id.trim());
		for (PeriodAggregationType type : values()) {
			if (type.persistentID == value) {
				return type;
			}
		}
		throw new IllegalArgumentException("unknown period aggregation type id: " + id);
	}
}
