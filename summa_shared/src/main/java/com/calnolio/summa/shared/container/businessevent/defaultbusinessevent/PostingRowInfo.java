package com.calnolio.summa.shared.container.businessevent.defaultbusinessevent;

import static com.calnolio.lisa.util.ValidationUtil.requireNonNil;
import static com.calnolio.lisa.util.ValidationUtil.requireNonNull;
import static com.calnolio.lisa.util.ValidationUtil.requirePostingPeriodBeforeOrEqual;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

import ln.base_data.time.financial.PostingPeriod;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * This class holds summarized information how a relevant posting should be performed.
 */
public class PostingRowInfo {

    /**
     * The account, partner and transaction type are held together in dimensions; the three getters
     * for them read from it, and equals compares it as one field.
     */
    @NotNull
    private final PostingRowDimensions dimensions;
    @NotNull
    private final PostingPeriod periodFrom;
    @NotNull
    private final PostingPeriod periodTo;
    /**
     * The array is stored and returned as the same reference, so changes made through
     * getTransactionValues show in equals and hashCode. The getter docs describe one value per
     * month from periodFrom to periodTo.
     */
    @NotNull
    private final long[] transactionValues;

    /**
     * Constructs the full posting row
     *
     * @param partner The partner
     * @param transactionType The associated transaction type
     * @param periodFrom The start month
     * @param periodTo The end month
     * @param account The associated account
     * @param transactionValues The transactive posting values
     */
    @JsonCreator
    public PostingRowInfo(@JsonProperty("partner") @NotNull URIPath partner,
                          @JsonProperty("transactionType") @NotNull URIPath transactionType,
                          @JsonProperty("periodFrom") @NotNull PostingPeriod periodFrom,
                          @JsonProperty("periodTo") @NotNull PostingPeriod periodTo,
                          @JsonProperty("account") @NotNull URIPath account,
                          @JsonProperty("transactionValues") @NotNull long[] transactionValues) {
        // Partner is only checked for null, while the other paths and the periods go through
        // requireNonNil.
        requireNonNull(partner, "Partner is not allowed to be null!");
        requireNonNil(transactionType, "TransactionType is not allowed to be empty!");
        requireNonNil(periodFrom, "PeriodFrom is not allowed to be empty!");
        requireNonNil(periodTo, "PeriodTo is not allowed to be empty!");
        requireNonNil(account, "Account is not allowed to be empty!");
        requireNonNull(transactionValues, "TransactionValues are not allowed to be null!");
        // This runs after the non-nil checks because it compares both periods. Equal periods are
        // allowed, which gives a single-month row.
        requirePostingPeriodBeforeOrEqual(periodFrom, periodTo, "PeriodFrom is not allowed to be after PeriodTo");

        this.dimensions = new PostingRowDimensions(account, partner, transactionType);
        this.periodFrom = periodFrom;
        this.periodTo = periodTo;
        this.transactionValues = transactionValues;
    }

    /**
     * Returns the dimensions relevant for this posting row
     *
     * @return The dimensions
     */
    @JsonIgnore
    @NotNull
    public PostingRowDimensions getPostingRowDimensions() {
        // Ignored for JSON, so the dimensions appear only as the flat account, partner and
        // transactionType properties that the constructor reads.
        return dimensions;
    }

    /**
     * Returns the account relevant for this posting row
     *
     * @return The account
     */
    @JsonProperty("account")
    @NotNull
    public URIPath getAccount() {
        return dimensions.getAccount();
    }

    /**
     * Returns the transaction type relevant for this posting row
     *
     * @return The transaction type
     */
    @JsonProperty("transactionType")
    @NotNull
    public URIPath getTransactionType() {
        return dimensions.getTransactionType();
    }

    /**
     * Returns the partner relevant for this posting row
     *
     * @return The partner
     */
    @JsonProperty("partner")
    @NotNull
    public URIPath getPartner() {
        return dimensions.getPartner();
    }

    /**
     * Returns the monthly start time for when to post the values
     *
     * @return The monthly start time
     */
    @JsonProperty("periodFrom")
    @NotNull
    public PostingPeriod getPeriodFrom() {
        return periodFrom;
    }

    /**
     * Returns the monthly end time for when to post the values
     *
     * @return The monthly end time
     */
    @JsonProperty("periodTo")
    @NotNull
    public PostingPeriod getPeriodTo() {
        return periodTo;
    }

    /**
     * Returns the posting values for every month from start to end
     *
     * @return The posting values
     */
    @JsonProperty("transactionValues")
    @NotNull
    public long[] getTransactionValues() {
        return transactionValues;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PostingRowInfo that = (PostingRowInfo) o;

        if (!this.dimensions.equals(that.dimensions)) return false;
        if (!periodFrom.equals(that.periodFrom)) return false;
        if (!periodTo.equals(that.periodTo)) return false;
        // Array contents are compared rather than identity, so rows built from equal but distinct
        // arrays are equal.
        return Arrays.equals(transactionValues, that.transactionValues);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, with Arrays.hashCode so equal array contents hash
        // alike.
        int result = 31 * dimensions.hashCode();
        result = 31 * result + periodFrom.hashCode();
        result = 31 * result + periodTo.hashCode();
        result = 31 * result + Arrays.hashCode(transactionValues);
        return result;
    }
}
