/*
 * Shows whether the planning time level appears in the shared state data model under the
 * "unsynchronized" or "open months" state types. It finds each entry by the type's folder and the
 * section model's "oid", shows a report panel for each entry found, and shows an explanatory text
 * only when neither is found. While active it listens to the state model and rebuilds the view on
 * each change. The tab symbol is OK only when both entries are missing, and hyperlinks inside the
 * tab stay usable whatever usability is requested.
 */
package com.calnolio.summa.client.sections.timelevel.dpsections;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.communication.datamodel.StateDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.MapDataModel;
import com.calnolio.sarah.shared.state.IdentifiableStateTreeDataNode;
import com.calnolio.sarah.shared.state.StateFolderTreeDataNode;
import com.calnolio.summa.client.sections.state.report.StateReportPanel;
import com.calnolio.summa.client.sections.state.report.StateReportPanelModel;
import com.calnolio.summa.shared.StateType;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

import static ln.base_data.i18n.UIText.DE;

public class PlanningTimeLevelStatusDPSectionTab extends DPSectionTab implements DataModelListener{
    private final InnerFormPanel contentPanel = new InnerFormPanel();

    private DPSectionModel sectionModel;

    private StateReportPanelModel unsyncReportModel;
    private StateReportPanelModel openMonthsReportModel;
    private StateReportPanel unsyncReportPanel;
    private StateReportPanel openMonthsReportPanel;

    /**
     * Hyperlinks stay usable whatever state is requested; every other component takes the
     * requested state.
     */
    private final Usable.Callback usableCallback = new Usable.Callback() {
        @Override
        public boolean shouldSetUsable(Usable usable, boolean b) {
            if (usable instanceof LNHyperlink) {
                return true;
            } else {
                return b;
            }
        }
    };


    public PlanningTimeLevelStatusDPSectionTab() {
        super(UIName.DE("Status"));
    }


    protected void initDPSection(DPSection dpSection) {
        // Kept for findStateNode; until this runs every lookup returns null.
        this.sectionModel = dpSection.getDPSectionModel();
        DetailPanelContext context = dpSection.getDetailPanelContext();

        // Each state type gets its own report model and panel, so both can be shown at the same
        // time.
        unsyncReportModel = new StateReportPanelModel(context);
        openMonthsReportModel = new StateReportPanelModel(context);

        unsyncReportPanel = new StateReportPanel(unsyncReportModel, context, false);
        openMonthsReportPanel = new StateReportPanel(openMonthsReportModel, context, false);

        // Text shown in contentPanel, which refreshState makes visible only when neither state
        // entry exists.
        final MultiLineLabel syncedPanel = new MultiLineLabel();
        syncedPanel.setText(DE("Diese Datenebene ist mit der Ist-Datenebene synchronisiert. Außerdem sind sämtliche Perioden vor Beginn dieser Datenebene in der Ist-Datenebene geschlossen. " +
                "Es ist somit gewährleistet, dass die Ist-Datenebene vor Beginn dieser Datenebene nicht mehr geändert werden kann und diese Datenebene dadurch nicht mehr mit" +
                " der Ist-Datenebene synchronisiert wäre."));

        final VerticalFormFlowLayout ctFormFlow = VerticalFormFlowLayout.createDefault(contentPanel);
        ctFormFlow.addFillableRow(syncedPanel);

        // Usability requests to this panel go through usableCallback, so report hyperlinks stay
        // clickable.
        final UsableFormPanel usableFormPanel = new UsableFormPanel(usableCallback);
        final VerticalFormFlowLayout fflo = VerticalFormFlowLayout.createEmbeddedDefault(usableFormPanel);

        fflo.addRow(unsyncReportPanel);
        fflo.addRow(openMonthsReportPanel);
        fflo.addRow(contentPanel);

        // The two report panels and the text panel scroll together, and the scroll pane fills the
        // tab.
        final LNScrollPane scrollPane = LNScrollPane.createForInnerFormPanel(usableFormPanel);

        final VerticalFormFlowLayout ff = VerticalFormFlowLayout.createEmbeddedDefault(PlanningTimeLevelStatusDPSectionTab.this);
        ff.addFillableRow(scrollPane);
    }

    protected void activate() {
        // The listener is added to the same model that deactivate removes it from; the refresh
        // right after makes the tab current without waiting for a change event.
        DataModelAccess.addDataModelListener(getStateDataModel(),this);
        refreshState();
    }

    protected void deactivate() {
        DataModelAccess.removeDataModelListener(getStateDataModel(), this);
    }

    protected void initUI() {

    }

    @NotNull
    protected Symbol getSymbol() {
        // Both lookups return null before initDPSection, so the symbol is OK then.
        final boolean isOk = findStateNode(StateType.TimeLevelUnsynchronized) == null &&
                findStateNode(StateType.TimeLevelOpenMonths) == null;

        return isOk ? Symbol.OK_16 : Symbol.WARNING_16;
    }

    @Override
    public void dataModelChanged(DataModelEvent dataModelEvent) {
        refreshState();
    }


    private MapDataModel getStateDataModel() {
        return (MapDataModel) DataModelAccess.get(StateDataModelGenerator.class);
    }

    private void refreshState() {
        // Nodes are looked up again on every refresh rather than cached.
        final IdentifiableStateTreeDataNode unSyncNode = findStateNode(StateType.TimeLevelUnsynchronized);
        final IdentifiableStateTreeDataNode openMonthsNode = findStateNode(StateType.TimeLevelOpenMonths);

        if (unSyncNode != null) {
            // A report model is updated only when its node exists; otherwise it keeps its previous
            // node and its panel is just hidden.
            unsyncReportModel.setStateNode(StateType.TimeLevelUnsynchronized, unSyncNode);
        }
        unsyncReportPanel.setVisible(unSyncNode != null);

        if (openMonthsNode != null) {
            openMonthsReportModel.setStateNode(StateType.TimeLevelOpenMonths, openMonthsNode);
        }
        openMonthsReportPanel.setVisible(openMonthsNode != null);

        // For example, with only an open months entry, its panel shows while the unsynchronized
        // panel and the text stay hidden.
        contentPanel.setVisible(unSyncNode == null && openMonthsNode == null);
        // Called after visibilities are set, so the tab is updated from the refreshed state.
        updateTab();
    }
    /**
     * Looks up the folder for the state type in the state data model and returns its child for
     * this time level's OID. Returns null before initDPSection or when the type has no folder;
     * precondition: "oid" holds a non-null Long.
     */
    private IdentifiableStateTreeDataNode findStateNode(final StateType type) {
        if (sectionModel == null) {
            return null;
        }
        final long timeLevelOID = (Long) sectionModel.get("oid");

        final StateFolderTreeDataNode folder = (StateFolderTreeDataNode) getStateDataModel().get(type);
        if (folder == null) {
            return null;
        }

        return (IdentifiableStateTreeDataNode) folder.getChildForObjectID(timeLevelOID);
    }

    /**
     * Panel whose setUsable passes the requested state and the callback to
     * LNSwingUtilities.updateUsability, while isUsable always reports true.
     */
    private static class UsableFormPanel extends InnerFormPanel implements Usable {
        private final Usable.Callback callback;

        private UsableFormPanel(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void setUsable(boolean b) {
            LNSwingUtilities.updateUsability(this, callback, b);
        }

        @Override
        public boolean isUsable() {
            return true;
        }
    }
}
