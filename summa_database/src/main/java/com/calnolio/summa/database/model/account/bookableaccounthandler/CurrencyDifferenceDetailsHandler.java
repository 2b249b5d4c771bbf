/*
 * Keeps the two-way link between a bookable account and its currency difference (disclosure)
 * account. A master account holds currencyDifferenceAccount, and the disclosure account holds
 * currencyDifferenceMasterAccount pointing back. Every method reaches the owning account through
 * the mediator. setDisclosureAccount is the main entry: it checks the account type, creates or
 * detaches the partner, runs a period-end currency difference enhancer and may kill a detached
 * partner. XML import hands the partner object IDs to finalizers that resolve them after the
 * import, and export writes those IDs back as attributes.
 */
package com.calnolio.summa.database.model.account.bookableaccounthandler;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableSetter;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.BookableAccountValidator;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.periodendcurrencydifference.PeriodEndCurrencyDifferenceEnhancer;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.ledger.GeneralLedgerCarriedForwardAccountContainer;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

/**
 * Handler-class for the currency difference details of BookableAccounts: the disclosure (currency difference)
 * account of an account and the master account of a disclosure account.
 */
@Persistent
public final class CurrencyDifferenceDetailsHandler extends DefaultPersistentObject
        implements CurrencyDifferenceDetailsCapable, DefaultObjectGraphMember {

    /**
     * Gives access to the owning account and its other details. Every method reads the owner
     * through it, and it is set only by the constructor.
     */
    private DetailsHandlerMediatorCapable mediator;

    /** the disclosure account (well defined - do not rename) */
    @Nullable
    private BookableAccount currencyDifferenceAccount;

    /** the original main account (well defined - do not rename) */
    @Nullable
    private Account currencyDifferenceMasterAccount;

    /**
     * The handler starts with neither link set, so both has-checks return false until a setter,
     * creation or an XML finalizer fills them.
     */
    CurrencyDifferenceDetailsHandler(DetailsHandlerMediatorCapable mediator) {
        this.mediator = mediator;
    }

    @Override
    @Nullable
    public Account getCurrencyDifferenceMasterAccount() {
        return currencyDifferenceMasterAccount;
    }

    @Override
    public boolean isCurrencyDifferenceAccount() {
        // True when the owner is itself a disclosure account, that is when it points back to a
        // master; this is the same test as hasCurrencyDifferenceMasterAccount.
        return currencyDifferenceMasterAccount != null;
    }

    @Override
    public boolean hasCurrencyDifferenceAccount() {
        return currencyDifferenceAccount != null;
    }

    @Override
    public boolean hasCurrencyDifferenceMasterAccount() {
        return currencyDifferenceMasterAccount != null;
    }

    @Override
    public BookableAccount getCurrencyDifferenceAccount() {
        // Asks the mediator, not this handler's field, whether a disclosure account exists. When
        // the mediator reports none, the owner itself is returned in place of a disclosure
        // account.
        return mediator.hasCurrencyDifferenceAccount()
                ? currencyDifferenceAccount
                : this.mediator.getOwner();
    }

    @Override
    public DebitCreditType getDebitCreditTypeForCurrencyDifferenceMasterAccount() {
        // Only meaningful on a disclosure account; without a master the call fails with
        // IllegalStateException instead of returning a default.
        if (!hasCurrencyDifferenceMasterAccount()) {
            throw new IllegalStateException(
                    "snh: currency difference master account must exist when asking if it is a debit value holder!");
        }

        // Cannot be null after the check above; the assert states this for the nullability
        // annotation.
        assert currencyDifferenceMasterAccount != null;
        return currencyDifferenceMasterAccount.getDebitCreditType();
    }

    @Override
    public void changeAccountTypeOfCurrencyDifferenceAccount(AccountType newAccountType, boolean withAccountData,
            boolean cascading) {
        // The type change is passed on to the disclosure account first, with the same
        // withAccountData and cascading flags.
        if (hasCurrencyDifferenceAccount()) {
            assert currencyDifferenceAccount != null;
            currencyDifferenceAccount.changeAccountType(newAccountType, withAccountData, cascading);
        }

        // the value and unit type of a disclosure account must stay the same as the one of its master account
        if (isCurrencyDifferenceAccount()) {
            // Cannot throw here, because getCurrencyDifferenceMasterAccountType fails only without
            // a master, and isCurrencyDifferenceAccount has just confirmed there is one.
            AccountType masterAccountType = getCurrencyDifferenceMasterAccountType();
            AccountType subAccountType = this.mediator.getOwner().getAccountType();
            if (!masterAccountType.hasSameValueAndUnitType(subAccountType)) {
                UIText text = (UIText) UIText.textDE("Der Datentyp des Delta-W\u00e4hrungskontos '%1' entspricht nicht dem Datentyp seines"
                        + " zugeh\u00f6rigen Kontos '%2'!").param("%1", (Data) this.mediator.getOwner().getName())
                                .param("%2", this.mediator.getCurrencyDifferenceMasterAccountName()).build();

                // The mismatch is reported as an IllegalStateException carrying the localized
                // text, with the owner's name and the master's name filled in.
                throw new IllegalStateException(DisplayDataFormatContextManager.toDisplayString((Data) text));
            }
        }
    }

    /**
     * To be called on disclosure account only!
     */
    AccountType getCurrencyDifferenceMasterAccountType() {
        if (!hasCurrencyDifferenceMasterAccount()) {
            throw new IllegalStateException(
                    "snh: currency difference master account must exist when trying to get its account type!");
        }

        assert currencyDifferenceMasterAccount != null;
        return currencyDifferenceMasterAccount.getAccountType();
    }

    /**
     * Throws if this account is no currency saldo account or is a position saldo switch account.
     * 
     * Creates or removes the currency difference account as required.
     */
    @Override
    public void setDisclosureAccount(boolean isDisclosureAccount) {

        BookableAccount thisAccount = this.mediator.getOwner();

        AccountType accountType = thisAccount.getAccountType();
        assert (accountType != null) : "snh: account type is null";

        // An account qualifies only if its type is a currency saldo and LedgerSaldoSwitchHandler
        // does not mark it as a position saldo switch account. The check runs before the no-change
        // return, so an unsuitable account throws even when nothing would change.
        boolean periodSaldoSwitchAccount = accountType.isCurrencySaldo() && !LedgerSaldoSwitchHandler.getInstance().isPositionSaldoSwitchAccount(thisAccount);

        if (!periodSaldoSwitchAccount) {
            throw new IllegalUserActionException((Data) UIText
                    .DE("Um f\u00fcr dieses Konto die W\u00e4hrungsumrechnung zu aktivieren, muss das Konto vom Datentyp 'W\u00e4hrungsbetrag' sein und "
                            + "den Periodentyp 'Saldo' haben. Au\u00dferdem darf es kein Konto f\u00fcr Positionssaldowechsel sein."));
        }

        // Requesting the state already in place returns without validation, events or enhancer.
        // For example, passing true when a disclosure account already exists does nothing.
        if (this.hasCurrencyDifferenceAccount() == isDisclosureAccount) {
            return;
        }

        // Runs only for a real change, and before any link is touched.
        BookableAccountValidator.validateForNewDisclosureConfiguration();

        // Get disclosureAccount and mainAccount before the cleanup
        BookableAccount disclosureAccount;
        BookableAccount mainAccount;

        // Both partners are captured before the links change. When enabling, the partner exists
        // only after creation. When disabling, removeCurrencyDifferenceAccount clears the field,
        // so it must be read first.
        if (isDisclosureAccount) {
            disclosureAccount = thisAccount;
            this.notifyAndCreateCurrencyDifferenceAccount();
            mainAccount = this.currencyDifferenceAccount;
        } else {
            mainAccount = thisAccount;
            disclosureAccount = this.currencyDifferenceAccount;
            this.removeCurrencyDifferenceAccount();
        }

        // Runs after the links have changed, with the two accounts in the order chosen above plus
        // the owner.
        AccountValueStoringEngine.executeEnhancer(PeriodEndCurrencyDifferenceEnhancer.createDisclosureChangeEnhancer(
                disclosureAccount, mainAccount, thisAccount));

        // the removed disclosure account is only killed if it has no booked journals and nothing rejects the kill
        if (!isDisclosureAccount && !disclosureAccount.getBookedJournals().hasNext()
                && !disclosureAccount.getKillRejectingReasons().isPresent()) {
            disclosureAccount.kill();
        }
    }

    /**
     * Creates a new disclosure account for the owner and places it right after the owner in its parent position.
     */
    @Override
    public void createNewCurrencyDifferenceAccount() {

        // The new account copies the owner's account type and transaction category, so both must
        // be set, and the owner must have a parent position.
        assert this.mediator.getOwner().getAccountType() != null;

        assert this.mediator.getOwner().getTransactionCategory() != null;

        FinancialPosition parent = this.mediator.getOwner().getParentPosition();

        assert (parent != null);
        // Slot right after the owner, computed before the new account joins the parent; for
        // example, an owner at index 2 gives 3.
        int indexToAdd = parent.getAccounts().indexOf(this.mediator.getOwner()) + 1;

        // the new disclosure account
        this.currencyDifferenceAccount = new BookableAccount(this.mediator.getOwner().getAccountType());

        this.currencyDifferenceAccount.getTransactionCategoryHandler()
                .setTransactionCategory(this.mediator.getOwner().getTransactionCategory(),
                        this.currencyDifferenceAccount, false, true);

        this.currencyDifferenceAccount.setParentPosition(parent, true);

        List<Account> newOrderedList =
                new ArrayList<Account>(parent.getAccounts());

        // The copy is taken after setParentPosition, so the new account may already be in it;
        // removing it first means it appears once, at indexToAdd. For example, A, Owner, B, New
        // with indexToAdd 2 becomes A, Owner, New, B before parent.sort applies the order.
        newOrderedList.remove(this.currencyDifferenceAccount);
        newOrderedList.add(indexToAdd, this.currencyDifferenceAccount);

        parent.sort(parent.getChildren(), newOrderedList);

        assert (this.currencyDifferenceAccount != null);
        // change the account type
        this.currencyDifferenceAccount.changeAccountType(this.mediator.getOwner().getAccountType(), false);

        // set the correct debit / credit type
        if (this.currencyDifferenceAccount.getDetailsHandlerMediator().hasIndividualDebitCreditType()) {
            // Only accounts whose mediator reports an individual debit/credit type take the
            // owner's type.
            this.currencyDifferenceAccount.setDebitCreditType(this.mediator.getDebitCreditType());
        }

        // set the carry forward properties for Sub Ledger Account deltas
        if (this.mediator.getOwner()
                .getPositionModel()
                .getPositionModelType() == PositionModelType.Sub_Ledger) {

            // Sub-ledger disclosure accounts take the owner's general ledger carried forward
            // account and transaction type as views, plus its original-transaction-type flag, all
            // in one container.
            AccountTreeDataNode carryingForwardAccount = SarahServerUtil
                    .createIdentifiableViewOrNull(this.mediator.getGeneralLedgerCarriedForwardAccount());

            TransactionTypeTreeDataNode carryingForwardTransactionTypeNode = SarahServerUtil
                    .createIdentifiableViewOrNull(
                            this.mediator.getGeneralLedgerCarriedForwardTransactionType());

            GeneralLedgerCarriedForwardAccountContainer carriedForwardContainer =
                    new GeneralLedgerCarriedForwardAccountContainer(carryingForwardAccount,
                            carryingForwardTransactionTypeNode, this.mediator.usesOriginalTransactionType());

            this.currencyDifferenceAccount.setGeneralLedgerCarriedForwardAccountProperties(carriedForwardContainer,
                    false);
        }

        // link the new disclosure account back to its master account
        this.currencyDifferenceAccount.getDetailsHandlerMediator()
                .setCurrencyDifferenceMasterAccount(this.mediator.getOwner(), false);

        // set the default delta Account name
        this.currencyDifferenceAccount.getDetailsHandlerMediator().setInitialNameOnCurrencyDifferenceAccount();

        this.currencyDifferenceAccount.getDetailsHandlerMediator()
                .setInitialDynamicAttributeNamesOnCurrencyDifferenceAccount();

        // Fired after the new account is fully set up and linked back, so listeners see the
        // finished pair.
        this.mediator.getOwner().fireAccountModelEditEvent();
    }

    @Override
    public void setCurrencyDifferenceMasterAccount(Account account, boolean initializeModel) {
        // Assigning the master already held, as judged by Util.equals, returns early and fires
        // nothing.
        if (Util.equals(this.currencyDifferenceMasterAccount, account)) {
            return;
        }

        this.currencyDifferenceMasterAccount = account;
        // Any change of the master, including clearing it to null, marks the owner's name as
        // individual.
        this.mediator.setIndividualName(true);

        // The edit event fires once the model is initialized, or when the caller forces it; the
        // masterAccountOID import finalizer passes true.
        if (ModelRoot.isModelInitialized() || initializeModel) {
            this.mediator.getOwner().fireAccountModelEditEvent();
        }
    }

    @Override
    public void setCurrencyDifferenceAccount(@Nullable BookableAccount account) {
        // Sets only this side of the link. Unlike creation or removal, it neither updates the
        // partner's back link nor fires events; the XML finalizers rely on this.
        this.currencyDifferenceAccount = account;
    }

    // **************************************************************************
    // START CurrencyDifferenceAccount management
    // **************************************************************************

    /**
     * Fires the change event for the creation and creates the disclosure account.
     */
    private void notifyAndCreateCurrencyDifferenceAccount() {

        // The change event is created only when the owner has change events enabled, and before
        // the account is created.
        if (this.mediator.getOwner().isChangeEventEnabled()) {
            ChangeEventService.get().create(
                    this.mediator.getOwner(),
                    this.mediator.getOwner(),
                    5000, new ChangeEventParameter[0]);
        }

        createNewCurrencyDifferenceAccount();
    }

    /**
     * Fires the change event for the removal and detaches the disclosure account from this account.
     */
    private void removeCurrencyDifferenceAccount() {

        // Removal needs an existing disclosure account; setDisclosureAccount reaches here only
        // after its no-change check has confirmed one.
        if (!(this.hasCurrencyDifferenceAccount())) {
            throw new IllegalStateException(
                    "snh: currency difference master account must exist when trying to get its account type!");
        }
        assert (this.currencyDifferenceAccount != null);

        if (this.mediator.getOwner().isChangeEventEnabled()) {
            ChangeEventService.get().create(this.mediator.getOwner(), this.mediator.getOwner(),
                    5008, new ChangeEventParameter[0]);
        }

        // Kept locally because the field is cleared before the disclosure account's back link is
        // cleared. The detached account stays alive here; only setDisclosureAccount may kill it
        // afterwards.
        BookableAccount deltaAccount = this.currencyDifferenceAccount;

        this.currencyDifferenceAccount = null;

        deltaAccount.getDetailsHandlerMediator().setCurrencyDifferenceMasterAccount(null, false);

        this.mediator.getOwner().fireAccountModelEditEvent();
    }


    /**
     * Returns the sub-Ledger Accounts for this particular Disclosure Account.
     * 
     * @param disclosureAccount the disclosure
     * @return for general ledger carried forward accounts: the sub-ledger accounts (or null). Otherwise: empty list.
     */
    private Collection<BookableAccount> getSubLedgerAccounts(BookableAccount disclosureAccount) {
        // Only general ledger carried forward accounts are looked up in the config manager; any
        // other account yields an empty list.
        if (disclosureAccount.isGeneralLedgerCarriedForwardAccount()) {
            return SummaRoot.current().getGeneralLedgerCarriedForwardAccountConfigManager()
                    .getSubLedgerAccountsOrNullFor(disclosureAccount);
        } else {
            return Collections.emptyList();
        }
    }

    // **************************************************************************
    // END CurrencyDifferenceAccount management
    // **************************************************************************

    // **************************************************************************
    // START XML
    // **************************************************************************

    private void importDisclosureAttributes(LNElement xmlReader) {

        // In this attribute set, a present currencyDifferenceAccountOID takes precedence and is
        // resolved by a finalizer, so the isDisclosureAccount flag is then ignored.
        if (XMLUtil.containsAttribute(xmlReader, "currencyDifferenceAccountOID")) {

            AccountUtil.XMLSequence.getOrCreateFinalizer().addFinalizer(
                    new XMLImportIdentifiableSetter<BookableAccount, BookableAccount>(
                            this.mediator.getOwner(),
                            xmlReader,
                            "currencyDifferenceAccountOID") {
                        @Override
                        protected void set(BookableAccount self, BookableAccount importedDisclosureAccount) {
                            self.setCurrencyDifferenceAccount(importedDisclosureAccount);
                        }
                    });
            return;
        }

        // document has no exported disclosure attributes
        boolean isDisclosureAccount =
                XMLUtil.getBoolean(xmlReader, "isDisclosureAccount", false);
        // Without an ID, a true flag schedules creation on the global import finalizer queue, not
        // the AccountUtil.XMLSequence queue used for ID resolution.
        if (isDisclosureAccount) {
            // legacy flag: create the disclosure account once the import has finished
            XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(
                    new LegacyCreateCurrencyDifferenceAccountFinalizer(this.mediator.getOwner()));
        }
    }

    private void importMasterAccountAttributes(LNElement xmlReader) {

        // The transaction category is restored at once, not through a finalizer, when the
        // attribute holds an ID above zero.
        if (XMLUtil.getLong(xmlReader, "transactionCategoryOID") > 0L) {
            this.mediator.getOwner()
                    .setTransactionCategory((TransactionCategory) XMLRestoreContext.getIdentifiableThrowRuntimeException(xmlReader,
                            "transactionCategoryOID"), false, false);
        }

        // After the import, the master is linked with initializeModel true. Colour, debit/credit
        // type (when individual) and account type are then copied from it, keeping the disclosure
        // account's type in step with the master as changeAccountTypeOfCurrencyDifferenceAccount
        // demands.
        AccountUtil.XMLSequence.getOrCreateFinalizer().addFinalizer(
                new XMLImportIdentifiableSetter<BookableAccount, BookableAccount>(this.mediator.getOwner(),
                        xmlReader,
                        "masterAccountOID") {
                    @Override
                    protected void set(BookableAccount self, BookableAccount importedMainAccount) {
                        self.getDetailsHandlerMediator().setCurrencyDifferenceMasterAccount(importedMainAccount, true);
                        self.setColor(importedMainAccount.getColor());

                        // set the debit or credit type to the master account type
                        if (self.getDetailsHandlerMediator().hasIndividualDebitCreditType()) {
                            self.setDebitCreditType(importedMainAccount.getDebitCreditType());
                        }

                        self.changeAccountType(importedMainAccount.getAccountType(), false);
                    }
                });

        // These two steps run immediately during import, before the finalizer above links the
        // master.
        this.mediator.resetGeneralLedgerCarriedForwardAccount();

        this.mediator.setIndividualName(true);
    }

    /**
     * Handles one attribute set per element: isDisclosureAccount first, then masterAccountOID.
     * Only when neither is present are the two ID attributes that exportXMLAttributes writes read.
     */
    void importXMLAttributes(LNElement xmlReader) {
        if (XMLUtil.containsAttribute(xmlReader, "isDisclosureAccount")) {
            importDisclosureAttributes(xmlReader);
            return;
        }

        if (XMLUtil.containsAttribute(xmlReader, "masterAccountOID")) {
            importMasterAccountAttributes(xmlReader);
            return;
        }

        // the references are resolved by finalizers once the import has finished
        if (XMLUtil.containsAttribute(xmlReader, "currencyDifferenceAccountOID")) {
            // This finalizer sets only the field on the owner. The master finalizer below goes
            // through setCurrencyDifferenceMasterAccount with initializeModel false, so it also
            // marks the name individual.
            AccountUtil.XMLSequence.getOrCreateFinalizer().addFinalizer(
                    new XMLImportIdentifiableSetter<BookableAccount, BookableAccount>(
                            this.mediator.getOwner(),
                            xmlReader,
                            "currencyDifferenceAccountOID") {
                        @Override
                        protected void set(BookableAccount self,
                                BookableAccount importedDisclosureAccount) {
                            self.setCurrencyDifferenceAccount(importedDisclosureAccount);
                        }
                    });
        }

        if (XMLUtil.containsAttribute(xmlReader, "currencyDifferenceMasterAccountOID")) {
            AccountUtil.XMLSequence.getOrCreateFinalizer().addFinalizer(
                    new XMLImportIdentifiableSetter<BookableAccount, Account>(
                            this.mediator.getOwner(),
                            xmlReader,
                            "currencyDifferenceMasterAccountOID") {
                        @Override
                        protected void set(BookableAccount self,
                                Account importedMainAccount) {
                            self.getDetailsHandlerMediator()
                                    .setCurrencyDifferenceMasterAccount(importedMainAccount, false);
                        }
                    });
        }
    }

    // **************************************************************************
    // END XML
    // **************************************************************************

    // **************************************************************************
    // START IO
    // **************************************************************************

    void exportXMLAttributes(LNElement xmlWriter) {
        // Each reference is written as its object ID only when set, so an unlinked account gets
        // neither attribute and its import adds no finalizer.
        if (currencyDifferenceAccount != null) {
            xmlWriter.setAttribute("currencyDifferenceAccountOID",
                    XMLUtil.toString(currencyDifferenceAccount.getObjectID()));
        }

        if (currencyDifferenceMasterAccount != null) {
            xmlWriter.setAttribute(
                    "currencyDifferenceMasterAccountOID",
                    XMLUtil.toString(currencyDifferenceMasterAccount.getObjectID()));
        }
    }

    // **************************************************************************
    // END IO
    // **************************************************************************

    /**
     * Creates the disclosure account after the XML import has finished, for models that only carry the legacy
     * disclosure flag and no disclosure account id.
     */
    private static class LegacyCreateCurrencyDifferenceAccountFinalizer implements XMLImportFinalizer.Finalizer {
        /**
         * Holds the object ID rather than the account, and looks the account up again when the
         * finalizer runs; the lookup used throws a runtime exception when the ID cannot be found.
         */
        final private long self;

        LegacyCreateCurrencyDifferenceAccountFinalizer(BookableAccount self) {
            this.self = self.getObjectID();
        }

        /**
         * Creates the disclosure account through the account's own mediator, so it gets the same
         * setup as createNewCurrencyDifferenceAccount, but without the change event, validation or
         * enhancer that setDisclosureAccount adds.
         */
        @Override
        public void execute() {
            ((BookableAccount) IdentifiableManager.current().getIdentifiableThrowRuntimeException(this.self))
                    .getDetailsHandlerMediator().createNewCurrencyDifferenceAccount();
        }
    }
}
