/*
 * Holds one JDBC import query definition, stored entirely as string properties through the
 * AssignmentTableProperty base: view name, import type, request type, SQL text per query slot,
 * result column names, selection flags and column formats. In single-request mode one query in
 * slot 10 supplies everything. In multiple-request mode the value and account queries are
 * required, and the profit center, transaction type and partner queries take part only when
 * isSelected reports their column. validate() runs each active query through a shared transformer
 * and checks that every selected result column has a name, and getSymbol() relies on it to show a
 * disabled icon. handleLegacyImport() converts older property layouts and fills in missing
 * defaults.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.util.ValidationException;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.partner.LegalEntityPartnerUtil;
import com.calnolio.summa.parser.util.AssignmentTableProperty;
import com.calnolio.summa.parser.util.SQLView;
import com.calnolio.summa.shared.container.SuSaDocument;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.interval.MonthInterval;
import ln.base_data.time.point.Month;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"MagicConstant", "EnumSwitchStatementWhichMissesCases"})
public class SQLQueryNode extends AssignmentTableProperty implements FormatableNode {
    // functionContains upper-cases the query text before searching, so a lowercase '%company%'
    // written into a query also counts as using this placeholder.
    public static final String VARIABLE_COMPANY = "%COMPANY%";

    // Only the prefix up to the colon is matched, because a date pattern follows it, e.g.
    // %FIRSTDAYOFMONTHRANGE:yyyy-mm-dd%.
    public static final String VARIABLE_FIRST_DAY_OF_MONTH_RANGE = "%FIRSTDAYOFMONTHRANGE:";
    public static final String VARIABLE_LAST_DAY_OF_MONTH_RANGE = "%LASTDAYOFMONTHRANGE:";

    // These cannot match the range forms, since in "%FIRSTDAYOFMONTHRANGE:" the word MONTH is
    // followed by RANGE, not by the colon.
    public static final String VARIABLE_FIRST_DAY_OF_MONTH = "%FIRSTDAYOFMONTH:";
    public static final String VARIABLE_LAST_DAY_OF_MONTH = "%LASTDAYOFMONTH:";

    // Values stored as text under KEY_requestType; when the property is absent, getRequestType()
    // treats the node as single.
    public static final byte REQUEST_TYPE_MULTIPLE = 1;
    public static final byte REQUEST_TYPE_SINGLE = 2;

    // Query slot numbers; each is appended to "function" to form the property key, e.g.
    // TYPE_SINGLE_REQUEST is stored under "function10".
    public static final byte TYPE_SINGLE_REQUEST = 10;
    public static final byte TYPE_VALUE_REQUEST = 11;
    public static final byte TYPE_ACCOUNT_REQUEST = 12;
    public static final byte TYPE_PROFITCENTER_REQUEST = 13;
    public static final byte TYPE_TRANSACTION_TYPES_REQUEST = 14;
    public static final byte TYPE_LEGAL_ENTITY_PARTNER_REQUEST = 15;

    // Fixed placeholder values used only to transform queries during validation; the month and the
    // current-year range are computed once, when the class is loaded.
    private static final SummaJDBCParser.TransformerValueHolder defaultValueHolder = new SummaJDBCParser.DefaultTransformerValueHolder("Testbuchungskreis",
            "Testdatenebene", "Testbewertungsebene",
            LisaTimeLegacyUtil.dataMonthToLisaMonth(Month.current()),
            LisaTimeLegacyUtil.dataMonthIntervalToLisaMonthRange(MonthInterval.valueOf(TimeUtil.getFirstMonthOfCurrentYear(),
                    TimeUtil.getLastMonthOfCurrentYear())));

    // One transformer shared by every node, so validation never builds its own value holder.
    private static final SummaJDBCParser.Transformer transformer = new SummaJDBCParser.Transformer(defaultValueHolder);

    // Parses a serialized property string into nodes through the base class, passing this class as
    // the node type.
    protected static List<SQLQueryNode> fromString(String props) {
        return AssignmentTableProperty.fromString(SQLQueryNode.class, props);
    }

    protected static String toString(List nodes) {
        return AssignmentTableProperty.toString(nodes);
    }

    // The DOT delimiter is set explicitly because getDelimiter() falls back to HYPHEN when no
    // delimiter is stored.
    public SQLQueryNode() {
        setImportType(SuSaDocument.TYPE_VERKEHRSZAHLEN);
        setDelimiter(Delimiter.DOT);
    }

    // Builds a single-request query that calls the view with the company and the month-range
    // bounds, e.g. view id V1 gives "SELECT * FROM
    // V1('%company%';'%firstDayOfMonthRange:yyyy-mm-dd%';'%lastDayOfMonthRange:yyyy-mm-dd%')".
    SQLQueryNode(SQLView view) {
        setViewName(view.getName());
        if (view.isAutoBooking()) {
            setImportType(SuSaDocument.TYPE_AUTOBOOKING);
        } else {
            setImportType(SuSaDocument.TYPE_VERKEHRSZAHLEN);
        }

        StringBuilder viewImportDataSQLView = new StringBuilder();
        viewImportDataSQLView.append("SELECT * FROM ");
        viewImportDataSQLView.append(view.getId());
        viewImportDataSQLView.append("('%company%';'%firstDayOfMonthRange:yyyy-mm-dd%';'%lastDayOfMonthRange:yyyy-mm-dd%')");

        setRequestType(REQUEST_TYPE_SINGLE);
        setFunction(TYPE_SINGLE_REQUEST, viewImportDataSQLView.toString());

        // Run last so that missing result columns and formats get their defaults; there is no
        // legacy "function" property here, so the request type stays single.
        handleLegacyImport();
    }

    // Sets no import type or delimiter, so the getters' fallbacks apply until properties are
    // loaded.
    public SQLQueryNode(String name) {
        super(name);
    }

    @Override
    public boolean isEmpty() {
        // A node with an empty view name is empty whatever its queries hold.
        if (getViewName().length() == 0) {
            return true;
        }
        if (getRequestType() == REQUEST_TYPE_SINGLE) {
            String singleRequestFunction = getFunction(TYPE_SINGLE_REQUEST);
            return singleRequestFunction == null || singleRequestFunction.length() == 0;
        } else if (getRequestType() == REQUEST_TYPE_MULTIPLE) {
            // Empty when any required query or any selected optional query is null or blank; e.g.
            // if ProfitCenterNr is selected and function13 is "", the node is empty even though
            // the value and account queries are filled.
            boolean empty = false;
            String valueRequestFunction = getFunction(TYPE_VALUE_REQUEST);
            empty |= valueRequestFunction == null || valueRequestFunction.length() == 0;
            String accountRequestFunction = getFunction(TYPE_ACCOUNT_REQUEST);
            empty |= accountRequestFunction == null || accountRequestFunction.length() == 0;
            if (isSelected("ProfitCenterNr")) {
                String profitCenterFunction = getFunction(TYPE_PROFITCENTER_REQUEST);
                empty |= profitCenterFunction == null || profitCenterFunction.length() == 0;
            }
            if (isSelected("TransactionTypeNr")) {
                String transactionTypesFunction = getFunction(TYPE_TRANSACTION_TYPES_REQUEST);
                empty |= transactionTypesFunction == null || transactionTypesFunction.length() == 0;
            }
            if (isSelected("LegalEntityPartnerID")) {
                String legalEntityPartnerRequestFunction = getFunction(TYPE_LEGAL_ENTITY_PARTNER_REQUEST);
                empty |= legalEntityPartnerRequestFunction == null || legalEntityPartnerRequestFunction.length() == 0;
            }
            return empty;
        } else {
            throw new IllegalArgumentException("Unknown requesttype: " + getRequestType());
        }
    }

    // Maps each logical result to a default column name; the separate number keys reuse the same
    // columns as their main fields.
    public void setDefaultValues() {
        setResult("PERIOD", "PERIOD");
        setResult("CompanyID", "COMPANY");
        setResult("AccountNr", "KONTO_NR");
        setResult("AccountName", "KONTO_NAME");
        setResult("ProfitCenterNr", "KST_NR");
        setResult("ProfitCenterName", "KST_NAME");
        setResult("TransactionTypeNr", "BA");
        setResult("TransactionTypeName", "BA_NAME");
        setResult("LegalEntityPartnerID", "PG");
        setResult("LegalEntityPartnerName", "PG_NAME");
        setResult("Value", "SALDO");
        setResult("KEY_separateAccountNr", "KONTO_NR");
        setResult("KEY_separateProficCenterNr", "KST_NR");
        setResult("KEY_separateTransactionTypeNr", "BA");
        setResult("KEY_separateLegalEntityPartnerID", "PG");

        // The same format values that handleLegacyImport() supplies when they are missing.
        setFormatKey("PERIOD", (byte) 10);
        setFormatKey("AccountNr", (byte) 100);
        setFormatKey("ProfitCenterNr", (byte) 100);
    }

    @Override
    public String toString() {
        return getViewName();
    }

    public int getRowFormatID() {
        return -1;
    }

    @NotNull
    public Symbol getSymbol() {
        // Runs a full validate() on each call; any ValidationException only turns the icon into
        // its disabled form, and the exception itself is dropped.
        Symbol symbol = Symbol.SQLQUERY_16;
        try {
            validate();
        } catch (ValidationException e) {
            symbol = Symbol.createDisabledSymbol(symbol);
        }
        return symbol;
    }

    // Counts two nodes as equal when equals() holds, or when view name, import type and request
    // type match and, in single mode, the single query texts differ only in newlines versus
    // spaces. Multiple-request nodes that are not equals() always compare as different.
    public boolean isEqual(SQLQueryNode o) {
        if (o == null) {
            return false;
        }
        if (equals(o)) {
            return true;
        }
        if (!Util.equals(getViewName(), o.getViewName())) {
            return false;
        }
        if (getImportType() != o.getImportType()) {
            return false;
        }
        if (getRequestType() != o.getRequestType()) {
            return false;
        }
        if (getRequestType() == REQUEST_TYPE_SINGLE) {
            String function = getFunction(TYPE_SINGLE_REQUEST);
            String otherFunction = o.getFunction(TYPE_SINGLE_REQUEST);
            if (function == null || otherFunction == null) {
                return function == otherFunction;
            }
            // Each newline is replaced by a space before comparing, e.g. "SELECT\n*" matches
            // "SELECT *".
            return function.replace('\n', ' ').equals(otherFunction.replace('\n', ' '));
        }
        return false;
    }

    String getFunction(byte pos) {
        return getProperty("function" + pos);
    }

    void setFunction(byte pos, String function) {
        setProperty("function" + pos, function);
    }

    String getViewName() {
        return getProperty("name");
    }

    void setViewName(String value) {
        setProperty("name", value);
    }

    void setImportType(byte type) {
        setProperty("importType", "" + type);
    }

    // Without an importType property the older boolean "autobooking" decides: true gives 1, and
    // false or absent gives 2.
    byte getImportType() {
        String importType = getProperty("importType");
        if (importType == null) {
            boolean legacyImport = Boolean.valueOf(getProperty("autobooking"));
            if (legacyImport) {
                return 1;
            } else {
                return 2;
            }
        }
        return Byte.parseByte(importType);
    }

    byte getRequestType() {
        String requestType = getProperty("KEY_requestType");
        if (requestType == null) {
            return REQUEST_TYPE_SINGLE;
        }
        return Byte.parseByte(requestType);
    }

    void setRequestType(byte requestType) {
        setProperty("KEY_requestType", "" + requestType);
    }

    // An empty stored account is reported as null, so callers only need a null check.
    String getDifferenceAccount() {
        String account = getProperty("KEY_differenceAccount");
        return (account != null && account.length() != 0) ? account : null;
    }

    void setDifferenceAccount(String account) {
        setProperty("KEY_differenceAccount", account);
    }

    void setDifferencePrecision(int precision) {
        setProperty("KEY_differencePrecision", "" + precision);
    }

    // Defaults to 2 when no precision has been stored; a non-numeric value throws
    // NumberFormatException.
    int getDifferencePrecision() {
        String precision = getProperty("KEY_differencePrecision");
        if (precision == null) {
            return 2;
        }
        return Integer.parseInt(precision);
    }

    String getDescription() {
        return getProperty("KEY_description");
    }

    void setDescription(String description) {
        setProperty("KEY_description", description);
    }

    // The constant is stored by its enum name, so renaming a Delimiter constant makes stored
    // values fail in valueOf with IllegalArgumentException.
    Delimiter getDelimiter() {
        String delimiter = getProperty("KEY_delimiter");
        if (delimiter == null) {
            return Delimiter.HYPHEN;
        }
        return Delimiter.valueOf(delimiter);
    }

    void setDelimiter(Delimiter delimiter) {
        setProperty("KEY_delimiter", delimiter.name());
    }

    public void setResult(String resultName, String fieldName) {
        setProperty("KEY_result_" + resultName, fieldName);
    }

    public String getResult(String resultName) {
        return getProperty("KEY_result_" + resultName);
    }

    public void setSelected(String key, boolean value) {
        setProperty("KEY_selected_" + key, String.valueOf(value));
    }

    // Partner selection also depends on the global partner dimension switch, so disabling it
    // removes the partner query from isEmpty, validate and hasVariables even when the stored flag
    // is true.
    public boolean isSelected(String key) {
        boolean selected = Boolean.valueOf(getProperty("KEY_selected_" + key));
        if (key.equals("LegalEntityPartnerID")) {
            return LegalEntityPartnerUtil.isPartnerDimensionEnabled() && selected;
        }

        return selected;
    }

    public void setFormatKey(String resultName, byte format) {
        setProperty("KEY_format_" + resultName, "" + format);
    }

    public byte getFormatKey(String resultName) {
        /* The separate number columns (e.g. KEY_separateAccountNr) use the column format
         * defined for the original column (AccountNr). */
        if ("KEY_separateAccountNr".equals(resultName)) {
            resultName = "AccountNr";
        } else if ("KEY_separateProficCenterNr".equals(resultName)) {
            resultName = "ProfitCenterNr";
        }

        // Only the account and profit center separate keys are redirected; other results without a
        // stored format return -10.
        String format = getProperty("KEY_format_" + resultName);
        if (format == null) {
            return -10;
        }
        return Byte.parseByte(format);
    }

    // A missing property reads as false, though handleLegacyImport() stores "true" when the
    // property is absent.
    public boolean isUseDefaultProfitCenterForBalanceAccounts() {
        return Boolean.valueOf(getProperty("useDefaultProfitCenter"));
    }

    public void setUseDefaultProfitCenterForBalanceAccounts(boolean useDefaultProfitCenter) {
        setProperty("useDefaultProfitCenter", "" + useDefaultProfitCenter);
    }

    // The key variables name the UI field reported in a ValidationException; in single mode every
    // problem points at the single query. Query checks run before name checks, and the first
    // failure is thrown.
    void validate() throws ValidationException {
        String fieldKey;
        String reqTypeKey;
        String prodKey;
        String trcoKey;
        String paKey;
        if (getRequestType() == REQUEST_TYPE_SINGLE) {
            fieldKey = "KEY_singleRequest";
            reqTypeKey = "KEY_singleRequest";
            prodKey = "KEY_singleRequest";
            trcoKey = "KEY_singleRequest";
            paKey = "KEY_singleRequest";
            validateQuery(TYPE_SINGLE_REQUEST, UIText.DE("Wertetabelle"), fieldKey);
        } else if (getRequestType() == REQUEST_TYPE_MULTIPLE) {
            fieldKey = "KEY_valueRequest";
            reqTypeKey = "KEY_accountRequest";
            prodKey = "KEY_profitCenterRequest";
            trcoKey = "KEY_transactionTypeRequest";
            paKey = "KEY_legalEntityPartnerRequest";
            validateQuery(TYPE_VALUE_REQUEST, UIText.DE("Werte"), fieldKey);
            validateQuery(TYPE_ACCOUNT_REQUEST, UIText.DE("Konten"), reqTypeKey);
            if (isSelected("ProfitCenterNr")) {
                validateQuery(TYPE_PROFITCENTER_REQUEST, UIText.DE("Kostenstellen"), prodKey);
            }
            if (isSelected("TransactionTypeNr")) {
                validateQuery(TYPE_TRANSACTION_TYPES_REQUEST, UIText.DE("Bewegungsarten"), trcoKey);
            }
            if (isSelected("LegalEntityPartnerID")) {
                validateQuery(TYPE_LEGAL_ENTITY_PARTNER_REQUEST, UIText.DE("Partner (DE:MZ)"), paKey);
            }
        } else {
            throw new IllegalArgumentException("Unknown requesttype: " + getRequestType());
        }

        // The value-level names are reported against the value query in multiple mode, and the
        // name and separate-number columns against their own queries.
        validateName("AccountNr", fieldKey);
        validateName("CompanyID", fieldKey);
        validateName("PERIOD", fieldKey);
        validateName("KEY_creditValue", fieldKey);
        validateName("Value", fieldKey);
        validateName("KEY_transactionCurrency", fieldKey);
        validateName("KEY_creditValueTransactionCurrency", fieldKey);
        validateName("KEY_valueTransactionCurrency", fieldKey);
        validateName("ProfitCenterNr", fieldKey);
        validateName("TransactionTypeNr", fieldKey);
        validateName("LegalEntityPartnerID", fieldKey);
        validateName("AccountName", reqTypeKey);
        validateName("KEY_separateAccountNr", reqTypeKey);
        if (isSelected("ProfitCenterNr")) {
            validateName("ProfitCenterName", prodKey);
            validateName("KEY_separateProficCenterNr", prodKey);
        }
        if (isSelected("TransactionTypeNr")) {
            validateName("TransactionTypeName", trcoKey);
            validateName("KEY_separateTransactionTypeNr", trcoKey);
        }
        if (isSelected("LegalEntityPartnerID")) {
            validateName("LegalEntityPartnerName", paKey);
            validateName("KEY_separateLegalEntityPartnerID", paKey);
        }
    }

    boolean usesCompanyVariable() {
        // A null second key is skipped by functionContains, so only the company placeholder is
        // searched.
        return hasVariables(VARIABLE_COMPANY, null);
    }

    boolean usesDayOfMonthVariables() {
        return hasVariables(VARIABLE_FIRST_DAY_OF_MONTH, VARIABLE_LAST_DAY_OF_MONTH);
    }

    boolean usesDayOfMonthRangeVariables() {
        return hasVariables(VARIABLE_FIRST_DAY_OF_MONTH_RANGE, VARIABLE_LAST_DAY_OF_MONTH_RANGE);
    }

    @Override
    protected void handleLegacyImport() {
        // An old single "function" property is copied into slot 10 and forces single mode; the old
        // property is left in place.
        if (getProperty("function") != null) {
            setRequestType(REQUEST_TYPE_SINGLE);
            setFunction(TYPE_SINGLE_REQUEST, getProperty("function"));
        }
        if (getProperty("useDefaultProfitCenter") == null) {
            /* Imported definitions use the default profit center unless stated otherwise. */
            setProperty("useDefaultProfitCenter", "true");
        }

        /* Fill in missing result columns */
        if (getResult("KEY_separateAccountNr") == null) {
            // A separate number column copies the current name of its main column, so a missing
            // AccountNr result makes this copy null as well.
            setResult("KEY_separateAccountNr", getResult("AccountNr"));
        }
        if (getResult("KEY_separateProficCenterNr") == null) {
            setResult("KEY_separateProficCenterNr", getResult("ProfitCenterNr"));
        }
        if (getResult("KEY_separateTransactionTypeNr") == null) {
            setResult("KEY_separateTransactionTypeNr", getResult("TransactionTypeNr"));
        }
        // The partner defaults must be filled before the separate partner key below, which copies
        // LegalEntityPartnerID.
        if (getResult("LegalEntityPartnerID") == null) {
            setResult("LegalEntityPartnerID", "PG");
        }
        if (getResult("LegalEntityPartnerName") == null) {
            setResult("LegalEntityPartnerName", "PG_NAME");
        }
        if (getResult("KEY_separateLegalEntityPartnerID") == null) {
            setResult("KEY_separateLegalEntityPartnerID", getResult("LegalEntityPartnerID"));
        }

        /* Set missing format definitions */
        if (getProperty("KEY_format_PERIOD") == null) {
            setFormatKey("PERIOD", (byte) 10);
        }
        if (getProperty("KEY_format_AccountNr") == null) {
            setFormatKey("AccountNr", (byte) 100);
        }
        if (getProperty("KEY_format_ProfitCenterNr") == null) {
            setFormatKey("ProfitCenterNr", (byte) 100);
        }
    }

    // Transforms the stored query with the default values; a TransformException becomes a
    // ValidationException naming problemField, with a message that includes the query's label and
    // the cause's message.
    private void validateQuery(byte key, @NotNull Data name, String problemField) throws ValidationException {
        try {
            transformer.transform(getFunction(key));
        } catch (SummaJDBCParser.TransformException e) {
            UITextBlock errorText = UITextBlock.textDE("Beim Validieren des SQL-Ausdrucks für die Abfrage der %1 ist folgender Fehler aufgetreten:\n%2")
                    .param("%1", name)
                    .param("%2", LNException.getMessageDataFrom(e))
                    .build();
            throw new ValidationException(problemField, null, errorText);
        }
    }

    // Only selected keys are checked; a null or empty column name throws with the key and its
    // display name from the query panel.
    private void validateName(@NotNull String key, String problemField) throws ValidationException {
        if (isSelected(key)) {
            String value = getResult(key);
            if (value == null || value.length() == 0) {
                UITextBlock errorText = UITextBlock.textDE("Das Feld '%1' ist selektiert, es ist aber kein Name eingegeben!\n" +
                    "Bitte geben Sie einen Namen an.").param("%1", SummaJDBCParserSQLQueryPanel.getName(key)).build();
                throw new ValidationException(problemField, key, errorText);
            }
        }
    }

    // Single mode searches only slot 10. Multiple mode always searches the value and account
    // queries, searches the optional queries only when their columns are selected, and returns
    // true if any of them matches.
    private boolean hasVariables(String functionPreKey, String functionPostKey) {
        if (getRequestType() == REQUEST_TYPE_SINGLE) {
            return functionContains(TYPE_SINGLE_REQUEST, functionPreKey, functionPostKey);
        } else if (getRequestType() == REQUEST_TYPE_MULTIPLE) {
            boolean result = false;
            if (functionContains(TYPE_VALUE_REQUEST, functionPreKey, functionPostKey)) {
                result = true;
            }
            if (functionContains(TYPE_ACCOUNT_REQUEST, functionPreKey, functionPostKey)) {
                result = true;
            }
            if (isSelected("TransactionTypeNr")) {
                result |= functionContains(TYPE_TRANSACTION_TYPES_REQUEST, functionPreKey, functionPostKey);
            }
            if (isSelected("LegalEntityPartnerID")) {
                result |= functionContains(TYPE_LEGAL_ENTITY_PARTNER_REQUEST, functionPreKey, functionPostKey);
            }
            if (isSelected("ProfitCenterNr")) {
                result |= functionContains(TYPE_PROFITCENTER_REQUEST, functionPreKey, functionPostKey);
            }
            return result;
        } else {
            throw new IllegalArgumentException("Unknown requesttype: " + getRequestType());
        }
    }

    // A null query counts as no match. The text is upper-cased so the upper-case constants also
    // match lowercase placeholders, e.g. "'%firstDayOfMonth:yyyy-mm-dd%'" contains
    // "%FIRSTDAYOFMONTH:".
    private boolean functionContains(byte reqType, String functionPreKey, String functionPostKey) {
        String fun = getFunction(reqType);
        if (fun == null) {
            return false;
        }
        fun = fun.toUpperCase();
        if ((functionPreKey != null && fun.contains(functionPreKey))
                || (functionPostKey != null && fun.contains(functionPostKey))) {
            return true;
        }
        return false;
    }

    // Each constant pairs the separator text with a display label; the separator text has a space
    // on each side only for HYPHEN.
    enum Delimiter {
        DOT    (".",   UIText.DE(". (Standard)")),
        HYPHEN (" - ", UIText.GLOBAL("-"));

        private final String delimiter;
        private final UIText description;

        Delimiter(String delimiter, @NotNull UIText description) {
            this.delimiter = delimiter;
            this.description = description;
        }

        public String getDelimiter() {
            return delimiter;
        }

        /**
         * Returns the label formatted for display rather than the separator or the constant name.
         */
        @Override
        public String toString() {
            return DisplayDataFormatContextManager.toDisplayString(description);
        }
    }
}
