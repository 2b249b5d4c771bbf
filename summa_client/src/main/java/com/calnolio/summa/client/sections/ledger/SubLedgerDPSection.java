/*
 * Builds the general detail-panel section for a sub ledger. The WorkspaceGeneralPanel also shows
 * object types, a hyperlink to the assigned general ledger and a fixed booking-rule text, with a
 * tab manager laid out below. Unlike the general-ledger section, the help ID, tooltip and text
 * here do not depend on model values. initDPSection must run before activate, deactivate or
 * setUsableComponents, because it creates the tab manager those methods use.
 */
package com.calnolio.summa.client.sections.ledger;

import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.AuthorizedUsersTab;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.tree.WorkspaceGeneralPanel;
import com.calnolio.summa.client.sections.ledger.tabs.GeneralLedgerCarriedForwardConfigurationTab;
import com.calnolio.summa.client.sections.ledger.tabs.WorkspaceElementConfigurationTab;
import com.calnolio.summa.client.sections.statistic.statisticsmanager.StatisticsModelAssignmentTab;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

/**
 * The general section for sub ledgers.
 */
public class SubLedgerDPSection extends NonScrollingDPSection {

    private final WorkspaceGeneralPanel generalPanel = new WorkspaceGeneralPanel();

    /**
     * Stays null until buildTabs runs in initDPSection.
     */
    private DPSectionTabManager tabManager;


    @Override
    @SuppressWarnings("serial")
    public void initDPSection() {
        // The link shows the model's "assigned_general_ledger" value. A click reads that key
        // again, casts it to InternalNavigationPoint and passes its URL string to the navigation
        // handler, so a null value throws NullPointerException.
        final LNHyperlink hyperlink = new LNHyperlink();
        hyperlink.setModelAndKey(getDPSectionModel(), "assigned_general_ledger");
        hyperlink.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                new DefaultOIDNavigationHyperlinkHandler(getDetailPanelContext())
                        .handleHyperlink(((InternalNavigationPoint)getDPSectionModel().get("assigned_general_ledger")).getInternalURL().toString());
            }
        });

        // OBJECT_TYPES is included in the editable rows here, which the general-ledger section
        // does not do.
        generalPanel.initDPSection(model, context, WorkspaceGeneralPanel.ComponentRow.TYPE,
                new WorkspaceGeneralPanel.ComponentRow[] { WorkspaceGeneralPanel.ComponentRow.NAME,
                WorkspaceGeneralPanel.ComponentRow.ICON, WorkspaceGeneralPanel.ComponentRow.MNEMONIC,
                WorkspaceGeneralPanel.ComponentRow.OBJECT_TYPES });

        // The returned label is not kept, since this row is never hidden.
        generalPanel.addAdditionalComponent(UIText.DE("Hauptbuch:"), hyperlink);

        // The text is fixed: sub ledgers always follow the rule that only complete booking records
        // are allowed.
        MultiLineLabel bookingRuleLabel = new MultiLineLabel(
                UIText.DE("Beim Buchen in Haupt- und Nebenbüchern auf Konten mit dem Datentyp 'Währungskonto' sind nur vollständige Buchungssätze zulässig."));
        generalPanel.addMultiLineLabel(bookingRuleLabel);

        // the hyperlink stays usable when the rest of the panel is not, and vice versa
        generalPanel.addCallbackFunctions(usable -> usable == hyperlink, (usable, enabled) -> !enabled);

        // buildTabs must create tabManager before it is initialized on the next line.
        buildTabs();
        tabManager.initDPSection(this);
    }

    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[] { new ChangeEventDetailPanelTitleComponent(context) };
    }

    @Override
    public Data getTitle() {
        return UIText.DE("Allgemein");
    }

    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("SubLedgerDPSection");
    }

    public Data getTooltip() {
        return UIText.DE("Konfiguration des Nebenbuchs");
    }

    @Override
    public void setUsableComponents(boolean usable) {
        generalPanel.setUsable(usable);
        tabManager.setUsable(usable);
    }

    public Class getDPSectionModelClass() {
        return LedgerDPsectionModel.class;
    }

    @Override
    public void activate() {
        // Tabs are activated before the general panel, and deactivate keeps the same order.
        tabManager.activate();
        generalPanel.activate();
    }

    @Override
    public void deactivate() {
        tabManager.deactivate();
        generalPanel.deactivate();
    }

    private void buildTabs() {
        // This section has the carried-forward configuration tab in place of the rounding-error
        // accounts and assigned sub-ledgers tabs used for general ledgers.
        tabManager = new DPSectionTabManager(new WorkspaceElementConfigurationTab(), new DPSectionTab[] {
                new GeneralLedgerCarriedForwardConfigurationTab(), new StatisticsModelAssignmentTab(),
                new AuthorizedUsersTab(), new DescriptionDPSectionTab("descriptionMediaDocument", "name") });
        tabManager.initUI();

        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        layout.addRow(generalPanel);
        layout.addRow(tabManager.getUIComponent());
        // The tab row is the one the layout may crunch, with 30 passed to it.
        layout.setCrunchableRow(tabManager.getUIComponent(), 30);
    }
}
