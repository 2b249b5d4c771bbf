package com.calnolio.summa.client.sections.journal.defaultbe;

/**
 * Helper class used to store and share the toggle button settings between different widgets.
 */
public final class ToolbarButtonSelectionContext
{

    /**
     * All flags start as false, so every optional column and the historical rates panel stay
     * hidden until the matching setter is called.
     */
    private boolean cumulatedValues;
    private boolean profitCenterColumn;
    private boolean transactionTypeColumn;
    private boolean legalEntityPartnerColumn;
    private boolean creditDebitColumn;
    private boolean historicalRatesPanel;
    private boolean groupingColumn;

    /**
     * checks if the user wants to show cumulated values
     *
     * @return true if cumulated values should be shown, otherwise false
     */
    public boolean showCumulatedValues()
    {
        return cumulatedValues;
    }

    /**
     * Sets if cumulated values are shown.
     *
     * @param showCumulatedValues true if cumulated values (currency conversion) is requested.
     */
    public void setShowCumulatedValues( boolean showCumulatedValues )
    {
        // Only stores the flag. Widgets sharing this instance see the change the next time they
        // query it.
        cumulatedValues = showCumulatedValues;
    }

    /**
     * checks if the user wants to show the profit center column
     *
     * @return true if profit center should be shown, otherwise false
     */
    public boolean showProfitCenterColumn()
    {
        return profitCenterColumn;
    }

    /**
     * Sets if the profit center column is shown.
     *
     * @param showProfitCenterColumn true if the profit center column is requested.
     */
    public void setShowProfitCenterColumn( boolean showProfitCenterColumn )
    {
        profitCenterColumn = showProfitCenterColumn;
    }

    /**
     * checks if the user wants to show the transaction type column
     *
     * @return true if transaction type should be shown, otherwise false
     */
    public boolean showTransactionTypeColumn()
    {
        return transactionTypeColumn;
    }

    /**
     * Sets if the transaction type column is shown.
     *
     * @param showTransactionTypeColumn true if the transaction type column is requested.
     */
    public void setShowTransactionTypeColumn( boolean showTransactionTypeColumn )
    {
        transactionTypeColumn = showTransactionTypeColumn;
    }

    /**
     * checks if the user wants to show the legal entity partner column
     *
     * @return true if legal entity partner should be shown, otherwise false
     */
    public boolean showLegalEntityPartnerColumn()
    {
        return legalEntityPartnerColumn;
    }

    /**
     * Sets if the legal entity partner column is shown.
     *
     * @param showLegalEntityPartnerColumn true if the legal entity partner column is requested.
     */
    public void setShowLegalEntityPartnerColumn( boolean showLegalEntityPartnerColumn )
    {
        legalEntityPartnerColumn = showLegalEntityPartnerColumn;
    }

    /**
     * Determines, if a column to "filter credit or debit" is shown.
     *
     * @return true if the "filter credit or debit" column should be shown, otherwise false.
     */
    public boolean showCreditDebitColumn()
    {
        return creditDebitColumn;
    }

    /**
     * Sets, if a column to "filter credit or debit" is shown.
     *
     * @param showCreditDebitColumn true if the "filter credit or debit" is requested, otherwise false.
     */
    public void setShowCreditDebitColumn( boolean showCreditDebitColumn )
    {
        creditDebitColumn = showCreditDebitColumn;
    }

    /**
     * returns if historical rates should be presented
     *
     * @return true if the historical rates panel should be shown, otherwise false
     */
    public boolean showHistoricalRatesPanel()
    {
        return historicalRatesPanel;
    }

    /**
     * set flag to view historical rates dialog or not
     *
     * @param showHistoricalRatesPanel true if the historical rates panel is requested
     */
    public void setShowHistoricalRatesPanel( boolean showHistoricalRatesPanel )
    {
        // Controls the historical rates panel, not a table column like the other flags.
        this.historicalRatesPanel = showHistoricalRatesPanel;
    }

    /**
     * @param showGroupingColumn set flag to view grouping column or not
     */
    public void setShowGroupColumn( boolean showGroupingColumn )
    {
        // The setter is named setShowGroupColumn, while the getter is named showGroupingColumn.
        groupingColumn = showGroupingColumn;
    }

    /**
     * @return returns if grouping should be presented
     */
    public boolean showGroupingColumn()
    {
        // Returns false unless setShowGroupColumn(true) was called.
        return groupingColumn;
    }
}
