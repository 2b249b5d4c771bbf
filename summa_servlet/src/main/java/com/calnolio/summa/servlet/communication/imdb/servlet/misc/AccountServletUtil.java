package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers that create bookable accounts under a financial position and return them as
 * views. Any id that cannot be resolved is rethrown as ServerAccessException.
 */
public class AccountServletUtil {

	/**
	 * Creates a new {@link com.calnolio.summa.database.model.account.BookableAccount} of given {@link com.calnolio.summa.shared.container.accounttype.AccountType}
	 * with a parent {@link FinancialPosition}.
	 * During the creation process the newly created {@link BookableAccount} is registered on the {@link FinancialPosition}.
	 * @param type the type of the new account
	 * @param financialPositionId The parent {@link FinancialPosition}
	 * @param name the name of the new account
	 * @return the {@link IdentifiableView} object which represents the new account
	 * @throws ServerAccessException if the creation failed
	 */
	public static IdentifiableView createBookableAccount(@NotNull AccountType type,
														 long financialPositionId,
														 String name) throws ServerAccessException {
		try {
			// Creation and registration on the position happen inside the helper. Only the object
			// id leaves this method.
			BookableAccount newBookableAccount = newBookableAccount(type, financialPositionId, name);

			return new IdentifiableView(newBookableAccount.getObjectID());
		} catch (IdentifiableNotFoundException e) {
			// A missing financial position id reaches the caller as ServerAccessException, never
			// as IdentifiableNotFoundException.
			throw new ServerAccessException(e);
		}
	}

	/**
	 * Creates a new {@link com.calnolio.summa.database.model.account.BookableAccount} of given {@link com.calnolio.summa.shared.container.accounttype.AccountType}
	 * with a parent {@link FinancialPosition}.
	 * During the creation process the newly created {@link BookableAccount} is registered on the {@link FinancialPosition} and the carried forward account.
	 * @param type the type of the new account
	 * @param financialPositionId The parent {@link FinancialPosition}
	 * @param name the name of the new account
	 * @param generalLedgerCarriedForwardAccountTransactionTypeId the {@link TransactionType} of the account booking
	 * @param originalTransactionTypeInsteadOfGeneralLedgerCarriedForwardAccount tells whether to use the original {@link TransactionType} of the booking instead of the carried forward {@link TransactionType}
	 * @param carriedForwardAccountId the carried forward account
	 * @return the {@link IdentifiableView} object which represents the new account
	 * @throws ServerAccessException if the creation failed
	 */
	static IdentifiableView createGeneralLedgerAccountView(@NotNull AccountType type,
														   long financialPositionId,
														   String name,
														   long carriedForwardAccountId,
														   @Nullable Long generalLedgerCarriedForwardAccountTransactionTypeId,
														   boolean originalTransactionTypeInsteadOfGeneralLedgerCarriedForwardAccount) throws ServerAccessException {
		try {

			// This lookup runs before the new account is created. An unknown carried forward id
			// therefore fails without creating or registering anything. An id of another type
			// fails the cast with ClassCastException, which is not wrapped.
			BookableAccount carriedForwardAccount = (BookableAccount) IdentifiableManager.current().getIdentifiable(
					carriedForwardAccountId);

			BookableAccount newBookableAccount= newBookableAccount(type, financialPositionId, name);

			newBookableAccount.setGeneralLedgerCarriedForwardAccountAndRegister(carriedForwardAccount);

			// A null id leaves the carried forward transaction type unset on the new account.
			if(generalLedgerCarriedForwardAccountTransactionTypeId != null) {

				TransactionType transactionType =
						(TransactionType) IdentifiableManager.current().getIdentifiable(
								generalLedgerCarriedForwardAccountTransactionTypeId);

				newBookableAccount.setGeneralLedgerCarriedForwardAccountTransactionType(transactionType);
			}
			// The flag is applied on every call, whether or not a transaction type id was given.
			newBookableAccount.usesOriginalTransactionTypeForGeneralLedgerCarriedForward(originalTransactionTypeInsteadOfGeneralLedgerCarriedForwardAccount);

			return new IdentifiableView(newBookableAccount.getObjectID());
		}
		catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}

	/**
	 * Resolves the position first, so an unknown id throws before any account object exists. The
	 * new account is then attached to the position and given the name.
	 */
	private static BookableAccount newBookableAccount(@NotNull AccountType type, long financialPositionId, String name) throws IdentifiableNotFoundException {

		FinancialPosition financialPosition = (FinancialPosition)IdentifiableManager.current().getIdentifiable(financialPositionId);

		BookableAccount newAccount = new BookableAccount(type);
		newAccount.setParentPosition(financialPosition, true, true);
		newAccount.forceName((NameData) NameAndAttributes.valueOf(Name.valueOf(name)));

		return newAccount;
	}

}
