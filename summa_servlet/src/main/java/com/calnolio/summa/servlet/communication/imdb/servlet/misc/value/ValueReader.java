package com.calnolio.summa.servlet.communication.imdb.servlet.misc.value;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.accountvalue.database.BookedDimensionsUsage;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.LoadedValueRequest;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.ValueQuery;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.ValueRequestQueryTransactionType;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.PostingRowInfo;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.ValueResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.time.financial.PostingPeriod;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the values a value request asks for as posting rows. The steps walk every combination of account, data
 * level, organisation element, transaction currency, display currency, adjustment level, partner and transaction type
 * that is booked; for each combination and each query type of the request the values of its months are read (a
 * saldo at the start month, or the changes of the months). Rows of the same response, partner, booking transaction
 * type, account and months are added up; rows without any value are left out. Each response gets a row on the
 * balancing difference account per query type and booking transaction type that makes its rows add up to zero.
 */
public final class ValueReader {

	/** The rows of one response: its dimensions and the rows by their own dimensions. */
	private static final class ResponseRows {
		final URIPath dataLevel;
		final URIPath adjustmentLevel;
		final URIPath organisationElement;
		final URIPath displayCurrency;
		final Map<List<Object>, long[]> rows = new LinkedHashMap<>();
		final Map<List<Object>, long[]> balances = new LinkedHashMap<>();

		ResponseRows(URIPath dataLevel, URIPath adjustmentLevel, URIPath organisationElement, URIPath displayCurrency) {
			this.dataLevel = dataLevel;
			this.adjustmentLevel = adjustmentLevel;
			this.organisationElement = organisationElement;
			this.displayCurrency = displayCurrency;
		}
	}

	@NotNull
	private final MutableValueKey key;
	@NotNull
	private final LoadedValueRequest request;

	public ValueReader(@NotNull MutableValueKey key, @NotNull LoadedValueRequest request) {
		this.key = key;
		this.request = request;
	}

	@NotNull
	public List<ValueResponse> readValues() {
		BookedDimensionsUsage usage = LNValueStorage.current().getBookedDimensionUsage();
		ValueStep<FinancialAreaHolder> first = new BookableAccountStep(key, request);
		first.addNext(new TimeLevelStep(key, request))
				.addNext(new FinancialValueHolderStep(key, request))
				.addNext(new TransactionCurrencyStep(key, usage))
				.addNext(new DisplayCurrencyStep(key, request, usage))
				.addNext(new ValuationLevelStep(key, request))
				.addNext(new LegalEntityPartnerStep(key, usage))
				.addNext(new TransactionTypeStep(key));

		Map<List<URIPath>, ResponseRows> responses = new LinkedHashMap<>();
		first.iterate(() -> readCombination(responses), new FinancialAreaHolder());

		List<ValueResponse> result = new ArrayList<>();
		for (ResponseRows rows : responses.values()) {
			List<PostingRowInfo> postingRows = new ArrayList<>();
			rows.rows.forEach((dims, values) -> postingRows.add(toRow(dims, values)));
			URIPath balancingAccount = path(request.getBalancingDifferenceAccount());
			rows.balances.forEach((dims, sums) -> {
				long[] negated = new long[sums.length];
				boolean any = false;
				for (int i = 0; i < sums.length; i++) {
					negated[i] = -sums[i];
					any |= sums[i] != 0;
				}
				if (any) {
					List<Object> balancingDims = List.of(URIPath.NIL, dims.get(0), balancingAccount, dims.get(1), dims.get(2));
					postingRows.add(toRow(balancingDims, negated));
				}
			});
			result.add(new ValueResponse(rows.dataLevel, rows.adjustmentLevel, rows.organisationElement, rows.displayCurrency, postingRows));
		}
		return result;
	}

	/** Reads the values of the combination the steps put on the key, for every query type of the request. */
	private void readCombination(@NotNull Map<List<URIPath>, ResponseRows> responses) {
		BookableAccount account = (BookableAccount) key.getValueHolder();
		URIPath dataLevel = path(key.getTimeLevel());
		URIPath adjustmentLevel = path(key.getValuationLevel());
		URIPath organisationElement = path(key.getFinancialValueHolder());
		URIPath displayCurrency = key.getDisplayCurrency() == null ? URIPath.NIL : path(key.getDisplayCurrency());
		ResponseRows rows = responses.computeIfAbsent(List.of(dataLevel, adjustmentLevel, organisationElement, displayCurrency),
				dims -> new ResponseRows(dataLevel, adjustmentLevel, organisationElement, displayCurrency));
		TransactionType transactionType = (TransactionType) IdentifiableManager.current()
				.getIdentifiableThrowRuntimeException(key.getTransactionTypeOIDs()[0]);
		ValueArray values = AccountValueAccessBridge.getValue(key);

		for (ValueRequestQueryTransactionType queryType : request.getQueryTransactionTypes()) {
			List<Month> months = monthsOf(queryType);
			if (months.isEmpty()) {
				continue;
			}
			byte getType = getTypeOf(queryType);
			// the values of the months, which are also what this query adds to the balancing difference
			long[] monthValues = new long[months.size()];
			boolean any = false;
			for (int i = 0; i < months.size(); i++) {
				monthValues[i] = values.getValue(months.get(i), getType);
				any |= monthValues[i] != 0;
			}
			if (!any) {
				continue;
			}
			ValueQuery query = new ValueQuery(key.cloneKey(), monthValues, account, months, transactionType, queryType,
					account.isStatisticBook());
			URIPath bookingType = path(query.getBookingTransactionType());
			List<Object> rowDims = List.of(path(key.getLegalEntityPartner()), bookingType, path(account), months.get(0),
					months.get(months.size() - 1));
			add(rows.rows, rowDims, monthValues);
			if (!query.isStatisticBook()) {
				add(rows.balances, List.of(bookingType, months.get(0), months.get(months.size() - 1)), query.getBalancingDifferenceValues());
			}
		}
	}

	@NotNull
	private List<Month> monthsOf(@NotNull ValueRequestQueryTransactionType queryType) {
		switch (queryType) {
			case SALDO_START:
			case SALDO_END:
				return request.getStartMonth();
			case DELTA_FROM_2ND_MONTH:
				return request.getMonthsFromSecondMonthToEndMonth();
			default:
				return request.getMonthsBetweenPeriods();
		}
	}

	private static byte getTypeOf(@NotNull ValueRequestQueryTransactionType queryType) {
		switch (queryType) {
			case SALDO_START:
				return ValueArray.GET_START;
			case SALDO_END:
				return ValueArray.GET_END;
			default:
				return ValueArray.GET_INC_AND_DEC;
		}
	}

	private static void add(@NotNull Map<List<Object>, long[]> sums, @NotNull List<Object> dims, @NotNull long[] values) {
		long[] sum = sums.computeIfAbsent(dims, d -> new long[values.length]);
		for (int i = 0; i < values.length; i++) {
			sum[i] += values[i];
		}
	}

	/** A row from its dimensions: partner, transaction type, account, first and last month. */
	@NotNull
	private static PostingRowInfo toRow(@NotNull List<Object> dims, @NotNull long[] values) {
		Month firstMonth = (Month) dims.get(3);
		Month lastMonth = (Month) dims.get(4);
		return new PostingRowInfo((URIPath) dims.get(0), (URIPath) dims.get(1),
				PostingPeriod.valueOf(firstMonth.getYear(), firstMonth.getMonthOfYear()),
				PostingPeriod.valueOf(lastMonth.getYear(), lastMonth.getMonthOfYear()), (URIPath) dims.get(2), values);
	}

	@NotNull
	private static URIPath path(@Nullable Object identifiable) {
		return identifiable == null ? URIPath.NIL : IdentifiableUtil.getURIPath(identifiable);
	}
}
