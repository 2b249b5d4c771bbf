/*
 * Answers value requests from clients. Empty-row checks are split into batches run on the shared
 * request thread pool; each batch tests its requests one by one through isRequestEmpty, which
 * reads ValueArrays via AccountValueAccessBridge and rounds them to the view precision. Key-based
 * reads stamp the current revision ID and may first record the keys to a developer file,
 * ValueRequest reads are permission-checked before ValueReader runs, and a further query maps
 * accounts to the financial areas of their journals at one time level.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.ValidationUtil;
import com.calnolio.sarah.server.threading.SarahRequestThreadPool;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.value.ValueReader;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.AccountValueKeyRecorder;
import com.calnolio.summa.shared.GetValuesResult;
import com.calnolio.summa.shared.IsEmptyRequest;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuesServlet;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.ValueRequest;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.ValueResponse;
import com.calnolio.summa.shared.datamodel.DimObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.ws.rs.ForbiddenException;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The server part for the value server
 */
public class ValuesServletImpl extends AbstractIMDBServlet implements ValuesServlet {

    @Override
    @NotNull
    public List<Boolean> readIsEmptyRow(List<IsEmptyRequest> requests) throws ServerAccessException {
        // Returning early keeps the batch calculation from dividing by a pool size of zero.
        if (requests.isEmpty()) {
            return Collections.emptyList();
        }

        return computeIsEmptyParallel(requests);
    }

    private List<Boolean> computeIsEmptyParallel(List<IsEmptyRequest> requests) throws ServerAccessException {
        // One less than the pool's core size, but never below 1.
        final int nThreads = Math.max(1, SarahRequestThreadPool.getInstance().getCorePoolSize() - 1);

        final int poolSize = Math.min(requests.size(), nThreads);
        // Example: 10 requests with a core pool size of 4 give nThreads 3, poolSize 3 and
        // batchSize ceil(10/3) = 4, so the batches are [0,4), [4,8) and [8,10).
        final int batchSize = (int) Math.ceil((double) requests.size() / (double) poolSize);

        CompletionService<List<Boolean>> completionService = SarahRequestThreadPool.getInstance()
                .createCompletionService();

        List<Future<List<Boolean>>> futures = new ArrayList<>();

        for (int i = 0; i < requests.size(); i += batchSize) {
            final int start = i;
            // Each batch works on a subList view of the caller's list; batches do not overlap, so
            // no request object, which computeIsEmptyBatch changes through replace, is handled by
            // two threads.
            futures.add(completionService
                .submit(() -> computeIsEmptyBatch(requests.subList(start, Math.min(start + batchSize, requests.size())))));
        }

        List<Boolean> ret = new ArrayList<>(requests.size());
        // Futures are read in submission order rather than completion order, so results line up
        // with the requests; a failure or interrupt in any batch ends the whole call as a
        // ServerAccessException.
        for (Future<List<Boolean>> future : futures) {
            try {
                ret.addAll(future.get());
            } catch (InterruptedException | ExecutionException ie) {
                throw new ServerAccessException(ie);
            }
        }

        assert requests.size() == ret.size() : "The requests size must be equal to the result size!";

        return ret;
    } 

    /**
     * Compute if all values from {@code request.getSplitUpDimension()} (or if this is empty at least all values from
     * {@code request.getPeriod()}) will be empty (i.e. only null or zero values are queried) or be considered zero
     * (e.g. null, 0, 0.01, -0.01 if the market value has 2 decimal places). If any of the requested lines are non-zero,
     * a value of {@code false} will be returned for this request. Otherwise a value of {@code true} will be returned.
     */
    private List<Boolean> computeIsEmptyBatch(List<IsEmptyRequest> requests) {

        List<Boolean> ret = new ArrayList<>(requests.size());
        // The statistic flag is looked up only when the position model OID differs from the
        // previous request's, so consecutive requests for one model share a lookup; with the start
        // value 0, an OID of 0 causes no lookup and leaves the flag false.
        long lastPositionModelOID = 0;
        boolean isStatisticPosition = false;

        for (IsEmptyRequest request : requests) {
            if (lastPositionModelOID != request.getPositionModelOID()) {
                lastPositionModelOID = request.getPositionModelOID();
                isStatisticPosition = isStatisticPosition(lastPositionModelOID);
            }

            try {

                // isRequestEmpty returns true when a non-zero value is found, which is recorded as
                // FALSE; TRUE is recorded only when nothing non-zero turns up.
                boolean isRequestEmpty = isRequestEmpty(request, isStatisticPosition);

                if (isRequestEmpty) {
                    ret.add(Boolean.FALSE);
                } else {
                    // check the multidimesions
                    if (request.isSplitUpEnabled()) {
                        // Split-up dimensions are checked only when the whole request had no
                        // non-zero value; replace is applied to the request object itself and
                        // nothing here restores it afterwards.
                        final List<?> splitUpDimensions = request.getSplitUpDimension();
                        boolean checkStatistic = isStatisticPosition;
                        for (int index = 0; index < splitUpDimensions.size(); index++) {
                            DimObject dimObject = (DimObject) splitUpDimensions.get(index);
                            request.replace(dimObject);
                            // For a transaction-type dimension the get type at the same index is
                            // swapped in as well, and the statistic check stays off for this and
                            // every later dimension of the request.
                            if (dimObject.getDimension() == SummaKeys.Constants.Dimension.TransactionTypes) {
                                useSplitUpDimension(request, index);
                                checkStatistic = false;
                            }
                            isRequestEmpty = isRequestEmpty(request, checkStatistic);
                            if (isRequestEmpty) {
                                ret.add(Boolean.FALSE);
                                break;
                            }
                        }
                        // Also reached with an empty dimension list, because isRequestEmpty still
                        // holds the false from the whole-request check.
                        if (!isRequestEmpty) {
                            ret.add(Boolean.TRUE);
                        }
                    } else {
                        ret.add(Boolean.TRUE);
                    }

                }
            } catch (RuntimeException e) {
                // A failing request counts as empty (TRUE) so the rest of the batch still
                // completes; failures whose cause chain holds an IdentifiableNotFoundException are
                // not logged.
                ret.add(Boolean.TRUE);
                if (!isIdentifiableNotFound(e)) {
                    Logger.fatal((Data) Text.valueOf("Exception during turning off empty lines in ValueServlet.doComputeIsEmpty"),
                            e);
                }
            }
        }
        return ret;
    }

    @NotNull
    @Override
    public GetValuesResult readValues(List<AccountValueKey> keys) {
        GetValuesResult result = new GetValuesResult();
        // The revision ID is taken from the current transaction before any value is read.
        result.setRevisionID(Transaction.current().getRevision().getRevisionID());
        // Recording happens before the read and is skipped when no record file is set in the
        // developer settings.
        recordAccountValueKeys(keys);
        result.setValues(Arrays.asList(AccountValueAccessBridge.getValues(keys)));
        return result;
    }

    @NotNull
    @Override
    public List<ValueResponse> readValues(@NotNull ValueRequest valueRequest) {
        ValidationUtil.requireNonNull(valueRequest, "ValueRequest ist not allowed to be empty");
        LoadedValueRequest loadedValueRequest = new LoadedValueRequest(valueRequest);
        // Periods and account are validated before the permission check, and a missing permission
        // ends the call with a ForbiddenException before any value is read.
        loadedValueRequest.validatePeriodsAndAccount();

        if (!loadedValueRequest.hasAccessPermissions()) {
            throw new ForbiddenException("The User does not own the necessary permissions for the request.");
        }

        MutableValueKey mutableValueKey = new MutableValueKey();
        ValueReader valueReader = new ValueReader(mutableValueKey, loadedValueRequest);

        return valueReader.readValues();
    }

    @NotNull
    @Override
    public Map<Long, Set<Long>> readAccountToBookedConsolidationUnitsMap(Set<Long> accountIds, long timeLevel) {
        Map<Long, Set<Long>> accountToConsolidationUnits = new HashMap<>();

        for (Long accountId : accountIds) {
            // Each ID is loaded and cast to Account, so an ID of another type fails with a
            // ClassCastException.
            Account account = (Account) IdentifiableManager.current().getIdentifiableThrowRuntimeException(accountId);
            Set<Long> financialAreas = new HashSet<>();

            Iterator<Journal> bookedJournals = account.getBookedJournals();
            while (bookedJournals.hasNext()) {
                Journal journal = bookedJournals.next();
                // Only journals at the requested time level count; the set drops duplicate
                // financial areas.
                if (journal.getTimeLevel().getObjectID() == timeLevel) {
                    financialAreas.add(journal.getFinancialArea().getObjectID());
                }
            }

            // Accounts with no journal at that time level still get an entry, mapped to an empty
            // set.
            accountToConsolidationUnits.put(accountId, financialAreas);
        }

        return accountToConsolidationUnits;
    }

    private void recordAccountValueKeys(List<AccountValueKey> keys) {

        File toRecord = SummaRoot.current().getDeveloperSettings().readRecordAccountValuesFile();
        if (toRecord == null) {
            return;
        }

        try {
            new AccountValueKeyRecorder(toRecord).record(keys);
        } catch (IOException e) {
            // An IOException while recording is logged and does not stop the value read.
            Logger.fatal(e);
        }
    }


    private void useSplitUpDimension(IsEmptyRequest request, int splitUpDimensionIndex) {
        // The get-type list is indexed with the dimension's index, so it needs an entry at every
        // index where a transaction-type dimension appears.
        DimObject splitUpGetType = request.getGetTypeForSplitUpDimension().get(splitUpDimensionIndex);
        request.replace(splitUpGetType);
    }

    /**
     * computes, if the given request leads to any non-zero values, considering the view type of the request. Returns
     * {@code true}, if values are found in the database, that are non-zero and false otherwise
     */
    private boolean isRequestEmpty(IsEmptyRequest request, boolean isStatisticPosition) {
        List<AccountValueKey> accountValueKeys = request.toAccountValueKeys();
        if (accountValueKeys.isEmpty()) {
            /*
             * If there are no MutableValueKey to check we report it's not empty, so we won't cut the request at this
             * summand.
             */
            return true;
        }

        int valuationPotence = request.getViewTypePotence();
        int decimalDigits = request.getViewTypeDecimalDigits();

        ValueArray[] values = AccountValueAccessBridge.getValues(accountValueKeys, true, false);

        // values[i] is paired with the request's i-th period and i-th get type, and the first
        // non-zero entry ends the scan.
        for (int i = 0; i < values.length; i++) {
            Period requestedPeriod = request.getPeriod(i);
            assert requestedPeriod != null;
            boolean viewedValueNotZero =
                    hasNonZeroViewValue(requestedPeriod, request.getGetType(i), valuationPotence, decimalDigits, values[i]);

            // For statistic positions a value also counts when the unscaled read at get type 21 is
            // non-zero, even if it rounds to zero in the view.
            if (viewedValueNotZero || (isStatisticPosition && hasNonZeroValueAt(requestedPeriod, values[i]))) {
                return true;
            }
        }

        return false;
    }

    private boolean isStatisticPosition(long positionModelOID) {
        FinancialPositionModel positionModel = (FinancialPositionModel) IdentifiableManager.current()
            .getIdentifiableThrowRuntimeException(positionModelOID);

        // The OID must load as a FinancialPositionModel or the cast throws; statistic models are
        // recognised by being StatisticModel instances.
        return positionModel instanceof StatisticModel;
    }

    private boolean hasNonZeroViewValue(Period period, byte getType, int valuationPotence, int decimalDigits, ValueArray values) {
        long rawValue = values.getViewValue(period, getType);

        int digits;
        // With potence 0 the value's own digit count is used, so the exponent below becomes 0 and
        // the factor 1, meaning any non-zero raw value counts.
        if (valuationPotence == 0) {
            digits = values.getDecimalDigits();
        } else {
            digits = decimalDigits;
        }

        // Example: value digits 2, view digits 1 and potence 3 give a factor of 10^(2-1+3) =
        // 10000, so a raw 12345 becomes 1.2345, rounds to 1 and counts as non-zero, while 4999
        // rounds to 0.
        double viewFactor = StrictMath.pow(10, values.getDecimalDigits() - digits + valuationPotence);
        double newViewValue = java.lang.Math.round(1.0 * rawValue / viewFactor);

        return newViewValue != 0;
    }

    private boolean hasNonZeroValueAt(Period period, ValueArray values) {
        return values.getViewValue(period, (byte) 21) != 0;
    }

    private boolean isIdentifiableNotFound(@Nullable RuntimeException e) {
        Throwable throwable = e;

        // Walks the cause chain until it reaches null; a null argument gives false.
        while (true) {
            if (throwable == null) {
                return false;
            } else if (throwable instanceof IdentifiableNotFoundException) {
                return true;
            }

            throwable = throwable.getCause();
        }
    }

}
