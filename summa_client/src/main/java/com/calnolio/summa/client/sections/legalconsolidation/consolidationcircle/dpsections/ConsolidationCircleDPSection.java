/*
 * Detail section for a consolidation circle: a general form with type, name, transaction currency,
 * consolidation accounting area and a link to the ledger, above a tab area with the main tab, the
 * process status tab and the description tab. The constructor builds all widgets and the layout,
 * initDPSection binds them to keys of the section model, and activate and deactivate pass through
 * to the selection fields and the tab manager. When changes are committed, the section model
 * checks the accounting area chosen here against the linked ledger.
 */
package com.calnolio.summa.client.sections.legalconsolidation.consolidationcircle.dpsections;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea.AccountingAreaSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea.AccountingAreaSelectionFieldConfig;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.TransactionCurrencySelectionField;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;

import org.jetbrains.annotations.Nullable;

public final class ConsolidationCircleDPSection extends NonScrollingDPSection {
    private final FormPanel generalPanel;
    private final AccountingAreaSelectionField accountingAreaField;
    private final PanelTypeLabel typeLabel;
    private final PanelDataField nameField;
    private final TransactionCurrencySelectionField currencyField;
    private final LNHyperlink ledgerLink;
    /**
     * Not final because it is created in buildLayout rather than directly in the constructor;
     * every later method relies on buildLayout having run.
     */
    private DPSectionTabManager tabManager;

    public ConsolidationCircleDPSection() {
        this.generalPanel = new FormPanel((Data) UIText.DE("Allgemein"), true);
        this.accountingAreaField = new AccountingAreaSelectionField();
        this.typeLabel = PanelTypeLabel.createForElementConfiguration();
        this.nameField = new PanelDataField(this.context, Name.TYPE);
        this.currencyField = TransactionCurrencySelectionField.create();
        this.ledgerLink = new LNHyperlink();
        // Builds the form and the tab manager; initDPSection and activate need the tab manager, so
        // this call must stay in the constructor.
        this.buildLayout();
    }

    public void initDPSection() {
        this.tabManager.initDPSection(this);
        this.nameField.setModelAndKey(this.model, "name");
        this.typeLabel.setModelAndKey(this.model, "typeDescription", "oidKey");
        // Bound to the consolidationBen key with a config that allows a consolidation accounting
        // area or no value; an empty choice passes the model's commit check.
        this.accountingAreaField.initSelectionField(AccountingAreaSelectionFieldConfig.CONSOLIDATION_ACCOUNTING_AREA_OR_NULL, this.model, "consolidationBen");
        this.currencyField.initSelectionField(this.getDPSectionModel(), "transactionCurrency");
        this.ledgerLink.setModelAndKey(this.getDPSectionModel(), "financialPositionModel");
        // Clicking the link reads the ledger from the model at click time, so it follows whatever
        // ledger is loaded then, and navigates there in the current detail panel context.
        this.ledgerLink.addActionListener((event) -> {
            StatisticsUtil.navigateToLedger((IdentifiableView)this.model.get("financialPositionModel"), this.getDetailPanelContext());
        });
    }

    public void activate() {
        // Activation covers the two selection fields and the tab manager; the other widgets are
        // bound once in initDPSection.
        this.accountingAreaField.activate();
        this.currencyField.activate();
        this.tabManager.activate();
    }

    public void deactivate() {
        this.accountingAreaField.deactivate();
        this.currencyField.deactivate();
        this.tabManager.deactivate();
    }

    public Data getTitle() {
        return (Data) UIText.DE("Konsolidierungskreis");
    }

    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("ConsolidationCircleDPSection");
    }

    public void setUsableComponents(boolean usable) {
        this.generalPanel.setUsable(usable);
        // The tab manager is touched only once it exists.
        if (this.tabManager != null) {
            this.tabManager.setUsable(usable);
        }

        // The currency field is kept unusable in every mode, whatever the usable flag says.
        this.currencyField.setUsable(false);
        this.ledgerLink.setUsable(!usable);
    }

    public Class getDPSectionModelClass() {
        return ConsolidationCircleDPSectionModel.class;
    }

    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[]{new ChangeEventDetailPanelTitleComponent(this.context)};
    }

    private void buildLayout() {
        this.generalPanel.add(0, 0, LNLabel.createCaption((Data) UIText.DE("Typ:")), FormLayout.LABEL_WEST);
        this.generalPanel.add(1, 0, this.typeLabel, FormLayout.HORIZONTAL_FILL);
        this.generalPanel.add(0, 1, LNLabel.createCaption((Data) UIText.DE("Name:")), FormLayout.LABEL_WEST);
        this.generalPanel.add(1, 1, this.nameField, FormLayout.HORIZONTAL_FILL);
        this.generalPanel.add(0, 2, LNLabel.createCaption((Data) UIText.DE("Transaktionsw\u00e4hrung:")), FormLayout.LABEL_WEST);
        this.generalPanel.add(1, 2, this.currencyField, FormLayout.WEST);
        // The caption comes from the accounting area metadata label rather than a fixed text.
        this.generalPanel.add(0, 3, LNLabel.createCaption((Data)AccountingAreaElementMetaData.CONSOLIDATION_ACCOUNTING_AREA.getLabelNameWithColon()), FormLayout.LABEL_WEST);
        this.generalPanel.add(1, 3, this.accountingAreaField, FormLayout.WEST);
        this.generalPanel.add(0, 4, LNLabel.createCaption((Data) UIText.DE("Hauptbuch:")), FormLayout.LABEL_WEST);
        this.generalPanel.add(1, 4, this.ledgerLink);
        this.generalPanel.enableToggling("ConsolidationCircleDPSection_generalPanel");
        // Column 1 holds the fields, so the fill and crunch settings apply to them rather than to
        // the captions.
        this.generalPanel.addColToFillIfSpaceAvailable(1);
        this.generalPanel.setColToCrunchIfNecessary(1, 20);
        this.generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        // Main tab first, then the process status tab and the description tab; initUI must run
        // before the manager's component is added to the layout.
        this.tabManager = new DPSectionTabManager(new ConsolidationCircleMainTab(), new DPSectionTab[]{new ConsolidationProcessStatusDPSectionTab(), new DescriptionDPSectionTab("descriptionMediaDocument", "name")});
        this.tabManager.initUI();
        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        // The general panel and the tab area are both crunchable rows, set with the values 20 and
        // 30.
        layout.addCrunchableRow(this.generalPanel, 20);
        layout.addRow(this.tabManager.getUIComponent());
        layout.setCrunchableRow(this.tabManager.getUIComponent(), 30);
    }
}
