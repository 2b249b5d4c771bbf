package com.calnolio.summa.client.sections.legalconsolidation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Constructor;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.shared.ConsolidationSubType;

import ln.base_data.text.Name;
import ln.ui_x.dialog.result.ResultMap;

/**
 * Neu › Schuldenkonsolidierung: what the dialog hands to LegalConsolidationMenuController after OK, the typed name as
 * the text it reads under "name" and the chosen subtype (the dialog itself needs a display).
 */
class NewConsolidationConfigDialogTest {

	@Test
	void okGivesTheTypedNameAsTextAndTheChosenSubtype() throws Exception {
		Constructor<NewLiabilitiesOrProfitLossConsolidationConfigDialogCreator> constructor = NewLiabilitiesOrProfitLossConsolidationConfigDialogCreator.class
				.getDeclaredConstructor(UIContext.class, boolean.class);
		constructor.setAccessible(true);
		NewLiabilitiesOrProfitLossConsolidationConfigDialogCreator dialog = constructor.newInstance(null, true);
		dialog.setNewElementName(Name.valueOf("Schulden MT"));
		ResultMap<String> result = new ResultMap<>(false);
		dialog.updateResult(result);
		assertEquals("Schulden MT", result.get("name"));
		assertEquals(ConsolidationSubType.PARTNER_ACCOUNT_CONSOLIDATION, result.get("selectedConsolidationSubType"));
	}
}
