package com.calnolio.summa.parser.summa.database;

import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.ImportException;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParser;
import com.calnolio.summa.parser.util.AbstractSuSaParser;
import com.calnolio.summa.parser.util.DefaultImportContext;
import com.calnolio.summa.parser.util.DefaultImportDialogPanelConfig;
import com.calnolio.summa.parser.util.DefaultImportDialogPanelController;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.communication.servlet.imdb.SummaDatabaseParserServlet;
import com.calnolio.summa.shared.container.SuSaDocument;

import java.time.LocalDate;
import java.time.YearMonth;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.base_util.StringUtil;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Imports values of this database: for each chosen legal entity, the balances or movements of its
 * financial value holder (named by the id in the data source) in the configured currency are read
 * on the server and booked to the legal entity. Where a legal entity has a period offset, the
 * months read lie that many months later than the months imported to.
 */
public class SummaDatabaseParser extends AbstractSuSaParser {

	@NotNull
	@Override
	public SuSaParser.ImportDialogPanelController createImportDialogPanelController() throws ImportException {
		Company[] companies = new SummaDatabaseParserConfig(getSuSaParserContext()).getActivatedCompanies();
		if (companies.length == 0) {
			throw new ImportException(UIText.DE("Bitte legen Sie in der Konfiguration der Datenquelle mindestens einen Buchungskreis an!"));
		}
		DefaultImportDialogPanelConfig config = new DefaultImportDialogPanelConfig(DefaultImportDialogPanelConfig.TYPE_MULTI_COMPANY_CHOOSER
				+ DefaultImportDialogPanelConfig.TYPE_MONTH_RANGE + DefaultImportDialogPanelConfig.TYPE_ALL_TIME_LEVELS
				+ DefaultImportDialogPanelConfig.TYPE_VALUATIONLEVELS + DefaultImportDialogPanelConfig.TYPE_SUSA_SALDO_OR_VERKEHRSZAHLEN);
		config.setChoosableCompanies(companies);
		return new DefaultImportDialogPanelController(getSuSaParserContext(), config);
	}

	@Override
	public String toString() {
		return SuSaParserMetaInfo.SUMMA_DATABASE_PARSER_META_INFO.getNameTranslated();
	}

	@Override
	public SuSaDocument parse() throws ImportParseException, UserAbortedException {
		DefaultImportContext context = (DefaultImportContext) getImportController().getSuSaParserImportContext();
		byte importType = context.getImportType();
		if (importType != SuSaDocument.TYPE_VERKEHRSZAHLEN && importType != SuSaDocument.TYPE_SUSA_SALDO) {
			throw new ImportParseException(UIText.textDE("Die Importart %1 wird für diese Datenquelle nicht unterstützt.")
					.param("%1", importType >= SuSaDocument.TYPE_AUTOBOOKING && importType <= SuSaDocument.TYPE_OPENING_BALANCE
							? SuSaDocument.createImportTypeDescription(importType) : Text.safeValueOf(importType)).build());
		}
		Company[] companies = context.getCompanies();
		if (companies == null || companies.length == 0) {
			throw new ImportParseException(UIText.DE("Bitte wählen Sie einen Buchungskreis!"));
		}
		MonthRange range = context.getMonthRange();
		SuSaDocument document = new SuSaDocument();
		document.setImportType(importType);
		SummaDatabaseParserServlet servlet = ServletAccess.get(SummaDatabaseParserServlet.class);
		for (Company company : companies) {
			if (checkStop()) {
				throw new UserAbortedException();
			}
			appendLine(UIText.textDE("Buchungskreis: %1").param("%1", Text.safeValueOf(company.getName())).build());
			int offset = company.getPeriodOffset();
			MonthRange sourceRange = new MonthRange(range.getFirstMonth().createMonth(offset), range.getLastMonth().createMonth(offset));
			String holder = StringUtil.isEmpty(company.getIdInDataSource()) ? company.getIdInSumma() : company.getIdInDataSource();
			try {
				if (importType == SuSaDocument.TYPE_SUSA_SALDO) {
					SuSaDocument.BusinessEvent event = servlet.readSaldoBusinessEvent(context.getTimeLevel().getObjectID(), holder,
							company.getCurrency(), context.getValuationLevel().getObjectID(), sourceRange, company.getFirstMonthOfFinancialYear());
					// the balance stands for the last month imported to
					event.setBookingDay(LisaTimeUtil.toDate(range.getLastDay()));
					addEvent(document, event, company, 0);
				} else {
					for (SuSaDocument.BusinessEvent event : servlet.readMovementBusinessEvents(context.getTimeLevel().getObjectID(), holder,
							company.getCurrency(), context.getValuationLevel().getObjectID(), sourceRange)) {
						addEvent(document, event, company, offset);
					}
				}
			} catch (ServerAccessException e) {
				throw new ImportParseException(e);
			}
		}
		return document;
	}

	/**
	 * Adds the event read for the legal entity, booked to it (its short name), dated the offset
	 * months earlier and in the configured currency where the event has none.
	 */
	private static void addEvent(SuSaDocument document, SuSaDocument.BusinessEvent event, Company company, int offset) {
		String identifier = StringUtil.isEmpty(company.getIdInSumma()) ? company.getName() : company.getIdInSumma();
		for (SuSaDocument.BusinessEvent.Entry entry : event.getEntries()) {
			entry.setProfitCenterName(XMLUtil.enhanceName(identifier));
		}
		if (offset != 0 && !event.getBookingDay().isNIL()) {
			event.setBookingDay(shift(event.getBookingDay(), -offset));
		}
		if (event.getTransactionCurrency() == null && !StringUtil.isEmpty(company.getCurrency())) {
			event.setTransactionCurrency(company.getCurrency());
		}
		document.addBusinessEvent(event);
	}

	/** The day the months later (earlier if negative); the last day of a month stays the last day. */
	private static Date shift(Date day, int months) {
		LocalDate date = day.toLocalDate();
		YearMonth month = YearMonth.from(date).plusMonths(months);
		boolean lastDay = date.getDayOfMonth() == date.lengthOfMonth();
		return Date.valueOf(lastDay ? month.atEndOfMonth() : month.atDay(Math.min(date.getDayOfMonth(), month.lengthOfMonth())));
	}
}
