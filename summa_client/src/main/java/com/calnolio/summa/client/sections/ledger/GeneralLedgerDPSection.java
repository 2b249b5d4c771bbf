/*
 * Builds the general detail-panel section for a ledger. It has a WorkspaceGeneralPanel with name,
 * icon and mnemonic rows, an extra mnemonic field, a booking-rule text and an import-target
 * checkbox, with a tab manager laid out below it. The model value "debitEqualsCredit" selects the
 * help ID, the tooltip, the booking-rule text and whether the mnemonic row is shown, and a
 * property listener refreshes the text when that value changes. The import-target row is shown
 * only when the current explorer node is a statistic book. initDPSection must run before activate,
 * deactivate or setUsableComponents, because it creates the tab manager and the labels those
 * methods use.
 */
package com.calnolio.summa.client.sections.ledger;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.AuthorizedUsersTab;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.tree.WorkspaceGeneralPanel;
import com.calnolio.summa.client.sections.ledger.tabs.AssignedSubLedgersTab;
import com.calnolio.summa.client.sections.ledger.tabs.GeneralLedgerRoundingErrorAccountsTab;
import com.calnolio.summa.client.sections.ledger.tabs.WorkspaceElementConfigurationTab;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.sections.statistic.statisticsmanager.StatisticsModelAssignmentTab;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

/**
 * The general section for General Ledgers.
 */
public class GeneralLedgerDPSection extends NonScrollingDPSection {

    private final WorkspaceGeneralPanel generalPanel = new WorkspaceGeneralPanel();

    /**
     * Stays null until buildTabs runs in initDPSection, so activate, deactivate and
     * setUsableComponents fail if called earlier.
     */
    private DPSectionTabManager tabManager;

    /**
     * Has no text until updateBookingRuleText first runs, which happens in activate or when
     * "debitEqualsCredit" changes.
     */
    private final MultiLineLabel bookingRuleLabel = new MultiLineLabel();
    private final PanelStringField mnemonicField = new PanelStringField();
    /**
     * Holds the label returned by addAdditionalComponent, so the field and its label can be shown
     * or hidden together.
     */
    private LNLabel mnemonicLabel;

    private final PanelCheckBox importTargetCheckBox = new PanelCheckBox(UIText.DE("Dieser Arbeitsbereich kann als Ziel beim Datenimport gewählt werden."));
    private LNLabel importTargetLabel;


    @Override
    public void initDPSection() {
        // TYPE is passed apart from the array of editable rows NAME, ICON and MNEMONIC.
        generalPanel.initDPSection(model, context, WorkspaceGeneralPanel.ComponentRow.TYPE,
                new WorkspaceGeneralPanel.ComponentRow[] { WorkspaceGeneralPanel.ComponentRow.NAME,
                WorkspaceGeneralPanel.ComponentRow.ICON, WorkspaceGeneralPanel.ComponentRow.MNEMONIC });

        mnemonicField.setModelAndKey(getDPSectionModel(), "gsMnemonic");
        mnemonicLabel = generalPanel.addAdditionalComponent(UIText.DE("Kürzel inkl. Nebenbücher:"), mnemonicField);

        generalPanel.addMultiLineLabel(bookingRuleLabel);

        importTargetCheckBox.setModelAndKey(model, "key_import_target");
        importTargetLabel = generalPanel.addAdditionalComponent(UIText.DE("Daten importieren:"), importTargetCheckBox);
        
        // This listener refreshes only the booking-rule text; mnemonic visibility is recomputed
        // only in activate.
        getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener(
                "debitEqualsCredit", new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent event) {
                        updateBookingRuleText();
                    }
                });
        applyStatisticVisibility();

        buildTabs();
        // The tab manager can only be initialized after buildTabs has created it.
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
        // For example, if "debitEqualsCredit" is true the help ID is "CreateGeneralLedgerDialog";
        // if it is false it is "CreateStatisticalLedgerDialog".
        return isDebitEqualsCredit() ? HelpID.create("CreateGeneralLedgerDialog") : HelpID.create("CreateStatisticalLedgerDialog");
    }

    public Data getTooltip() {
        return isDebitEqualsCredit() ? UIText.DE("Konfiguration des Hauptbuchs") : UIText.DE("Konfiguration des Statistikbuchs");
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
        tabManager.activate();
        generalPanel.activate();
        // Visibility and text are recomputed on each activation, so they follow the model's
        // current node.
        updateMnemonicVisibility();
        updateBookingRuleText();
        applyStatisticVisibility();
    }

    @Override
    public void deactivate() {
        tabManager.deactivate();
        generalPanel.deactivate();
    }

    private void applyStatisticVisibility() {
        // Casts the current explorer node to IdentifiableView, which throws ClassCastException for
        // any other node type.
        boolean statisticBook = StatisticsUtil.isStatisticBook(((IdentifiableView)model.getContext().getCurrentExplorerNode()).getObjectID());

        importTargetCheckBox.setVisible(statisticBook);
        importTargetLabel.setVisible(statisticBook);
    }

    private void updateMnemonicVisibility() {
        mnemonicField.setVisible(isDebitEqualsCredit());
        mnemonicLabel.setVisible(isDebitEqualsCredit());
    }

    private void buildTabs() {        
        tabManager = new DPSectionTabManager(new WorkspaceElementConfigurationTab(), new DPSectionTab[] {
                new GeneralLedgerRoundingErrorAccountsTab((ClarkAppFrameViewConfig) getDetailPanelContext().getAppFrameViewConfig()),
                new AssignedSubLedgersTab(), new StatisticsModelAssignmentTab(), new AuthorizedUsersTab(), new DescriptionDPSectionTab("descriptionMediaDocument", "name") });
        tabManager.initUI();

        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        layout.addRow(generalPanel);
        layout.addRow(tabManager.getUIComponent());
        // Marks the tab row as the crunchable row, with 30 passed to the layout.
        layout.setCrunchableRow(tabManager.getUIComponent(), 30);
    }

    private void updateBookingRuleText() {
        // When debits equal credits, the text covers general and sub ledgers, where only complete
        // booking records are allowed; otherwise it covers statistic books, where incomplete ones
        // are allowed.
        bookingRuleLabel.setText(isDebitEqualsCredit() ? UIText.DE("Beim Buchen in Haupt- und Nebenbüchern auf Konten mit dem Datentyp 'Währungskonto' sind nur vollständige Buchungssätze zulässig.") :
            UIText.DE("Beim Buchen in Statistikbüchern auf Konten mit dem Datentyp 'Währungskonto' sind unvollständige Buchungssätze zulässig."));
    }

    private boolean isDebitEqualsCredit() {
        // The model value is cast to Boolean and unboxed, so a null value throws
        // NullPointerException and a non-Boolean value throws ClassCastException.
        return (Boolean)getDPSectionModel().get("debitEqualsCredit");
    }
}
