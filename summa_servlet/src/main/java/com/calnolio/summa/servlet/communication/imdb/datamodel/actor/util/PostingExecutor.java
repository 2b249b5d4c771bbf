/*
 * Books API postings as model business events and removes the events and report nodes tied to a
 * master. post turns each posting into a business event through book. book resolves every
 * referenced model object by OID and builds a block of booking months spanning all rows. It
 * refuses audited months unless allowed, and creates the event as a slave of the posting's master
 * through PostingCreator. Report containers then become assistant report nodes of that master.
 * Both public methods return refs of the elements they created or killed, in the order handled.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.fi_api.common.GenericIdentifiableRef;
import com.calnolio.fi_api.common.MasterCapableRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.values.posting.Posting;
import com.calnolio.fi_api.values.posting.ReportContainer;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.master_slave.MasterCapable;
import com.calnolio.sarah.database.model.master_slave.SlaveCapable;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.PostingCreator;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.currencies.CurrencyConverter;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.namedref.NamedRefHandler;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.partner.PartnerConverter;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.transactiontype.TransactionTypeConverter;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingMonthContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingValueContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;

import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashSet;
import java.util.Set;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * Books postings through the model's posting code: each posting becomes a business event owned
 * by its master, and its reports become report nodes of the master.
 */
public final class PostingExecutor {

	/**
	 * Only static methods; no instances.
	 */
	private PostingExecutor() {
	}

	/**
	 * Runs in a write access. Without allowUpdateAuditedContributions a posting into months of a
	 * consolidation area that are already audited (have an audit trail) for its adjustment level is
	 * refused. Gives the created events and report nodes.
	 */
	@NotNull
	public static ISet<NamedRef> post(@NotNull IMap<@NotNull Posting, @NotNull IList<ReportContainer>> postingToReports,
			boolean allowUpdateAuditedContributions) throws IdentifiableNotFoundException {
		// A LinkedHashSet keeps refs in creation order and drops repeats before they are copied
		// into the result.
		final Set<NamedRef> created = new LinkedHashSet<>();
		for (RMap.Entry<Posting, IList<ReportContainer>> entry : postingToReports) {
			final Posting posting = entry.key();
			final DefaultBusinessEvent event = book(posting, allowUpdateAuditedContributions);
			created.add(NamedRefHandler.convertToNamedRef(GenericIdentifiableRef.of(event.getObjectID())));
			// Report nodes are created only for postings with at least one report container,
			// always under that posting's master.
			if (entry.value().size() > 0) {
				final long masterOid = posting.getMaster().oid;
				for (long reportOid : AssistantReportNodeUtil.createAssistantReportNodes(masterOid,
						AssistantReportNodeUtil.createConsolidationReportContainerList(masterOid, entry.value()))) {
					created.add(NamedRefHandler.convertToNamedRef(GenericIdentifiableRef.of(reportOid)));
				}
			}
		}
		return ISet.ofAll(created);
	}

	/** Kills every slave of the master (its events, report nodes ...); gives what was killed. */
	@NotNull
	public static ISet<NamedRef> killAllDependentElements(@NotNull MasterCapableRef masterEntity) throws IdentifiableNotFoundException {
		final MasterCapable master = IdentifiableManager.current().getIdentifiable(masterEntity.oid);
		final Set<NamedRef> killed = new LinkedHashSet<>();
		// the refs are made before the kill, while names can still be read
		for (SlaveCapable slave : ModelRoot.current().getMasterSlaveFacade().getSlavesFor(master)) {
			killed.add(NamedRefHandler.convertToNamedRef(GenericIdentifiableRef.of(((Identifiable) slave).getObjectID())));
		}
		// The kill happens only after every slave's ref has been collected.
		ModelRoot.current().getMasterSlaveFacade().killAllSlavesFor(master);
		return ISet.ofAll(killed);
	}

	@NotNull
	private static DefaultBusinessEvent book(@NotNull Posting posting, boolean allowUpdateAuditedContributions)
			throws IdentifiableNotFoundException {
		final IdentifiableManager identifiableManager = IdentifiableManager.current();
		final MasterCapable master = identifiableManager.getIdentifiable(posting.getMaster().oid);
		final JournalFolder journalFolder = identifiableManager.getIdentifiable(posting.getJournalFolder().oid);
		final TimeLevel timeLevel = identifiableManager.getIdentifiable(posting.getDataLevel().oid);
		final ValuationLevelDelta adjustmentLevel = identifiableManager.getIdentifiable(posting.getAdjustmentLevel().oid);
		final FinancialUnit financialUnit = identifiableManager.getIdentifiable(posting.getFinancialUnit().oid);
		// The financial area is taken from the financial unit, not from the posting.
		final FinancialArea financialArea = financialUnit.getFinancialArea();
		// A posting without a transaction currency passes null on to createPosting.
		final TransactionCurrency transactionCurrency = posting.getTransactionCurrency() == null ? null
				: identifiableManager.getIdentifiable(CurrencyConverter.toOid(posting.getTransactionCurrency()));

		// first and last become the earliest first month and latest last month over all rows. For
		// example, rows spanning months 3 to 5 and 4 to 8 of one year give a block from month 3 to
		// month 8.
		YearMonth first = null;
		YearMonth last = null;
		for (Posting.Row row : posting.getRows()) {
			first = first == null || row.getFirstMonth().isBefore(first) ? row.getFirstMonth() : first;
			last = last == null || row.getLastMonth().isAfter(last) ? row.getLastMonth() : last;
		}
		final BlockContainer blockContainer = new BlockContainer(Name.NIL, financialArea.createTreeDataNode());
		// With no rows, first stays null: no months are added, no audit check is made, and an
		// event with an empty block is still created.
		if (first != null) {
			final MonthRange months = new MonthRange(toMonth(first), toMonth(last));
			// The audit check applies only to consolidation areas and only to the posting's
			// adjustment level.
			if (!allowUpdateAuditedContributions && financialArea instanceof ConsolidationArea
					&& SummaRoot.current().getAuditTrailManager().isMonthRangeAuthorized(timeLevel, (ConsolidationArea) financialArea,
							months, Set.of(adjustmentLevel.getObjectID()))) {
				throw new IllegalStateException("The months " + first + " to " + last + " of " + financialArea
						+ " are audited for " + adjustmentLevel + "; the posting '" + posting.getName() + "' would change them.");
			}
			// One booking month per month of the range, in order. The row columns set in createRow
			// count from the first of these.
			for (Month month : months) {
				blockContainer.addBookingMonthContainer(new BookingMonthContainer(month));
			}
			for (Posting.Row row : posting.getRows()) {
				final BookableAccount account = identifiableManager.getIdentifiable(row.getAccount().oid);
				PostingCreator.addRow(blockContainer, account, createRow(row, account, financialUnit, first));
			}
		}
		// The event is created as a SLAVE of the master, which makes it one of the slaves
		// killAllDependentElements later finds.
		return PostingCreator.createPosting(Name.valueOf(posting.getName()), blockContainer, adjustmentLevel, timeLevel, financialArea,
				financialUnit, journalFolder, transactionCurrency, DefaultBEType.SLAVE, master);
	}

	/** The row's values sit at their month's column of the block; earlier columns hold 0. */
	@NotNull
	private static Row createRow(@NotNull Posting.Row postingRow, @NotNull BookableAccount account, @NotNull FinancialUnit financialUnit,
			@NotNull YearMonth firstMonthOfBlock) throws IdentifiableNotFoundException {
		final IdentifiableManager identifiableManager = IdentifiableManager.current();
		final Row row = new Row();
		row.setAccount(account.createIdentifiableView());
		row.setProfitCenter(financialUnit.createTreeDataNode());
		final TransactionType transactionType = identifiableManager.getIdentifiable(TransactionTypeConverter.toOid(postingRow.getTransactionType()));
		row.setTransactionType(transactionType.createIdentifiableView());
		if (postingRow.getPartner() != null) {
			final LegalEntityPartnerItem partner = identifiableManager.getIdentifiable(PartnerConverter.toOid(postingRow.getPartner()));
			row.setLegalEntityPartnerItem(partner.createIdentifiableView());
		}
		// offset is the row's column of the block. For example, a block starting at month 3 and a
		// row starting at month 5 give offset 2: columns 0 and 1 get 0, and the row's first value
		// goes to column 2.
		final int offset = (int) ChronoUnit.MONTHS.between(firstMonthOfBlock, postingRow.getFirstMonth());
		for (int i = 0; i < offset; i++) {
			row.putBookingValueContainer(i, new BookingValueContainer(0));
		}
		final long[] values = postingRow.getValues();
		// Values fill consecutive columns from offset onward, one per month.
		for (int i = 0; i < values.length; i++) {
			row.putBookingValueContainer(offset + i, new BookingValueContainer(values[i]));
		}
		return row;
	}

	@NotNull
	private static Month toMonth(@NotNull YearMonth month) {
		// Converts a java.time YearMonth into the model's Month by year and month number.
		return Month.create(month.getYear(), month.getMonthValue());
	}
}
