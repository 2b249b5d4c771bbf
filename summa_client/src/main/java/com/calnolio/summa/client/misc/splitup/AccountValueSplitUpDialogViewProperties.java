/*
 * Holds the split-up dialog's view settings in a string-keyed map: four column switches, a sum-row
 * frequency in months and a hide-cancellation flag. The default constructor fills all six keys,
 * and the map constructor lays the given values over those defaults, so keys missing from a
 * persisted map keep their defaults. Each with method and setHideCancellationPosting copies the
 * map, changes one key and returns a new instance, leaving the receiver unchanged. toPersistent
 * exposes the map read-only for storing.
 */
package com.calnolio.summa.client.misc.splitup;

import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;

import java.util.HashMap;
import java.util.Map;

public final class AccountValueSplitUpDialogViewProperties {

    /**
     * These strings are the names in the persisted map; after renaming one, values stored under
     * the old name are still copied in but never read.
     */
    private static final String transactionTypeColumnKey = "showTransactionTypeColumn";
    private static final String legalEntityPartnerColumnKey = "showLegalEntityPartnerColumn";
    private static final String bookingTextColumnKey = "showBookingTextColumn";
    private static final String blockColumnKey = "blockColumn";
    private static final String sumRowFrequencyKey = "sumRowFrequency";
    private static final String hideCancellationPostingsKey = "hideCancellationPostings";

    /**
     * Sum-row frequency in months: 1 monthly, 3 quarterly, 12 yearly.
     */
    static final int monthlySumRowFrequency = 1;
    static final int quarterlySumRowFrequency = 3;
    static final int yearlySumRowFrequency = 12;

    private final Map<String, Object> properties;

    public Map toPersistent() {
        return CollectionUtil.unmodifiableMap(properties);
    }

    public AccountValueSplitUpDialogViewProperties() {
        properties = new HashMap<>();
        properties.put(transactionTypeColumnKey, Boolean.TRUE);
        properties.put(legalEntityPartnerColumnKey, Boolean.TRUE);
        properties.put(bookingTextColumnKey, Boolean.TRUE);
        properties.put(blockColumnKey, Boolean.TRUE);
        properties.put(sumRowFrequencyKey, monthlySumRowFrequency);
        properties.put(hideCancellationPostingsKey, Boolean.FALSE);
    }

    /**
     * Values are cast by the getters, so a value of the wrong type under a known key fails there
     * with ClassCastException, not here.
     */
    public AccountValueSplitUpDialogViewProperties(final Map<String, Object> values) {
        this();
        properties.putAll(values);
    }

    /**
     * A column is needed only when its switch is on and the facade holds at least one entry with
     * that kind of data; && checks the switch first, so the facade is not asked when the switch is
     * off.
     */
    boolean needsBookingTextColumn(SplitUpFacade correspondingPostingsFacade) {
        return (Boolean) properties.get(bookingTextColumnKey) &&
                correspondingPostingsFacade.containsAtLeastOneEntryWithUserDefinedComment();
    }

    boolean needsTransactionTypeColumn(SplitUpFacade correspondingPostingsFacade) {
        return (Boolean) properties.get(transactionTypeColumnKey) &&
                correspondingPostingsFacade.containsAtLeastOneEntryWithUserDefinedTransactionType();
    }

    boolean needsLegalEntityPartnerColumn(SplitUpFacade correspondingPostingsFacade) {
        return (Boolean) properties.get(legalEntityPartnerColumnKey) &&
                correspondingPostingsFacade.containsAtLeastOneEntryWithUserDefinedLegalEntityPartner();
    }

    boolean needsBlockColumn(SplitUpFacade correspondingPostingsFacade) {
        return (Boolean) properties.get(blockColumnKey) &&
                correspondingPostingsFacade.containsAtLeastOneEntryWithBlockInformation();
    }

    public boolean isHideCancellationPostings() {
        return (Boolean) properties.get(hideCancellationPostingsKey);
    }
    
    /**
     * The copy runs through the map constructor, which sets defaults and then overlays the copy,
     * so the result has the same keys with one value changed.
     */
    AccountValueSplitUpDialogViewProperties withBookingTextColumn(final boolean value) {
        final HashMap<String, Object> newProperties = new HashMap<>(this.properties);
        newProperties.put(bookingTextColumnKey, value);
        return new AccountValueSplitUpDialogViewProperties(newProperties);
    }

    AccountValueSplitUpDialogViewProperties withTransactionTypeColumn(final boolean value) {
        final HashMap<String, Object> newProperties = new HashMap<>(this.properties);
        newProperties.put(transactionTypeColumnKey, value);
        return new AccountValueSplitUpDialogViewProperties(newProperties);
    }

    AccountValueSplitUpDialogViewProperties withLegalEntityPartnerColumn(final boolean value) {
        final HashMap<String, Object> newProperties = new HashMap<>(this.properties);
        newProperties.put(legalEntityPartnerColumnKey, value);
        return new AccountValueSplitUpDialogViewProperties(newProperties);
    }

    AccountValueSplitUpDialogViewProperties withBlockColumn(final boolean value) {
        final HashMap<String, Object> newProperties = new HashMap<>(this.properties);
        newProperties.put(blockColumnKey, value);
        return new AccountValueSplitUpDialogViewProperties(newProperties);
    }

    /**
     * Despite the set prefix, it returns a new instance like the with methods and leaves this one
     * unchanged.
     */
    public AccountValueSplitUpDialogViewProperties setHideCancellationPosting(boolean hide){
        final HashMap<String, Object> newProperties = new HashMap<>(this.properties);
        newProperties.put(hideCancellationPostingsKey, hide);
        return new AccountValueSplitUpDialogViewProperties(newProperties);
    }

    /**
     * Unboxes the stored Integer; withSumRowFrequency accepts any int, not only the three
     * constants.
     */
    int getSumRowFrequency() {
        return (Integer) properties.get(sumRowFrequencyKey);
    }

    AccountValueSplitUpDialogViewProperties withSumRowFrequency(final int value) {
        final HashMap<String, Object> newProperties = new HashMap<>(this.properties);
        newProperties.put(sumRowFrequencyKey, value);
        return new AccountValueSplitUpDialogViewProperties(newProperties);
    }
}
