/*
 * Holds the persistent settings of one legal-consolidation config whose main type must be
 * IC_PROFIT_ELIMINATION. The settings are a list of ledger positions, a profit-additions
 * percentage with its booking detail, optional deferred-tax, regroupGuV and regroup-balance
 * settings (each switched by a flag and carrying its own booking details and percentages), and a
 * list of per-unit-pair relations. Every own field lives in a slot of a transactional store:
 * readers and writers go through readField16 and writeField16 under Transaction.current(), which
 * add the superclass's ten slots to a relative index, while the _ln_ methods map absolute slot
 * numbers to the Java fields. A config is built empty, from XML (restoreFromXML, with fallbacks
 * for older element and attribute names) or as a copy. It is edited through the
 * getPanelData/setPanelData map, checked by isValid, written back by fillXMLElement, and kept
 * consistent by the superclass's change hooks.
 */
package com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.businessevent.BookingDataDetail;
import com.calnolio.summa.database.model.businessevent.ExtendedBookingDataDetail;
import com.calnolio.summa.database.model.businessevent.WantedPlacementType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationConfig;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationConfigFolder;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationManager;
import com.calnolio.summa.database.model.legalconsolidation.TransactionTypeChangeHelper;
import com.calnolio.summa.database.model.legalconsolidation.ValidateConsolidationAccountPlacementHelper;
import com.calnolio.summa.database.model.legalconsolidation.ValidateConsolidationPositionPlacementHelper;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.ConsolidationSubType;
import com.calnolio.summa.shared.container.ConsolidationConfigRelationContainer;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationBECircleTreeContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The unchecked suppression covers the raw Map in setPanelData and the casts of map values and
 * _ln_setFieldValue arguments to generic lists.
 */
@SuppressWarnings("unchecked")
public final class ICProfitEliminationInStocksConfig extends LegalConsolidationConfig implements DefaultObjectGraphMember {
    /**
     * Shared by all instances and returned by getNotificationKey, so a listener keyed on it is
     * tied to the class rather than to one config; the field is public and not final, so
     * reassigning it changes the key for every instance.
     */
    public static NotificationKey IC_PROFIT_ELIMINATION_IN_STOCKS_NOTIFICATION_KEY = new ClassNotificationKey(ICProfitEliminationInStocksConfig.class.getName());

    /**
     * Relative slot 0: isValid fails while this list is empty, and positionPlacementChanged drops
     * entries whose placement no longer validates as ONLY_GENERAL_LEDGER.
     */
    private PersistentList<LedgerPosition> positionList;
    /**
     * Relative slot 1: shown in the panel as a PercentageNumber, and also the fallback written
     * into XML Relation children whose own value is -1.0.
     */
    private double profitAdditionsValue;
    /**
     * Relative slot 2: the only booking detail whose bookable account isValid requires regardless
     * of any flag; accountPlacementChanged checks it as ONLY_SUB_LEDGER.
     */
    private ExtendedBookingDataDetail profitAdditionsMaterialCosts;
    /**
     * Relative slot 3: while false, areDeferredTaxesAccountsValid accepts the three deferred-tax
     * details without looking at them.
     */
    private boolean useDeferredTaxes;
    /**
     * Relative slot 4: restored from the older single deferredTaxesBalanceElement with
     * USE_NEGATIVE_FOR_MASTER_ACCOUNT, or from deferredTaxesBalanceElementOrDebit otherwise.
     */
    private ExtendedBookingDataDetail deferredTaxesBalanceOrDebit;
    /**
     * Relative slot 5: the credit counterpart of slot 4, restored with
     * USE_POSITIVE_FOR_MASTER_ACCOUNT from the older element.
     */
    private ExtendedBookingDataDetail deferredTaxesBalanceCredit;
    /**
     * Relative slot 6: the deferred-tax delta detail, placement-checked as ONLY_SUB_LEDGER and not
     * passed to transactionCategoryChange.
     */
    private ExtendedBookingDataDetail deferredTaxesDelta;
    /**
     * Relative slot 7: fallback for Relation children whose taxRateValue is -1.0.
     */
    private double taxRateValue;
    /**
     * Relative slot 8: gates isRegroupGuVValid; restoreFromXML reads it from the attribute
     * useProductionCosts when that attribute exists.
     */
    private boolean useRegroupGuV;
    /**
     * Relative slots 9 and 10 hold the regroupGuV debit and credit details, both placement-checked
     * as ONLY_SUB_LEDGER.
     */
    private ExtendedBookingDataDetail regroupGuVDebit;
    private ExtendedBookingDataDetail regroupGuVCredit;
    /**
     * Relative slot 11: restored from productionCostsValue when that attribute exists, else from
     * regroupGuVValue.
     */
    private double regroupGuVValue;
    /**
     * Relative slot 12: gates isRegroupBalanceValid; restored from useRegroupDelta when that
     * attribute exists.
     */
    private boolean useRegroupBalance;
    /**
     * Relative slots 13 and 14 hold the regroup-balance debit and credit targets,
     * placement-checked as GENERAL_AND_SUB_LEDGER and also passed to transactionCategoryChange.
     */
    private ExtendedBookingDataDetail regroupBalanceDebitTarget;
    private ExtendedBookingDataDetail regroupBalanceCreditTarget;
    /**
     * Relative slot 15: restored from regroupDeltaValue when that attribute exists, else from
     * regroupBalanceValue.
     */
    private double regroupBalanceValue;
    /**
     * Relative slot 16: relations between pairs of consolidation units. The copy constructor
     * rebuilds them, consolidationUnitRemoved filters them, and
     * clearForDifferentConsolidationCircle empties them.
     */
    private PersistentList<ConsolidationConfigRelation> individualRelationsList;

    // field indexes relative to the field count of the superclass
    private static int positionListIndex=0;
    /**
     * readField16 and writeField16 add 10 to each constant, so profitAdditionsValueIndex 1 reaches
     * absolute slot 11, which _ln_getFieldValue maps back through case 1 to profitAdditionsValue.
     * Changing an index means changing the matching case in all four _ln_ switches.
     */
    private static int profitAdditionsValueIndex=1;
    private static int profitAdditionsMaterialCostsIndex=2;
    private static int useDeferredTaxesIndex=3;
    private static int deferredTaxesBalanceOrDebitIndex=4;
    private static int deferredTaxesBalanceCreditIndex=5;
    private static int deferredTaxesDeltaIndex=6;
    private static int taxRateValueIndex=7;
    private static int useRegroupGuVIndex=8;
    private static int regroupGuVDebitIndex=9;
    private static int regroupGuVCreditIndex=10;
    private static int regroupGuVValueIndex=11;
    private static int useRegroupBalanceIndex=12;
    private static int regroupBalanceDebitTargetIndex=13;
    private static int regroupBalanceCreditTargetIndex=14;
    private static int regroupBalanceValueIndex=15;
    private static int individualRelationsListIndex=16;
    /**
     * One past the last own slot: 10 superclass slots plus own slots 0 to 16 give the 27 returned
     * by _ln_getFieldCount.
     */
    private static int spareFieldIndex=17;

    /**
     * Creates a new empty config.
     *
     * @param aMainType something from {@link ConsolidationMainType}.
     * @param aName     the name of the config.
     * @param aFolderID determines folder for the config.
     */
    public ICProfitEliminationInStocksConfig(ConsolidationMainType aMainType, Name aName, long aFolderID) {
        // Resolves the folder ID through the current IdentifiableManager and hands the result,
        // cast through Object, to the superclass constructor.
        super(aMainType, (LegalConsolidationConfigFolder) (Object) IdentifiableManager.current().getIdentifiableThrowRuntimeException(aFolderID));
        // All eight booking-detail slots get fresh empty details, so getPanelData, setPanelData
        // and the validators find an object to cast and call methods on; the double and boolean
        // slots are not written here.
        Transaction tx = Transaction.current();
        positionList = new PersistentArrayList<LedgerPosition>();
        writeField16(new ExtendedBookingDataDetail(), profitAdditionsMaterialCostsIndex, tx);
        writeField16(new ExtendedBookingDataDetail(), deferredTaxesBalanceOrDebitIndex, tx);
        writeField16(new ExtendedBookingDataDetail(), deferredTaxesBalanceCreditIndex, tx);
        writeField16(new ExtendedBookingDataDetail(), deferredTaxesDeltaIndex, tx);
        writeField16(new ExtendedBookingDataDetail(), regroupGuVDebitIndex, tx);
        writeField16(new ExtendedBookingDataDetail(), regroupGuVCreditIndex, tx);
        writeField16(new ExtendedBookingDataDetail(), regroupBalanceDebitTargetIndex, tx);
        writeField16(new ExtendedBookingDataDetail(), regroupBalanceCreditTargetIndex, tx);
        individualRelationsList = new PersistentArrayList<ConsolidationConfigRelation>();
        // The cast assumes the given Name is a NameData; any other Name implementation throws
        // ClassCastException.
        setName((NameData) aName);
    }

    /**
     * Constructor for constructing from XML.
     *
     * @param anXMLElement element to get config information from.
     */
    public ICProfitEliminationInStocksConfig(LNElement anXMLElement, ConsolidationCircle aCircle) {
        super(anXMLElement, aCircle);
        Transaction tx = Transaction.current();
        positionList = new PersistentArrayList<LedgerPosition>();
        writeField16(new ExtendedBookingDataDetail(), profitAdditionsMaterialCostsIndex, tx);
        writeField16(new ExtendedBookingDataDetail(), deferredTaxesBalanceOrDebitIndex, tx);
        writeField16(new ExtendedBookingDataDetail(), deferredTaxesBalanceCreditIndex, tx);
        writeField16(new ExtendedBookingDataDetail(), deferredTaxesDeltaIndex, tx);
        writeField16(new ExtendedBookingDataDetail(), regroupGuVDebitIndex, tx);
        writeField16(new ExtendedBookingDataDetail(), regroupGuVCreditIndex, tx);
        writeField16(new ExtendedBookingDataDetail(), regroupBalanceDebitTargetIndex, tx);
        writeField16(new ExtendedBookingDataDetail(), regroupBalanceCreditTargetIndex, tx);
        individualRelationsList = new PersistentArrayList<ConsolidationConfigRelation>();
        // The empty defaults above must exist first, because restoreFromXML appends to
        // positionList and individualRelationsList and overwrites the detail slots one by one.
        restoreFromXML(anXMLElement, aCircle);
    }

    /**
     * Constructor for copying the given ICProfitEliminationInStocksConfig.
     *
     * @param aCopyFrom template for the copy.
     */
    private ICProfitEliminationInStocksConfig(ICProfitEliminationInStocksConfig aCopyFrom) {
        // Builds the same empty state as the public constructors, then copies every own slot from
        // aCopyFrom.
        super(aCopyFrom);
        Transaction tx = Transaction.current();
        positionList = new PersistentArrayList<LedgerPosition>();
        writeField16(new ExtendedBookingDataDetail(), profitAdditionsMaterialCostsIndex, tx);
        writeField16(new ExtendedBookingDataDetail(), deferredTaxesBalanceOrDebitIndex, tx);
        writeField16(new ExtendedBookingDataDetail(), deferredTaxesBalanceCreditIndex, tx);
        writeField16(new ExtendedBookingDataDetail(), deferredTaxesDeltaIndex, tx);
        writeField16(new ExtendedBookingDataDetail(), regroupGuVDebitIndex, tx);
        writeField16(new ExtendedBookingDataDetail(), regroupGuVCreditIndex, tx);
        writeField16(new ExtendedBookingDataDetail(), regroupBalanceDebitTargetIndex, tx);
        writeField16(new ExtendedBookingDataDetail(), regroupBalanceCreditTargetIndex, tx);
        individualRelationsList = new PersistentArrayList<ConsolidationConfigRelation>();
        // Only the list is new; the LedgerPosition objects added are the same references aCopyFrom
        // holds.
        positionList.addAll(aCopyFrom.positionList);
        writeField16(aCopyFrom.getProfitAdditionsValue(), profitAdditionsValueIndex, tx);
        // Each booking detail goes through its copy() method rather than being shared. Some are
        // read via the getters and some via readField16 directly; both routes read the same slot.
        writeField16(((ExtendedBookingDataDetail) aCopyFrom.readField16(profitAdditionsMaterialCostsIndex, tx)).copy(), profitAdditionsMaterialCostsIndex, tx);
        writeField16(aCopyFrom.isUseDeferredTaxes(), useDeferredTaxesIndex, tx);
        writeField16(aCopyFrom.getDeferredTaxesBalanceOrDebit().copy(), deferredTaxesBalanceOrDebitIndex, tx);
        writeField16(aCopyFrom.getDeferredTaxesBalanceCredit().copy(), deferredTaxesBalanceCreditIndex, tx);
        writeField16(aCopyFrom.getDeferredTaxesDelta().copy(), deferredTaxesDeltaIndex, tx);
        writeField16(aCopyFrom.getTaxRateValue(), taxRateValueIndex, tx);
        writeField16(aCopyFrom.isUseRegroupGuV(), useRegroupGuVIndex, tx);
        writeField16(((ExtendedBookingDataDetail) aCopyFrom.readField16(regroupGuVDebitIndex, tx)).copy(), regroupGuVDebitIndex, tx);
        writeField16(((ExtendedBookingDataDetail) aCopyFrom.readField16(regroupGuVCreditIndex, tx)).copy(), regroupGuVCreditIndex, tx);
        writeField16(aCopyFrom.getRegroupGuVValue(), regroupGuVValueIndex, tx);
        writeField16(aCopyFrom.isUseRegroupBalance(), useRegroupBalanceIndex, tx);
        writeField16(((ExtendedBookingDataDetail) aCopyFrom.readField16(regroupBalanceDebitTargetIndex, tx)).copy(), regroupBalanceDebitTargetIndex, tx);
        writeField16(((ExtendedBookingDataDetail) aCopyFrom.readField16(regroupBalanceCreditTargetIndex, tx)).copy(), regroupBalanceCreditTargetIndex, tx);
        writeField16(aCopyFrom.getRegroupBalanceValue(), regroupBalanceValueIndex, tx);
        // Each relation is round-tripped through toContainer and the container constructor, giving
        // the copy its own relation objects in the same order.
        aCopyFrom.individualRelationsList.stream().map(ConsolidationConfigRelation::toContainer).map(ConsolidationConfigRelation::new).forEach(individualRelationsList::add);
    }

    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        Transaction tx = Transaction.current();
        // Starts from the superclass's map and adds one entry per own setting. The keys must match
        // the ones setPanelData reads; for example, regroupBalanceDebit carries the
        // regroupBalanceDebitTarget slot.
        Map<String, Object> data = super.getPanelData();
        LegalConsolidationBECircleTreeContainer circleTreeContainer = getConsolidationCircle().getConsolidationCircleTreeContainer();
        // Positions are sent out as IdentifiableViews, one per LedgerPosition in list order.
        data.put("financialPositionList", createPositionViews());
        // Each stored double is wrapped in a PercentageNumber with the arguments 4 and true;
        // setPanelData reads it back through doubleValue().
        data.put("profitAdditionsValue", new PercentageNumber(((Double) readField16(profitAdditionsValueIndex, tx)).doubleValue(), 4, true));
        data.put("profitAdditionsMaterialCosts", ((ExtendedBookingDataDetail) readField16(profitAdditionsMaterialCostsIndex, tx)).createContainer());
        data.put("useDeferredTaxes", ((Boolean) readField16(useDeferredTaxesIndex, tx)).booleanValue());
        data.put("deferredTaxesBalanceOrDebit", ((ExtendedBookingDataDetail) readField16(deferredTaxesBalanceOrDebitIndex, tx)).createContainer());
        data.put("deferredTaxesBalanceCredit", ((ExtendedBookingDataDetail) readField16(deferredTaxesBalanceCreditIndex, tx)).createContainer());
        data.put("deferredTaxesDelta", ((ExtendedBookingDataDetail) readField16(deferredTaxesDeltaIndex, tx)).createContainer());
        data.put("taxRateValue", new PercentageNumber(((Double) readField16(taxRateValueIndex, tx)).doubleValue(), 4, true));
        data.put("useRegroupGuV", ((Boolean) readField16(useRegroupGuVIndex, tx)).booleanValue());
        data.put("regroupGuVDebit", ((ExtendedBookingDataDetail) readField16(regroupGuVDebitIndex, tx)).createContainer());
        data.put("regroupGuVCredit", ((ExtendedBookingDataDetail) readField16(regroupGuVCreditIndex, tx)).createContainer());
        data.put("regroupGuVValue", new PercentageNumber(((Double) readField16(regroupGuVValueIndex, tx)).doubleValue(), 4, true));
        data.put("useRegroupBalance", ((Boolean) readField16(useRegroupBalanceIndex, tx)).booleanValue());
        data.put("regroupBalanceDebit", ((ExtendedBookingDataDetail) readField16(regroupBalanceDebitTargetIndex, tx)).createContainer());
        data.put("regroupBalanceCredit", ((ExtendedBookingDataDetail) readField16(regroupBalanceCreditTargetIndex, tx)).createContainer());
        data.put("regroupBalanceValue", new PercentageNumber(((Double) readField16(regroupBalanceValueIndex, tx)).doubleValue(), 4, true));
        data.put("relationsList", createRelationContainers());
        // The circle tree goes out with the panel data but is not read back by setPanelData.
        data.put("circleTree", circleTreeContainer);
        return data;
    }

    @Override
    public void setPanelData(Map aData) {
        Transaction tx = Transaction.current();
        // Every own key read below must be present with the right type. A missing Boolean or
        // PercentageNumber entry throws NullPointerException when unboxed, and a value of the
        // wrong type throws ClassCastException. The financialPositionList entry must hold
        // LedgerPosition objects.
        super.setPanelData(aData);
        // Positions come first and are skipped when unchanged; relations are then always rebuilt
        // from containers. The booking details after that are updated in place through
        // updateByContainer, so the slot keeps the same detail object.
        setPositions((List<LedgerPosition>) aData.get("financialPositionList"));
        restoreRelations((List<ConsolidationConfigRelationContainer>) aData.get("relationsList"));
        writeField16(((PercentageNumber) aData.get("profitAdditionsValue")).doubleValue(), profitAdditionsValueIndex, tx);
        ((ExtendedBookingDataDetail) readField16(profitAdditionsMaterialCostsIndex, tx)).updateByContainer((ExtendedBookingDataDetailContainer) aData.get("profitAdditionsMaterialCosts"));
        writeField16(((Boolean) aData.get("useDeferredTaxes")).booleanValue(), useDeferredTaxesIndex, tx);
        ((ExtendedBookingDataDetail) readField16(deferredTaxesBalanceOrDebitIndex, tx)).updateByContainer((ExtendedBookingDataDetailContainer) aData.get("deferredTaxesBalanceOrDebit"));
        ((ExtendedBookingDataDetail) readField16(deferredTaxesBalanceCreditIndex, tx)).updateByContainer((ExtendedBookingDataDetailContainer) aData.get("deferredTaxesBalanceCredit"));
        ((ExtendedBookingDataDetail) readField16(deferredTaxesDeltaIndex, tx)).updateByContainer((ExtendedBookingDataDetailContainer) aData.get("deferredTaxesDelta"));
        writeField16(((PercentageNumber) aData.get("taxRateValue")).doubleValue(), taxRateValueIndex, tx);
        writeField16(((Boolean) aData.get("useRegroupGuV")).booleanValue(), useRegroupGuVIndex, tx);
        ((ExtendedBookingDataDetail) readField16(regroupGuVDebitIndex, tx)).updateByContainer((ExtendedBookingDataDetailContainer) aData.get("regroupGuVDebit"));
        ((ExtendedBookingDataDetail) readField16(regroupGuVCreditIndex, tx)).updateByContainer((ExtendedBookingDataDetailContainer) aData.get("regroupGuVCredit"));
        writeField16(((PercentageNumber) aData.get("regroupGuVValue")).doubleValue(), regroupGuVValueIndex, tx);
        writeField16(((Boolean) aData.get("useRegroupBalance")).booleanValue(), useRegroupBalanceIndex, tx);
        ((ExtendedBookingDataDetail) readField16(regroupBalanceDebitTargetIndex, tx)).updateByContainer((ExtendedBookingDataDetailContainer) aData.get("regroupBalanceDebit"));
        ((ExtendedBookingDataDetail) readField16(regroupBalanceCreditTargetIndex, tx)).updateByContainer((ExtendedBookingDataDetailContainer) aData.get("regroupBalanceCredit"));
        writeField16(((PercentageNumber) aData.get("regroupBalanceValue")).doubleValue(), regroupBalanceValueIndex, tx);
        // Fired once for the whole update, in addition to the events setPositions and
        // restoreRelations raise themselves.
        fireVetoerModified();
    }

    @Override
    public final NotificationKey getNotificationKey() {
        // Returns the class-wide key, not a per-instance one.
        return IC_PROFIT_ELIMINATION_IN_STOCKS_NOTIFICATION_KEY;
    }

    @Override
    public boolean isValid() {
        // Checks run in a fixed order and stop at the first failure: superclass, non-empty
        // positions, the profit-additions account, then each optional group. An optional group
        // passes at once while its flag is off.
        if (!super.isValid()) {
            return false;
        }
        if (positionList.isEmpty()) {
            return false;
        }
        if (!isProfitAdditionsAccountValid()) {
            return false;
        }
        if (!areDeferredTaxesAccountsValid()) {
            return false;
        }
        if (!isRegroupGuVValid()) {
            return false;
        }
        if (!isRegroupBalanceValid()) {
            return false;
        }
        return true;
    }

    /**
     * These accessors, like every reader in the class, read the slot through readField16 under
     * Transaction.current() and unbox it, rather than reading the Java field.
     */
    public boolean isUseDeferredTaxes() {
        Transaction tx = Transaction.current();
        return (Boolean) readField16(useDeferredTaxesIndex, tx);
    }

    public boolean isUseRegroupGuV() {
        Transaction tx = Transaction.current();
        return (Boolean) readField16(useRegroupGuVIndex, tx);
    }

    public boolean isUseRegroupBalance() {
        Transaction tx = Transaction.current();
        return (Boolean) readField16(useRegroupBalanceIndex, tx);
    }

    public double getProfitAdditionsValue() {
        Transaction tx = Transaction.current();
        return (Double) readField16(profitAdditionsValueIndex, tx);
    }

    public double getTaxRateValue() {
        Transaction tx = Transaction.current();
        return (Double) readField16(taxRateValueIndex, tx);
    }

    public double getRegroupGuVValue() {
        Transaction tx = Transaction.current();
        return (Double) readField16(regroupGuVValueIndex, tx);
    }

    public double getRegroupBalanceValue() {
        Transaction tx = Transaction.current();
        return (Double) readField16(regroupBalanceValueIndex, tx);
    }

    @Override
    public void fillKillingVetos(KillingVetoableSet aVetoedSet) {
        Transaction tx = Transaction.current();
        // Collects, after the superclass's entries, everything the config refers to: all
        // positions, whatever each of the eight booking details contributes, and the subjects of
        // each relation.
        super.fillKillingVetos(aVetoedSet);
        aVetoedSet.addAll(positionList);
        ((ExtendedBookingDataDetail) readField16(deferredTaxesDeltaIndex, tx)).fillKillingVetoerSubjects(aVetoedSet);
        ((ExtendedBookingDataDetail) readField16(deferredTaxesBalanceOrDebitIndex, tx)).fillKillingVetoerSubjects(aVetoedSet);
        ((ExtendedBookingDataDetail) readField16(deferredTaxesBalanceCreditIndex, tx)).fillKillingVetoerSubjects(aVetoedSet);
        ((ExtendedBookingDataDetail) readField16(profitAdditionsMaterialCostsIndex, tx)).fillKillingVetoerSubjects(aVetoedSet);
        ((ExtendedBookingDataDetail) readField16(regroupGuVDebitIndex, tx)).fillKillingVetoerSubjects(aVetoedSet);
        ((ExtendedBookingDataDetail) readField16(regroupGuVCreditIndex, tx)).fillKillingVetoerSubjects(aVetoedSet);
        ((ExtendedBookingDataDetail) readField16(regroupBalanceDebitTargetIndex, tx)).fillKillingVetoerSubjects(aVetoedSet);
        ((ExtendedBookingDataDetail) readField16(regroupBalanceCreditTargetIndex, tx)).fillKillingVetoerSubjects(aVetoedSet);
        for (ConsolidationConfigRelation relation : individualRelationsList) {
            relation.fillKillingVeteorSubjects(aVetoedSet);
        }
    }

    /**
     * @return new container for the profitAdditionsMaterialCosts.
     */
    public ExtendedBookingDataDetailContainer createProfitAdditionsContainer() {
        Transaction tx = Transaction.current();
        // Each create...Container method returns a new container built by the detail's
        // createContainer, the same form getPanelData puts into the map.
        return ((ExtendedBookingDataDetail) readField16(profitAdditionsMaterialCostsIndex, tx)).createContainer();
    }

    /**
     * @return deferredTaxesBalanceOrDebit
     */
    public ExtendedBookingDataDetail getDeferredTaxesBalanceOrDebit() {
        Transaction tx = Transaction.current();
        // Returns the stored detail object itself, which callers such as the copy constructor pass
        // through copy() before reuse.
        return (ExtendedBookingDataDetail) readField16(deferredTaxesBalanceOrDebitIndex, tx);
    }

    /**
     * @return deferredTaxesBalanceCredit
     */
    public ExtendedBookingDataDetail getDeferredTaxesBalanceCredit() {
        Transaction tx = Transaction.current();
        return (ExtendedBookingDataDetail) readField16(deferredTaxesBalanceCreditIndex, tx);
    }

    /**
     * @return deferredTaxesDelta
     */
    public ExtendedBookingDataDetail getDeferredTaxesDelta() {
        Transaction tx = Transaction.current();
        return (ExtendedBookingDataDetail) readField16(deferredTaxesDeltaIndex, tx);
    }

    /**
     * @return new container for deferredTaxesBalanceOrDebit.
     */
    public ExtendedBookingDataDetailContainer createDeferredTaxesBalanceOrDebitContainer() {
        Transaction tx = Transaction.current();
        return ((ExtendedBookingDataDetail) readField16(deferredTaxesBalanceOrDebitIndex, tx)).createContainer();
    }

    /**
     * @return new container for deferredTaxesBalanceCredit.
     */
    public ExtendedBookingDataDetailContainer createDeferredTaxesBalanceCreditContainer() {
        Transaction tx = Transaction.current();
        return ((ExtendedBookingDataDetail) readField16(deferredTaxesBalanceCreditIndex, tx)).createContainer();
    }

    /**
     * @return new container for deferredTaxesDelta.
     */
    public ExtendedBookingDataDetailContainer createDeferredTaxesDeltaContainer() {
        Transaction tx = Transaction.current();
        return ((ExtendedBookingDataDetail) readField16(deferredTaxesDeltaIndex, tx)).createContainer();
    }

    /**
     * @return new container for the regroupGuV debit.
     */
    public ExtendedBookingDataDetailContainer createRegroupGuVDebitContainer() {
        Transaction tx = Transaction.current();
        return ((ExtendedBookingDataDetail) readField16(regroupGuVDebitIndex, tx)).createContainer();
    }

    /**
     * @return new container for the regroupGuV credit.
     */
    public ExtendedBookingDataDetailContainer createRegroupGuVCreditContainer() {
        Transaction tx = Transaction.current();
        return ((ExtendedBookingDataDetail) readField16(regroupGuVCreditIndex, tx)).createContainer();
    }

    /**
     * @return new container for the regroupBalance's debit.
     */
    public ExtendedBookingDataDetailContainer createRegroupBalanceDebitTargetContainer() {
        Transaction tx = Transaction.current();
        return ((ExtendedBookingDataDetail) readField16(regroupBalanceDebitTargetIndex, tx)).createContainer();
    }

    /**
     * @return new container for the regroupBalance's credit.
     */
    public ExtendedBookingDataDetailContainer createRegroupBalanceCreditTargetContainer() {
        Transaction tx = Transaction.current();
        return ((ExtendedBookingDataDetail) readField16(regroupBalanceCreditTargetIndex, tx)).createContainer();
    }

    /**
     * @return the positions as an unmodifiable list.
     */
    public List<LedgerPosition> getPositionList() {
        return CollectionUtil.unmodifiableList(positionList);
    }

    @Override
    public ICProfitEliminationInStocksConfig createCopy() {
        // Goes through the private copy constructor, so positions are shared while booking details
        // and relations are rebuilt.
        return new ICProfitEliminationInStocksConfig(this);
    }

    @Override
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> aMediaBlocks) {
    }

    @Override
    @NotNull
    protected UIText getTypeDescription() {
        ConsolidationMainType mainType = getConsolidationMainType();
        // Only IC_PROFIT_ELIMINATION is accepted; a config built with any other main type throws
        // IllegalStateException here.
        if (mainType == ConsolidationMainType.IC_PROFIT_ELIMINATION) {
            return UIText.DE("Konsolidierung der Vorräte");
        } else {
            throw new IllegalStateException("snh: Unexpected type: " + mainType);
        }
    }

    List<ConsolidationConfigRelation> getIndividualRelations() {
        // Package-private read access to the relations, wrapped so callers do not change the
        // persistent list through it.
        return CollectionUtil.unmodifiableList(individualRelationsList);
    }

    @Override
    protected void consolidationUnitAdded(boolean isPartOfConsolidationUnitEditSession) {
        // Adding a unit leaves positions and relations as they are; only a model edit event is
        // scheduled.
        scheduleModelEditEvent();
    }

    @Override
    protected void consolidationUnitRemoved(boolean isPartOfConsolidationUnitEditSesion, FinancialConsolidatable aUnit) {
        // Keeps only relations whose two units both differ, by identity, from the removed unit.
        // For example, with relations A–B, B–C and A–C, removing B keeps only A–C.
        List<ConsolidationConfigRelation> relations = new ArrayList<ConsolidationConfigRelation>();
        for (ConsolidationConfigRelation relation : individualRelationsList) {
            if (relation.getFinancialConsolidatable1() != aUnit && relation.getFinancialConsolidatable2() != aUnit) {
                relations.add(relation);
            }
        }
        // replaceRelations fires the vetoer event; the model edit event is scheduled here
        // afterwards.
        replaceRelations(relations);
        scheduleModelEditEvent();
    }

    @Override
    protected void transactionCategoryChange(TransactionTypeChangeHelper aTransactionTypeChangeHelper) {
        Transaction tx = Transaction.current();
        // Only the two deferred-tax balance details and the two regroup-balance targets go to the
        // helper; the profit-additions, deferred-tax delta and regroupGuV details do not. Both
        // events below fire whether or not anything changed.
        aTransactionTypeChangeHelper.validateTransactionType((ExtendedBookingDataDetail) readField16(deferredTaxesBalanceOrDebitIndex,tx));
        aTransactionTypeChangeHelper.validateTransactionType((ExtendedBookingDataDetail) readField16(deferredTaxesBalanceCreditIndex,tx));
        aTransactionTypeChangeHelper.validateTransactionType((ExtendedBookingDataDetail) readField16(regroupBalanceDebitTargetIndex,tx));
        aTransactionTypeChangeHelper.validateTransactionType((ExtendedBookingDataDetail) readField16(regroupBalanceCreditTargetIndex,tx));
        scheduleModelEditEvent();
        fireVetoerModified();
    }

    @Override
    protected void accountPlacementChanged(ValidateConsolidationAccountPlacementHelper aHelper) {
        Transaction tx = Transaction.current();
        // Placement rules by detail: profit additions, deferred-tax delta and both regroupGuV
        // details must be ONLY_SUB_LEDGER, while the deferred-tax balance details and
        // regroup-balance targets accept GENERAL_AND_SUB_LEDGER.
        aHelper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER, (ExtendedBookingDataDetail) readField16(profitAdditionsMaterialCostsIndex,tx));
        aHelper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER, (ExtendedBookingDataDetail) readField16(deferredTaxesBalanceOrDebitIndex,tx));
        aHelper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER, (ExtendedBookingDataDetail) readField16(deferredTaxesBalanceCreditIndex,tx));
        aHelper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER, (ExtendedBookingDataDetail) readField16(deferredTaxesDeltaIndex,tx));
        aHelper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER, (ExtendedBookingDataDetail) readField16(regroupGuVDebitIndex,tx));
        aHelper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER, (ExtendedBookingDataDetail) readField16(regroupGuVCreditIndex,tx));
        aHelper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER, (ExtendedBookingDataDetail) readField16(regroupBalanceDebitTargetIndex,tx));
        aHelper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER, (ExtendedBookingDataDetail) readField16(regroupBalanceCreditTargetIndex,tx));
        // Events fire only when the helper reports that at least one validation changed something.
        if (aHelper.hasChanged()) {
            scheduleModelEditEvent();
            fireVetoerModified();
        }
    }

    @Override
    protected void positionPlacementChanged(ValidateConsolidationPositionPlacementHelper aPositionPlacementHelper) {
        // A position is removed when validatePositionPlacement returns null for
        // ONLY_GENERAL_LEDGER; removeIf changes the persistent list in place.
        positionList.removeIf(position -> aPositionPlacementHelper.validatePositionPlacement(WantedPlacementType.ONLY_GENERAL_LEDGER, position) == null);
        // Events fire only when the helper reports a change.
        if (aPositionPlacementHelper.hasChanged()) {
            scheduleModelEditEvent();
            fireVetoerModified();
        }
    }

    @Override
    protected void clearForDifferentConsolidationCircle() {
        // Only the relations are cleared on a move to a different consolidation circle; positions,
        // percentages, flags and booking details stay.
        individualRelationsList.clear();
    }

    private List<ConsolidationConfigRelationContainer> createRelationContainers() {
        // Converts each relation to a container in list order; getPanelData sends the result under
        // relationsList.
        List<ConsolidationConfigRelationContainer> list = new ArrayList<ConsolidationConfigRelationContainer>();
        for (ConsolidationConfigRelation relation : individualRelationsList) {
            list.add(relation.toContainer());
        }
        return list;
    }

    private void replaceRelations(List<ConsolidationConfigRelation> newRelations) {
        // Clears before adding, so newRelations must be a different list from
        // individualRelationsList. consolidationUnitRemoved passes a freshly built ArrayList.
        individualRelationsList.clear();
        individualRelationsList.addAll(newRelations);
        fireVetoerModified();
    }

    private void restoreRelations(List<ConsolidationConfigRelationContainer> relationContainers) {
        // Rebuilds all relations from the containers without comparing them to the current ones,
        // so the vetoer event fires even when nothing differs; a null list throws
        // NullPointerException in the loop.
        individualRelationsList.clear();
        for (ConsolidationConfigRelationContainer container : relationContainers) {
            individualRelationsList.add(new ConsolidationConfigRelation(container));
        }
        fireVetoerModified();
    }

    private List<IdentifiableView> createPositionViews() {
        // Builds one view per position in list order for the panel's financialPositionList entry.
        List<IdentifiableView> positionsList = new ArrayList<IdentifiableView>();
        for (LedgerPosition pos : positionList) {
            positionsList.add(pos.createIdentifiableView());
        }
        return positionsList;
    }

    private boolean isProfitAdditionsAccountValid() {
        Transaction tx = Transaction.current();
        // The profit-additions account is required whatever the flags say.
        return ((ExtendedBookingDataDetail) readField16(profitAdditionsMaterialCostsIndex, tx)).getBookableAccount() != null;
    }

    private boolean areDeferredTaxesAccountsValid() {
        // With the flag on, each of the three details must exist and have a bookable account. Each
        // getter is called twice, reading its slot again through readField16 each time.
        if (!isUseDeferredTaxes()) {
            return true;
        }
        if (getDeferredTaxesBalanceOrDebit() == null) {
            return false;
        }
        if (getDeferredTaxesBalanceOrDebit().getBookableAccount() == null) {
            return false;
        }
        if (getDeferredTaxesBalanceCredit() == null) {
            return false;
        }
        if (getDeferredTaxesBalanceCredit().getBookableAccount() == null) {
            return false;
        }
        if (getDeferredTaxesDelta() == null) {
            return false;
        }
        if (getDeferredTaxesDelta().getBookableAccount() == null) {
            return false;
        }
        return true;
    }

    private boolean isRegroupGuVValid() {
        Transaction tx = Transaction.current();
        // Negating the Boolean cast unboxes the slot; with the flag off, the regroupGuV accounts
        // are not required.
        if (!(Boolean) readField16(useRegroupGuVIndex, tx)) {
            return true;
        }
        if (((ExtendedBookingDataDetail) readField16(regroupGuVDebitIndex, tx)).getBookableAccount() == null) {
            return false;
        }
        if (((ExtendedBookingDataDetail) readField16(regroupGuVCreditIndex, tx)).getBookableAccount() == null) {
            return false;
        }
        return true;
    }

    private boolean isRegroupBalanceValid() {
        Transaction tx = Transaction.current();
        // Same pattern as isRegroupGuVValid: with the flag off, both regroup-balance targets may
        // lack an account.
        if (!(Boolean) readField16(useRegroupBalanceIndex, tx)) {
            return true;
        }
        if (((ExtendedBookingDataDetail) readField16(regroupBalanceDebitTargetIndex, tx)).getBookableAccount() == null) {
            return false;
        }
        if (((ExtendedBookingDataDetail) readField16(regroupBalanceCreditTargetIndex, tx)).getBookableAccount() == null) {
            return false;
        }
        return true;
    }

    private void setPositions(List<LedgerPosition> newPositions) {
        // Returns early when Util.equals finds the new list equal to the current one, so an
        // unchanged panel submit raises no events. Otherwise the persistent list's contents are
        // replaced and the list object is kept.
        if (Util.equals(positionList, newPositions)) {
            return;
        }
        positionList.clear();
        positionList.addAll(newPositions);
        scheduleModelEditEvent();
        fireVetoerModified();
    }

    private void restoreFromXML(LNElement anXMLElement, ConsolidationCircle aCircle) {
        Transaction tx = Transaction.current();
        List<LNElement> positionElements = anXMLElement.getChildren("Position");
        // Each Position child's oid attribute is resolved through XMLRestoreContext and cast to
        // LedgerPosition, appended in document order.
        for (LNElement positionElement : positionElements) {
            this.positionList.add((LedgerPosition) XMLRestoreContext.getIdentifiableThrowRuntimeException(positionElement, "oid"));
        }
        writeField16(XMLUtil.getDouble(anXMLElement, "profitAdditionsValue"), profitAdditionsValueIndex, tx);
        // The element name profitAdditionsMaterialsCosts is the same one fillXMLElement writes.
        writeField16(LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(anXMLElement, "profitAdditionsMaterialsCosts", "materialCostsForProfitAdditionsAccount", BookingDataDetail.USE_POSITIVE_FOR_MASTER_ACCOUNT), profitAdditionsMaterialCostsIndex, tx);
        // The flag falls back to false when the attribute is absent.
        writeField16(XMLUtil.getBoolean(anXMLElement, "useDeferredTaxes", false), useDeferredTaxesIndex, tx);
        // An older single deferredTaxesBalanceElement feeds both slots: the debit side is built
        // with USE_NEGATIVE_FOR_MASTER_ACCOUNT and the credit side with
        // USE_POSITIVE_FOR_MASTER_ACCOUNT. Newer documents carry separate OrDebit and Credit
        // elements read with NO_LEGACY.
        if (anXMLElement.getChild("deferredTaxesBalanceElement") != null) {
            writeField16(LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(anXMLElement, "deferredTaxesBalanceElement", "deferredTaxesBalanceAccount", BookingDataDetail.USE_NEGATIVE_FOR_MASTER_ACCOUNT), deferredTaxesBalanceOrDebitIndex, tx);
            writeField16(LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(anXMLElement, "deferredTaxesBalanceElement", "deferredTaxesBalanceAccount", BookingDataDetail.USE_POSITIVE_FOR_MASTER_ACCOUNT), deferredTaxesBalanceCreditIndex, tx);
        } else {
            writeField16(LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(anXMLElement, "deferredTaxesBalanceElementOrDebit", "deferredTaxesBalanceAccount", BookingDataDetail.NO_LEGACY), deferredTaxesBalanceOrDebitIndex, tx);
            writeField16(LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(anXMLElement, "deferredTaxesBalanceElementCredit", "deferredTaxesBalanceAccount", BookingDataDetail.NO_LEGACY), deferredTaxesBalanceCreditIndex, tx);
        }
        writeField16(LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(anXMLElement, "deferredTaxesDeltaElement", "deferredTaxesDeltaAccount", BookingDataDetail.USE_POSITIVE_FOR_MASTER_ACCOUNT), deferredTaxesDeltaIndex, tx);
        writeField16(XMLUtil.getDouble(anXMLElement, "taxRateValue"), taxRateValueIndex, tx);
        // Older attribute names win when present: useProductionCosts over useRegroupGuV,
        // productionCostsValue over regroupGuVValue, useRegroupDelta over useRegroupBalance and
        // regroupDeltaValue over regroupBalanceValue. fillXMLElement writes only the newer names.
        if (XMLUtil.containsAttribute(anXMLElement, "useProductionCosts")) {
            writeField16(XMLUtil.getBoolean(anXMLElement, "useProductionCosts", false), useRegroupGuVIndex, tx);
        } else {
            writeField16(XMLUtil.getBoolean(anXMLElement, "useRegroupGuV", false), useRegroupGuVIndex, tx);
        }
        writeField16(LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(anXMLElement, "regroupGuVDebit", "stockChangeDeltaAccount", BookingDataDetail.USE_POSITIVE_FOR_MASTER_ACCOUNT), regroupGuVDebitIndex, tx);
        writeField16(LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(anXMLElement, "regroupGuVCredit", "materialCostsForProductionCostsAccount", BookingDataDetail.USE_POSITIVE_FOR_MASTER_ACCOUNT), regroupGuVCreditIndex, tx);
        if (XMLUtil.containsAttribute(anXMLElement, "productionCostsValue")) {
            writeField16(XMLUtil.getDouble(anXMLElement, "productionCostsValue"), regroupGuVValueIndex, tx);
        } else {
            writeField16(XMLUtil.getDouble(anXMLElement, "regroupGuVValue"), regroupGuVValueIndex, tx);
        }
        if (XMLUtil.containsAttribute(anXMLElement, "useRegroupDelta")) {
            writeField16(XMLUtil.getBoolean(anXMLElement, "useRegroupDelta", false), useRegroupBalanceIndex, tx);
        } else {
            writeField16(XMLUtil.getBoolean(anXMLElement, "useRegroupBalance", false), useRegroupBalanceIndex, tx);
        }
        // Same legacy handling as for deferred taxes: one regroupBalanceTarget element supplies
        // both targets with opposite master-account flags, while newer documents have separate
        // debit and credit elements.
        if (anXMLElement.getChild("regroupBalanceTarget") != null) {
            writeField16(LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(anXMLElement, "regroupBalanceTarget", "regroupDeltaTargetAccount", BookingDataDetail.USE_NEGATIVE_FOR_MASTER_ACCOUNT), regroupBalanceDebitTargetIndex, tx);
            writeField16(LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(anXMLElement, "regroupBalanceTarget", "regroupDeltaTargetAccount", BookingDataDetail.USE_POSITIVE_FOR_MASTER_ACCOUNT), regroupBalanceCreditTargetIndex, tx);
        } else {
            writeField16(LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(anXMLElement, "regroupBalanceDebitTarget", "regroupDeltaTargetAccount", BookingDataDetail.NO_LEGACY), regroupBalanceDebitTargetIndex, tx);
            writeField16(LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(anXMLElement, "regroupBalanceCreditTarget", "regroupDeltaTargetAccount", BookingDataDetail.NO_LEGACY), regroupBalanceCreditTargetIndex, tx);
        }
        if (XMLUtil.containsAttribute(anXMLElement, "regroupDeltaValue")) {
            writeField16(XMLUtil.getDouble(anXMLElement, "regroupDeltaValue"), regroupBalanceValueIndex, tx);
        } else {
            writeField16(XMLUtil.getDouble(anXMLElement, "regroupBalanceValue"), regroupBalanceValueIndex, tx);
        }
        // Relation children take priority and get the fallback below. IndividualRelations
        // children, the form fillXMLElement writes, are read only when no Relation child exists,
        // and are taken unchanged.
        List<LNElement> relations = anXMLElement.getChildren("Relation");
        if ((relations == null) || relations.isEmpty()) {
            List<LNElement> individualRelations = anXMLElement.getChildren("IndividualRelations");
            for (LNElement relationElement : individualRelations) {
                this.individualRelationsList.add(new ConsolidationConfigRelation(relationElement, aCircle));
            }
        } else {
            for (LNElement relationElement : relations) {
                ConsolidationConfigRelation relation = new ConsolidationConfigRelation(relationElement, aCircle);
                // In a Relation child a value of -1.0 means unset and is replaced by the
                // config-wide value written above. For example, a relation with taxRateValue -1.0
                // in a config whose taxRateValue is 0.3 ends up with 0.3. This is why all four
                // config values must be restored before this loop.
                if (relation.getProfitAdditionsValue() == -1.0) {
                    relation.setProfitAdditionsValue((Double) readField16(profitAdditionsValueIndex, tx));
                }
                if (relation.getTaxRateValue() == -1.0) {
                    relation.setTaxRateValue((Double) readField16(taxRateValueIndex, tx));
                }
                if (relation.getRegroupGuVValue() == -1.0) {
                    relation.setRegroupGuVValue((Double) readField16(regroupGuVValueIndex, tx));
                }
                if (relation.getRegroupBalanceValue() == -1.0) {
                    relation.setRegroupBalanceValue((Double) readField16(regroupBalanceValueIndex, tx));
                }
                this.individualRelationsList.add(relation);
            }
        }
    }

    @Override
    protected void fillXMLElement(LNElement anXMLElement) {
        // Writes only the newer element and attribute names read by restoreFromXML's non-legacy
        // branches, so a written element reloads without any fallback.
        Transaction tx = Transaction.current();
        for (LedgerPosition pos : positionList) {
            LNElement positionElement = new LNElement("Position");
            anXMLElement.addChild(positionElement);
            // Each position is stored by its object ID in an oid attribute, which restoreFromXML
            // resolves back through XMLRestoreContext.
            positionElement.setAttribute("oid", XMLUtil.toString(pos.getObjectID()));
        }
        anXMLElement.setAttribute("profitAdditionsValue", XMLUtil.toString(((Double) readField16(profitAdditionsValueIndex, tx)).doubleValue()));
        anXMLElement.addChild(((ExtendedBookingDataDetail) readField16(profitAdditionsMaterialCostsIndex, tx)).getXMLElement("profitAdditionsMaterialsCosts"));
        anXMLElement.setAttribute("taxRateValue", XMLUtil.toString(((Double) readField16(taxRateValueIndex, tx)).doubleValue()));
        anXMLElement.addChild(((ExtendedBookingDataDetail) readField16(deferredTaxesBalanceOrDebitIndex, tx)).getXMLElement("deferredTaxesBalanceElementOrDebit"));
        anXMLElement.addChild(((ExtendedBookingDataDetail) readField16(deferredTaxesBalanceCreditIndex, tx)).getXMLElement("deferredTaxesBalanceElementCredit"));
        anXMLElement.addChild(((ExtendedBookingDataDetail) readField16(deferredTaxesDeltaIndex, tx)).getXMLElement("deferredTaxesDeltaElement"));
        anXMLElement.setAttribute("useDeferredTaxes", XMLUtil.toString(((Boolean) readField16(useDeferredTaxesIndex, tx)).booleanValue()));
        anXMLElement.setAttribute("useRegroupGuV", XMLUtil.toString(((Boolean) readField16(useRegroupGuVIndex, tx)).booleanValue()));
        anXMLElement.addChild(((ExtendedBookingDataDetail) readField16(regroupGuVDebitIndex, tx)).getXMLElement("regroupGuVDebit"));
        anXMLElement.addChild(((ExtendedBookingDataDetail) readField16(regroupGuVCreditIndex, tx)).getXMLElement("regroupGuVCredit"));
        anXMLElement.setAttribute("regroupGuVValue", XMLUtil.toString(((Double) readField16(regroupGuVValueIndex, tx)).doubleValue()));
        anXMLElement.setAttribute("useRegroupBalance", XMLUtil.toString(((Boolean) readField16(useRegroupBalanceIndex, tx)).booleanValue()));
        anXMLElement.addChild(((ExtendedBookingDataDetail) readField16(regroupBalanceDebitTargetIndex, tx)).getXMLElement("regroupBalanceDebitTarget"));
        anXMLElement.addChild(((ExtendedBookingDataDetail) readField16(regroupBalanceCreditTargetIndex, tx)).getXMLElement("regroupBalanceCreditTarget"));
        anXMLElement.setAttribute("regroupBalanceValue", XMLUtil.toString(((Double) readField16(regroupBalanceValueIndex, tx)).doubleValue()));
        // Records the sub type IC_PROFIT_ELIMINATION_IN_STOCKS on the element.
        anXMLElement.setAttribute("newConsolidationSubType", ConsolidationSubType.IC_PROFIT_ELIMINATION_IN_STOCKS.toString());
        // Relations are written as IndividualRelations children, which restoreFromXML takes
        // without the -1.0 fallback.
        for (ConsolidationConfigRelation relation : individualRelationsList) {
            anXMLElement.addChild(relation.getXMLElement("IndividualRelations"));
        }
    }

    @Override
    public Object _ln_getFieldValue(int __index) {
    	// Absolute slots below 10 belong to the superclass; own slots 10 to 26 map to cases 0 to
    	// 16 in field order, doubles and booleans come back boxed, and anything beyond throws.
    	if (__index < 10) return super._ln_getFieldValue(__index);
    	switch(__index-10 ) {
        case 0: return positionList;
        case 1: return profitAdditionsValue;
        case 2: return profitAdditionsMaterialCosts;
        case 3: return useDeferredTaxes;
        case 4: return deferredTaxesBalanceOrDebit;
        case 5: return deferredTaxesBalanceCredit;
        case 6: return deferredTaxesDelta;
        case 7: return taxRateValue;
        case 8: return useRegroupGuV;
        case 9: return regroupGuVDebit;
        case 10: return regroupGuVCredit;
        case 11: return regroupGuVValue;
        case 12: return useRegroupBalance;
        case 13: return regroupBalanceDebitTarget;
        case 14: return regroupBalanceCreditTarget;
        case 15: return regroupBalanceValue;
        case 16: return individualRelationsList;
        }
        throw new IllegalStateException("wrong index: "+__index);
    }

    @Override
    public void _ln_setFieldValue(int __index, Object __value) {
    	// Slots 1, 3, 7, 8, 11, 12 and 15 are unboxed into primitive fields, so a null value for
    	// any of them throws NullPointerException.
    	if (__index < 10) super._ln_setFieldValue(__index,__value);
    	else {
    		switch(__index-10 ) {
    		case 0: {positionList=(PersistentList<LedgerPosition>)__value;return;}
    		case 1: {profitAdditionsValue=(Double)__value;return;}
    		case 2: {profitAdditionsMaterialCosts=(ExtendedBookingDataDetail)__value;return;}
    		case 3: {useDeferredTaxes=(Boolean)__value;return;}
    		case 4: {deferredTaxesBalanceOrDebit=(ExtendedBookingDataDetail)__value;return;}
    		case 5: {deferredTaxesBalanceCredit=(ExtendedBookingDataDetail)__value;return;}
    		case 6: {deferredTaxesDelta=(ExtendedBookingDataDetail)__value;return;}
    		case 7: {taxRateValue=(Double)__value;return;}
    		case 8: {useRegroupGuV=(Boolean)__value;return;}
    		case 9: {regroupGuVDebit=(ExtendedBookingDataDetail)__value;return;}
    		case 10: {regroupGuVCredit=(ExtendedBookingDataDetail)__value;return;}
    		case 11: {regroupGuVValue=(Double)__value;return;}
    		case 12: {useRegroupBalance=(Boolean)__value;return;}
    		case 13: {regroupBalanceDebitTarget=(ExtendedBookingDataDetail)__value;return;}
    		case 14: {regroupBalanceCreditTarget=(ExtendedBookingDataDetail)__value;return;}
    		case 15: {regroupBalanceValue=(Double)__value;return;}
    		case 16: {individualRelationsList=(PersistentList<ConsolidationConfigRelation>)__value;return;}
    		}
    		throw new IllegalStateException("wrong index: "+__index);
    	}
    }

    @Override
    public int _ln_getFieldCount() {
    	// 10 superclass slots plus 17 own slots.
    	return 27;
    }

    @Override
    public String _ln_getFieldName(int __index) {
    	// Each name is the Java field name of the matching slot, in the same order as
    	// _ln_getFieldValue.
    	if (__index < 10) return super._ln_getFieldName(__index);
    	switch(__index-10) {
    	case 0: return "positionList";
    	case 1: return "profitAdditionsValue";
    	case 2: return "profitAdditionsMaterialCosts";
    	case 3: return "useDeferredTaxes";
    	case 4: return "deferredTaxesBalanceOrDebit";
    	case 5: return "deferredTaxesBalanceCredit";
    	case 6: return "deferredTaxesDelta";
    	case 7: return "taxRateValue";
    	case 8: return "useRegroupGuV";
    	case 9: return "regroupGuVDebit";
    	case 10: return "regroupGuVCredit";
    	case 11: return "regroupGuVValue";
    	case 12: return "useRegroupBalance";
    	case 13: return "regroupBalanceDebitTarget";
    	case 14: return "regroupBalanceCreditTarget";
    	case 15: return "regroupBalanceValue";
    	case 16: return "individualRelationsList";
    	}
    	throw new IllegalStateException("wrong index: "+__index);
    }

    @Override
    public boolean _ln_isSwappedField(int __index){
    	// Every own slot reports false, so each is reported as not swapped.
    	if (__index < 10) return super._ln_isSwappedField(__index);
    	switch(__index-10 ) {
        case 0: return false;
        case 1: return false;
        case 2: return false;
        case 3: return false;
        case 4: return false;
        case 5: return false;
        case 6: return false;
        case 7: return false;
        case 8: return false;
        case 9: return false;
        case 10: return false;
        case 11: return false;
        case 12: return false;
        case 13: return false;
        case 14: return false;
        case 15: return false;
        case 16: return false;

        }
        throw new IllegalStateException("wrong index: "+__index);
    }

    private Object readField16(int ln_index, Transaction tx){
    	// Goes through the transaction's change manager at absolute slot ln_index+10. For example,
    	// regroupBalanceValueIndex 15 reads slot 25, which is case 15 in _ln_getFieldValue.
    	return _ln_getChangeManager(tx).getFieldValue(this, ln_index+10,tx);
    }

    private void writeField16(Object value, int ln_index, Transaction tx){
    	// Writes through the same change manager and offset as readField16, so a value written
    	// here is what readField16 returns for the same index.
    	_ln_getChangeManager(tx).setFieldValue(this, ln_index+10,value, tx);
    }

    private Object readSwapField29(int index, Transaction tx){
    	// The offset comes from super._ln_getFieldCount(), and the read goes to the transaction's
    	// swap data instead of the change manager.
    	return tx.readSwapData(this,index+super._ln_getFieldCount());
    }

    private void writeSwapField29(Object data, int index, Transaction tx){
    	// The value is cast to Data before writeSwapData, so anything else throws
    	// ClassCastException.
    	tx.writeSwapData(this,index+super._ln_getFieldCount(),(Data)data);
    }

    /**
     * Delegates entirely to the superclass; unlike the public constructors, it sets no own slot
     * and creates no lists or details.
     */
    public ICProfitEliminationInStocksConfig (LogConstructorElement __element) {
		super(__element);
	}

	/**
	 * Same as the other element constructor: the superclass handles everything and no own slot is
	 * initialized here.
	 */
	public ICProfitEliminationInStocksConfig (InstanceConstructorElement __element) {
		super(__element);
	}

}
