package com.calnolio.lisa.util.print;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DefaultHeaderFooterPartTest {

	/** A print preview's footer (e.g. Audit Trail › Drucken) writes its date in the user's date format, as the table above it. */
	@Test
	void theFooterWritesTheDateInTheUsersDateFormat() {
		ln.base_data.locale.DataFormatContext shown = ln.base_data.locale.DisplayDataFormatContextManager.getDisplayDataFormatContext();
		com.calnolio.lisa.locale.UILocaleManager manager = com.calnolio.lisa.locale.UILocaleManager.getInstance();
		com.calnolio.lisa.locale.UIDateFormat chosen = com.calnolio.lisa.locale.UILocaleManager.getUIDateFormat();
		manager.setUIDateFormat(com.calnolio.lisa.locale.UIDateFormat.YYYY_MM_DD_DASHED);
		try {
			String footer = new DefaultHeaderFooterPart(1, true, true).createString(new PrintContext(null, null, 0, 1, 1.0));
			assertEquals(java.time.LocalDate.now() + ", Seite 1 von 1", footer);
		} finally {
			manager.setUIDateFormat(chosen);
			ln.base_data.locale.DisplayDataFormatContextManager.setDisplayDataFormatContext(shown);
		}
	}
}
