/*
 * Checks that a parenthesised note starting with "DE:" is dropped, together with the space before
 * it, from German names and texts, including built texts with parameters.
 */
package ln.base_data.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TranslatorNoteTest {

	@Test
	void theTranslatorsNoteIsNotShown() {
		assertEquals("Partner", UIName.DE("Partner (DE:MZ)").getText());
		assertEquals("Mitarbeiter:", UIText.DE("Mitarbeiter: (DE:EZ)").getText());
		assertEquals("Einfügen 3", UIText.textDE("Einfügen (DE:Kopieren) %1").param("%1", 3).build().getText());
	}
}
