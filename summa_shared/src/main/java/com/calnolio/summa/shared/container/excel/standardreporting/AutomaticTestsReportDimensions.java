/*
 * Enumerates three dimensions of an automatic tests report. Each constant carries a German display
 * label, a persistent key and a 16-pixel symbol, and toString yields the display label.
 */
package com.calnolio.summa.shared.container.excel.standardreporting;

import ln.base_data.other.Symbol;

public enum AutomaticTestsReportDimensions {

	VVALUATION_LEVELS("Bewertungsebenen", "automaticTestsReportDimensionsValuationLevels",
			Symbol.VALUATIONLEVEL_16), TIME_LEVELS("Datenebenen", "automaticTestsReportDimensionsTimeLevels",
					Symbol.TIMELEVEL_16), ACCOUNTING_AREAS("Buchungskreise",
							"automaticTestsReportDimensionsAccountingAreas", Symbol.RING_BLUE_16);

	private String persistentName;
	private String displayName;
	private Symbol symbol;

	/**
	 * The display label comes first and the persistent key second. This is the reverse of the
	 * field order, so keep it in mind when adding constants.
	 */
	AutomaticTestsReportDimensions(String displayName, String persistentName, Symbol symbol) {
		this.displayName = displayName;
		this.persistentName = persistentName;
		this.symbol = symbol;
	}

	public String getPersistentName() {
		return persistentName;
	}

	public String getName() {
		return displayName;
	}

	@Override
	public String toString() {
		return this.getName();
	}

	public Symbol getSymbol() {
		return symbol;
	}
}
