/*
 * Exposes, under the term "P" below a position model, the general-ledger carried-forward
 * configuration of a sub-ledger. A read copies the account, the transaction type and the fixed
 * flag into the message. An update stores the account and then either clears the transaction
 * settings, when no account is left, or validates and applies them. For any model that is not a
 * SubLedger, both operations leave the message and the model unchanged. Read and write access are
 * decided by the parent position model.
 */
package com.calnolio.summa.database.model.financial.rql.financialpositionmodel;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedgerCarriedForwardConfiguration;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel._message._GeneralLedgerCarriedForwardRQLInformation;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Bool;

import calnolio.api.rest.AbstractResource;
import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * Use this as child resource of the financial position model under the term "P".
 */
public class GeneralLedgerCarriedForwardRQLInformation extends AbstractResource {
	
	/**
	 * Parent position model; it is returned as the parent resource and decides access.
	 */
	private final FinancialPositionModelRQLCapable positionModel;
	
	public GeneralLedgerCarriedForwardRQLInformation(FinancialPositionModelRQLCapable positionModel) {
		super("P");
		this.positionModel = positionModel;
	}
	
	@Override
	public Resource getParentResource() {
		return positionModel;
	}
	
	@Read
	public void read(_GeneralLedgerCarriedForwardRQLInformation.Read message) throws ResourceException {
		if (positionModel instanceof SubLedger) {
			GeneralLedgerCarriedForwardConfiguration config = ((SubLedger) positionModel).getGeneralLedgerCarriedForwardConfiguration();
			message.setGeneralLedgerAccount(config.getAccount());
			// Cast to the posting transaction type interface, since the configuration returns a
			// plain TransactionType.
			message.setGeneralLedgerAccountTransactionType((PostingTransactionTypeRQLCapable) config.getTransactionType());
			message.setIsFixedTransactionType(config.usesOriginalTransactionType());
		}
	}
	
	@Update
	public void update(_GeneralLedgerCarriedForwardRQLInformation.Update message) throws ResourceException {
		if (positionModel instanceof SubLedger) {
			GeneralLedgerCarriedForwardConfiguration config = ((SubLedger) positionModel).getGeneralLedgerCarriedForwardConfiguration();
			// The current account is passed as the default. The account is stored before either
			// branch runs its checks.
			BookableAccount account = (BookableAccount) message.getGeneralLedgerAccount(config.getAccount());
			config.setAccount(account);
			if (account == null) {
				clearCarriedForward(message, config);
				return;
			}
			applyTransactionTypeToAccount(message, config, account);
		}
	}
	
	@Override
	public boolean hasStructureReadAccess() {
		return positionModel.hasSectionReadAccess();
	}
	
	@Override
	public boolean hasStructureWriteAccess() {
		return positionModel.hasSectionWriteAccess();
	}
	
	/**
	 * Validates the transaction type for a non-null account before storing it. The current type is
	 * the default, and a null result is rejected. A default transaction type skips the category
	 * check; otherwise the account's category must be the same instance as the type's group
	 * category, so an account in category A with a type from category B is rejected. The fixed
	 * flag defaults to its current value and is applied only when non-null.
	 */
	private void applyTransactionTypeToAccount(_GeneralLedgerCarriedForwardRQLInformation.Update message, GeneralLedgerCarriedForwardConfiguration config, BookableAccount account)
			throws ResourceException {
		TransactionType transactionType = config.getTransactionType();
		PostingTransactionTypeRQLCapable transactionTypeToSet = message.getGeneralLedgerAccountTransactionType((PostingTransactionTypeRQLCapable) transactionType);
		if (transactionTypeToSet == null) {
			throw new IllegalUserActionException(UIText.DE("Bitte geben Sie eine Bewegungsart für das Übertragskonto an!"));
		}
		if (!transactionTypeToSet.isDefaultTransactionType() && account.getTransactionCategory() != transactionTypeToSet.getTransactionGroup().getTransactionCategory()) {
			throw new IllegalUserActionException(UIText
					.textDE(
							"Konto '%1' und Bewegungsart '%2' haben eine unterschiedliche Bewegungsartenkategorie. Bitte wählen Sie eine Bewegungsart aus der Bewegungsartenkategorie, die die Bewegungsart für das Konto enthält!")
					.param("%1", account.getName_2()).param("%2", transactionTypeToSet.getName_2()).build());
		}
		// Reference comparison; the type is written only when a different instance was supplied.
		if (transactionTypeToSet != transactionType) {
			config.setTransactionType(transactionTypeToSet);
		}
		Bool fixed = message.getIsFixedTransactionType(Bool.valueOf(config.usesOriginalTransactionType()));
		if (fixed != null) {
			config.usesOriginalTransactionType(fixed.booleanValue());
		}
	}
	
	/**
	 * Clears the settings when no account is left. Passing null as both defaults means any fixed
	 * flag or transaction type the request supplies makes the update fail, and the configuration
	 * then resets to using the original type with no transaction type.
	 */
	private void clearCarriedForward(_GeneralLedgerCarriedForwardRQLInformation.Update message, GeneralLedgerCarriedForwardConfiguration config) throws ResourceException {
		if (message.getIsFixedTransactionType(null) != null) {
			throw new IllegalUserActionException(UIText.DE("Sie können die Bewegungsart nicht festlegen, da kein Übertragskonto angegeben ist!"));
		}
		if (message.getGeneralLedgerAccountTransactionType(null) != null) {
			throw new IllegalUserActionException(UIText.DE("Sie können keine Bewegungsart angeben, da kein Übertragskonto angegeben ist!"));
		}
		config.usesOriginalTransactionType(true);
		config.setTransactionType(null);
	}
	
}
