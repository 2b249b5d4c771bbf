/*
 * Detail panel for one historical rate journal handler, built on the shared business-event section
 * base. It adds a master link row to the north of the general panel, a historical rates tab with a
 * description tab, and a title bar with task and change-event components. The title text comes
 * from the handler type stored in the model. initDPSection builds the UI before the base
 * initialisation and fills the general panel's info table afterwards. activate and deactivate bind
 * and release the master link row against the masterLinkContainer key.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels.historicalrate;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.masterslave.MasterLinkRow;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.summa.client.sections.AbstractBEDPSection;
import com.calnolio.summa.client.sections.BEInfoTableConfig;
import com.calnolio.summa.shared.fi.fi_currency2.HistoricalRateJournalHandlerType;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

/**
 * Detail panel section for a historical rate journal handler.
 */
public final class HistoricalRateJournalHandlerDPSection extends AbstractBEDPSection {

    private final MasterLinkRow masterLinkRow = new MasterLinkRow();

    public HistoricalRateJournalHandlerDPSection() {
        super(true);
    }

    @Override
    public void setUsableComponents(final boolean isUsable) {
        super.setUsableComponents(isUsable);
        getGeneralPanel().setUsable(isUsable);
        // The master link row is set usable whatever the flag, so it stays usable even when the
        // rest of the panel is not.
        masterLinkRow.setUsable(true);
    }

    @Override
    public void activate() {
        super.activate();
        // The base activation runs first; the link row then reads masterLinkContainer from the
        // current model.
        masterLinkRow.activate(model, "masterLinkContainer", getDetailPanelContext());
    }

    @Override
    public void deactivate() {
        super.deactivate();
        masterLinkRow.deactivate();
    }

    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[] { new TaskableDetailPanelTitleComponent(context, () -> model),
                new ChangeEventDetailPanelTitleComponent(context) };
    }

    @Override
    public void initDPSection() {
        // The UI must exist before the base initialisation, and the general panel is filled only
        // after it.
        initUI();

        super.initDPSection();

        getGeneralPanel().initValues(model,
                new BEInfoTableConfig(false, true, true, false, null, null, null, null));
    }

    public Class getDPSectionModelClass() {
        return HistoricalRateJournalHandlerDPSectionModel.class;
    }

    @Override
    public Data getTitle() {
        // Reads the handler type from the model, so the title follows the loaded handler; a
        // missing type would throw a NullPointerException here.
        return getJournalHandlerType().getTypeDescription();
    }

    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("HistoricalRateJournalHandlerDPSection");
    }

    @Override
    protected void fillGeneralPanelNorthFormLayout(final FormLayout formLayout) {
        // Both components go in row 2 of the general panel's north form, with the label in column
        // 0 and the link in column 1.
        formLayout.add(0, 2, masterLinkRow.getLabelComponent(), FormAlignment.NORTH_FILL);
        formLayout.add(1, 2, masterLinkRow.getLinkComponent(), FormAlignment.NORTH_FILL);
    }

    @Override
    protected DPSectionTabManager createDPSectionTabManager() {
        // The historical rates tab is the main tab and receives the model, the context and its
        // caption; the description tab reads descriptionMediaDocument and name.
        return new DPSectionTabManager(
                new HistoricalRateSectionTab(model, context, UIText.DE("Historische Kurse")),
                new DPSectionTab[] { new DescriptionDPSectionTab("descriptionMediaDocument", "name") });
    }

    private HistoricalRateJournalHandlerType getJournalHandlerType() {
        // Uses the model key exactly as the model stores it; the cast throws if a different type
        // is stored there.
        return (HistoricalRateJournalHandlerType) model.get("hsitoricalRateBEHandlerType");
    }
}
