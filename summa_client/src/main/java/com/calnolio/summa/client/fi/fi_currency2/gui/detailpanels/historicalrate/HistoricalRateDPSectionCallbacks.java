/*
 * Defines what the historical rate editing code needs from its host: the section model and detail
 * panel context, the selected rate container and its detail list, a source of OIDs for new
 * business events, the currency data of the financial area, and hooks to refresh the detail and
 * overview panels. It also fixes the cell type used for rate value cells. By the annotations, the
 * selected container and the list may be null, while the default transaction currency, the active
 * target display currencies and the financial area never are.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels.historicalrate;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.HistoricalRateBEDataContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Context, model, selection and refresh callbacks used when editing historical rates.
 */
interface HistoricalRateDPSectionCallbacks {

    /**
     * Interface fields are implicitly static and final, so every implementation shares this one
     * cell type.
     */
    LNTableCellType VALUE_CELL_TYPE = SummaKeys.CellTypes.VALUE_CELL_TYPE;

    DPSectionModel getModel();

    DetailPanelContext getContext();

    @Nullable
    HistoricalRateBEDataContainer getSelectedContainer();

    long getNextNewBusinessEventOID();

    /**
     * Callers use this after changing rows so the selected container reflects the edit.
     */
    void updateSelectedContainer();

    @Nullable
    List<HistoricalRateBEDataContainer.Detail> getList();

    @NotNull
    TransactionCurrencyTreeDataNode getAccountingAreaDefaultTransactionCurrency();

    @NotNull
    List<DisplayCurrencyTreeDataNode> getAllActiveTargetDisplayCurrencies();

    Set<DisplayCurrencyTreeDataNode> getTargetDisplayCurrencies(
            TransactionCurrencyTreeDataNode transactionCurrency);

    @NotNull
    FinancialAreaTreeDataNode getFinancialArea();

    void refreshDetailPanel();

    void refreshOverviewPanel();
}
