/*
 * Collects the fixed names and column types that describe the financial warehouse schema, and
 * assembles them into TableMetaData descriptions. String constants give table names, column names,
 * dimension IDs and dictionary keys. UserDefinedDataType constants give VarChar widths of 3, 10,
 * 20, 50 and 255, plus integer, double, boolean, date and date-time types. Dictionary, Attribute,
 * Currency, Dimension and StatisticValueCategory are static instances built once when the class
 * loads. The build methods instead return a new TableMetaData on each call and take the VarChar
 * type for their code columns, so a caller-chosen width is applied to those codes. The Dictionary
 * table has Category and Key flagged true, followed by string, double, boolean and date value
 * columns.
 */
package com.calnolio.summa.shared.etl.fsa;

import com.calnolio.lisa.datawrapper.data.DataColumn;
import com.calnolio.lisa.datawrapper.data.TableMetaData;

import java.util.Arrays;

import ln.base_data.DataType;
import ln.base_data.constraints.VarCharDataConstraint;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Float64;
import ln.base_data.num.Int32;
import ln.base_data.other.Bool;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.VarChar;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.DateTime;

/**
 * Constants for financial warehouse database.
 */
public class FWHConstants {

    // Logging
    public static final String LOG_CATEGORY = "INFO.LN_FWH";

    // Complex Data types
    public static final UserDefinedDataType<VarChar> VARCHAR_255 = UserDefinedDataType
            .valueOf((DataType) VarChar.TYPE, new VarCharDataConstraint(255, false));
    /**
     * Each VarChar constant pairs VarChar.TYPE with a VarCharDataConstraint whose first argument,
     * 20 here, is the length carried in the constant's name; this width serves dimension,
     * attribute and statistic category codes.
     */
    public static final UserDefinedDataType<VarChar> VARCHAR_20 = UserDefinedDataType
            .valueOf((DataType) VarChar.TYPE, new VarCharDataConstraint(20, false));
    /**
     * VARCHAR_10 is used only by the DataType column of the Attribute table.
     */
    public static final UserDefinedDataType<VarChar> VARCHAR_10 = UserDefinedDataType
            .valueOf((DataType) VarChar.TYPE, new VarCharDataConstraint(10, false));
    /**
     * VARCHAR_50 types Category in the Dictionary table and Creator in the Bundle and
     * FinancialPosting tables.
     */
    public static final UserDefinedDataType<VarChar> VARCHAR_50 = UserDefinedDataType
            .valueOf((DataType) VarChar.TYPE, new VarCharDataConstraint(50, false));
    /**
     * VARCHAR_3 types CurrencyCode in Currency and LocalCurrencyCode in LegalEntity, so both
     * currency columns share one width, e.g. EUR.
     */
    public static final UserDefinedDataType<VarChar> VARCHAR_3 = UserDefinedDataType
            .valueOf((DataType) VarChar.TYPE, new VarCharDataConstraint(3, false));

    // Simple Data Types
    public static final UserDefinedDataType<Int32> INT_32 = UserDefinedDataType.valueOf((DataType) Int32.TYPE);
    /**
     * FLOAT_64 backs the DoubleValue column of both the Dictionary and the ElementAttribute
     * tables.
     */
    public static final UserDefinedDataType<Float64> FLOAT_64 = UserDefinedDataType.valueOf((DataType) Float64.TYPE);
    /**
     * BOOL backs BooleanValue in the same two tables as FLOAT_64.
     */
    public static final UserDefinedDataType<Bool> BOOL = UserDefinedDataType.valueOf((DataType) Bool.TYPE);
    /**
     * DATE types DateValue, DataSourcePostingDate, DocumentDate and CreationDate, all calendar
     * days without a time part.
     */
    public static final UserDefinedDataType<Date> DATE = UserDefinedDataType.valueOf((DataType) Date.TYPE);
    /**
     * DATE_TIME appears only as Bundle's CreationDateTime, whereas FinancialPosting stores its
     * CreationDate as DATE.
     */
    public static final UserDefinedDataType<DateTime> DATE_TIME = UserDefinedDataType.valueOf((DataType) DateTime.TYPE);

    // Names
    public static final String NAME_FWH = "CalnoLio.Financial Warehouse";
    /**
     * German UI text naming a temporary database for new imports; unlike NAME_FWH above it is a
     * UIText rather than a plain String.
     */
    public static final UIText NAME_FWH_TEMP = UIText.DE("Tempor\u00e4re Datenbank f\u00fcr neue Importe");

    // Default Dimension IDs
    public static final String DIM_GL_ACCOUNT = "GLAccount";
    /**
     * Each dimension ID is also turned into a column name through createDimensionColumnName
     * further down.
     */
    public static final String DIM_SUB_LEDGER_ACCOUNT = "SubLedgerAccount";
    public static final String DIM_GROUP_ACCOUNT = "GroupAccount";
    public static final String DIM_COST_CENTER = "CostCenter";
    public static final String DIM_LEGAL_ENTITY_PARTNER = "LegalEntityPartner";
    public static final String DIM_TRANSACTION_TYPE = "TransactionType";
    public static final String DIM_FUNCTION_AREA = "FunctionArea";

    // Default Attribute IDs
    public static final String ATTRIBUTE_NAME = "name";

    // Dictionary keys
    /**
     * Version of a FWH.
     */
    public static final String DICTIONARY_KEY_VERSION = "version";
    /**
     * Creator of a FWH.
     */
    public static final String DICTIONARY_KEY_CREATOR = "creator";
    /**
     * Creation date of a FWH.
     */
    public static final String DICTIONARY_KEY_CREATION_DATE = "creationDate";
    /**
     * The length of the code for a dimension.
     */
    public static final String DICTIONARY_KEY_DIMENSION_CODE_LENGTH = "dimCodeLength";

    // Table Names
    public static final String TABLE_DICTIONARY = "Dictionary";
    public static final String TABLE_ATTRIBUTE = "Attribute";
    public static final String TABLE_CURRENCY = "Currency";
    public static final String TABLE_LEGAL_ENTITY = "LegalEntity";
    public static final String TABLE_DIMENSION = "Dimension";
    public static final String TABLE_ELEMENT_ATTRIBUTE = "ElementAttribute";
    public static final String TABLE_ADJUSTMENT = "AdjustmentLevel";
    public static final String TABLE_DATA_LEVEL = "DataLevel";
    public static final String TABLE_BUNDLE = "Bundle";
    public static final String TABLE_OPENING_BALANCE = "OpeningBalance";
    public static final String TABLE_FINANCIAL_POSTING = "FinancialPosting";
    public static final String TABLE_FINANCIAL_POSTING_LINE = "FinancialPostingLine";
    public static final String TABLE_LAST_FINANCIAL_POSTING = "LastFinancialPosting";
    public static final String TABLE_STATISTIC_VALUE_CATEGORY = "StatisticValueCategory";
    public static final String TABLE_STATISTIC_VALUE = "StatisticValue";

    /**
     * Names for three tables whose column sets, built below, each start with legal entity,
     * adjustment level, data level and fiscal year.
     */
    public static final String TABLE_ACTION_DELETE_STATISTIC_VALUES = "ActionDeleteStatisticValues";
    public static final String TABLE_ACTION_DELETE_FINANCIAL_POSTINGS = "ActionDeleteFinancialPostings";
    public static final String TABLE_ACTION_DELETE_OPENING_BALANCES = "ActionDeleteOpeningBalances";

    // Default Column Names
    public static final String COL_CATEGORY = "Category";
    public static final String COL_KEY = "Key";
    public static final String COL_ATTRIBUTE_CODE = "AttributeCode";
    public static final String COL_NAME = "Name";
    public static final String COL_DESCRIPTION = "Description";
    public static final String COL_DATA_TYPE = "DataType";
    public static final String COL_CURRENCY_CODE = "CurrencyCode";
    public static final String COL_LEGAL_ENTITY_CODE = "LegalEntityCode";
    public static final String COL_LOCAL_CURRENCY_CODE = "LocalCurrencyCode";
    public static final String COL_PERIOD = "Period";
    public static final String COL_DIMENSION_CODE = "DimensionCode";
    public static final String COL_ELEMENT_CODE = "ElementCode";
    public static final String COL_FISCAL_YEAR = "FiscalYear";
    public static final String COL_PERIOD_FROM = "PeriodFrom";
    public static final String COL_PERIOD_TO = "PeriodTo";
    /**
     * StringValue, DoubleValue, BooleanValue and DateValue are the typed value columns shared by
     * the Dictionary and ElementAttribute tables.
     */
    public static final String COL_STRING_VALUE = "StringValue";
    public static final String COL_DOUBLE_VALUE = "DoubleValue";
    public static final String COL_BOOLEAN_VALUE = "BooleanValue";
    public static final String COL_DATE_VALUE = "DateValue";
    public static final String COL_INTEGER_VALUE = "IntegerValue";
    public static final String COL_ADJUSTMENT_LEVEL_CODE = "AdjustmentLevelCode";
    public static final String COL_DATA_LEVEL_CODE = "DataLevelCode";
    public static final String COL_BUNDLE_CODE = "BundleCode";
    /**
     * CreationDateTime is Bundle's DATE_TIME column, while CreationDate is FinancialPosting's DATE
     * column.
     */
    public static final String COL_CREATION_DATETIME = "CreationDateTime";
    public static final String COL_CREATION_DATE = "CreationDate";
    public static final String COL_CREATOR = "Creator";
    public static final String COL_ETL_PROCESS_NAME = "ETLProcessName";
    public static final String COL_FINANCIAL_POSTING_CODE = "FinancialPostingCode";
    public static final String COL_DATA_SOURCE_POSTING_CODE = "DataSourcePostingCode";
    public static final String COL_DATA_SOURCE_POSTING_DATE = "DataSourcePostingDate";
    public static final String COL_DOCUMENT_CODE = "DocumentCode";
    public static final String COL_DOCUMENT_DATE = "DocumentDate";
    public static final String COL_DMS_CODE = "DMSCode";
    public static final String COL_LINE_NUMBER = "LineNumber";
    public static final String COL_DEBIT = "Debit";
    public static final String COL_CREDIT = "Credit";
    public static final String COL_TRANSACTION_CURRENCY_CODE = "TransactionCurrencyCode";
    public static final String COL_DEBIT_TC = "DebitTC";
    public static final String COL_CREDIT_TC = "CreditTC";
    /**
     * LastFinancialPostingID is stored as 255-wide text, not as INT_32 like FinancialPostingCode.
     */
    public static final String COL_LAST_FINANCIAL_POSTING_ID = "LastFinancialPostingID";
    public static final String COL_STATISTIC_VALUE_CATEGORY_CODE = "StatisticValueCategoryCode";
    public static final String COL_STATISTIC_VALUE_PERIOD_TYPE = "StatisticValuePeriodType";
    public static final String COL_VALUE = "Value";
    public static final String COL_POSTING_DESCRIPTION = "PostingDescription";

    // Default Dimension Column Names
    public static final String COL_DIM_GL_ACCOUNT = createDimensionColumnName(DIM_GL_ACCOUNT);
    /**
     * Same concatenation as the line above, so this yields Dim_SubLedgerAccount, and the rest
     * follow as Dim_GroupAccount, Dim_CostCenter and so on.
     */
    public static final String COL_DIM_SUB_LEDGER_ACCOUNT = createDimensionColumnName(DIM_SUB_LEDGER_ACCOUNT);
    public static final String COL_DIM_GROUP_ACCOUNT = createDimensionColumnName(DIM_GROUP_ACCOUNT);
    public static final String COL_DIM_COST_CENTER = createDimensionColumnName(DIM_COST_CENTER);
    public static final String COL_DIM_LEGAL_ENTITY_PARTNER = createDimensionColumnName(DIM_LEGAL_ENTITY_PARTNER);
    public static final String COL_DIM_TRANSACTION_TYPE = createDimensionColumnName(DIM_TRANSACTION_TYPE);
    public static final String COL_DIM_FUNCTION_AREA = createDimensionColumnName(DIM_FUNCTION_AREA);

    /**
     * Must stay a compile-time constant: the COL_DIM_ fields above call createDimensionColumnName
     * before this declaration is reached in class initialization, and they get Dim_ only because a
     * constant String is set before other static fields; a value computed at runtime would still
     * be null then and give names such as nullGLAccount.
     */
    public static final String DIMENSION_COLUMN_PREFIX = "Dim_";

    /**
     * Prefixes the dimension ID unchanged, with no trimming or case change; CostCenter becomes
     * Dim_CostCenter, and a null argument gives Dim_null through string concatenation.
     */
    public static String createDimensionColumnName(String dimensionName) {
        return DIMENSION_COLUMN_PREFIX + dimensionName;
    }

    // Default table meta data
    public static final TableMetaData dictionaryTable = new TableMetaData(TABLE_DICTIONARY, Arrays.asList(
            new DataColumn(COL_CATEGORY, VARCHAR_50, true), new DataColumn(COL_KEY, VARCHAR_20, true),
            new DataColumn(COL_STRING_VALUE, VARCHAR_255, false), new DataColumn(COL_DOUBLE_VALUE, FLOAT_64, false),
            new DataColumn(COL_BOOLEAN_VALUE, FWHConstants.BOOL, false),
            new DataColumn(COL_DATE_VALUE, FWHConstants.DATE, false)));

    /**
     * AttributeCode is the only column flagged true; Name uses the two-argument DataColumn
     * constructor, so its flag is whatever that constructor sets rather than an explicit false.
     */
    public static final TableMetaData attributeTable = new TableMetaData(TABLE_ATTRIBUTE, Arrays.asList(
            new DataColumn(COL_ATTRIBUTE_CODE, VARCHAR_20, true), new DataColumn(COL_NAME, VARCHAR_255),
            new DataColumn(COL_DESCRIPTION, VARCHAR_255, false), new DataColumn(COL_DATA_TYPE, VARCHAR_10, false)));

    /**
     * Only CurrencyCode carries true as the third DataColumn argument, and its three-character
     * width matches LegalEntity's LocalCurrencyCode.
     */
    public static final TableMetaData currencyTable = new TableMetaData(TABLE_CURRENCY, Arrays.asList(
            new DataColumn(COL_CURRENCY_CODE, VARCHAR_3, true), new DataColumn(COL_NAME, VARCHAR_255, false),
            new DataColumn(COL_DESCRIPTION, VARCHAR_255, false)));

    public static final TableMetaData dimensionTable = new TableMetaData(TABLE_DIMENSION, Arrays.asList(
            new DataColumn(COL_DIMENSION_CODE, VARCHAR_20, true), new DataColumn(COL_NAME, VARCHAR_255, false),
            new DataColumn(COL_DESCRIPTION, VARCHAR_255, false)));

    /**
     * StatisticValuePeriodType is plain 20-wide text; StatisticValueCategoryCode has the same
     * VARCHAR_20 type as the column of that name in the statistic-values action table.
     */
    public static final TableMetaData statisticValueCategoryTable = new TableMetaData(TABLE_STATISTIC_VALUE_CATEGORY,
            Arrays.asList(new DataColumn(COL_STATISTIC_VALUE_CATEGORY_CODE, VARCHAR_20, true),
                    new DataColumn(COL_NAME, VARCHAR_255, false),
                    new DataColumn(COL_STATISTIC_VALUE_PERIOD_TYPE, VARCHAR_20, false),
                    new DataColumn(COL_DESCRIPTION, VARCHAR_255, false)));

    /**
     * Only LegalEntityCode takes the caller's type and is flagged true; name and description stay
     * at 255 and local currency at 3.
     */
    public static TableMetaData buildLegalEntityTable(UserDefinedDataType<VarChar> codeDataType) {
        return new TableMetaData(TABLE_LEGAL_ENTITY, Arrays.asList(
                new DataColumn(COL_LEGAL_ENTITY_CODE, codeDataType, true), new DataColumn(COL_NAME, VARCHAR_255, false),
                new DataColumn(COL_DESCRIPTION, VARCHAR_255, false),
                new DataColumn(COL_LOCAL_CURRENCY_CODE, VARCHAR_3, false)));
    }

    /**
     * DimensionCode and AttributeCode stay VARCHAR_20, while both LegalEntityCode and ElementCode
     * take elementCodeDataType, so the legal entity code here follows the element width. Six
     * columns are flagged true: dimension, legal entity, element, attribute, fiscal year and
     * PeriodFrom, while PeriodTo is not.
     */
    public static TableMetaData buildElementAttributeTable(UserDefinedDataType<VarChar> elementCodeDataType) {
        return new TableMetaData(TABLE_ELEMENT_ATTRIBUTE, Arrays.asList(
                new DataColumn(COL_DIMENSION_CODE, VARCHAR_20, true),
                new DataColumn(COL_LEGAL_ENTITY_CODE, elementCodeDataType, true),
                new DataColumn(COL_ELEMENT_CODE, elementCodeDataType, true),
                new DataColumn(COL_ATTRIBUTE_CODE, VARCHAR_20, true),
                new DataColumn(COL_FISCAL_YEAR, INT_32, true), new DataColumn(COL_PERIOD_FROM, INT_32, true),
                new DataColumn(COL_PERIOD_TO, INT_32, false), new DataColumn(COL_STRING_VALUE, VARCHAR_255, false),
                new DataColumn(COL_DOUBLE_VALUE, FLOAT_64, false), new DataColumn(COL_BOOLEAN_VALUE, BOOL, false),
                new DataColumn(COL_DATE_VALUE, DATE, false)));
    }

    /**
     * Same three-column shape as buildDataLevelTable, differing only in table name and code column
     * name.
     */
    public static TableMetaData buildAdjustmentLevelTable(UserDefinedDataType<VarChar> codeDataType) {
        return new TableMetaData(TABLE_ADJUSTMENT, Arrays.asList(
                new DataColumn(COL_ADJUSTMENT_LEVEL_CODE, codeDataType, true),
                new DataColumn(COL_NAME, VARCHAR_255, false), new DataColumn(COL_DESCRIPTION, VARCHAR_255, false)));
    }

    public static TableMetaData buildDataLevelTable(UserDefinedDataType<VarChar> codeDataType) {
        return new TableMetaData(TABLE_DATA_LEVEL, Arrays
                .asList(new DataColumn(COL_DATA_LEVEL_CODE, codeDataType, true), new DataColumn(COL_NAME, VARCHAR_255, false),
                        new DataColumn(COL_DESCRIPTION, VARCHAR_255, false)));
    }

    /**
     * BundleCode is INT_32 and the only column flagged true; codeDataType is applied to the legal
     * entity, adjustment level and data level columns, so they share one width.
     */
    public static TableMetaData buildBundleTable(UserDefinedDataType<VarChar> codeDataType) {
        return new TableMetaData(TABLE_BUNDLE, Arrays.asList(new DataColumn(COL_BUNDLE_CODE, INT_32, true),
                new DataColumn(COL_LEGAL_ENTITY_CODE, codeDataType, false),
                new DataColumn(COL_ADJUSTMENT_LEVEL_CODE, codeDataType, false),
                new DataColumn(COL_DATA_LEVEL_CODE, codeDataType, false),
                new DataColumn(COL_FISCAL_YEAR, INT_32, false), new DataColumn(COL_CREATION_DATETIME, DATE_TIME, false),
                new DataColumn(COL_CREATOR, VARCHAR_50, false), new DataColumn(COL_ETL_PROCESS_NAME, VARCHAR_255, false),
                new DataColumn(COL_DESCRIPTION, VARCHAR_255, false)));
    }

    /**
     * BundleCode and FinancialPostingCode, both INT_32, are flagged true; codeDataType types only
     * DocumentCode, while DataSourcePostingCode keeps a fixed 255 width.
     */
    public static TableMetaData buildFinancialPostingTable(UserDefinedDataType<VarChar> codeDataType) {
        return new TableMetaData(TABLE_FINANCIAL_POSTING, Arrays.asList(new DataColumn(COL_BUNDLE_CODE, INT_32, true),
                new DataColumn(COL_FINANCIAL_POSTING_CODE, INT_32, true),
                new DataColumn(COL_PERIOD, INT_32, false),
                new DataColumn(COL_DATA_SOURCE_POSTING_CODE, VARCHAR_255, false),
                new DataColumn(COL_DATA_SOURCE_POSTING_DATE, DATE, false),
                new DataColumn(COL_DOCUMENT_CODE, codeDataType, false),
                new DataColumn(COL_DOCUMENT_DATE, DATE, false), new DataColumn(COL_CREATION_DATE, DATE, false),
                new DataColumn(COL_CREATOR, VARCHAR_50, false), new DataColumn(COL_DESCRIPTION, VARCHAR_255, false),
                new DataColumn(COL_DMS_CODE, VARCHAR_255, false)));
    }

    /**
     * No column is flagged true; its first four columns are the same legal entity, adjustment
     * level, data level and fiscal year set that opens each action table below.
     */
    public static TableMetaData buildLastFinancialPostingTable(UserDefinedDataType<VarChar> codeDataType) {
        return new TableMetaData(TABLE_LAST_FINANCIAL_POSTING, Arrays.asList(
                new DataColumn(COL_LEGAL_ENTITY_CODE, codeDataType, false),
                new DataColumn(COL_ADJUSTMENT_LEVEL_CODE, codeDataType, false),
                new DataColumn(COL_DATA_LEVEL_CODE, codeDataType, false),
                new DataColumn(COL_FISCAL_YEAR, INT_32, false),
                new DataColumn(COL_LAST_FINANCIAL_POSTING_ID, VARCHAR_255, false)));
    }

    /**
     * Adds an INT_32 Period to the four shared columns; none of the five is flagged true.
     */
    public static TableMetaData buildActionDeleteFinancialPostingsTable(UserDefinedDataType<VarChar> codeDataType) {
        return new TableMetaData(TABLE_ACTION_DELETE_FINANCIAL_POSTINGS, Arrays.asList(
                new DataColumn(COL_LEGAL_ENTITY_CODE, codeDataType, false),
                new DataColumn(COL_ADJUSTMENT_LEVEL_CODE, codeDataType, false),
                new DataColumn(COL_DATA_LEVEL_CODE, codeDataType, false),
                new DataColumn(COL_FISCAL_YEAR, INT_32, false),
                new DataColumn(COL_PERIOD, INT_32, false)));
    }

    /**
     * Uses only the four shared columns, with no Period, unlike the other two action tables.
     */
    public static TableMetaData buildActionDeleteOpeningBalancesTable(UserDefinedDataType<VarChar> codeDataType) {
        return new TableMetaData(TABLE_ACTION_DELETE_OPENING_BALANCES, Arrays.asList(
                new DataColumn(COL_LEGAL_ENTITY_CODE, codeDataType, false),
                new DataColumn(COL_ADJUSTMENT_LEVEL_CODE, codeDataType, false),
                new DataColumn(COL_DATA_LEVEL_CODE, codeDataType, false),
                new DataColumn(COL_FISCAL_YEAR, INT_32, false)));
    }

    /**
     * Extends the financial-postings column set with StatisticValueCategoryCode at a fixed 20
     * width that ignores codeDataType.
     */
    public static TableMetaData buildActionDeleteStatisticValuesTable(UserDefinedDataType<VarChar> codeDataType) {
        return new TableMetaData(TABLE_ACTION_DELETE_STATISTIC_VALUES, Arrays.asList(
                new DataColumn(COL_LEGAL_ENTITY_CODE, codeDataType, false),
                new DataColumn(COL_ADJUSTMENT_LEVEL_CODE, codeDataType, false),
                new DataColumn(COL_DATA_LEVEL_CODE, codeDataType, false),
                new DataColumn(COL_FISCAL_YEAR, INT_32, false),
                new DataColumn(COL_PERIOD, INT_32, false),
                new DataColumn(COL_STATISTIC_VALUE_CATEGORY_CODE, VARCHAR_20, false)));
    }
}
