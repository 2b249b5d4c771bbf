/*
 * Builds currency model elements and attaches each to a folder, falling back to the current
 * Currency2Model's root folder of its kind when the parent is null. The two user-defined currency
 * methods create a linked pair. They make the display currency first, then the transaction
 * currency that holds it, and last set the display currency's back link. Name clashes are checked
 * before anything is created unless overwrite is set, and a clash is refused with an
 * IllegalUserActionException. The public doCreate methods skip that check.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion.PersistentCurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion.PersistentCurrencyConversionFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.displaycurrency.PersistentDisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.displaycurrency.PersistentDisplayCurrencyFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.transactioncurrency.PersistentTransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.transactioncurrency.PersistentTransactionCurrencyFolder;

import java.util.Iterator;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates the elements of the currency model and puts them into their folder (the model's root
 * folder of their kind where none is given).
 */
public final class Currency2Factory {

	private Currency2Factory() {
		throw new UnsupportedOperationException("snh: invocation not supported!");
	}

	/** A technical transaction currency (no display currency) under a fixed object ID. */
	@NotNull
	public static PersistentTransactionCurrency createTransactionCurrency(long objectID, @NotNull NameAndAttributes name) {
		// The null display currency sets this technical kind apart; it goes to the transaction
		// currency root folder.
		PersistentTransactionCurrency currency = new PersistentTransactionCurrency(objectID, (NameData) name, null);
		currency.setParent(Currency2Model.getCurrent().getTransactionCurrencyRoot());
		return currency;
	}

	/**
	 * A user defined transaction currency with its mirroring display currency, which goes into the
	 * display currency root folder. Thousands are separated.
	 *
	 * @param overwrite whether the name is taken even where another transaction currency has it (the
	 *                  user confirmed it); else that is refused with the error code "NameAlreadyInUse"
	 */
	@NotNull
	public static PersistentTransactionCurrency createTransactionCurrency(int decimalDigits, @Nullable PersistentTransactionCurrencyFolder parent,
			@Nullable NameData name, boolean overwrite) {
		if (!overwrite) {
			// The check runs before anything is created, so a refused name leaves no half-built
			// pair behind.
			checkNameFree(Currency2Model.getCurrent().getTransactionCurrencyIterator(true, true, true), name,
					"Es existiert bereits eine Transaktionsw\u00e4hrung mit dem Namen '%1'.\nM\u00f6chten Sie diesen Namen trotzdem verwenden?");
		}
		// The display currency comes first, with object ID 0 and always in the display root
		// folder, because the transaction currency constructor takes it. The back link is set
		// afterwards because the transaction currency does not exist before this point.
		PersistentDisplayCurrency displayCurrency = doCreateDisplayCurrency(0, decimalDigits, null, nameOf(name), true);
		PersistentTransactionCurrency transactionCurrency = doCreateTransactionCurrency(parent, nameOf(name), true, displayCurrency);
		displayCurrency.setTransactionCurrency(transactionCurrency);
		return transactionCurrency;
	}

	/**
	 * A user defined display currency with its mirroring transaction currency, which goes into the
	 * transaction currency root folder. Thousands are separated.
	 *
	 * @param overwrite as for {@link #createTransactionCurrency(int, PersistentTransactionCurrencyFolder, NameData, boolean)},
	 *                  among the display currencies
	 */
	@NotNull
	public static PersistentDisplayCurrency createDisplayCurrency(int decimalDigits, @Nullable PersistentDisplayCurrencyFolder parent,
			@Nullable NameData name, boolean overwrite) {
		if (!overwrite) {
			checkNameFree(Currency2Model.getCurrent().getDisplayCurrencyIterator(true), name,
					"Es existiert bereits eine Anzeigew\u00e4hrung mit dem Namen '%1'.\nM\u00f6chten Sie diesen Namen trotzdem verwenden?");
		}
		PersistentDisplayCurrency displayCurrency = doCreateDisplayCurrency(0, decimalDigits, parent, nameOf(name), true);
		// Mirrors the transaction case: the transaction currency is built from the new display
		// currency and always goes to the transaction root folder.
		displayCurrency.setTransactionCurrency(doCreateTransactionCurrency(null, nameOf(name), true, displayCurrency));
		return displayCurrency;
	}

	private static void checkNameFree(@NotNull Iterator<? extends Identifiable> currencies, @Nullable NameData name, @NotNull String question) {
		// A null name is first turned into a name by nameOf. Global names are compared ignoring
		// case, so 'eur' clashes with an existing 'EUR'. The first match throws with the question
		// text, its %1 filled with the new name, the code NameAlreadyInUse and the name as passed
		// in.
		String text = nameOf(name).getGlobalName().stringValue();
		while (currencies.hasNext()) {
			if (currencies.next().getNameData().getGlobalName().stringValue().equalsIgnoreCase(text)) {
				throw new IllegalUserActionException(UITextBlock.textDE(question).param("%1", text).build(), "NameAlreadyInUse", name);
			}
		}
	}

	/**
	 * @param objectID the object ID, or 0 for a new one
	 */
	@NotNull
	public static PersistentDisplayCurrency doCreateDisplayCurrency(long objectID, int decimalDigits, @Nullable PersistentDisplayCurrencyFolder parent,
			@NotNull NameAndAttributes name, boolean threeDigitSeparator) {
		PersistentDisplayCurrency currency = new PersistentDisplayCurrency(objectID, decimalDigits, threeDigitSeparator, (NameData) name);
		currency.setParent(parent != null ? parent : Currency2Model.getCurrent().getDisplayCurrencyRoot());
		return currency;
	}

	/**
	 * @param threeDigitSeparator kept by the display currency, which gives the formatting
	 */
	@NotNull
	public static PersistentTransactionCurrency doCreateTransactionCurrency(@Nullable PersistentTransactionCurrencyFolder parent,
			@NotNull NameAndAttributes name, boolean threeDigitSeparator, @NotNull PersistentDisplayCurrency displayCurrency) {
		// The object ID is always 0 here; a fixed ID is possible only through the technical
		// overload.
		PersistentTransactionCurrency currency = new PersistentTransactionCurrency(0, (NameData) name, displayCurrency);
		currency.setParent(parent != null ? parent : Currency2Model.getCurrent().getTransactionCurrencyRoot());
		return currency;
	}

	@NotNull
	public static CurrencyConversion createCurrencyConversion(@NotNull TransactionCurrency source, @NotNull DisplayCurrency target,
			@Nullable PersistentCurrencyConversionFolder parent) {
		PersistentCurrencyConversion conversion = new PersistentCurrencyConversion(source, target);
		conversion.setParent(parent != null ? parent : Currency2Model.getCurrent().getCurrencyConversionRoot());
		return conversion;
	}

	@NotNull
	public static PersistentTransactionCurrencyFolder createTransactionCurrencyFolder(@Nullable PersistentTransactionCurrencyFolder parent,
			@Nullable NameData name) {
		// A null name becomes Name.NIL; the same fallback is used for all three folder kinds.
		PersistentTransactionCurrencyFolder folder = new PersistentTransactionCurrencyFolder(name != null ? name : Name.NIL);
		folder.setParent(parent != null ? parent : Currency2Model.getCurrent().getTransactionCurrencyRoot());
		return folder;
	}

	@NotNull
	public static PersistentDisplayCurrencyFolder createDisplayCurrencyFolder(@Nullable PersistentDisplayCurrencyFolder parent,
			@Nullable NameData name) {
		PersistentDisplayCurrencyFolder folder = new PersistentDisplayCurrencyFolder(name != null ? name : Name.NIL);
		folder.setParent(parent != null ? parent : Currency2Model.getCurrent().getDisplayCurrencyRoot());
		return folder;
	}

	@NotNull
	public static PersistentCurrencyConversionFolder createCurrencyConversionFolder(@Nullable PersistentCurrencyConversionFolder parent,
			@Nullable NameData name) {
		PersistentCurrencyConversionFolder folder = new PersistentCurrencyConversionFolder(name != null ? name : Name.NIL);
		folder.setParent(parent != null ? parent : Currency2Model.getCurrent().getCurrencyConversionRoot());
		return folder;
	}

	private static NameAndAttributes nameOf(@Nullable NameData name) {
		// Values that already are NameAndAttributes pass through unchanged; all others, with null
		// replaced by Name.NIL, are wrapped via valueOf.
		return name instanceof NameAndAttributes ? (NameAndAttributes) name : NameAndAttributes.valueOf(name != null ? name : Name.NIL);
	}
}
