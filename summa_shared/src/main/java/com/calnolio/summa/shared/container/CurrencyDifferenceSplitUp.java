/*
 * Collects currency-difference results for one consolidatable, time level, valuation level and
 * period as a tree of nested objects that callers build. Callers register a Currency per company
 * with addCurrency, open one AVABRequest per profit center with addRequest, and record each
 * account's difference on that request with addResponse. The inner request and item classes read
 * the time level, valuation level, cumulation flag and type from the enclosing instance, so they
 * share its state instead of copying it. createItemList then flattens all items across requests
 * into one sorted list.
 */
package com.calnolio.summa.shared.container;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.shared.ValueArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CurrencyDifferenceSplitUp implements Serializable {

    private IdentifiableView consolidatable;
    private IdentifiableView timeLevel;
    private IdentifiableView valuationLevel;
    private Period period;
    private byte type;
    private boolean showValuationLevelCumulated;
    
    /**
     * Keyed by the view passed to addCurrency; a second call with the same key replaces the
     * earlier Currency.
     */
    private Map<IdentifiableView, Currency> currencies = new HashMap<IdentifiableView, Currency>();
    private List<AVABRequest> requests = new ArrayList<AVABRequest>();

    public CurrencyDifferenceSplitUp(IdentifiableView consolidatable, IdentifiableView timeLevel, IdentifiableView valuationLevel, Period period, byte type, boolean showValuationLevelCumulated) {
        this.consolidatable = consolidatable;
        this.timeLevel = timeLevel;
        this.valuationLevel = valuationLevel;
        this.period = period;
        this.type = type;
        this.showValuationLevelCumulated = showValuationLevelCumulated;
    }

    public IdentifiableView getConsolidatable() {
        return consolidatable;
    }

    public IdentifiableView getTimeLevel() {
        return timeLevel;
    }

    public IdentifiableView getValuationLevel() {
		return valuationLevel;
	}

    public Period getPeriod() {
		return period;
	}

    public boolean isShowValuationLevelCumulated() {
		return showValuationLevelCumulated;
	}

    /**
     * Returns the type byte given to the constructor; AVABRequest.getGiveType reads the same
     * field.
     */
    public byte getGetType() {
        return type;
    }

    public Currency getCurrency(IdentifiableView company) {
        return currencies.get(company);
    }
    
    public Currency addCurrency(IdentifiableView company, IdentifiableView view, int decimalPlaces) {
        Currency currency = new Currency(view, decimalPlaces);
        currencies.put(company, currency);
        
        return currency;
    }

    public void addRequest(IdentifiableView profitCenter) {
        AVABRequest request = new AVABRequest(profitCenter);
        requests.add(request);
    }

    /**
     * Returns the live list, so changes made through it change what createItemList sees.
     */
    public List getRequestList() {
        return requests;
    }

    /**
     * Builds a new list on each call: the items of every request in the order the requests were
     * added, then sorted by Item.compareTo, so items of different profit centers interleave by
     * account type mnemonic. With no requests or no responses the result is an empty list.
     */
    public List createItemList() {
        List items = new ArrayList();
        
        for (AVABRequest request : requests) {
            items.addAll(request.getItemList());
        }
        
        Collections.sort(items);
        
        return items;
    }

    /**
     * Non-static, so each request is tied to the CurrencyDifferenceSplitUp that created it, and
     * its OID getters follow that container's time and valuation levels.
     */
    public class AVABRequest implements Serializable {
        private IdentifiableView profitCenter;
        private List<Item> items = new ArrayList<Item>();

        public AVABRequest(IdentifiableView profitCenter) {
            this.profitCenter = profitCenter;
        }

        public void addResponse(IdentifiableView account, String accountTypeMnemonic, ValueArray difference) {
            items.add(new Item(account, accountTypeMnemonic, difference));
        }

        public List<Item> getItemList() {
            return items;
        }

        /**
         * Throws NullPointerException if the container was built with a null time level; the
         * valuation level getter below behaves the same.
         */
        public long getTimeLevelOID() {
            return CurrencyDifferenceSplitUp.this.getTimeLevel().getObjectID();
        }
        
        public long getValuationLevelOID() {
            return CurrencyDifferenceSplitUp.this.getValuationLevel().getObjectID();
        }

        public boolean isShowValuationLevelCumulated() {
            return CurrencyDifferenceSplitUp.this.isShowValuationLevelCumulated();
        }

        public byte getGiveType() {
            return CurrencyDifferenceSplitUp.this.type;
        }

        public IdentifiableView getProfitCenter() {
            return profitCenter;
        }

        /**
         * Also non-static: an item reaches its profit center through its request and its currency
         * through the outer container.
         */
        public class Item implements Serializable, Comparable<Item> {
            private IdentifiableView account;
            private String accountTypeMnemonic;
            private ValueArray difference;

            public Item(IdentifiableView account, String accountTypeMnemonic, ValueArray difference) {
                this.account = account;
                this.accountTypeMnemonic = accountTypeMnemonic;
                this.difference = difference;
            }

            /**
             * Sorts by account type mnemonic first, then by profit center name, then by account name.
             */
            @Override
            public int compareTo(@NotNull Item o) {
                // Example: items with mnemonics "A" and "B" are ordered by mnemonic alone; with
                // equal mnemonics the profit center names decide, and only then the account names.
                int d = getAccountTypeMnemonic().compareTo(o.getAccountTypeMnemonic());
                if (d != 0)
                    return d;

                d = getProfitCenter().getName().compareTo(o.getProfitCenter().getName());
                if (d != 0)
                    return d;
                
                d = account.getName().compareTo(o.account.getName());
                if (d != 0)
                    return d;

                return d;
            }

            @Override
            public boolean equals(@Nullable Object o) {
                if (this == o) return true;
                if (o == null) return false;
                if (getClass() != o.getClass()) return false;
                Item item = (Item) o;
                // Compares the same three keys as compareTo and ignores the difference values, so
                // two items for the same mnemonic, profit center and account are equal even when
                // their amounts differ.
                return Objects.equals(getAccountTypeMnemonic(), item.getAccountTypeMnemonic()) &&
                        Objects.equals(getProfitCenter().getName(), item.getProfitCenter().getName()) &&
                        Objects.equals(account.getName(), item.account.getName());
            }

            @Override
            public int hashCode() {
                // Hashes the same keys that equals compares, so equal items share a hash code.
                return Objects.hash(getAccountTypeMnemonic(), getProfitCenter().getName(), account.getName());
            }

            public IdentifiableView getProfitCenter() {
                return AVABRequest.this.profitCenter;
            }

            public IdentifiableView getAccount() {
                return account;
            }

            public String getAccountTypeMnemonic() {
                return accountTypeMnemonic;
            }

            public ValueArray getDifference() {
                return difference;
            }

            /**
             * Looks up by the request's profit center, so a currency is found only if addCurrency
             * was called with that same view as the company key; otherwise the result is null.
             */
            public Currency getCurrency() {
                return CurrencyDifferenceSplitUp.this.getCurrency(getProfitCenter());
            }

        }
    }

    public static class Currency implements Serializable {
        private IdentifiableView currencyView;
        private int decimalPlaces;
        /**
         * For each month, index 0 holds the end rate and index 1 the average rate; addRate for a
         * month already present replaces both.
         */
        private Map<Month, double[]> rates = new HashMap<Month, double[]>();  

        public Currency(IdentifiableView currencyView, int decimalPlaces) {
            this.currencyView = currencyView;
            this.decimalPlaces = decimalPlaces;
        }

        public void addRate(Month month, double endRate, double averageRate) {
            rates.put(month, new double[] {endRate, averageRate});
        }

        /**
         * Throws NullPointerException when no rate was added for the month, because the map lookup
         * yields null; getAverageRate behaves the same.
         */
        public double getEndRate(Month month) {
            return rates.get(month)[0];
        }

        public double getAverageRate(Month month) {
            return rates.get(month)[1];
        }

        public FormattedNumber getDifference(long endBalance, int avab) {            
            return new FormattedNumber(endBalance, avab, false);
        }

        @Override
        public String toString() {
            // Throws NullPointerException if the currency view is null.
            return currencyView.toString();
        }
    }

}
