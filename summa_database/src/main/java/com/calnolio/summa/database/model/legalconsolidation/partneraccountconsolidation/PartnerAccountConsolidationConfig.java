package com.calnolio.summa.database.model.legalconsolidation.partneraccountconsolidation;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.businessevent.BookingDataDetail;
import com.calnolio.summa.database.model.businessevent.ExtendedBookingDataDetail;
import com.calnolio.summa.database.model.businessevent.WantedPlacementType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.database.model.legalconsolidation.CombinationKey;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircleSupport;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationConfig;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationConfigFolder;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationManager;
import com.calnolio.summa.database.model.legalconsolidation.TransactionTypeChangeHelper;
import com.calnolio.summa.database.model.legalconsolidation.ValidateConsolidationAccountPlacementHelper;
import com.calnolio.summa.database.model.legalconsolidation.ValidateConsolidationPositionPlacementHelper;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.ConsolidationSubType;
import com.calnolio.summa.shared.container.ConsolidationConfigCombinationContainer;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationBECircleTreeContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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

public final class PartnerAccountConsolidationConfig extends LegalConsolidationConfig
		implements DefaultObjectGraphMember {

    /**
     * NotificationKey for notifications concerning {@link PartnerAccountConsolidationConfig}s of
     * type {@link ConsolidationSubType#PARTNER_ACCOUNT_CONSOLIDATION} for liabilities consolidation
     * ({@link ConsolidationMainType#LIABILITIES_CONSOLIDATION}).
     */
    public static NotificationKey LIABILITIES_CONSOLIDATION_NOTIFICATION_KEY =
            new ClassNotificationKey(PartnerAccountConsolidationConfig.class.getName() + "|Liabilities");


    /**
     * NotificationKey for notifications concerning {@link PartnerAccountConsolidationConfig}s of
     * type {@link ConsolidationSubType#PARTNER_ACCOUNT_CONSOLIDATION} for profit & loss
     * consolidation ({@link ConsolidationMainType#PROFIT_LOSS_CONSOLIDATION}).
     */
    public static NotificationKey PROFIT_LOSS_CONSOLIDATION_NOTIFICATION_KEY =
            new ClassNotificationKey(PartnerAccountConsolidationConfig.class.getName() + "|ProfitLoss");

    /**
     * Ledger positions this configuration consolidates; an empty list makes isValid fail. Like
     * combinationList it is changed directly through the list rather than through _ln_setField.
     */
    private PersistentList<LedgerPosition> positionList;
	/**
	 * Backing slot for the default critical value; code reads it through _ln_getField, and
	 * restoreFromXML copies it into older-layout combinations whose limit value is -1.
	 */
	private long defaultCriticalValue;
	/**
	 * Backing slot for the default difference detail, used as the debit side for liabilities and
	 * as the only difference detail for profit and loss.
	 */
	private ExtendedBookingDataDetail defaultDifferenceOrDebit;
	/**
	 * Backing slot for the credit-side default difference detail; validity, placement and XML
	 * restore consult it only for liabilities.
	 */
	private ExtendedBookingDataDetail defaultDifferenceCredit;
	/**
	 * Backing slot for the deferred-tax switch; when false, hasValidDeferredTaxesAccounts passes
	 * without looking at any deferred-tax detail.
	 */
	private boolean useDeferredTaxes;
	private ExtendedBookingDataDetail deferredTaxesBalanceOrDebit;
	private ExtendedBookingDataDetail deferredTaxesBalanceCredit;
	private ExtendedBookingDataDetail deferredTaxesDelta;
	/**
	 * Backing slot for the tax rate; the panel shows it as a percentage with four digits, and
	 * older-layout combinations with a rate of -1 inherit it.
	 */
	private double taxRateValue;
	/**
	 * Per-pair overrides keyed by two consolidatable units; they are dropped when the circle
	 * changes or one of their units is removed.
	 */
	private PersistentList<ConsolidationConfigCombination> combinationList;

	// indices of the persistent fields, relative to the fields of the super class
	private static int POSITION_LIST_FIELD_INDEX = 0;
	private static int CRITICAL_VALUE_FIELD_INDEX = 1;
	private static int DEFAULT_DIFFERENCE_OR_DEBIT_FIELD_INDEX = 2;
	private static int DEFAULT_DIFFERENCE_CREDIT_FIELD_INDEX = 3;
	private static int USE_DEFERRED_TAXES_FIELD_INDEX = 4;
	private static int DEFERRED_TAXES_BALANCE_OR_DEBIT_FIELD_INDEX = 5;
	private static int DEFERRED_TAXES_BALANCE_CREDIT_FIELD_INDEX = 6;
	private static int DEFERRED_TAXES_DELTA_FIELD_INDEX = 7;
	private static int TAX_RATE_FIELD_INDEX = 8;
	private static int COMBINATION_LIST_FIELD_INDEX = 9;
	private static int FIELD_COUNT = 10;

    /**
     * Creates an empty configuration in the folder with the given object ID; the folder is looked
     * up by OID and cast to a legal consolidation config folder before the super constructor runs.
     */
    public PartnerAccountConsolidationConfig(ConsolidationMainType consolidationMainType,
                                             Name name, long folderOID) {
        super(consolidationMainType, (LegalConsolidationConfigFolder) IdentifiableManager.current()
                .getIdentifiableThrowRuntimeException(folderOID));
        // All three constructors seed the same fresh empty lists and booking details, so the
        // detail getters and later updateByContainer calls act on existing objects rather than on
        // unset slots.
        Transaction txn = Transaction.current();
		positionList = new PersistentArrayList<>();
		_ln_setField(this.DEFAULT_DIFFERENCE_OR_DEBIT_FIELD_INDEX, new ExtendedBookingDataDetail(), txn);
		_ln_setField(this.DEFAULT_DIFFERENCE_CREDIT_FIELD_INDEX, new ExtendedBookingDataDetail(), txn);
		_ln_setField(this.USE_DEFERRED_TAXES_FIELD_INDEX, false, txn);
		_ln_setField(this.DEFERRED_TAXES_BALANCE_OR_DEBIT_FIELD_INDEX, new ExtendedBookingDataDetail(), txn);
		_ln_setField(this.DEFERRED_TAXES_BALANCE_CREDIT_FIELD_INDEX, new ExtendedBookingDataDetail(), txn);
		_ln_setField(this.DEFERRED_TAXES_DELTA_FIELD_INDEX, new ExtendedBookingDataDetail(), txn);
		combinationList = new PersistentArrayList<>();

		// The name is set last, once the persistent slots exist.
		setName((NameData) name);
	}

	/**
	 * Rebuilds a configuration from XML: defaults are seeded first so that restoreFromXML can keep
	 * the empty details for sections the element does not contain, such as the credit detail of a
	 * profit-and-loss config.
	 */
	public PartnerAccountConsolidationConfig(LNElement element, ConsolidationCircle circle) {
		super(element, circle);
		Transaction txn = Transaction.current();
		positionList = new PersistentArrayList<>();
		_ln_setField(this.DEFAULT_DIFFERENCE_OR_DEBIT_FIELD_INDEX, new ExtendedBookingDataDetail(), txn);
		_ln_setField(this.DEFAULT_DIFFERENCE_CREDIT_FIELD_INDEX, new ExtendedBookingDataDetail(), txn);
		_ln_setField(this.USE_DEFERRED_TAXES_FIELD_INDEX, false, txn);
		_ln_setField(this.DEFERRED_TAXES_BALANCE_OR_DEBIT_FIELD_INDEX, new ExtendedBookingDataDetail(), txn);
		_ln_setField(this.DEFERRED_TAXES_BALANCE_CREDIT_FIELD_INDEX, new ExtendedBookingDataDetail(), txn);
		_ln_setField(this.DEFERRED_TAXES_DELTA_FIELD_INDEX, new ExtendedBookingDataDetail(), txn);
		combinationList = new PersistentArrayList<>();

		restoreFromXML(element, circle);
	}

	/**
	 * Copy constructor behind createCopy; the seeded defaults are overwritten right after from the
	 * source.
	 */
	private PartnerAccountConsolidationConfig(PartnerAccountConsolidationConfig other) {
		super(other);
		Transaction txn = Transaction.current();
		positionList = new PersistentArrayList<>();
		_ln_setField(this.DEFAULT_DIFFERENCE_OR_DEBIT_FIELD_INDEX, new ExtendedBookingDataDetail(), txn);
        _ln_setField(this.DEFAULT_DIFFERENCE_CREDIT_FIELD_INDEX, new ExtendedBookingDataDetail(), txn);
		_ln_setField(this.USE_DEFERRED_TAXES_FIELD_INDEX, false, txn);
		_ln_setField(this.DEFERRED_TAXES_BALANCE_OR_DEBIT_FIELD_INDEX, new ExtendedBookingDataDetail(), txn);
        _ln_setField(this.DEFERRED_TAXES_BALANCE_CREDIT_FIELD_INDEX, new ExtendedBookingDataDetail(), txn);
		_ln_setField(this.DEFERRED_TAXES_DELTA_FIELD_INDEX, new ExtendedBookingDataDetail(), txn);
		combinationList = new PersistentArrayList<>();

		// Positions are shared references to the same ledger positions, not copies.
		this.positionList.addAll(other.positionList);
        
        // Scalars are unboxed explicitly because the change manager stores them as boxed objects.
        this._ln_setField(this.CRITICAL_VALUE_FIELD_INDEX,
                (long) (Long) other._ln_getField(this.CRITICAL_VALUE_FIELD_INDEX, txn), txn);
        // Each booking detail is copied, so editing the copy's accounts leaves the source
        // untouched.
        this._ln_setField(this.DEFAULT_DIFFERENCE_OR_DEBIT_FIELD_INDEX,
                ((ExtendedBookingDataDetail) other._ln_getField(this.DEFAULT_DIFFERENCE_OR_DEBIT_FIELD_INDEX, txn)).copy(),
                txn);
        this._ln_setField(this.DEFAULT_DIFFERENCE_CREDIT_FIELD_INDEX,
                ((ExtendedBookingDataDetail) other._ln_getField(this.DEFAULT_DIFFERENCE_CREDIT_FIELD_INDEX, txn)).copy(),
                txn);
        this._ln_setField(this.USE_DEFERRED_TAXES_FIELD_INDEX,
                (boolean) (Boolean) other._ln_getField(this.USE_DEFERRED_TAXES_FIELD_INDEX, txn), txn);
        this._ln_setField(this.DEFERRED_TAXES_BALANCE_OR_DEBIT_FIELD_INDEX,
                ((ExtendedBookingDataDetail) other._ln_getField(this.DEFERRED_TAXES_BALANCE_OR_DEBIT_FIELD_INDEX, txn)).copy(),
                txn);
        this._ln_setField(this.DEFERRED_TAXES_BALANCE_CREDIT_FIELD_INDEX,
                ((ExtendedBookingDataDetail) other._ln_getField(this.DEFERRED_TAXES_BALANCE_CREDIT_FIELD_INDEX, txn)).copy(),
                txn);
        this._ln_setField(this.DEFERRED_TAXES_DELTA_FIELD_INDEX,
                ((ExtendedBookingDataDetail) other._ln_getField(this.DEFERRED_TAXES_DELTA_FIELD_INDEX, txn)).copy(),
                txn);
        this._ln_setField(this.TAX_RATE_FIELD_INDEX,
                (double) (Double) other._ln_getField(this.TAX_RATE_FIELD_INDEX, txn), txn);

		// Combinations are rebuilt by converting each one to its container and constructing a new
		// combination from that, giving the copy its own combination objects.
		other.combinationList.stream()
                .map(ConsolidationConfigCombination::toContainer)
                .map(ConsolidationConfigCombination::new)
                .forEach(combinationList::add);
	}

	/**
	 * Builds the edit-panel map on top of the inherited entries; setPanelData reads back the same
	 * keys, so key names must stay in step between the two methods.
	 */
	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
		Transaction txn = Transaction.current();
		Map<String, Object> result = super.getPanelData();

		LegalConsolidationBECircleTreeContainer consolidationCircleTreeContainer =
				getConsolidationCircle().getConsolidationCircleTreeContainer();

		result.put("defaultDifferenceAccountOrDebit", this.getDefaultDifferenceOrDebit().createContainer());
		result.put("defaultDifferenceAccountCredit", this.getDefaultDifferenceCredit().createContainer());
		// The critical value is formatted with the decimal digits of the circle's transaction
		// currency.
		result.put("defaultCriticalValue",
				new FormattedNumber(this.getDefaultCriticalValue(), this.getCurrencyDecimalDigits(), true));
		// Positions are sent as identifiable views, not as the ledger positions themselves.
		result.put("financialPositionList", getFinancialPositionViews());
		result.put("combinationList", this.getCombinationContainers());
		
		result.put("circleTree", consolidationCircleTreeContainer);
		
		// For profit and loss the deferred-tax keys are still present but null, with
		// useDeferredTaxes forced to false, so the panel always receives the same key set.
		if (this.isLiabilitiesConsolidation()) {
			result.put("useDeferredTaxes", this.isUseDeferredTaxes());
			result.put("deferredTaxesBalanceOrDebit", this.getDeferredTaxesBalanceOrDebit().createContainer());
			result.put("deferredTaxesBalanceCredit", this.getDeferredTaxesBalanceCredit().createContainer());
			result.put("deferredTaxesDelta", this.getDeferredTaxesDelta().createContainer());
			result.put("taxRateValue",
					new PercentageNumber(this.getTaxRateValue(), 4, true));
		} else {
			result.put("taxRateValue", null);
			result.put("deferredTaxesBalanceOrDebit", null);
			result.put("deferredTaxesBalanceCredit", null);
			result.put("deferredTaxesDelta", null);
			result.put("useDeferredTaxes", Boolean.FALSE);
		}

		return result;
	}

    /**
     * Applies an edited panel map; the inherited settings are applied first, then the own fields,
     * and vetoers are told of the change at the end.
     */
    @Override
	public void setPanelData(Map panelData) {
		Transaction txn = Transaction.current();
		super.setPanelData(panelData);

		// Expects a FormattedNumber under defaultCriticalValue; a missing entry would fail with a
		// NullPointerException here.
		_ln_setField(this.CRITICAL_VALUE_FIELD_INDEX, ((FormattedNumber) panelData.get("defaultCriticalValue")).longValue(), txn);
		this.getDefaultDifferenceOrDebit().updateByContainer((ExtendedBookingDataDetailContainer) panelData.get("defaultDifferenceAccountOrDebit"));
		this.getDefaultDifferenceCredit().updateByContainer((ExtendedBookingDataDetailContainer) panelData.get("defaultDifferenceAccountCredit"));

        // setPositionList leaves the list untouched when it equals the new one, so an unchanged
        // panel schedules no edit event for positions.
        setPositionList((List<LedgerPosition>) panelData.get("financialPositionList"));
		
		List<ConsolidationConfigCombinationContainer> newConsolidationConfigCombinations = 
				(List<ConsolidationConfigCombinationContainer>) panelData.get("combinationList");

		// Combinations are always replaced wholesale from the containers, even when unchanged.
		this.combinationList.clear();
		for (ConsolidationConfigCombinationContainer container : newConsolidationConfigCombinations)
			this.combinationList.add(new ConsolidationConfigCombination(container));

		// The deferred-tax keys are read only for liabilities, which keeps the null values that
		// getPanelData puts in for profit and loss from being cast and unboxed.
		if (this.isLiabilitiesConsolidation()) {
			_ln_setField(this.USE_DEFERRED_TAXES_FIELD_INDEX, ((Boolean) panelData.get("useDeferredTaxes")).booleanValue(), txn);
			this.getDeferredTaxesBalanceOrDebit().updateByContainer((ExtendedBookingDataDetailContainer) panelData.get("deferredTaxesBalanceOrDebit"));
			this.getDeferredTaxesBalanceCredit().updateByContainer((ExtendedBookingDataDetailContainer) panelData.get("deferredTaxesBalanceCredit"));
			this.getDeferredTaxesDelta().updateByContainer((ExtendedBookingDataDetailContainer) panelData.get("deferredTaxesDelta"));
			_ln_setField(this.TAX_RATE_FIELD_INDEX, ((PercentageNumber) panelData.get("taxRateValue")).doubleValue(), txn);
		}

		this.fireVetoerModified();

	}

	/**
	 * Returns the boxed long stored in the change manager, unboxed; this throws if the slot was
	 * never set.
	 */
	public long getDefaultCriticalValue() {
		Transaction txn = Transaction.current();
		return (Long) _ln_getField(this.CRITICAL_VALUE_FIELD_INDEX, txn);
	}

	public ExtendedBookingDataDetail getDefaultDifferenceOrDebit() {
		Transaction txn = Transaction.current();
		return (ExtendedBookingDataDetail) _ln_getField(this.DEFAULT_DIFFERENCE_OR_DEBIT_FIELD_INDEX, txn);
	}

	public ExtendedBookingDataDetail getDefaultDifferenceCredit() {
		Transaction txn = Transaction.current();
		return (ExtendedBookingDataDetail) _ln_getField(this.DEFAULT_DIFFERENCE_CREDIT_FIELD_INDEX, txn);
	}

	public boolean isUseDeferredTaxes() {
		Transaction txn = Transaction.current();
		return (Boolean) _ln_getField(this.USE_DEFERRED_TAXES_FIELD_INDEX, txn);
	}

	/**
	 * Any main type other than liabilities receives the profit-and-loss key.
	 */
	@Override
	public final NotificationKey getNotificationKey() {
		if (getConsolidationMainType() == ConsolidationMainType.LIABILITIES_CONSOLIDATION)
			return LIABILITIES_CONSOLIDATION_NOTIFICATION_KEY;
		else
			return PROFIT_LOSS_CONSOLIDATION_NOTIFICATION_KEY;
	}

	/**
	 * Checks run in order and stop at the first failure: inherited checks, a non-empty position
	 * list, usable difference accounts, then deferred-tax accounts.
	 */
	@Override
	public boolean isValid() {
		if (!super.isValid())
			return false;
		if (this.positionList.isEmpty())
			return false;
		
		if (!this.hasValidDifferenceAccounts())
			return false;

		if (!this.hasValidDeferredTaxesAccounts())
			return false;
		
		return true;
	}
	
	public double getTaxRateValue() {
		Transaction txn = Transaction.current();
		return (Double) _ln_getField(this.TAX_RATE_FIELD_INDEX, txn);
	}

	/**
	 * Returns a read-only view; changes go through setPanelData or positionPlacementChanged.
	 */
	public List<LedgerPosition> getPositionList() {
		return CollectionUtil.unmodifiableList(this.positionList);
	}

	public ExtendedBookingDataDetail getDeferredTaxesBalanceOrDebit() {
		Transaction txn = Transaction.current();
		return (ExtendedBookingDataDetail) _ln_getField(this.DEFERRED_TAXES_BALANCE_OR_DEBIT_FIELD_INDEX, txn);
	}

	public ExtendedBookingDataDetail getDeferredTaxesBalanceCredit() {
		Transaction txn = Transaction.current();
		return (ExtendedBookingDataDetail) _ln_getField(this.DEFERRED_TAXES_BALANCE_CREDIT_FIELD_INDEX, txn);
	}

	public void setDeferredTaxesBalanceOrDebit(ExtendedBookingDataDetail deferredTaxesElement) {
		Transaction txn = Transaction.current();
		_ln_setField(this.DEFERRED_TAXES_BALANCE_OR_DEBIT_FIELD_INDEX, deferredTaxesElement, txn);
	}

	public void setDeferredTaxesBalanceCredit(ExtendedBookingDataDetail deferredTaxesElement) {
		Transaction txn = Transaction.current();
		_ln_setField(this.DEFERRED_TAXES_BALANCE_CREDIT_FIELD_INDEX, deferredTaxesElement, txn);
	}

	public ExtendedBookingDataDetail getDeferredTaxesDelta() {
		Transaction txn = Transaction.current();
		return (ExtendedBookingDataDetail) _ln_getField(this.DEFERRED_TAXES_DELTA_FIELD_INDEX, txn);
	}

	public void setDeferredTaxesDelta(ExtendedBookingDataDetail deferredTaxesDeltaAccount) {
		Transaction txn = Transaction.current();
		_ln_setField(this.DEFERRED_TAXES_DELTA_FIELD_INDEX, deferredTaxesDeltaAccount, txn);
	}

	/**
	 * Produces an independent copy through the private copy constructor.
	 */
	@Override
	public PartnerAccountConsolidationConfig createCopy() {
		return new PartnerAccountConsolidationConfig(this);
	}

	/**
	 * Adds no rejection reasons of its own.
	 */
	@Override
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
	}

	/**
	 * Returns a German label for the two supported main types and throws for any other.
	 */
	@Override
	@NotNull
	protected UIText getTypeDescription() {
		switch (getConsolidationMainType()) {
			case LIABILITIES_CONSOLIDATION:
				return UIText.DE("Paarweise Schuldenkonsolidierung");
			case PROFIT_LOSS_CONSOLIDATION:
				return UIText.DE("Paarweise Aufwands- und Ertragskonsolidierung");
		}
		throw new IllegalStateException("snh: Unexpected type: " + getConsolidationMainType());
	}
	
	/**
	 * Package-private, read-only view of the combinations.
	 */
	List<ConsolidationConfigCombination> getCombinationList() {
	    return CollectionUtil.unmodifiableList(this.combinationList);
    }

	/**
	 * Adding a unit creates no combination; it only schedules an edit event.
	 */
	@Override
	protected void consolidationUnitAdded(boolean needsSubUnit) {
		scheduleModelEditEvent();
	}

	/**
	 * Keeps every combination that references the removed unit in neither slot; units are compared
	 * by identity. For example, with pairs (A,B), (A,C) and (B,C), removing C leaves only (A,B).
	 */
	@Override
	protected void consolidationUnitRemoved(boolean needsSubUnit, FinancialConsolidatable removedUnit) {
		List<ConsolidationConfigCombination> list = new ArrayList<>();
		
		for (ConsolidationConfigCombination currentCombination : this.combinationList){
			if (currentCombination.getFinancialConsolidatable1() == removedUnit)
				continue;
			if (currentCombination.getFinancialConsolidatable2() == removedUnit)
				continue;
			list.add(currentCombination);
		}

		// replaceCombinations fires the vetoer change before the edit event is scheduled.
		this.replaceCombinations(list);
		scheduleModelEditEvent();
	}

	/**
	 * Lets the helper check the transaction type of all five booking details regardless of main
	 * type, then hands the helper to each combination.
	 */
	@Override
	protected void transactionCategoryChange(TransactionTypeChangeHelper helper) {
        Transaction txn = Transaction.current();

		helper.validateTransactionType(
		        (ExtendedBookingDataDetail) _ln_getField(this.DEFAULT_DIFFERENCE_OR_DEBIT_FIELD_INDEX, txn));
		helper.validateTransactionType(
                (ExtendedBookingDataDetail) _ln_getField(this.DEFAULT_DIFFERENCE_CREDIT_FIELD_INDEX, txn));
		helper.validateTransactionType(
                (ExtendedBookingDataDetail) _ln_getField(this.DEFERRED_TAXES_BALANCE_OR_DEBIT_FIELD_INDEX, txn));
		helper.validateTransactionType(
                (ExtendedBookingDataDetail) _ln_getField(this.DEFERRED_TAXES_BALANCE_CREDIT_FIELD_INDEX, txn));
		helper.validateTransactionType(
                (ExtendedBookingDataDetail) _ln_getField(this.DEFERRED_TAXES_DELTA_FIELD_INDEX, txn));

		for (ConsolidationConfigCombination combinationIt : combinationList)
			combinationIt.transactionCategoryChange(helper);

		// Always schedules an edit event and notifies vetoers, whether or not the helper changed
		// anything.
		scheduleModelEditEvent();
		fireVetoerModified();
	}

	/**
	 * Checks account placement per main type: for liabilities the difference and deferred-tax
	 * balance details may use general and sub ledger while the delta detail must be sub ledger
	 * only; for profit and loss only the debit-side difference details are checked, sub ledger
	 * only.
	 */
	@Override
	protected void accountPlacementChanged(ValidateConsolidationAccountPlacementHelper helper) {
        Transaction txn = Transaction.current();

		switch (getConsolidationMainType()) {
		case LIABILITIES_CONSOLIDATION:
			helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER,
					(ExtendedBookingDataDetail) _ln_getField(this.DEFAULT_DIFFERENCE_OR_DEBIT_FIELD_INDEX, txn));
			helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER,
                    (ExtendedBookingDataDetail) _ln_getField(this.DEFAULT_DIFFERENCE_CREDIT_FIELD_INDEX, txn));
			helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER,
                    (ExtendedBookingDataDetail) _ln_getField(this.DEFERRED_TAXES_BALANCE_OR_DEBIT_FIELD_INDEX, txn));
			helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER,
                    (ExtendedBookingDataDetail) _ln_getField(this.DEFERRED_TAXES_BALANCE_CREDIT_FIELD_INDEX, txn));
			helper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER,
                    (ExtendedBookingDataDetail) _ln_getField(this.DEFERRED_TAXES_DELTA_FIELD_INDEX, txn));
			for (ConsolidationConfigCombination combinationIt : combinationList) {
				helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER,
						combinationIt.getTemplateDifferenceOrDebit());
				helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER,
						combinationIt.getTemplateDifferenceCredit());
			}
			break;
		case PROFIT_LOSS_CONSOLIDATION:
			helper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER,
                    (ExtendedBookingDataDetail) _ln_getField(this.DEFAULT_DIFFERENCE_OR_DEBIT_FIELD_INDEX, txn));
			for (ConsolidationConfigCombination combinationIt : combinationList) {
				helper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER,
						combinationIt.getTemplateDifferenceOrDebit());
			}
			break;
		default:
			throw new UnsupportedOperationException("snh");
		}

		// Events are raised only when the helper reports a change.
		if (helper.hasChanged()) {
			scheduleModelEditEvent();
			fireVetoerModified();
		}
	}

	/**
	 * Removes every position for which the helper returns null for the placement the main type
	 * needs: general ledger only for liabilities, sub ledger only for profit and loss.
	 */
	@Override
	protected void positionPlacementChanged(ValidateConsolidationPositionPlacementHelper helper) {
		switch (getConsolidationMainType()) {
		case LIABILITIES_CONSOLIDATION:
			this.positionList.removeIf(p -> helper.validatePositionPlacement(WantedPlacementType.ONLY_GENERAL_LEDGER, p) == null);
			break;
		case PROFIT_LOSS_CONSOLIDATION:
			this.positionList.removeIf(p -> helper.validatePositionPlacement(WantedPlacementType.ONLY_SUB_LEDGER, p) == null);
			break;
		default:
			throw new UnsupportedOperationException("snh");
		}
        
		if (helper.hasChanged()) {
			scheduleModelEditEvent();
			fireVetoerModified();
		}
	}

	/**
	 * Combinations refer to units of one circle, so they are cleared when the circle changes;
	 * positions and default accounts stay.
	 */
	@Override
	protected void clearForDifferentConsolidationCircle() {
		combinationList.clear();
	}

    private List<IdentifiableView> getFinancialPositionViews() {
        List<IdentifiableView> result = new ArrayList<>();
        for (FinancialPosition position : positionList) {
            result.add(position.createIdentifiableView());
        }
        return result;
    }

	/**
	 * Converts each combination to its container, in list order, for the panel.
	 */
	private List<ConsolidationConfigCombinationContainer> getCombinationContainers() {
		List<ConsolidationConfigCombinationContainer> result = new ArrayList<ConsolidationConfigCombinationContainer>(this.combinationList.size());
		for (ConsolidationConfigCombination configCombination : combinationList)
			result.add(configCombination.toContainer());
		return result;
	}

	/**
	 * Shared by unit removal; clears then refills the persistent list and notifies vetoers.
	 */
	private void replaceCombinations(List<ConsolidationConfigCombination> newCombinations) {
		this.combinationList.clear();
		this.combinationList.addAll(newCombinations);
		fireVetoerModified();
	}

    public void setDefaultCriticalValue(long criticalValue) {
        Transaction txn = Transaction.current();
        _ln_setField(this.CRITICAL_VALUE_FIELD_INDEX, criticalValue, txn);
    }

	/**
	 * Registers everything this configuration depends on: inherited subjects, every position, the
	 * default difference details, the deferred-tax details only for liabilities, and each
	 * combination's own subjects.
	 */
	@Override
	public void fillKillingVetos(KillingVetoableSet vetoableSet) {
	    Transaction txn = Transaction.current();
		super.fillKillingVetos(vetoableSet);
		vetoableSet.addAll(this.positionList);
		((ExtendedBookingDataDetail) _ln_getField(this.DEFAULT_DIFFERENCE_OR_DEBIT_FIELD_INDEX, txn)).fillKillingVetoerSubjects(vetoableSet);
		((ExtendedBookingDataDetail) _ln_getField(this.DEFAULT_DIFFERENCE_CREDIT_FIELD_INDEX, txn)).fillKillingVetoerSubjects(vetoableSet);
		if (isLiabilitiesConsolidation()) {
			((ExtendedBookingDataDetail) _ln_getField(this.DEFERRED_TAXES_BALANCE_OR_DEBIT_FIELD_INDEX, txn)).fillKillingVetoerSubjects(vetoableSet);
			((ExtendedBookingDataDetail) _ln_getField(this.DEFERRED_TAXES_BALANCE_CREDIT_FIELD_INDEX, txn)).fillKillingVetoerSubjects(vetoableSet);
			((ExtendedBookingDataDetail) _ln_getField(this.DEFERRED_TAXES_DELTA_FIELD_INDEX, txn)).fillKillingVetoerSubjects(vetoableSet);
		}

        for (ConsolidationConfigCombination combination : combinationList) {
            combination.fillKillingVetoerSubjects(vetoableSet);
        }
	}

    /**
     * Compares with Util.equals first so that an unchanged list neither clears the persistent list
     * nor fires events.
     */
    private void setPositionList(List<LedgerPosition> list) {
        if (Util.equals(this.positionList, list)) return;
        this.positionList.clear();
        this.positionList.addAll(list);
        this.scheduleModelEditEvent();
        this.fireVetoerModified();
    }

	/**
	 * With deferred taxes off, this check always passes. Otherwise the balance-or-debit and delta
	 * details, and for liabilities also the balance credit detail, must have a bookable account.
	 */
	private boolean hasValidDeferredTaxesAccounts() {
        // The slot is unboxed directly, so it must have been set, which all three constructors do.
        Transaction txn = Transaction.current();
        if (!((Boolean) _ln_getField(this.USE_DEFERRED_TAXES_FIELD_INDEX, txn))) {
			return true;
		}

		if (this.isProfitLossConsolidation()) {
			if (((ExtendedBookingDataDetail) _ln_getField(this.DEFERRED_TAXES_BALANCE_OR_DEBIT_FIELD_INDEX, txn)).getBookableAccount() == null) return false;
		} else {
			if (((ExtendedBookingDataDetail) _ln_getField(this.DEFERRED_TAXES_BALANCE_OR_DEBIT_FIELD_INDEX, txn)).getBookableAccount() == null) return false;
			if (((ExtendedBookingDataDetail) _ln_getField(this.DEFERRED_TAXES_BALANCE_CREDIT_FIELD_INDEX, txn)).getBookableAccount() == null) return false;
		}
		if (((ExtendedBookingDataDetail) _ln_getField(this.DEFERRED_TAXES_DELTA_FIELD_INDEX, txn)).getBookableAccount() == null) return false;

		return true;
	}
	
	private int getCurrencyDecimalDigits() {
		return getConsolidationCircle().getTransactionCurrency().getDecimalDigits();
	}
	
	private boolean isProfitLossConsolidation() {
		return (getConsolidationMainType() == ConsolidationMainType.PROFIT_LOSS_CONSOLIDATION);
	}

	/**
	 * Passes at once when the default difference accounts are bookable: the debit side alone for
	 * profit and loss, both sides for liabilities.
	 */
	private boolean hasValidDifferenceAccounts() {
        Transaction txn = Transaction.current();
		if (isProfitLossConsolidation()) {
			if (((ExtendedBookingDataDetail) _ln_getField(this.DEFAULT_DIFFERENCE_OR_DEBIT_FIELD_INDEX, txn)).getBookableAccount() != null) return true;
		} else {
			if (((ExtendedBookingDataDetail) _ln_getField(this.DEFAULT_DIFFERENCE_OR_DEBIT_FIELD_INDEX, txn)).getBookableAccount() != null
					&& ((ExtendedBookingDataDetail) _ln_getField(this.DEFAULT_DIFFERENCE_CREDIT_FIELD_INDEX, txn)).getBookableAccount() != null) return true;
		}

		// without default accounts every combination of the circle needs its own difference account
		ConsolidationCircle consolidationCircle = getConsolidationCircle();
		ConsolidationCircleSupport consolidationCircleSupport = new ConsolidationCircleSupport(consolidationCircle);

		// Indexes the configured combinations by their unit pair; if two combinations share a key,
		// the later one wins.
		Map<CombinationKey, ConsolidationConfigCombination> configCombinations =
				new HashMap<>(this.combinationList.size());
		for (ConsolidationConfigCombination configCombination : this.combinationList) {
			CombinationKey configCombinationKey = new CombinationKey(
					configCombination.getFinancialConsolidatable1(),
					configCombination.getFinancialConsolidatable2());
			configCombinations.put(configCombinationKey, configCombination);
		}

		// Every combination the circle support yields must have a configured counterpart with
		// bookable template accounts, both sides for liabilities and the debit side for profit and
		// loss; one gap makes the check fail.
		Iterator<?> circleCombinationIterator = consolidationCircleSupport.getAllCombinationsIterator();
		while (circleCombinationIterator.hasNext()) {
			CombinationKey circleCombinationKey = (CombinationKey) circleCombinationIterator.next();
			ConsolidationConfigCombination config = configCombinations.get(circleCombinationKey);
			if (config == null)
				return false;

			if (getConsolidationMainType() == ConsolidationMainType.LIABILITIES_CONSOLIDATION) {
				if (config.getTemplateDifferenceOrDebit().getBookableAccount() == null) return false;
				if (config.getTemplateDifferenceCredit().getBookableAccount() == null) return false;
			} else if (getConsolidationMainType() == ConsolidationMainType.PROFIT_LOSS_CONSOLIDATION) {
				if (config.getTemplateDifferenceOrDebit().getBookableAccount() == null) return false;
			}
		}

		return true;
	}
	
	private boolean isLiabilitiesConsolidation() {
		return (getConsolidationMainType() == ConsolidationMainType.LIABILITIES_CONSOLIDATION);
	}

	/**
	 * Reads both the older and the newer XML layout. The critical value, default details and tax
	 * rate are restored before the combinations because older-layout combinations fall back to
	 * them.
	 */
	private void restoreFromXML(LNElement element, ConsolidationCircle consolidationCircle) {
		Transaction txn = Transaction.current();

		//defaultcriticalvalue
		if (XMLUtil.containsAttribute(element, "criticalValue")) {
			// Older layout: a decimal criticalValue attribute is turned into the stored long
			// through a FormattedNumber with two decimal digits; otherwise the stored
			// defaultCriticalValue long is read as is.
			double value = XMLUtil.getDouble(element, "criticalValue");
			_ln_setField(this.CRITICAL_VALUE_FIELD_INDEX,
			        new FormattedNumber(value, 2, true).longValue(), txn);
		} else {
			_ln_setField(this.CRITICAL_VALUE_FIELD_INDEX,
			        XMLUtil.getLong(element, "defaultCriticalValue"), txn);
		}

		//defaultDifferenceOrDebit
		if (element.getChild("defaultDifference") != null) {
			_ln_setField(this.DEFAULT_DIFFERENCE_OR_DEBIT_FIELD_INDEX, LegalConsolidationManager
					.createAccountLegalEntityPartnerFromXMLExtended(element, "defaultDifference", "differenceAccountOID",
							BookingDataDetail.USE_POSITIVE_FOR_MASTER_ACCOUNT), txn);
			if (isLiabilitiesConsolidation()) {
				_ln_setField(this.DEFAULT_DIFFERENCE_CREDIT_FIELD_INDEX, LegalConsolidationManager
						.createAccountLegalEntityPartnerFromXMLExtended(element, "defaultDifference", "differenceAccountOID",
								BookingDataDetail.USE_NEGATIVE_FOR_MASTER_ACCOUNT), txn);
			}
		} else {
			_ln_setField(this.DEFAULT_DIFFERENCE_OR_DEBIT_FIELD_INDEX, LegalConsolidationManager
					.createAccountLegalEntityPartnerFromXMLExtended(element, "defaultDifferenceOrDebit", "differenceAccountOID",
							BookingDataDetail.NO_LEGACY), txn);
			if (isLiabilitiesConsolidation()) {
				_ln_setField(this.DEFAULT_DIFFERENCE_CREDIT_FIELD_INDEX, LegalConsolidationManager
						.createAccountLegalEntityPartnerFromXMLExtended(element, "defaultDifferenceCredit", "differenceAccountOID",
								BookingDataDetail.NO_LEGACY), txn);
			}
		}
		
        // Each Position child is resolved by its oid attribute through the restore context and
        // cast to a ledger position.
        for (LNElement currentPosition : (List<LNElement>) (List) element.getChildren("Position")) {
            positionList.add((LedgerPosition)
                    XMLRestoreContext.getIdentifiableThrowRuntimeException(currentPosition, "oid"));
        }
		
		if (isLiabilitiesConsolidation()) {
			// When the attribute is absent the constructor's false default stays.
			if (XMLUtil.containsAttribute(element, "useDeferredTaxes")) {
				_ln_setField(this.USE_DEFERRED_TAXES_FIELD_INDEX,
				        XMLUtil.getBoolean(element, "useDeferredTaxes", false), txn);
			}
			// An older single balance element is split with the opposite sign mapping to the
			// difference details: negative master-account flag for the debit slot, positive for
			// the credit slot.
			if (element.getChild("deferredTaxesBalanceElement") != null) {
				_ln_setField(this.DEFERRED_TAXES_BALANCE_OR_DEBIT_FIELD_INDEX,
                        LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(element, "deferredTaxesBalanceElement",
                                "deferredTaxesBalanceAccount", BookingDataDetail.USE_NEGATIVE_FOR_MASTER_ACCOUNT), txn);
                _ln_setField(this.DEFERRED_TAXES_BALANCE_CREDIT_FIELD_INDEX,
                        LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(element, "deferredTaxesBalanceElement",
								"deferredTaxesBalanceAccount", BookingDataDetail.USE_POSITIVE_FOR_MASTER_ACCOUNT), txn);
			} else {
				_ln_setField(this.DEFERRED_TAXES_BALANCE_OR_DEBIT_FIELD_INDEX,
                        LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(element, "deferredTaxesBalanceElementOrDebit",
								"deferredTaxesBalanceAccount", BookingDataDetail.NO_LEGACY), txn);
                _ln_setField(this.DEFERRED_TAXES_BALANCE_CREDIT_FIELD_INDEX,
                        LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(element, "deferredTaxesBalanceElementCredit",
								"deferredTaxesBalanceAccount", BookingDataDetail.NO_LEGACY), txn);
			}
            _ln_setField(this.DEFERRED_TAXES_DELTA_FIELD_INDEX,
                    LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(element, "deferredTaxesDeltaElement",
							"deferredTaxesDeltaAccount", BookingDataDetail.USE_POSITIVE_FOR_MASTER_ACCOUNT), txn);
			// Without the attribute the tax rate slot keeps whatever the constructor left in it.
			if (XMLUtil.containsAttribute(element, "taxRateValue")) {
				_ln_setField(this.TAX_RATE_FIELD_INDEX, XMLUtil.getDouble(element, "taxRateValue"), txn);
			}
		}

		// A missing or empty list of Combination children means the newer layout, so
		// IndividualCombinations children are read, without the circle argument, and the method
		// returns with no fallback filling.
		List<?> combinations = element.getChildren("Combination");
		if (combinations == null || combinations.isEmpty()) {
			combinations = element.getChildren("IndividualCombinations");
			for (LNElement currentSubElement : (List<LNElement>) combinations) {
				this.combinationList.add(new ConsolidationConfigCombination(currentSubElement, getConsolidationMainType()));
			}
			return;
		}

		for (LNElement currentSubElement : (List<LNElement>) combinations) {
			ConsolidationConfigCombination currentCombination = new ConsolidationConfigCombination(currentSubElement,
					consolidationCircle, getConsolidationMainType());
			// In the older layout, -1 marks an unset limit or tax rate, which is then taken from
			// this configuration's defaults.
			if (currentCombination.getLimitValue() == -1) {
				currentCombination.setLimitValue(
				        (Long) _ln_getField(this.CRITICAL_VALUE_FIELD_INDEX, txn));
			}
            if (currentCombination.getTaxRateValue() == -1) {
                currentCombination.setTaxRateValue(
                        (Double) _ln_getField(this.TAX_RATE_FIELD_INDEX, txn));
            }
			// Empty templates are filled from a container of the default detail, so the
			// combination gets its own copy of the values rather than a shared detail.
			if(currentCombination.getTemplateDifferenceOrDebit().isEmpty()) {
				currentCombination.getTemplateDifferenceOrDebit().updateByContainer
                        (((ExtendedBookingDataDetail) _ln_getField(this.DEFAULT_DIFFERENCE_OR_DEBIT_FIELD_INDEX, txn)).createContainer());
			}
			if(currentCombination.getTemplateDifferenceCredit().isEmpty()) {
				currentCombination.getTemplateDifferenceCredit().updateByContainer
                        (((ExtendedBookingDataDetail) _ln_getField(this.DEFAULT_DIFFERENCE_CREDIT_FIELD_INDEX, txn)).createContainer());
			}
			this.combinationList.add(currentCombination);

		}
	}
	
	/**
	 * Writes only the newer layout: element names match the NO_LEGACY branches of restoreFromXML,
	 * combinations go out as IndividualCombinations, and the critical value as the stored long.
	 */
	@Override
	protected void fillXMLElement(LNElement element) {
        Transaction txn = Transaction.current();

		element.setAttribute("defaultCriticalValue",
                XMLUtil.toString(((Long) _ln_getField(this.CRITICAL_VALUE_FIELD_INDEX, txn)).longValue()));
		// Records the sub type so the element can be recognised as a partner account consolidation
		// when read back.
		element.setAttribute("newConsolidationSubType", ConsolidationSubType.PARTNER_ACCOUNT_CONSOLIDATION.toString());
		element.addChild(((ExtendedBookingDataDetail) _ln_getField(this.DEFAULT_DIFFERENCE_OR_DEBIT_FIELD_INDEX, txn)).getXMLElement("defaultDifferenceOrDebit"));
		// The credit detail is written for both main types, even though only liabilities read it
		// back.
		element.addChild(((ExtendedBookingDataDetail) _ln_getField(this.DEFAULT_DIFFERENCE_CREDIT_FIELD_INDEX, txn)).getXMLElement("defaultDifferenceCredit"));
		
        for (FinancialPosition currentPosition : this.positionList) {
            LNElement positionElement = new LNElement("Position");
            element.addChild(positionElement);
            positionElement.setAttribute("oid", XMLUtil.toString(currentPosition.getObjectID()));
        }
		
		for (ConsolidationConfigCombination combination : this.combinationList)
			element.addChild(combination.getXMLElement("IndividualCombinations"));

		// Deferred-tax data and the tax rate are written only for liabilities, matching what
		// restoreFromXML reads.
		if (isLiabilitiesConsolidation()) {
			element.setAttribute("taxRateValue", XMLUtil.toString(((Double) _ln_getField(this.TAX_RATE_FIELD_INDEX, txn)).doubleValue()));
			element.addChild(((ExtendedBookingDataDetail) _ln_getField(this.DEFERRED_TAXES_BALANCE_OR_DEBIT_FIELD_INDEX, txn)).getXMLElement("deferredTaxesBalanceElementOrDebit"));
			element.addChild(((ExtendedBookingDataDetail) _ln_getField(this.DEFERRED_TAXES_BALANCE_CREDIT_FIELD_INDEX, txn)).getXMLElement("deferredTaxesBalanceElementCredit"));
			element.addChild(((ExtendedBookingDataDetail) _ln_getField(this.DEFERRED_TAXES_DELTA_FIELD_INDEX, txn)).getXMLElement("deferredTaxesDeltaElement"));
			element.setAttribute("useDeferredTaxes", XMLUtil.toString(((Boolean) _ln_getField(this.USE_DEFERRED_TAXES_FIELD_INDEX, txn)).booleanValue()));
		}
	}

	/**
	 * Indices below ten go to the super class; 10 to 19 map to this class's backing fields in the
	 * order of the field index constants, and anything else throws.
	 */
	@Override
	public Object _ln_getFieldValue(int fieldIndex) {
		if (fieldIndex < 10) {
			return super._ln_getFieldValue(fieldIndex);
		}
		switch (fieldIndex - 10) {
		case 0:
			return positionList;
		case 1:
			return defaultCriticalValue;
		case 2:
			return defaultDifferenceOrDebit;
		case 3:
			return defaultDifferenceCredit;
		case 4:
			return useDeferredTaxes;
		case 5:
			return deferredTaxesBalanceOrDebit;
		case 6:
			return deferredTaxesBalanceCredit;
		case 7:
			return deferredTaxesDelta;
		case 8:
			return taxRateValue;
		case 9:
			return combinationList;
		default:
			throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	/**
	 * Writes a backing field by index for the persistence layer; the casts must match the values
	 * _ln_setField stores, for example a boxed Long at index 11.
	 */
	@Override
	public void _ln_setFieldValue(int fieldIndex, Object value) {
		if (fieldIndex < 10) {
			super._ln_setFieldValue(fieldIndex, value);
			return;
		}
		switch (fieldIndex - 10) {
		case 0:
			positionList = (PersistentList) value;
			break;
		case 1:
			defaultCriticalValue = (Long) value;
			break;
		case 2:
			defaultDifferenceOrDebit = (ExtendedBookingDataDetail) value;
			break;
		case 3:
			defaultDifferenceCredit = (ExtendedBookingDataDetail) value;
			break;
		case 4:
			useDeferredTaxes = (Boolean) value;
			break;
		case 5:
			deferredTaxesBalanceOrDebit = (ExtendedBookingDataDetail) value;
			break;
		case 6:
			deferredTaxesBalanceCredit = (ExtendedBookingDataDetail) value;
			break;
		case 7:
			deferredTaxesDelta = (ExtendedBookingDataDetail) value;
			break;
		case 8:
			taxRateValue = (Double) value;
			break;
		case 9:
			combinationList = (PersistentList) value;
			break;
		default:
			throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	/**
	 * Reports ten inherited plus ten own fields.
	 */
	@Override
	public int _ln_getFieldCount() {
		return 20;
	}

	/**
	 * The name reported for index 19 is individualCombinationList, which differs from the Java
	 * field combinationList.
	 */
	@Override
	public String _ln_getFieldName(int fieldIndex) {
		if (fieldIndex < 10) {
			return super._ln_getFieldName(fieldIndex);
		}
		switch (fieldIndex - 10) {
		case 0:
			return "positionList";
		case 1:
			return "defaultCriticalValue";
		case 2:
			return "defaultDifferenceOrDebit";
		case 3:
			return "defaultDifferenceCredit";
		case 4:
			return "useDeferredTaxes";
		case 5:
			return "deferredTaxesBalanceOrDebit";
		case 6:
			return "deferredTaxesBalanceCredit";
		case 7:
			return "deferredTaxesDelta";
		case 8:
			return "taxRateValue";
		case 9:
			return "individualCombinationList";
		default:
			throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	/**
	 * None of this class's fields is swapped.
	 */
	@Override
	public boolean _ln_isSwappedField(int fieldIndex) {
		if (fieldIndex < 10) {
			return super._ln_isSwappedField(fieldIndex);
		}
		switch (fieldIndex - 10) {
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
		case 8:
			return false;
		case 9:
			return false;
		default:
			throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	// persistent field values are read and written through the change manager of the transaction
	private Object _ln_getField(int index, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, index + 10, txn);
	}

	/**
	 * Adds the same offset of ten as _ln_getField, so both resolve a local constant such as
	 * TAX_RATE_FIELD_INDEX to global index 18.
	 */
	private void _ln_setField(int index, Object value, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + 10, value, txn);
	}

	/**
	 * Unlike _ln_getField, this offsets by the super class's reported field count rather than a
	 * fixed ten.
	 */
	private Object _ln_readSwapField(int index, Transaction txn) {
		return txn.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void _ln_writeSwapField(int index, Object value, Transaction txn) {
		txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	/**
	 * Persistence-layer constructors that leave field setup to the super class.
	 */
	public PartnerAccountConsolidationConfig(LogConstructorElement key) {super(key);}
	public PartnerAccountConsolidationConfig(InstanceConstructorElement ice){super(ice);}
}
