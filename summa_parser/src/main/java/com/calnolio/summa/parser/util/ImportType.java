/*
 * Two fixed instances stand for importing actual period values or cumulated balances. The private
 * constructor allows no others, so getImportType maps a boolean onto one of them and instances can
 * be compared by identity.
 */
package com.calnolio.summa.parser.util;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

public class ImportType {
	public static final ImportType IMPORT_TYPE_ACTUAL_VALUES = new ImportType( true );
	public static final ImportType IMPORT_TYPE_CUMULATED_VALUES = new ImportType( false );


	public static ImportType getImportType( boolean aActualImport ) {
		if ( aActualImport ) {
			return IMPORT_TYPE_ACTUAL_VALUES;
		} else {
			return IMPORT_TYPE_CUMULATED_VALUES;
		}
	}

	static final ImportType[] ALL_TYPES = { IMPORT_TYPE_ACTUAL_VALUES, IMPORT_TYPE_CUMULATED_VALUES };

	private ImportType( boolean actualImport ) {
		this.actualImport = actualImport;
	}

	@Override
	public String toString() {
		// Converts the German label for the kind of values into a display string.
		return DisplayDataFormatContextManager.toDisplayString( isActualImport() ? UIText.DE( "Verkehrszahlen" ) : UIText.DE( "Salden (kumulierte Werte)" ) );
	}

	private boolean actualImport;

	public boolean isActualImport() {
		return actualImport;
	}

}
