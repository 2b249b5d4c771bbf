/*
 * Detail panel section titled "Allgemein" for a statistics model. It stacks a general panel (type,
 * name, icon, mnemonic plus a transaction category row) above a tab manager holding configuration,
 * assignment, description and authorized-users tabs. initDPSection must run before the other
 * methods, since it creates the tab manager and the category title label they use. activate and
 * deactivate are forwarded to both parts, and activate also shows or hides the category row from
 * the model.
 */
package com.calnolio.summa.client.sections.statistic.statisticsmanager;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.AuthorizedUsersTab;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.tree.WorkspaceGeneralPanel;
import com.calnolio.summa.client.sections.ledger.tabs.WorkspaceElementConfigurationTab;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

/**
 * Detail panel section that changes object configuration
 *
 * @see StatisticsModelDPSectionModel
 */
public class StatisticsModelDPSection extends NonScrollingDPSection {
    /**
     * This is null until initTabs runs from initDPSection.
     */
    private DPSectionTabManager tabManager;
    private final WorkspaceGeneralPanel generalPanel = new WorkspaceGeneralPanel();
    private final LNLabel categoryValueLabel = new LNLabel();
    /**
     * The label returned by addAdditionalComponent, which updateCategoryVisibility shows or hides
     * together with the value label.
     */
    private LNLabel categoryTitleLabel;

    public void initDPSection() {
        // initTabs must come first because it creates the tab manager used on the next line.
        this.initTabs();
        this.tabManager.initDPSection(this);
        this.generalPanel.initDPSection(this.model, this.context, WorkspaceGeneralPanel.ComponentRow.TYPE, new WorkspaceGeneralPanel.ComponentRow[]{WorkspaceGeneralPanel.ComponentRow.NAME, WorkspaceGeneralPanel.ComponentRow.ICON, WorkspaceGeneralPanel.ComponentRow.MNEMONIC});
        this.categoryTitleLabel = this.generalPanel.addAdditionalComponent((Data)UIText.DE("Bewegungsartenkategorie:"), this.categoryValueLabel);
    }

    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[]{new ChangeEventDetailPanelTitleComponent(this.context)};
    }

    public Data getTitle() {
        return (Data)UIText.DE("Allgemein");
    }

    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("StatisticsModelDPSection");
    }

    public Data getTooltip() {
        return (Data)UIText.DE("Konfiguration des Statistik-Models");
    }

    /**
     * The general panel and all tabs are made usable or unusable together.
     */
    public void setUsableComponents(boolean usable) {
        this.generalPanel.setUsable(usable);
        this.tabManager.setUsable(usable);
    }

    public Class getDPSectionModelClass() {
        return StatisticsModelDPSectionModel.class;
    }

    public void activate() {
        super.activate();
        this.tabManager.activate();
        this.generalPanel.activate();
        // This runs on every activation, so the category row follows the model's current config
        // container type.
        this.updateCategoryVisibility();
    }

    public void deactivate() {
        super.deactivate();
        this.tabManager.deactivate();
        this.generalPanel.deactivate();
    }

    private void initTabs() {
        // The configuration tab is passed separately from the array of other tabs.
        this.tabManager = new DPSectionTabManager(new WorkspaceElementConfigurationTab(), new DPSectionTab[]{new StatisticsModelAssignmentTab(), new DescriptionDPSectionTab("descriptionMediaDocument", "name"), new AuthorizedUsersTab()});
        this.tabManager.initUI();
        // The general panel is placed above the tab component.
        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        layout.addRow(this.generalPanel);
        layout.addRow(this.tabManager.getUIComponent());
    }

    private void updateCategoryVisibility() {
        // Any other type, including null, hides both category labels. The cast fails if the model
        // holds something other than a PositionModelType.
        boolean visible = (PositionModelType)this.model.get("configContainerType") == PositionModelType.TransactionCategory;
        this.categoryValueLabel.setVisible(visible);
        this.categoryTitleLabel.setVisible(visible);
        if (visible) {
            // When the type is TransactionCategory, this node must be present, or getNameData
            // throws.
            TreeDataNode node = (TreeDataNode)this.model.get("transactionCategory");
            this.categoryValueLabel.setText(node.getNameData());
        }

    }
}
