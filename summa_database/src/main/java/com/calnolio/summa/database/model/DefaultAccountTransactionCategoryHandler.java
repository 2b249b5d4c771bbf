/*
 * Checks and reacts to changes of a bookable account's transaction category. validate allows a new
 * category only if it is set and matches a non-folder parent position that defines the category
 * itself. For an account in a saldo switch, it also demands modelEdit unless the parent is a
 * ledger position. After a change, transactionCategoryChanged resets the transaction type of the
 * account's saldo switch bookings, if it has any. It then announces the edit through a property
 * change event, a vetoer notification and a scheduled account model edit event.
 */
package com.calnolio.summa.database.model;

import com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent;
import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.account.saldoswitch.SaldoSwitchBookingInformation;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.shared.DebitCreditType;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

public class DefaultAccountTransactionCategoryHandler extends AbstractTransactionCategoryHandler<BookableAccount> implements DefaultObjectGraphMember {
	private static int handlerIndex = 0;

	public DefaultAccountTransactionCategoryHandler() {}

	@Override
	protected void validate(final TransactionCategory newCategory, final BookableAccount account, final boolean modelValidation, final boolean modelEdit) {
		final FinancialPosition parentPosition = account.getParentPosition();
		
		// This check comes before the parent test so that a missing category is rejected whatever
		// the parent position is.
		if(newCategory == null) {
			throw new IllegalUserActionException(UIText.textDE("Für das Konto '%1' muss die Bewegungsartenkategorie definiert sein!")
					.param("%1", (Data) account.getName_2()).build());
		}
		
		// Parents that do not carry a category impose no further rules.
		if(!(parentPosition instanceof TransactionCategoryCapable)) {
			return;
		}
		
		// Only non-folder parents fix the category: if the parent is a folder, or its category
		// equals newCategory under Util.equals, the check passes.
		if(!parentPosition.isFolder()
				&& !Util.equals(((TransactionCategoryCapable) parentPosition).getTransactionCategory(), newCategory)) {
			throw new IllegalUserActionException(UIText.textDE("Die Bewegungsartenkategorie des Kontos '%1' ergibt sich aus der übergeordneten Position und kann nicht bearbeitet werden!")
					.param("%1", (Data) account.getName_2()).build());
		}
		
		if(!(parentPosition instanceof LedgerPosition)) {
			// For a parent that is not a ledger position, a saldo switch account is refused unless
			// modelEdit is true. The message is a question with key
			// "KEY_ParentPositionChangeError" and names the default transaction type that the
			// switch bookings will receive.
			if(LedgerSaldoSwitchHandler.getInstance().isAccountSaldoSwitchAccount(account) && !modelEdit) {						
				throw new IllegalUserActionException(
						UITextBlock.textDE("Das Konto '%1' ist Teil eines Saldowechsels, weshalb die Bewegungsarten für die "
								+ "Saldowechselbuchungen auf '%2' geändert werden.\nMöchten Sie fortfahren?")
								.param("%1", (Data) account.getName_2())
								.param("%2", (Data) SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType().getName_2()).build(),
								"KEY_ParentPositionChangeError");
				}
			return;
		}
	}
	
	@Override
	protected void transactionCategoryChanged(final BookableAccount account, final boolean atInitialization, final boolean updateEvent) {
		// reset the transaction types of the saldo switch bookings of this account
		if(LedgerSaldoSwitchHandler.getInstance().isAccountSaldoSwitchAccount(account)) {
			// The booking information is changed locally and then written back with
			// modifyAccountSaldoSwitch, so both calls must stay paired.
			final SaldoSwitchBookingInformation bookingInformation = LedgerSaldoSwitchHandler.getInstance().getSaldoSwitchBookingInformationForAccount(account);
			final DebitCreditType activationAccountValueType = bookingInformation.getActivationAccountValueType();
			final boolean isActivationAccount = account.equals(LedgerSaldoSwitchHandler.getInstance().getSaldoSwitchActivationAccount(account));
			// True for the activation account when its value type is DEBIT, or for the other
			// account when it is CREDIT. For example, type CREDIT with a non-activation account
			// gives false || (true && true) = true.
			final boolean debitActivationAccount = (isActivationAccount && activationAccountValueType == DebitCreditType.DEBIT)
					|| (!isActivationAccount && activationAccountValueType == DebitCreditType.CREDIT);
			bookingInformation.resetTransactionType(debitActivationAccount);
			LedgerSaldoSwitchHandler.getInstance().modifyAccountSaldoSwitch(account, bookingInformation);
		}

		// The event's old value is null and its new value is the category now stored for the
		// account.
		IdentifiableDependencyManager.current().firePropertyChange(account, DefaultPropertyChangeEvent.createEditEvent(account, "property_transactionCategory", null, this.getTransactionCategory(account)));
		account.fireVetoerModified();
		account.scheduleAccountModelEditEvent(true);
	}

	public DefaultAccountTransactionCategoryHandler(final LogConstructorElement element) {
		super(element);
	}

	public DefaultAccountTransactionCategoryHandler(final InstanceConstructorElement element) {
		super(element);
	}
}
