/*
 * Reads an exchange-rate-table reference from an import row and adds that currency conversion to
 * the row's financial area. handleCheckedRow takes a lookup attribute and an id from the two
 * columns and resolves the element through a new ExchangeRateTableElementHandler with a READ
 * check. It then passes the result to addConversion. addConversion rejects areas that already have
 * booking entries, and rejects any table whose transaction and display currencies match one
 * already configured. Otherwise it writes back a copied, extended list.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;

public class ExchangeRateTableIdColumnHandler extends AbstractColumnHandler<ElementHandler<?>> {
	static final String ID_COLUMN_NAME = "ExchangeRateTableID";
	/**
	 * Derived name, so this column is "ExchangeRateTableID_Attribute".
	 */
	static final String ATTRIBUTE_COLUMN_NAME = ID_COLUMN_NAME + "_Attribute";

	public ExchangeRateTableIdColumnHandler(List<String> allElementIds) throws LNActionException {
		super(allElementIds, new ArrayList<Column>() {
			{
				// The two columns differ only in the flag passed to Column, which is true just for
				// the id column.
				add(new Column(ATTRIBUTE_COLUMN_NAME, false));
				add(new Column(ID_COLUMN_NAME, true));
			}
		});
	}

	@Override
	protected void handleCheckedRow(@NotNull RowContext<ElementHandler<?>> diffCreationData)
			throws LNActionException {
		// The row context turns the attribute column's text into a lookup attribute. This happens
		// before the blank-id check, so it is resolved even for rows that are then skipped.
		final String idAttribute = diffCreationData.getAttribute(getStringValueFor(ATTRIBUTE_COLUMN_NAME, diffCreationData));
		final String idValue = getStringValueFor(ID_COLUMN_NAME, diffCreationData);
		// A blank id leaves the area's conversions untouched, so clearing the column never removes
		// a table that is already configured.
		if (StringUtil.isEmpty(idValue)) {
			return;
		}

		FinancialArea financialArea = getFinancialArea(diffCreationData.getHandler());
		// Returns null when no element matches the id, and addConversion treats null as nothing to
		// add, so an unknown id is skipped without an error.
		CurrencyConversion currencyConversion = findConversion(idAttribute, idValue,
				diffCreationData.getAttributableCache());
		addConversion(financialArea, currencyConversion);
	}

	@Override
	protected boolean isCorrectHandler(ObjectHandler<?> handler) {
		// Only accounting-area and group handlers are accepted, and getFinancialArea expects their
		// elements to be FinancialArea instances.
		return (handler instanceof AccountingAreaElementHandler || handler instanceof GroupElementHandler);
	}

	@NotNull
	private FinancialArea getFinancialArea(ElementHandler<?> handler) {
		// The assertion runs only with assertions enabled; the instanceof check below is what
		// guards the cast in every run.
		assert isCorrectHandler(handler);
		Identifiable element = handler.getElement();
		if (element instanceof FinancialArea) {
			return (FinancialArea) element;
		} else
			throw new ShouldNeverHappenException(String
					.format("The element of the handler %s is not a FinancialArea as expected but %s, which indicates a bug",
							handler.getClass(), element));
	}

	private CurrencyConversion findConversion(String idAttribute, String idValue, AttributableCache attributableCache)
			throws LNActionException {
		// The handler is built with an empty id set only so that its lookup can be reused, with
		// READ as the permission check type.
		DefaultIdentifiable element = new ExchangeRateTableElementHandler(Collections.<String> emptySet())
				.findIdentifiable(idAttribute, idValue, ObjectHandler.PermissionCheckType.READ, attributableCache);
		if (element == null) {
			return null;
		}
		// An element that exists but is not a CurrencyConversion stops the import with an error
		// instead of being skipped.
		if (!(element instanceof CurrencyConversion))
			throw LNActionException.createInternalError(
					UIText.textDE("Das Element '%1' ist keine Wechselkurstabelle!").param("%1", element.getName())
							.build());
		return (CurrencyConversion) element;
	}

	private void addConversion(FinancialArea financialArea, CurrencyConversion currencyConversion)
			throws LNActionException {
		List<CurrencyConversion> conversions = financialArea.getCurrencySupport().getConfiguredCurrencyConversions();

		// A missing table, or one already in the list, changes nothing, so re-importing the same
		// row is harmless. This check runs before the booking check, so a table that is already
		// assigned passes even on an area with bookings.
		if (currencyConversion == null || conversions.contains(currencyConversion)) {
			return;
		}
		if (financialArea.isAffectedByBookingEntry())
			throw LNActionException.createInternalError(UIText.DE("Sie können keine Wechselkurstabelle für einen "
					+ "Buchungskreis hinzufügen, für den bereits Buchungen existieren!"));
		// Two tables conflict when both currencies are equal. For example, an existing EUR→USD
		// table and a new, differently named EUR→USD table are rejected, while a new EUR→CHF table
		// is accepted.
		if (conversions.stream().anyMatch(sameCurrencies(currencyConversion)))
			throw LNActionException
					.createInternalError(UIText
							.textDE("Die Wechselkurstabelle '%1' kann dem Buchungskreises '%2' nicht "
									+ "zugeordnet werden, da bereits eine Wechselkurstabelle mit Transaktionswährung '%3' "
									+ "und Anzeigewährung '%4' hinterlegt ist!")
							.param("%1", currencyConversion.getName()).param("%2", financialArea.getName())
							.param("%3", currencyConversion.getTransactionCurrency().getName())
							.param("%4", currencyConversion.getDisplayCurrency().getName()).build());
		// The configured list is copied and then set back as a whole, rather than changed in
		// place.
		List<CurrencyConversion> newConversions = new ArrayList<>(conversions);
		newConversions.add(currencyConversion);
		financialArea.getCurrencySupport().setCurrencyConversions(newConversions);
	}

	/**
	 * Compares with equals on the transaction currency first and then on the display currency.
	 * Both must match for the predicate to return true.
	 */
	private Predicate<CurrencyConversion> sameCurrencies(CurrencyConversion other) {
		return it -> {
			if (!it.getTransactionCurrency().equals(other.getTransactionCurrency())) {
				return false;
			}
			if (!it.getDisplayCurrency().equals(other.getDisplayCurrency())) {
				return false;
			}
			return true;
		};
	}

}
