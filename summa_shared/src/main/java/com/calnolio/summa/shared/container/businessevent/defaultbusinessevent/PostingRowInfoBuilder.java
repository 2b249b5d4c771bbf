package com.calnolio.summa.shared.container.businessevent.defaultbusinessevent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ln.base_data.time.financial.PostingPeriod;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * This class builds {@link PostingRowInfo} objects.
 * It offers functionality to shorten posting row infos.
 */
public class PostingRowInfoBuilder {

    /**
     * All fields start as null. build() passes them on unchecked, so the PostingRowInfo
     * constructor does all the validation.
     */
    private URIPath partner;
    private URIPath transactionType;
    private PostingPeriod periodFrom;
    private PostingPeriod periodTo;
    private URIPath account;
    private long[] transactionValues;

    /**
     * Fills this builder from an existing {@link PostingRowInfo}, which serves as the basis for the new object.
     * Single fields can then be changed afterwards.
     *
     * @param baseInfo The base posting row info
     * @return The builder
     */
    public PostingRowInfoBuilder with(@NotNull PostingRowInfo baseInfo) {
        this.partner = baseInfo.getPartner();
        this.transactionType = baseInfo.getTransactionType();
        this.periodFrom = baseInfo.getPeriodFrom();
        this.periodTo = baseInfo.getPeriodTo();
        this.account = baseInfo.getAccount();
        // The array is shared with baseInfo, not copied.
        this.transactionValues = baseInfo.getTransactionValues();
        return this;
    }

    /**
     * Sets the partner
     *
     * @param partner The new partner
     * @return The builder
     */
    public PostingRowInfoBuilder setPartner(@NotNull URIPath partner) {
        this.partner = partner;
        return this;
    }

    /**
     * Sets the transaction type
     *
     * @param transactionType The new transaction type
     * @return The builder
     */
    public PostingRowInfoBuilder setTransactionType(@NotNull URIPath transactionType) {
        this.transactionType = transactionType;
        return this;
    }

    /**
     * Sets the start period
     *
     * @param periodFrom The new start period
     * @return The builder
     */
    public PostingRowInfoBuilder setPeriodFrom(@NotNull PostingPeriod periodFrom) {
        this.periodFrom = periodFrom;
        return this;
    }

    /**
     * Sets the end month
     *
     * @param periodTo The new end month
     * @return The builder
     */
    public PostingRowInfoBuilder setPeriodTo(@NotNull PostingPeriod periodTo) {
        this.periodTo = periodTo;
        return this;
    }

    /**
     * Sets the account
     *
     * @param account The new account
     * @return The builder
     */
    public PostingRowInfoBuilder setAccount(@NotNull URIPath account) {
        this.account = account;
        return this;
    }

    /**
     * Sets the posting values for each month from start to end.
     *
     * @param transactionValues The new posting values
     * @return The builder
     */
    public PostingRowInfoBuilder setTransactionValues(@NotNull long[] transactionValues) {
        this.transactionValues = transactionValues;
        return this;
    }

    /**
     * Builds a new posting row info from the specified fields
     *
     * @return The new posting row info
     */
    public PostingRowInfo build() {
        // Each call creates a new instance, so the builder can be changed and built again.
        return new PostingRowInfo(partner, transactionType, periodFrom, periodTo, account, transactionValues);
    }


    /**
     * Shortens the input posting row infos. This function only changes the dates for when to post
     * and the amount of values to post for a month. It does not change the dimensions or the
     * actual posting values for a month.
     *
     * @param postingRowInfos The posting row infos
     * @return A list of shortened posting row infos
     */
    public static List<PostingRowInfo> shortenPostingRowInfo(@NotNull List<PostingRowInfo> postingRowInfos) {
        // Trims leading and trailing zero months from each row, where index i stands for the month
        // periodFrom + i. Example: [0, 0, 5, 7, 0] from month 11 of year Y to month 3 of Y+1
        // becomes [5, 7] from month 1 to month 2 of Y+1. The output keeps the input order and
        // size.
        List<PostingRowInfo> newPostingRowInfos = new ArrayList<>();
        for (PostingRowInfo postingRowInfo : postingRowInfos) {
            long[] values = postingRowInfo.getTransactionValues();
            // These defaults pass an all-zero or empty array through unchanged, because
            // firstNonZeroIndex stays 0 and trailingZeroCount works out to 0.
            int firstNonZeroIndex = 0;
            int lastNonZeroIndex = values.length - 1;

            for (int j = 0; j < values.length; j++) {
                if (values[j] != 0) {
                    firstNonZeroIndex = j;
                    break;
                }
            }

            for (int j = values.length - 1; j >= 0; j--) {
                if (values[j] != 0) {
                    lastNonZeroIndex = j;
                    break;
                }
            }
            int trailingZeroCount = values.length -1 - lastNonZeroIndex;

            // Rows with nothing to trim are added as the same instance, not a copy.
            if (firstNonZeroIndex == 0 && trailingZeroCount == 0){
                newPostingRowInfos.add(postingRowInfo);
            }
            else {
                long[] newValues = Arrays.copyOfRange(values, firstNonZeroIndex, lastNonZeroIndex + 1);
                PostingPeriod newPeriodFrom = addMonths(postingRowInfo.getPeriodFrom(), firstNonZeroIndex);
                PostingPeriod newPeriodTo = subtractMonths(postingRowInfo.getPeriodTo(), trailingZeroCount);
                PostingRowInfo newPostingRowInfo = new PostingRowInfo(postingRowInfo.getPartner(), postingRowInfo.getTransactionType(), newPeriodFrom, newPeriodTo, postingRowInfo.getAccount(), newValues);
                newPostingRowInfos.add(newPostingRowInfo);
            }
        }
        return newPostingRowInfos;
    }

    /**
     * Expects months >= 0. Example: month 3 minus 5 gives monthsRest 5 and month -2, which wraps
     * to 10 with one more year subtracted.
     */
    private static PostingPeriod subtractMonths(PostingPeriod postingPeriod, int months) {
        int monthsRest = months % 12;
        int yearRest = months / 12;
        int newMonthInYear = postingPeriod.getPeriodInYear() - monthsRest;
        if (newMonthInYear < 1){
            newMonthInYear += 12;
            yearRest++;
        }

        return PostingPeriod.valueOf(postingPeriod.getYear()-yearRest, newMonthInYear);
    }

    /**
     * Expects months >= 0. Example: month 11 plus 14 gives yearRest 1 and month 13, which wraps to
     * month 1 with a second year, so the result is year + 2, month 1.
     */
    private static PostingPeriod addMonths(PostingPeriod postingPeriod, int months) {
        int monthsRest = months % 12;
        int yearRest = months / 12;
        int newMonthInYear = postingPeriod.getPeriodInYear() + monthsRest;
        if (newMonthInYear > 12){
            newMonthInYear -= 12;
            yearRest++;
        }
        return PostingPeriod.valueOf(postingPeriod.getYear()+yearRest, newMonthInYear);
    }
}
