/*
 * Builds, for one consolidation context, the containers of values that flow between pairs of
 * consolidatables. calculateConsolidationRelationContainer first walks the consolidation circle
 * into the nested update context. The context records each member unit and the partner items it
 * owns. Subclasses then load config data and, optionally, existing business-event data, and clear
 * the old relations. The ledger position tree is walked once per position; for each bookable
 * account, stored values are read per unit, partner item and period. Non-zero values go to the
 * context, which fans them out to every other unit owning that partner item and accumulates them
 * in one container per ordered unit pair.
 */
package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.lisa.time.Period;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.accountvalue.database.BookedDimensionsUsage;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenterReference;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.ConsolidationRelationContainer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Support class for calculating the consolidation relation containers between consolidatables
 */
public abstract class AbstractConsolidationUpdateSupport {
    
    /**
     * Constructor
     */
    protected AbstractConsolidationUpdateSupport() {
    }
    
    /**
     * Calculates the values to flow between the consolidatables.
     */
    protected void calculateConsolidationRelationContainer(boolean updateBEData) {
        
        // Must run first: it fills the unit and partner-item maps that getUnits and
        // getPartnerItems later return, so propagation would otherwise have nothing to iterate.
        // Top-level members are registered with false, and sub-circle members at any depth with
        // true.
        processCircle(getUpdateContext().getConsolidationCircle(), false);
        
        obtainConfigData();
        
        if (updateBEData) {
            obtainExistingBEData();
        }
        
        //clears the relation-containers
        clearBEDataContainerRelations();
        
        // Shared across the whole walk, so a position reachable from several parents, or listed
        // both in getPositionList and as a child, is processed only once.
        final Set<LedgerPosition> visitedPositionSet = new HashSet<>();
        
        //for each position the real values flowing between entities
        for (LedgerPosition aContext : getPositionList()) {
            processPosition(aContext, visitedPositionSet);
        }
        
        
    }
    
    /**
     * Obtains context specific config data required to perform the calculation
     */
    protected abstract void obtainConfigData();
    
    /**
     * Collects existing business event relation objects required to perform the calculation
     */
    protected abstract void obtainExistingBEData();
    
    /**
     * Clear the existing business event relation container
     */
    protected abstract void clearBEDataContainerRelations();
    
    /**
     * Obtain the update context
     */
    protected abstract AbstractUpdateContext getUpdateContext();
    
    /**
     * Obtain the list of relevant ledger positions
     */
    protected abstract List<LedgerPosition> getPositionList();
    
    private void processPosition(final LedgerPosition ledgerPosition, final Set<LedgerPosition> visitedPositionSet) {
        // Set.add returns false for a position already present, which also stops the recursion if
        // the child graph loops back.
        if(!visitedPositionSet.add(ledgerPosition)){
            //already processed
            return;
        }

        // Only bookable accounts are propagated; other account types are skipped.
        ledgerPosition.getAccounts().forEach(account -> {
            if (account instanceof BookableAccount) {
                propagateAccountValues((BookableAccount) account);
            }
        });
        // Recurses depth-first into child positions; children of other types are ignored.
        ledgerPosition.getChildren().forEach(child->{
            if(child instanceof LedgerPosition){
                processPosition((LedgerPosition) child,visitedPositionSet);
            }
            //not a ledger position - difficult to decide what to do here
        });
    }
    
    
    private void propagateAccountValues(final BookableAccount bookableAccount) {
        final BookedDimensionsUsage bookedDimensionUsage = LNValueStorage.current().getBookedDimensionUsage();
        final TimeLevel timelevel = getUpdateContext().getTimeLevel();
        final LedgerSaldoSwitchHandler saldoSwitchHandler = LedgerSaldoSwitchHandler.getInstance();
        final boolean isSaldoSwitchAccount = saldoSwitchHandler.isAccountSaldoSwitchAccount(bookableAccount);
        final Set<LegalEntityPartnerItem> partnerItems = getUpdateContext().getPartnerItems();
        // One parameter holder is reused for every key: the fixed fields are set here, and the
        // consolidatable and partner item are overwritten in the loops below, so each key is built
        // from whatever the holder holds at that moment.
        AccountValueKey.ParameterHolder keyParams = new AccountValueKey.ParameterHolder();
        final AbstractUpdateContext updateContext = getUpdateContext();
        keyParams.setValueHolderOID(bookableAccount.getObjectID());
        keyParams.setTimeLevelOID(updateContext.getTimeLevel().getObjectID());
        keyParams.setValuationLevelOID(updateContext.getValuationLevel().getObjectID());
        keyParams.setTransactionTypeOIDs(new long[]{-9999});
        keyParams.setDisplayCurrencyOID(updateContext.getDisplayCurrency().getObjectID());
        keyParams.setTransactionCurrencyOID(1355L);
        
        //iterate over all consolidatables (used together with the account)
        for(FinancialConsolidatable curConsolidatable:getUpdateContext().getUnits()){
            final FinancialValueHolder caller;
            // For a profit center reference, booked partner items are looked up on its target,
            // while the key below still uses the reference's own value holder OID.
            if(curConsolidatable instanceof ProfitCenterReference) {
                caller = ((ProfitCenterReference) curConsolidatable).getTarget();
            } else {
                caller = curConsolidatable;
            }
            
            Set<LegalEntityPartnerItem> partnerItemSet = new HashSet<>(bookedDimensionUsage.getBookedLegalEntityPartnerItemsInFinancialValueHolderHierarchy(caller, bookableAccount,timelevel));
            // For a saldo switch account, partner items booked on the opposite account for this
            // holder alone (not its hierarchy) are added too; the set merges duplicates.
            if(isSaldoSwitchAccount){
                partnerItemSet.addAll(bookedDimensionUsage.getBookedLegalEntityPartnerItemsForFinancialValueHolderOnly(caller, saldoSwitchHandler.getOppositeSaldoSwitchAccount(bookableAccount),timelevel));
            }
            
            keyParams.setConsolidatableOID(curConsolidatable.getFinancialValueHolderOID());
            
            //iterate over all dimension values used with this consolidatable and account
            for(LegalEntityPartnerItem curDimensionValue:partnerItemSet){
                // Only items owned by some registered unit can produce a relation, since
                // addRelationValue fans out over the units owning the item.
                if (!partnerItems.contains(curDimensionValue)) {
                    //partner item is not relevant for us
                    continue;
                }
                keyParams.setLegalEntityPartnerValueProviderOID(curDimensionValue.getObjectID());
                addValueForItem(bookableAccount, curDimensionValue, curConsolidatable, keyParams);
            }
        }
    
    
    }
    
    private void addValueForItem(final BookableAccount bookableAccount, final LegalEntityPartnerItem curDimensionValue, final FinancialConsolidatable curConsolidatable, final AccountValueKey.ParameterHolder keyParams) {
        // Skips a partner item the unit owns itself; this also guarantees that the units later
        // paired with it under this item differ from it, which isRelationRequired insists on.
        if(curConsolidatable.getLegalEntityPartnerSupport().getLegalEntityPartnerItemSet().contains(curDimensionValue)) {
            //don't take care of relations between any consolidatable and the consolidatable itself
            return;
        }
        
        // The key is built from the holder as the caller has just set it; the value array is
        // fetched once and then read for each period.
        final AccountValueKey key = AccountValueKey.create(keyParams);
        final ValueArray valueArray = AccountValueAccessBridge.getValue(key);
        for(Period curPeriod:getUpdateContext().getPeriods()){
            final long acctValue = valueArray.getValue(curPeriod,getUpdateContext().getFlags());
            // Zero values are dropped, so no relation container is created for a pair that would
            // only hold zeros.
            if(acctValue != 0) {
                //add relation values to all consolidatables registered for the partner item
                getUpdateContext().addRelationValue(curConsolidatable,curDimensionValue,bookableAccount,curPeriod,acctValue);
            }
        }
    }
    
    
    private void processCircle(final ConsolidationCircle aCircle, final boolean isTransitive) {
        // Members of a circle are registered before its sub-circles, so a unit appearing at
        // several levels gets its index from the first circle reached in this
        // parent-before-children walk.
        for (ConsolidationCircleMember lCircleMember : aCircle.getConsolidationCircleMemberList()) {
            getUpdateContext().registerMember(lCircleMember, isTransitive);
        }
        
        for (ConsolidationCircle child : aCircle.getSubCircles()) {
            // Every sub-circle, at any depth, is registered with true.
            processCircle(child, true);
        }
    }

    /**
     *  AbstractUpdateContext that holds the relevant data of a context and the updated data to be stored into the
     *  persistent
     */
    public static abstract class AbstractUpdateContext {
        private final ConsolidationAccountingArea accountingArea;
        private final Period[] periods;
        private final TimeLevel timeLevel;
        private final ValuationLevel valuationLevel;
        private final DisplayCurrency displayCurrency;
        /**
         * Passed unchanged to ValueArray.getValue for each period.
         */
        private final byte flags;

        /**
         * Next index handed to a unit on its first registration; indices run 0, 1, 2 in first-seen
         * order and are returned by indexOf.
         */
        private int nextIndex = 0;
        /**
         * Holds a flag, quote and index for each registered unit; its key set is the unit set
         * iterated during propagation.
         */
        private final Map<FinancialConsolidatable, ConsolidationUnitData> unitDataMap = new HashMap<>();
        /**
         * Reverse index from each partner item to the units owning it; its key set is the filter
         * of relevant partner items.
         */
        private final Map<LegalEntityPartnerItem, Set<FinancialConsolidatable>> partnerItemUnits = new HashMap<>();
        /**
         * One container per ordered (from, to) pair, created lazily on the first non-zero value.
         */
        private final Map<RelationKey, ConsolidationRelationContainer> relationContainers = new HashMap<>();
        private final ConsolidationCircleSupport circleSupport;

        /**
         * Mutable probe key, re-initialised for every lookup so lookups allocate no new key; it is
         * never itself stored in the map.
         */
        private final RelationKey lookupKey = new RelationKey(null,null);

        //called by subclasses
        protected AbstractUpdateContext(final Period[] periods, final TimeLevel timeLevel, final ValuationLevel valuationLevel, final DisplayCurrency displayCurrency, byte flags, @NotNull final ConsolidationAccountingArea accountingArea) {
            // Copies the array so later changes to the caller's array do not alter the periods
            // read here.
            this.periods = Arrays.copyOf(periods, periods.length);
            this.timeLevel = timeLevel;
            this.displayCurrency = displayCurrency;
            this.flags = flags;
            this.valuationLevel = valuationLevel;
            this.accountingArea = accountingArea;

            final ConsolidationCircle circle = accountingArea.getConsolidationCircle();
            // A context cannot be built without a circle, because circleSupport is built from it.
            if(circle==null) throw new IllegalStateException("snh: consolidation circle is null");
            this.circleSupport = new ConsolidationCircleSupport(circle);
        }

        public int indexOf(final FinancialConsolidatable target) {
            // Throws NullPointerException for a unit that was never registered, since the map
            // lookup yields null.
            return unitDataMap.get(target).index;
        }

        private Set<FinancialConsolidatable> getUnits() {
            return unitDataMap.keySet();
        }

        private void registerPartnerItems(final FinancialConsolidatable unit) {
            for(LegalEntityPartnerItem partnerItem:unit.getLegalEntityPartnerSupport().getLegalEntityPartnerItemSet()) {
                // A unit owning several items is added under each; a unit registered twice appears
                // once per item because the values are sets.
                partnerItemUnits.computeIfAbsent(partnerItem, (x)->new HashSet<>()).add(unit);
            }
        }

        private Set<LegalEntityPartnerItem> getPartnerItems() {
            return partnerItemUnits.keySet();
        }

        private ConsolidationRelationContainer getOrCreateRelationContainer(final FinancialConsolidatable fromUnit, final FinancialConsolidatable toUnit) {
            lookupKey.init(fromUnit, toUnit);
            ConsolidationRelationContainer ret = relationContainers.get(lookupKey);
            if(ret!=null) return ret;
            ret = new ConsolidationRelationContainer(fromUnit.createIdentifiableView(),toUnit.createIdentifiableView());
            // Stores a clone rather than lookupKey, because lookupKey is re-initialised on the
            // next call and would otherwise alter a key already in the map.
            relationContainers.put(lookupKey.createClone(), ret);
            return ret;
        }

        protected ConsolidationRelationContainer getConsolidationRelationContainer(final RelationKey key) {
            return relationContainers.get(key);
        }

        protected Set<RelationKey> getAllRelationKeys() {
            return relationContainers.keySet();
        }

        private void registerMember(final ConsolidationCircleMember member, final boolean isTransitive) {
            final FinancialConsolidatable consolidatable = member.getFinancialConsolidatable();
            final ConsolidationUnitData data = unitDataMap.get(consolidatable);
            if(data==null){
                // The stored flag is the isTransitive argument, and later registrations are merged
                // by update. Example: registered at top level with quote 1.0 (false), then in a
                // sub-circle with 0.6 (true), the unit ends with quote 0.6, flag false, and keeps
                // its first index.
                unitDataMap.put(consolidatable,new ConsolidationUnitData(isTransitive, member.getQuote(),nextIndex++));
            }else{
                data.update(member.getQuote(),isTransitive);
            }
            // Partner items are registered again on every membership; duplicates collapse in the
            // sets.
            registerPartnerItems(consolidatable);
        }

        private boolean isRelationRequired(final FinancialConsolidatable unit1, final FinancialConsolidatable unit2){
            // Pairing a unit with itself is an invalid state; the early return in addValueForItem
            // keeps the propagation path from reaching it.
            if(Util.equals(unit1,unit2)) throw new IllegalStateException("snh");
            final boolean isDirect1 = unitDataMap.get(unit1).isDirect;
            final boolean isDirect2 = unitDataMap.get(unit2).isDirect;
            // A relation is needed when either unit's stored flag is false. Only when both are
            // true does the result depend on circleSupport: units on the same sub-circle path get
            // none.
            if(!isDirect1 || !isDirect2) return true;
            return !circleSupport.inSameSubCirclePath(unit1,unit2);
        }

        private ConsolidationCircle getConsolidationCircle() {
            return accountingArea.getConsolidationCircle();
        }

        private void addRelationValue(final FinancialConsolidatable unit1,
                                        final LegalEntityPartnerItem lepi,
                                        final BookableAccount account,
                                        final Period period,
                                        final long value){
            // Each non-zero value is added once for every other unit owning the partner item, into
            // the container directed from unit1 to that unit. The get never yields null on the
            // propagation path, because only items that are keys of this map reach it.
            for(FinancialConsolidatable unit2:partnerItemUnits.get(lepi)){//other units registered to that partner item
                if(!isRelationRequired(unit1,unit2)) continue;
                getOrCreateRelationContainer(unit1,unit2).addValue(account.createIdentifiableView(),lepi.createIdentifiableView(),period,value);
            }
        }

        public double getQuote(final FinancialConsolidatable consolidatable) {
            // Minimum of the quotes from all registrations of the unit; throws
            // NullPointerException for an unregistered unit.
            return unitDataMap.get(consolidatable).quote;
        }

        private Period[] getPeriods() {
            return periods;
        }

        private TimeLevel getTimeLevel() {
            return timeLevel;
        }

        private ValuationLevel getValuationLevel() {
            return valuationLevel;
        }

        private byte getFlags() {
            return flags;
        }

        public DisplayCurrency getDisplayCurrency(){
            return displayCurrency;
        }

        private static class ConsolidationUnitData {
            private boolean isDirect;
            private double quote;
            private int index;

            private ConsolidationUnitData(final boolean isDirect, final double quote,final int index) {
                this.isDirect = isDirect;
                this.quote = quote;
                this.index = index;
            }

            /**
             * updates a existing entry
             */
            public void update(final double quote,final boolean isDirect) {
                // Keeps the smallest quote and ANDs the flag, so the order of registrations does
                // not change either value.
                this.quote = Math.min(this.quote, quote);
                this.isDirect = this.isDirect && isDirect;
            }
        }
    }
    
}
