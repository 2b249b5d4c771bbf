/*
 * Exposes a bookable account as a REST resource through default methods that unwrap the underlying
 * BookableAccount with getCastedInstance and hand work to it, to the account REST manager of the
 * current SummaRoot, or to the LedgerSaldoSwitchHandler singleton. Domain IDs are created,
 * registered and removed by that manager, which is also the parent resource, and the encoded
 * domain ID forms the path segment. The read handler fills a response message from account state.
 * The update handler passes each current value as the default to the matching request getter
 * before applying it. Three child resources wrap this account for saldo-switch, carried-forward
 * and partner details.
 */
package com.calnolio.summa.database.model.financial.rql.account;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.DebitCredit;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.ValueHolderSymbolFactory;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.account.saldoswitch.SaldoSwitchBookingInformation;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories.TransactionCategoryRQLCapable;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.rql.ValueHolderRQLUtil;
import com.calnolio.summa.database.model.financial.rql.account._message._AccountRQLCapable;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.RQLAccountOrPosition;
import com.calnolio.summa.database.model.financial.rql.position.PositionRQLCapable;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.ledger.GeneralLedgerCarriedForwardAccountContainer;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Bool;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;
import ln.base_util.Util;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

public interface AccountRQLCapable extends RQLAccountOrPosition, Castable<BookableAccount>, DomainIdentifiable, Resource {

	@Override
	default int createDomainID() {
		// The manager receives the unwrapped BookableAccount rather than this interface, and the
		// same holds for the remove and register calls below.
		return SummaRoot.current().getAccountRestManager().createDomainID(this.getCastedInstance());
	}

	@Override
	default void removeDomainID() {
		SummaRoot.current().getAccountRestManager().removeDomainID(this.getCastedInstance());
	}

	@Override
	default void registerDomainID() {
		SummaRoot.current().getAccountRestManager().registerDomainID(this.getCastedInstance());
	}

	default BookableAccount getGeneralLedgerCarriedForwardAccount() {
		return this.getCastedInstance().getGeneralLedgerCarriedForwardAccount();
	}

	default TransactionType getGeneralLedgerCarriedForwardAccountTransactionType() {
		return this.getCastedInstance().getGeneralLedgerCarriedForwardAccountTransactionType();
	}

	default void setGeneralLedgerCarriedForwardAccountProperties(GeneralLedgerCarriedForwardAccountContainer properties) {
		this.getCastedInstance().setGeneralLedgerCarriedForwardAccountProperties(properties, false);
	}

	default boolean hasGeneralLedgerCarriedForwardAccountFixedTransactionType() {
		// The transaction type is fixed exactly when the account does not reuse the original
		// transaction type for carried-forward bookings, so this returns the negation of that
		// flag.
		return !this.getCastedInstance().usesOriginalTransactionTypeForGeneralLedgerCarriedForward();
	}

	default boolean isAccountSaldoSwitchEnabled() {
		return LedgerSaldoSwitchHandler.getInstance().isAccountSaldoSwitchAccount(this.getCastedInstance());
	}

	default DebitCredit getSaldoSwitchValueType() {
		// Yields DEBIT when the handler names this same account as the debit saldo-switch account
		// for it, and CREDIT in every other case.
		return Util.equals(LedgerSaldoSwitchHandler.getInstance().getDebitSaldoSwitchAccount(this.getCastedInstance()), this.getCastedInstance()) ? DebitCredit.DEBIT : DebitCredit.CREDIT;
	}

	default PositionRQLCapable getOppositePosition() {
		// Looks up the account on the other side of the saldo switch and returns that account's
		// parent position, not the account itself.
		return LedgerSaldoSwitchHandler.getInstance().getOppositeSaldoSwitchAccount(this.getCastedInstance()).getParentPosition();
	}

	/**
	 * Each of the booking-information getters below fetches the information from the handler again
	 * on every call instead of caching it.
	 */
	default TransactionType getCreditTransactionTypeForCreditAccount() {
		return LedgerSaldoSwitchHandler.getInstance().getSaldoSwitchBookingInformationForAccount(this.getCastedInstance()).getCreditTransactionTypeForCreditAccount();
	}

	default boolean isSaldoSwitchPerLegalEntityPartner() {
		return LedgerSaldoSwitchHandler.getInstance().getSaldoSwitchBookingInformationForAccount(this.getCastedInstance()).isSaldoSwitchPerLegalEntityPartner();
	}

	default TransactionType getCreditTransactionTypeForDebitAccount() {
		return LedgerSaldoSwitchHandler.getInstance().getSaldoSwitchBookingInformationForAccount(this.getCastedInstance()).getCreditTransactionTypeForDebitAccount();
	}

	default TransactionType getDebitTransactionTypeForCreditAccount() {
		return LedgerSaldoSwitchHandler.getInstance().getSaldoSwitchBookingInformationForAccount(this.getCastedInstance()).getDebitTransactionTypeForCreditAccount();
	}

	default TransactionType getDebitTransactionTypeForDebitAccount() {
		return LedgerSaldoSwitchHandler.getInstance().getSaldoSwitchBookingInformationForAccount(this.getCastedInstance()).getDebitTransactionTypeForDebitAccount();
	}

	default void disableSaldoSwitch() {
		LedgerSaldoSwitchHandler.getInstance().disableAccountSaldoSwitch(this.getCastedInstance());
	}

	default void modifySaldoSwitch(SaldoSwitchBookingInformation properties) {
		LedgerSaldoSwitchHandler.getInstance().modifyAccountSaldoSwitch(this.getCastedInstance(), properties);
	}

	/**
	 * Enabling needs the parent position for the switch as well as the booking properties, while
	 * modify takes only the properties and disable takes neither.
	 */
	default void enableSaldoSwitch(FinancialPosition parentPosition, SaldoSwitchBookingInformation properties) {
		LedgerSaldoSwitchHandler.getInstance().enableAccountSaldoSwitch(this.getCastedInstance(), parentPosition, properties);
	}

	@Override
	default Resource getParentResource() {
		return SummaRoot.current().getAccountRestManager();
	}

	@Override
	default URIPathSegment getPathSegment() {
		// The segment is built from getDomainID, so the account needs a domain ID before its path
		// can be formed.
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(this.getDomainID()));
	}

	@Read
	default void read(_AccountRQLCapable.Read responseMessage) throws ResourceException {
		BookableAccount account = this.getCastedInstance();
		// Computed once and used twice: as the separate-currency-difference flag and to decide
		// whether the difference account is sent at all (null when false).
		boolean useExternalCurrencyAccount = account.hasACurrencyDifferenceAccount();
		NameAndAttributes naa = SkinUtil.createNameAndAttributes(account);

		responseMessage.setName(SkinUtil.getUserDefinedName(account));
		responseMessage.setNameAndAttributes(naa);
		// The same NameAndAttributes object is reused, cast to NameData, to build the AnyName, so
		// both fields describe the same name.
		responseMessage.setAnyName(AnyName.valueOf((NameData) naa));
		responseMessage.setParent(account.getParentPosition());
		responseMessage.setLevel(ValueHolderRQLUtil.calculateLevelForBookableAccount(account));
		responseMessage.setIcon(ValueHolderSymbolFactory.createSymbol(account));
		responseMessage.setRowFormat(RQLUtil.getRowFormat(account.createIdentifiableView().getRowFormatID()));
		responseMessage.setAccountHierarchy(account.getPositionModel());

		AccountType type = account.getAccountType();
		// The assert only runs when assertions are enabled. Without them, a null type reaches the
		// ValueHolderRQLUtil calls below.
		assert type != null;

		responseMessage.setAccountDataType(ValueHolderRQLUtil.getAccountDataType(type));
		responseMessage.setDebitCredit(ValueHolderRQLUtil.getDebitCredit(account.getDebitCreditType()));
		responseMessage.setPeriodType(ValueHolderRQLUtil.getPeriodType(type));
		responseMessage.setTransactionTypeCategory(account.getTransactionCategory());
		responseMessage.setColour(ValueHolderRQLUtil.getColour(account));
		responseMessage.setIsSeparateCurrencyDifference(useExternalCurrencyAccount);
		responseMessage.setCurrencyDifferenceAccount(useExternalCurrencyAccount ? account.getCurrencyDifferenceAccount() : null);
	}

	@Update
	default void update(_AccountRQLCapable.Update requestMessage) throws ResourceException {
		BookableAccount account = this.getCastedInstance();

		// The request parent defaults to the current parent and is cast to FinancialPosition, so a
		// parent of any other type fails with a ClassCastException before anything else is
		// changed.
		account.setParentPosition((FinancialPosition) requestMessage.getParent(account.getParentPosition()), true, true);

		AccountType originalType = account.getAccountType();
		assert originalType != null;

		// The account data type is always taken from the original type. Only the period type can
		// come from the request, so a request cannot switch the data type.
		account.changeAccountType(
				ValueHolderRQLUtil.getAccountType(
						ValueHolderRQLUtil.getAccountDataType(originalType),
						requestMessage.getPeriodType(
								ValueHolderRQLUtil.getPeriodType(originalType)
								)
						),
				false);
		// The current debit/credit type is converted to its message form as the default and
		// converted back, so an unchanged value round-trips to the same type.
		account.setDebitCreditType(ValueHolderRQLUtil.getDebitCreditType(
				requestMessage.getDebitCredit(ValueHolderRQLUtil.getDebitCredit(account.getDebitCreditType())))
				);

		TransactionCategoryRQLCapable transactionCategoryRQL = requestMessage.getTransactionTypeCategory(account.getTransactionCategory());
		// a missing category is passed on as null; only foreign category implementations are rejected
		if (transactionCategoryRQL != null && !(transactionCategoryRQL instanceof TransactionCategory)) {
			// The user-facing text is built with the account's name substituted for the %1
			// placeholder.
			throw new IllegalUserActionException(
					UIText.textDE("Bitte geben Sie f\u00fcr das Konto '%1' eine g\u00fcltige Bewegungsartenkategorie an!")
							.param("%1", (Data) getName())
							.build()
					);
		}
		// A null category from the request is passed straight to the account, which clears or
		// keeps it as the account decides.
		account.setTransactionCategory((TransactionCategory) transactionCategoryRQL, true, true);

		account.setColor(ValueHolderRQLUtil.getColor(requestMessage.getColour(ValueHolderRQLUtil.getColour(account))));

		RQLUtil.updateNameAndAttributes(account, requestMessage.getNameAndAttributes(
				SkinUtil.createNameAndAttributes(account)));

		Bool oldUse = Bool.valueOf(account.hasACurrencyDifferenceAccount());
		// Unlike the other fields, the default here is null, so when the request has no value for
		// this field nothing below changes.
		Bool newUse = requestMessage.getIsSeparateCurrencyDifference((Bool) null);

		if (newUse != null) {
			boolean diff = newUse.booleanValue() != oldUse.booleanValue();
			if (diff) {
				// setDisclosureAccount is only called when the requested flag differs from the
				// current one. For example, old true and new true does nothing, while old false
				// and new true enables it.
				account.setDisclosureAccount(newUse.booleanValue());
			}
		}
	}

	@Delete
	default void deleteResource() {
		// The delete annotation maps to the delete method inherited by this interface. Any cleanup
		// beyond that happens there.
		this.delete();
	}

	@Child("NP")
	default AccountSaldoSwitchInformationRQLCapable getAccountSaldoSwitchRestInformation() {
		// Each child getter builds a new wrapper around this account on every call, so a child
		// holds no state of its own between requests.
		return new AccountSaldoSwitchInformationRQLCapable(this);
	}

	@Child("WE")
	default AccountGeneralLedgerCarriedForwardInformationRQLCapable getAccountGeneralLedgerCarriedForwardRestInformation() {
		return new AccountGeneralLedgerCarriedForwardInformationRQLCapable(this);
	}

	@Child("NU")
	default AccountPartnerInformationRQLCapable getAccountPartnerRestInformation() {
		return new AccountPartnerInformationRQLCapable(this);
	}
}
