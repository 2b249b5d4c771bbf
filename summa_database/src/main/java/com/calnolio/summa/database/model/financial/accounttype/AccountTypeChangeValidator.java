package com.calnolio.summa.database.model.financial.accounttype;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.PositionModelUtil;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import java.util.Set;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Static checks run before an account type change is applied. Each failed check throws
 * IllegalUserActionException; a passing check returns without effect.
 */
public class AccountTypeChangeValidator {

	/**
	 * Throws so that even reflective instantiation fails; only the static methods are meant to be
	 * used.
	 */
	private AccountTypeChangeValidator() {
		throw new AssertionError("snh: this is not meant to be instantiated!");
	}

	/**
	 * Validates the passed account type change for all passed account type
	 * owners that are value holders.
	 *
	 * @param accountTypeOwner the value holder whose name is used for error
	 * output
	 * @param allAccountTypeOwners the account type owners for which the
	 * account type change is validated
	 * @param newAccountType the new account type for the passed account type
	 * owners
	 * @param hasMonthBalances function that determines if the passed account
	 * type owners account values are storable as month balances
	 */
	public static void validateAccountTypeChange(@NotNull ValueHolder accountTypeOwner, @NotNull Set<AccountTypeOwner> allAccountTypeOwners, AccountType newAccountType, Function<Set<AccountTypeOwner>, Boolean> hasMonthBalances) {
		// Evaluated once for the whole set, so every owner below is checked against the same month
		// balance flag.
		final boolean hasMonthBalances_ = hasMonthBalances.apply(allAccountTypeOwners);
		String errorOutputTarget = accountTypeOwner.getNameAsString();

		// Owners that are not value holders are skipped. Every message names the owner passed in,
		// not the owner being checked.
		allAccountTypeOwners.stream().filter(ao -> ao instanceof ValueHolder).forEach(ao -> {
			validateAccountTypeChange(errorOutputTarget, (ValueHolder) ao, newAccountType, hasMonthBalances_);
		});
	}

	/**
	 * Checks if the passed parameters for an account type change are correct.
	 *
	 * @param errorOutputTarget string that is used for error output
	 * @param accountTypeOwner the value holder whose account type changes
	 * @param newAccountType the new account type for the passed account type
	 * owner
	 * @param hasMonthBalanceValues determines if the passed account type owners
	 * account values are storable as month balances
	 * @throws IllegalUserActionException if the account type change is not
	 * allowed
	 */
	public static void validateAccountTypeChange(@NotNull String errorOutputTarget, @NotNull ValueHolder accountTypeOwner, @NotNull AccountType newAccountType, boolean hasMonthBalanceValues) {

		// The same guard is repeated in validateBookableAccountChange, so calling that method
		// directly is also a no-op before initialization.
		if (!ModelRoot.isModelInitialized()) {
			/*
			 * nothing to validate while the model isn't initialized.
			 */
			return;
		}

		/*
		 * check that the new account type is allowed for the position
		 * model of the position or account being created.
		 */
		validateAccountTypeForPositionModel(accountTypeOwner, newAccountType, accountTypeOwner.getParentPosition());

		// The position model check above runs even when the type is unchanged; only the checks
		// below are skipped for an unchanged type.
		AccountType accountTypeOwnerOldAccountType;
		if (Util.equals(accountTypeOwnerOldAccountType = accountTypeOwner.getAccountType(), newAccountType)) {
			/*
			 * nothing changed.
			 */
			return;
		}
		// An owner without its own type is compared against the parent's type; with no parent, the
		// old type stays null.
		if (accountTypeOwnerOldAccountType == null) {
			/*
			 * fall back to the account type of the parent position.
			 */
			final FinancialPosition parentPosition = accountTypeOwner.getParentPosition();
			accountTypeOwnerOldAccountType = (parentPosition != null) ? parentPosition.getAccountType() : null;
		}

		// With neither an own nor a parent type, any new type passes, apart from the position
		// model check.
		if (accountTypeOwnerOldAccountType == null) {
			/*
			 * no old account type to compare against.
			 */
			return;
		}

		// A unit type difference is rejected whether or not month balances exist; only the message
		// differs for positions and accounts.
		if (accountTypeOwnerOldAccountType.getUnitType() != newAccountType.getUnitType()) {
			if (accountTypeOwner instanceof Position) {
				/*
				 * the unit type of a position cannot change.
				 */
				throw new IllegalUserActionException(UIText.textDE("Die Position '%1' kann nicht angelegt werden, weil ihr Datentyp '%2' nicht mit dem Datentyp '%3' der übergeordneten Position übereinstimmt!").param("%1", (Data) accountTypeOwner.getName()).param("%2", accountTypeOwnerOldAccountType.getUnitTypeName()).param("%3", newAccountType.getUnitTypeName()).build(), "KEY_CantChangeAccountType:");
			}
			throw new IllegalUserActionException(UIText.textDE("Das Konto '%1' kann nicht angelegt werden, weil sein Datentyp '%2' nicht mit dem Datentyp '%3' der übergeordneten Position übereinstimmt!").param("%1", (Data) accountTypeOwner.getName()).param("%2", accountTypeOwnerOldAccountType.getUnitTypeName()).param("%3", newAccountType.getUnitTypeName()).build(), "KEY_CantChangeAccountType:");
		}

		// Only positions are stopped here. Accounts get their value type check in
		// validateBookableAccountChange. The message asks the user to continue, and its key lets
		// the caller tell this case apart.
		if (hasMonthBalanceValues && accountTypeOwnerOldAccountType.getValueType() != newAccountType.getValueType() && accountTypeOwner instanceof Position) {
			throw new IllegalUserActionException(UITextBlock.textDE("Der Periodentyp der Position '%1' wird durch diese Operation geändert.\nDer Periodentyp aller untergeordneten Positionen und Konten wird ebenfalls geändert.\nMöchten Sie dennoch fortfahren?").param("%1", (Data) Text.valueOf(errorOutputTarget)).build(), "KEY_DifferingAccountTypes:");
		}

		if (accountTypeOwner instanceof Account) {
			validateBookableAccountChange((Account) accountTypeOwner, newAccountType, hasMonthBalanceValues);
		}

	}

	/**
	 * Checks if the passed new account type is allowed for the model type of
	 * the current model.
	 *
	 * @param accountTypeOwner the owner whose name is used in error messages
	 * @param newAccountType the nev Account Type
	 * @param position the position in whose position model the account type change is done
	 * @throws IllegalUserActionException if the account type change is not
	 * allowed
	 */
	public static void validateAccountTypeForPositionModel(AccountTypeOwner accountTypeOwner, AccountType newAccountType, FinancialPosition position) {
		// Nothing is checked without an initialized model, a new type or a parent position.
		if (!SummaRoot.isModelInitialized() || newAccountType == null || position == null) {
			return;  // no validation needed
		}

		final FinancialPositionModel positionModel = position.getPositionModel();
		// Statistic books do not count as general ledger here, so their types are checked as for
		// other position models.
		final boolean generalLedger = PositionModelUtil.isGeneralLedgerButNotStatisticBook(positionModel);

		if (!newAccountType.isValidForPositionModel(positionModel.getPositionModelType(), generalLedger)) {
			// A type that is invalid for a position model which is neither a general ledger nor a
			// sub ledger passes without an error.
			if (generalLedger) {
				throw new IllegalUserActionException(UITextBlock.textDE("Der Vorgang kann nicht ausgeführt werden, weil das "
					+ "Element '%1' nicht angelegt werden kann.\n"
					+ "In einem Hauptbuch dürfen nur Konten und Positionen vom Datentyp 'Währungsbetrag' und "
					+ "Periodentyp 'Saldo mit Periodenübertrag' angelegt werden!").param("%1", accountTypeOwner.getNameData()).build());
			} else if (PositionModelUtil.isSubLedger(positionModel)) {
				throw new IllegalUserActionException(UITextBlock.textDE("Der Vorgang kann nicht ausgeführt werden, weil das "
					+ "Element '%1' nicht angelegt werden kann.\n"
					+ "In einem Nebenbuch dürfen nur Konten und Positionen vom Datentyp 'Währungsbetrag' und "
					+ "Periodentyp 'Verkehrszahl' oder 'Saldo mit Periodenübertrag' angelegt werden!").param("%1", accountTypeOwner.getNameData()).build());
			}
		}
	}

	/**
	 * Checks if the passed account may be changed with the passed account
	 * parameters.
	 *
	 * @param account the revised account
	 * @param newAccountType the new account type
	 * @param hasFlowValues determines if a changed value type has to be
	 * confirmed
	 * @throws IllegalUserActionException if the change of the passed account is
	 * not allowed
	 */
	private static void validateBookableAccountChange(Account account, AccountType newAccountType, boolean hasFlowValues) {
		AccountType accountOldAccountType = account.getAccountType();

		if (!ModelRoot.isModelInitialized()) {
			/*
			 * nothing to validate while the model isn't initialized.
			 */
			return;
		}
		if (Util.equals(accountOldAccountType, newAccountType)) {
			/*
			 * nothing to check if account type did not change
			 */
			return;
		}
		// Non-bookable accounts pass; only bookable accounts carry currency difference links.
		if (!(account instanceof BookableAccount)) {
			/*
			 * only bookable accounts are checked.
			 */
			return;
		}

		final BookableAccount ba = (BookableAccount) account;
		// Both currency difference cases reject any type change, even one that leaves the unit
		// type as it is.
		if (ba.isCurrencyDifferenceAccount()) {
			throw new IllegalUserActionException(UIText.textDE("Das Konto '%1' ist ein Währungsdifferenzkonto. Der Datentyp darf nicht verändert werden!").param("%1", ba.getNameData()).build());
		}
		if (ba.hasACurrencyDifferenceAccount()) {
			throw new IllegalUserActionException(UIText.textDE("Das Konto '%1' hat ein Währungsdifferenzkonto. Der Datentyp darf nicht verändert werden!").param("%1", ba.getNameData()).build());
		}
		// The flag is the month balance flag from the caller. A value type change then needs the
		// same confirmation as for positions.
		if (hasFlowValues && accountOldAccountType.getValueType() != newAccountType.getValueType()) {
			throw new IllegalUserActionException(UITextBlock.textDE("Der Periodentyp des Kontos '%1' wird durch diese Operation geändert.\nMöchten Sie dennoch fortfahren?").param("%1", (Data) ba.getName()).build(), "KEY_DifferingAccountTypes:");
		}
	}

}
