package com.calnolio.sarah.shared;

import com.calnolio.lisa.util.Token;

/**
 * Keywords of the import formats shared by the modules (German, English, French spelling).
 */
public final class SarahTokens {

	private SarahTokens() {
	}

	public static final Token SUMMA_IMPORT = new Token("Import", "import", "Importation");
	public static final Token BOOKING = new Token("Buchung", "booking", "Écriture");
	public static final Token AUTO_BOOKING = new Token("Auto-Buchung", "automatic booking", "Écriture automatique");
}
