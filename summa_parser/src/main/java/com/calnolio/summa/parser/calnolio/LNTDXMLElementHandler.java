/*
 * Turns the elements of a CalnoLio transport document, handed over one at a time, into entries of
 * a shared parser context and into lines of an import log. handleElement asks the nested factory
 * for the handler that matches the element name and runs it at once. Every handler receives the
 * same document, message appender and context. Header and Config elements only write summary
 * lines. ValuationLevel, Consolidatable and Period elements mark boundaries at which the context
 * first flushes what it has collected and is then reset, and each Entry element adds a single
 * value under the current boundary.
 */
package com.calnolio.summa.parser.calnolio;

import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.MessageAppender;
import com.calnolio.summa.parser.util.datasource.Account;
import com.calnolio.summa.parser.util.datasource.AccountType;
import com.calnolio.summa.parser.util.datasource.BookingPeriod;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.parser.util.datasource.LegalEntityPartner;
import com.calnolio.summa.parser.util.datasource.ProfitCenter;
import com.calnolio.summa.parser.util.datasource.ValuationLevel;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.summa.shared.container.TechnicalConfig;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.parse.Parser;
import ln.base_data.text.Text;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.interval.MonthInterval;
import ln.base_data.time.period.parsers.TimeParsers;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.DateTime;
import ln.base_data.time.point.Month;
import ln.base_data.time.point.TimeOfDay;
import ln.base_data.time.point.UTC;
import ln.base_data.time.point.parsers.DateParsers;
import ln.base_data.time.point.parsers.MonthParsers;
import ln.base_data.time.point.parsers.YearMonthDayParserResult;
import ln.base_encode.Encodings;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.Util;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Base of all element handlers; a subclass implements only doHandle and reaches the shared state
 * through the protected fields set in the constructor.
 */
public abstract class LNTDXMLElementHandler {
	protected final SuSaDocument suSaDocument;
	protected final LNTDParserContext parserContext;

	protected final MessageAppender messageAppender;
	
	public LNTDXMLElementHandler(SuSaDocument suSaDocument, MessageAppender messageAppender, LNTDParserContext parserContext) {
		this.suSaDocument = suSaDocument;
		this.messageAppender = messageAppender;
		this.parserContext = parserContext;
	}
	
	/**
	 * Delegates to doHandle without wrapping, so an ImportParseException from a subclass reaches
	 * the caller unchanged.
	 */
	public void handle(LNElement element) throws ImportParseException{
		doHandle(element);
	}
	
	protected abstract void doHandle(LNElement element) throws ImportParseException;
	
	/**
	 * Convenience for subclasses; it writes straight to the shared appender, so lines appear in
	 * the order the handlers run.
	 */
	public void appendLine(@NotNull Data params) {
		messageAppender.appendLine(params);
	}
	
	/**
	 * A new handler is built for each element, so handlers keep nothing between elements; any
	 * state that must outlive one element lives in parserContext.
	 */
	public static void handleElement(LNElement element, SuSaDocument suSaDocument, MessageAppender messageAppender, LNTDParserContext parserContext) throws ImportParseException {
		LNTDXMLElementHandler handler = LNTDElementHandlerFactory.createLNTDXmlElementHandler(element, suSaDocument, messageAppender, parserContext);
		handler.handle(element);
	}

	/**
	 * TimeUtil reports failure with a NIL month rather than an exception, so the NIL case is
	 * turned into an ImportParseException quoting the raw text, and callers never receive a NIL
	 * month.
	 */
	protected Month parseMonth(String monthString, Parser<YearMonthDayParserResult> parser) throws ImportParseException {
		final Month month = TimeUtil.parseMonth(monthString, parser);
		if (month.isNIL()) {
			throw new ImportParseException(UIText.textDE("Datumsformat fehlerhaft: %1").param("%1", Text.safeValueOf(monthString)).build());
		}
		return month;
	}
	
	public static class LNTDElementHandlerFactory {
		/**
		 * The handler is chosen by exact, case-sensitive comparison of the element name. A name
		 * outside the eight listed ones ends in IllegalStateException rather than
		 * ImportParseException, so callers may pass only elements of this set.
		 */
		public static LNTDXMLElementHandler createLNTDXmlElementHandler(LNElement element, SuSaDocument suSaDocument, MessageAppender messageAppender, LNTDParserContext parserContext){
			if (Util.equals(element.getName(), "CalnoLioTransportDocument")){
				return new CalnoLioTransportDocumentHandler(suSaDocument, messageAppender, parserContext);
			}
			if (Util.equals(element.getName(), "Config")){
				return new ConfigHandler(suSaDocument, messageAppender, parserContext);
			}
			if (Util.equals(element.getName(), "ValuationLevel")){
				return new ValuationLevelHandler(suSaDocument, messageAppender, parserContext);
			}
			if (Util.equals(element.getName(), "Consolidatable")){
				return new ConsolidatableHandler(suSaDocument, messageAppender, parserContext);
			}
			if (Util.equals(element.getName(), "Period")){
				return new PeriodHandler(suSaDocument, messageAppender, parserContext);
			}
			if (Util.equals(element.getName(), "Section")){
				return new SectionHandler(suSaDocument, messageAppender, parserContext);
			}
			if (Util.equals(element.getName(), "Values")){
				return new ValuesHandler(suSaDocument, messageAppender, parserContext);
			}
			if (Util.equals(element.getName(), "Entry")){
				return new EntryHandler(suSaDocument, messageAppender, parserContext);
			}
			throw new IllegalStateException("snh: unknown ElementName!");
		}
	}
	
	
	//Subclasses
	private static final class CalnoLioTransportDocumentHandler extends LNTDXMLElementHandler{
		/**
		 * Only this exact string is accepted; any other version, older or newer, stops the import
		 * with a request to update and export again.
		 */
		public static final String VERSION = "2.0";

		public CalnoLioTransportDocumentHandler(SuSaDocument suSaDocument, MessageAppender messageAppender, LNTDParserContext parserContext) {
			super(suSaDocument, messageAppender, parserContext);
		}


		@Override
		protected void doHandle(LNElement element) throws ImportParseException {
			final String version = XMLUtil.getString(element, "version");

			if (!version.equals(VERSION)) {
				throw new ImportParseException(UITextBlock.textDE("Nicht unterst\u00fctzte Version: %1\n" +
						"Bitte f\u00fchren Sie ein Softwareupdate durch und erzeugen Sie das CalnoLio Transport Dokument erneut!")
						.param("%1", Text.safeValueOf(version))
						.build());
			}

			// Export date and time come from one of two forms: separate exportDate and exportTime
			// attributes, used only when both are present, and otherwise a single encoded
			// exportUTC value converted to local date and time.
			final Date exportDate;
			final TimeOfDay exportTime;
			if (XMLUtil.containsAttribute(element, "exportDate")
					&& XMLUtil.containsAttribute(element, "exportTime")) {
				exportDate = TimeUtil.parseDate(XMLUtil.getString(element, "exportDate"), DateParsers.ISO8601);
				// Date and time are checked for NIL separately, so the error message quotes the
				// exact text that failed to parse.
				if (exportDate.isNIL()) {
					throw new ImportParseException(UIText.textDE("Datumsformat fehlerhaft: %1").param("%1", Text.safeValueOf(XMLUtil.getString(element, "exportDate"))).build());
				}
				exportTime = TimeUtil.parseTimeOfDay(XMLUtil.getString(element, "exportTime"), TimeParsers.HOUR_MINUTE_SECOND);
				if (exportTime.isNIL()) {
					throw new ImportParseException(UIText.textDE("Zeitformat fehlerhaft: %1").param("%1", Text.safeValueOf(XMLUtil.getString(element, "exportTime"))).build());
				}
			} else {
				// The decoded object is cast to UTC, so exportUTC must hold an XML encoding of a
				// UTC value; any other type fails with ClassCastException.
				final DateTime exportDateTime = ((UTC) Encodings.decodeFromXML(
						XMLUtil.getString(element, "exportUTC")
				)).toLocalDateTime();
				exportDate = exportDateTime.getDate();
				exportTime = exportDateTime.getTimeOfDay();
			}
			final String exportingUser = XMLUtil.getString(element, "exportUser");

			// Header lines are written only after all parsing succeeded, so a bad date or time
			// leaves no partial header in the log.
			appendLine(UIText.textDE("Version: %1").param("%1", Text.safeValueOf(version)).build());
			appendLine(UIText.textDE("Exportiert am %1 um %2 von %3.")
					.param("%1", exportDate.format(BaseLocaleManager.getDataFormatContext()))
					.param("%2", exportTime.format(BaseLocaleManager.getDataFormatContext()))
					.param("%3", Text.safeValueOf(exportingUser))
					.build());
			// A NIL text line separates the header from the log output that follows.
			appendLine(Text.NIL);
		}

	}

	private static final class ConfigHandler extends LNTDXMLElementHandler {

		public ConfigHandler(SuSaDocument suSaDocument, MessageAppender messageAppender, LNTDParserContext parserContext) {
			super(suSaDocument, messageAppender, parserContext);
		}

		@Override
		protected void doHandle(LNElement element) throws ImportParseException {
			// All children are read into the three lists before any line is written, so a
			// malformed child aborts the import before a partial summary reaches the log. Any
			// exception, including the ImportParseException from parseMonth, is rewrapped below
			// with a generic message that carries the original message data.
			try {
				final List<ValuationLevel2> valuationLevels = new ArrayList<ValuationLevel2>();
				final List<CompanyConfig> companyConfigs = new ArrayList<CompanyConfig>();
				final List<LevelKey> levelKeys = new ArrayList<LevelKey>();
				
				//MonthRange
				final LNElement monthRangeElement = element.getChild("MonthRange");
				final Month firstMonth = this.parseMonth(XMLUtil.getString(monthRangeElement, "firstMonth"), MonthParsers.ISO8601_MONTH);
				final Month lastMonth = this.parseMonth(XMLUtil.getString(monthRangeElement, "lastMonth"), MonthParsers.ISO8601_MONTH);
				// Both bounds must parse as ISO 8601 months. They are combined into a month
				// interval and converted to the MonthRange type, whose string form is shown as the
				// period line.
				final MonthRange range = LisaTimeLegacyUtil.dataMonthIntervalToLisaMonthRange(MonthInterval.valueOf(firstMonth, lastMonth));

				//TimeLevel
				final LNElement timeLevelElement = element.getChild("TimeLevel");
				final String timeLevelName = XMLUtil.getString(timeLevelElement, "name");

				//Valuation Levels
				for (LNElement valuationLevelElement : (List<LNElement>) (List) element.getChild("ValuationLevels").getChildren()) {
					valuationLevels.add(new ValuationLevel2(valuationLevelElement));
				}
				//Consolidatables
				for (LNElement consolidatableElement : (List<LNElement>) (List) element.getChild("Consolidatables").getChildren()) {
					companyConfigs.add(new CompanyConfig(consolidatableElement));
				}
				//Sections
				for (LNElement sectionElement : (List<LNElement>) (List) element.getChild("Sections").getChildren()) {
					levelKeys.add(new LevelKey(sectionElement));
				}

				messageAppender.appendLine(UIText.textDE("Datenebene: %1").param("%1", Text.safeValueOf(timeLevelName)).build());
				messageAppender.appendLine(UIText.textDE("Zeitraum: %1").param("%1", Text.safeValueOf(range.toString())).build());
				messageAppender.appendLine(Text.NIL);
				// Each section of the summary starts with the number of items read, followed by
				// one indented line per item in document order.
				messageAppender.appendLine(UIText.textDE("Bewertungsebenen (%1):").param("%1", valuationLevels.size()).build());
				for (ValuationLevel2 valuationLevel : valuationLevels) {
					messageAppender.appendLine(Text.valueOf("  - " + valuationLevel.getName()));
				}
				messageAppender.appendLine(Text.NIL);
				messageAppender.appendLine(UIText.textDE("Buchungskreise (%1):").param("%1", companyConfigs.size()).build());
				for (CompanyConfig companyConfig : companyConfigs) {
					final Data companyText;
					// Companies that include business units get an extra marker after their name;
					// each line then also shows the transaction currency name in parentheses.
					if (companyConfig.isIncludeBusinessUnits()) {
						companyText = UIText.textDE("%1 (inkl. KST)").param("%1", Text.safeValueOf(companyConfig.getName())).build();
					} else {
						companyText = Text.safeValueOf(companyConfig.getName());
					}
					final String transactionCurrencyName = companyConfig.getTransactionCurrencyName();
					this.messageAppender.appendLine(Text.valueOf("  - " + companyText + " (" + transactionCurrencyName + ")"));
				}
				messageAppender.appendLine(Text.NIL);
				messageAppender.appendLine(UIText.textDE("Arbeitsbereiche (%1):").param("%1", levelKeys.size()).build());
				for (LevelKey levelKey : levelKeys) {
					messageAppender.appendLine(Text.valueOf("  - " + levelKey.getName()));
				}
				messageAppender.appendLine(Text.NIL);
			} catch (Exception e) {
				throw new ImportParseException(UITextBlock
						.textDE("Es ist ein Fehler aufgetreten beim Auslesen der LNTD Datei: %1")
						.param("%1", LNException.getMessageDataFrom(e)).build(), e);
			}
		}
	}

	private final static class ValuationLevelHandler extends LNTDXMLElementHandler {
		public ValuationLevelHandler(SuSaDocument suSaDocument, MessageAppender messageAppender, LNTDParserContext parserContext) {
			super(suSaDocument, messageAppender, parserContext);
		}

		@Override
		protected void doHandle(LNElement element) {
			final String name = XMLUtil.getString(element, "name");

			// If a period is already collected, its values belong to the previous valuation level.
			// They are therefore written to the document first, and only then is the context reset
			// for the new level.
			if (parserContext.isPeriodAvailable()){
				parserContext.fillSuSaDocument(messageAppender);
			}
			// The new level is built from the name attribute alone.
			parserContext.clearForValuationLevel(new ValuationLevel(name));
		}
	}

	private final static class ConsolidatableHandler extends LNTDXMLElementHandler{

		public ConsolidatableHandler(SuSaDocument suSaDocument, MessageAppender messageAppender, LNTDParserContext parserContext) {
			super(suSaDocument, messageAppender, parserContext);
		}

		@Override
		protected void doHandle(LNElement element) {
			final String name = XMLUtil.getString(element, "name");
			final String currency = XMLUtil.getString(element, "currency");
			Company company  = new Company();
			company.setName(name);
			company.setCurrency(currency);

			// Same flush-then-reset order as for valuation levels, here for a new company built
			// from the name and currency attributes.
			if (parserContext.isPeriodAvailable()){
				parserContext.fillSuSaDocument(messageAppender);
			}
			this.parserContext.clearForConsolidateable(company);
		}
	}

	private final static class PeriodHandler extends LNTDXMLElementHandler {
		public PeriodHandler(SuSaDocument suSaDocument, MessageAppender messageAppender, LNTDParserContext parserContext) {
			super(suSaDocument, messageAppender, parserContext);
		}
		@Override
		protected void doHandle(LNElement element) throws ImportParseException {
			final String monthString = XMLUtil.getString(element, "month");
			final Month month = this.parseMonth(monthString, MonthParsers.ISO8601_MONTH);

			// The previous period is flushed before the next one starts. Both the parsed month and
			// the raw month string are handed to the context.
			if (parserContext.isPeriodAvailable()){
				parserContext.fillSuSaDocument(messageAppender);
			}
			this.parserContext.clearForPeriod(month, monthString);
		}
	}

	/**
	 * Section and Values elements need no action. They still need a handler, because otherwise the
	 * factory would reject them.
	 */
	private final static class SectionHandler extends LNTDXMLElementHandler {
		public SectionHandler(SuSaDocument suSaDocument, MessageAppender messageAppender, LNTDParserContext parserContext) {
			super(suSaDocument, messageAppender, parserContext);
		}
		@Override
		protected void doHandle(LNElement element) {
		}
	}

	private final static class ValuesHandler extends LNTDXMLElementHandler {
		public ValuesHandler(SuSaDocument suSaDocument, MessageAppender messageAppender, LNTDParserContext parserContext) {
			super(suSaDocument, messageAppender, parserContext);
		}
		@Override
		protected void doHandle(LNElement element) {
		}
	}

	/**
	 * Adds one value to the context under the valuation level, company and period set by the
	 * preceding boundary elements.
	 */
	private final static class EntryHandler extends LNTDXMLElementHandler {

		public EntryHandler(SuSaDocument suSaDocument, MessageAppender messageAppender, LNTDParserContext parserContext) {
			super(suSaDocument, messageAppender, parserContext);
		}
		@Override
		protected void doHandle(LNElement element) {
			final LNElement glAccountElement = element.getChild("account");
			final LNElement profitCenterElement = element.getChild("profitCenter");
			final LNElement transactionTypeElement = element.getChild("transactionType");
			final LNElement legalEntityPartnerElement = element.getChild("legalEntityPartner");
			final LNElement valueElement = element.getChild("value");

			String glAccount = XMLUtil.getString(glAccountElement, "name");
			String glAccountType = XMLUtil.getString(glAccountElement, "accountType");
			String profitCenter = XMLUtil.getString(profitCenterElement, "name");
			// The transactionType and legalEntityPartner children are optional and become null
			// when absent; account, profitCenter and value are expected to be present.
			String transactionType = transactionTypeElement == null ? null : XMLUtil.getString(transactionTypeElement, "name");
			String legalEntityPartner = legalEntityPartnerElement == null ? null : XMLUtil.getString(legalEntityPartnerElement, "name");

			// An empty account type is treated like a missing one.
			if (glAccountType != null && glAccountType.equals("")){
				glAccountType = null;
			}

			// Import type 3 reads end values, all others the increases and decreases
			final String valueAttribute = this.parserContext.getImportType() == SuSaDocument.TYPE_SUSA_SALDO ? "endValue" : "incAndDecValue";

			// Ignore retained accounts for import type 1
			if (this.parserContext.getImportType() == SuSaDocument.TYPE_AUTOBOOKING
				&& XMLUtil.getBoolean(glAccountElement, "retained", false)) {
				// Retained accounts are skipped before any account, profit center or partner is
				// registered, so they leave nothing behind in the context.
				return;
			}

			// The attribute chosen above is read as a double.
			final double value = XMLUtil.getDouble(valueElement, valueAttribute);
			// The month stored in the context is converted to the Month type before the booking
			// period is built from it.
			final BookingPeriod bookingPeriod = BookingPeriod.create((Month) Month.TYPE.convert(parserContext.getMonth()), 12);

			final Account glAccountS;
			// Accounts are looked up by name and created on first use, with the name as both id
			// and display name. setUseIDAsNamePart(false) is applied only when the account is
			// created here.
			if (this.parserContext.containsAccount(AccountType.GL_ACCOUNT, glAccount )) {
				glAccountS = this.parserContext.getAccount(AccountType.GL_ACCOUNT, glAccount );
			} else {
				glAccountS = this.parserContext.addAccount(AccountType.GL_ACCOUNT, glAccount , glAccount );
				glAccountS.setUseIDAsNamePart(false);
			}

			final ProfitCenter profitCenterS;
			// Same get-or-create pattern for the profit center, keyed by its name.
			if (this.parserContext.containsProfitCenter(profitCenter)) {
				profitCenterS = this.parserContext.getProfitCenter(profitCenter);
			} else {
				profitCenterS = this.parserContext.addProfitCenter(profitCenter, profitCenter);
				profitCenterS.setUseIDAsNamePart(false);
			}

			LegalEntityPartner legalEntityPartnerS = null;
			// A null, empty or whitespace-only partner number means no partner. Otherwise the
			// number is stored as a technical config attribute and the partner is fetched or
			// created through the context.
			if (legalEntityPartner != null && !legalEntityPartner.trim().isEmpty()) {
				TechnicalConfig config = new TechnicalConfig();
				config.setAttribute("legalEntityPartnerNr", legalEntityPartner);
				legalEntityPartnerS = this.parserContext.getOrCreateLegalEntityPartner(legalEntityPartner, config);
			}

			// The transaction type is resolved through getOrCreate only when present. Any null
			// part goes straight to addValue.
			parserContext.addValue(profitCenterS , transactionType == null ? null : this.parserContext.getOrCreateTransactionType(transactionType)
					, legalEntityPartnerS , glAccountS, glAccountType, bookingPeriod, value);
		}
	}

}
