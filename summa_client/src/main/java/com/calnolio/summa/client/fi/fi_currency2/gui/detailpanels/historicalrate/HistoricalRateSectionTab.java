/*
 * Shows the historical-rate section as a split pane, with an overview list of snapshot containers
 * on top and a detail panel below, or as a centred no-permission message. The tab is the callback
 * object for both panels, so they reach the section model, the selected container, OID numbering
 * and currency lookups through it. initDPSection decides access, builds both panels and then the
 * tab layout. activate and deactivate attach and detach a listener on the financial area's data
 * model, which keeps both lists current only while the tab is shown. Currency and area data are
 * read from the section model under fixed string keys.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels.historicalrate;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.splitpane.TopDownSplitPane;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.HistoricalRateBEDataContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is the DPSectionTab of the historical rates section.
 */
final class HistoricalRateSectionTab extends DPSectionTab implements HistoricalRateDPSectionCallbacks {
    /**
     * The overview panel listing all available tables
     */
    private final HistoricalRateOverviewPanel overviewPanel;
    /**
     * The label which is shown if the current user has no permissions to see the historical exchange rates
     */
    private final MultiLineLabel noPermissionLabel = new MultiLineLabel(UIText.DE(
            "Die Umrechnung mit historischen Kursen kann nicht angezeigt werden, " +
                    "da Sie über keinerlei Berechtigungen zur Anzeige eines Arbeitsbereiches verfügen."));
    /**
     * A form panel which is shown if the user has not enough permissions to see historical  exchange rates
     */
    private final FormPanel permissionFormPanel = new FormPanel(true);
    /**
     * The split pane containing the overview as well as a detail panel
     */
    private final TopDownSplitPane splitPane = new TopDownSplitPane();
    /**
     * The detail panel containing all details for a selected snapshot
     */
    private final HistoricalRateDetailPanel detailPanel;
    /**
     * The details panel shown the details of a currently selected row in the detail panel
     */
    private final FormPanel selectedRowDetailsPanel = new FormPanel(UIText.DE("Details zur selektierten Zeile"), true);
    /**
     * The model with all data relevant for this panel
     */
    private final DPSectionModel sectionModel;
    /**
     * The detail panel context in which this panel is inserted
     */
    private final DetailPanelContext panelContext;
    /**
     * business event OID counter for business events with detail list to be created
     */
    private long newBusinessEventOIDCounter = -1;
    /**
     * Data model listener to listen for changes to the financial area's data model
     */
    private final DataModelListener dataModelListener = new DataModelListener() {

        // Runs on any change to the financial area's data model while the tab is active, and
        // reloads both lists whatever the change was.
        @Override
        public void dataModelChanged(DataModelEvent event) {
            // refresh the overview panel and the detail panel
            overviewPanel.refreshList();
            detailPanel.refreshList();
        }
    };

    /**
     * sectionModel and panelContext are assigned before the panels are created, because each panel
     * receives this tab as its callback object and can then already read the model and context.
     */
    public HistoricalRateSectionTab(DPSectionModel sectionModel, DetailPanelContext panelContext,
            @NotNull Data title) {
        super(title, true);
        this.sectionModel = sectionModel;
        this.panelContext = panelContext;
        this.overviewPanel = new HistoricalRateOverviewPanel(this);
        this.detailPanel = new HistoricalRateDetailPanel(this);
    }

    @Override
    public DetailPanelContext getContext() {
        return panelContext;
    }

    @Override
    public DPSectionModel getModel() {
        return sectionModel;
    }

    /**
     * Passes the flag to the two content panels and the row-details panel; permissionFormPanel is
     * not included and keeps the unusable state buildLayout gives it.
     */
    @Override
    public void setUsable(boolean usable) {
        super.setUsable(usable);

        overviewPanel.setUsable(usable);
        detailPanel.setUsable(usable);
        selectedRowDetailsPanel.setUsable(usable);
    }

    @Override
    public void refreshDetailPanel() {
        detailPanel.refreshList();
    }

    @Override
    public void refreshOverviewPanel() {
        overviewPanel.refreshList();
    }

    /**
     * Only the detail panel's details are refreshed here, not its list; refreshDetailPanel reloads
     * the list.
     */
    @Override
    public void updateSelectedContainer() {
        detailPanel.refreshDetails();
    }

    @Override
    @Nullable
    public HistoricalRateBEDataContainer getSelectedContainer() {
        // Returns null while nothing is selected in the overview.
        return overviewPanel.getSelectedContainer();
    }

    /**
     * Post-decrement hands out -1, then -2, -3 and so on, so every new business event gets a
     * distinct negative OID within this tab; the counter is never reset.
     */
    @Override
    public long getNextNewBusinessEventOID() {
        return newBusinessEventOIDCounter--;
    }

    @Override
    @Nullable
    public List<HistoricalRateBEDataContainer.Detail> getList() {
        // Null when no container is selected; otherwise the selected container's detail list as it
        // returns it, not a copy.
        HistoricalRateBEDataContainer container = overviewPanel.getSelectedContainer();
        return container != null ? container.getDetailList() : null;
    }

    @Override
    @NotNull
    public TransactionCurrencyTreeDataNode getAccountingAreaDefaultTransactionCurrency() {
        // Depends on getFinancialArea, so it carries that method's preconditions.
        return CurrencyClientUtil.findTransactionCurrency(getFinancialArea().getDefaultTransactionCurrencyOID());
    }

    @Override
    @NotNull
    public List<DisplayCurrencyTreeDataNode> getAllActiveTargetDisplayCurrencies() {
        // The unchecked cast needs a List stored under this key; if the key is missing,
        // unmodifiableList receives null and throws NullPointerException.
        return Collections.unmodifiableList((List<DisplayCurrencyTreeDataNode>) sectionModel.get("allActiveTargetDisplayCurrencies"));
    }

    @Override
    public Set<DisplayCurrencyTreeDataNode> getTargetDisplayCurrencies(TransactionCurrencyTreeDataNode transactionCurrency) {
        // A null currency gives an empty set instead of a map lookup.
        if(transactionCurrency == null) {
            return Collections.emptySet();
        }
        // Every currency passed in must be a key of the conversions map; a missing key yields
        // null, and unmodifiableSet then throws NullPointerException.
        return Collections.unmodifiableSet(((Map<TransactionCurrencyTreeDataNode, Set<DisplayCurrencyTreeDataNode>>) sectionModel.get("availableTransactionCurrencyToDisplayCurrencyConversions")).get(transactionCurrency));
    }

    @Override
    @NotNull
    public FinancialAreaTreeDataNode getFinancialArea() {
        // The node stored in the model only supplies the object ID; the area returned is fetched
        // again by that ID. With assertions disabled, a null model entry fails with a
        // NullPointerException at getObjectID instead of the assertion message.
        FinancialAreaTreeDataNode selFinArea = (FinancialAreaTreeDataNode) sectionModel.get("financialArea");
        assert selFinArea != null : "financial area tree data node is null";
        FinancialAreaTreeDataNode financialArea = ConsolidatableElementClientUtil.getFinancialArea(selFinArea.getObjectID());
        assert financialArea != null : "snh: financial area is null";
        return financialArea;
    }

    protected void initUI() {
    }

    /**
     * Access means the general ledger of the model's financial area has at least one position
     * model OID; the four flags are passed to StatisticsUtil unchanged.
     */
    protected void initDPSection(DPSection section) {
        // the user has access if at least one position model of the general ledger is available
        boolean hasAccess = StatisticsUtil.getAllPositionModelOIDsFor(((FinancialAreaTreeDataNode) getModel()
                .get("financialArea")).getGeneralLedgerOID(), true, true, true, true, getContext()).length > 0;

        // Only the no-access path casts the model, so it must then be a
        // HistoricalRateJournalHandlerDPSectionModel or a ClassCastException follows.
        if (!hasAccess)
            ((HistoricalRateJournalHandlerDPSectionModel) sectionModel).setEditable(false);

        // Both panels build their own layout before buildLayout places them into the split pane.
        overviewPanel.buildLayout((ClarkAppFrameViewConfig) panelContext.getAppFrameViewConfig());
        detailPanel.buildLayout();
        buildLayout(hasAccess);
    }

    /**
     * Panels are shown before the listener is registered, so change events reach panels that are
     * already displayed.
     */
    protected void activate() {
        overviewPanel.onShow();
        this.detailPanel.onShow();

        DataModelAccess.addDataModelListener(ConsolidatableElementClientUtil.getFinancialAreaModel(getFinancialArea()), dataModelListener);
    }

    /**
     * The listener is removed before the panels are hidden, so no refresh reaches a hidden panel;
     * it must resolve the same financial-area model that activate used.
     */
    protected void deactivate() {
        DataModelAccess.removeDataModelListener(ConsolidatableElementClientUtil.getFinancialAreaModel(getFinancialArea()), dataModelListener);

        this.overviewPanel.onHide();
        this.detailPanel.onHide();
    }

    /**
     * The row-details panel's only content is a no-permission label centred in cell 0,0.
     */
    private void buildLayout(boolean hasAccess) {
        selectedRowDetailsPanel.add(0, 0, new LNLabel(UIText.DE(
                "Sie verfügen nicht über die notwendigen Berechtigungen um die Details anzuzeigen.")), FormPanel.CENTER);

        // Empty inner panels in rows 0 and 2 each take half of any spare height, which centres the
        // message in row 1 vertically.
        permissionFormPanel.add(0, 0, new InnerFormPanel());
        permissionFormPanel.add(0, 1, noPermissionLabel, FormPanel.HORIZONTAL_FILL);
        permissionFormPanel.add(0, 2, new InnerFormPanel());
        permissionFormPanel.addColToFillIfSpaceAvailable(0);
        permissionFormPanel.addRowToFillIfSpaceAvailable(0, 0.5);
        permissionFormPanel.addRowToFillIfSpaceAvailable(2, 0.5);
        permissionFormPanel.setUsable(false);

        // Both the split pane and the permission panel are fillable rows; visibility alone decides
        // which one takes the space.
        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createEmbeddedDefault(this);
        layout.addFillableRow(splitPane);
        layout.addFillableRow(permissionFormPanel);
        splitPane.setTopComponent(overviewPanel);
        splitPane.setBottomComponent(detailPanel);
        splitPane.setVerticalDividerLocation(200);

        // Exactly one of the two rows ends up visible: the split pane with access, the permission
        // message without.
        if (hasAccess) {
            permissionFormPanel.setVisible(false);
        } else {
            splitPane.setVisible(false);
            permissionFormPanel.setVisible(true);
        }
    }
}
