/*
 * Holds the editable state of one historical-rate business event: its period, a valuation level,
 * an optional transaction currency, an ordered list of detail rows and one rate per display
 * currency keyed by that currency's object ID. fillPanelDataMap exports the period, copies of the
 * details and rates, and the name into a string-keyed map. doUpdateBy reads the same keys back and
 * replaces details and rates wholesale, so edits made to that map reach the container only on that
 * call. Rates missing from the map read as 1.0 through getRate, and createRateEntryList turns the
 * map into serializable pairs.
 */
package com.calnolio.summa.shared.fi.fi_currency2.gui;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HistoricalRateBEDataContainer extends BusinessEventDataContainer {

    /**
     * Keys shared by fillPanelDataMap and doUpdateBy; the name entry uses the literal key "name"
     * rather than a constant.
     */
    public static final String
            PERIOD = "period",
            RATESMAP = "ratesMap",
            DETAILS = "details";

    /**
     * The oid of the HistoricalRateBE, this DataContainer belongs to.
     */
    private final long historicalRateBEOID;
    private Month period;
    private ValuationLevelTreeDataNode valuationLevelDelta;
    private TransactionCurrencyTreeDataNode transactionCurrency;

    private final List<Detail> detailList = new ArrayList<>();
    /**
     * Keyed by display currency object ID, so setting a rate for the same currency again
     * overwrites the earlier one.
     */
    private final Map<Long, Double> displayCurrencyOIDToRateMap = new HashMap<>();

    public HistoricalRateBEDataContainer(final long historicalRateBEOID) {
        this.historicalRateBEOID = historicalRateBEOID;
    }

    public ValuationLevelTreeDataNode getValuationLevelDelta() {
        return valuationLevelDelta;
    }

    public void setValuationLevelDelta(final ValuationLevelTreeDataNode valuationLevelDelta) {
        this.valuationLevelDelta = valuationLevelDelta;
    }

    @Nullable
    public TransactionCurrencyTreeDataNode getTransactionCurrency() {
        return transactionCurrency;
    }

    public void setTransactionCurrency(final TransactionCurrencyTreeDataNode transactionCurrency) {
        this.transactionCurrency = transactionCurrency;
    }

    /**
     * Inserts at the given position and shifts later rows back; ArrayList throws
     * IndexOutOfBoundsException for an index below 0 or above the current size, e.g. index 3 on a
     * list of two rows.
     */
    public void addDetail(final int index, final AccountTreeDataNode account, final FormattedNumber value,
          final TransactionTypeTreeDataNode transactionType, final IdentifiableView profitCenter,
          final LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem) {
        detailList.add(index, new Detail(account, value, transactionType, profitCenter, legalEntityPartnerItem));
    }

    public void addDetail(final AccountTreeDataNode account, final FormattedNumber value,
          final TransactionTypeTreeDataNode transactionType, final IdentifiableView profitCenter,
          final LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem) {
        detailList.add(new Detail(account, value, transactionType, profitCenter, legalEntityPartnerItem));
    }

    /**
     * Returns the live list, so callers that add or remove rows change the container directly.
     */
    public List<Detail> getDetailList() {
        return detailList;
    }

    public Month getPeriod() {
        return period;
    }

    @Override
    @NotNull
    public BusinessEventType getBusinessEventType() {
        return BusinessEventType.HISTORICAL_RATE_BE;
    }

    @Override
    public boolean validate(final UIContext uiContext) {
        // Accepts every state; no field is checked.
        return true;
    }

    public double getRate(final DisplayCurrencyTreeDataNode displayCurrencyTreeDataNode) {
        // The lookup goes by object ID only, so any node with the same ID finds the rate, whatever
        // its other fields.
        final Double d = displayCurrencyOIDToRateMap.get(displayCurrencyTreeDataNode.getObjectID());
        // A currency without an entry reads as 1.0; e.g. after setRate for ID 7 with 1.25, ID 7
        // gives 1.25 while ID 8 gives 1.0.
        if (d == null) {
            // no rate set for this display currency
            return 1.0;
        } else
            return d;
    }

    public void setPeriod(final Month period) {
        this.period = period;
    }

    public void setRate(final DisplayCurrencyTreeDataNode displayCurrencyTreeDataNode, final double rate) {
        displayCurrencyOIDToRateMap.put(displayCurrencyTreeDataNode.getObjectID(), rate);
    }

    public List<RateEntry> createRateEntryList() {
        final List<RateEntry> rateEntryList = new ArrayList<>();
        // The list follows HashMap iteration order, which is unspecified and not the order in
        // which rates were set; each call builds a new list of value pairs.
        for (final Map.Entry<Long, Double> oidToRateEntry: displayCurrencyOIDToRateMap.entrySet()) {
            rateEntryList.add(new RateEntry(oidToRateEntry.getKey(), oidToRateEntry.getValue()));
        }
        return rateEntryList;
    }

    public Map<Long, Double> getDisplayCurrencyOIDToRateMap() {
        // Live map, unlike the copy placed in the panel data map.
        return displayCurrencyOIDToRateMap;
    }

    public long getHistoricalRateBEOID() {
        return historicalRateBEOID;
    }

    @Override
    protected void doUpdateBy(final Map<String, Object> panelDataMap) {
        // Each entry is cast without checks; a missing period sets period to null, while a missing
        // name, rates or details entry ends in a NullPointerException after the earlier fields
        // were already replaced.
        period = (Month) panelDataMap.get(PERIOD);
        setName(((NameData) panelDataMap.get("name")).getGlobalName());
        replaceRates((Map<Long, Double>) panelDataMap.get(RATESMAP));
        final List<Detail> details = (List<Detail>) panelDataMap.get(DETAILS);
        // Clearing first makes the incoming list the complete row set; passing this container's
        // own detailList would empty it before the copy, which the copy made in fillPanelDataMap
        // avoids.
        detailList.clear();
        detailList.addAll(details);
    }

    @Override
    protected void fillPanelDataMap(final Map<String, Object> panelDataMap) {
        panelDataMap.put(PERIOD, getPeriod());
        // Copies keep the panel map apart from the container, so panel edits do not leak in before
        // doUpdateBy.
        panelDataMap.put(DETAILS, new ArrayList<>(getDetailList()));
        // LinkedHashMap keeps the iteration order the rates had at copy time.
        panelDataMap.put(RATESMAP, new LinkedHashMap<>(displayCurrencyOIDToRateMap));
        panelDataMap.put("name", getName());
    }

    private void replaceRates(final Map<Long, Double> ratesToBeReplaced) {
        // Clear-then-putAll makes the incoming map the complete rate set; currencies absent from
        // it lose their rate and fall back to 1.0 in getRate.
        displayCurrencyOIDToRateMap.clear();
        displayCurrencyOIDToRateMap.putAll(ratesToBeReplaced);
    }

    /**
     * Mutable, serializable row of the detail list: an account, an amount and the transaction
     * type, profit center and legal-entity partner item it belongs to.
     */
    public static class Detail implements Serializable {

        private AccountTreeDataNode account;
        private LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem;
        private TransactionTypeTreeDataNode transactionType;
        private IdentifiableView profitCenter;
        private FormattedNumber value;

        public Detail(final AccountTreeDataNode account, final FormattedNumber value,
                      final TransactionTypeTreeDataNode transactionType, final IdentifiableView profitCenter,
                      final LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem) {
            this.account = account;
            this.value = value;
            this.transactionType = transactionType;
            this.profitCenter = profitCenter;
            this.legalEntityPartnerItem = legalEntityPartnerItem;
        }

        public AccountTreeDataNode getAccount() {
            return account;
        }

        public FormattedNumber getValue() {
            return value;
        }

        public TransactionTypeTreeDataNode getTransactionType() {
            return transactionType;
        }

        public LegalEntityPartnerItemTreeDataNode getLegalEntityPartnerItem() {
            return legalEntityPartnerItem;
        }

        public IdentifiableView getProfitCenter() {
            return profitCenter;
        }

        public void setAccount(final AccountTreeDataNode account) {
            this.account = account;
        }

        public void setValue(final FormattedNumber value) {
            this.value = value;
        }

        public void setTransactionType(final TransactionTypeTreeDataNode transactionType) {
            this.transactionType = transactionType;
        }

        public void setProfitCenter(final IdentifiableView profitCenter) {
            this.profitCenter = profitCenter;
        }

        public void setLegalEntityPartnerItem(final LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem) {
            this.legalEntityPartnerItem = legalEntityPartnerItem;
        }
    }

    public static class RateEntry implements Serializable {

        private final long displayCurrencyOID;
        private final double rate;

        /**
         * Private, so entries are created only by createRateEntryList; once built, the pair cannot
         * change.
         */
        private RateEntry(final long displayCurrencyOID, final double rate) {
            this.displayCurrencyOID = displayCurrencyOID;
            this.rate = rate;
        }

        public long getDisplayCurrencyOID() {
            return displayCurrencyOID;
        }

        public double getRate() {
            return rate;
        }
    }
}
