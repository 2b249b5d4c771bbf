/*
 * Consolidation sub-types, each tied to a fully qualified configuration class name held as a plain
 * string, with legacyInit mapping stored names to the constants.
 */
package com.calnolio.summa.shared;

public enum ConsolidationSubType
{
    PARTNER_ACCOUNT_CONSOLIDATION("com.calnolio.summa.database.model.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationConfig"),
    ACCOUNT_CONSOLIDATION("com.calnolio.summa.database.model.legalconsolidation.accountconsolidation.AccountConsolidationConfig"),
    INTER_COMPANY_CONSOLIDATION("com.calnolio.summa.database.model.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationConfig"),
    IC_PROFIT_ELIMINATION_IN_STOCKS("com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksConfig");

    /**
     * Held only as a string, and nothing here loads the class, so renaming that class causes no
     * compile error here.
     */
    private final String configClassName;

    ConsolidationSubType(String configClassName)
    {
        this.configClassName = configClassName;
    }

    public String getConsolidationConfigJavaClassName()
    {
        return configClassName;
    }


    /**
     * Case labels are matched character for character, the last label's spelling included, so
     * editing a label changes which names are accepted. Unknown names throw RuntimeException, and
     * null throws NullPointerException.
     */
    public static ConsolidationSubType legacyInit(String persistentName)
    {
        switch (persistentName)
        {
            case "partnerAccountConsolidation":
                return PARTNER_ACCOUNT_CONSOLIDATION;
            case "accountConsolidation":
                return ACCOUNT_CONSOLIDATION;
            case "interCompanyConsolidation":
                return INTER_COMPANY_CONSOLIDATION;
            case "icProfitElimindationInStocks":
                return IC_PROFIT_ELIMINATION_IN_STOCKS;
            default:
                throw new RuntimeException("unknown persistent name for ConsolidationSubType: " + persistentName);
        }
    }
}
