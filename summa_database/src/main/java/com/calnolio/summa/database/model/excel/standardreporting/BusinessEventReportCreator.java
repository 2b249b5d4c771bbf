/*
 * Writes the booking report into a new sheet of the workbook. fillReport gets the events from
 * businessEvents and stops with a user error when there are none. It writes a title row, a
 * time-level row, a blank row and a header row. Then it writes one row per entry that entries
 * selects, freezes the top rows and sets the column widths. The two public static methods apply
 * the container's filters, so other callers can reuse the same selection.
 */
package com.calnolio.summa.database.model.excel.standardreporting;

import com.calnolio.changeevent.database.model.ChangeEvent;
import com.calnolio.changeevent.database.model.ChangeEventManager;
import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.businessevent.InvisibleBusinessEvent;
import com.calnolio.summa.database.model.businessevent.balanceleadover.BalanceLeadOverBE;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.businessevent.form.FormBusinessEvent;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.shared.container.businessevent.BusinessEventReportContainer;
import com.calnolio.summa.shared.container.excel.standardreporting.StandardReportContainer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIText;

import calnolio.plaf.jre.service.excel.poi.POIRow;
import calnolio.plaf.jre.service.excel.poi.POISheet;
import calnolio.plaf.jre.service.excel.poi.POIWorkbook;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelWorkbook;

/**
 * The Buchungsbericht as a workbook: a sheet with a row per booking line of the Belege the container chooses, as its
 * Drucken lists them.
 */
public class BusinessEventReportCreator implements StandardReportCreator {

	/**
	 * These nine headers match the nine values per entry row in fillReport; both must change
	 * together.
	 */
	private static final String[] HEADERS = { "Belegnummer", "Beleg", "Buchungsdatum", "Konto", "Profit Center", "Bewegungsart",
			"Bewertungsebene", "Betrag", "Währung" };

	@Override
	public void fillReport(ExcelWorkbook workbook, StandardReportContainer container) throws ExcelException {
		// The container must be a BusinessEventReportContainer, or the cast fails.
		BusinessEventReportContainer report = (BusinessEventReportContainer) container;
		List<BusinessEvent> events = businessEvents(report);
		// The check runs before appendSheet, so an empty selection leaves the workbook unchanged
		// and reports the container's error code.
		if (events.isEmpty()) {
			throw new IllegalUserActionException(UIText.DE("Für die von Ihnen getroffene Auswahl sind keine Buchungen vorhanden."),
					BusinessEventReportContainer.ERROR_CODE_NO_BOOKINGS);
		}
		POISheet sheet = ((POIWorkbook) workbook).appendSheet("Buchungsbericht");
		// Row layout: 0 is the title, 1 the time level, 2 blank, 3 headers, and entries start at
		// 4.
		int row = 0;
		write(sheet.getOrCreateRow(row++), report.getName());
		write(sheet.getOrCreateRow(row++), UIText.DE("Datenebene:"), IdentifiableManager.current().getIdentifiableThrowRuntimeException(
				report.getTimeLevel().getObjectID()));
		// Skips row 2, leaving a blank line above the headers.
		row++;
		write(sheet.getOrCreateRow(row++), (Object[]) HEADERS);
		for (BusinessEvent event : events) {
			// entries is computed again here with the same filters businessEvents used, so every
			// event listed yields at least one row.
			for (BookingEntry entry : entries(report, event)) {
				// Open events get an empty number cell, and the amount is rounded to its
				// currency's decimal digits, for example two for a currency with two digits.
				write(sheet.getOrCreateRow(row++), event.isClosed() ? event.getBusinessEventNumber() : null, event, entry.getDay(),
						entry.getAccount(), entry.getProfitCenter(), entry.getTransactionType(), entry.getValuationLevel(),
						new FormattedNumber(entry.getValue(), entry.getTransactionCurrency().getDecimalDigits(), true),
						entry.getTransactionCurrency());
			}
		}
		// Freezes the four rows above the entries and no columns.
		sheet.freeze(4, 0);
		for (int column = 0; column < HEADERS.length; column++) {
			// Columns 1 (the event) and 3 (the account) get width 250; all other columns get 110.
			sheet.setColumnWidth(column, column == 1 || column == 3 ? 250 : 110);
		}
	}

	/**
	 * The visible Belege of the container's areas in its Datenebene of the kinds its boxes tick (Manuelle Buchungen, Formulare,
	 * Excel-Buchungen, Apps, Datenimporte, Überleitungsbuchungen), only the closed ones where it asks so, with a line it
	 * chooses ({@link #entries}), by their booked days or their numbers.
	 */
	public static List<BusinessEvent> businessEvents(BusinessEventReportContainer report) {
		// The time level is resolved once, and each selected area's journal is read at that level.
		TimeLevel timeLevel = IdentifiableManager.current().getIdentifiableThrowRuntimeException(report.getTimeLevel().getObjectID());
		List<BusinessEvent> events = new ArrayList<>();
		for (IdentifiableView view : report.getFinancialAreaList()) {
			FinancialArea financialArea = IdentifiableManager.current().getIdentifiableThrowRuntimeException(view.getObjectID());
			Iterator<BusinessEvent> all = timeLevel.getJournal(financialArea).getBusinessEvents();
			while (all.hasNext()) {
				BusinessEvent event = all.next();
				// An event is kept only if it is visible, closed when the report asks for closed
				// ones, of a ticked kind, and has at least one matching entry, so no event yields
				// zero rows.
				if (!(event instanceof InvisibleBusinessEvent) && (!report.isOnlyClosedBusinessEvents() || event.isClosed())
						&& isOfChosenKind(report, event) && !entries(report, event).isEmpty()) {
					events.add(event);
				}
			}
		}
		if (report.getSortType() == BusinessEventReportContainer.SORT_TYPE_BOOKING_DATE) {
			// Events are ordered by the range of days they were booked on.
			events.sort(Comparator.comparing(BusinessEvent::calculateBookedDayRange));
		}
		else if (report.getSortType() == BusinessEventReportContainer.SORT_TYPE_CHANGE_DATE) {
			// by their last change event, as the journal orders them; one with none first
			Map<ChangeEventOwner, ChangeEvent[]> changes = ChangeEventManager.current().getFirstAndLastChangeEvents(
					events.stream().filter(ChangeEventOwner.class::isInstance).map(ChangeEventOwner.class::cast).toList());
			// Only ChangeEventOwner events are looked up, in a single call; index 1 of the pair is
			// read as the last change, and events missing from the map are keyed null.
			events.sort(Comparator.comparing((BusinessEvent event) -> changes.containsKey(event) ? changes.get(event)[1].getTimeStamp() : null,
					Comparator.nullsFirst(Comparator.naturalOrder())));
		}
		else {
			// Any other sort type orders by event number, ascending.
			events.sort(Comparator.comparingInt(BusinessEvent::getBusinessEventNumber));
		}
		return events;
	}

	/** The Beleg's lines booked in the container's Zeitraum, and on a Hauptbuch's or Nebenbuch's account where it asks so. */
	public static List<BookingEntry> entries(BusinessEventReportContainer report, BusinessEvent event) {
		List<BookingEntry> entries = new ArrayList<>();
		Iterator<BookingEntry> all = EntryManager.getEntries(event);
		while (all.hasNext()) {
			BookingEntry entry = all.next();
			FinancialPositionModel ledger = entry.getAccount().getPositionModel();
			// Because && binds tighter than ||, the filter means a sub-ledger, or a general ledger
			// that is not a statistic book. For example, with the flag set, an entry on a
			// statistic general ledger is dropped.
			if (report.getPeriod().contains(LisaTimeUtil.dateToLisaDay(entry.getDay())) && (!report.isOnlyGeneralAndSubledgerBookings()
					|| ledger instanceof SubLedger || ledger instanceof GeneralLedger && !((GeneralLedger) ledger).isStatisticBook())) {
				entries.add(entry);
			}
		}
		return entries;
	}

	/** Whether the box of the Beleg's kind is ticked; an App's Beleg ("Buchung - App") and an Assistent's are Apps. */
	private static boolean isOfChosenKind(BusinessEventReportContainer report, BusinessEvent event) {
		if (event instanceof DefaultBusinessEvent) {
			// The switch expression must cover every DefaultBEType constant; SLAVE counts under
			// the wizard box.
			return switch (((DefaultBusinessEvent) event).getDefaultBEType()) {
				case MANUAL -> report.isManualBookings();
				case EXCEL_PLANNNING -> report.isExcelBookings();
				case SUSA_IMPORT -> report.isImportBookings();
				case SLAVE -> report.isWizardBookings();
			};
		}
		// Form events follow the form box and balance lead-over events the lead-over box; any
		// other event type follows the wizard box.
		return event instanceof FormBusinessEvent ? report.isFormBookings()
				: event instanceof BalanceLeadOverBE ? report.isLeadOverBookings() : report.isWizardBookings();
	}

	/**
	 * Value i goes into column i, starting at 0, so the argument order decides the column order.
	 */
	private static void write(POIRow row, Object... values) throws ExcelException {
		for (int column = 0; column < values.length; column++) {
			row.getOrCreateCell(column).setValue(values[column], true);
		}
	}
}
