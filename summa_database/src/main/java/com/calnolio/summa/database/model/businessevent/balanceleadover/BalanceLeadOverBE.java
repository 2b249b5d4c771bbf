/*
 * Holds a business event that is allowed only on planning time levels. Its eight own fields are a
 * profit center, a target valuation level, a base valuation level, a transaction currency, a
 * required receivables-and-liabilities part and three optional correction parts (delta, rule,
 * manual). They sit in slots 10 to 17 after the superclass's ten, and outside the _ln_ accessors
 * they are read and written by index through the current transaction's change manager. Editing
 * works through data containers: createDataContainer copies the fields into a
 * BalanceLeadOverBEDataContainer, calculateContainer computes it, and restoreFromContainer writes
 * it back and fires vetoer, listener and model-edit signals. Account, profit center and valuation
 * level replacement, kill vetoes, listener registration, booking handlers and XML export are each
 * forwarded to whichever correction parts are non-null.
 */
package com.calnolio.summa.database.model.businessevent.balanceleadover;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.permission.PermissionStore;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.BaseValuationLevelHolder;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.BusinessEventPermissionUtil;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.PlanningWizard;
import com.calnolio.summa.database.model.businessevent.SingleTransactionCurrencyCapable;
import com.calnolio.summa.database.model.businessevent.TaskableBusinessEvent;
import com.calnolio.summa.database.model.businessevent.ValidateBusinessEventAccountPlacementHelper;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_salestax.api.SalesTax;
import com.calnolio.summa.database.model.fi.fi_salestax.api.UsageReportSalesTaxHolder;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.BalanceLeadOverBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.BookingRuleRowContainer;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public final class BalanceLeadOverBE extends TaskableBusinessEvent implements KillingVetoer, PersistentPropertyChangeListener, UsageReportSalesTaxHolder, SingleTransactionCurrencyCapable, BaseValuationLevelHolder, PlanningWizard, DefaultObjectGraphMember
{

    /**
     * Returned as is by getDPSectionJavaClassNamesForTaskView, so every caller receives this same
     * array instance; the client section is named only as a string here.
     */
    private static String[] dpSectionClassNames = new String[]{"com.calnolio.summa.client.sections.journal.balanceleadover.BalanceLeadOverBEDPSection"};

    /**
     * Version marker that readFromXMLElement rejects with an UnsupportedOperationException;
     * fillXMLElement never writes it.
     */
    private static String legacyVersionId = "1.0";

    /**
     * Written as the versionID attribute by fillXMLElement, and the only version
     * readFromXMLElement reads.
     */
    private static String currentVersionId = "2.0";
    
    /**
     * Backing fields for slots 10 to 17; apart from the _ln_ accessors the class reaches them only
     * by index via getFieldValueAt and setFieldValueAt, so what a method sees is the value held by
     * the current transaction's change manager.
     */
    private ProfitCenter profitCenter;
    
    /**
     * Target valuation level; reported as targetValuationLevelDelta by _ln_getFieldName and
     * written as the valuationLevelOID XML attribute.
     */
    private ValuationLevelDelta valuationLevelDelta;
    
    /**
     * Added to the kill veto set by fillKillingVetos, which is why updateBaseValuationLevel fires
     * a vetoer modification when it changes.
     */
    private ValuationLevel baseValuationLevel;
    
    /**
     * Stored through updateTransactionCurrency on the container and XML restore paths, which
     * reject a null currency.
     */
    private TransactionCurrency transactionCurrency;
    
    /**
     * Treated as always present: every method here dereferences it without a null check, and
     * restoreFromContainer and readCurrentVersionXML both always store a new instance.
     */
    private PersistentReceivableAndLiabilitiesData receivableAndLiabilitiesData;
    
    /**
     * Null means the delta correction is off; fillCorrectionData turns null into
     * setEnableDelta(false), and restoreFromContainer turns a false flag back into null. The rule
     * and manual fields below follow the same null convention.
     */
    private PersistentDeltaCorrectionData deltaCorrectionData;
    
    private PersistentRuleCorrectionData ruleCorrectionData;
    
    private PersistentManualCorrectionData manualCorrectionData;

    // Indices of the own persistent fields, relative to the fields of the superclass
    private static int profitCenterIndex = 0;

    /**
     * getFieldValueAt and setFieldValueAt add 10 to each index below; for example
     * valuationLevelDeltaIndex 1 reaches slot 11, which _ln_getFieldValue maps through case 1 back
     * to the valuationLevelDelta field.
     */
    private static int valuationLevelDeltaIndex = 1;

    private static int baseValuationLevelIndex = 2;

    private static int transactionCurrencyIndex = 3;

    private static int receivableAndLiabilitiesIndex = 4;

    private static int deltaCorrectionIndex = 5;

    private static int ruleCorrectionIndex = 6;

    private static int manualCorrectionIndex = 7;

    private static int spareIndex3 = 8;

    /**
     * Computes the given container in place and returns the same instance. Plan start values come
     * first. Booking rule rows from the subledger search are added only when addSearch is true.
     * Then the delta correction is applied, and last the manual correction is checked for
     * additional legal entity partners. Every call in this class passes false for addSearch.
     */
    public static BalanceLeadOverBEDataContainer calculateContainer(BalanceLeadOverBEDataContainer dataContainer, boolean addSearch)
    {
        try {
            PlanStartValueCalculator.calculatePlanStartValues(dataContainer);
            if (addSearch)
                new SubledgerBookingRuleRowsSearchHelper(dataContainer).addBookingRules();
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        DeltaValueCalculator.applyDeltaCorrection(dataContainer);
        dataContainer.checkAdditionalLegalEntityPartnerByManualCorrection();
        return dataContainer;
    }

    /**
     * Creates a new event for a time level and area and records a change event for it through
     * ChangeEventService; the XML, log and instance constructors record none.
     */
    public BalanceLeadOverBE(@NotNull TimeLevel timeLevel, @NotNull FinancialArea area)
    {
        super(timeLevel, area);
        ChangeEventService.get().create(this, this, 1005, new ChangeEventParameter[0]);
    }

    /**
     * The superclass reads its part of the element first, then readFromXMLElement checks versionID
     * and fills the own fields, throwing for any version other than the current one.
     */
    public BalanceLeadOverBE(LNElement xmlElement)
    {
        super(xmlElement);
        readFromXMLElement(xmlElement);
    }

    @Override
    public String[] getDPSectionJavaClassNamesForTaskView()
    {
        return dpSectionClassNames;
    }

    /**
     * Always throws, so a change of decimal digits can never be applied to this event type.
     */
    @Override
    public BusinessEventDataContainer decimalDigitsChanged(Set<Account>[] accountSets, int oldDigits[], int newDigits[])
    {
        throw new UnsupportedOperationException("decimal digits changed for balance or guv not supported!");
    }

    /**
     * Reports ONLY_PANNING as the permitted time level type, independent of the event's state.
     */
    @Override
    public com.calnolio.summa.database.model.businessevent.BusinessEvent.PermittedTimeLevelType getPermittedTimeLevelType()
    {
        return com.calnolio.summa.database.model.businessevent.BusinessEvent.PermittedTimeLevelType.ONLY_PANNING;
    }

    /**
     * Asks every part to replace the accounts and returns DEFAULT if any part reports a hit, else
     * NO_CHANGES. Each call stands on the left of ||, so every part still runs after an earlier
     * one has found accounts. Example: receivables returns false and delta returns true; rule and
     * manual still run, and the result is DEFAULT. The receivables part is called without a null
     * check and the optional parts only when present; the delta part is reached through
     * applyAccountVeto.
     */
    @Override
    public BusinessEventDataContainer replaceAccounts(Set<Account> accountsToReplace, Account account)
    {
        Transaction transaction = Transaction.current();
        boolean foundAccounts = ((PersistentReceivableAndLiabilitiesData)getFieldValueAt(receivableAndLiabilitiesIndex, transaction)).replaceAccountInSet(accountsToReplace, account, this);
        try {
            if ((PersistentDeltaCorrectionData)getFieldValueAt(deltaCorrectionIndex, transaction) != null)
                foundAccounts = ((PersistentDeltaCorrectionData)getFieldValueAt(deltaCorrectionIndex, transaction)).applyAccountVeto(accountsToReplace, account, this) || foundAccounts;
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            if ((PersistentRuleCorrectionData)getFieldValueAt(ruleCorrectionIndex, transaction) != null)
                foundAccounts = ((PersistentRuleCorrectionData)getFieldValueAt(ruleCorrectionIndex, transaction)).replaceAccounts(accountsToReplace, account, this) || foundAccounts;
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            if ((PersistentManualCorrectionData)getFieldValueAt(manualCorrectionIndex, transaction) != null)
                foundAccounts = ((PersistentManualCorrectionData)getFieldValueAt(manualCorrectionIndex, transaction)).replaceAccounts(accountsToReplace, account, this) || foundAccounts;
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            if (foundAccounts)
                return BusinessEventDataContainer.DEFAULT;
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        return BusinessEventDataContainer.NO_CHANGES;

    }

    /**
     * Replaces the profit center only when the stored one is in the given set, yet returns DEFAULT
     * either way, while replaceValuationLevelDelta answers NO_CHANGES when nothing matched.
     */
    @Override
    public BusinessEventDataContainer replaceProfitCenters(Set<ProfitCenter> profitCenters, ProfitCenter profitCenter)
    {
        Transaction transaction = Transaction.current();
        try {
            if (profitCenters.contains((ProfitCenter)getFieldValueAt(profitCenterIndex, transaction)))
                updateProfitCenter(profitCenter);
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        return BusinessEventDataContainer.DEFAULT;
    }

    /**
     * Leaves every field as it is and still reports DEFAULT.
     */
    @Override
    public BusinessEventDataContainer transactionCategoryChange(Set<Account>[] accountSets, TransactionCategory oldCategories[], TransactionCategory newCategory)
    {
        return BusinessEventDataContainer.DEFAULT;
    }

    /**
     * Adds no placement findings to the helper.
     */
    @Override
    public void validateAccountPlacementChanged(ValidateBusinessEventAccountPlacementHelper helper)
    {
    }

    /**
     * When the stored target valuation level is in the set, it is swapped for the given one, a
     * model edit event is scheduled and DEFAULT is returned; otherwise NO_CHANGES.
     * updateValuationLevelDelta stores the new value even when it equals the old one.
     */
    @Override
    public BusinessEventDataContainer replaceValuationLevelDelta(Set<ValuationLevelDelta> valuationLevels, ValuationLevelDelta valuationLevelDelta)
    {
        Transaction transaction = Transaction.current();
        try {
            if (valuationLevels.contains((ValuationLevelDelta)getFieldValueAt(valuationLevelDeltaIndex, transaction))) {
                updateValuationLevelDelta(valuationLevelDelta);
                scheduleModelEditEvent();
                return BusinessEventDataContainer.DEFAULT;
            }
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        return BusinessEventDataContainer.NO_CHANGES;
    }

    /**
     * Adds the base valuation level, then the vetoable members of each part: the receivables part
     * always, the optional parts only when non-null. The target valuation level, profit center and
     * currency are not added here.
     */
    public void fillKillingVetos(KillingVetoableSet killingVetoableSet)
    {
        Transaction transaction = Transaction.current();
        try {
            killingVetoableSet.add((ValuationLevel)getFieldValueAt(baseValuationLevelIndex, transaction));
            ((PersistentReceivableAndLiabilitiesData)getFieldValueAt(receivableAndLiabilitiesIndex, transaction)).addVetoableMembers(killingVetoableSet);
            if ((PersistentDeltaCorrectionData)getFieldValueAt(deltaCorrectionIndex, transaction) != null)
                ((PersistentDeltaCorrectionData)getFieldValueAt(deltaCorrectionIndex, transaction)).applyVetoableSet(killingVetoableSet);
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            if ((PersistentRuleCorrectionData)getFieldValueAt(ruleCorrectionIndex, transaction) != null)
                ((PersistentRuleCorrectionData)getFieldValueAt(ruleCorrectionIndex, transaction)).fillKillingVetos(killingVetoableSet);
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            if ((PersistentManualCorrectionData)getFieldValueAt(manualCorrectionIndex, transaction) != null)
                ((PersistentManualCorrectionData)getFieldValueAt(manualCorrectionIndex, transaction)).fillKillingVetos(killingVetoableSet);
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }

    }

    /**
     * The delta part is asked to unregister its listeners before any part registers. Then
     * receivables, delta, rule (through registerAccounts) and manual register theirs, with each
     * optional part skipped when null.
     */
    @Override
    public void register(ListenerRegistrationHelper helper)
    {
        Transaction transaction = Transaction.current();
        try {
            if ((PersistentDeltaCorrectionData)getFieldValueAt(deltaCorrectionIndex, transaction) != null)
                ((PersistentDeltaCorrectionData)getFieldValueAt(deltaCorrectionIndex, transaction)).unregisterListeners(helper);
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            ((PersistentReceivableAndLiabilitiesData)getFieldValueAt(receivableAndLiabilitiesIndex, transaction)).registerListeners(helper);
            if ((PersistentDeltaCorrectionData)getFieldValueAt(deltaCorrectionIndex, transaction) != null)
                ((PersistentDeltaCorrectionData)getFieldValueAt(deltaCorrectionIndex, transaction)).registerListeners(helper);
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            if ((PersistentRuleCorrectionData)getFieldValueAt(ruleCorrectionIndex, transaction) != null)
                ((PersistentRuleCorrectionData)getFieldValueAt(ruleCorrectionIndex, transaction)).registerAccounts(helper);
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            if ((PersistentManualCorrectionData)getFieldValueAt(manualCorrectionIndex, transaction) != null)
                ((PersistentManualCorrectionData)getFieldValueAt(manualCorrectionIndex, transaction)).registerListeners(helper);
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }

    }

    /**
     * Nothing happens when a listened subject is killed.
     */
    public void subjectKilled(PersistentListenerSubject subject)
    {
    }

    /**
     * Reacts to two property names only. A sales tax change rebuilds a container from the stored
     * fields and passes it to update. A parent position change whose key is an Account lets each
     * part handle that account through one shared UserMoveAccountHelper. Any other name, or a key
     * that is not an Account, returns without effect.
     */
    public void propertyChange(PersistentNotificationKey key, PropertyChangeEvent evt)
    {
        Transaction transaction = Transaction.current();
        try {
            if (Util.equals(evt.getPropertyName(), "SalesTax.property_changed")) {
                update(generateDataContainer());
                return;
            }
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            if (!Util.equals(evt.getPropertyName(), "ParentPositionChangeProperties.property_parentPositionChange"))
                return;
            if (!(key instanceof Account))
                return;
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        // The prefix has the form name [time level|area] followed by a newline, e.g. "Lead
        // [Plan|North]" and a line break, and is handed to the helper together with the account.
        String prefix = getNameAsString() + " [" + getTimeLevel().getNameAsString() + "|" + getFinancialArea().getNameAsString() + "]\n";
        Account account = (Account)key;
        com.calnolio.summa.database.model.account.AccountUtil.UserMoveAccountHelper helper = new com.calnolio.summa.database.model.account.AccountUtil.UserMoveAccountHelper(account, prefix);
        // The receivables part only checks the move, while the delta, rule and manual parts move
        // the account; null optional parts are skipped.
        try {
            ((PersistentReceivableAndLiabilitiesData)getFieldValueAt(receivableAndLiabilitiesIndex, transaction)).checkUserMoveAccount(helper);
            if ((PersistentDeltaCorrectionData)getFieldValueAt(deltaCorrectionIndex, transaction) != null)
                ((PersistentDeltaCorrectionData)getFieldValueAt(deltaCorrectionIndex, transaction)).moveAccounts(helper);
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            if ((PersistentRuleCorrectionData)getFieldValueAt(ruleCorrectionIndex, transaction) != null)
                ((PersistentRuleCorrectionData)getFieldValueAt(ruleCorrectionIndex, transaction)).moveAccounts(helper);
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            if ((PersistentManualCorrectionData)getFieldValueAt(manualCorrectionIndex, transaction) != null)
                ((PersistentManualCorrectionData)getFieldValueAt(manualCorrectionIndex, transaction)).moveAccounts(helper);
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }

    }

    /**
     * Builds a container for the event's own time level and area; when these resolve to the
     * event's own journal, createDataContainer returns it without recalculation.
     */
    @Override
    public BusinessEventDataContainer generateDataContainer()
    {
        return createDataContainer(getTimeLevel(), getFinancialArea());
    }

    /**
     * Creates an event for the journal's time level and the financial area taken from the
     * journal's financial area. The description media document is copied and bound to the new
     * object ID, and no own lead-over field is copied here.
     */
    @Override
    public BusinessEvent newInstance(Journal journal)
    {
        BalanceLeadOverBE newEvent = new BalanceLeadOverBE(journal.getTimeLevel(), journal.getFinancialArea().getFinancialArea());
        newEvent.setPersistentMediaDocument(com.calnolio.identifiable.database.model.util.PersistentMediaDocument.createCopy(getPersistentMediaDocument(), newEvent.getObjectID()));
        return newEvent;
    }

    /**
     * Builds the lead-over data for another journal, recalculated when that journal differs from
     * the own one, and trims it to the usable month range of the journal's time level. It throws
     * IllegalUserActionException when a sales tax has no equal there or the time level is not
     * synchronized.
     */
    @Override
    public BusinessEventDataContainer createCopyFor(Journal journal)
    {
        BalanceLeadOverBEDataContainer dataContainer = createDataContainer(journal.getTimeLevel(), journal.getFinancialArea());
        dataContainer.fitToMonthRange(journal.getTimeLevel().getUsableMonthRange());
        return dataContainer;
    }

    /**
     * Fixed German label; getPurpose returns it for any sales tax as well.
     */
    @Override
    @NotNull
    public UIText getBusinessEventType()
    {
        return UIText.DE("Überleitung des Hauptbuchs");
    }

    /**
     * Returns the currency held for the current transaction.
     */
    @Override
    @NotNull
    public TransactionCurrency getTransactionCurrency()
    {
        Transaction transaction = Transaction.current();
        return (TransactionCurrency)getFieldValueAt(transactionCurrencyIndex, transaction);
    }

    @Override
    @NotNull
    public UIText getPurpose(@NotNull SalesTax salesTax)
    {
        return getBusinessEventType();
    }

    @Override
    @NotNull
    public Object getSource()
    {
        return createIdentifiableView();
    }

    @Override
    @NotNull
    public Symbol getSymbol()
    {
        return Symbol.BUSINESSEVENT_BALANCELEADOVERBE;
    }

    /**
     * Checks in order the profit center, base valuation level, target valuation level, the general
     * ledger's position model and finally the superclass. The first refusal returns false, and
     * later checks are not run. The nested catch blocks rethrow the same exception, because
     * passThrough returns it unchanged.
     */
    @Override
    public boolean hasUserReadPermission(PermissionStore store)
    {
        Transaction transaction = Transaction.current();
        try {
            if (!BusinessEventPermissionUtil.grantsProfitCenter(this, (ProfitCenter)getFieldValueAt(profitCenterIndex, transaction), store, false))
                return false;
        } catch (UnsupportedOperationException e) {
            try {
                throw passThrough(e);
            } catch (UnsupportedOperationException e1) {
                throw passThrough(e1);
            }
        }
        try {
            if (!BusinessEventPermissionUtil.grantsValuationLevel((ValuationLevel)getFieldValueAt(baseValuationLevelIndex, transaction), store, false))
                return false;
        } catch (UnsupportedOperationException e) {
            try {
                throw passThrough(e);
            } catch (UnsupportedOperationException e1) {
                throw passThrough(e1);
            }
        }
        try {
            if (!BusinessEventPermissionUtil.grantsValuationLevel((ValuationLevelDelta)getFieldValueAt(valuationLevelDeltaIndex, transaction), store, false))
                return false;
        } catch (UnsupportedOperationException e) {
            try {
                throw passThrough(e);
            } catch (UnsupportedOperationException e1) {
                throw passThrough(e1);
            }
        }
        if (!BusinessEventPermissionUtil.grantsPositionModel(getFinancialArea().getGeneralLedger(), store))
            return false;
        try {
            if (!super.hasUserReadPermission(store))
                return false;
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        return true;
    }

    /**
     * Changing this value through updateBaseValuationLevel also fires a vetoer modification.
     */
    @Override
    public ValuationLevel getBaseValuationLevel()
    {
        Transaction transaction = Transaction.current();
        return (ValuationLevel)getFieldValueAt(baseValuationLevelIndex, transaction);
    }

    /**
     * Adds no reasons to the list.
     */
    @Override
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> list)
    {
    }

    /**
     * Rebuilt for the own time level and area and trimmed to the given month range.
     */
    @Override
    protected BusinessEventDataContainer fitToTimeLevelMonthRange(MonthRange monthRange)
    {
        BalanceLeadOverBEDataContainer dataContainer = createDataContainer(getTimeLevel(), getFinancialArea());
        // Trimming runs after any recalculation inside createDataContainer, so it acts on computed
        // values.
        dataContainer.fitToMonthRange(monthRange);
        return dataContainer;
    }

    /**
     * A lead-over container is recalculated without the subledger search and written into the
     * fields. The synchronizer singleton, matched by identity, instead causes a fresh container to
     * be built from the stored fields for the event's journal, then calculated and written back
     * the same way. Any other container leaves the fields untouched. In every case the booking
     * handlers are registered afterwards from the fields as they then stand.
     */
    @Override
    protected void updateBookingHandler(BusinessEventDataContainer dataContainer, EntryUpdateHandler entryUpdateHandler)
    {
        if (dataContainer instanceof BalanceLeadOverBEDataContainer) {
            BalanceLeadOverBEDataContainer leadOverContainer = (BalanceLeadOverBEDataContainer)dataContainer;
            // Calculation has to run before restoreFromContainer, or the stored parts would hold
            // uncalculated values.
            calculateContainer(leadOverContainer, false);
            restoreFromContainer(leadOverContainer);
        } else
        if (dataContainer == BalanceLeadOverSynchronizerUpdateContainer.getInstance()) {
            BalanceLeadOverBEDataContainer journalContainer = createDataContainer(getJournal().getTimeLevel(), getJournal().getFinancialArea());
            calculateContainer(journalContainer, false);
            restoreFromContainer(journalContainer);
        }
        registerBookingHandlers(entryUpdateHandler);
    }

    @Override
    protected boolean isClosable()
    {
        // The event is never closable.
        return false;
    }

    /**
     * Package-level accessors for the receivables part, the delta part (which may be null) and the
     * profit center, as seen by the current transaction.
     */
    PersistentReceivableAndLiabilitiesData getReceivableAndLiabilitiesData()
    {
        Transaction transaction = Transaction.current();
        return (PersistentReceivableAndLiabilitiesData)getFieldValueAt(receivableAndLiabilitiesIndex, transaction);
    }

    PersistentDeltaCorrectionData getDeltaCorrectionData()
    {
        Transaction transaction = Transaction.current();
        return (PersistentDeltaCorrectionData)getFieldValueAt(deltaCorrectionIndex, transaction);
    }

    ProfitCenter getProfitCenter()
    {
        Transaction transaction = Transaction.current();
        return (ProfitCenter)getFieldValueAt(profitCenterIndex, transaction);
    }

    /**
     * Stores the value every time and returns whether it differed, so an equal value is written
     * again. Unlike updateBaseValuationLevel it fires no vetoer modification.
     */
    private boolean updateValuationLevelDelta(ValuationLevelDelta valuationLevelDelta)
    {
        Transaction transaction = Transaction.current();
        boolean changed;
        try {
            changed = !Util.equals((ValuationLevelDelta)getFieldValueAt(valuationLevelDeltaIndex, transaction), valuationLevelDelta);
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        setFieldValueAt(valuationLevelDelta, valuationLevelDeltaIndex, transaction);
        return changed;
    }

    /**
     * Returns false without writing for an equal value; otherwise it stores the value and fires a
     * vetoer modification, because the base valuation level belongs to the kill veto set.
     */
    private boolean updateBaseValuationLevel(ValuationLevel valuationLevel)
    {
        Transaction transaction = Transaction.current();
        try {
            if (Util.equals((ValuationLevel)getFieldValueAt(baseValuationLevelIndex, transaction), valuationLevel))
                return false;
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        setFieldValueAt(valuationLevel, baseValuationLevelIndex, transaction);
        fireVetoerModified();
        return true;
    }

    /**
     * Rejects null with IllegalArgumentException before comparing; returns false without writing
     * for an equal currency, and true after storing a different one.
     */
    private boolean updateTransactionCurrency(TransactionCurrency transactionCurrency)
    {
        Transaction transaction = Transaction.current();
        try {
            if (transactionCurrency == null)
                throw new IllegalArgumentException("snh: No TransactionCurrency set!");
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            if (Util.equals((TransactionCurrency)getFieldValueAt(transactionCurrencyIndex, transaction), transactionCurrency))
                return false;
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        setFieldValueAt(transactionCurrency, transactionCurrencyIndex, transaction);
        return true;
    }

    /**
     * Writes the value every time and reports whether the profit center differed; no event is
     * fired.
     */
    private boolean updateProfitCenter(@NotNull ProfitCenter profitCenter)
    {
        Transaction transaction = Transaction.current();
        boolean changed;
        try {
            changed = !Util.equals((ProfitCenter)getFieldValueAt(profitCenterIndex, transaction), profitCenter);
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        setFieldValueAt(profitCenter, profitCenterIndex, transaction);
        return changed;
    }

    /**
     * Copies the stored fields into a fresh container for a possibly different time level and
     * area. When either differs, sales taxes in delta rows are mapped to their equals in the
     * target journal. A changed time level must be synchronized, else IllegalUserActionException.
     * If the target journal equals the own one, the container is returned uncalculated. Otherwise
     * synchronization is required again, which also covers an area change on the same time level,
     * and the container is calculated. Example: same time level, other area, other journal: the
     * first check is skipped, the second applies, then calculation runs.
     */
    private BalanceLeadOverBEDataContainer createDataContainer(TimeLevel overrideTimeLevel, FinancialArea overrideFinancialArea)
    {
        BalanceLeadOverBEDataContainer dataContainer = new BalanceLeadOverBEDataContainer();
        try {
            fillBasicData(dataContainer, overrideTimeLevel, overrideFinancialArea);
            fillCorrectionData(dataContainer);
            boolean timeLevelChanged = !Util.equals(getTimeLevel(), overrideTimeLevel);
            if (timeLevelChanged || !Util.equals(getFinancialArea(), overrideFinancialArea))
                checkSalesTaxesInJournal(dataContainer, overrideTimeLevel, overrideFinancialArea);
            if (timeLevelChanged && !overrideTimeLevel.getSyncState().isSynchronized())
                throw new IllegalUserActionException((Data)Text.valueOf("JournalCopyAskForTimeLevelSynchronisation"), "KEY_JournalCopyAskForTimeLevelSynchronisation");
            boolean journalChanged = !Util.equals(getJournal(), overrideTimeLevel.getJournal(overrideFinancialArea));
            // Within the same journal the container is returned without recalculation
            if (!journalChanged)
                return dataContainer;
            if (!overrideTimeLevel.getSyncState().isSynchronized())
                throw new IllegalUserActionException((Data)Text.valueOf("JournalCopyAskForTimeLevelSynchronisation"), "KEY_JournalCopyAskForTimeLevelSynchronisation");
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        dataContainer = calculateContainer(dataContainer, false);
        return dataContainer;
    }

    /**
     * The name comes from the event's own global name, not from the target. The profit center is
     * kept only when it belongs to the target area; otherwise the target area's own view is set as
     * profit center.
     */
    private void fillBasicData(BalanceLeadOverBEDataContainer leadOverDataContainer, TimeLevel overrideTimeLevel, FinancialArea overrideFinancialArea)
    {
        Transaction transaction = Transaction.current();
        try {
            leadOverDataContainer.setBasicData(overrideTimeLevel.createIdentifiableView(), overrideFinancialArea.createTreeDataNode(), getNameData().getGlobalName());
            leadOverDataContainer.setBaseValuationLevel(((ValuationLevel)getFieldValueAt(baseValuationLevelIndex, transaction)).createIdentifiableView());
            leadOverDataContainer.setTargetValuationLevel(((ValuationLevelDelta)getFieldValueAt(valuationLevelDeltaIndex, transaction)).createIdentifiableView());
            leadOverDataContainer.setTransactionCurrency(((TransactionCurrency)getFieldValueAt(transactionCurrencyIndex, transaction)).createIdentifiableView());
            if (!((Object)((ProfitCenter)getFieldValueAt(profitCenterIndex, transaction)).getFinancialArea()).equals(overrideFinancialArea))
                leadOverDataContainer.setProfitCenter(overrideFinancialArea.createIdentifiableView());
            else
                leadOverDataContainer.setProfitCenter(((ProfitCenter)getFieldValueAt(profitCenterIndex, transaction)).createIdentifiableView());
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
    }

    /**
     * The receivables part is always copied. For each optional part, a null field becomes a false
     * enable flag with no data container set, and a non-null one becomes true plus its container.
     */
    private void fillCorrectionData(BalanceLeadOverBEDataContainer leadOverDataContainer)
    {
        Transaction transaction = Transaction.current();
        try {
            leadOverDataContainer.setReceivableAndLiabilitiesDataContainer(((PersistentReceivableAndLiabilitiesData)getFieldValueAt(receivableAndLiabilitiesIndex, transaction)).toContainer());
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            if ((PersistentDeltaCorrectionData)getFieldValueAt(deltaCorrectionIndex, transaction) != null)
            {
                leadOverDataContainer.setEnableDelta(true);
                leadOverDataContainer.setDeltaCorrectionDataContainer(((PersistentDeltaCorrectionData)getFieldValueAt(deltaCorrectionIndex, transaction)).toContainer());
            } else
            {
                leadOverDataContainer.setEnableDelta(false);
            }
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            if ((PersistentRuleCorrectionData)getFieldValueAt(ruleCorrectionIndex, transaction) != null)
            {
                leadOverDataContainer.setEnableRule(true);
                leadOverDataContainer.setRuleCorrectionDataContainer(((PersistentRuleCorrectionData)getFieldValueAt(ruleCorrectionIndex, transaction)).toContainer());
            } else
            {
                leadOverDataContainer.setEnableRule(false);
            }
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            if ((PersistentManualCorrectionData)getFieldValueAt(manualCorrectionIndex, transaction) != null)
            {
                leadOverDataContainer.setEnableManual(true);
                leadOverDataContainer.setManualCorrectionDataContainer(((PersistentManualCorrectionData)getFieldValueAt(manualCorrectionIndex, transaction)).toContainer());
            } else
            {
                leadOverDataContainer.setEnableManual(false);
            }
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
    }

    /**
     * Runs only when the delta correction is enabled. It rewrites in place every booking rule row
     * that has a sales tax, pointing it to the equal sales tax of the target journal. A row
     * without such an equal raises IllegalUserActionException naming this event, the time level
     * and the area, and rows before it stay rewritten. Rule and manual parts are not checked.
     */
    private void checkSalesTaxesInJournal(BalanceLeadOverBEDataContainer dataContainer, TimeLevel timeLevel, FinancialArea financialArea)
    {
        if (dataContainer.isEnableDelta())
        {
            for (Iterator iterator = dataContainer.getDeltaCorrectionDataContainer().getBookingRuleList().iterator(); iterator.hasNext();)
            {
                BookingRuleRowContainer bookingRuleRow = (BookingRuleRowContainer)iterator.next();
                if (bookingRuleRow.getSalesTax() != null)
                {
                    SalesTax salesTax = (SalesTax)SarahServerUtil.getIdentifiableOrNull(bookingRuleRow.getSalesTax());
                    SalesTax equalSalesTax = SummaRoot.current().getSalesTaxFacade().getEqualSalesTax(salesTax, timeLevel.getJournal(financialArea));
                    try {
                        if (equalSalesTax == null)
                            throw new IllegalUserActionException(UIText.textDE("Die Überleitung des Hauptbuchs '%1' verwendet mindestens eine Umsatz-/Vorsteuerkonfiguration, die im Journal ('%2'|'%3') nicht vorhanden ist. Bitte kopieren Sie zunächst die Umsatz-/Vorsteuerkonfiguration(en).").param("%1", (Data)getName_2()).param("%2", (Data)timeLevel.getName_2()).param("%3", (Data)financialArea.getName_2()).build());
                    } catch (UnsupportedOperationException e) {
                        throw passThrough(e);
                    }
                    bookingRuleRow.setSalesTax(equalSalesTax.createIdentifiableView());
                }
            }

        }
    }

    /**
     * Writes a calculated container back into the fields, references first. The profit center is
     * resolved by object ID with a runtime exception when it is missing, and a null currency is
     * rejected by updateTransactionCurrency. Every part is replaced by a new persistent object,
     * and disabled optional parts are set to null.
     */
    private void restoreFromContainer(BalanceLeadOverBEDataContainer dataContainer)
    {
        Transaction transaction = Transaction.current();
        updateValuationLevelDelta((ValuationLevelDelta)com.calnolio.sarah.database.misc.SarahServerUtil.getIdentifiableOrNull(dataContainer.getTargetValuationLevel()));
        updateBaseValuationLevel((ValuationLevel)com.calnolio.sarah.database.misc.SarahServerUtil.getIdentifiableOrNull(dataContainer.getBaseValuationLevel()));
        updateProfitCenter((ProfitCenter)IdentifiableManager.current().getIdentifiableThrowRuntimeException(dataContainer.getProfitCenter().getObjectID()));
        updateTransactionCurrency((TransactionCurrency)com.calnolio.sarah.database.misc.SarahServerUtil.getIdentifiableOrNull(dataContainer.getTransactionCurrency()));
        setFieldValueAt(new PersistentReceivableAndLiabilitiesData(dataContainer.getReceivableAndLiabilitiesDataContainer()), receivableAndLiabilitiesIndex, transaction);
        PersistentDeltaCorrectionData deltaData;
        try {
            deltaData = dataContainer.isEnableDelta() ? new PersistentDeltaCorrectionData(dataContainer.getDeltaCorrectionDataContainer()) : null;
            setFieldValueAt(deltaData, deltaCorrectionIndex, transaction);
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        PersistentRuleCorrectionData ruleData;
        try {
            ruleData = dataContainer.isEnableRule() ? new PersistentRuleCorrectionData(dataContainer.getRuleCorrectionDataContainer()) : null;
            setFieldValueAt(ruleData, ruleCorrectionIndex, transaction);
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        PersistentManualCorrectionData manualData = dataContainer.isEnableManual() ? new PersistentManualCorrectionData(dataContainer.getManualCorrectionDataContainer()) : null;
        setFieldValueAt(manualData, manualCorrectionIndex, transaction);
        // These signals follow all writes, so whatever reacts to them sees the complete new state
        // of the veto data, listener data and model.
        fireVetoerModified();
        fireListenerModified();
        scheduleModelEditEvent();
    }

    /**
     * Registers the target valuation level, currency and profit center and gets one BEHandler for
     * the target valuation level. The receivables part registers its entry updates. Each present
     * optional part first registers its booking dependencies and then applies its booking rules to
     * that shared BEHandler.
     */
    private void registerBookingHandlers(EntryUpdateHandler entryUpdateHandler)
    {
        Transaction transaction = Transaction.current();
        entryUpdateHandler.registerValuationLevel(this, (ValuationLevelDelta)getFieldValueAt(valuationLevelDeltaIndex, transaction));
        entryUpdateHandler.registerTransactionCurrency(this, (TransactionCurrency)getFieldValueAt(transactionCurrencyIndex, transaction));
        entryUpdateHandler.registerProfitCenter(this, (ProfitCenter)getFieldValueAt(profitCenterIndex, transaction));
        com.calnolio.summa.database.model.businessevent.EntryUpdateHandler.BEHandler beHandler = entryUpdateHandler.getBEHandler(this, (ValuationLevelDelta)getFieldValueAt(valuationLevelDeltaIndex, transaction));
        try {
            ((PersistentReceivableAndLiabilitiesData)getFieldValueAt(receivableAndLiabilitiesIndex, transaction)).registerEntryUpdates(this, entryUpdateHandler);
            if ((PersistentDeltaCorrectionData)getFieldValueAt(deltaCorrectionIndex, transaction) != null)
            {
                ((PersistentDeltaCorrectionData)getFieldValueAt(deltaCorrectionIndex, transaction)).registerBookingDependencies(this, entryUpdateHandler);
                ((PersistentDeltaCorrectionData)getFieldValueAt(deltaCorrectionIndex, transaction)).applyBookingRules(this, beHandler);
            }
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            if ((PersistentRuleCorrectionData)getFieldValueAt(ruleCorrectionIndex, transaction) != null)
            {
                ((PersistentRuleCorrectionData)getFieldValueAt(ruleCorrectionIndex, transaction)).registerBookingDependencies(this, entryUpdateHandler);
                ((PersistentRuleCorrectionData)getFieldValueAt(ruleCorrectionIndex, transaction)).applyBookingRules(this, beHandler);
            }
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            if ((PersistentManualCorrectionData)getFieldValueAt(manualCorrectionIndex, transaction) != null)
            {
                ((PersistentManualCorrectionData)getFieldValueAt(manualCorrectionIndex, transaction)).registerBookingDependencies(this, entryUpdateHandler);
                ((PersistentManualCorrectionData)getFieldValueAt(manualCorrectionIndex, transaction)).applyBookingRules(this, beHandler);
            }
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }

    }

    /**
     * Writes the current version, the description media document and the four reference OIDs as
     * attributes, followed by the receivables child. Each optional part is written only when
     * non-null, so a missing child stands for a part that is off. The four references are
     * dereferenced without null checks.
     */
    @Override
    protected void fillXMLElement(LNElement xmlNode)
    {
        Transaction transaction = Transaction.current();
        try {
            xmlNode.setAttribute("versionID", XMLUtil.toString(currentVersionId));
            com.calnolio.identifiable.database.model.util.PersistentMediaDocument.fillXMLElement(xmlNode, getPersistentMediaDocument(), "DescriptionMediaDocument");
            xmlNode.setAttribute("valuationLevelOID", XMLUtil.toString(((ValuationLevelDelta)getFieldValueAt(valuationLevelDeltaIndex, transaction)).getObjectID()));
            xmlNode.setAttribute("baseValuationLevelOID", XMLUtil.toString(((ValuationLevel)getFieldValueAt(baseValuationLevelIndex, transaction)).getObjectID()));
            xmlNode.setAttribute("profitCenterOID", XMLUtil.toString(((ProfitCenter)getFieldValueAt(profitCenterIndex, transaction)).getObjectID()));
            xmlNode.setAttribute("transactionCurrencyOID", XMLUtil.toString(((TransactionCurrency)getFieldValueAt(transactionCurrencyIndex, transaction)).getObjectID()));
            xmlNode.addChild(((PersistentReceivableAndLiabilitiesData)getFieldValueAt(receivableAndLiabilitiesIndex, transaction)).getXMLElement("receivableAndLiabilitiesData"));
            if ((PersistentDeltaCorrectionData)getFieldValueAt(deltaCorrectionIndex, transaction) != null)
                xmlNode.addChild(((PersistentDeltaCorrectionData)getFieldValueAt(deltaCorrectionIndex, transaction)).getXMLElement("deltaLeadOverDataOrNull"));
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            if ((PersistentRuleCorrectionData)getFieldValueAt(ruleCorrectionIndex, transaction) != null)
                xmlNode.addChild(((PersistentRuleCorrectionData)getFieldValueAt(ruleCorrectionIndex, transaction)).getXMLElement("ruleLeadOverCorrectionDataOrNull"));
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            if ((PersistentManualCorrectionData)getFieldValueAt(manualCorrectionIndex, transaction) != null)
                xmlNode.addChild(((PersistentManualCorrectionData)getFieldValueAt(manualCorrectionIndex, transaction)).getXMLElement("manualLeadOverCorrectionDataOrNull"));
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }

    }

    /**
     * Dispatches on the versionID attribute. The legacy version fails with
     * UnsupportedOperationException, the current one is read, and any other value ends in
     * IllegalStateException naming that value.
     */
    private void readFromXMLElement(LNElement xmlNode)
    {
        String versionId = XMLUtil.getString(xmlNode, "versionID");
        try {
            if (Util.equals(versionId, legacyVersionId))
                throw new UnsupportedOperationException("snh: unsupported legacy. Try earlier version.");
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            if (Util.equals(versionId, currentVersionId))
            {
                readCurrentVersionXML(xmlNode);
                return;
            }
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        throw new IllegalStateException((new StringBuilder()).append("snh: version ").append(versionId).append(" not supported.").toString());
    }

    /**
     * Reads what fillXMLElement writes. Without the profit center attribute the slot keeps its
     * value and, if null, is filled with the journal's financial area. A missing currency
     * attribute falls back to the area's default transaction currency. The receivables child is
     * always read, and a missing optional child leaves its slot untouched.
     */
    private void readCurrentVersionXML(LNElement xmlNode)
    {
        Transaction transaction = Transaction.current();
        try {
            setPersistentMediaDocument(com.calnolio.identifiable.database.model.util.PersistentMediaDocument.fromXMLElement(xmlNode, "DescriptionMediaDocument", null, getObjectID()));
            updateValuationLevelDelta((ValuationLevelDelta)XMLRestoreContext.getIdentifiableThrowRuntimeException(xmlNode, "valuationLevelOID"));
            // updateBaseValuationLevel fires a vetoer modification even during this restore.
            updateBaseValuationLevel((ValuationLevel)XMLRestoreContext.getIdentifiableThrowRuntimeException(xmlNode, "baseValuationLevelOID"));
            if (XMLUtil.containsAttribute(xmlNode, "profitCenterOID"))
                setFieldValueAt((ProfitCenter)XMLRestoreContext.getIdentifiableThrowRuntimeException(xmlNode, "profitCenterOID"), profitCenterIndex, transaction);
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            if ((ProfitCenter)getFieldValueAt(profitCenterIndex, transaction) == null)
            {
                FinancialArea financialArea = getJournal().getFinancialArea();
                setFieldValueAt(financialArea, profitCenterIndex, transaction);
            }
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            if (XMLUtil.containsAttribute(xmlNode, "transactionCurrencyOID"))
                updateTransactionCurrency((TransactionCurrency)XMLRestoreContext.getIdentifiableThrowRuntimeException(xmlNode, "transactionCurrencyOID"));
            else
                updateTransactionCurrency(getFinancialArea().getCurrencySupport().getDefaultTransactionCurrency());
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            setFieldValueAt(new PersistentReceivableAndLiabilitiesData(xmlNode.getChild("receivableAndLiabilitiesData")), receivableAndLiabilitiesIndex, transaction);
            if (xmlNode.getChild("deltaLeadOverDataOrNull") != null)
                setFieldValueAt(new PersistentDeltaCorrectionData(xmlNode.getChild("deltaLeadOverDataOrNull"), getFinancialArea()), deltaCorrectionIndex, transaction);
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            if (xmlNode.getChild("ruleLeadOverCorrectionDataOrNull") != null)
                setFieldValueAt(new PersistentRuleCorrectionData(xmlNode.getChild("ruleLeadOverCorrectionDataOrNull")), ruleCorrectionIndex, transaction);
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            if (xmlNode.getChild("manualLeadOverCorrectionDataOrNull") != null)
                setFieldValueAt(new PersistentManualCorrectionData(xmlNode.getChild("manualLeadOverCorrectionDataOrNull")), manualCorrectionIndex, transaction);
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
    }

    /**
     * Slots below 10 go to the superclass; slots 10 to 17 map to the own fields in index order,
     * and any other slot throws IllegalStateException. Example: slot 13 is case 3, the transaction
     * currency.
     */
    @Override
    public Object _ln_getFieldValue(int i)
    {
        try {
            if (i < 10)
                return super._ln_getFieldValue(i);
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            switch (i - 10) {
            default:
                throw new IllegalStateException((new StringBuilder()).append("wrong index: ").append(i).toString());

            case 0:
                return profitCenter;

            case 1:
                return valuationLevelDelta;

            case 2:
                return baseValuationLevel;

            case 3:
                return transactionCurrency;

            case 4:
                return receivableAndLiabilitiesData;

            case 5:
                return deltaCorrectionData;

            case 6:
                return ruleCorrectionData;

            case 7:
                return manualCorrectionData;
            }
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
    }

    /**
     * Mirrors _ln_getFieldValue for writes; each case casts to the field's type, so a non-null
     * value of another type fails with ClassCastException.
     */
    @Override
    public void _ln_setFieldValue(int i, Object value)
    {
        try {
            if (i < 10)
            {
                super._ln_setFieldValue(i, value);
                return;
            }
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            switch (i - 10) {
            default:
                throw new IllegalStateException((new StringBuilder()).append("wrong index: ").append(i).toString());

            case 0:
                profitCenter = (ProfitCenter)value;
                return;

            case 1:
                valuationLevelDelta = (ValuationLevelDelta)value;
                return;

            case 2:
                baseValuationLevel = (ValuationLevel)value;
                return;

            case 3:
                transactionCurrency = (TransactionCurrency)value;
                return;

            case 4:
                receivableAndLiabilitiesData = (PersistentReceivableAndLiabilitiesData)value;
                return;

            case 5:
                deltaCorrectionData = (PersistentDeltaCorrectionData)value;
                return;

            case 6:
                ruleCorrectionData = (PersistentRuleCorrectionData)value;
                return;

            case 7:
                manualCorrectionData = (PersistentManualCorrectionData)value;
                return;
            }
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
    }

    @Override
    public int _ln_getFieldCount()
    {
        // Ten superclass slots plus the eight own ones.
        return 18;
    }

    /**
     * These strings are reported for the slots; for index 1 and 5 to 7 they differ from the Java
     * field names.
     */
    @Override
    public String _ln_getFieldName(int i)
    {
        try {
            if (i < 10)
                return super._ln_getFieldName(i);
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            switch (i - 10) {
            default:
                throw new IllegalStateException((new StringBuilder()).append("wrong index: ").append(i).toString());

            case 0:
                return "profitCenter";

            case 1:
                return "targetValuationLevelDelta";

            case 2:
                return "baseValuationLevel";

            case 3:
                return "transactionCurrency";

            case 4:
                return "receivableAndLiabilitiesData";

            case 5:
                return "deltaCorrectionDataOrNull";

            case 6:
                return "ruleCorrectionDataOrNull";

            case 7:
                return "manualCorrectionDataOrNull";
            }
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
    }

    /**
     * Every own slot answers false, so no own field is reported as swapped.
     */
    @Override
    public boolean _ln_isSwappedField(int i)
    {
        try {
            if (i < 10)
                return super._ln_isSwappedField(i);
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
        try {
            switch (i - 10) {
            default:
                throw new IllegalStateException((new StringBuilder()).append("wrong index: ").append(i).toString());

            case 0:
                return false;

            case 1:
                return false;

            case 2:
                return false;

            case 3:
                return false;

            case 4:
                return false;

            case 5:
                return false;

            case 6:
                return false;

            case 7:
                return false;
            }
        } catch (UnsupportedOperationException e) {
            throw passThrough(e);
        }
    }

    // Own field indices start after the 10 fields of the superclass
    private Object getFieldValueAt(int i, Transaction transaction)
    {
        // Reads through the transaction's change manager, not the Java field; e.g.
        // deltaCorrectionIndex 5 becomes slot 15.
        return _ln_getChangeManager(transaction).getFieldValue(this, i + 10, transaction);
    }

    private void setFieldValueAt(Object value, int i, Transaction transaction)
    {
        // The write goes to the same change manager, so it belongs to the given transaction.
        _ln_getChangeManager(transaction).setFieldValue(this, i + 10, value, transaction);
    }

    private Object getSwapValueAt(int i, Transaction transaction)
    {
        return transaction.readSwapData(this, i + super._ln_getFieldCount());
    }

    private void setSwapValueAt(Object value, int i, Transaction transaction)
    {
        transaction.writeSwapData(this, i + super._ln_getFieldCount(), (Data)value);
    }

    /**
     * Restores from a log record; only the superclass handles the element, and no change event is
     * recorded.
     */
    public BalanceLeadOverBE(LogConstructorElement lce)
    {
        super(lce);
    }

    /**
     * Restores from an instance snapshot, again handled by the superclass alone.
     */
    public BalanceLeadOverBE(InstanceConstructorElement ice)
    {
        super(ice);
    }

    // Returns the given exception unchanged so that it can be rethrown
    private static UnsupportedOperationException passThrough(UnsupportedOperationException e)
    {
        // Every catch block in the class throws this result, so the original
        // UnsupportedOperationException keeps its identity and stack trace.
        return e;
    }

}
