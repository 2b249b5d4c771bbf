package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.lisa.time.Day;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.summa.client.sections.importconfiguration.ImportDialogPanel;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParser;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParserImportContext;
import com.calnolio.summa.parser.util.AbstractSuSaParser;
import com.calnolio.summa.parser.util.AbstractSuSaParserImportDialogPanelController;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.parser.util.datasource.Account;
import com.calnolio.summa.parser.util.datasource.AccountType;
import com.calnolio.summa.parser.util.datasource.BookingPeriod;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.parser.util.datasource.LegalEntityPartner;
import com.calnolio.summa.parser.util.datasource.Pool;
import com.calnolio.summa.parser.util.datasource.ProfitCenter;
import com.calnolio.summa.parser.util.datasource.TransactionType;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.container.SuSaDocument;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Imports balances or movements from a database over JDBC with the SQL queries configured for the
 * data source (see SQLQueryNode). Before a query runs, its placeholders are replaced (see
 * Transformer); it runs once per chosen legal entity where it uses %COMPANY%, else once.
 * <p>
 * A single query returns all columns. Multiple queries return the values (with the numbers of
 * account, cost center, transaction type and partner) and, each from a query of its own, the names
 * for those numbers. Values in the local currency are the value column less the credit column
 * where one is chosen; values in a transaction currency come from the transaction currency columns
 * and go into business events of that currency. Rows of legal entities not configured for the data
 * source are left out.
 */
public class SummaJDBCParser extends AbstractSuSaParser {

	/** The values the placeholders of a query are replaced with. */
	public interface TransformerValueHolder {

		/** The legal entity's id in the data source. */
		@Nullable
		String getCompany();

		@Nullable
		String getTimeLevel();

		@Nullable
		String getValuationLevel();

		@Nullable
		Month getMonth();

		@Nullable
		MonthRange getMonthRange();
	}

	public static class DefaultTransformerValueHolder implements TransformerValueHolder {
		private final String company;
		private final String timeLevel;
		private final String valuationLevel;
		private final Month month;
		private final MonthRange monthRange;

		public DefaultTransformerValueHolder(@Nullable String company, @Nullable String timeLevel, @Nullable String valuationLevel,
				@Nullable Month month, @Nullable MonthRange monthRange) {
			this.company = company;
			this.timeLevel = timeLevel;
			this.valuationLevel = valuationLevel;
			this.month = month;
			this.monthRange = monthRange;
		}

		@Override
		public String getCompany() {
			return company;
		}

		@Override
		public String getTimeLevel() {
			return timeLevel;
		}

		@Override
		public String getValuationLevel() {
			return valuationLevel;
		}

		@Override
		public Month getMonth() {
			return month;
		}

		@Override
		public MonthRange getMonthRange() {
			return monthRange;
		}
	}

	/** A query can't be made ready to run. */
	public static class TransformException extends Exception {
		private static final long serialVersionUID = 1L;

		public TransformException(String message) {
			super(message);
		}
	}

	/**
	 * Replaces the placeholders of a query, in any case: %COMPANY% by the legal entity (its single
	 * quotes doubled, as it normally stands in a string literal), %FIRSTDAYOFMONTH:pattern% and
	 * %LASTDAYOFMONTH:pattern% by the first and last day of the month, and
	 * %FIRSTDAYOFMONTHRANGE:pattern% and %LASTDAYOFMONTHRANGE:pattern% by the first day of the
	 * range's first month and the last day of its last month. In a pattern, yyyy, yy, mm and dd
	 * (any case) stand for year, two-digit year, month and day; other characters stay. Other text,
	 * also other %...%, stays as it is.
	 */
	public static class Transformer {
		private static final String[] DAY_VARIABLES = { SQLQueryNode.VARIABLE_FIRST_DAY_OF_MONTH_RANGE,
				SQLQueryNode.VARIABLE_LAST_DAY_OF_MONTH_RANGE, SQLQueryNode.VARIABLE_FIRST_DAY_OF_MONTH,
				SQLQueryNode.VARIABLE_LAST_DAY_OF_MONTH };

		private final TransformerValueHolder values;

		public Transformer(@NotNull TransformerValueHolder values) {
			this.values = values;
		}

		/**
		 * @throws TransformException if a placeholder is not closed, has no pattern, or its value
		 *         is not known
		 */
		@NotNull
		public String transform(@Nullable String sql) throws TransformException {
			if (sql == null) {
				throw new TransformException("Die SQL-Abfrage ist leer.");
			}
			String upper = upperSameLength(sql);
			StringBuilder result = new StringBuilder(sql.length());
			int i = 0;
			while (i < sql.length()) {
				if (upper.startsWith(SQLQueryNode.VARIABLE_COMPANY, i)) {
					if (values.getCompany() == null) {
						throw new TransformException("Für %COMPANY% ist kein Buchungskreis gewählt.");
					}
					result.append(values.getCompany().replace("'", "''"));
					i += SQLQueryNode.VARIABLE_COMPANY.length();
					continue;
				}
				String variable = dayVariableAt(upper, i);
				if (variable == null) {
					result.append(sql.charAt(i++));
					continue;
				}
				int start = i + variable.length();
				int end = sql.indexOf('%', start);
				if (end < 0) {
					throw new TransformException("Der Platzhalter " + variable + " ist nicht mit % abgeschlossen.");
				}
				String pattern = sql.substring(start, end);
				if (pattern.isBlank()) {
					throw new TransformException("Der Platzhalter " + variable + " hat kein Datumsformat.");
				}
				result.append(format(dayFor(variable), pattern));
				i = end + 1;
			}
			return result.toString();
		}

		/** Upper-cases each character on its own, so that positions stay those of the original. */
		private static String upperSameLength(String s) {
			char[] chars = s.toCharArray();
			for (int k = 0; k < chars.length; k++) {
				chars[k] = Character.toUpperCase(chars[k]);
			}
			return new String(chars);
		}

		@Nullable
		private static String dayVariableAt(String upper, int index) {
			for (String variable : DAY_VARIABLES) {
				if (upper.startsWith(variable, index)) {
					return variable;
				}
			}
			return null;
		}

		private Day dayFor(String variable) throws TransformException {
			boolean range = variable.equals(SQLQueryNode.VARIABLE_FIRST_DAY_OF_MONTH_RANGE)
					|| variable.equals(SQLQueryNode.VARIABLE_LAST_DAY_OF_MONTH_RANGE);
			boolean first = variable.equals(SQLQueryNode.VARIABLE_FIRST_DAY_OF_MONTH_RANGE)
					|| variable.equals(SQLQueryNode.VARIABLE_FIRST_DAY_OF_MONTH);
			if (range) {
				MonthRange monthRange = values.getMonthRange();
				if (monthRange == null) {
					throw new TransformException("Für " + variable + " ist kein Zeitraum gewählt.");
				}
				return first ? monthRange.getFirstDay() : monthRange.getLastDay();
			}
			Month month = values.getMonth();
			if (month == null) {
				throw new TransformException("Für " + variable + " ist kein Monat gewählt.");
			}
			return first ? month.getFirstDay() : month.getLastDay();
		}

		private static String format(Day day, String pattern) {
			StringBuilder sb = new StringBuilder();
			String upper = upperSameLength(pattern);
			int i = 0;
			while (i < pattern.length()) {
				if (upper.startsWith("YYYY", i)) {
					sb.append(String.format("%04d", day.getYear()));
					i += 4;
				} else if (upper.startsWith("YY", i)) {
					sb.append(String.format("%02d", day.getYear() % 100));
					i += 2;
				} else if (upper.startsWith("MM", i)) {
					sb.append(String.format("%02d", day.getMonthOfYear()));
					i += 2;
				} else if (upper.startsWith("DD", i)) {
					sb.append(String.format("%02d", day.getDayOfMonth()));
					i += 2;
				} else {
					sb.append(pattern.charAt(i++));
				}
			}
			return sb.toString();
		}
	}

	/**
	 * Makes a query of the configuration ready to be kept: a query without result columns (e.g. one
	 * made from an SQL view) gets the default ones. The configuration itself stays as it is.
	 */
	public static void prepareQueryNode(@NotNull SQLQueryNode node, @NotNull SuSaParserAssignmentTableContext context) {
		if (node.getResult("Value") == null) {
			node.setDefaultValues();
		}
	}

	@NotNull
	@Override
	public SuSaParser.ImportDialogPanelController createImportDialogPanelController() {
		SQLImportConfigPanel panel = new SQLImportConfigPanel(getSuSaParserContext());
		return new AbstractSuSaParserImportDialogPanelController() {
			@Override
			public ImportDialogPanel getImportDialogPanel() {
				return panel;
			}

			@Override
			public boolean checkReadyForParsing() {
				return panel.isInputValid();
			}

			@Override
			public SuSaParserImportContext getSuSaParserImportContext() {
				return panel.createImportContext();
			}

			@Override
			public void initBySuSaParserImportContext(SuSaParserImportContext context) {
				panel.applyContext((SummaJDBCParserImportContext) context);
			}
		};
	}

	@Override
	public String toString() {
		return SuSaParserMetaInfo.SUMMA_JDBC_PARSER_META_INFO.getNameTranslated();
	}

	@Override
	public SuSaDocument parse() throws ImportParseException, UserAbortedException {
		SummaJDBCParserImportContext context = (SummaJDBCParserImportContext) getImportController().getSuSaParserImportContext();
		SQLQueryNode node = context.getSQLFunctionNode();
		if (node == null) {
			throw new ImportParseException(UIText.DE("Bitte wählen Sie eine SQL-Abfrage!"));
		}
		Map<String, Company> configured = new LinkedHashMap<>();
		for (Company company : Company.fromString(getSuSaParserContext().getProperty("companyList"))) {
			configured.put(company.getIdInDataSource(), company);
		}
		Run run = new Run(node, context, configured);
		ParserJDBCConnection connection = new ParserJDBCConnection();
		try {
			connection.open(null, new ParserJDBCDatabaseConfig(getSuSaParserContext()));
			Company[] chosen = context.getCompanies();
			if (node.usesCompanyVariable()) {
				if (chosen == null || chosen.length == 0) {
					throw new ImportParseException(UIText.DE("Bitte wählen Sie einen Buchungskreis!"));
				}
				for (Company company : chosen) {
					appendLine(UIText.textDE("Buchungskreis: %1").param("%1", Text.safeValueOf(company.getName())).build());
					run.runQueries(connection, company.getIdInDataSource());
					if (checkStop()) {
						throw new UserAbortedException();
					}
				}
			} else {
				run.runQueries(connection, null);
				if (checkStop()) {
					throw new UserAbortedException();
				}
			}
		} finally {
			connection.close();
		}
		return run.createDocument();
	}

	/** The pools of one import: one per legal entity and currency (null for the local one). */
	private final class Run {
		private final SQLQueryNode node;
		private final SummaJDBCParserImportContext context;
		private final Map<String, Company> configured;
		private final Map<String, Map<String, Pool>> pools = new LinkedHashMap<>();
		/** The legal entity the queries run for now; null where they run once for all. */
		@Nullable
		private String currentCompany;

		Run(SQLQueryNode node, SummaJDBCParserImportContext context, Map<String, Company> configured) {
			this.node = node;
			this.context = context;
			this.configured = configured;
		}

		void runQueries(ParserJDBCConnection connection, @Nullable String company) throws ImportParseException {
			currentCompany = company;
			Transformer transformer = new Transformer(new DefaultTransformerValueHolder(company, null, null, context.getMonth(),
					context.getMonthRange()));
			if (node.getRequestType() == SQLQueryNode.REQUEST_TYPE_SINGLE) {
				run(connection, transformer, SQLQueryNode.TYPE_SINGLE_REQUEST, this::readValueRow);
				return;
			}
			run(connection, transformer, SQLQueryNode.TYPE_VALUE_REQUEST, this::readValueRow);
			run(connection, transformer, SQLQueryNode.TYPE_ACCOUNT_REQUEST,
					rs -> readName(rs, company, "KEY_separateAccountNr", "AccountName",
							(pool, nr, name) -> pool.addAccount(AccountType.GL_ACCOUNT, nr, name)));
			if (node.isSelected("ProfitCenterNr")) {
				run(connection, transformer, SQLQueryNode.TYPE_PROFITCENTER_REQUEST,
						rs -> readName(rs, company, "KEY_separateProficCenterNr", "ProfitCenterName", Pool::addProfitCenter));
			}
			if (node.isSelected("TransactionTypeNr")) {
				run(connection, transformer, SQLQueryNode.TYPE_TRANSACTION_TYPES_REQUEST,
						rs -> readName(rs, company, "KEY_separateTransactionTypeNr", "TransactionTypeName",
								(pool, nr, name) -> pool.addTransactionType(nr, name, null, null)));
			}
			if (node.isSelected("LegalEntityPartnerID")) {
				run(connection, transformer, SQLQueryNode.TYPE_LEGAL_ENTITY_PARTNER_REQUEST,
						rs -> readName(rs, company, "KEY_separateLegalEntityPartnerID", "LegalEntityPartnerName",
								(pool, nr, name) -> pool.addLegalEntityPartner(nr, name, null)));
			}
		}

		private void run(ParserJDBCConnection connection, Transformer transformer, byte function, RowReader reader)
				throws ImportParseException {
			String sql;
			try {
				sql = transformer.transform(node.getFunction(function));
			} catch (TransformException e) {
				throw new ImportParseException(UITextBlock.textDE("Die SQL-Abfrage '%1' kann nicht ausgeführt werden: %2")
						.param("%1", Text.safeValueOf(node.getViewName())).param("%2", Text.safeValueOf(e.getMessage())).build(), e);
			}
			appendDebug(Text.valueOf("SQL"), Text.safeValueOf(sql));
			connection.executeQuery(null, sql, rs -> {
				try {
					reader.read(rs);
				} catch (ImportParseException e) {
					throw new SQLException(e.getMessage(), e);
				}
				return checkStop();
			}, Text.NIL);
		}

		/** A row of the values (the single query or the value query). */
		private void readValueRow(JDBCResultSet rs) throws SQLException, ImportParseException {
			// without a legal entity column, the rows are those of the legal entity run for
			String companyId = selected("CompanyID") ? rs.getString(node.getResult("CompanyID")) : currentCompany;
			if (StringUtil.isEmpty(companyId)) {
				throw new ImportParseException(UIText.DE("Es existieren Datensätze ohne Buchungskreis!"));
			}
			Month month = readMonth(rs);
			String accountNr = selected("AccountNr") ? number(rs, "AccountNr") : null;
			String accountName = node.getRequestType() == SQLQueryNode.REQUEST_TYPE_SINGLE && selected("AccountName")
					? rs.getString(node.getResult("AccountName")) : null;
			if (StringUtil.isEmpty(accountNr)) {
				accountNr = accountName;
			}
			if (StringUtil.isEmpty(accountNr)) {
				throw new ImportParseException(UIText.DE("Es existieren Datensätze ohne Kontonummer!"));
			}
			String profitCenterNr = selected("ProfitCenterNr") ? number(rs, "ProfitCenterNr") : null;
			String transactionTypeNr = selected("TransactionTypeNr") ? rs.getString(node.getResult("TransactionTypeNr")) : null;
			String partnerId = selected("LegalEntityPartnerID") ? rs.getString(node.getResult("LegalEntityPartnerID")) : null;

			double value = rs.getDouble(node.getResult("Value"));
			if (selected("KEY_creditValue")) {
				value -= rs.getDouble(node.getResult("KEY_creditValue"));
			}
			Pool local = pool(companyId, null);
			if (local == null) {
				return;
			}
			book(local, rs, accountNr, accountName, profitCenterNr, transactionTypeNr, partnerId, month, value);
			if (selected("KEY_transactionCurrency")) {
				String currency = rs.getString(node.getResult("KEY_transactionCurrency"));
				if (!StringUtil.isEmpty(currency)) {
					double txValue = selected("KEY_valueTransactionCurrency") ? rs.getDouble(node.getResult("KEY_valueTransactionCurrency")) : 0;
					if (selected("KEY_creditValueTransactionCurrency")) {
						txValue -= rs.getDouble(node.getResult("KEY_creditValueTransactionCurrency"));
					}
					book(pool(companyId, currency.trim()), rs, accountNr, accountName, profitCenterNr, transactionTypeNr, partnerId, month,
							txValue);
				}
			}
		}

		private void book(Pool pool, JDBCResultSet rs, String accountNr, @Nullable String accountName, @Nullable String profitCenterNr,
				@Nullable String transactionTypeNr, @Nullable String partnerId, Month month, double value) throws SQLException {
			Account account = accountName == null ? pool.getOrCreateAccount(AccountType.GL_ACCOUNT, accountNr)
					: pool.addAccount(AccountType.GL_ACCOUNT, accountNr, accountName);
			ProfitCenter profitCenter = StringUtil.isEmpty(profitCenterNr) ? pool.getDefaultProfitCenter()
					: node.getRequestType() == SQLQueryNode.REQUEST_TYPE_SINGLE && selected("ProfitCenterName")
							? pool.addProfitCenter(profitCenterNr, nonNull(rs.getString(node.getResult("ProfitCenterName"))))
							: pool.getOrCreateProfitCenter(profitCenterNr, null);
			TransactionType transactionType = null;
			if (!StringUtil.isEmpty(transactionTypeNr)) {
				transactionType = node.getRequestType() == SQLQueryNode.REQUEST_TYPE_SINGLE && selected("TransactionTypeName")
						? pool.addTransactionType(transactionTypeNr, nonNull(rs.getString(node.getResult("TransactionTypeName"))), null, null)
						: pool.getOrCreateTransactionType(transactionTypeNr);
			}
			LegalEntityPartner partner = null;
			if (!StringUtil.isEmpty(partnerId)) {
				partner = node.getRequestType() == SQLQueryNode.REQUEST_TYPE_SINGLE && selected("LegalEntityPartnerName")
						? pool.addLegalEntityPartner(partnerId, nonNull(rs.getString(node.getResult("LegalEntityPartnerName"))), null)
						: pool.getOrCreateLegalEntityPartner(partnerId, partnerId, null);
			}
			pool.addValue(profitCenter, transactionType, partner, account, null,
					BookingPeriod.create(month.getYear(), month.getMonthOfYear(), 12), value, null);
		}

		/** A row of a names query: number and name, for the pools of the legal entity run for (or all). */
		private void readName(JDBCResultSet rs, @Nullable String company, String numberKey, String nameKey, NameSetter setter)
				throws SQLException {
			String nr = SummaJDBCParserFormatUtil.formatNumber(rs.getString(node.getResult(numberKey)), node.getFormatKey(numberKey));
			if (StringUtil.isEmpty(nr)) {
				return;
			}
			String name = nonNull(rs.getString(node.getResult(nameKey)));
			for (Map.Entry<String, Map<String, Pool>> e : pools.entrySet()) {
				if (company == null || company.equals(e.getKey())) {
					for (Pool pool : e.getValue().values()) {
						setter.set(pool, nr, name);
					}
				}
			}
		}

		private Month readMonth(JDBCResultSet rs) throws SQLException, ImportParseException {
			String column = node.getResult("PERIOD");
			byte format = node.getFormatKey("PERIOD");
			if (format == SummaJDBCParserFormatUtil.PERIOD_DATE) {
				ln.base_data.time.point.Date date = rs.getDay(column);
				if (date.isNIL()) {
					throw new ImportParseException(UIText.DE("Es existieren Datensätze ohne Periode!"));
				}
				return MonthFactory.createMonth(date.getYear(), date.getMonth());
			}
			String text = rs.getString(column);
			if (text == null) {
				throw new ImportParseException(UIText.DE("Es existieren Datensätze ohne Periode!"));
			}
			try {
				ln.base_data.time.point.Month month = SummaJDBCParserFormatUtil.parsePeriod(text,
						format == SummaJDBCParserFormatUtil.NONE ? SummaJDBCParserFormatUtil.PERIOD_YYYYMM : format);
				return MonthFactory.createMonth(month.getYear(), month.getMonth());
			} catch (IllegalArgumentException e) {
				throw new ImportParseException(UIText.textDE("Die Periode '%1' passt nicht zum gewählten Format.")
						.param("%1", Text.safeValueOf(text)).build(), e);
			}
		}

		private String number(JDBCResultSet rs, String key) throws SQLException {
			return SummaJDBCParserFormatUtil.formatNumber(rs.getString(node.getResult(key)), node.getFormatKey(key));
		}

		/** Whether the column is read: it has a name and is chosen, or it can't be left out. */
		private boolean selected(String key) {
			if (node.getResult(key) == null) {
				return false;
			}
			boolean required = key.equals("PERIOD") || key.equals("CompanyID") || key.equals("Value")
					|| key.equals(node.getRequestType() == SQLQueryNode.REQUEST_TYPE_SINGLE ? "AccountName" : "AccountNr");
			return required || node.isSelected(key);
		}

		/** The pool of the configured legal entity and currency; null for a legal entity not configured. */
		@Nullable
		private Pool pool(@Nullable String companyId, @Nullable String currency) {
			if (companyId == null || !configured.containsKey(companyId.trim())) {
				return null;
			}
			return pools.computeIfAbsent(companyId.trim(), k -> new LinkedHashMap<>())
					.computeIfAbsent(currency, k -> {
						Pool pool = new Pool(false, currency);
						// the difference account chosen on the query balances each month of the pool
						if (node.getDifferenceAccount() != null) {
							pool.setDifferenceAccount(pool.getOrCreateAccount(AccountType.GL_ACCOUNT, node.getDifferenceAccount()));
						}
						return pool;
					});
		}

		SuSaDocument createDocument() {
			SuSaDocument document = new SuSaDocument();
			document.setImportType(node.getImportType());
			document.setUseDefaultProfitCenterForBalanceAccounts(node.isUseDefaultProfitCenterForBalanceAccounts());
			for (Map.Entry<String, Map<String, Pool>> e : pools.entrySet()) {
				Company company = configured.get(e.getKey());
				for (Pool pool : e.getValue().values()) {
					pool.fillSuSaDocument(document, company, context, SummaJDBCParser.this);
				}
			}
			return document;
		}
	}

	@FunctionalInterface
	private interface RowReader {
		void read(JDBCResultSet rs) throws SQLException, ImportParseException;
	}

	@FunctionalInterface
	private interface NameSetter {
		void set(Pool pool, String number, String name);
	}

	private static String nonNull(@Nullable String s) {
		return s == null ? "" : s;
	}
}
