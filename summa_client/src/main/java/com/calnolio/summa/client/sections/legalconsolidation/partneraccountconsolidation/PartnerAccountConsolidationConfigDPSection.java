/*
 * Builds the detail panel section for a partner account consolidation configuration. A standard
 * config panel sits above a tab manager holding a default values tab, a combination details tab
 * and a description tab. The data lives in CombinationLegalConsolidationConfigDPSectionModel.
 * initDPSection, activate, deactivate and usability changes are passed on to both the config panel
 * and the tab manager. The help ID depends on the model's "consolidationMainType".
 */
package com.calnolio.summa.client.sections.legalconsolidation.partneraccountconsolidation;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.summa.client.sections.legalconsolidation.StandardLegalConsolidationConfigPanel;
import com.calnolio.summa.shared.ConsolidationMainType;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

public final class PartnerAccountConsolidationConfigDPSection extends NonScrollingDPSection {
    private final StandardLegalConsolidationConfigPanel configPanel = new StandardLegalConsolidationConfigPanel();
    private DPSectionTabManager tabManager;

    public PartnerAccountConsolidationConfigDPSection() {
        // The layout is built in the constructor, so tabManager already exists when initDPSection
        // runs.
        buildLayout();
    }

    @Override
    public void initDPSection() {
        // The tab manager is initialised before the config panel.
        tabManager.initDPSection(this);
        configPanel.initDPSection(model, context);
    }

    @Override
    public void activate() {
        configPanel.activate();
        tabManager.activate();
    }

    @Override
    public void deactivate() {
        configPanel.deactivate();
        tabManager.deactivate();
    }

    @Override
    public Data getTitle() {
        return (Data) UIText.DE("Allgemein");
    }

    @Nullable
    @Override
    public HelpID getHelpID() {
        ConsolidationMainType type = (ConsolidationMainType) model.get("consolidationMainType");
        if (type == ConsolidationMainType.LIABILITIES_CONSOLIDATION) {
            return HelpID.create("PartnerAccountConsolidationConfigDPSection_Schuko");
        }

        if (type == ConsolidationMainType.PROFIT_LOSS_CONSOLIDATION) {
            return HelpID.create("PartnerAccountConsolidationConfigDPSection_A_E");
        }

        // Any other type, including null, throws, so this section supports only liabilities and
        // profit and loss consolidation.
        throw new RuntimeException("Unknown or unsupported type: " + type);
    }

    @Override
    public void setUsableComponents(boolean usable) {
        configPanel.setUsableComponents(usable);
        // Guarded, so a call made before buildLayout has created the tab manager still reaches the
        // config panel.
        if (tabManager != null) {
            tabManager.setUsable(usable);
        }
    }

    @Override
    public Class getDPSectionModelClass() {
        return CombinationLegalConsolidationConfigDPSectionModel.class;
    }

    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[] { new ChangeEventDetailPanelTitleComponent(context) };
    }

    private void buildLayout() {
        // DefaultValuesTab is passed separately from the array of the other tabs; the description
        // tab edits "descriptionMediaDocument" and uses "name".
        tabManager = new DPSectionTabManager(new DefaultValuesTab(),
                new DPSectionTab[] {
                        new CombinationDetailsTab(),
                        new DescriptionDPSectionTab("descriptionMediaDocument", "name") });

        // initUI must run before getUIComponent is placed in the layout below.
        tabManager.initUI();

        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        layout.addCrunchableRow(configPanel, 20);
        // The tab component is added as a plain row first and then marked crunchable with 30,
        // while the config panel is added as crunchable with 20 in a single step.
        layout.addRow(tabManager.getUIComponent());
        layout.setCrunchableRow(tabManager.getUIComponent(), 30);
    }
}
