/*
 * Builds print documents of plain text from model objects looked up by oid. Each report method
 * walks the model, appends lines to a StringBuilder, and passes the text and a title to document,
 * which wraps them in a PrintDocument. The business event overloads differ only in how they gather
 * the events and each event's entries. All of them hand off to businessEventReport, which writes a
 * header line per event and a tab-separated line per booking entry. The account assignment report
 * walks the position tree recursively, indenting two spaces per level.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.print.PrintDocument;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.automaticbooking.CounterBooking;
import com.calnolio.summa.database.model.automaticbooking.CounterBookingData;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.businessevent.report.MyReportHelper;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.excel.standardreporting.BusinessEventReportCreator;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.communication.servlet.imdb.ReportGeneratorServlet;
import com.calnolio.summa.shared.container.MyReportData;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingRulesDataContainer;
import com.calnolio.summa.shared.container.automaticbooking.NoBookingRulesDataContainer;
import com.calnolio.summa.shared.container.businessevent.BusinessEventReportContainer;
import com.calnolio.summa.shared.notification.JournalKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the printable reports of business events, counter bookings and account assignments as
 * plain text documents, one line per booking entry, account or counter booking.
 */
public class ReportGeneratorServletImpl extends AbstractIMDBServlet implements ReportGeneratorServlet {

	/**
	 * The result type is inferred from the assignment target and is not checked here. A wrong kind
	 * of object therefore shows up as a ClassCastException at the caller, while a missing one
	 * becomes a ServerAccessException.
	 */
	@NotNull
	private static <T extends Identifiable> T get(long oid) throws ServerAccessException {
		try {
			return IdentifiableManager.current().getIdentifiable(oid);
		}
		catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}

	@Override
	@NotNull
	public PrintDocument readAccountAssignmentReport(long transientNavigationFolderOid) throws ServerAccessException {
		// The oid must name a FinancialPositionModel. Its root is printed at depth 0.
		FinancialPositionModel ledger = get(transientNavigationFolderOid);
		StringBuilder text = new StringBuilder();
		appendPosition(text, ledger.getRoot(), 0);
		return document("Kontenzuordnung " + ledger.getNameAsString(), text);
	}

	/**
	 * Accounts are listed before children. For example, root A with a financial child B holding
	 * account X prints "A", then "  B", then "    - X".
	 */
	private static void appendPosition(@NotNull StringBuilder text, @NotNull Position position, int depth) {
		indent(text, depth).append(position.getNameAsString()).append('\n');
		if (position instanceof FinancialPosition) {
			for (Account account : ((FinancialPosition) position).getAccounts()) {
				indent(text, depth + 1).append("- ").append(account.getNameAsString()).append('\n');
			}
		}
		for (Position child : position.getChildren()) {
			appendPosition(text, child, depth + 1);
		}
	}

	private static StringBuilder indent(@NotNull StringBuilder text, int depth) {
		// Depth 0 appends nothing. The builder is returned so callers can chain appends.
		for (int i = 0; i < depth; i++) {
			text.append("  ");
		}
		return text;
	}

	/** The counter bookings of the given financial areas' journals of the time level (reportBookOid). */
	@Override
	@NotNull
	public PrintDocument readCounterBookingReport(@NotNull List<IdentifiableView> counterBookings, long reportBookOid)
			throws ServerAccessException {
		// reportBookOid must name a TimeLevel, and each view in counterBookings must name a
		// FinancialArea.
		TimeLevel timeLevel = get(reportBookOid);
		StringBuilder text = new StringBuilder();
		for (IdentifiableView view : counterBookings) {
			FinancialArea financialArea = get(view.getObjectID());
			text.append(financialArea.getNameAsString()).append('\n');
			// Reads that area's journal within the time level, and writes the area's name as a
			// heading line.
			Iterator<CounterBooking> all = timeLevel.getJournal(financialArea).getJournalCounterBookingHandler().getAllCounterBookings();
			while (all.hasNext()) {
				CounterBooking counterBooking = all.next();
				// each rule as the Buchungsregeln section describes it: its type and its text
				for (Map.Entry<CounterBookingContainerValueType, CounterBookingData> data : counterBooking.getData().entrySet()) {
					// If data is present, it builds the container. If data is absent and the owner
					// has no account type, a NoBookingRulesDataContainer is used. If data is
					// absent and the owner has an account type, the result is null and the rule is
					// skipped.
					CounterBookingRulesDataContainer rules = data.getValue() != null ? data.getValue().createDataContainer(data.getKey())
							: counterBooking.getOwner().getAccountType() == null ? new NoBookingRulesDataContainer(data.getKey()) : null;
					if (rules != null) {
						text.append("  ").append(counterBooking.getOwner().getNameAsString()).append(": ").append(rules.getType()).append(": ")
								.append(DisplayDataFormatContextManager.toDisplayString(
										rules.getReportGenerator(timeLevel.createTimeLevelTreeDataNode()).createTextOutput())).append('\n');
					}
				}
			}
		}
		return document("Konfigurationen der Buchungsregeln " + timeLevel.getNameAsString(), text);
	}

	/** A single event, or every event of a journal folder. */
	@Override
	@NotNull
	public PrintDocument readBusinessEventReport(long reportBookOid) throws ServerAccessException {
		// The oid must name either a JournalFolder or a BusinessEvent.
		Identifiable element = get(reportBookOid);
		List<BusinessEvent> events = new ArrayList<>();
		if (element instanceof JournalFolder) {
			events.addAll(((JournalFolder) element).getAllBusinessEvents());
			// A folder's events are sorted by ascending business event number.
			events.sort(Comparator.comparingInt(BusinessEvent::getBusinessEventNumber));
		}
		else {
			events.add((BusinessEvent) element);
		}
		// The title comes from the element's name data, and entries come from EntryManager.
		return businessEventReport(DisplayDataFormatContextManager.toDisplayString(element.getNameData()), events, EntryManager::getEntries);
	}

	@Override
	@NotNull
	public PrintDocument readBusinessEventReport(@NotNull BusinessEventReportContainer data) throws ServerAccessException {
		TimeLevel timeLevel = get(data.getTimeLevel().getObjectID());
		// Both the events and their entries come from BusinessEventReportCreator, filtered by the
		// container. The title is the time level's name.
		return businessEventReport(timeLevel.getNameAsString(), BusinessEventReportCreator.businessEvents(data),
				event -> BusinessEventReportCreator.entries(data, event).iterator());
	}

	@Override
	@NotNull
	public PrintDocument readBusinessEventReport(@NotNull MyReportData data, @NotNull JournalKey key) throws ServerAccessException {
		MyReportHelper helper = new MyReportHelper(data, key);
		// The title is the journal's name, and the events are whatever the helper's search
		// returns.
		return businessEventReport(helper.getJournal().getNameAsString(), helper.search(0), EntryManager::getEntries);
	}

	@Override
	@NotNull
	public PrintDocument readBusinessEventReport(@NotNull Set<Long> beOids) throws ServerAccessException {
		List<BusinessEvent> events = new ArrayList<>();
		// The TreeSet orders the oids ascending whatever the input set's order, so {42, 7} prints
		// event 7 and then event 42.
		for (Long oid : new TreeSet<>(beOids)) {
			events.add(get(oid));
		}
		return businessEventReport("Buchungen", events, EntryManager::getEntries);
	}

	@NotNull
	private static PrintDocument businessEventReport(@NotNull String title, @NotNull List<BusinessEvent> events,
			@NotNull Function<BusinessEvent, Iterator<BookingEntry>> lines) {
		StringBuilder text = new StringBuilder();
		for (BusinessEvent event : events) {
			// an open Beleg has no number yet, as the Belege section shows it
			text.append(event.isClosed() ? event.getBusinessEventNumber() + " " : "").append(event.getNameAsString())
					.append(" [").append(event.getBusinessEventType()).append("]\n");
			// The supplied function chooses the entry source, so every overload shares one line
			// format.
			Iterator<BookingEntry> entries = lines.apply(event);
			while (entries.hasNext()) {
				BookingEntry entry = entries.next();
				// Each line holds day, account, profit center, transaction type and valuation
				// level, separated by tabs. It then gives the value, formatted with the currency's
				// decimal digits, and the currency name.
				text.append("  ").append(entry.getDay())
						.append('\t').append(entry.getAccount().getNameAsString())
						.append('\t').append(entry.getProfitCenter().getNameAsString())
						.append('\t').append(entry.getTransactionType().getNameAsString())
						.append('\t').append(entry.getValuationLevel().getNameAsString())
						.append('\t').append(new FormattedNumber(entry.getValue(), entry.getTransactionCurrency().getDecimalDigits(), true))
						.append(' ').append(entry.getTransactionCurrency().getNameAsString()).append('\n');
			}
		}
		return document(title, text);
	}

	@NotNull
	private static PrintDocument document(@NotNull String title, @NotNull StringBuilder text) {
		return new PrintDocument(title, MediaDocument.fromString(text.toString(), true));
	}
}
