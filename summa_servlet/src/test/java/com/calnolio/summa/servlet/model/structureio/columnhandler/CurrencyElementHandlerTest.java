package com.calnolio.summa.servlet.model.structureio.columnhandler;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyFacade;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrencyFolder;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;

/**
 * The structure import of the currency workspace begins behind its licence check (the element is loaded only with
 * FI-Basis, which this installation has not): the handler holds the loaded element and moves it as a row asks.
 */
class CurrencyElementHandlerTest {

	@Test
	void movesACurrencyToTheRootOfItsKind(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> TestServer.write("tester", "currency move behind the licence check", () -> {
			CurrencyFacade currencies = SummaRoot.current().getCurrencyFacade();
			DisplayCurrencyFolder folder = currencies.createDisplayCurrencyFolder(currencies.getDisplayCurrencyRoot(),
					(NameData) UIName.DE("Ordner"));
			DisplayCurrency currency = currencies.createDisplayCurrency(2, folder, (NameData) UIName.DE("CHF"), false);
			CurrencyElementHandler handler = new CurrencyElementHandler(Set.of());
			handler.setElement((DefaultIdentifiable) currency);

			// a row with ParentID [ROOT]
			handler.moveElement("oid", "[ROOT]", -1, new ElementRowContext("tester", List.of(), new AttributableCache()));
			assertSame(currencies.getDisplayCurrencyRoot(), currency.getParent());
			return currency.getObjectID();
		}));
	}
}
