/*
 * Exposes bookable accounts as a REST resource: create builds a new account under a financial
 * position, read streams every account whose position model grants section read access, and
 * getChild resolves one account by path segment. How an account is created depends on its parent.
 * Under a folder, the request's data type, period type, debit/credit and transaction category
 * define the account, with defaults where they are missing. Under any other position, the request
 * values are only checked against the position, and the account takes the position's own account
 * type. Sub-ledger parents also need a carried-forward account in their configuration.
 */
package com.calnolio.summa.database.model.financial.rql.account;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.AccountDataType;
import com.calnolio.summa.database.model.DebitCredit;
import com.calnolio.summa.database.model.PeriodType;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedgerCarriedForwardConfiguration;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.database.model.financial.rql.ValueHolderRQLUtil;
import com.calnolio.summa.database.model.financial.rql.account._message._AccountRQLManager;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.function.Consumer;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Bool;
import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.CreateException;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public final class AccountRQLManager extends AbstractDynamicRQLResourceManager<BookableAccount> implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {

    /** Identifier of this resource manager. */
    public static String          ID      = "AccountRQLManager";
    private static int            counter = 0;

    /** Calls super. */
    public AccountRQLManager() {
        super("HP");
    }

    /**
     * Builds, names and returns one account under the request's parent position. The steps are:
     * check the parent, check structure-write access, build the account in the folder or position
     * branch, wire it to the sub-ledger carried-forward account if needed, then apply the
     * request's name and attributes.
     */
    @Create
    public AccountRQLCapable create(final _AccountRQLManager.Create createElement)
        throws ResourceException {

        final NameAndAttributes nameAndAttributes = createElement.getNameAndAttributes();
        final RQLHierarchyElement parent = createElement.getParent();
        final AccountDataType accountDataType = createElement.getAccountDataType();
        // Passing null as the default means an absent flag stays null; only Bool.TRUE later marks
        // the account as a disclosure account, so null and FALSE both leave the account's default.
        final Bool currencyDifferencesToOwnAccount = createElement.getIsSeparateCurrencyDifference(null);

        // A missing parent is reported through RQLUtil before the cast and the access check below,
        // which would otherwise fail on null.
        if (parent == null)
            RQLUtil.throwMissingElementCreateException(Name.valueOf("parent"));

        // The cast assumes every parent reaching this point is a FinancialPosition; any other
        // hierarchy element raises a ClassCastException.
        final FinancialPosition parentPosition = (FinancialPosition) parent;
        final Name name = nameAndAttributes.getGlobalElementName();

        // Access is checked before any account is constructed, so a denied request creates
        // nothing.
        parentPosition.checkAccess(Resource.AccessType.STRUCTURE_WRITE);

        final BookableAccount account;
        // Folders impose no type of their own, so missing request values fall back to balance
        // period transfer, DEBIT and the transaction model's default category.
        if (parentPosition.isFolder()) {
            account = createAccount(name, accountDataType,
                    createElement.getPeriodType(PeriodType.BALANCE_PERIOD_TRANSFER),
                    createElement.getDebitCredit(DebitCredit.DEBIT),
                    (TransactionCategory) createElement.getTransactionTypeCategory(SummaRoot.current().getTransactionTypeModel().getDefaultTransactionCategory()),
                    parentPosition, currencyDifferencesToOwnAccount
            );
        } else {
            // Null defaults mean only values the client actually sent are compared; each check
            // skips a null value, so an empty request always passes.
            validateAccountAgainstPosition(accountDataType,
                    createElement.getPeriodType(null),
                    createElement.getDebitCredit(null),
                    (TransactionCategory) createElement.getTransactionTypeCategory(null),
                    parentPosition);
            // The account inherits its type from the position, so the request's data type and
            // period type are used only for validation, never stored.
            account = createAccountInPosition(name, parentPosition, currencyDifferencesToOwnAccount);
        }

        //Special for sub ledgers: Fill general ledger carried forward values based on the config
        if (parentPosition.isSubLedger()) {
            // The cast relies on isSubLedger() being true only when the position model is a
            // SubLedger.
            final SubLedger subLedger = (SubLedger) parentPosition.getPositionModel();

            final GeneralLedgerCarriedForwardConfiguration carriedForwardConfig = subLedger.getGeneralLedgerCarriedForwardConfiguration();
            final BookableAccount carriedForwardReferencedAccount = carriedForwardConfig.getAccount();

            // With no carried-forward account configured, creation ends with an OperationException
            // after the account has already been built and attached to its parent.
            if (carriedForwardReferencedAccount != null) {
                account.setGeneralLedgerCarriedForwardAccount(carriedForwardReferencedAccount);
                // The account's own reference and the manager's registry are both set, so lookups
                // from the referenced account to this one find it.
                SummaRoot.current().getGeneralLedgerCarriedForwardAccountConfigManager().registerGeneralLedgerCarriedForwardAccount(carriedForwardReferencedAccount, account);
                account.setGeneralLedgerCarriedForwardAccountTransactionType(carriedForwardConfig.getTransactionType());
                account.usesOriginalTransactionTypeForGeneralLedgerCarriedForward(carriedForwardConfig.usesOriginalTransactionType());
            }
            else {
                throw new OperationException(UITextBlock.textDE("Für das Nebenbuch '%1' ist kein Standardübertragskonto hinterlegt!")
                        .param("%1", parentPosition.getPositionModel().getName_2())
                        .build());
            }
        }

        /* evaluate the parameters */
        RQLUtil.updateNameAndAttributes(account, nameAndAttributes);
        // Name and attributes have been applied by now, so the returned account already carries
        // its final name.
        return account;
    }


    /**
     * Walks every financial position model in the index, skips models without section read access,
     * and chains their bookable-account iterators so accounts are written one by one without first
     * being collected into a list.
     */
    @Read
    public void read(final _AccountRQLManager.Read readOperation) {
        final Iterator<FinancialPositionModel> allModels = SummaIndexManager.current().getFinancialPositionModelClassIndex().getAllElements();
        final IteratorUtil.MultipleIterator<BookableAccount> accountIterator = new IteratorUtil.MultipleIterator<BookableAccount>();

        while(allModels.hasNext()) {
            final FinancialPositionModel pm = allModels.next();
            if (pm.hasSectionReadAccess())
                accountIterator.addIterator(AccountUtil.getAllBookableAccounts(pm));
        }

        // The same read operation is reused for every account: each element is set and then
        // written immediately, so the order is the order of the models, then the order AccountUtil
        // returns.
        accountIterator.forEachRemaining(writeAccountTo(readOperation));
    }


    /**
     * Delegates lookup by path segment to the base manager's readResource, passing this manager as
     * the owner.
     */
    @Child
    public AccountRQLCapable getChild(final URIPathSegment uriElementName) throws OperationException {
        return readResource(uriElementName, this);
    }

    /**
     * Throws IllegalUserActionException unless the LN_BASIS module is licensed; no other module is
     * checked.
     */
    @Override
    public void checkLicenseModule() {
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.LN_BASIS)))
            throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um Konten verwenden zu können!").param("%1", LicenseModule.LN_BASIS.getTechnicalName()).build());
    }

    /**
     * Returns a consumer that sets the account before calling write, because write sends whatever
     * account the operation currently holds.
     */
    private Consumer<BookableAccount> writeAccountTo(final _AccountRQLManager.Read readOperation) {
        return account -> {
            readOperation.setAccountRQLCapable(account);
            readOperation.write();
        };
    }

    //############## CREATE ELEMENT #################
    /**
     * Creates a new account with all necessary data elements.
     * @return The created account.
     */
    private BookableAccount createAccount(final Name name, final AccountDataType dataType, final PeriodType periodType,
                                          final DebitCredit debitCredit, final TransactionCategory transactionTypeCategory, final FinancialPosition parentPosition, final Bool currencyDifferencesToOwnAccount) {
        // The type comes from the pair of data type and period type; if the mapping gives null,
        // the check after setup rejects the account.
        final AccountType type = ValueHolderRQLUtil.getAccountType(dataType, periodType);
        final BookableAccount newAccount = new BookableAccount(type);
        newAccount.setParentPosition(parentPosition, true, true);
        // The folder branch is the only path that sets a transaction category directly on the
        // account; createAccountInPosition leaves it unset.
        newAccount.changeTransactionTypeCategoryForAccount(transactionTypeCategory, true);
        newAccount.forceName(name);
        newAccount.setDebitCreditType(ValueHolderRQLUtil.getDebitCreditType(debitCredit));
        // Only an explicit Bool.TRUE enables the disclosure flag, so the setter is only ever
        // called with true.
        if (currencyDifferencesToOwnAccount == Bool.TRUE) {
            newAccount.setDisclosureAccount(currencyDifferencesToOwnAccount.booleanValue());
        }

        // With a null type, a CreateException asks for a data type, but only after the account has
        // already been attached to its parent above.
        if (newAccount.getAccountType() == null) {
            throw new CreateException(UIText.DE("Bitte geben Sie einen Datentyp an!"));
        }

        return newAccount;

    }

    /**
     * Creates an account based on the type parameters from the given position.
     */
    private BookableAccount createAccountInPosition(final Name name, final FinancialPosition position, final Bool currencyDifferencesToOwnAccount) {
        // Only the position's account type is copied; debit/credit and transaction category are
        // not set here, because validation has already matched the request against the position.
        final BookableAccount newAccount = new BookableAccount(position.getAccountType());
        newAccount.setParentPosition(position, true, true);
        newAccount.forceName(name);
        if (currencyDifferencesToOwnAccount == Bool.TRUE) {
            newAccount.setDisclosureAccount(currencyDifferencesToOwnAccount.booleanValue());
        }

        return newAccount;
    }


    private void validateAccountAgainstPosition(final AccountDataType accountDataType,
                                                final PeriodType periodType,
                                                final DebitCredit debitCredit,
                                                final TransactionCategory transactionTypeCategory,
                                                final FinancialPosition parentPosition) {

        // A null type from the data-type and period-type mapping makes both the unit and value
        // checks pass without comparing.
        final AccountType type = ValueHolderRQLUtil.getAccountType(accountDataType, periodType);
        // The checks run in order and the first mismatch throws, so the user sees one message at a
        // time: unit, then value, then debit/credit, then category.
        checkUnitTypeMatchesPosition(type, parentPosition);
        checkValueTypeMatchesPosition(type, parentPosition);
        checkDebitCreditMatchesPosition(debitCredit, parentPosition);
        checkTransactionCategoryMatchesPosition(transactionTypeCategory, parentPosition);
    }


    /**
     * Rejects an account whose unit type differs from the position's; a null account type is
     * accepted.
     */
    private void checkUnitTypeMatchesPosition(final AccountType accountType, final FinancialPosition position) {
        final AccountType positionAccountType = position.getAccountType();

        assert positionAccountType != null;

        // Unit types are compared by reference, which works only if each unit type is a single
        // shared instance, such as an enum constant.
        if (accountType != null && accountType.getUnitType() != positionAccountType.getUnitType()) {
            throw new IllegalUserActionException(UIText.textDE("Das Konto kann nicht angelegt werden, weil der Datentyp '%1' des Kontos nicht mit dem Datentyp '%2' der übergeordneten Position übereinstimmt!")
                    .param("%1", accountType.getUnitTypeName())
                    .param("%2", positionAccountType.getUnitTypeName())
                    .build());
        }
    }


    private void checkValueTypeMatchesPosition(final AccountType accountType, final FinancialPosition position) {
        final AccountType positionAccountType = position.getAccountType();

        assert positionAccountType != null;

        // The value type is what the message calls the period type; as with unit types, it is
        // compared by reference.
        if (accountType != null && accountType.getValueType() != positionAccountType.getValueType()) {
            throw new IllegalUserActionException(UIText.textDE("Das Konto kann nicht angelegt werden, weil der Periodentyp '%1' des Kontos nicht mit dem Periodentyp '%2' der übergeordneten Position übereinstimmt!")
                    .param("%1", accountType.getValueTypeName())
                    .param("%2", positionAccountType.getValueTypeName())
                    .build());
        }
    }


    private void checkDebitCreditMatchesPosition(final DebitCredit debitCredit,
                                                 final FinancialPosition position) {
        // The request value is converted to the same DebitCreditType used by the position, so
        // equals compares like with like.
        final DebitCreditType debitCreditType = ValueHolderRQLUtil.getDebitCreditType(debitCredit);
        final DebitCreditType positionDebitCreditype = position.getDebitCreditType();

        // A null request value is accepted; if the position's type is null while the request's is
        // not, equals fails and the mismatch is reported.
        if (debitCreditType != null && !debitCreditType.equals(positionDebitCreditype)) {
            throw new IllegalUserActionException(UIText.textDE("Das Konto kann nicht angelegt werden, weil die Soll/Haben-Einstellung '%1' des Kontos nicht mit der Soll/Haben-Einstellung '%2' der übergeordneten Position übereinstimmt!")
                    .param("%1", debitCreditType.getViewData())
                    .param("%2", positionDebitCreditype.getViewData())
                    .build());
        }
    }


    private void checkTransactionCategoryMatchesPosition(final TransactionCategory accountTrxTypeCategory, final FinancialPosition position) {
        // Only positions that carry a transaction category are checked; other positions accept any
        // requested category.
        if (position instanceof TransactionCategoryCapable) {
            final TransactionCategory trxTypeCategory = ((TransactionCategoryCapable) position).getTransactionCategory();

            // A null position category with a non-null request category fails equals and is
            // reported as a mismatch.
            if (accountTrxTypeCategory != null && !accountTrxTypeCategory.equals(trxTypeCategory)) {
                throw new IllegalUserActionException(UIText.textDE("Das Konto kann nicht angelegt werden, weil die Bewegungsartenkategorie '%1' des Kontos nicht mit der Bewegungsartenkategorie '%2' der übergeordneten Position übereinstimmt!")
                        .param("%1", accountTrxTypeCategory.getNameData())
                        .param("%2", trxTypeCategory.getNameData())
                        .build());
            }
        }
    }



    //########### Object Graph methods ################
    @Override
    public String getIdentificationName() {
        // Returns the same text as the public ID field.
        return "AccountRQLManager";
    }

    /**
     * Object-graph constructor: state comes from a log element through the superclass rather than
     * from the "HP" argument the default constructor passes.
     */
    public AccountRQLManager(final LogConstructorElement logElement) {
        super(logElement);
    }

    /**
     * Object-graph constructor that restores the manager from an instance element through the
     * superclass.
     */
    public AccountRQLManager(final InstanceConstructorElement instanceElement) {
        super(instanceElement);
    }

}
