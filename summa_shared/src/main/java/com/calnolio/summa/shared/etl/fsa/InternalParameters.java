/*
 * Declares seven boolean queries, each telling whether a parameter set contains one kind of level,
 * table, area or dates.
 */
package com.calnolio.summa.shared.etl.fsa;

@SuppressWarnings("unused")
public interface InternalParameters {
	boolean containsValuationLevel();
	boolean containsValuationLevelTable();
	boolean containsTimeLevel();
	boolean containsDataLevelTable();
	boolean containsFinancialArea();
	boolean containsFinancialAreasTable();
	boolean containsDates();
}
