/*
 * Shows one state tree node in a detail panel: a caption with the node's type name, a hyperlink
 * labelled with the node, and a report panel for the node's state. initDPSection builds the parts
 * and fills them once. After that, every refresh goes through updateContent, which reads the node
 * the section model loaded and pushes it into the report model and the link. While active, the
 * section listens to the shared state data model and refreshes on each change; locale changes
 * refresh only while the active flag is set. Clicking the link navigates to a target chosen by the
 * node's state type.
 */
package com.calnolio.summa.client.sections.state;

import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.locale.Localizable;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.SarahKeys;
import com.calnolio.sarah.shared.communication.datamodel.StateDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.misc.TreeSectionClass;
import com.calnolio.sarah.shared.state.IdentifiableStateTreeDataNode;
import com.calnolio.sarah.shared.state.StateTypeInterface;
import com.calnolio.summa.client.sections.state.report.StateReportPanel;
import com.calnolio.summa.client.sections.state.report.StateReportPanelModel;
import com.calnolio.summa.shared.FinancialNavigationPoint;
import com.calnolio.summa.shared.StateType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

public class StateDPSection extends NonScrollingDPSection implements Localizable, Usable.Callback, DataModelListener {

    private final FormPanel generalPanel = new FormPanel((Data) UIText.DE("Allgemein"), true, this);

    private final FormPanel statusPanel = new FormPanel((Data) UIText.DE("Status"), false, this);
    /**
     * Bound to the section model's node type key in initDPSection, so it shows whatever type name
     * loadData stored there.
     */
    private final PanelLabel captionLabel = new PanelLabel();
    private final LNHyperlink detailLink = new LNHyperlink();


    private StateReportPanelModel reportPanelModel;
    private StateReportPanel reportPanel;
    /**
     * Set only after activate has refreshed and cleared before the listener is removed, so
     * localeChanged skips refreshing while the section is inactive. activate refreshes anyway, so
     * a skipped locale change is picked up on the next activation.
     */
    private boolean active = false;

    @Override
    public final void localeChanged() {
        if (active) {
            updateContent();
        }
    }

    public final Class getDPSectionModelClass() {
        return StateDPSectionModel.class;
    }

    @Override
    public void initDPSection() {
        // The report model and panel must exist before buildLayout adds the panel and before
        // updateContent feeds the model, so these steps come first.
        reportPanelModel = new StateReportPanelModel(context);
        reportPanel = new StateReportPanel(reportPanelModel, context);

        captionLabel.setModelAndKey(model, StateDPSectionModel.nodeTypeKey);
        captionLabel.setForeground(LookAndFeel.COLOR_CAPTION_LABEL);

        UILocaleManager.getInstance().addLocalizableWeakReference(this);

        buildLayout();

        updateContent();
    }

    @Override
    public void setUsableComponents(boolean usable) {
        generalPanel.setUsable(usable);
        statusPanel.setUsable(usable);
    }

    @Override
    public boolean shouldSetUsable(Usable component, boolean usable) {
        // Returns true for any hyperlink whatever flag is requested and otherwise passes the flag
        // through, so making the panels unusable leaves hyperlinks usable while other components
        // follow the flag.
        return component instanceof LNHyperlink || usable;
    }

    @Override
    public Data getTitle() {
        return (Data) UIText.DE("Status");
    }

    public Data getTooltip() {
        return (Data) UIText.DE("Status");
    }

    @Nullable
    public HelpID getHelpID() {
        return getCurrentStateType().getHelpID();
    }

    @Override
    public void activate() {
        // The listener is added before the refresh, so a change that arrives in between still
        // triggers another updateContent.
        DataModelAccess.addDataModelListener(DataModelAccess.get(StateDataModelGenerator.class), this);
        updateContent();
        active = true;
    }

    @Override
    public void deactivate() {
        active = false;
        DataModelAccess.removeDataModelListener(DataModelAccess.get(StateDataModelGenerator.class), this);
    }

    @Override
    public void dataModelChanged(DataModelEvent e) {
        updateContent();
    }

    @Override
    public StateDPSectionModel getDPSectionModel() {
        return (StateDPSectionModel) super.getDPSectionModel();
    }

    private void buildLayout() {

        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        generalPanel.add(0, 0, captionLabel, FormPanel.LABEL_WEST);
        generalPanel.add(1, 0, detailLink);

        statusPanel.add(0, 0, reportPanel, FormPanel.BOTH_FILL);
        statusPanel.addColToFillIfSpaceAvailable(0);
        statusPanel.addRowToFillIfSpaceAvailable(0);

        VerticalFormFlowLayout flowLayout = VerticalFormFlowLayout.createForDetailPanel(this);
        flowLayout.addRow(generalPanel);
        flowLayout.addRow(statusPanel);

        detailLink.addActionListener(navigationListener);
    }

    private void updateContent() {
        // Reads the node from the section model on each call rather than caching it, so the report
        // and link always follow the node from the last loadData; the state type passed along is
        // that node's own.
        StateTypeInterface st = getCurrentStateType();
        IdentifiableStateTreeDataNode currentNode = getCurrentNode();
        reportPanelModel.setStateNode(st, currentNode);
        detailLink.setText(currentNode.toData());
    }

    private IdentifiableStateTreeDataNode getCurrentNode() {
        return getDPSectionModel().getCurrentNode();
    }

    private StateTypeInterface getCurrentStateType() {
        return getCurrentNode().getStateType();
    }

    /**
     * Picks the navigation target by state type. Statistic model assignments open a financial
     * navigation point keyed by the node's object ID and name. Scheduled tasks return without
     * navigating. Every other type resolves an internal URL built from the object ID through the
     * access bridge.
     */
    private final ActionListener navigationListener = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            StateTypeInterface stateType = getCurrentStateType();

            NavigationPoint nav = null;

            if (stateType == StateType.StatisticModelAssignments) {
                IdentifiableStateTreeDataNode node = getCurrentNode();
                nav = new FinancialNavigationPoint(TreeSectionClass.createSectionKey(node.getObjectID()), node.getNameData());
            } else if (stateType == SarahKeys.Constants.StateType.ScheduledTasks) {
                // Leaves before navigateTo, so a click on a scheduled-tasks node does nothing.
                return;
            } else {
                InternalURL url = InternalURL.create(getCurrentNode().getObjectID());
                nav = getAccessBridge().loadNavigationPoint(context, url.toString());
            }
            context.navigateTo(nav);
        }
    };


    private static SarahAccessBridge getAccessBridge() {
        // Fetches the bridge singleton inside a privileged action, so the lookup runs with this
        // code's own permissions rather than those of every caller on the stack.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) () -> SarahAccessBridge.getInstance());
    }


}
