/*
 * Static guards that run a setter runnable only after a value passes its check. Name and symbol go
 * through the NIL check, with a label used only in the error message. Parent, transaction
 * currency, partner item and transaction category go through the null check, and each passes a
 * runnable that throws an UpdateException with its own German message.
 */
package com.calnolio.summa.database.model.workspace.rql;

import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories.TransactionCategoryRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import calnolio.api.rest.exceptions.UpdateException;

/**
 * Utility class providing different methods for the update of various RQL parameters(objects).
 * Names and symbols are skipped if null and rejected with an exception if nil; other objects are
 * rejected with an exception if null. Otherwise the runnable passed to the method is executed.
 */
public final class RQLParameterUpdateHelper {
	
	private RQLParameterUpdateHelper() {
		// Throws even when reached through reflection, so no instance can exist.
		throw new AssertionError("this is not meant to be instantiated!!!");
	}

	public static void updateGlobalName(Name name, Runnable runnable) {
		checkNotNilAndRun(name, runnable, "Elementname im uiName");
	}
	
	public static void updateName(Name name, Runnable runnable) {
		checkNotNilAndRun(name, runnable, "Name");
	}
	
	public static void updateSymbol(Symbol symbol, Runnable runnable) {
		checkNotNilAndRun(symbol, runnable, "Symbol");
	}

	/**
	 * A null parent throws, with the element name wrapped by Text.safeValueOf in the message.
	 */
	public static <T> void updateParent(T parent, Runnable runnable, String elementName) {
		runUnlessNull(parent,
			runnable,
			() -> {
				throw new UpdateException(UIText.textDE("Das Elternelement von Element '%1' kann nicht gelöscht werden!")
						.param("%1", Text.safeValueOf(elementName))
						.build());
			});	
	}

	public static <T extends TransactionCurrency> void updateTransactionCurrency(T transactionCurrency, Runnable runnable) {
		runUnlessNull(transactionCurrency,
			runnable,
			() -> {
				throw new UpdateException(UIText.DE("Bitte geben Sie für dieses Element eine Standardwährung an!"));
			});
	}

	public static <T extends LegalEntityPartnerItem> void updateLegalEntityPartnerItem(T legalEntityPartnerItem, Runnable runnable) {
		runUnlessNull(legalEntityPartnerItem,
				runnable,
				() -> {
					throw new UpdateException(UIText.DE("Bitte geben Sie für dieses Element einen Partner an!"));
				});
	}

	public static void updateTransactionCategory(TransactionCategoryRQLCapable transactionCategoryRQLCapable, Runnable runnable, String account) {
		runUnlessNull(transactionCategoryRQLCapable,
				runnable,
				() -> {
					// The account string is wrapped as a Name for the message parameter.
					throw new UpdateException(UIText.textDE("Bitte geben Sie eine Bewegungsartenkategorie für das Konto '%1' an!")
							.param("%1", Name.valueOf(account))
							.build());
				});
	}

	private static <T extends Data> void checkNotNilAndRun(T data, Runnable runnable, String elementName) {
		// The null test runs first so that isNIL is never called on null. A null symbol does
		// nothing, a NIL symbol throws, and any other symbol runs the setter.
		if (data == null) return;
		
		if (data.isNIL()) {
			RQLUtil.throwNilInvalidUpdateException(elementName);
		} else {
			runnable.run();	
		}
	}
	
	/**
	 * The exception runnable has to throw to stop the update. If it returned normally, the call
	 * would end without the setter having run.
	 */
	private static <T> void runUnlessNull(T data, Runnable runnable, Runnable exception) {
		if (data == null) {
			exception.run();
		} else {
			runnable.run();
		}
	}
}
