package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.accountvalue.TechnicalValueArray;

/**
 * Interface for accesses to database objects that operate on
 * {@link TechnicalValueArray}s.
 */
public interface ValuesDatabase {
	/**
	 * Gets the value array for a {@link MutableValueKey} {@code key}
	 * 
	 * @param key The identifying key
	 * @return The respective value array
	 */
	TechnicalValueArray getTechnicalValueArray(MutableValueKey key);
}
