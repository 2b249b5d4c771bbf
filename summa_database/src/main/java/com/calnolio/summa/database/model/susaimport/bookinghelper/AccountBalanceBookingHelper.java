package com.calnolio.summa.database.model.susaimport.bookinghelper;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.accountvalue.database.ValueSourceGroup;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.SuSaDocument;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import ln.base_data.time.point.Date;
import ln.base_util.StringUtil;

import org.eclipse.collections.impl.set.mutable.UnifiedSet;

/**
 * Books account balances (import types 3 and 5): for every account, profit center and partner
 * the difference between the imported balance and the balance already booked. Balances of saldo
 * lists are those at the end of the booking month, opening balances those at its start. The events
 * of one time level, valuation level, currency and area are booked and stored day by day, so that
 * a later day builds on the bookings of the earlier ones.
 */
public class AccountBalanceBookingHelper extends DataImportBookingHelper {

	AccountBalanceBookingHelper(DataImportBookingContext context, TranslatedSuSaDocument document) {
		super(context, document);
	}

	@Override
	public Set<DefaultBusinessEvent> book() {
		SortedSet<Month> months = getDocument().getBookingMonths();
		MonthRange bookingPeriod = PeriodFactory.createMonthRange(months.first(), months.last());
		DataImportBookingContext bookingContext = getDataImportBookingContext();
		bookingContext.setBookingPeriod(bookingPeriod);

		SaldoTranslatedSuSaDocument document = (SaldoTranslatedSuSaDocument) getDocument();
		byte getType = document.getImportType() == SuSaDocument.TYPE_OPENING_BALANCE ? ValueArray.GET_START : ValueArray.GET_END;
		Set<DefaultBusinessEvent> result = new UnifiedSet<>();
		for (Map<Date, SaldoTranslatedSuSaDocument.SaldoBusinessEvent> eventsByDay : document.getEventMaps()) {
			for (SaldoTranslatedSuSaDocument.SaldoBusinessEvent event : eventsByDay.values()) {
				SaldoImportBEContext context = new SaldoImportBEContext(event);
				if (context.isZeroBalance()) {
					bookZeroBalances(document, event, context, getType);
				} else {
					bookBalances(context, getType);
				}
				// Stored at once, so that the next day of the same key reads these bookings.
				if (context.hasBlocks()) {
					context.produceEvent(bookingContext, (be, generator) -> {
						be.store(generator);
						result.add(be);
					});
				}
			}
		}
		return result;
	}

	/** Books, per partition of the event, the imported balance minus the booked one. */
	private void bookBalances(SaldoImportBEContext context, byte getType) {
		Map<SuSaDocumentPartition, List<TranslatedSuSaDocument.Entry>> entriesByPartition = new LinkedHashMap<>();
		for (TranslatedSuSaDocument.Entry entry : context.getEntries()) {
			entriesByPartition.computeIfAbsent(
					new SuSaDocumentPartition(entry.getAccount(), entry.getProfitCenter(), entry.getLegalEntityPartnerItem()),
					p -> new java.util.ArrayList<>()).add(entry);
		}
		for (Map.Entry<SuSaDocumentPartition, List<TranslatedSuSaDocument.Entry>> partitionEntries : entriesByPartition.entrySet()) {
			SuSaDocumentPartition partition = partitionEntries.getKey();
			long imported = 0;
			StringBuilder bookingText = new StringBuilder();
			TransactionType transactionType = null;
			for (TranslatedSuSaDocument.Entry entry : partitionEntries.getValue()) {
				imported += entry.getAmount();
				if (!StringUtil.isEmpty(entry.getBookingText())) {
					bookingText.append(bookingText.length() == 0 ? "" : "; ").append(entry.getBookingText());
				}
				// The difference goes to the type assigned to the first entry; without one the
				// context falls back to the default type.
				if (transactionType == null && entry.getTransactionType() instanceof TransactionType) {
					transactionType = (TransactionType) entry.getTransactionType();
				}
			}
			long difference = imported - loadBalance(context, partition, context.getTransactionCurrency(), getType);
			context.addBooking(partition.getAccount(), partition.getProfitCenter(), transactionType,
					partition.getLegalEntityPartner(), bookingText.toString(), difference);
		}
	}

	/**
	 * The document holds no balances in the event's currency: the balances of the document's
	 * partitions in this currency are booked off. Currency accounts keep theirs, and where the event
	 * names its ledgers only their accounts count.
	 */
	private void bookZeroBalances(SaldoTranslatedSuSaDocument document, SaldoTranslatedSuSaDocument.SaldoBusinessEvent event,
			SaldoImportBEContext context, byte getType) {
		Set<Long> ledgerOIDs = event.getSurroundingLedgerOIDs();
		for (SuSaDocumentPartition partition : document.getPartitions()) {
			if (!document.isNonCurrencyPartition(partition)
					|| !partition.getProfitCenter().getFinancialArea().equals(context.getFinancialArea())
					|| (!ledgerOIDs.isEmpty() && !ledgerOIDs.contains(partition.getAccount().getPositionModel().getObjectID()))) {
				continue;
			}
			long booked = loadBalance(context, partition, context.getTransactionCurrency(), getType);
			context.addBooking(partition.getAccount(), partition.getProfitCenter(), null, partition.getLegalEntityPartner(),
					"", -booked);
		}
	}

	/** The balance booked for the partition in the currency, over all groups of the account's category. */
	private long loadBalance(SaldoImportBEContext context, SuSaDocumentPartition partition, TransactionCurrency currency, byte getType) {
		Account account = partition.getAccount();
		MutableValueKey key = new MutableValueKey();
		key.setExcludeValueSources(ValueSourceGroup.IMPORT_EXCLUSION);
		key.setValueHolder(account);
		key.setFinancialValueHolder(partition.getProfitCenter());
		key.setTransactionCurrency(currency);
		key.setDisplayCurrency(currency.getDisplayCurrency());
		key.setLegalEntityPartner(partition.getLegalEntityPartner());
		long balance = 0;
		for (TransactionGroup group : account.getTransactionCategory().getTransactionGroups()) {
			balance += context.loadValue(group, false, key).getValue(context.getBookingMonth(), getType);
		}
		return balance;
	}
}
