package com.calnolio.summa.database.model.excel.standardreporting;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.businessevent.InvisibleBusinessEvent;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.shared.container.businessevent.BusinessEventReportContainer;
import com.calnolio.summa.shared.container.excel.standardreporting.StandardReportContainer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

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

	private static final String[] HEADERS = { "Belegnummer", "Beleg", "Buchungsdatum", "Konto", "Profit Center", "Bewegungsart",
			"Bewertungsebene", "Betrag", "Währung" };

	@Override
	public void fillReport(ExcelWorkbook workbook, StandardReportContainer container) throws ExcelException {
		BusinessEventReportContainer report = (BusinessEventReportContainer) container;
		List<BusinessEvent> events = businessEvents(report);
		if (events.isEmpty()) {
			throw new IllegalUserActionException(UIText.DE("Für die von Ihnen getroffene Auswahl sind keine Buchungen vorhanden."),
					BusinessEventReportContainer.ERROR_CODE_NO_BOOKINGS);
		}
		POISheet sheet = ((POIWorkbook) workbook).appendSheet("Buchungsbericht");
		int row = 0;
		write(sheet.getOrCreateRow(row++), report.getName());
		write(sheet.getOrCreateRow(row++), UIText.DE("Datenebene:"), IdentifiableManager.current().getIdentifiableThrowRuntimeException(
				report.getTimeLevel().getObjectID()));
		row++;
		write(sheet.getOrCreateRow(row++), (Object[]) HEADERS);
		for (BusinessEvent event : events) {
			Iterator<BookingEntry> entries = EntryManager.getEntries(event);
			while (entries.hasNext()) {
				BookingEntry entry = entries.next();
				write(sheet.getOrCreateRow(row++), event.isClosed() ? event.getBusinessEventNumber() : null, event, entry.getDay(),
						entry.getAccount(), entry.getProfitCenter(), entry.getTransactionType(), entry.getValuationLevel(),
						new FormattedNumber(entry.getValue(), entry.getTransactionCurrency().getDecimalDigits(), true),
						entry.getTransactionCurrency());
			}
		}
		sheet.freeze(4, 0);
		for (int column = 0; column < HEADERS.length; column++) {
			sheet.setColumnWidth(column, column == 1 || column == 3 ? 250 : 110);
		}
	}

	/**
	 * The visible Belege of the container's areas in its Datenebene, only the closed ones where it asks so, by their booked
	 * days or their numbers.
	 */
	public static List<BusinessEvent> businessEvents(BusinessEventReportContainer report) {
		TimeLevel timeLevel = IdentifiableManager.current().getIdentifiableThrowRuntimeException(report.getTimeLevel().getObjectID());
		List<BusinessEvent> events = new ArrayList<>();
		for (IdentifiableView view : report.getFinancialAreaList()) {
			FinancialArea financialArea = IdentifiableManager.current().getIdentifiableThrowRuntimeException(view.getObjectID());
			Iterator<BusinessEvent> all = timeLevel.getJournal(financialArea).getBusinessEvents();
			while (all.hasNext()) {
				BusinessEvent event = all.next();
				if (!(event instanceof InvisibleBusinessEvent) && (!report.isOnlyClosedBusinessEvents() || event.isClosed())) {
					events.add(event);
				}
			}
		}
		if (report.getSortType() == BusinessEventReportContainer.SORT_TYPE_BOOKING_DATE) {
			events.sort(Comparator.comparing(BusinessEvent::calculateBookedDayRange));
		}
		else {
			events.sort(Comparator.comparingInt(BusinessEvent::getBusinessEventNumber));
		}
		return events;
	}

	private static void write(POIRow row, Object... values) throws ExcelException {
		for (int column = 0; column < values.length; column++) {
			row.getOrCreateCell(column).setValue(values[column], true);
		}
	}
}
