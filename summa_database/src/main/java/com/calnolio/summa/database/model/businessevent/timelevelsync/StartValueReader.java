package com.calnolio.summa.database.model.businessevent.timelevelsync;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.accountvalue.database.PersistentValue;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.shared.container.businessevent.PlanningStartValueSynchronizerDataContainer;
import com.calnolio.summa.shared.container.businessevent.PlanningStartValueSynchronizerDataContainer.ValueItem;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the start values of a planning journal: the values the actual time level holds up to and
 * including the planning time level's opening (first) month, in their transaction currency, for
 * the accounts of the journal's financial area and its profit centers. The values of the
 * transaction types of one transaction group are added up and booked on the group's default
 * transaction type.
 */
class StartValueReader {

	/** The transaction type ID meaning "no transaction type" (see PlanningStartValueSynchronizer). */
	private static final long NO_TRANSACTION_TYPE_ID = 1501L;
	/** The partner ID meaning "no legal entity partner" (see PlanningStartValueSynchronizer). */
	private static final long NO_PARTNER_ID = 4201L;

	private final Journal journal;
	private final TransactionTypeCache transactionTypeCache;

	StartValueReader(Journal journal, TransactionTypeCache transactionTypeCache) {
		this.journal = journal;
		this.transactionTypeCache = transactionTypeCache;
	}

	/** Empty where the opening month lies outside the actual time level. */
	PlanningStartValueSynchronizerDataContainer<ValueItem> read() {
		PlanningStartValueSynchronizerDataContainer<ValueItem> container = new PlanningStartValueSynchronizerDataContainer<>();
		TimeLevel actual = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();
		Month openingMonth = journal.getTimeLevel().getMonthRange().getFirstMonth();
		if (!actual.getMonthRange().contains(openingMonth)) {
			return container;
		}
		// key: account, profit center, valuation level, transaction type, partner, transaction currency
		Map<List<Long>, Long> values = new LinkedHashMap<>();
		collect(journal.getFinancialArea(), actual, openingMonth, values);
		for (Map.Entry<List<Long>, Long> entry : values.entrySet()) {
			if (entry.getValue() != 0) {
				List<Long> key = entry.getKey();
				container.addValueItem(new ValueItem(key.get(0), key.get(1), key.get(2), key.get(3), key.get(4),
						key.get(5).byteValue(), false, entry.getValue()));
			}
		}
		return container;
	}

	private void collect(FinancialValueHolder holder, TimeLevel actual, Month month, Map<List<Long>, Long> values) {
		for (Iterator<PersistentValue> it = ValueDatabaseFacade.getAllDefaultConsolidatableValues(holder); it.hasNext(); ) {
			PersistentValue value = it.next();
			if (value.getTimeLevel() != actual || value.getDisplayCurrency() != value.getTransactionCurrency().getDisplayCurrency()
					|| !(value.getValueHolder() instanceof BookableAccount) || !(value.getValuationLevel() instanceof ValuationLevelDelta)) {
				continue;
			}
			long amount = 0;
			for (int i = 0; i <= actual.getMonthRange().indexOf(month); i++) {
				amount += value.getTotalValueAt(actual.getMonthRange().getMonthAt(i));
			}
			if (amount == 0) {
				continue;
			}
			List<Long> key = Arrays.asList(((BookableAccount) value.getValueHolder()).getObjectID(), holder.getObjectID(),
					value.getValuationLevel().getObjectID(), transactionTypeID(value.getTransactionType()),
					value.getLegalEntityPartner() == null ? NO_PARTNER_ID : value.getLegalEntityPartner().getObjectID(),
					(long) value.getTransactionCurrency().getByteID());
			values.merge(key, amount, Long::sum);
		}
		for (Iterator<? extends FinancialValueHolder> children = holder.getValueChildren(); children.hasNext(); ) {
			collect(children.next(), actual, month, values);
		}
	}

	private long transactionTypeID(TransactionType transactionType) {
		if (transactionType == null) {
			return NO_TRANSACTION_TYPE_ID;
		}
		if (transactionType.isDefaultTransactionType()) {
			return transactionType.getObjectID();
		}
		return transactionTypeCache.getDefaultTransactionTypeId(transactionType.getTransactionGroup());
	}
}
