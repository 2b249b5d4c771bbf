/*
 * Collects the string names shared by the ETL code. prefixList is an unmodifiable, ordered list of
 * parameter type prefixes. The internal parameter names are built at class initialization by
 * joining the "LN" prefix with a suffix. The private constructor combined with the abstract
 * modifier means no instance is ever created.
 */
package com.calnolio.summa.shared.etl.fsa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ETLConstants {

    /**
     * Parameter type prefixes in the order in which the parameters are listed.
     */
    public final static List<String> prefixList = Collections.unmodifiableList(
            new ArrayList<String>() {
                {
                    // The order of these add calls is the order callers see in the list. The list
                    // is wrapped unmodifiable, so add or remove on prefixList throws
                    // UnsupportedOperationException.
                    add("String");
                    add("Boolean");
                    add("File");
                    add("Long");
                    add("Double");
                    add("Dir");
                }
            }
    );

    /**
     * Every constant below is concatenated from this prefix, so changing it renames all of them.
     * For example, HELP_ID becomes "LN_HelpID" and DATEFROM_PARAMETER becomes "LN_DateFrom".
     */
    public final static String INTERNAL_PARAMETER_PREFIX = "LN";
    public final static String HELP_ID = INTERNAL_PARAMETER_PREFIX + "_HelpID";
    public final static String DESCRIPTION = INTERNAL_PARAMETER_PREFIX + "_Description";
    public final static String BUNDLECODE_PARAMETER = INTERNAL_PARAMETER_PREFIX + "_BundleCode";
    public final static String DATALEVEL_PARAMETER = INTERNAL_PARAMETER_PREFIX + "_DataLevel";
    public final static String ADJUSTMENTLEVEL_PARAMETER = INTERNAL_PARAMETER_PREFIX + "_AdjustmentLevel";
    public final static String LEGALENTITY_PARAMETER = INTERNAL_PARAMETER_PREFIX + "_LegalEntity";
    public final static String PERIODFROM_PARAMETER = INTERNAL_PARAMETER_PREFIX + "_PeriodFrom";
    public final static String PERIODTO_PARAMETER = INTERNAL_PARAMETER_PREFIX + "_PeriodTo";
    public final static String YEAR_PARAMETER = INTERNAL_PARAMETER_PREFIX + "_FiscalYear";
    public final static String LASTFINANCIALPOSTING_PARAMETER = INTERNAL_PARAMETER_PREFIX + "_LastFinancialPosting";

    /**
     * This second group follows the same scheme. For example, FINANCIAL_WAREHOUSE is "LN_FWH" and
     * TEMPORARY_FINANCIAL_WAREHOUSE is "LN_FWHTemp".
     */
    public final static String VERSION = INTERNAL_PARAMETER_PREFIX + "_FWHVersion";
    public final static String DATEFROM_PARAMETER = INTERNAL_PARAMETER_PREFIX + "_DateFrom";
    public final static String DATETO_PARAMETER = INTERNAL_PARAMETER_PREFIX + "_DateTo";
    public final static String FINANCIAL_WAREHOUSE = INTERNAL_PARAMETER_PREFIX + "_FWH";
    public final static String TEMPORARY_FINANCIAL_WAREHOUSE = INTERNAL_PARAMETER_PREFIX + "_FWHTemp";
    public final static String IMPORT_TYPE = INTERNAL_PARAMETER_PREFIX + "_ImportType";
    public final static String DMS_CODE = INTERNAL_PARAMETER_PREFIX + "_DMSCode";
    public final static String ADJUSTMENTLEVELTABLE_PARAMETER = INTERNAL_PARAMETER_PREFIX + "_AdjustmentLevelTable";
    public final static String DATALEVELTABLE_PARAMETER = INTERNAL_PARAMETER_PREFIX + "_DataLevelTable";
    public final static String LEGALENTITYTABLE_PARAMETER = INTERNAL_PARAMETER_PREFIX + "_LegalEntityTable";
    public final static String COMBINATION_LIST = INTERNAL_PARAMETER_PREFIX + "_CombinationList";
    public final static String TECNICAL_POSTING_ID = INTERNAL_PARAMETER_PREFIX + "_TechnicalPostingID";
    /**
     * This is the only constant here that does not use the internal prefix.
     */
    public static final String SampleLoggingCompanyName = "Sample_log";

    private ETLConstants() {
    }
}
