package com.calnolio.summa.shared.container.businessevent.defaultbusinessevent;

import static com.calnolio.lisa.util.ValidationUtil.requireNonNil;
import static com.calnolio.lisa.util.ValidationUtil.requireNonNilAndNotEmpty;
import static com.calnolio.lisa.util.ValidationUtil.requireNonNull;
import static com.calnolio.lisa.util.ValidationUtil.requireNonNullAndNotEmpty;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ln.base_data.time.financial.PostingPeriod;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * This class holds information relevant to retrieve values
 */
public class ValueRequest {

    /**
     * Sets and the map are stored as passed, not copied, so later changes to them by the caller
     * show in equals and hashCode.
     */
    @NotNull
    private final Set<URIPath> statisticLedgers;
    @NotNull
    private final Set<URIPath> adjustmentLevels;
    @NotNull
    private final URIPath dataLevel;
    @NotNull
    private final URIPath balancingDifferenceAccount;
    @NotNull
    private final PostingPeriod periodTo;
    @NotNull
    private final PostingPeriod periodFrom;
    @NotNull
    private final Map<URIPath, Set<URIPath>> organisationElementCurrencyMap;
    /**
     * Kept boxed. The constructor rejects null, so the unboxing in isIncludedForTheFirstTime and
     * the equals call never meet null.
     */
    @NotNull
    private final Boolean includedForFirstTime;
    @NotNull
    private final URIPath queryTransactionTypeOfFirstInclusion;

    /**
     * Constructs a new value request
     *
     * @param statisticLedgers              The statistical ledgers
     * @param adjustmentLevels              The adjustment levels
     * @param dataLevel                     The data level
     * @param balancingDifferenceAccount    The account for balancing differences
     * @param periodTo                      The end period
     * @param periodFrom                    The start period
     * @param organisationElementCurrencyMap Mapping of organizationElements to its relevant display currencies
     * @param isOrganizationElementIncludedForTheFirstTime Whether or not an organization element is included for the first time
     * @param queryTransactionTypeOfFirstInclusion Transaction type to query for an organizationElement that is included for the first time
     */
    @JsonCreator
    public ValueRequest(@JsonProperty("statisticLedger") @NotNull Set<URIPath> statisticLedgers,
                        @JsonProperty("adjustmentLevels") @NotNull Set<URIPath> adjustmentLevels,
                        @JsonProperty("dataLevel") @NotNull URIPath dataLevel,
                        @JsonProperty("balancingDifferenceAccount") @NotNull URIPath balancingDifferenceAccount,
                        @JsonProperty("periodTo") @NotNull PostingPeriod periodTo,
                        @JsonProperty("periodFrom") @NotNull PostingPeriod periodFrom,
                        @JsonProperty("organisationElementCurrencyMap") @NotNull Map<URIPath, Set<URIPath>> organisationElementCurrencyMap,
                        @JsonProperty("isIncludedForTheFirstTime") @NotNull Boolean isOrganizationElementIncludedForTheFirstTime,
                        @JsonProperty("queryTransactionTypeOfFirstInclusion") @NotNull URIPath queryTransactionTypeOfFirstInclusion
    ) {
        // In the positional order, periodTo comes before periodFrom, and no order between the two
        // is checked here. The JSON keys "statisticLedger" and "isIncludedForTheFirstTime" must
        // match the getter annotations for a round trip.
        requireNonNil(statisticLedgers, "StatisticLedgers are not allowed to be nil!");
        // Adjustment levels must also be non-empty, unlike the statistic ledgers.
        requireNonNilAndNotEmpty(adjustmentLevels, "AdjustmentLevel are not allowed to be empty!");
        requireNonNil(dataLevel, "DataLevel is not allowed to be empty!");
        requireNonNil(balancingDifferenceAccount, "BalancingDifferenceAccount is not allowed to be empty!");
        requireNonNil(periodTo, "PeriodTo is not allowed to be empty!");
        requireNonNil(periodFrom, "PeriodFrom is not allowed to be empty!");
        requireNonNull(isOrganizationElementIncludedForTheFirstTime, "Provide information whether or not organisation element is the first time included!");

        // This must come before the next two lines, which call keySet and values on the map.
        requireNonNull(organisationElementCurrencyMap, "OrganisationElementCurrencyMap is not allowed to be null!");
        // At least one organisation element is required.
        requireNonNilAndNotEmpty(organisationElementCurrencyMap.keySet(), "OrganisationElements are not allowed to be empty!");
        requireNonNullAndNotEmpty(organisationElementCurrencyMap.values(), "DisplayCurrencies are not allowed to be null!");

        requireNonNull(queryTransactionTypeOfFirstInclusion, "QueryTransactionTypeOfFirstInclusion is not allowed to be null");

        this.statisticLedgers = statisticLedgers;
        this.adjustmentLevels = adjustmentLevels;
        this.dataLevel = dataLevel;
        this.balancingDifferenceAccount = balancingDifferenceAccount;
        this.periodTo = periodTo;
        this.periodFrom = periodFrom;
        this.organisationElementCurrencyMap = organisationElementCurrencyMap;
        this.includedForFirstTime = isOrganizationElementIncludedForTheFirstTime;
        this.queryTransactionTypeOfFirstInclusion = queryTransactionTypeOfFirstInclusion;
    }

    /**
     * Returns the relevant statistical ledgers
     *
     * @return The statistic ledger
     */
    @JsonProperty("statisticLedger")
    @NotNull
    public Set<URIPath> getStatisticLedgers() {
        return statisticLedgers;
    }

    /**
     * Returns the relevant adjustment levels
     *
     * @return The adjustment levels
     */
    @JsonProperty("adjustmentLevels")
    @NotNull
    public Set<URIPath> getAdjustmentLevels() {
        return adjustmentLevels;
    }

    /**
     * Returns the relevant data level
     *
     * @return The data level
     */
    @JsonProperty("dataLevel")
    @NotNull
    public URIPath getDataLevel() {
        return dataLevel;
    }

    /**
     * Returns the account for balancing differences
     *
     * @return The account for balancing differences
     */
    @JsonProperty("balancingDifferenceAccount")
    @NotNull
    public URIPath getBalancingDifferenceAccount() {
        return balancingDifferenceAccount;
    }

    /**
     * Returns the date of the last month to query values for
     *
     * @return The date of the last month to query values for
     */
    @JsonProperty("periodTo")
    @NotNull
    public PostingPeriod getPeriodTo() {
        return periodTo;
    }

    /**
     * Returns the date of the first month to query values for
     *
     * @return The date of the first month to query values for
     */
    @JsonProperty("periodFrom")
    @NotNull
    public PostingPeriod getPeriodFrom() {
        return periodFrom;
    }

    /**
     * Returns a mapping containing the organizationElements as its keys.
     * Each key is mapped to its corresponding display currencies.
     * @return Mapping of organizationElements to its relevant display currencies
     */
    @JsonProperty("organisationElementCurrencyMap")
    @NotNull
    public Map<URIPath, Set<URIPath>> getOrganisationElementCurrencyMap() {
        return organisationElementCurrencyMap;
    }

    /**
     * Returns the transaction type to query for organization elements that are included for the first time.
     * @return Transaction type to query for an organization element that is included for the first time.
     */
    @JsonProperty("queryTransactionTypeOfFirstInclusion")
    @NotNull
    public URIPath getQueryTransactionTypeOfFirstInclusion() {
        return queryTransactionTypeOfFirstInclusion;
    }

    /**
     * Denotes whether or not an organization element is included for the first time
     * @return {@code true} if an organization element is included for the first time
     */
    @JsonProperty("isIncludedForTheFirstTime")
    public boolean isIncludedForTheFirstTime() {
        // Unboxes the stored Boolean, which the constructor guarantees is not null.
        return includedForFirstTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ValueRequest that = (ValueRequest) o;
        // Every field is non-null after construction, so each equals is called directly.
        return statisticLedgers.equals(that.statisticLedgers) &&
            adjustmentLevels.equals(that.adjustmentLevels) &&
            dataLevel.equals(that.dataLevel) &&
            balancingDifferenceAccount.equals(that.balancingDifferenceAccount) &&
            periodTo.equals(that.periodTo) &&
            periodFrom.equals(that.periodFrom) &&
            organisationElementCurrencyMap.equals(that.organisationElementCurrencyMap) &&
            includedForFirstTime.equals(that.includedForFirstTime) &&
            queryTransactionTypeOfFirstInclusion.equals(that.queryTransactionTypeOfFirstInclusion);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal requests hash alike.
        return Objects.hash(statisticLedgers, adjustmentLevels, dataLevel, balancingDifferenceAccount, periodTo, periodFrom,
            organisationElementCurrencyMap, includedForFirstTime, queryTransactionTypeOfFirstInclusion);
    }
}
