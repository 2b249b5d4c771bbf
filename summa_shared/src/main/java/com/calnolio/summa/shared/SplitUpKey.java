package com.calnolio.summa.shared;

import com.calnolio.lisa.time.Period;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.io.Serializable;
import java.util.Objects;

/**
 * This class is a multi-key readonly POJO, used to store the current selection within the canvas of split ups.
 */
public class SplitUpKey implements Serializable
{
    // Split up keys
    private final long                          accountOID;
    private final long                          consolidatableOID;
    private final long                          timeLevelOID;

    // Modifier
    private final long                          valuationLevelOID;
    private final long                          transactionCurrencyOID;
    private final long                          displayCurrencyOID;
    private final long                          legalEntityPartnerValueProviderOID;
    private final long                          transactionTypeOID;
    /**
     * Serializing a key needs the Period to be serializable too; otherwise writing fails with
     * NotSerializableException.
     */
    private final Period                        period;
    private final boolean                       hideCancellationPostings;

    /**
     * Creates a new instance of {@link SplitUpKey} based on the current split up data model selection.
     * @param dimObjects Data model selection
     * @param hideCancellationPostings Boolean flag for "HideCancellationPostings"
     */
    public SplitUpKey(final DimObjects dimObjects, final boolean hideCancellationPostings)
    {
        // Every dimension read below except transaction types is required. If getObject returns
        // null, reading its OID or period throws NullPointerException, and an object of another
        // type throws ClassCastException at the cast.
        super();

        // Retrieve the data model dimension members
        final IdentifiableViewDimNode timelevelDimNode = (IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.TimeLevels);
        final IdentifiableViewDimNode valuationLevelDimNode = (IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.ValuationLevels);
        final IdentifiableViewDimNode valueHolderDimNode = (IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.ValueHolders);
        final IdentifiableViewDimNode consolidatableNode = (IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.Consolidatables);
        final IdentifiableViewDimNode displayCurrencyDimNode = (IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.DisplayCurrencies);
        final IdentifiableViewDimNode transactionCurrencyDimNode = (IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.TransactionCurrencies);
        final IdentifiableViewDimNode legalEntityPartnerViewDimNode = (IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.LegalEntityPartner);
        final PeriodDimObject periodDimObject = (PeriodDimObject) dimObjects.getObject(SummaKeys.Constants.Dimension.Periods);

        // Set the higher-dimensions (account, consolidatable)
        final AccountTreeDataNode currentValueHolder = (AccountTreeDataNode) valueHolderDimNode.getIdentifiableView();
        // The value holder must be an AccountTreeDataNode or the cast above throws; its object ID
        // becomes the account part of the key.
        this.accountOID = currentValueHolder.getObjectID();
        this.consolidatableOID = consolidatableNode.getIdentifiableView().getObjectID();

        // Set the time level dimension
        this.timeLevelOID = timelevelDimNode.getIdentifiableView().getObjectID();

        // Set the additional modifier dimensions (valuation level, display currency, transaction currency, legal entity partner)
        valuationLevelOID = valuationLevelDimNode.getIdentifiableView().getObjectID();
        displayCurrencyOID = displayCurrencyDimNode.getIdentifiableView().getObjectID();
        transactionCurrencyOID = transactionCurrencyDimNode.getIdentifiableView().getObjectID();
        legalEntityPartnerValueProviderOID = legalEntityPartnerViewDimNode.getIdentifiableView().getObjectID();
        period = periodDimObject.getPeriod();
        // The flag takes part in equals, so otherwise identical selections with and without hidden
        // cancellation postings are distinct keys.
        this.hideCancellationPostings = hideCancellationPostings;

        // Only set the transactionTypeOID if the transaction types are selected
        if (dimObjects.getObject(SummaKeys.Constants.Dimension.TransactionTypes) instanceof TransactionTypeTreeDataNode) {
            transactionTypeOID = ((TransactionTypeTreeDataNode) dimObjects.getObject(SummaKeys.Constants.Dimension.TransactionTypes)).getObjectID();
        } else {
            // Also reached when the dimension is absent, since instanceof is false for null. The
            // marker takes part in equals, so all keys without a transaction type match on this
            // field; the OID constructor and both clone methods carry it over unchanged.
            transactionTypeOID = -9999; // No transaction type available --> Mark with an arbitrary constant value
        }
    }

    /**
     * Instantiates a new {@link SplitUpKey} using its objects' OIDs.
     * @param accountOID OID of the account
     * @param consolidatableOID OID of the consolidatable
     * @param timelevelOID OID of the timelevel
     * @param valuationLevelOID OID of the valuation level
     * @param transactionCurrencyOID OID of the transaction currency
     * @param displayCurrencyOID OID of the display currency
     * @param legalEntityPartnerOID OID of the legal entity partner
     * @param transactionType OID of the transaction type
     * @param period the time period
     * @param hideCancellationPostings Boolean flag for "HideCancellationPostings"
     */
    public SplitUpKey(final long accountOID, final long consolidatableOID, final long timelevelOID, final long valuationLevelOID, final long transactionCurrencyOID, final long displayCurrencyOID,
            final long legalEntityPartnerOID, final long transactionType, final Period period, final boolean hideCancellationPostings)
    {
        super();

        this.accountOID = accountOID;
        this.consolidatableOID = consolidatableOID;
        timeLevelOID = timelevelOID;
        this.valuationLevelOID = valuationLevelOID;
        this.transactionCurrencyOID = transactionCurrencyOID;
        this.displayCurrencyOID = displayCurrencyOID;
        legalEntityPartnerValueProviderOID = legalEntityPartnerOID;
        // A null period is accepted here; equals and hashCode both tolerate it.
        this.period = period;
        transactionTypeOID = transactionType;
        this.hideCancellationPostings = hideCancellationPostings;
    }

    /**
     * Retrieves the account OID belonging to this {@link SplitUpKey}.
     * @return accountOID
     */
    public long getAccountOID()
    {
        return accountOID;
    }

    /**
     * Retrieves the consolidatable OID belonging to this {@link SplitUpKey}.
     * @return consolidatableOID
     */
    public long getConsolidatableOID()
    {
        return consolidatableOID;
    }

    /**
     * Retrieves the time level OID belonging to this {@link SplitUpKey}.
     * @return timeLevelOID
     */
    public long getTimeLevelOID()
    {
        return timeLevelOID;
    }

    /**
     * Retrieves the valuation level OID belonging to this {@link SplitUpKey}.
     * @return valuationLevelOID
     */
    public long getValuationLevelOID()
    {
        return valuationLevelOID;
    }

    /**
     * Retrieves the transaction currency OID belonging to this {@link SplitUpKey}.
     * @return transactionCurrencyOID
     */
    public long getTransactionCurrencyOID()
    {
        return transactionCurrencyOID;
    }

    /**
     * Retrieves the display currency OID belonging to this {@link SplitUpKey}.
     * @return displayCurrencyOID
     */
    public long getDisplayCurrencyOID()
    {
        return displayCurrencyOID;
    }

    /**
     * Retrieves the legal entity partner value provider OID belonging to this {@link SplitUpKey}.
     * @return legalEntityPartnerOID
     */
    public long getLegalEntityPartnerValueProviderOID()
    {
        return legalEntityPartnerValueProviderOID;
    }

    /**
     * Retrieves the period belonging to this {@link SplitUpKey}.
     * @return period
     */
    public Period getPeriod()
    {
        return period;
    }

    /**
     * Retrieves the transaction type OID belonging to this {@link SplitUpKey}.
     * @return transactionType
     */
    public long getTransactionTypeOID()
    {
        return transactionTypeOID;
    }

    /**
     * Retrieves the hideCancellationPostings flag belonging to this {@link SplitUpKey}.
     * @return hideCancellationPostings
     */
    public boolean getHideCancellationPostings()
    {
        return hideCancellationPostings;
    }

    /**
     * Compares this object with another {@link SplitUpKey} instance. Two keys are equal if their OIDs, period and flag equal, respectively.
     */
    @Override
    public boolean equals(final Object o)
    {
        // Subclasses pass the instanceof check below, so a subclass instance can equal a
        // SplitUpKey.
        if (this == o) {
            return true;
        }
        if (!(o instanceof SplitUpKey)) {
            return false;
        }

        final SplitUpKey that = (SplitUpKey) o;

        if (accountOID != that.accountOID) {
            return false;
        }
        if (consolidatableOID != that.consolidatableOID) {
            return false;
        }
        if (timeLevelOID != that.timeLevelOID) {
            return false;
        }
        if (valuationLevelOID != that.valuationLevelOID) {
            return false;
        }
        if (legalEntityPartnerValueProviderOID != that.legalEntityPartnerValueProviderOID) {
            return false;
        }
        if (transactionCurrencyOID != that.transactionCurrencyOID) {
            return false;
        }
        if (displayCurrencyOID != that.displayCurrencyOID) {
            return false;
        }
        // Objects.equals treats two null periods as equal, which matches the hash of 0 used for a
        // null period.
        if (!Objects.equals(period, that.period)) {
            return false;
        }
        if (hideCancellationPostings != that.hideCancellationPostings) {
            return false;
        }
        if (transactionTypeOID != that.transactionTypeOID) {
            return false;
        }

        return true;
    }

    /**
     * Calculates the hashcode for this {@link SplitUpKey} from its OIDs (each folded from 64 to 32 bits) and its period,
     * combined with the usual factor 31.
     */
    @Override
    public int hashCode()
    {
        // Each long is folded by XORing its high and low halves, as Long.hashCode does; for
        // example OID 0x100000005 gives 5 ^ 1 = 4.
        int key = (int) (accountOID ^ (accountOID >>> 32));
        key = 31 * key + (int) (consolidatableOID ^ (consolidatableOID >>> 32));
        key = 31 * key + (int) (timeLevelOID ^ (timeLevelOID >>> 32));
        key = 31 * key + (int) (valuationLevelOID ^ (valuationLevelOID >>> 32));
        key = 31 * key + (int) (transactionCurrencyOID ^ (transactionCurrencyOID >>> 32));
        key = 31 * key + (int) (displayCurrencyOID ^ (displayCurrencyOID >>> 32));
        key = 31 * key + (int) (legalEntityPartnerValueProviderOID ^ (legalEntityPartnerValueProviderOID >>> 32));
        // hideCancellationPostings and transactionTypeOID are left out. The contract still holds
        // because equal keys still hash alike, but keys differing only in those fields share a
        // bucket.
        key = 31 * key + (period != null ? period.hashCode() : 0);
        return key;
    }

    /**
     * Clones the {@link SplitUpKey} for a new period
     * @param period the new period
     * @return new Split-Up Key with the given period
     */
    public SplitUpKey clone(final Period period)
    {
        // Overloads rather than overrides Object.clone; every field except the period is copied,
        // including the transaction type marker.
        return new SplitUpKey(accountOID, consolidatableOID, timeLevelOID, valuationLevelOID, transactionCurrencyOID, displayCurrencyOID, legalEntityPartnerValueProviderOID,
                transactionTypeOID, period, hideCancellationPostings);
    }

    /**
     * Clones the {@link SplitUpKey} for a new currency
     * @param dimensionObjectId OBJECT_ID of the changed currency
     * @param currencyType CurrencyType object, representing which kind of currency was changed
     * @return new Split-Up Key with updated currency entry
     */
    public SplitUpKey clone(final long dimensionObjectId, final CurrencyType currencyType)
    {
        // A null currencyType throws NullPointerException at this switch.
        switch (currencyType) {
            case TRANSACTION_CURRENCY:
                return new SplitUpKey(accountOID, consolidatableOID, timeLevelOID, valuationLevelOID, dimensionObjectId, displayCurrencyOID, legalEntityPartnerValueProviderOID, transactionTypeOID,
                        period, hideCancellationPostings);

            case DISPLAY_CURRENCY:
                return new SplitUpKey(accountOID, consolidatableOID, timeLevelOID, valuationLevelOID, transactionCurrencyOID, dimensionObjectId, legalEntityPartnerValueProviderOID, transactionTypeOID,
                        period, hideCancellationPostings);

            // Only reachable if a constant is added to CurrencyType without a matching case here.
            default:
                throw new IllegalArgumentException("snh: Unknown CurrencyType --> " + currencyType.toString());
        }
    }

    /**
     * Simple flag-object for the {@link #clone(long, CurrencyType)}-method.
     */
    public enum CurrencyType
    {
        /**
         * Each constant needs a case in clone(long, CurrencyType), otherwise that method throws
         * IllegalArgumentException.
         */
        DISPLAY_CURRENCY, TRANSACTION_CURRENCY
    }

}
