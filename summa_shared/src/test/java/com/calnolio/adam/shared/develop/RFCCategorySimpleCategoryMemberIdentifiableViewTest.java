/*
 * Checks that a clone of an RFC category view keeps the English name stored as the
 * rfcCategoryEnglish user object, so the copy formats to that name for an en_US locale.
 */
package com.calnolio.adam.shared.develop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.LanguageTag;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;

class RFCCategorySimpleCategoryMemberIdentifiableViewTest {

	/** The copy that Kategorien verwalten edits still shows the English name of an RFC category outside German. */
	@Test
	void aCopyShowsTheEnglishNameOutsideGerman() {
		RFCCategorySimpleCategoryMemberIdentifiableView category = new RFCCategorySimpleCategoryMemberIdentifiableView(4L);
		// With the name data set to Betrieb, the expected Operations can only come from the user
		// object set next.
		category.setNameData((NameData) Name.valueOf("Betrieb"));
		category.setUserObject("rfcCategoryEnglish", "Operations");
		SimpleCategoryMemberIdentifiableView copy = (SimpleCategoryMemberIdentifiableView) category.clone();
		assertEquals(Text.safeValueOf("Operations"), copy.toData(DataFormatContext.of(LanguageTag.en_US)));
	}
}
