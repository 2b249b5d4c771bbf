/*
 * Static helpers for the accounts held in financial position model trees. They enumerate accounts,
 * either from the global account index or by walking position trees, look up rounding-error
 * accounts, convert between scaled long values and doubles, and run structural changes:
 * transaction category change, merging of accounts, profit centers and valuation-level deltas,
 * value inversion and counter-booking rebooking. Each structural change uses a private collector
 * that groups the affected items per BusinessEvent and then passes the event array and a per-event
 * container function to AccountValueStoringEngine.updateBusinessEvents, with a validator and an
 * optional WithinUpdateRunner. Change events are created through ChangeEventService before the
 * structure itself is changed. The nested XMLSequence writes every account to a backup file and
 * rebuilds accounts from it on restore.
 */
package com.calnolio.summa.database.model.account;

import com.calnolio.changeevent.database.model.ChangeEvent;
import com.calnolio.changeevent.database.model.ChangeEventContextProvider;
import com.calnolio.changeevent.database.model.ChangeEventManager;
import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.server.model.XMLClassNameConverter;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.server.model.xml.BackupFile;
import com.calnolio.sarah.server.model.xml.DefaultXMLSequence;
import com.calnolio.sarah.server.model.xml.RestoreFile;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.automaticbooking.AutoCompleteBE;
import com.calnolio.summa.database.model.automaticbooking.CounterBooking;
import com.calnolio.summa.database.model.automaticbooking.CounterBookingData;
import com.calnolio.summa.database.model.automaticbooking.CounterBookingOwner;
import com.calnolio.summa.database.model.automaticbooking.JournalCounterBookingHandler;
import com.calnolio.summa.database.model.automaticbooking.JournalCounterBookingHandlerUtil;
import com.calnolio.summa.database.model.automaticbooking.ValueHolderCounterBookingConfigurationHandler;
import com.calnolio.summa.database.model.balancedeltalegacy.accountlegacy.AccountInitializerFactory;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.businessevent.StructureChangeEntryUpdateValidator;
import com.calnolio.summa.database.model.businessevent.WithinUpdateRunner;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.EntryExtentEnhancer;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;
import com.calnolio.summa.database.model.changeevent.util.parameter.TargetAccountParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.TargetBusinessUnitParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.TargetValuationLevelParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.TransactionCategoryParameter;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.ConsolidatableElementServerUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_salestax.api.SalesTax;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.calculated.FormulaCalculationDelegate;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.financial.reference.ReferencePositionManager;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.model.susaimport.ImportConfiguration;
import com.calnolio.summa.database.model.susaimport.SuSaAssignmentTable;
import com.calnolio.summa.database.modelutil.BusinessEventManager;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.NoBookingRulesDataContainer;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.i18n.UIUnicodeData;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.uri.URI;
import ln.base_reflection.ReflectionUtil;
import ln.base_util.ArrayUtil;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.base_util.Util;
import ln.xml.LNElement;
import ln.xml.XMLReader;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Holds only static members and nested helper types; all shared state lives in the current
 * SummaRoot, index and identifiable managers.
 */
public class AccountUtil {

    /**
     * Throws even when reached through reflection, so no instance can ever exist.
     */
    private AccountUtil() {
        throw new AssertionError("snh: This class is not meant to be instantiated!");
    }

    /**
     * A null account type trips the assertion only when assertions are enabled; otherwise
     * getUnitType throws a NullPointerException.
     */
    public static boolean isCurrencyAccount(Account account) {
        AccountType accountType = account.getAccountType();
        assert accountType != null : "snh: account type is null";
        // unit type 11 denotes a currency account
        return accountType.getUnitType() == 11;
    }

    /**
     * An Account reaches its model through its parent position, while a Position knows its model
     * directly; any other ValueHolder type ends in a ClassCastException even though no cast has
     * failed.
     */
    public static long getPositionModelOID(ValueHolder valueHolder) {
        if (valueHolder instanceof Account) {
            return valueHolder.getParentPosition().getPositionModel().getObjectID();
        } else if (valueHolder instanceof Position) {
            return valueHolder.getPositionModel().getObjectID();
        }

        throw new ClassCastException("Unknown ValueHolder type: " + valueHolder.getClass());
    }

    /**
     * Reads the account class index of the current SummaIndexManager, so the result depends on the
     * index context active for the calling thread.
     */
    public static Iterator<Account> getAllAccounts() {
        return SummaIndexManager.current().getAccountClassIndex().getAllElements();
    }

    /**
     * Counts the same index that getAllAccounts iterates.
     */
    public static int getAccountCount() {
        return SummaIndexManager.current().getAccountClassIndex().size();
    }

    /**
     * Uses the separate bookable-account index rather than filtering the full account index.
     */
    public static Iterator<BookableAccount> getAllBookableAccounts() {
        return SummaIndexManager.current().getBookableAccountClassIndex().getAllElements();
    }

    /**
     * Chains one bookable-account iterator per model and consumes the models iterator while doing
     * so; the result yields only BookableAccount instances, and the double cast through
     * Iterator<?> just widens the element type for the caller.
     */
    public static Iterator<Account> getAllAccountsFor(Iterator<? extends FinancialPositionModel> models) {
        final IteratorUtil.MultipleIterator<BookableAccount> iterator = new IteratorUtil.MultipleIterator<>();
        models.forEachRemaining(model -> iterator.addIterator(createBookableAccountIteratorForFinancialPositionModel(model)));
        return (Iterator<Account>) (Iterator<?>) iterator;
    }

    /**
     * The always-true predicate keeps every bookable account of the given models.
     */
    public static Iterator<BookableAccount> getAllBookableAccounts(FinancialPositionModel... models) {
        return getFilteredBookableAccounts(account -> true, models);
    }

    /**
     * Restricted to AbstractLedger models; only bookable accounts whose account type passes
     * isCurrencyAccount are returned.
     */
    public static Iterator<BookableAccount> getlAllCurrencyBookableAccounts(AbstractLedger... models) {
        return getFilteredBookableAccounts(AccountUtil::isCurrencyAccount, models);
    }

    /**
     * Complement of the currency variant: every bookable account of the given ledgers that
     * isCurrencyAccount rejects.
     */
    public static Iterator<BookableAccount> getAllNonCurrencyBookableAccounts(AbstractLedger... models) {
        return getFilteredBookableAccounts(account -> !isCurrencyAccount(account), models);
    }

    /**
     * Chains the per-model filtered iterators in argument order, so accounts of the first model
     * come first; with no models the chained iterator is empty.
     */
    private static Iterator<BookableAccount> getFilteredBookableAccounts(
            final Predicate<Account> accountPredicate, final FinancialPositionModel... models) {
        final IteratorUtil.MultipleIterator<BookableAccount> iterator = new IteratorUtil.MultipleIterator<>();
        for (final FinancialPositionModel model : models) {
            iterator.addIterator(createFilteredBookableAccountIterator(model, accountPredicate));
        }
        return iterator;
    }

    /**
     * Public entry for one model with no extra filtering; getAllAccountsFor builds its chain from
     * this.
     */
    public static Iterator<BookableAccount> createBookableAccountIteratorForFinancialPositionModel(final FinancialPositionModel model) {
        return createFilteredBookableAccountIterator(model, account -> true);
    }

    /**
     * Builds a lazy three-stage pipeline: a tree iterator over the positions below getRoot_2, an
     * unwrap stage that turns each position into its accounts, and a type filter that maps
     * rejected accounts to null and accepted ones to BookableAccount.
     */
    private static Iterator<BookableAccount> createFilteredBookableAccountIterator(FinancialPositionModel financialPositionModel, Predicate<Account> accountPredicate) {
        return new IteratorUtil.TypeFilterIterator<BookableAccount, Account>(
                new IteratorUtil.MultipleUnwrapIterator<Account, Position>(
                        IteratorUtil.getTreeIterator(new Tree<Position>() {
                            @Override
                            public Position getRoot() {
                                // The tree is re-rooted at getRoot_2 each time the iterator asks
                                // for the root, so it follows the model's current root.
                                return financialPositionModel.getRoot_2();
                            }

                            @Override
                            public Iterator<? extends Position> getChildren(Position node) {
                                return node.getChildren().iterator();
                            }
                        })) {
                    @Override
                    public Iterator<Account> unwrap(Position position) {
                        // Only LedgerPosition nodes contribute accounts; other positions yield an
                        // empty iterator but their children are still walked by the tree iterator.
                        return position instanceof LedgerPosition
                                ? ((LedgerPosition) position).getAccounts().iterator()
                                : IteratorUtil.getEmptyIterator();
                    }
                }) {
            @Override
            public BookableAccount filter(Account account) {
                // Both conditions must hold: the account is bookable and passes the caller's
                // predicate, which is tested only after the type check.
                return (account instanceof BookableAccount && accountPredicate.test(account))
                        ? (BookableAccount) account
                        : null;
            }
        };
    }

    /**
     * Resolves the model by object ID and throws a runtime exception when it cannot be found. Only
     * General_Ledger models are accepted; the account is read from the ledger's debit/credit
     * configuration and no account is created here.
     */
    public static Account getOrCreateCurrencyRoundingErrorAccount(Long financialPositionModelOID) {
        final FinancialPositionModel fpm = (FinancialPositionModel) IdentifiableManager.current()
                .getIdentifiableThrowRuntimeException(financialPositionModelOID);
        Account account;
        // A Sub_Ledger or any other model type falls through to the IllegalStateException.
        if (fpm.getPositionModelType() == PositionModelType.General_Ledger) {
            account = getRoundingErrorAccount(fpm, RoundingErrorAccountType.CURRENCY);
        } else {
            throw new IllegalStateException("unexpected getPositionModelType: " + fpm.getPositionModelType());
        }
        return account;
    }

    /**
     * Unlike the currency variant, Sub_Ledger is also accepted; getRoundingErrorAccount maps a
     * sub-ledger to its general ledger.
     */
    @SuppressWarnings("unused")
    public static Account getOrCreateConsolidationReferenceRoundingErrorAccount(Long financialPositionModelOID) {
        final FinancialPositionModel fpm = (FinancialPositionModel) IdentifiableManager.current()
                .getIdentifiableThrowRuntimeException(financialPositionModelOID);
        switch (fpm.getPositionModelType()) {
            case Sub_Ledger:
            case General_Ledger:

                // In both cases (Sub_Ledger and General_Ledger) consider the GeneralLedger only
                return getRoundingErrorAccount(fpm, RoundingErrorAccountType.QUOTE_CONSOLIDATION);

            default:
                throw new IllegalStateException("unexpected getPositionModelType " + fpm.getPositionModelType());
        }
    }

    /**
     * Both rounding-error accounts live on the GeneralLedger, so a SubLedger is first mapped to
     * its general ledger and any other model type is rejected.
     */
    private static Account getRoundingErrorAccount(
            FinancialPositionModel financialPositionModel,
            RoundingErrorAccountType roundingErrorAccountTypeToBeQueried) {
        final GeneralLedger generalLedger;
        if (financialPositionModel instanceof SubLedger) {
            generalLedger = ((SubLedger) financialPositionModel).getGeneralLedger();
        } else if (financialPositionModel instanceof GeneralLedger) {
            generalLedger = (GeneralLedger) financialPositionModel;
        } else {
            throw new IllegalStateException("snh: unexpected financialPositionModel "
                    + financialPositionModel.getClass().getName());
        }

        // The enum value only selects which getter of the debit/credit configuration is called.
        switch (roundingErrorAccountTypeToBeQueried) {
            case CURRENCY:
                return generalLedger
                        .getDebitCreditConfiguration()
                        .getCurrencyRoundingErrorAccount();
            case QUOTE_CONSOLIDATION:
                return generalLedger
                        .getDebitCreditConfiguration()
                        .getConsolidationReferenceRoundingErrorAccount();
            default:
                throw new IllegalArgumentException("snh: unexpected roundingErrorAccountType "
                        + roundingErrorAccountTypeToBeQueried);
        }
    }

    /**
     * Private selector between the two rounding-error accounts of a general ledger's debit/credit
     * configuration.
     */
    private enum RoundingErrorAccountType {
        CURRENCY, QUOTE_CONSOLIDATION
    }

    /**
     * A null owner or an owner without account type yields null; value type 1 maps to DELTA, 2 to
     * SALDO_PERIODIC_UPDATE, and any other value type throws.
     */
    public static CounterBookingContainerValueType getCorrespondingCounterBookingContainerValueType(CounterBookingOwner counterBookingOwner) {
        if (counterBookingOwner == null) {
            return null;
        }

        AccountType accountType = counterBookingOwner.getAccountType();
        if (accountType != null) {
            switch (accountType.getValueType()) {
                case 1:
                    return CounterBookingContainerValueType.DELTA;
                case 2:
                    return CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE;
                default:
                    throw new IllegalStateException("snh: unsupported type " + accountType.getValueType());
            }
        }

        return null;
    }

    /**
     * Non-bookable accounts answer false without any further lookup.
     */
    public static boolean hasACurrencyDifferenceAccount(Account account) {
        return account instanceof BookableAccount && ((BookableAccount) account).hasACurrencyDifferenceAccount();
    }

    /**
     * Changes the transaction category of a position and of every account below it, then tells
     * formula delegates which category-capable positions were touched. Equal old and new
     * categories end the call with no change event and no formula update.
     */
    public static void changeTransactionCategory(TransactionCategoryCapable transactionCategoryCapable,
                                                 TransactionCategory transactionCategory,
                                                 boolean includeCurrentFinancialArea,
                                                 boolean updateAccountTransactionCategory) {
        TransactionCategory oldTransactionCategory = transactionCategoryCapable.getTransactionCategory();
        if (Util.equals(oldTransactionCategory, transactionCategory)) {
            return;
        }

        // The capable object must also be a FinancialPosition; other implementations throw
        // ClassCastException here.
        final FinancialPosition financialPosition = (FinancialPosition) transactionCategoryCapable;

        final Set<Account> accountsInWorkspace = new HashSet<>();
        // Collects the accounts of the whole subtree, the position's own accounts included; the
        // set removes duplicates.
        getAllAccounts(financialPosition, accountsInWorkspace);

        final Set<Account> complementedAccountsInSaldoSwitch = new HashSet<>();
        // For a saldo-switch position the accounts below the opposite position are gathered as
        // well, so their business events are re-evaluated, but their own category is not changed.
        if (LedgerSaldoSwitchHandler.getInstance().isSaldoSwitchPosition(financialPosition)) {
            getAllAccounts(LedgerSaldoSwitchHandler.getInstance().getOppositePositionOrNull(financialPosition),
                    complementedAccountsInSaldoSwitch);
        }

        // The change event is recorded on the position before any value update runs.
        ChangeEventService.get().create(financialPosition, financialPosition,
                1007,
                new TransactionCategoryParameter(transactionCategory));

        // Without any account, no business event can be affected and the position is updated
        // directly.
        if (accountsInWorkspace.isEmpty() && complementedAccountsInSaldoSwitch.isEmpty()) {
            transactionCategoryCapable.setTransactionCategory(transactionCategory, includeCurrentFinancialArea, updateAccountTransactionCategory);
        } else {
            // The changer keeps changeExisting and propagate from the two flags and collects per
            // business event which accounts had which old category.
            final TransactionCategoryChanger transactionCategoryChanger =
                    new TransactionCategoryChanger(
                            transactionCategoryCapable,
                            transactionCategory,
                            includeCurrentFinancialArea,
                            updateAccountTransactionCategory);
            // Workspace accounts are collected as changed accounts and each gets its own change
            // event, created only if the account is both ChangeEventOwner and
            // ChangeEventContextProvider.
            for (final Account account : accountsInWorkspace) {
                transactionCategoryChanger.collectAccount(account, false);

                AccountUtil.createChangeEvent(account,
                        1007,
                        new TransactionCategoryParameter(transactionCategory));
            }
            // The true flag registers these accounts' events without adding them to the runner or
            // to the changed-account set.
            for (final Account account : complementedAccountsInSaldoSwitch) {
                transactionCategoryChanger.collectAccount(account, true);
            }
            // Runs the business event updates, then the category setters, and then notifies legal
            // consolidation and the sub-ledgers.
            transactionCategoryChanger.applyChanges();
        }

        // find out which formulas are affected by this change
        final Set<TransactionCategoryCapable> changedTCCs = new HashSet<>();
        // Every TransactionCategoryCapable that handleChildrenBy hands to the first lambda is
        // recorded; the second lambda returns false for each position it is given.
        financialPosition.handleChildrenBy(
                position -> {
                    if (position instanceof TransactionCategoryCapable) {
                        changedTCCs.add((TransactionCategoryCapable) position);
                    }
                },
                position -> false
        );

        // Walks all ancestors up to the root and adds those whose category is set and differs by
        // object ID from the new one. Example: new category has OID 7, parent has OID 3 and is
        // added, grandparent has OID 7 and is skipped, and the walk still goes on above it. Each
        // ancestor is cast to TransactionCategoryCapable.
        FinancialPosition parent = financialPosition.getParent_3();
        while (parent != null) {
            TransactionCategory tc = ((TransactionCategoryCapable) parent).getTransactionCategory();
            if (tc != null && tc.getObjectID() != transactionCategory.getObjectID()) {
                changedTCCs.add((TransactionCategoryCapable) parent);
            }
            parent = parent.getParent_3();
        }

        // Every registered formula delegate receives the same set and adjusts its transaction type
        // elements for it.
        FormulaCalculationDelegate.getAllFormulaCalculationDelegates()
                .forEach(fcDelegate -> fcDelegate.adjustTransactionTypeElement(changedTCCs));
    }

    /**
     * Accounts that are not both ChangeEventOwner and ChangeEventContextProvider are skipped
     * without an event and without an error.
     */
    private static void createChangeEvent(Account a, int eventType, ChangeEventParameter... parameters) {
        if (a instanceof ChangeEventOwner && a instanceof ChangeEventContextProvider) {
            ChangeEventService.get()
                    .create((ChangeEventOwner) a, (ChangeEventContextProvider) a, eventType, parameters);
        }
    }

    /**
     * Used when an account is moved under another position; an equal category skips the work, and
     * the account-only changer sets changeExisting to true, so the account itself is rewritten.
     */
    private static void applyTransactionCategory(Account account,
                                                 TransactionCategory newCategory,
                                                 boolean updateParametersAndCurrencyDifferenceAccounts) {
        final TransactionCategory oldCategory = account.getTransactionCategory();
        if (!Util.equals(oldCategory, newCategory)) {
            TransactionCategoryChanger transactionCategoryChanger =
                    new TransactionCategoryChanger(account, newCategory, updateParametersAndCurrencyDifferenceAccounts);
            transactionCategoryChanger.applyChanges();
        }
    }

    /**
     * Collects everything a transaction category change touches and applies it in one pass.
     * capable is null in account-only mode. changeExisting decides whether accounts get the new
     * category and whether their events are registered. propagate is handed to every
     * setTransactionCategory call. accountSetsByEvent maps each affected business event to its
     * accounts grouped by old category. changedAccounts is what legal consolidation and the
     * sub-ledgers are told about.
     */
    private static class TransactionCategoryChanger {
        private TransactionCategoryCapable capable;
        private TransactionCategory category;
        private boolean changeExisting;
        private final boolean propagate;
        private UpdateRunner updateRunner = new UpdateRunner();
        private Map<BusinessEvent, MyAccountSet> accountSetsByEvent = new HashMap<>();
        private final Set<Account> changedAccounts = new HashSet<>();

        public TransactionCategoryChanger(TransactionCategoryCapable capable, TransactionCategory category, boolean changeExisting, boolean propagate) {
            this.capable = capable;
            this.category = category;
            this.changeExisting = changeExisting;
            this.propagate = propagate;
        }

        /**
         * Account-only mode leaves capable null, so the runner only rewrites collected accounts;
         * collectAccount can run in the constructor because the field initializers have already
         * created the runner and maps.
         */
        public TransactionCategoryChanger(Account account, TransactionCategory category, boolean propagate) {
            this.category = category;
            this.changeExisting = true;
            this.propagate = propagate;
            collectAccount(account, false);
        }

        /**
         * Saldo-switch accounts are never added to the runner or the changed set, so their own
         * category stays unchanged while their events are still recomputed.
         */
        private void collectAccount(Account account, boolean isFromSaldoSwitch) {
            if (!isFromSaldoSwitch) {
                updateRunner.addAccount(account);
                changedAccounts.add(account);
            }

            TransactionCategory oldTransactionCategory = account.getTransactionCategory();
            // With changeExisting and an equal old category nothing is registered; saldo-switch
            // accounts are always registered.
            if ((changeExisting && !oldTransactionCategory.equals(category))
                    || isFromSaldoSwitch) {
                // Read before registering so the master account of a currency difference account
                // can be re-evaluated with it.
                final boolean checkCurrencyDifferenceAccount = account instanceof BookableAccount
                        && ((BookableAccount) account).isCurrencyDifferenceAccount();
                // Only the directly changed account is stored under its old category; the related
                // accounts below are registered with false, so their events are only recomputed.
                registerAccountForEvents(account, oldTransactionCategory, !isFromSaldoSwitch);

                if (checkCurrencyDifferenceAccount) {
                    registerAccountForEvents(((BookableAccount) account).getCurrencyDifferenceMasterAccount(), oldTransactionCategory, false);
                }

                // The sub-ledger accounts configured for a general-ledger carried-forward account
                // have their events registered as well, using the old category of the
                // carried-forward account.
                if (account instanceof BookableAccount &&
                        ((BookableAccount) account).isGeneralLedgerCarriedForwardAccount()) {
                    final List<BookableAccount> subLedgerAccounts = SummaRoot.current().
                            getGeneralLedgerCarriedForwardAccountConfigManager()
                            .getSubLedgerAccountsOrNullFor((BookableAccount) account);

                    for (final BookableAccount subLedgerAccount : subLedgerAccounts) {
                        registerAccountForEvents(subLedgerAccount, oldTransactionCategory, false);
                    }
                }
            }
        }

        /**
         * Makes sure every business event of the account has an account set, so the event is
         * updated even when registerChange is false and the set stays empty.
         */
        private void registerAccountForEvents(Account account, TransactionCategory oldTransactionCategory, boolean registerChange) {
            final Iterator<BusinessEvent> iter = EntryManager.getBusinessEvents(account);
            while (iter.hasNext()) {
                BusinessEvent be = iter.next();
                MyAccountSet accountSet = accountSetsByEvent.get(be);
                if (accountSet == null) {
                    accountSet = new MyAccountSet();
                    accountSetsByEvent.put(be, accountSet);
                }

                if (registerChange) {
                    accountSet.addAccount(oldTransactionCategory, account);
                }
            }
        }

        /**
         * Event updates and category setters run together: with events, the runner is handed to
         * updateBusinessEvents; without any, it is run directly, so the categories are set in both
         * cases.
         */
        private void applyChanges() {
            final BusinessEvent[] events = accountSetsByEvent.keySet().toArray(new BusinessEvent[0]);
            if (events.length > 0) {
                AccountValueStoringEngine.updateBusinessEvents(
                        events,
                        (b -> accountSetsByEvent.get(b).buildChangeContainer(b)),
                        null,
                        StructureChangeEntryUpdateValidator.getTransactionCategoryChangeValidatorInstance(),
                        updateRunner);
            } else {
                updateRunner.run();
            }

            // Legal consolidation is told about the changed accounts only when the matching
            // license feature is enabled.
            if (LicenseController.getInstance().getLicense().isFIConsolidation_1_Enabled()) {
                SummaRoot.current().getLegalConsolidationManager().transactionCategoryChange(changedAccounts, category);
            }

            // Every SubLedger workspace is told about the change, whether or not any of its
            // accounts were collected.
            for (SubLedger sl : (List<SubLedger>) (List) SummaRoot.current().getWorkspaceManager()
                    .getAllWorkspaces(SubLedger.class)) {
                sl.transactionCategoryChange(changedAccounts, category);
            }
        }

        /**
         * The accounts of one business event grouped by the category they had before the change.
         */
        private class MyAccountSet {
            private void addAccount(TransactionCategory oldTransactionCategory, Account account) {
                accountsByCategory.computeIfAbsent(oldTransactionCategory, mtc -> new HashSet<>())
                        .add(account);
            }

            private final Map<TransactionCategory, Set<Account>> accountsByCategory = new HashMap<>();

            /**
             * Flattens the map into two parallel arrays that share an index. Example: {A→{x,y},
             * B→{z}} gives oldTCValues [A,B] and accounts [{x,y},{z}], in HashMap order; an empty
             * set gives two empty arrays. The event builds its container from these and the new
             * category.
             */
            private BusinessEventDataContainer buildChangeContainer(BusinessEvent be) {
                final Set<Account>[] accounts = new Set[accountsByCategory.size()];
                final TransactionCategory[] oldTCValues = new TransactionCategory[accounts.length];
                int i = 0;
                for (Map.Entry<TransactionCategory, Set<Account>> entry : accountsByCategory.entrySet()) {
                    oldTCValues[i] = entry.getKey();
                    accounts[i] = entry.getValue();
                    ++i;
                }

                return be.transactionCategoryChange(accounts, oldTCValues, category);
            }
        }

        /**
         * Holds the accounts whose own category must change and applies the change when the engine
         * runs it, or directly from applyChanges.
         */
        private class UpdateRunner implements WithinUpdateRunner {
            private final Set<Account> accounts = new HashSet<>();

            private void addAccount(Account account) {
                accounts.add(account);
            }

            @Override
            public boolean storeValuesBeforeExecuting() {
                return true;
            }

            @Override
            public void run() {
                // The position is updated first with the changer's flags; each account is then
                // given false as the second argument and the same propagate value.
                if (capable != null) {
                    capable.setTransactionCategory(category, changeExisting, propagate);
                }
                // With changeExisting false, only the capable object is updated and the collected
                // accounts keep their category.
                if (changeExisting) {
                    for (Account a : accounts) {
                        a.setTransactionCategory(category, false, propagate);
                    }
                }
            }
        }
    }

    /**
     * Records a change event on each source delta naming the target, then rewrites every business
     * event that uses a source so it uses the target; with killSourceDeltas the sources are killed
     * afterwards.
     */
    public static void mergeValuationLevelDeltas(ValuationLevelDelta target, ValuationLevelDelta[] sources,
                                                 boolean killSourceDeltas) {
        for (ValuationLevelDelta delta : sources) {
            ChangeEventService.get().create(delta, 5018,
                    new TargetValuationLevelParameter(target));
        }

        ValuationLevelMerger valuationLevelMerger = new ValuationLevelMerger(target, killSourceDeltas);
        for (ValuationLevelDelta delta : sources) {
            valuationLevelMerger.addDelta(delta);
        }

        valuationLevelMerger.merge();
    }

    /**
     * The account type check runs before any change event is created, so incompatible types leave
     * no trace. Every source is then prepared, its events are rewritten to the target, and the
     * sources are killed only when killMergedAccounts is set.
     */
    public static void mergeAccounts(Account target, Account[] sources, boolean killMergedAccounts) {
        checkMergeableAccountTypes(target, sources);

        for (Account a : sources) {
            createChangeEvent(a, 5016,
                    new TargetAccountParameter(target));
        }

        AccountMerger accountMerger = new AccountMerger(target);
        for (Account a : sources) {
            accountMerger.addAccount(a);
        }

        accountMerger.replaceAccountsInEvents();

        if (killMergedAccounts) {
            accountMerger.killMergedAccounts();
        }
    }

    /**
     * Collects the source accounts of one merge, both as a flat set for killing and grouped by the
     * business events that use them.
     */
    private static class AccountMerger {
        private final Account target;
        private final Set<Account> mergedAccounts = new HashSet<>();
        private final Map<BusinessEvent, Set<Account>> accountsByEvent = new HashMap<>();

        AccountMerger(Account target) {
            this.target = target;
        }

        /**
         * prepareAccountForMerge runs first; it may throw and it rewires references to the target
         * before the account's events are recorded.
         */
        void addAccount(Account account) {
            prepareAccountForMerge(account);

            Iterator<BusinessEvent> iter = EntryManager.getBusinessEvents(account);
            while (iter.hasNext()) {
                BusinessEvent businessEvent = iter.next();
                accountsByEvent.computeIfAbsent(businessEvent, be -> new HashSet<>())
                        .add(account);
            }

            mergedAccounts.add(account);
        }

        /**
         * Each event replaces only its own source accounts with the target; the account-merge
         * validator checks the update and no WithinUpdateRunner is passed.
         */
        void replaceAccountsInEvents() {
            final BusinessEvent[] events = accountsByEvent.keySet().toArray(new BusinessEvent[0]);
            AccountValueStoringEngine.updateBusinessEvents(events,
                    be -> be.replaceAccounts(accountsByEvent.get(be), target),
                    StructureChangeEntryUpdateValidator.getAccountMergeValidatorInstance(),
                    null);
        }

        /**
         * Called only after the events no longer refer to the sources.
         */
        void killMergedAccounts() {
            for (Account a : mergedAccounts) {
                a.kill();
            }
        }

        /**
         * Refuses the merge when the account has counter bookings in journals, is a vetoed
         * counter-booking configuration or is used by a sales tax setup. After these checks it
         * points SuSa assignment tables and cancel carry-forward settings at the target, so a
         * refused account leaves those references untouched.
         */
        private void prepareAccountForMerge(Account account) {
            StringBuilder sb = new StringBuilder();

            {
                // Journal names with counter bookings for this owner are listed one per line with
                // a leading dash.
                if (account instanceof CounterBookingOwner) {
                    CounterBookingOwner owner = (CounterBookingOwner) account;
                    List<String> unassociatedOwnerJournalNames =
                            JournalCounterBookingHandlerUtil.checkCounterBookingsAndGetJournalNames(owner);

                    if (!unassociatedOwnerJournalNames.isEmpty()) {
                        for (String name : unassociatedOwnerJournalNames) {
                            sb.append("- ").append(name).append("\n");
                        }
                    }
                }
            }

            // Stops here if any journal still has counter bookings, before the dependency vetoers
            // are looked at.
            if (sb.length() > 0) {
                throw new IllegalUserActionException(UITextBlock.textGlobal("%1\n\n%2")
                        .param("%1", UITextBlock.textDE("Das Konto '%1' kann nicht verschmolzen werden, da für das Konto " +
                                "automatische Gegenbuchungen definiert sind.\n" +
                                "Bitte löschen Sie zunächst die automatischen Gegenbuchungen aus folgenden Journalen:")
                                .param("%1", account.getName_2())
                                .build())
                        .param("%2", TextBlock.safeValueOf(sb.toString()))
                        .build());
            }

            // Vetoers are the identifiables that block changes to this account; the raw cast
            // treats the result as URIs.
            IdentifiableDependencyManager manager = IdentifiableDependencyManager.current();
            List<URI> uriList = (List<URI>) (List) manager.getVetoers(account);

            for (URI uri : uriList) {
                Identifiable identifiable = manager.getIdentifiableOrNull(uri);
                // Each counter-booking configuration handler adds one line naming its financial
                // area and time level in parentheses.
                if (identifiable instanceof ValueHolderCounterBookingConfigurationHandler) {
                    sb.append("- ")
                            .append(((ValueHolderCounterBookingConfigurationHandler) identifiable).getFinancialArea())
                            .append(" (")
                            .append(((ValueHolderCounterBookingConfigurationHandler) identifiable).getTimeLevel())
                            .append(")\n");
                }

                // The first sales tax configuration that uses the account stops the merge at once,
                // naming it and its journal's time level and financial area.
                if (identifiable instanceof SalesTax) {
                    throw new IllegalUserActionException(UITextBlock.textDE("Das Konto '%1' kann nicht verschmolzen werden, da es noch in einer " +
                            "Umsatz-/Vorsteuerkonfiguration ('%2') des Journals ('%3'|'%4') verwendet wird.\n" +
                            "Bitte ändern Sie zunächst die Umsatz-/Vorsteuerkonfiguration!")
                            .param("%1", account.getName_2())
                            .param("%2", identifiable.getName_2())
                            .param("%3", ((SalesTax) identifiable).getJournal().getTimeLevel().getName_2())
                            .param("%4", ((SalesTax) identifiable).getJournal().getFinancialArea().getName_2())
                            .build());
                }
            }

            // Reached only when the first check found nothing, so the collected lines all come
            // from configuration handlers.
            if (sb.length() > 0) {
                throw new IllegalUserActionException(UITextBlock.textGlobal("%1\n\n%2")
                        .param("%1", UITextBlock.textDE("Das Konto '%1' kann nicht verschmolzen werden, da für das Konto " +
                                "automatische Gegenbuchungen definiert sind.\n" +
                                "Bitte löschen Sie zunächst die automatischen Gegenbuchungen aus folgenden Journalen:")
                                .param("%1", account.getName_2())
                                .build())
                        .param("%2", Text.safeValueOf(sb.toString()))
                        .build());
            }

            // The target is cast to BookableAccount here, so a bookable source needs a bookable
            // target.
            if (account instanceof BookableAccount) {
                BookableAccount bookableAccount = (BookableAccount) account;
                for (ImportConfiguration configuration : SummaRoot.current().getImportConfigurationManager().getAllConfigurations(
                        SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.AssignmentTable)) {
                    SuSaAssignmentTable table = (SuSaAssignmentTable) configuration;
                    table.replaceAccount(bookableAccount, (BookableAccount) target);
                }
            }

            // Every financial area whose cancel carry-forward account is the source is switched to
            // the target.
            final Iterator<FinancialArea> financialAreas = ConsolidatableElementServerUtil.createFinancialAreaIterator();
            while (financialAreas.hasNext()) {
                FinancialArea financialArea = financialAreas.next();

                if (Util.equals(financialArea.getCancelCarryForwardAccount(), account)) {
                    financialArea.setCancelCarryForwardAccount(target);
                }
            }
        }
    }

    /**
     * Sources must match the target in stored decimals, unit type and value type. Example: a
     * target with 2 stored decimals and a source with 3 is refused, whatever the other two values
     * are. An empty source array skips the check.
     */
    private static void checkMergeableAccountTypes(Account target, Account[] sources) {
        if (sources.length > 0) {
            AccountType targetType = target.getAccountType();
            assert targetType != null : "snh: account type is null";
            int decimals = targetType.getStoredDecimals();
            int unitType = targetType.getUnitType();
            int valueType = targetType.getValueType();

            for (Account source : sources) {
                AccountType sourceType = source.getAccountType();
                assert sourceType != null : "snh: account type is null";
                if (sourceType.getStoredDecimals() != decimals
                        || sourceType.getUnitType() != unitType
                        || sourceType.getValueType() != valueType) {
                    throw new IllegalUserActionException(
                            (Data) UIText.DE("Die Konten können nicht verschmolzen werden. Es können nur Konten verschmolzen werden, die in Datentyp, Periodentyp und in der Anzahl der Nachkommastellen übereinstimmen.")
                    );
                }
            }
        }
    }

    /**
     * Change events naming the target are created only when the target is a BusinessUnit, and each
     * source is then cast to ChangeEventOwner. The merger validates each source, rewrites events
     * and runs the caller's WithinUpdateRunner.
     */
    public static void mergeProfitCenters(ProfitCenter target, ProfitCenter[] sources, WithinUpdateRunner wur) {
        if (target instanceof BusinessUnit) {
            for (ProfitCenter sp : sources) {
                ChangeEventService.get().create((ChangeEventOwner) sp, 5017,
                        new TargetBusinessUnitParameter((BusinessUnit) target));
            }
        }

        ProfitCenterMerger merger = new ProfitCenterMerger(target, wur);
        for (ProfitCenter s : sources) {
            merger.addCenter(s);
        }

        merger.merge();
    }

    /**
     * Maps every business event of the target's financial area to the source centers that have
     * entries in it; a null value means no source is used by that event.
     */
    private static class ProfitCenterMerger {
        private ProfitCenter target;
        private final Map<BusinessEvent, Set<ProfitCenter>> eventCenters = new HashMap<>();
        private final WithinUpdateRunner updateRunner;

        /**
         * Seeds the map with the events of the target's financial area for every time level the
         * iterator returns, so addCenter only needs to test these events.
         */
        ProfitCenterMerger(ProfitCenter target, WithinUpdateRunner updateRunner) {
            this.updateRunner = updateRunner;
            this.target = target;

            final Iterator<TimeLevel> tlIter = SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(false);
            while (tlIter.hasNext()) {
                TimeLevel timeLevel = tlIter.next();

                FinancialArea financialArea = target.getFinancialArea();
                final Iterator<BusinessEvent> iter =
                        BusinessEventManager.getBusinessEvents(timeLevel, financialArea);
                while (iter.hasNext()) {
                    BusinessEvent be = iter.next();
                    eventCenters.put(be, null);
                }
            }
        }

        /**
         * Validates the source before scanning; entries without bookings count as well, so such
         * events are rewritten too.
         */
        void addCenter(ProfitCenter source) {
            checkMergeableCenter(source);

            for (Map.Entry<BusinessEvent, Set<ProfitCenter>> be : eventCenters.entrySet()) {
                if (EntryManager.getEntriesIncludingNoBookings(be.getKey(), source).hasNext()) {
                    Set<ProfitCenter> centers = be.getValue();
                    if (centers == null) {
                        centers = new HashSet<>();
                        // setValue only replaces the value of an existing entry, so the map is not
                        // structurally changed while it is being iterated.
                        be.setValue(centers);
                    }

                    centers.add(source);
                }
            }
        }

        /**
         * Events left at null are dropped first, so only events that use at least one source are
         * passed to replaceProfitCenters.
         */
        void merge() {
            removeEmptyEntries();

            final BusinessEvent[] events = eventCenters.keySet().toArray(new BusinessEvent[0]);
            AccountValueStoringEngine.updateBusinessEvents(events,
                    b -> b.replaceProfitCenters(eventCenters.get(b), target),
                    StructureChangeEntryUpdateValidator.getProfitcenterMergeValidatorInstance(),
                    updateRunner);
        }

        /**
         * Removes through the entry iterator, which keeps the map consistent while it is being
         * iterated.
         */
        private void removeEmptyEntries() {
            final Iterator<Map.Entry<BusinessEvent, Set<ProfitCenter>>> eventIter =
                    eventCenters.entrySet().iterator();
            while (eventIter.hasNext()) {
                final Map.Entry<BusinessEvent, Set<ProfitCenter>> e = eventIter.next();
                if (e.getValue() == null) {
                    eventIter.remove();
                }
            }
        }

        /**
         * Allows a merge only inside one accounting area: the source must belong to an
         * AccountingArea, and to the same area as the target. The default profit center can be
         * merged only while the area has at most one business unit; with two or more business
         * units it is refused.
         */
        private void checkMergeableCenter(ProfitCenter s) {
            FinancialArea fa = s.getFinancialArea();
            if (!(fa instanceof AccountingArea)) {
                throw new IllegalUserActionException(
                        (Data) UIText.DE("Das Verschmelzen von Kostenstellen ist nur für Buchungskreise erlaubt!"));
            }

            if (!fa.equals(target.getFinancialArea())) {
                throw new IllegalUserActionException(
                        UIText.textDE("Die Kostenstelle '%1' kann nicht verschmolzen werden, da sie nicht zum Buchungskreis der Zielkostenstelle gehört.")
                                .param("%1", s.getNameData()).build());
            }

            boolean isDefault = fa.getDefaultProfitCenter().equals(s);
            Set<BusinessUnit> salesCenters = IteratorUtil.buildSet(
                    ((AccountingArea) fa).getBusinessUnitIterator());

            if (isDefault && salesCenters.size() > 1) {
                throw new IllegalUserActionException(
                        (Data) UIText.DE("Die Standardkostenstelle kann nicht in eine andere Kostenstelle verschmolzen werden.")
                );
            }

            // Runs while the source is being validated: SuSa assignment tables are pointed at the
            // target before the business events are rewritten.
            for (ImportConfiguration configuration : SummaRoot.current().getImportConfigurationManager().getAllConfigurations(
                    SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.AssignmentTable)) {
                ((SuSaAssignmentTable) configuration).replaceProfitCenter(s, target);
            }
        }
    }

    /**
     * First checks every planning journal and marks those needing a change, then gathers the
     * affected auto-complete events and updates each of them with a filter that keeps only
     * counter-booking entries.
     */
    public static void rebookAutoCompleteBEs(Account a, CounterBookingOwner oldOwner, CounterBookingOwner newOwner) {
        checkCounterBookingOwnerChange(a, oldOwner, newOwner);
        final Set<BusinessEvent> bes = new HashSet<>();
        putAllAutoCompleteBEs(a, oldOwner, newOwner, bes);

        final CounterBooking.Filter counterBookingFilter =
                CounterBooking.getOnlyCounterBookingEntriesFilter();
        for (BusinessEvent b : bes) {
            b.update(null, counterBookingFilter);
        }
    }

    /**
     * bes is both input and output: events already in it are skipped, so several calls can share
     * one set. An event is added only when the account is one of its master accounts and the
     * counter booking must change; missing booking rules throw.
     */
    public static void putAllAutoCompleteBEs(Account a, CounterBookingOwner oldOwner,
                                             CounterBookingOwner newOwner,
                                             Set<BusinessEvent> bes) {
        Iterator<BusinessEvent> bIter = EntryManager.getBusinessEvents(a, AutoCompleteBE.class);
        while (bIter.hasNext()) {
            BusinessEvent be = bIter.next();
            // filter out already seen BusinessEvents
            if (!bes.contains(be)) {
                final AutoCompleteBE autoCompleteBE = (AutoCompleteBE) be;
                if (autoCompleteBE.getAllMasterAccounts().contains(a)) {
                    if (needsCounterBookingChange(a, be.getFinancialArea().getFinancialArea(),
                            be.getTimeLevel(), oldOwner, newOwner, true)) {
                        bes.add(be);
                    }
                }
            }
        }
    }

    /**
     * Runs only when an old owner exists and differs from the new one. For each financial area,
     * the planning time levels are scanned and the first one that needs a change is marked as
     * having changed actual values; break then moves on to the next area.
     */
    private static void checkCounterBookingOwnerChange(Account account,
                                                       CounterBookingOwner oldCounterBookingOwner,
                                                       CounterBookingOwner newCounterBookingOwner) {
        if (oldCounterBookingOwner != null
                && !Util.equals(oldCounterBookingOwner, newCounterBookingOwner)) {
            Iterator<FinancialArea> faIter = ConsolidatableElementServerUtil.createFinancialAreaIterator();
            while (faIter.hasNext()) {
                FinancialArea fa = faIter.next();
                final Iterator<TimeLevel> tlIter = SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(true);
                while (tlIter.hasNext()) {
                    // The iterator is asked with true and each level is cast to PlanningTimeLevel.
                    PlanningTimeLevel tl = (PlanningTimeLevel) tlIter.next();
                    if (needsCounterBookingChange(account, fa, tl, oldCounterBookingOwner, newCounterBookingOwner, false)) {
                        // The start month passed is createMonth(-1) applied to the first month of
                        // the level's usable range.
                        tl.actualTimeLevelValuesChanged(
                                tl.getUsableMonthRange().getFirstMonth().createMonth(-1),
                                fa);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Decides whether moving an account from oldCounterBookingOwner to newCounterBookingOwner
     * changes its counter booking in the journal of tl and fa. It resolves the associated owner of
     * each side for the account's value type and compares them; with throwIfNoBookingRules, a new
     * owner without a counter booking rule throws instead.
     */
    private static boolean needsCounterBookingChange(Account a, FinancialArea fa,
                                                     TimeLevel tl, CounterBookingOwner oldCounterBookingOwner,
                                                     CounterBookingOwner newCounterBookingOwner,
                                                     boolean throwIfNoBookingRules) {
        JournalCounterBookingHandler handler = JournalCounterBookingHandlerUtil.getJournalCounterBookingHandler(tl, fa);
        // An account that is itself an owner is told of the parent change, and needs no change if
        // the journal already holds a counter booking for it.
        if (a instanceof CounterBookingOwner) {
            CounterBookingOwner counterBookingOwnerToCheck = (CounterBookingOwner) a;
            JournalCounterBookingHandler.notifyOfParentChange(counterBookingOwnerToCheck,
                    newCounterBookingOwner, oldCounterBookingOwner);
            if (handler.containsCounterBooking(counterBookingOwnerToCheck)) {
                return false;
            }
        }

        // The value type comes from the account's own account type; associated owners are looked
        // up for this type on both sides.
        CounterBookingContainerValueType cbcvt = getCorrespondingCounterBookingContainerValueType((CounterBookingOwner) a);
        CounterBookingOwner oldOwner =
                JournalCounterBookingHandlerUtil.getAssociatedOwner(oldCounterBookingOwner, fa, tl).get(cbcvt);
        CounterBookingOwner newOwner =
                JournalCounterBookingHandlerUtil.getAssociatedOwner(newCounterBookingOwner, fa, tl).get(cbcvt);
        // Starts as NoBooking, so a statistic book keeps NoBooking and cannot trigger the throw
        // below.
        CounterBookingData cbdata = new CounterBookingData.NoBooking((NoBookingRulesDataContainer) null);
        if (!newCounterBookingOwner.isStatisticBook()) {
            // A new owner without account type is looked up with the account's value type;
            // otherwise with the type derived from the new owner itself.
            if (newCounterBookingOwner.getAccountType() == null) {
                cbdata = handler.getCounterBookingData(newOwner, cbcvt);
            } else {
                cbdata = handler.getCounterBookingData(newOwner,
                        getCorrespondingCounterBookingContainerValueType(newCounterBookingOwner));
            }
        }

        if (throwIfNoBookingRules && cbdata instanceof CounterBookingData.NoBooking) {
            throw new IllegalUserActionException(UITextBlock.textDE("Die Operation für das Konto '%1' unterhalb der Position '%2' kann nicht " +
                    "abgeschlossen werden, da im Arbeitsbereich Buchungsregeln für das betreffende Journal keine " +
                    "automatische Gegenbuchung definiert ist:\n<%3|%4>")
                    .param("%1", a.getName_2())
                    .param("%2", a.getParentPosition().getName_2())
                    .param("%3", tl.getName_2())
                    .param("%4", fa.getName_2())
                    .build());
        } else {
            // True when the associated owner for this value type differs between old and new
            // parent.
            return !Util.equals(oldOwner, newOwner);
        }
    }

    /**
     * Sorts booking entries by a list of keys applied in order; the first non-zero result decides.
     * Change events and delta valuation levels are loaded once in the constructor, so compare does
     * not query them for every pair.
     */
    @SuppressWarnings("unused")
    public static class EntryExtentComparator implements Comparator<BookingEntry>, Serializable {
        public static final String BE_LAST_CHANGE = "beLastChange";
        public static final String BE_NUMBER = "beNumber";
        public static final String VAL_LEVEL = "valLevel";
        public static final String ACCOUNT = "account";
        public static final String BOOKING_KEY = "bookingKey";
        public static final String DAY = "day";
        public static final String BE_OBJECT_ID = "beObjectID";
        public static final String BE_FINANCIAL_AREA_OID = "beFinancialAreaID";

        /**
         * Private copy of the caller's keys, so later changes to the caller's array do not change
         * the order.
         */
        private final String[] sortKeys;
        /**
         * Filled only when VAL_LEVEL is among the keys; otherwise it stays an empty list.
         */
        private final List deltaValuationLevels;
        /**
         * Change event pairs for the change-event-owning business events of the entries given to
         * the constructor; entries outside that collection have no pair.
         */
        private final Map<ChangeEventOwner, ChangeEvent[]> firstAndLastChangeEvents;

        public EntryExtentComparator(String[] sortKeys, Collection<BookingEntry> bookingEntries) {
            this.sortKeys = sortKeys.clone();

            if (ArrayUtil.contains(sortKeys, VAL_LEVEL)) {
                deltaValuationLevels = new ArrayList<>(
                        SummaRoot.current().getValuationLevelModel().getAllDeltaValuationLevels());
            } else {
                deltaValuationLevels = Collections.emptyList();
            }

            firstAndLastChangeEvents = buildFirstAndLastChangeEvents(bookingEntries);
        }

        @Override
        public int compare(BookingEntry be1, BookingEntry be2) {
            // The same entry compares equal without evaluating any key.
            if (be1 == be2) {
                return 0;
            }

            for (String key : sortKeys) {
                int result = compareByKey(be1, be2, key);
                if (result != 0) {
                    return result;
                }
            }

            return 0;
        }

        /**
         * Returns null for owners that are not in the precomputed map.
         */
        public ChangeEvent[] getFirstAndLastChangeEvent(ChangeEventOwner ceo) {
            return firstAndLastChangeEvents.get(ceo);
        }

        /**
         * Collects each distinct business event of the entries that is a ChangeEventOwner and
         * looks up all their event pairs in one call.
         */
        private Map<ChangeEventOwner, ChangeEvent[]> buildFirstAndLastChangeEvents(Collection<BookingEntry> bookingEntries) {
            Set<ChangeEventOwner> ceos = new HashSet<>();
            Iterator<BookingEntry> iterator = bookingEntries.iterator();
            while (iterator.hasNext()) {
                BookingEntry entry = iterator.next();
                if (entry.getBusinessEvent() instanceof ChangeEventOwner) {
                    ceos.add((ChangeEventOwner) entry.getBusinessEvent());
                }
            }

            return ChangeEventManager.current().getFirstAndLastChangeEvents(ceos);
        }

        private int compareByKey(BookingEntry be1, BookingEntry be2, String sortKey) {
            switch (sortKey) {
                // Entries whose business event has no change event pair sort before those that
                // have one; two such entries are equal here. Otherwise the timestamps of the
                // element at index 1 decide.
                case BE_LAST_CHANGE: {
                    ChangeEvent[] ces1 = null;
                    ChangeEvent[] ces2 = null;
                    if (be1.getBusinessEvent() instanceof ChangeEventOwner
                            && be2.getBusinessEvent() instanceof ChangeEventOwner) {
                        ces1 = firstAndLastChangeEvents.get(be1.getBusinessEvent());
                        ces2 = firstAndLastChangeEvents.get(be2.getBusinessEvent());
                    }

                    if (ces1 == null && ces2 == null) {
                        return 0;
                    }

                    if (ces1 == null) {
                        return -1;
                    }
                    if (ces2 == null) {
                        return 1;
                    }

                    return ces1[1].getTimeStamp().compareTo(ces2[1].getTimeStamp());
                }
                // Difference of the business event numbers; event 12 against event 5 gives 7, so
                // event 5 sorts first.
                case BE_NUMBER:
                    return be1.getBusinessEvent().getBusinessEventNumber() - be2.getBusinessEvent().getBusinessEventNumber();
                // Position in the delta-level list; a level not in the list gets -1 and sorts
                // before every listed one.
                case VAL_LEVEL:
                    return deltaValuationLevels.indexOf(be1.getValuationLevel()) -
                            deltaValuationLevels.indexOf(be2.getValuationLevel());
                // Ordering: general ledger accounts tested with false first, then sub-ledger
                // accounts, then those passing the test with true, then by position model and
                // finally by the account's own order. Example: a general ledger account against a
                // sub-ledger account gives -1.
                case ACCOUNT:
                    if (be1.getAccount().isGeneralLedger(false) != be2.getAccount().isGeneralLedger(false)) {
                        if (be1.getAccount().isGeneralLedger(false)) {
                            return -1;
                        }

                        if (be2.getAccount().isGeneralLedger(false)) {
                            return 1;
                        }
                    }

                    if (be1.getAccount().isSubLedger() != be2.getAccount().isSubLedger()) {
                        if (be1.getAccount().isSubLedger()) {
                            return -1;
                        }

                        if (be2.getAccount().isSubLedger()) {
                            return 1;
                        }
                    }

                    if (be1.getAccount().isGeneralLedger(true) != be2.getAccount().isGeneralLedger(true)) {
                        if (be1.getAccount().isGeneralLedger(true)) {
                            return -1;
                        }

                        if (be2.getAccount().isGeneralLedger(true)) {
                            return 1;
                        }
                    }

                    int ct = be1.getAccount().getParentPosition().getPositionModel().compareTo(
                            be2.getAccount().getParentPosition().getPositionModel());
                    if (ct != 0) {
                        return ct;
                    }

                    return be1.getAccount().compareTo(be2.getAccount());
                // Compares the object IDs of the accounts' position models.
                case BOOKING_KEY:
                    return Long.compare(be1.getAccount().getPositionModel().getObjectID(),
                            be2.getAccount().getPositionModel().getObjectID());
                case DAY:
                    return be1.getDay().compareTo(be2.getDay());
                case BE_OBJECT_ID:
                    return Long.compare(be1.getBusinessEvent().getObjectID(), be2.getBusinessEvent().getObjectID());
                case BE_FINANCIAL_AREA_OID:
                    return Long.compare(be1.getBusinessEvent().getFinancialArea().getObjectID(),
                            be2.getBusinessEvent().getFinancialArea().getObjectID());
            }

            // An unknown key is reported only when a comparison reaches it, not in the
            // constructor.
            throw new IllegalArgumentException("Unknown type: " + sortKey);
        }
    }

    /**
     * Rounds half-up to the decimals configured at decimalIndex, then scales by ten to that power.
     * Example: 12.345 with 2 decimals becomes 12.35, times 100.0 gives 1235; -1.005 becomes -1.01
     * and gives -101, because half-up rounds away from zero.
     */
    public static long toLongValue(double value, AccountType accountType, int decimalIndex) {
        return BigDecimal.valueOf(value)
                .setScale(accountType.getDecimals(decimalIndex), BigDecimal.ROUND_HALF_UP)
                .multiply(new BigDecimal(
                        Double.toString(Math.pow(10.0d, (double) accountType.getDecimals(decimalIndex)))))
                .longValue();
    }

    /**
     * Inverse of toLongValue for the same decimals; 1235 with 2 decimals gives 12.35 as a double,
     * with the usual binary rounding.
     */
    public static double toDoubleValue(long value, AccountType accountType, int decimalIndex) {
        return ((1.0d * ((double) value)) / Math.pow(10.0d, (double) accountType.getDecimals(decimalIndex)));
    }

    /**
     * Splits text that starts with a digit at its first space into number and trimmed name; text
     * starting with anything else is all name. Examples: "1200 Bank " gives ["1200","Bank"],
     * "Kasse" gives ["","Kasse"], "1200" and "1200 " give ["1200",""], "" gives ["",""], null
     * gives null.
     */
    public static String[] splitAccountNumberAndName(String accountNumberAndName) {
        if (accountNumberAndName == null) {
            return null;
        }

        String accountNumber = "";
        String accountName = "";

        if (accountNumberAndName.length() <= 0
                || !Character.isDigit(accountNumberAndName.charAt(0))) {
            accountName = accountNumberAndName;
        } else {
            int idx = accountNumberAndName.indexOf(' ');
            if (idx == -1) {
                accountNumber = accountNumberAndName;
            } else {
                accountNumber = accountNumberAndName.substring(0, idx);
            }

            // A space as the last character leaves the name empty, because nothing follows it.
            if (idx >= 0 && idx + 1 < accountNumberAndName.length()) {
                accountName = accountNumberAndName.substring(idx + 1).trim();
            }
        }

        return new String[] { accountNumber, accountName };
    }

    /**
     * The changer is built first, so events are registered under the account's old category before
     * anything changes. The third argument becomes the changer's propagate flag; changeExisting is
     * true. Formula delegates are then notified about the account alone, not about a set of
     * positions.
     */
    public static void changeTransactionTypeCategoryForAccount(Account account, TransactionCategory newCategory, boolean includeCurrentFinancialArea) {
        final TransactionCategoryChanger changer =
                new TransactionCategoryChanger(account, newCategory, includeCurrentFinancialArea);
        createChangeEvent(account, 1007,
                new TransactionCategoryParameter(newCategory));
        changer.applyChanges();

        // find out which formulas are affected by this change
        FormulaCalculationDelegate.getAllFormulaCalculationDelegates()
                .forEach(fcDelegate -> fcDelegate.transactionCategoryChanged(account));
    }

    /**
     * Groups the account's business events, keeps only events whose inverted view actually
     * changes, and either updates them or, when not confirmed, throws a confirmation request.
     */
    public static void invertValuesChanged(Account account, boolean confirmed) {
        final InvertValuesHandler ivh = new InvertValuesHandler(account);
        ivh.collectAccount(account);
        ivh.computeContainers();
        ivh.applyOrConfirm(confirmed);
    }

    /**
     * Same flow for every account in the position's subtree; the position is kept only to word the
     * confirmation text.
     */
    public static void invertValuesChanged(FinancialPosition financialPosition, boolean confirmed) {
        InvertValuesHandler ivh = new InvertValuesHandler(financialPosition);

        Set<Account> accounts = new HashSet<>();
        getAllAccounts(financialPosition, accounts);

        for (Account a : accounts) {
            ivh.collectAccount(a);
        }
        ivh.computeContainers();
        ivh.applyOrConfirm(confirmed);
    }

    /**
     * Two-phase handler: containers are computed first, so the confirmation text can count the
     * affected events before anything is written.
     */
    private static class InvertValuesHandler {
        private ValueHolder valueHolder;
        private Map<BusinessEvent, Set<Account>> accountsByEvent = new HashMap<>();
        private Map<BusinessEvent, BusinessEventDataContainer> containersByEvent = new HashMap<>();

        InvertValuesHandler(ValueHolder valueHolder) {
            this.valueHolder = valueHolder;
        }

        void collectAccount(Account a) {
            Iterator<BusinessEvent> iter = EntryManager.getBusinessEvents(a);
            while (iter.hasNext()) {
                BusinessEvent businessEvent = iter.next();
                accountsByEvent.computeIfAbsent(businessEvent, be -> new HashSet<>())
                        .add(a);
            }
        }

        /**
         * Events whose container reports no changes are dropped, so they are neither counted nor
         * updated.
         */
        void computeContainers() {
            for (final Map.Entry<BusinessEvent, Set<Account>> entry : accountsByEvent.entrySet()) {
                final BusinessEvent businessEvent = entry.getKey();

                final BusinessEventDataContainer container =
                        businessEvent.invertViewValuesChanged(entry.getValue());
                if (!BusinessEventDataContainer.isNoChangesContainer(container)) {
                    containersByEvent.put(businessEvent, container);
                }
            }
        }

        /**
         * Nothing affected means nothing happens. Otherwise an unconfirmed call throws with the
         * confirmation text and the key KEY_InvertViewValues, and a confirmed one writes the
         * precomputed containers.
         */
        void applyOrConfirm(boolean confirmed) {
            if (!containersByEvent.isEmpty()) {
                if (confirmed) {
                    updateEvents();
                } else {
                    throw new IllegalUserActionException(buildConfirmationText(), "KEY_InvertViewValues");
                }
            }
        }

        /**
         * No WithinUpdateRunner is passed; only the containers computed earlier are stored, under
         * the invert-values validator.
         */
        void updateEvents() {
            final BusinessEvent[] eventsToUpdate =
                    containersByEvent.keySet().toArray(new BusinessEvent[containersByEvent.size()]);

            AccountValueStoringEngine.updateBusinessEvents(
                    eventsToUpdate,
                    (b) -> containersByEvent.get(b),
                    StructureChangeEntryUpdateValidator.getInvertValuesValidatorInstance(),
                    null
            );
        }

        /**
         * Picks one of four German texts by CREDIT versus any other debit/credit type and by
         * account versus position; the count is the number of affected business events.
         */
        @NotNull
        private Data buildConfirmationText() {
            int nrOfBookings = containersByEvent.size();

            if (valueHolder.getDebitCreditType() == DebitCreditType.CREDIT) {
                if (valueHolder instanceof Account) {
                    return UITextBlock.textDE("Durch das Verschieben des Kontos '%1' von der Aktiv-Seite auf die Passiv-Seite und in die GuV " +
                            "müssen %2 Buchungen neu berechnet werden!\nWollen Sie das Konto wirklich verschieben?")
                            .param("%1", (Data) valueHolder.getName_2()).param("%2", nrOfBookings).build();
                }
                return UITextBlock.textDE("Durch das Verschieben der Position '%1' von der Aktiv-Seite auf die Passiv-Seite und in die GuV " +
                        "müssen %2 Buchungen neu berechnet werden!\nWollen Sie die Position wirklich verschieben?")
                        .param("%1", (Data) valueHolder.getName_2()).param("%2", nrOfBookings).build();
            }

            if (valueHolder instanceof Account) {
                return UITextBlock.textDE("Durch das Verschieben des Kontos '%1' von der Passiv-Seite und der GuV auf die Aktiv-Seite " +
                        "müssen %2 Buchungen neu berechnet werden!\nWollen Sie das Konto wirklich verschieben?")
                        .param("%1", (Data) valueHolder.getName_2()).param("%2", nrOfBookings).build();
            }
            return UITextBlock.textDE("Durch das Verschieben der Position '%1' von der Passiv-Seite und der GuV auf die Aktiv-Seite " +
                    "müssen %2 Buchungen neu berechnet werden!\nWollen Sie die Position wirklich verschieben?")
                    .param("%1", (Data) valueHolder.getName_2()).param("%2", nrOfBookings).build();
        }
    }

    /**
     * Depth-first over the whole subtree; only FinancialPosition nodes add accounts, but the
     * children of every node are visited. The set removes duplicates.
     */
    public static void getAllAccounts(Position position, Set<Account> set) {
        if (position instanceof FinancialPosition) {
            final FinancialPosition financialPosition = (FinancialPosition) position;
            set.addAll(financialPosition.getAccounts());
        }

        for (Position p : position.getChildren()) {
            getAllAccounts(p, set);
        }
    }

    /**
     * Also follows ReferencePosition targets: a referenced account is added, and a referenced
     * position is walked with the same rules, its own references included.
     */
    public static void getAllAccountsIncludingReferencedAccounts(Position position, Set<Account> set) {
        if (position instanceof FinancialPosition) {
            final FinancialPosition financialPosition = (FinancialPosition) position;
            set.addAll(financialPosition.getAccounts());
        }

        if (position instanceof ReferencePosition) {
            ValueHolder vh = ((ReferencePosition) position).getValueHolder();
            if (vh instanceof Account) {
                set.add((Account) vh);
            } else if (vh instanceof Position) {
                getAllAccountsIncludingReferencedAccounts((Position) vh, set);
            }
        }

        for (Position p : position.getChildren()) {
            getAllAccountsIncludingReferencedAccounts(p, set);
        }
    }

    /**
     * Lazy stream variant of getAllAccounts; unlike the set variant it may yield the same account
     * more than once if it appears more than once.
     */
    public static Stream<Account> getAllAccounts(Position position) {
        final Stream<Account> stream = (position instanceof FinancialPosition)
                ? ((FinancialPosition) position).getAccounts().stream()
                : Stream.empty();
        return Stream.concat(stream, position.getChildren().stream()
                .flatMap(AccountUtil::getAllAccounts));
    }

    /**
     * Cancels the account value updates of every booking entry of the given accounts.
     */
    public static void cancelBookingEntries(Set<BookableAccount> accounts) {
        updateBookingEntries(accounts, true);
    }

    /**
     * Creates the account value updates of every booking entry of the given accounts.
     */
    public static void createBookingEntries(Set<BookableAccount> accounts) {
        updateBookingEntries(accounts, false);
    }

    /**
     * Feeds every entry of every business event of each account into one enhancer and stores the
     * result once. Accounts with a carried-forward account schedule an account model edit event on
     * it. With no updates collected, the engine is not called.
     */
    private static void updateBookingEntries(Set<BookableAccount> accounts, boolean cancelMode) {
        final EntryExtentEnhancer enhancer = new EntryExtentEnhancer();
        for (BookableAccount a : accounts) {
            // collect all entry extents of this account
            Iterator<BusinessEvent> bes = EntryManager.getBusinessEvents(a);
            while (bes.hasNext()) {
                BusinessEvent be = bes.next();

                Iterator<BookingEntry> entries = EntryManager.getEntries(be, a);
                while (entries.hasNext()) {
                    BookingEntry entry = entries.next();
                    if (cancelMode) {
                        enhancer.cancelUpdates(entry);
                    } else {
                        enhancer.createUpdates(entry);
                    }
                }
            }

            if (a.getGeneralLedgerCarriedForwardAccount() != null) {
                a.getGeneralLedgerCarriedForwardAccount().scheduleAccountModelEditEvent(true);
            }
        }

        // store the resulting av extents
        if (enhancer.getAVUpdateCount() > 0) {
            AccountValueStoringEngine.executeEnhancer(enhancer);
        }
    }

    /**
     * Called when an account is placed under targetPosition. If the account's category differs
     * from the target's, or from the default category when the target is not category-capable,
     * applyChange either applies it or throws a confirmation listing the consequences. A null
     * target or a matching category ends the call with no change.
     */
    static void checkAccountTransactionCategoryForMove(
            Account account, boolean applyChange, FinancialPosition targetPosition,
            boolean movedOutOfWorkspace) {
        if (targetPosition == null) {
            return;
        }

        TransactionCategory curTC = account.getTransactionCategory();
        TransactionCategory defaultTC = SummaRoot.current().getTransactionTypeModel()
                .getDefaultTransactionCategory();
        TransactionCategory parentTC = targetPosition instanceof TransactionCategoryCapable
                ? ((TransactionCategoryCapable) targetPosition).getTransactionCategory()
                : defaultTC;

        if (parentTC.equals(curTC)) {
            return;
        }

        if (applyChange) {
            // movedOutOfWorkspace becomes the changer's propagate flag; reference positions are
            // told about the account's new category afterwards.
            applyTransactionCategory(account, parentTC, movedOutOfWorkspace);
            ReferencePositionManager.transactionCategoryChanged(account, parentTC);
            return;
        }

        // Without applyChange the rest of the method only gathers facts for the message; it
        // changes nothing and always ends in the exception below.
        boolean isSaldoSwitch = LedgerSaldoSwitchHandler.getInstance()
                .isAccountSaldoSwitchAccount(account);
        // Any booked journal counts as having bookings.
        boolean hasBookings = account.getBookedJournals().hasNext();

        List<SubLedger> sls = getCarriedForwardSubLedgers(account);
        boolean containsCarriedForwardSubLedgers = !sls.isEmpty();

        UITextBlockGlobalBuilder b = UITextBlockGlobalBuilder.create();
        b.append(UIText.textDE("Beim Einfügen des Kontos '%1' unter der Position '%2' ist Folgendes zu beachten:")
                        .param("%1", (Data) account.getName_2())
                        .param("%2", (Data) targetPosition.getName_2())
                        .build())
                .append("\n");

        // One sub-ledger is named inline; several are listed one per indented line.
        if (containsCarriedForwardSubLedgers) {
            if (sls.size() == 1) {
                final SubLedger subLedger = sls.get(0);
                b.append("- ").append(UIText.textDE("In der Konfiguration des Nebenbuchs '%1' wird der Vorschlagswert für die " +
                                "Bewegungsart des Übertrags beim Anlegen von Nebenbuchkonten auf die Standardbewegungsart gesetzt!")
                        .param("%1", (Data) subLedger.getName_2())
                        .build()).append("\n");
            } else {
                String indentation = "            ";
                b.append("- ").append((Data) UIText.DE("In folgenden Nebenbuchkonfigurationen wird der Vorschlagswert für die " +
                                "Bewegungsart des Übertrags beim Anlegen von Nebenbuchkonten auf die Standardbewegungsart gesetzt:"))
                        .append("\n");

                sls.forEach(sl -> b.append(indentation).append("- ")
                        .append(UIText.textGlobal("'%1'")
                                .param("%1", (Data) sl.getName_2())
                                .build())
                        .appendLine());
            }
        }

        if (isSaldoSwitch) {
            b.append("- ").append(UIText.textDE("Das Konto ist Teil eines Saldowechsels, weshalb die Bewegungsarten für die " +
                            "Saldowechselbuchungen zu '%1' geändert werden!")
                    .param("%1", (Data) SummaRoot.current().getTransactionTypeModel()
                            .getDefaultTransactionType()
                            .getName_2())
                    .build()).append("\n");
        }

        if (hasBookings) {
            b.append("- ").append((Data) UIText.DE("Die Bewegungsartenkategorien stimmen nicht überein! Daher wird bei sämtlichen " +
                    "Buchungen auf diesem Konto die Bewegungsart auf die Standardbewegungsart gesetzt.")).append("\n");
        }

        // The generic line appears only when none of the three specific consequences applies.
        if (!containsCarriedForwardSubLedgers && !isSaldoSwitch && !hasBookings) {
            b.append("- ").append((Data) UIText.DE("Die Bewegungsartenkategorie wird geändert!")).appendLine();
        }

        b.append((Data) UIText.DE("Möchten Sie das Konto wirklich verschieben?"));

        // The key KEY_ParentPositionChangeError identifies this confirmation in the exception.
        throw new IllegalUserActionException((Data) b.toUITextBlock(),
                "KEY_ParentPositionChangeError");
    }

    /**
     * Looks through the sub-ledgers of the account's general ledger, reached through the
     * sub-ledger when needed, and returns those whose carried-forward configuration names this
     * account. Other model types return an empty list.
     */
    private static List<SubLedger> getCarriedForwardSubLedgers(Account account) {
        FinancialPositionModel model = account.getPositionModel();

        ArrayList<SubLedger> sls = new ArrayList<>();
        Iterator<SubLedger> sli = IteratorUtil.getEmptyIterator();

        if (model.getPositionModelType() == PositionModelType.Sub_Ledger) {
            sli = ((SubLedger) model).getGeneralLedger().getSubLedgers();
        } else if (model.getPositionModelType() == PositionModelType.General_Ledger) {
            sli = ((GeneralLedger) model).getSubLedgers();
        }

        collectCarriedForwardSubLedgers(account, sls, sli);
        return sls;
    }

    private static void collectCarriedForwardSubLedgers(Account account, List<SubLedger> sls, Iterator<SubLedger> sli) {
        sli.forEachRemaining(sl -> {
            BookableAccount ba = sl.getGeneralLedgerCarriedForwardConfiguration().getAccount();
            // Matching is by object ID; sub-ledgers without a configured account are skipped.
            if (ba != null && ba.getObjectID() == account.getObjectID()) {
                sls.add(sl);
            }
        });
    }

    /**
     * Walks upward from the account's parent position through getParent_2, so a direct parent
     * counts; an account without parent, or a walk that reaches a null parent, gives false.
     */
    public static boolean isAccountBelowPosition(Account account, Position possibleParent) {
        Position parent = account.getParentPosition();
        do {
            if (parent == null) {
                return false;
            }

            if (Util.equals(parent, possibleParent)) {
                return true;
            }

            parent = parent.getParent_2();
        } while (true);
    }

    /**
     * True when the account has bookings against a partner other than the default one. Examples:
     * {} gives false, {default} gives false, {P} and {default, P} give true.
     */
    public static boolean isAccountBookedAgainstMinimumOneUserDefinedLegalEntityPartner(Account account) {
        final Set<?> lePartners =
                LNValueStorage.current().getBookedLegalEntityPartner(account);

        return !lePartners.isEmpty()
                && (lePartners.size() != 1
                || !lePartners.contains(
                SummaRoot.current().getLegalEntityPartnerFacade().getDefaultLegalEntityPartner()));
    }

    /**
     * Keeps the account being moved and a text describing a dependent object, and raises a user
     * error that includes this text when the move is refused.
     */
    @SuppressWarnings("unused")
    public static class UserMoveAccountHelper {

        private final Account account;
        private final String dependentText;

        public UserMoveAccountHelper(Account ba, String dependentText) {
            this.account = ba;
            this.dependentText = dependentText;
        }

        /**
         * A null account is ignored; otherwise the move is refused when
         * isSubLedgerAccountMovingToGeneralLedger holds.
         */
        public void checkSubLedgerAccount(Account ba) {
            if (ba == null) {
                return;
            }

            if (isSubLedgerAccountMovingToGeneralLedger(ba)) {
                UIText prefix = (UIText) UIText.textDE("Das Konto '%1' kann nicht" +
                        " aus dem Nebenbuch entfernt werden. Es existiert ein abhängiges Objekt:")
                        .param("%1", ba.getName_2())
                        .build();

                final String ERROR_MESSAGE = "%1\n%2";

                throw new IllegalUserActionException(
                        UITextBlock.textGlobal(ERROR_MESSAGE)
                                .param("%1", prefix)
                                .param("%2", TextBlock.safeValueOf(dependentText))
                                .build());
            }
        }

        /**
         * True only for the helper's own account when isGeneralLedger(false) holds for it.
         */
        public boolean isSubLedgerAccountMovingToGeneralLedger(Account ba) {
            if (!Util.equals(ba, account)) {
                return false;
            }

            if (!ba.isGeneralLedger(false)) {
                return false;
            }

            return true;
        }

        /**
         * A null account is ignored; the message includes the dependent text as given, through
         * Text.valueOf.
         */
        public void checkGeneralLedgerAccount(Account newGeneralLedgerAccount) {
            if (newGeneralLedgerAccount == null) {
                return;
            }

            if (isGeneralLedgerAccountMovingToSubLedger(newGeneralLedgerAccount)) {
                final UIUnicodeData data = UITextBlock.textGlobal("%1\n%2")
                        .param("%1", UIText.textDE(
                                "Das Konto '%1' kann nicht aus dem Hauptbuch " +
                                        "entfernt werden. Es existiert ein abhängiges Objekt:")
                                .param("%1", newGeneralLedgerAccount.getName_2())
                                .build())
                        .param("%2", Text.valueOf(dependentText))
                        .build();

                throw new IllegalUserActionException(data);
            }
        }

        public boolean isGeneralLedgerAccountMovingToSubLedger(Account account) {
            return false;
        }
    }

    /**
     * Collects the business events that use each source delta and rewrites them to the target.
     * With killSourceDeltas it also kills the sources, moving the default valuation level to the
     * target if a source held that role.
     */
    private static final class ValuationLevelMerger {

        private final ValuationLevelDelta target;
        private final Map<BusinessEvent, Set<ValuationLevelDelta>> eventDeltas = new HashMap<>();
        private final List<ValuationLevelDelta> deltas = new ArrayList<>();
        private boolean killSourceDeltas;

        ValuationLevelMerger(ValuationLevelDelta target, boolean killSourceDeltas) {
            this.target = target;
            this.killSourceDeltas = killSourceDeltas;

        }

        void addDelta(ValuationLevelDelta delta) {
            Iterator<BusinessEvent> iter = EntryManager.getBusinessEvents(delta);
            while (iter.hasNext()) {
                BusinessEvent be = iter.next();

                // One set per event, so an event using several sources is rewritten once with all
                // of them.
                Set<ValuationLevelDelta> sd = eventDeltas.computeIfAbsent(be, (k) -> new HashSet<>());
                sd.add(delta);
            }

            deltas.add(delta);
        }

        /**
         * The default-level lock is lifted for the rewrite and for killing the sources, and the
         * finally block restores the previous lock state even when either step throws.
         */
        void merge() {
            final BusinessEvent[] events = eventDeltas.keySet().toArray(new BusinessEvent[0]);
            boolean locked = SummaRoot.current().getValuationLevelModel().isDefaultLocked();
            SummaRoot.current().getValuationLevelModel().setDefaultLocked(false);
            try {
                AccountValueStoringEngine.updateBusinessEvents(events,
                        be -> be.replaceValuationLevelDelta(eventDeltas.get(be), target),
                        StructureChangeEntryUpdateValidator.getValuationLevelMergeValidatorInstance(),
                        null);
                if (killSourceDeltas) {
                    killSourceDeltas();
                }
            } finally {
                SummaRoot.current().getValuationLevelModel().setDefaultLocked(locked);
            }
        }

        /**
         * The default level is moved to the target before any source is killed.
         */
        private void killSourceDeltas() {
            ValuationLevelDelta defaultLevel = SummaRoot.current()
                    .getValuationLevelModel().getDefaultValuationLevel();

            if (deltas.contains(defaultLevel)) {
                SummaRoot.current().getValuationLevelModel().setDefaultValuationLevel(target);
            }

            for (ValuationLevelDelta d : deltas) {
                d.kill();
            }
        }
    }

    /**
     * Writes all accounts to, and rebuilds them from, the file named by fileKey; VERSION_ID is
     * checked on restore and KEY names the import finalizer that runs after the accounts are read.
     */
    public static class XMLSequence extends DefaultXMLSequence {

        public static final String VERSION_ID = "1.0";
        public static final String KEY = "AccountModelFinalizer";

        private final String fileKey;

        /**
         * Opened on the first restore call and kept afterwards, so the version header is read and
         * checked only once.
         */
        private XMLReader reader;

        public XMLSequence(String fileKey) {
            super("AccountModel");
            this.fileKey = fileKey;
        }

        /**
         * Any versionID other than VERSION_ID stops the restore with IllegalArgumentException. The
         * presence of the FPBalanceModel sub-model decides whether accounts are built through
         * AccountInitializerFactory or instantiated directly.
         */
        @Override
        protected boolean doExecuteRestore(RestoreContext context, RestoreFile restoreFile) throws IOException {
            final XMLFileReader r = restoreFile.getXMLFileReader(fileKey);
            if (reader == null) {
                reader = r.getReader();

                final String versionID = XMLUtil.getString(reader.getNext(), "versionID");
                if (!VERSION_ID.equals(versionID)) {
                    throw new IllegalArgumentException("Unknown versionID: " + versionID);
                }
            }

            return readAccounts(restoreFile.containsSubModelKey("FPBalanceModel"));
        }

        /**
         * The writer is closed right after all accounts are written.
         */
        @Override
        protected boolean doExecuteBackup(BackupContext context, BackupFile backupFile) throws IOException {
            final XMLFileWriter w = backupFile.getXMLFileWriter(fileKey);
            writeAccounts(w);
            w.close();
            return true;
        }

        /**
         * Each account writes its own element, tagged with its Java class name so a restore can
         * instantiate the same class by reflection.
         */
        private void writeAccounts(XMLFileWriter w) {
            w.setVersionID(VERSION_ID);
            final LNElement root = w.getRootElement();

            Iterator<Account> accounts = AccountUtil.getAllAccounts();
            while (accounts.hasNext()) {
                final Account a = accounts.next();
                final LNElement e = a.getXMLElement("Account");
                e.setAttribute("javaClassName", XMLUtil.toString(a.getClass().getName()));
                root.addChild(e);
            }
        }

        /**
         * Reads every remaining element. A true isPositionAccount flag replaces the stored class
         * name with PositionAccount. With FP balances, elements are queued and built in one
         * execute call after the loop; otherwise each is instantiated at once. Registered
         * finalizers run after every account exists.
         */
        private boolean readAccounts(boolean hasFPBalances) {
            while (reader.hasMore()) {
                final LNElement element = reader.getCompleteNext();
                String className = XMLUtil.getString(element, "javaClassName");

                // elements flagged as position accounts are restored as PositionAccount
                final boolean isPositionAccount = XMLUtil.getBoolean(element, "isPositionAccount", false);
                if (isPositionAccount) {
                    className = PositionAccount.class.getName();
                }

                if (hasFPBalances) {
                    // Queued elements use the converted class name; the direct path converts it
                    // inside instantiateAccount.
                    AccountInitializerFactory.addXMLElement(XMLClassNameConverter.convertIfConvertable(className), element);
                } else {
                    instantiateAccount(className, element);
                }
            }

            if (hasFPBalances) {
                AccountInitializerFactory.execute();
            }

            if (XMLImportFinalizer.existsFinalizer(KEY)) {
                XMLImportFinalizer.current(KEY).executeAllFinalizer();
            }

            return true;
        }

        /**
         * Calls the constructor that takes the element. Only SecurityException and
         * IllegalArgumentException are wrapped with the class name; other exceptions pass through
         * unchanged.
         */
        private void instantiateAccount(String className, LNElement element) {
            try {
                ReflectionUtil.newInstanceForClassName(XMLClassNameConverter.convertIfConvertable(className),
                        new Object[] { element });
            } catch (SecurityException | IllegalArgumentException e) {
                throwInstantiationError(className, e);
            }
        }

        private void throwInstantiationError(String className, Throwable e) {
            throw new IllegalArgumentException("Could not instantiate Account of Class "
                    + className + ": " + e.getMessage(), e);
        }

        /**
         * Returns the finalizer already registered under KEY if there is one; otherwise a new
         * finalizer for KEY is constructed.
         */
        public static XMLImportFinalizer getOrCreateFinalizer() {
            final XMLImportFinalizer finalizer;
            if (XMLImportFinalizer.existsFinalizer(KEY)) {
                finalizer = XMLImportFinalizer.current(KEY);
            } else {
                finalizer = new XMLImportFinalizer(KEY);
            }
            return finalizer;
        }
    }
}
