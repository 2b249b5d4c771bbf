/*
 * Builds a booking business event and stores it, either from a list of PostingRowInfo or from a
 * BlockContainer the caller has assembled with addRow. For a list, the rows are first shortened,
 * then one booking month is added for every month between the earliest start and the latest end.
 * Each row's values are shifted so that index 0 is the earliest month. The block, event and
 * settings go to a DefaultBusinessEventGenerator. The event is added to the journal folder and
 * then stored through the generator. Rows are grouped under the object id of a statistic-book
 * ledger, or under 1717 for debit and 1818 for credit accounts.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.database.model.master_slave.MasterCapable;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.DefaultBusinessEventGenerator;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingMonthContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingValueContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.PostingRowInfo;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.PostingRowInfoBuilder;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;

import java.util.List;

import ln.base_data.text.Name;
import ln.base_data.time.financial.PostingPeriod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PostingCreator {
	private PostingCreator() {
	}

	/**
	 * An empty list yields a block with no booking months and no rows, which is still booked and
	 * stored.
	 */
	@NotNull
	public static DefaultBusinessEvent createPosting(@NotNull Name name, @NotNull List<@NotNull PostingRowInfo> postingRowInfo, @NotNull ValuationLevelDelta valuationLevelDelta, @NotNull TimeLevel timeLevel, @NotNull FinancialArea financialArea, @NotNull FinancialUnit financialUnit, @NotNull JournalFolder journalFolder,
									 @Nullable TransactionCurrency transactionCurrency, @NotNull DefaultBEType defaultBEType, @Nullable MasterCapable masterCapable) {
		return createPosting(name, createBlockContainer(postingRowInfo, financialArea, financialUnit), valuationLevelDelta, timeLevel,
				financialArea, financialUnit, journalFolder, transactionCurrency, defaultBEType, masterCapable);
	}

	/** Books a block built by the caller (rows added with addRow) like createPosting above. */
	@NotNull
	public static DefaultBusinessEvent createPosting(@NotNull Name name, @NotNull BlockContainer blockContainer, @NotNull ValuationLevelDelta valuationLevelDelta, @NotNull TimeLevel timeLevel, @NotNull FinancialArea financialArea, @NotNull FinancialUnit financialUnit, @NotNull JournalFolder journalFolder,
									 @Nullable TransactionCurrency transactionCurrency, @NotNull DefaultBEType defaultBEType, @Nullable MasterCapable masterCapable) {
		// A null currency falls back to the financial unit's default transaction currency, so the
		// generator always receives one.
		if (transactionCurrency == null) {
			transactionCurrency =
					financialUnit.getCurrencySupport().getDefaultTransactionCurrency();
		}
		DefaultBusinessEvent defaultBusinessEvent = new DefaultBusinessEvent(timeLevel, financialArea, defaultBEType);
		DefaultBusinessEventGenerator defaultBusinessEventGenerator = new DefaultBusinessEventGenerator(
				valuationLevelDelta, name, financialArea, timeLevel, defaultBEType, transactionCurrency, defaultBusinessEvent);
		defaultBusinessEventGenerator.createNewBlockByContainer(blockContainer);
		// The event is added to the journal folder and the master setting is applied before store
		// is called with the generator.
		journalFolder.addChild(defaultBusinessEvent);
		defaultBusinessEventGenerator.setMasterCapable(masterCapable);
		defaultBusinessEvent.store(defaultBusinessEventGenerator);
		return defaultBusinessEvent;
	}

	@NotNull
	private static BlockContainer createBlockContainer(@NotNull List<PostingRowInfo> postingRowInfoList, @NotNull FinancialArea financialArea, @NotNull FinancialUnit financialUnit) {
		// The block carries no name and is attached to a fresh tree data node of the financial
		// area.
		BlockContainer blockContainer = new BlockContainer(Name.NIL, financialArea.createTreeDataNode());
		if(postingRowInfoList.isEmpty()) {
			return blockContainer;
		}
		// All later steps, including the period bounds, use the shortened list rather than the raw
		// input.
		List<PostingRowInfo> shortenedPostingRowInfo = PostingRowInfoBuilder.shortenPostingRowInfo(postingRowInfoList);
		// The earliest start is reused for both the month columns and each row's shift, so index 0
		// of every row lines up with the first booking month.
		PostingPeriod earliestPeriodFrom = findEarliestPeriodFrom(shortenedPostingRowInfo);
		addBookingMonths(blockContainer, earliestPeriodFrom, findLatestPeriodTo(shortenedPostingRowInfo));
		for (PostingRowInfo postingRowInfo : shortenedPostingRowInfo) {
			addRowToContainer(blockContainer, postingRowInfo, createRow(postingRowInfo, financialUnit, earliestPeriodFrom));
		}
		return blockContainer;
	}

	private static void addRowToContainer(@NotNull BlockContainer blockContainer, @NotNull PostingRowInfo postingRowInfo, @NotNull Row row) {
		addRow(blockContainer, (BookableAccount) IdentifiableUtil.getIdentifiable(BookableAccount.class, postingRowInfo.getAccount()), row);
	}

	/** Adds the row of the account under the position model its account belongs to. */
	public static void addRow(@NotNull BlockContainer blockContainer, @NotNull BookableAccount bookableAccount, @NotNull Row row) {
		// The grouping key comes from the position model of the account's parent position, not
		// from the account itself.
		FinancialPositionModel positionModel = bookableAccount.getParentPosition().getPositionModel();
		if (isStatisticBookModel(positionModel)) {
			blockContainer.addRowForPositionModelOID(positionModel.getObjectID(), row);
		} else {
			// 1717 and 1818 are the debit and credit position model ids
			switch (bookableAccount.getDebitCreditType()) {
				case DEBIT:
					blockContainer.addRowForPositionModelOID(1717L, row);
					break;
				case CREDIT:
					blockContainer.addRowForPositionModelOID(1818L, row);
					break;
				// Any debit/credit type other than DEBIT or CREDIT aborts the posting.
				default:
					throw new IllegalStateException("snh: Illegal Debit Credit Type");
			}
		}
	}

	private static void addBookingMonths(@NotNull BlockContainer blockContainer, @NotNull PostingPeriod earliestPeriodFrom, @NotNull PostingPeriod latestPeriodTo) {
		// One BookingMonthContainer is added per month in the span, in the order the utility
		// returns them.
		List<Month> months = LisaTimeLegacyUtil.calcMonthsBetweenPeriods(earliestPeriodFrom, latestPeriodTo);
		for (Month month : months) {
			BookingMonthContainer bookingMonthContainer = new BookingMonthContainer(month);
			blockContainer.addBookingMonthContainer(bookingMonthContainer);
		}
	}

	@NotNull
	private static Row createRow(@NotNull PostingRowInfo postingRowInfo, @NotNull FinancialUnit financialUnit, @NotNull PostingPeriod earliestPeriodFrom) {
		BookableAccount bookableAccount = (BookableAccount) IdentifiableUtil.getIdentifiable(BookableAccount.class, postingRowInfo.getAccount());
		LegalEntityPartnerItem partnerItem = (LegalEntityPartnerItem) IdentifiableUtil.getNullableIdentifiable(LegalEntityPartnerItem.class, postingRowInfo.getPartner());
		TransactionType transactionType = (TransactionType) IdentifiableUtil.getNullableIdentifiable(TransactionType.class, postingRowInfo.getTransactionType());
		// Offset of this row's start from the earliest start, e.g. 2 when the row begins two
		// periods after the earliest one.
		int periodsFromEarliest = earliestPeriodFrom.periodsBetween(postingRowInfo.getPeriodFrom(), 12);
		long[] transactionValues = postingRowInfo.getTransactionValues();
		Row row = new Row();
		// The period range is inclusive: from January to March gives periodsBetween 2, plus 1
		// makes 3. At most three values are allowed; fewer are accepted, and later periods then
		// get no container.
		if (transactionValues.length > postingRowInfo.getPeriodFrom().periodsBetween(postingRowInfo.getPeriodTo(), 12) + 1) {
			throw new IllegalArgumentException("You must provide equal or less transactionValues than months between 'periodFrom' and 'periodTo'!");
		}
		row.setAccount(bookableAccount.createIdentifiableView());
		row.setProfitCenter(financialUnit.createTreeDataNode());
		// Transaction type and partner are optional and set only when the info's id resolves to an
		// identifiable.
		if (transactionType != null) {
			row.setTransactionType(transactionType.createIdentifiableView());
		}
		if (partnerItem != null) {
			row.setLegalEntityPartnerItem(partnerItem.createIdentifiableView());
		}
		putBookingValues(row, periodsFromEarliest, transactionValues);
		return row;
	}

	/**
	 * Indices below the shift get zero-valued containers and the values follow directly. With
	 * shift 2 and values [5, 7], indices 0 and 1 hold 0, 2 holds 5 and 3 holds 7. Indices beyond
	 * that are left unset.
	 */
	private static void putBookingValues(@NotNull Row row, int shiftValueAccordingEarliestDate, long[] transactionValues) {
		for (int i = 0; i < shiftValueAccordingEarliestDate; i++) {
			BookingValueContainer bookingValueContainer = new BookingValueContainer(0);
			row.putBookingValueContainer(i, bookingValueContainer);
		}
		for (int i = shiftValueAccordingEarliestDate; i < shiftValueAccordingEarliestDate + transactionValues.length; i++) {
			BookingValueContainer bookingValueContainer = new BookingValueContainer(transactionValues[i - shiftValueAccordingEarliestDate]);
			row.putBookingValueContainer(i, bookingValueContainer);
		}
	}

	@NotNull
	private static PostingPeriod findEarliestPeriodFrom(@NotNull List<@NotNull PostingRowInfo> postingRowInfoList) {
		// Guarding against empty or null-containing input means the min in the next line always
		// finds a value, so get cannot fail.
		if (postingRowInfoList.isEmpty() || postingRowInfoList.contains(null)) {
			throw new IllegalStateException("snh: postingRowInfo must not be empty here or contain empty elements");
		}
		return postingRowInfoList.stream().map(PostingRowInfo::getPeriodFrom).min(PostingPeriod.getNaturalOrderedComparator()).get();
	}

	@NotNull
	private static PostingPeriod findLatestPeriodTo(@NotNull List<@NotNull PostingRowInfo> postingRowInfoList) {
		if (postingRowInfoList.isEmpty() || postingRowInfoList.contains(null)) {
			throw new IllegalStateException("snh: postingRowInfo must not be empty here or contain empty elements");
		}
		// Uses the maximum periodTo, so the span ends at the latest end among all rows, not at the
		// end of the row with the earliest start.
		return postingRowInfoList.stream().map(PostingRowInfo::getPeriodTo).max(PostingPeriod.getNaturalOrderedComparator()).get();
	}

	private static boolean isStatisticBookModel(@Nullable FinancialPositionModel positionModel) {
		// instanceof is false for null, so a missing position model falls into the debit/credit
		// grouping.
		return (positionModel instanceof GeneralLedger)
				&& ((GeneralLedger) positionModel).isStatisticBook();
	}
}
