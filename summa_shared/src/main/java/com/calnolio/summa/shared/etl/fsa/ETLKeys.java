/*
 * Holds the ETL category key; the constructor throws if the class is instantiated.
 */
package com.calnolio.summa.shared.etl.fsa;

public class ETLKeys {

	private ETLKeys() {
		throw new UnsupportedOperationException();
	}

	public static final String CAT_ETL = "ETL";
}
