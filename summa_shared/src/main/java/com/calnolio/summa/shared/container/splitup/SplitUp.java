/*
 * Implements SplitUpFacade purely by forwarding each call to one of two holders. Regular split-up
 * entries, their summary flags, the three start values, the start currency and the actual/planning
 * differences all go to the entry store. Currency difference entries go to the currency tracker.
 * Each flag or currency query therefore answers only for its own group. Both holders are created
 * with the object and never replaced, and as non-transient fields of a Serializable class they are
 * serialized along with it.
 */
package com.calnolio.summa.shared.container.splitup;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.container.splitup.entry.CurrencyDifferenceEntry;
import com.calnolio.summa.shared.container.splitup.entry.ExtendedSplitUpEntry;
import com.calnolio.summa.shared.container.splitup.entry.SplitUpEntry;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Delegates the default split up entries and the currency difference entries to separate holders.
 */
public final class SplitUp implements Serializable, SplitUpFacade {
    /**
     * Every default-entry and start-value call routes here, so getNumberOfEntries and
     * removeSplitUpEntry refer to this store only.
     */
    private final SplitUpEntryStore defaultEntries = new SplitUpEntryStore();
    /**
     * Only the five currency-difference methods use this tracker; hasAnyCurrencyDifferenceEntry
     * says nothing about default entries.
     */
    private final SplitUpCurrencyTracker currencyDifferenceEntries = new SplitUpCurrencyTracker();

    @Override
    public DisplayCurrencyTreeDataNode getDisplayCurrencyOfUniqueTransactionCurrencyForDifferenceEntries() {
        return currencyDifferenceEntries.getTransactionCurrency();
    }

    @Override
    public boolean containsAtLeastTwoCurrencyDifferenceEntriesWithDifferentTransactionCurrencies() {
        return currencyDifferenceEntries.isMultipleCurrencies();
    }

    @Override
    public List<CurrencyDifferenceEntry> getCurrencyDifferenceEntries() {
        return currencyDifferenceEntries.getEntries();
    }

    @Override
    public void addCurrencyDifferenceEntry(CurrencyDifferenceEntry entry) {
        currencyDifferenceEntries.addEntry(entry);
    }

    @Override
    public boolean hasAnyCurrencyDifferenceEntry() {
        return currencyDifferenceEntries.hasEntries();
    }

    @Override
    public DisplayCurrencyTreeDataNode getDisplayCurrencyOfUniqueTransactionCurrencyForDefaultEntries() {
        return defaultEntries.getTransactionCurrency();
    }

    /**
     * The two multi-currency queries read different store flags: this one reads the
     * multiple-currency-entries flag, while the next one reads the multiple-currencies flag.
     */
    @Override
    public boolean containsAtLeastOneEntryWithMultipleCurrencies() {
        return defaultEntries.hasMultipleCurrencyEntriesFlag();
    }

    @Override
    public boolean containsAtLeastTwoEntriesWithDifferentTransactionCurrencies() {
        return defaultEntries.hasMultipleCurrenciesFlag();
    }

    @Override
    public boolean containsAtLeastOneEntryWithUserDefinedComment() {
        return defaultEntries.hasBookingTextFlag();
    }

    @Override
    public boolean containsAtLeastOneEntryWithBlockInformation() {
        return defaultEntries.hasBlockNameFlag();
    }

    @Override
    public void addSplitUpEntry(SplitUpEntryParameter entryParam,
            DisplayCurrencyTreeDataNode accountDisplayCurrency) {
        defaultEntries.addEntryFromParameter(entryParam, accountDisplayCurrency);
    }

    @Override
    public boolean removeSplitUpEntry(SplitUpEntry splitUpEntry) {
        return defaultEntries.removeEntry(splitUpEntry);
    }

    @Override
    public boolean containsAtLeastOneEntryWithUserDefinedTransactionType() {
        return defaultEntries.hasOtherTransactionTypeFlag();

    }

    @Override
    public boolean containsAtLeastOneEntryWithUserDefinedLegalEntityPartner() {
        return defaultEntries.hasOtherLegalEntityPartnerFlag();
    }


    @Override
    public int getNumberOfEntries() {
        return defaultEntries.getEntryCount();
    }

    @Override
    public List<SplitUpEntry> getSortedEntries(TreeDataModel treeDataModel) {
        return defaultEntries.sortEntries(treeDataModel);
    }

    @Override
    public List<SplitUpEntry> getUnmodifiableEntries() {
        return defaultEntries.getEntries();
    }

    /**
     * The iterator comes from the store's getFinancialValueHolders, the same kind of value that
     * SplitUpEntryParameter carries as financialValueHolder.
     */
    @Override
    public Iterator<IdentifiableView> getProfitCentersOfEntriesIterator() {
        return defaultEntries.getFinancialValueHolders();
    }

    @Override
    public void calculateCorrespondingBEs(Collection<ExtendedSplitUpEntry> correspondingAmounts,
            DisplayCurrencyTreeDataNode accountValueHolderDisplayCurrency) {
        defaultEntries.addEntries(correspondingAmounts, accountValueHolderDisplayCurrency);
    }

    /**
     * @return a mapping: {@link DisplayCurrencyTreeDataNode} -> {@link com.calnolio.summa.shared.container.splitup.SplitUpStartValuesHandler.ActualPlanningDifferenceValueHolder}
     */
    @Override
    public Map<DisplayCurrencyTreeDataNode, SplitUpStartValuesHandler.ActualPlanningDifferenceValueHolder> getActualPlanningDifferences() {
        // Returns the store's map as is, keyed by display currency.
        return defaultEntries.getStartValueDifferences();
    }

    @Override
    public void addActualPlanningDifferenceFor(DisplayCurrencyTreeDataNode displayCurrencyOfTransactionCurrency,
            DisplayCurrencyTreeDataNode transactionDisplayCurrency,
            SplitUpStartValuesHandler.ActualPlanningDifferenceValueHolder actualPlanningDifference) {
        defaultEntries.addStartValueDifference(displayCurrencyOfTransactionCurrency, transactionDisplayCurrency, actualPlanningDifference);
    }

    /**
     * The three start values map to differently named store fields. The not-currency-unit-type
     * value maps to actualValue, the display-currency value to planningValue, and the
     * display-currency-of-transaction-currency value to differenceValue. Each getter reads the
     * field its setter writes.
     */
    @Override
    public long getSplitUpNotCurrencyUnitTypeStartValue() {
        return defaultEntries.getActualValue();
    }

    @Override
    public void setSplitUpNotCurrencyUnitTypeStartValue(long splitUpNotCurrencyUnitTypeStartValue) {
        defaultEntries.setActualValue(splitUpNotCurrencyUnitTypeStartValue);
    }

    @Override
    public long getSplitUpDisplayCurrencyStartValue() {
        return defaultEntries.getPlanningValue();
    }

    @Override
    public void setDisplayCurrencyStartValue(long displayCurrencyStartValue) {
        defaultEntries.setPlanningValue(displayCurrencyStartValue);
    }

    @Override
    public long getSplitUpDisplayCurrencyOfTransactionCurrencyStartValue() {
        return defaultEntries.getDifferenceValue();
    }

    @Override
    public void setSplitUpDisplayCurrencyOfTransactionCurrencyStartValue(
            long splitUpDisplayCurrencyOfTransactionCurrencyStartValue) {
        defaultEntries.setDifferenceValue(splitUpDisplayCurrencyOfTransactionCurrencyStartValue);
    }

    /**
     * The setter passes the currency to the store's addStartValue, and the getter below asks the
     * store's getStartCurrency.
     */
    @Override
    public void setDcOfTcStartValueDisplayCurrency(DisplayCurrencyTreeDataNode dcOfTcStartValueDisplayCurrency) {
        defaultEntries.addStartValue(dcOfTcStartValueDisplayCurrency);
    }

    @Override
    public DisplayCurrencyTreeDataNode getDcOfTcStartValueDisplayCurrency() {
        return defaultEntries.getStartCurrency();
    }

}
