/*
 * Reads and updates an account's saldo switch settings for RQL requests, delegating every lookup
 * and change to the wrapped account capable. Read copies the enabled flag and, when the switch is
 * enabled, the value type, opposite position, per-partner flag and four posting transaction types
 * into the read message. Update compares the stored enabled state with the requested one and then
 * creates, modifies, replaces or disables the switch. Create and update both build a fresh
 * SaldoSwitchBookingInformation holding every value, and the update path returns without touching
 * the account when nothing differs. When the transaction category changes, any transaction type
 * left unchanged that is not the default type triggers an IllegalUserActionException.
 */
package com.calnolio.summa.database.model.financial.rql.account;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.database.model.DebitCredit;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.saldoswitch.SaldoSwitchBookingInformation;
import com.calnolio.summa.database.model.businessevent.transactiontype.DefaultTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.rql.ValueHolderRQLUtil;
import com.calnolio.summa.database.model.financial.rql.account._message._AccountSaldoSwitchInformationRQLCapable;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.RQLAccountOrPosition;
import com.calnolio.summa.database.model.financial.rql.position.PositionRQLCapable;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Bool;
import ln.base_util.Util;

import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * The accountRestCapable handed to the superclass here is the object that every handler below
 * reads from and writes to.
 */
public class AccountSaldoSwitchInformationRQLCapable extends AbstractAccountRestInformation
{
    /**
     * Creates a new instance of this class using given parameters.
     * 
     * @param accountRestCapable
     *            the RQL capable to use for retrieving account data
     */
    public AccountSaldoSwitchInformationRQLCapable(final AccountRQLCapable accountRestCapable)
    {
        super("NP", accountRestCapable);
    }
    
    @Read
    public void read(final _AccountSaldoSwitchInformationRQLCapable.Read information) throws ResourceException
    {
        final boolean saldoSwitchEnabled = accountRestCapable.isAccountSaldoSwitchEnabled();
        information.setEnabled(saldoSwitchEnabled);
        // When the switch is disabled, only enabled=false is set and every other message field is
        // left unset.
        if (saldoSwitchEnabled)
        {
        	information.setDebitCredit(accountRestCapable.getSaldoSwitchValueType());
        	information.setBalanceSwitchItem(accountRestCapable.getOppositePosition());
            information.setBalanceSwitchPerPartner(accountRestCapable.isSaldoSwitchPerLegalEntityPartner());
            // The message and account names cross over: the message's "X account type for Y
            // postings" comes from the account's "Y transaction type for X account". For example,
            // CreditAccountTransactionTypeForDebitPostings is read from
            // getDebitTransactionTypeForCreditAccount.
            information.setCreditAccountTransactionTypeForCreditPostings(
                (PostingTransactionTypeRQLCapable)accountRestCapable.getCreditTransactionTypeForCreditAccount());
            information.setCreditAccountTransactionTypeForDebitPostings(
            	(PostingTransactionTypeRQLCapable)accountRestCapable.getDebitTransactionTypeForCreditAccount());
            information.setDebitAccountTransactionTypeForCreditPostings(
            	(PostingTransactionTypeRQLCapable)accountRestCapable.getCreditTransactionTypeForDebitAccount());
            information.setDebitAccountTransactionTypeForDebitPostings(
            	(PostingTransactionTypeRQLCapable)accountRestCapable.getDebitTransactionTypeForDebitAccount());
        }
    }
    
    @Update
    public void update(final _AccountSaldoSwitchInformationRQLCapable.Update information) throws ResourceException
    {
    	final boolean saldoSwitchEnabled = accountRestCapable.isAccountSaldoSwitchEnabled();
    	// If the request omits the enabled flag, the stored state is used, so the request cannot
    	// switch the saldo switch on or off by accident.
    	final Bool isEnabled = information.getEnabled(Bool.valueOf(saldoSwitchEnabled));
    	
    	// Of the four combinations of stored and requested state: on/on modifies the switch,
    	// on/off disables it, off/on creates it, and off/off does nothing.
    	if (saldoSwitchEnabled)
    	{
    		if (isEnabled.booleanValue())
    		{
    			updateSaldoSwitch(information);
    		}
    		else
    		{
    			accountRestCapable.disableSaldoSwitch();
    		}
    	}
    	else
    	{
    		if (isEnabled.booleanValue())
    		{
    			createSaldoSwitch(information);
    		}
    		// else: saldo switch is not enabled and user didn't ask to enable it -> nothing to do
    	}
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean hasStructureReadAccess()
    {
        return accountRestCapable.hasStructureReadAccess();
    }
    
    /** {@inheritDoc} */
    public boolean hasStructureWriteAccess()
    {
        // Structure write access is delegated to the wrapped account, in the same way as read
        // access.
        return accountRestCapable.hasStructureWriteAccess();
    }
    
    private void createSaldoSwitch(final _AccountSaldoSwitchInformationRQLCapable.Update information)
        throws ResourceException
    {
    	// For a new switch there are no stored values to fall back on, so each field that is not
    	// sent gets a fixed default. The position defaults to null, the value type to DEBIT, and
    	// each transaction type to the model's default transaction type.
    	final SaldoSwitchBookingInformation saldoSwitchBookingInformation = new SaldoSwitchBookingInformation();
    	
    	final DefaultTransactionType defaultTransactionType = SummaRoot.current().getTransactionTypeModel()
			.getDefaultTransactionType();
    	// A missing opposite position stays null and is passed unchanged through the cast at the
    	// enableSaldoSwitch call.
    	final PositionRQLCapable balanceSwitchItem = information.getBalanceSwitchItem(null);
    	final DebitCredit debitCredit = information.getDebitCredit(DebitCredit.DEBIT);
    	final PostingTransactionTypeRQLCapable creditAccountTransactionTypeForCreditPostings = information
    		.getCreditAccountTransactionTypeForCreditPostings(defaultTransactionType);
    	final PostingTransactionTypeRQLCapable creditAccountTransactionTypeForDebitPostings = information
    		.getCreditAccountTransactionTypeForDebitPostings(defaultTransactionType);
    	final PostingTransactionTypeRQLCapable debitAccountTransactionTypeForCreditPostings = information
    		.getDebitAccountTransactionTypeForCreditPostings(defaultTransactionType);
    	final PostingTransactionTypeRQLCapable debitAccountTransactionTypeForDebitPostings = information
    		.getDebitAccountTransactionTypeForDebitPostings(defaultTransactionType);
    	
    	// The per-partner flag defaults to false when it is not sent.
    	final boolean balanceSwitchPerPartner = information.isBalanceSwitchPerPartner(false);
    	saldoSwitchBookingInformation.setSaldoSwitchPerLegalEntityPartner(balanceSwitchPerPartner);
    	// The request's DebitCredit is converted by ValueHolderRQLUtil into the type the booking
    	// information expects.
    	saldoSwitchBookingInformation.setActivationAccountValueType(ValueHolderRQLUtil.getDebitCreditType(debitCredit));
    	saldoSwitchBookingInformation.setCreditTransactionTypeForCreditAccount(
    		creditAccountTransactionTypeForCreditPostings);
    	// The cross mapping matches read(): the debit-account type for credit postings is stored
    	// as the credit transaction type for the debit account, so a value that is written comes
    	// back in the same message field.
    	saldoSwitchBookingInformation.setCreditTransactionTypeForDebitAccount(
    		debitAccountTransactionTypeForCreditPostings);
    	saldoSwitchBookingInformation.setDebitTransactionTypeForCreditAccount(
    		creditAccountTransactionTypeForDebitPostings);
    	saldoSwitchBookingInformation.setDebitTransactionTypeForDebitAccount(
    		debitAccountTransactionTypeForDebitPostings);
    	
    	// The position capable is cast to FinancialPosition because enableSaldoSwitch takes the
    	// model position together with the assembled booking information.
    	accountRestCapable.enableSaldoSwitch((FinancialPosition)balanceSwitchItem, saldoSwitchBookingInformation);
    }
    
    /**
     * Each request field defaults to the value stored on the account, so omitted fields count as
     * unchanged. The account is only called when at least one field differs.
     */
    private void updateSaldoSwitch(final _AccountSaldoSwitchInformationRQLCapable.Update information)
        throws ResourceException
    {
        final SaldoSwitchBookingInformation saldoSwitchBookingInformation = new SaldoSwitchBookingInformation();
        
        // Did something change?
        boolean anyChange = false;
        boolean transactionCategoryChange = false; // Whether the transaction category changed; unchanged
        // non-default transaction types are rejected in that case.
        final PositionRQLCapable balanceSwitchItemOld = accountRestCapable.getOppositePosition();
        // A new opposite position forces a full disable and enable later on. A change of
        // transaction category also makes unchanged non-default transaction types invalid.
        final PositionRQLCapable balanceSwitchItem = information.getBalanceSwitchItem(balanceSwitchItemOld);
        boolean balanceSwitchItemChange = false;
        if (!Util.equals(balanceSwitchItemOld, balanceSwitchItem))
        {
            anyChange = true;
            balanceSwitchItemChange = true;
            if (differInTransactionCategory(balanceSwitchItemOld, balanceSwitchItem)) transactionCategoryChange = true;
        }
        final DebitCredit valueTypeOld = accountRestCapable.getSaldoSwitchValueType();
        final DebitCredit valueTypeNew = information.getDebitCredit(valueTypeOld);
        // The value types are compared after conversion by ValueHolderRQLUtil, not as DebitCredit
        // objects.
        if (ValueHolderRQLUtil.getDebitCreditType(valueTypeOld) != ValueHolderRQLUtil.getDebitCreditType(valueTypeNew))
        {
            anyChange = true;
            // When the value type flips, the category check compares the account itself with the
            // possibly new opposite position, rather than the old position with the new one.
            if (differInTransactionCategory(
                (RQLAccountOrPosition)accountRestCapable.getCastedInstance(), balanceSwitchItem)) transactionCategoryChange =
                true;
        }
        final TransactionType transactionTypeDefaultForBalanceSwitchItemActivationAccountOld =
            accountRestCapable.getCreditTransactionTypeForCreditAccount();
        final PostingTransactionTypeRQLCapable transactionTypeDefaultForBalanceSwitchItemActivationAccountNew =
            information
                .getCreditAccountTransactionTypeForCreditPostings((PostingTransactionTypeRQLCapable)transactionTypeDefaultForBalanceSwitchItemActivationAccountOld);
        // isTransactionTypeChanged is called before "|| anyChange" so that its validation runs for
        // each of the four types. Writing anyChange first would short-circuit and skip the check
        // once any earlier change was found.
        anyChange = isTransactionTypeChanged(transactionTypeDefaultForBalanceSwitchItemActivationAccountOld,
            transactionTypeDefaultForBalanceSwitchItemActivationAccountNew, transactionCategoryChange) || anyChange;
        final TransactionType transactionTypeDefaultForBalanceSwitchItemBalanceSwitchItemOld =
            accountRestCapable.getDebitTransactionTypeForCreditAccount();
        final PostingTransactionTypeRQLCapable transactionTypeDefaultForBalanceSwitchItemBalanceSwitchItemNew =
            information
                .getCreditAccountTransactionTypeForDebitPostings((PostingTransactionTypeRQLCapable)transactionTypeDefaultForBalanceSwitchItemBalanceSwitchItemOld);
        anyChange = isTransactionTypeChanged(transactionTypeDefaultForBalanceSwitchItemBalanceSwitchItemOld,
            transactionTypeDefaultForBalanceSwitchItemBalanceSwitchItemNew, transactionCategoryChange) || anyChange;
        final TransactionType transactionTypeDefaultForOpponentAccountActivationAccountOld =
            accountRestCapable.getCreditTransactionTypeForDebitAccount();
        final PostingTransactionTypeRQLCapable transactionTypeDefaultForOpponentAccountActivationAccountNew =
            information
                .getDebitAccountTransactionTypeForCreditPostings((PostingTransactionTypeRQLCapable)transactionTypeDefaultForOpponentAccountActivationAccountOld);
        anyChange = isTransactionTypeChanged(transactionTypeDefaultForOpponentAccountActivationAccountOld,
            transactionTypeDefaultForOpponentAccountActivationAccountNew, transactionCategoryChange) || anyChange;
        final TransactionType transactionTypeDefaultForOpponentAccountBalanceSwitchItemOld =
            accountRestCapable.getDebitTransactionTypeForDebitAccount();
        final PostingTransactionTypeRQLCapable transactionTypeDefaultForOpponentAccountBalanceSwitchItemNew =
            information
                .getDebitAccountTransactionTypeForDebitPostings((PostingTransactionTypeRQLCapable)transactionTypeDefaultForOpponentAccountBalanceSwitchItemOld);
        anyChange = isTransactionTypeChanged(transactionTypeDefaultForOpponentAccountBalanceSwitchItemOld,
            transactionTypeDefaultForOpponentAccountBalanceSwitchItemNew, transactionCategoryChange) || anyChange;
        final boolean balanceSwitchPerPartnerOld = accountRestCapable.isSaldoSwitchPerLegalEntityPartner();
        final boolean balanceSwitchPerPartnerNew = information.isBalanceSwitchPerPartner(balanceSwitchPerPartnerOld);
        // The per-partner flag counts as a change, but it plays no part in the transaction
        // category validation.
        if (balanceSwitchPerPartnerNew != balanceSwitchPerPartnerOld) anyChange = true;
        
        // Because the validations above run before this point, an invalid request throws even when
        // nothing else would have changed.
        if (anyChange == false)
        {
            // No change -> we can return now
            return;
        }
        
        // Set all new values (even if only some of them differ from the old ones).
        saldoSwitchBookingInformation.setActivationAccountValueType(ValueHolderRQLUtil
            .getDebitCreditType(valueTypeNew));
        // The same crossed mapping as in createSaldoSwitch applies: "Opponent" values go to the
        // debit-account setters, and "BalanceSwitchItem" values go to the credit-account setters.
        saldoSwitchBookingInformation
            .setCreditTransactionTypeForCreditAccount(transactionTypeDefaultForBalanceSwitchItemActivationAccountNew);
        saldoSwitchBookingInformation
            .setDebitTransactionTypeForCreditAccount(transactionTypeDefaultForBalanceSwitchItemBalanceSwitchItemNew);
        saldoSwitchBookingInformation
            .setCreditTransactionTypeForDebitAccount(transactionTypeDefaultForOpponentAccountActivationAccountNew);
        saldoSwitchBookingInformation
            .setDebitTransactionTypeForDebitAccount(transactionTypeDefaultForOpponentAccountBalanceSwitchItemNew);
        saldoSwitchBookingInformation.setSaldoSwitchPerLegalEntityPartner(balanceSwitchPerPartnerNew);
        
        // Changing the opposite position needs disable followed by enable with the new position.
        // Keeping the same position allows an in-place modify with the new booking information.
        if (balanceSwitchItemChange)
        {
            // Override saldo switch
            accountRestCapable.disableSaldoSwitch();
            // Disable must run first so that the new switch is enabled on an account whose
            // previous switch has already been removed.
            accountRestCapable.enableSaldoSwitch((FinancialPosition)balanceSwitchItem, saldoSwitchBookingInformation);
        }
        else
        {
            // Simply modify saldo switch
            accountRestCapable.modifySaldoSwitch(saldoSwitchBookingInformation);
        }
    }
    
    /**
     * Returns <code>true</code> if <code>m1</code> and <code>m2</code> differ in transaction category (only possible if
     * both are transaction category capable)
     * <p>
     * otherwise <code>false</code>
     */
    private boolean differInTransactionCategory(RQLAccountOrPosition m1, RQLAccountOrPosition m2)
    {
        // If either side lacks a transaction category, the pair is treated as not differing, so no
        // category rule is applied.
        if (m1 instanceof TransactionCategoryCapable == false) return false;
        if (m2 instanceof TransactionCategoryCapable == false) return false;
        // Categories are compared with equals on the first side's category.
        return !((TransactionCategoryCapable)m1).getTransactionCategory().equals(
            ((TransactionCategoryCapable)m2).getTransactionCategory());
    }
    
    /**
     * Returns <code>true</code> if the old and new transaction types differ. If the flag is <code>true</code>, the
     * types are equal and the old type is not the default transaction type, an {@link IllegalUserActionException} is
     * thrown.
     *
     * @param oldTransactionType
     *            the old transaction type
     * @param newTransactionType
     *            the new transaction type
     * @param usesMultipleAccountsPerState
     *            whether the transaction category has changed
     * @return <code>true</code> if the old and new transaction types do not match
     */
    private boolean isTransactionTypeChanged(final TransactionType oldTransactionType,
        final PostingTransactionTypeRQLCapable newTransactionType, final boolean usesMultipleAccountsPerState)
    {
        // The third parameter receives the transaction category change flag from
        // updateSaldoSwitch, despite its name.
        boolean anyChange = !Util.equals(oldTransactionType, newTransactionType);
        // For example, if the category changed and the stored type is a non-default type T, a
        // request that omits the field defaults to T. The two types are then equal, so this
        // throws. If T were the default transaction type, the unchanged value would be accepted.
        if (usesMultipleAccountsPerState && !anyChange && !oldTransactionType.isDefaultTransactionType())
        {
            failOnTransactionTypeChange();
        }
        return anyChange;
    }
    
    /**
     * This always throws. Its German UI text tells the user to adjust the transaction types in the
     * RQL request as well when changing saldo switch properties.
     */
    private void failOnTransactionTypeChange()
    {
        throw new IllegalUserActionException(
            (Data)UIText
            .DE(
                "Bei Änderungen der Eigenschaften des Saldowechsels per RQL-Abfrage müssen die Bewegungsarten in der RQL-Abfrage ebenfalls angepasst werden!"));
    }
}
