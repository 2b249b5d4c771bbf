/*
 * Reads account values for a stream of value keys and writes one response row for each non-zero
 * monthly value. processKeys drives writeKeyValues once per key. Each call reads a ValueArray
 * through AccountValueAccessBridge, picks one value slot with resolveValueType and fills the
 * shared valuesResponse field by field before response.write() emits it. The transaction type
 * comes from the request facade or from the key's OIDs through resolveTransactionType.
 * setPostingType and toPostingType map PostingType and ValueSourceGroup onto each other in
 * opposite directions.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.accountvalue.database.ValueSourceGroup;
import com.calnolio.summa.database.model.PostingType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql._message._ReadValueRQLService;
import com.calnolio.summa.database.model.businessevent.transactiontype.DefaultTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.QueryTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.accounttype.AccountTypeOwner;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.RQLAccountOrPosition;
import com.calnolio.summa.database.model.legalEntityPartner.rql.PartnerOrPartnerGroup;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import ln.base_data.time.financial.PostingPeriod;
import ln.base_util.Util;

import calnolio.api.rest.exceptions.ResourceException;

public class RQLReadValueRequestHandler {

    /**
     * Output sink; each write() call emits whatever valuesResponse holds at that moment.
     */
    private final _ReadValueRQLService.ExecuteResponse response;
    private final RQLReadValueRequestFacade requestFacade;
    /**
     * Fetched once in the constructor and reused for every row, so each row overwrites the
     * previous row's fields instead of starting from a fresh object.
     */
    private final _ReadValueRQLService.ExecuteResponse.ValuesResponse valuesResponse;
    /**
     * Supplies decimal digits per display currency and transaction types looked up by OID.
     */
    private final TransactionCache cache;

    RQLReadValueRequestHandler(
        _ReadValueRQLService.ExecuteResponse response,
        TransactionCache cache,
        RQLReadValueRequestFacade requestFacade
    ) throws ResourceException {
        this.response = response;
        this.valuesResponse = response.getValuesResponse();
        this.requestFacade = requestFacade;
        this.cache = cache;
    }

    public RQLReadValueRequestFacade getRequestFacade() {
        return requestFacade;
    }

    /**
     * The mapping lambda returns null on success and the caught exception on failure, and
     * findFirst keeps only the first exception. For a sequential stream, findFirst stops pulling
     * keys at the first failure, so later keys are never processed. Rows already written for
     * earlier keys stay written. The first exception is then rethrown.
     */
    void processKeys(Stream<MutableValueKey> mapped) throws ResourceException {
        // Runs before the lazy stream is consumed, so it takes effect before every getValue call
        // made for the keys.
        LNValueStorage.disableTransientCacheForCurrentTransaction();
        Optional<ResourceException> firstException = mapped.map(k -> {
            try {
                writeKeyValues(k);
                return null;
            } catch (ResourceException e) {
                return e;
            }
        }).filter(Objects::nonNull).findFirst();

        if (firstException.isPresent()) {
            throw firstException.get();
        }
    }

    /**
     * Sets the one group whose toPostingType result is the given type again, so all eleven handled
     * values round-trip. For example, BALANCE_SWITCH maps to
     * SALDO_SWITCH_AND_SALDO_SWITCHED_PERIOD_END and back.
     */
    public static void setPostingType(MutableValueKey key, PostingType postingType) {
        switch (postingType) {
            case BALANCE_SWITCH:
                key.setValueSourceGroup(ValueSourceGroup.SALDO_SWITCH_AND_SALDO_SWITCHED_PERIOD_END);
                break;

            case CARRY_FORWARD_FROM_PERIODTYPE_BALANCE_WITH_PERIOD_TRANSFER:
                key.setValueSourceGroup(ValueSourceGroup.RETAINED_EARNINGS_TYPE_SALDO);
                break;

            case CARRY_FORWARD_FROM_PERIODTYPE_TRANSACTION_FIGURES:
                key.setValueSourceGroup(ValueSourceGroup.RETAINED_EARNINGS_TYPE_DELTA);
                break;

            case YEAR_TO_DATE_CONVERSION:
                key.setValueSourceGroup(ValueSourceGroup.YEAR_TO_DATE);
                break;

            case CLOSING_EXCHANGE_RATE:
                key.setValueSourceGroup(ValueSourceGroup.PERIOD_END_DEFAULT_AND_CARRY_FORWARD);
                break;

            case CONSOLIDATION_BALANCE_SWITCH:
                key.setValueSourceGroup(ValueSourceGroup.CONSOLIDATION_SALDO_SWITCH_AND_CONSOLIDATION_SALDO_SWITCHED_PERIOD_END);
                break;

            // EMPTY means writeKeyValues will not split this key up by posting type, even when
            // splitting was requested.
            case POSTING:
                key.setValueSourceGroup(ValueSourceGroup.EMPTY);
                break;

            case QUOTATION_OF_CONSOLIDATION_BALANCE_SWITCH:
                key.setValueSourceGroup(ValueSourceGroup.QUOTED_CONSOLIDATION_SALDO_SWITCH);
                break;

            case QUOTATION_OF_TRANSACTION_FIGURES:
                key.setValueSourceGroup(ValueSourceGroup.QUOTE_DEFAULT_AND_GROUP_ADJUSTMENT);
                break;

            case ROUNDING_DIFFERENCES_BY_CURRENCY_CONVERSION:
                key.setValueSourceGroup(ValueSourceGroup.CURRENCY_ROUNDING_ERROR);
                break;

            case ROUNDING_DIFFERENCES_BY_QUOTATION:
                key.setValueSourceGroup(ValueSourceGroup.QUOTE_ROUNDING_ERROR);
                break;

            // A null postingType fails earlier, with a NullPointerException at the switch.
            default:
                throw new IllegalStateException("snh: unknown PostingType: " + postingType);
        }
    }

    private void writeKeyValues(MutableValueKey key) throws ResourceException {

        // Determine if the result is split up by posting type:
        //   - if splitting up by posting type was requested and
        //   - if the key has a value source group
        // When splitting up, the default value sources are excluded; otherwise nothing is excluded.

        boolean shouldSplitUp = requestFacade.isSplitUpByPostingType(false)
                && !key.getValueSourceGroup().isEmpty();

        // The exclusion is stored on the caller's key, which is mutated, so the key still carries
        // it after this method returns.
        if (shouldSplitUp) {
            key.setExcludeValueSources(ValueSourceGroup.ALL_AS_DEFAULT_VALUE_STORABLE);
        } else {
            // Do not exclude any value source group.
            key.setExcludeValueSources(ValueSourceGroup.EMPTY);
        }

        // get values

        ValueArray array = AccountValueAccessBridge.getValue(key);
        // These attributes are read once per key and shared by every month row written below.
        ValueHolder valueHolder = key.getValueHolder();
        AccountType accountType = valueHolder.getAccountType();
        ValuationLevel valuationLevel = key.getValuationLevel();
        TimeLevel timeLevel = key.getTimeLevel();
        DisplayCurrency displayCurrency = key.getDisplayCurrency();
        // The cast assumes a ConsolidatableElement. Any other holder fails with ClassCastException
        // before any row for this key is written.
        ConsolidatableElement financialValueHolder = (ConsolidatableElement) key.getFinancialValueHolder();
        LegalEntityPartner legalEntityPartner = key.getLegalEntityPartner();
        TransactionCurrency transactionCurrency = key.getTransactionCurrency();
        long[] transactionTypeOids = key.getTransactionTypeOIDs();
        // Throws for groups toPostingType does not handle, again before any row is written.
        PostingType postingType = toPostingType(key);
        // Picks which value slot of the ValueArray is read for every month of this key.
        byte valueType = resolveValueType(valueHolder);
        // Without an account type, the display currency's digit count is used as is. Otherwise the
        // account type derives its own count from it.
        int decimalDigits = accountType == null ? cache.getDecimalDigits(displayCurrency) : accountType.getDecimals(cache.getDecimalDigits(displayCurrency));

        // When splitting by transaction type, the key's OIDs decide the type; otherwise every row
        // carries the facade's type.
        TransactionType transactionType = requestFacade.isSplitUpByTransactionType(false)
                ? resolveTransactionType(transactionTypeOids, cache) : requestFacade.getTransactionType();

        // write values

        for (Month month : requestFacade.getMonthArray()) {
            // Reads one value per requested month from the slot chosen by valueType.
            long value = array.getValue(month, valueType);

            // skip 0 values
            if (value == 0) {
                // Zero is treated as absent, so a key whose months are all zero writes nothing at
                // all.
                continue;
            }

            // The type check sits inside the loop, so a holder of the wrong type only fails once a
            // non-zero value exists.
            if (valueHolder instanceof RQLAccountOrPosition) {
                valuesResponse.setValueHolder((RQLAccountOrPosition) valueHolder);
            } else {
                throw new IllegalStateException("snh: Requested value holder does not implement the interface " +
                        "RQLAccountOrPosition!");
            }
            valuesResponse.setAdjustmentLevel(valuationLevel);
            valuesResponse.setDataLevel(timeLevel);
            valuesResponse.setDisplayCurrency(displayCurrency);
            valuesResponse.setFinancialValueHolder(financialValueHolder);
            // For example, a month in year 2023 with month-of-year 4 becomes the posting period
            // for year 2023, month 4.
            valuesResponse.setPeriod(PostingPeriod.valueOf(month.getYear(), month.getMonthOfYear()));
            // A null partner passes the cast and is set as null.
            valuesResponse.setPartner((PartnerOrPartnerGroup) legalEntityPartner);
            valuesResponse.setTransactionType(transactionType);
            valuesResponse.setTransactionCurrency(transactionCurrency);
            valuesResponse.setValue(value);
            // A narrowing cast: counts above 127 would wrap to negative bytes.
            valuesResponse.setDecimalDigits((byte) decimalDigits);
            valuesResponse.setPostingType(postingType);
            // Every field is set just before this call, so no stale value from the previous row
            // leaks into this one.
            response.write();
        }
    }

    /**
     * Example: OIDs {42} return the cached type 42, while {42, 43} pass the group check and then
     * return the standard type. A single OID of -9999 also yields the standard type. An empty
     * array fails at index 0 with ArrayIndexOutOfBoundsException.
     */
    private TransactionType resolveTransactionType(long[] transactionTypeOids, TransactionCache cache) {

        // If only one TransactionType was requested then that one will be our TransactionType.
        // Alternatively if multiple TransactionType were requested they all must belong to the same TransactionGroup.
        // Then the standard non-categorized QueryTransactionType is used.

        long transactionTypeOid = transactionTypeOids[0];

        // A mismatched group makes checkTransactionGroups throw before the standard type is
        // chosen.
        if (transactionTypeOids.length != 1) {
            checkTransactionGroups(transactionTypeOids, cache);
            transactionTypeOid = -9999L;
        }

        // -9999 stands for the standard non-categorized query transaction type
        if (transactionTypeOid == -9999L) {
            return SummaRoot.current().getTransactionTypeModel().getStandardNonCategorizedQueryTransactionType();
        } else {
            return cache.getTransactionType(transactionTypeOid);
        }
    }

    /**
     * DefaultTransactionType entries are skipped, and the first non-default type fixes the group.
     * That first type is compared with itself, which passes. Example: types A in group G, default
     * D and B in group H throw at B. If every type is default, nothing is checked.
     */
    private void checkTransactionGroups(long[] transactionTypeOids, TransactionCache cache) {
        // Safety check: all non-default transaction types must belong to the same TransactionGroup.
        TransactionGroup transactionGroup = null;
        for (long oid : transactionTypeOids) {
            TransactionType transactionType = cache.getTransactionType(oid);
            if (!(transactionType instanceof DefaultTransactionType)) {
                if (transactionGroup == null) {
                    transactionGroup = transactionType.getTransactionGroup();
                }
                checkTransactionGroup(transactionGroup, transactionType);
            }
        }
    }

    /**
     * Compares the two groups with Util.equals and throws IllegalStateException on a mismatch.
     */
    private void checkTransactionGroup(TransactionGroup transactionGroup, TransactionType transactionType) {
        TransactionGroup otherTransactionGroup = transactionType.getTransactionGroup();
        if (!Util.equals(otherTransactionGroup, transactionGroup)) {
            throw new IllegalStateException("snh: unexpected case");
        }
    }

    /**
     * The checks run in order: a non-query type gives 25; OID 1512 gives 21, 1513 gives 23 and
     * 1514 gives 25. OID 1511 depends on the holder's account type. Any other QueryTransactionType
     * uses its own value type. The holder is only consulted in the 1511 case.
     */
    private byte resolveValueType(AccountTypeOwner valueHolder) {
        // fixed query transaction types map to fixed value types, one of them depends on the AccountType
        // for any other QueryTransactionType, the value type can be directly resolved
        TransactionType transactionType = requestFacade.getTransactionType();

        if (!transactionType.isQueryTransactionType()) {
            // system fallback
            return 25;
        }

        if (transactionType.getObjectID() == 1512L) {
            return 21;
        }

        if (transactionType.getObjectID() == 1513L) {
            return 23;
        }

        if (transactionType.getObjectID() == 1514L) {
            return 25;
        }
        if (transactionType.getObjectID() == 1511L) {
            AccountType accountType = valueHolder.getAccountType();
            // The assert only runs with assertions enabled. Without them, a null account type
            // fails with NullPointerException on the next line.
            assert accountType != null;

            byte account = accountType.getValueType();
            switch (account) {
                case 1:
                    return 23;
                case 2:
                case 3:
                    return 25;
                // Any other account value type leaves the switch, and because of the else-if it
                // never reaches the QueryTransactionType branch, so it ends in the
                // IllegalArgumentException below.
                default:
                // not useful
            }
        } else if (transactionType instanceof QueryTransactionType) {
            QueryTransactionType queryTransactionType = (QueryTransactionType) transactionType;
            return queryTransactionType.getValueType().getGetTypeOrNull();
        }

        // Also reached by a type that reports itself as a query type but is neither a fixed OID
        // nor a QueryTransactionType instance.
        throw new IllegalArgumentException("Unknown TransactionType");
    }

    /**
     * The inverse of setPostingType. Each of the eleven groups handled maps back to the posting
     * type that setPostingType turns into that group.
     */
    private PostingType toPostingType(MutableValueKey key) {
        ValueSourceGroup valueSourceGroup = key.getValueSourceGroup();
        switch (valueSourceGroup) {
            case EMPTY:
                return PostingType.POSTING;

            case PERIOD_END_DEFAULT_AND_CARRY_FORWARD:
                return PostingType.CLOSING_EXCHANGE_RATE;

            case YEAR_TO_DATE:
                return PostingType.YEAR_TO_DATE_CONVERSION;

            case RETAINED_EARNINGS_TYPE_SALDO:
                return PostingType.CARRY_FORWARD_FROM_PERIODTYPE_BALANCE_WITH_PERIOD_TRANSFER;

            case RETAINED_EARNINGS_TYPE_DELTA:
                return PostingType.CARRY_FORWARD_FROM_PERIODTYPE_TRANSACTION_FIGURES;

            case QUOTED_CONSOLIDATION_SALDO_SWITCH:
                return PostingType.QUOTATION_OF_CONSOLIDATION_BALANCE_SWITCH;

            case QUOTE_ROUNDING_ERROR:
                return PostingType.ROUNDING_DIFFERENCES_BY_QUOTATION;

            case CURRENCY_ROUNDING_ERROR:
                return PostingType.ROUNDING_DIFFERENCES_BY_CURRENCY_CONVERSION;

            case CONSOLIDATION_SALDO_SWITCH_AND_CONSOLIDATION_SALDO_SWITCHED_PERIOD_END:
                return PostingType.CONSOLIDATION_BALANCE_SWITCH;

            case SALDO_SWITCH_AND_SALDO_SWITCHED_PERIOD_END:
                return PostingType.BALANCE_SWITCH;

            case QUOTE_DEFAULT_AND_GROUP_ADJUSTMENT:
                return PostingType.QUOTATION_OF_TRANSACTION_FIGURES;

            default:
                // A null group fails earlier, with a NullPointerException at the switch.
                throw new IllegalStateException("snh: unknown valueSourceGroup: " + valueSourceGroup.name());
        }
    }

}
