/*
 * Immutable, serializable pair of a flag and a thread count. Both are set once in the constructor
 * and read back through getters.
 */
package com.calnolio.summa.shared.etl.fsa;

import java.io.Serializable;

public class FinancialWarehouseThreadConfiguration implements Serializable {
	private final boolean individual;
	private final int threadsCount;

	public FinancialWarehouseThreadConfiguration(boolean individual, int threadsCount) {
		this.individual = individual;
		this.threadsCount = threadsCount;
	}

	public boolean isIndividual() {
		return individual;
	}

	public int getThreadsCount() {
		return threadsCount;
	}
}
