/*
 * Contract for a split-up's entry bookkeeping, which SplitUp implements by delegation. Callers add
 * regular entries one at a time as SplitUpEntryParameter objects with a display currency, or in
 * batches through calculateCorrespondingBEs. Currency difference entries are added separately.
 * Callers then query per-group flags, counts, sorted or unmodifiable entry lists, and each group's
 * display currency. Start values and the actual/planning differences keyed by display currency are
 * stored and read through paired setters and getters.
 */
package com.calnolio.summa.shared.container.splitup;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.container.splitup.entry.CurrencyDifferenceEntry;
import com.calnolio.summa.shared.container.splitup.entry.ExtendedSplitUpEntry;
import com.calnolio.summa.shared.container.splitup.entry.SplitUpEntry;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface SplitUpFacade {
    DisplayCurrencyTreeDataNode getDisplayCurrencyOfUniqueTransactionCurrencyForDifferenceEntries();

    boolean containsAtLeastTwoCurrencyDifferenceEntriesWithDifferentTransactionCurrencies();

    List<CurrencyDifferenceEntry> getCurrencyDifferenceEntries();

    void addCurrencyDifferenceEntry(CurrencyDifferenceEntry differenceEntry);

    boolean hasAnyCurrencyDifferenceEntry();

    /**
     * In SplitUp, this query and the difference-entry variant above are answered by different
     * holders.
     */
    DisplayCurrencyTreeDataNode getDisplayCurrencyOfUniqueTransactionCurrencyForDefaultEntries();

    void addSplitUpEntry(SplitUpEntryParameter entryParameter, DisplayCurrencyTreeDataNode currency);

    boolean removeSplitUpEntry(SplitUpEntry splitUpEntry);

    boolean containsAtLeastOneEntryWithUserDefinedTransactionType();

    boolean containsAtLeastOneEntryWithUserDefinedLegalEntityPartner();

    boolean containsAtLeastOneEntryWithMultipleCurrencies();

    boolean containsAtLeastTwoEntriesWithDifferentTransactionCurrencies();

    boolean containsAtLeastOneEntryWithBlockInformation();

    boolean containsAtLeastOneEntryWithUserDefinedComment();

    int getNumberOfEntries();

    List<SplitUpEntry> getSortedEntries(TreeDataModel treeDataModel);

    List<SplitUpEntry> getUnmodifiableEntries();

    Iterator<IdentifiableView> getProfitCentersOfEntriesIterator();

    /**
     * In SplitUp, this adds the whole collection to the default entries in one call.
     */
    void calculateCorrespondingBEs(Collection<ExtendedSplitUpEntry> correspondingEntries, DisplayCurrencyTreeDataNode displayCurrency);

    Map<DisplayCurrencyTreeDataNode, SplitUpStartValuesHandler.ActualPlanningDifferenceValueHolder> getActualPlanningDifferences();

    void addActualPlanningDifferenceFor(DisplayCurrencyTreeDataNode displayCurrency, DisplayCurrencyTreeDataNode transactionCurrency, SplitUpStartValuesHandler.ActualPlanningDifferenceValueHolder sums);

    long getSplitUpNotCurrencyUnitTypeStartValue();

    void setSplitUpNotCurrencyUnitTypeStartValue(long startValue);

    long getSplitUpDisplayCurrencyStartValue();

    void setDisplayCurrencyStartValue(long startValue);

    long getSplitUpDisplayCurrencyOfTransactionCurrencyStartValue();

    void setSplitUpDisplayCurrencyOfTransactionCurrencyStartValue(long startValue);

    /**
     * Despite the set prefix, SplitUp implements this by calling its store's addStartValue.
     */
    void setDcOfTcStartValueDisplayCurrency(DisplayCurrencyTreeDataNode displayCurrency);

    DisplayCurrencyTreeDataNode getDcOfTcStartValueDisplayCurrency();
}
