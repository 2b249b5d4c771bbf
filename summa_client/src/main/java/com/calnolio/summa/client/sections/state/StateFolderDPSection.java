/*
 * Shows the state of a whole state folder: a bold headline, a table report of its children and an
 * optional action link, stacked in a form panel inside a scroll pane. The section model supplies
 * the state type and the action. updateContent looks up the live folder node for that type in the
 * shared state data model, so the headline and report reflect current data, while the action is
 * the one stored at load time. Refreshes come from property changes on the model, from the shared
 * data model while active, and from activation itself. Report hyperlinks select the matching child
 * node in the explorer.
 */
package com.calnolio.summa.client.sections.state;

import com.calnolio.lisa.applicationframe.context.EDSContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.report.HyperlinkHandler;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.communication.datamodel.StateDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.MapDataModel;
import com.calnolio.sarah.shared.state.StateFolderTreeDataNode;
import com.calnolio.sarah.shared.state.StateTypeInterface;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

public class StateFolderDPSection extends NonScrollingDPSection implements DataModelListener, Usable.Callback {

    private final FormPanel formPanel = new FormPanel(true);
    private final MultiLineLabel descriptionLabel = new MultiLineLabel();
    private final SimpleTableReportViewer reportViewer = new SimpleTableReportViewer();
    private final LNHyperlink actionLink = new LNHyperlink();

    /**
     * Only the two keys this section reads trigger a refresh; changes to other model properties
     * are ignored.
     */
    private final PropertyChangeListener propertyListener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent e) {
            if (e.getPropertyName().equals(StateFolderDPSectionModel.stateTypeKey) || e.getPropertyName().equals(StateFolderDPSectionModel.actionKey)) {
                updateContent();
            }
        }
    };

    private final HyperlinkHandler hyperlinkHandler = reference -> openReference(reference);

    private final ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Read at click time, so the link runs whichever action the model holds at that
            // moment; the link is hidden while that action is null.
            UserAction action = (UserAction) model.get(StateFolderDPSectionModel.actionKey);
            action.actionPerformed(e);
        }
    };

    public StateFolderDPSection() {
        // The layout is built in the constructor, before a model exists; the listener that needs
        // the model is attached in initDPSection.
        buildLayout();
    }

    public Class getDPSectionModelClass() {
        return StateFolderDPSectionModel.class;
    }

    @Override
    public void initDPSection() {
        // Registers the property listener before the first refresh, so a key set afterwards still
        // updates the view.
        model.getPropertyChangeFacade().addPropertyChangeListener(propertyListener);
        updateContent();
    }

    @Override
    public void setUsableComponents(boolean usable) {
        formPanel.setUsable(usable);
    }

    @Override
    public boolean shouldSetUsable(Usable component, boolean usable) {
        return component instanceof LNHyperlink || usable;
    }

    @Override
    public Data getTitle() {
        return (Data) UIText.DE("Status");
    }

    public Data getTooltip() {
        return getTitle();
    }

    @Nullable
    public HelpID getHelpID() {
        StateTypeInterface stateType = (StateTypeInterface) model.get(StateFolderDPSectionModel.stateTypeKey);
        return stateType.getHelpID();
    }

    @Override
    public void activate() {
        DataModelAccess.addDataModelListener(DataModelAccess.get(StateDataModelGenerator.class), this);
        updateContent();
    }

    @Override
    public void deactivate() {
        DataModelAccess.removeDataModelListener(DataModelAccess.get(StateDataModelGenerator.class), this);
    }

    @Override
    public void dataModelChanged(DataModelEvent e) {
        updateContent();
    }


    private void buildLayout() {

        descriptionLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        formPanel.setUsableCallback(this);

        // Rows 0 to 2 hold the headline, report and action link. Only column 0 takes spare width
        // here, and spare height is handed to the form panel by the inner and outer layouts around
        // it.
        formPanel.add(0, 0, descriptionLabel, FormPanel.HORIZONTAL_FILL);
        formPanel.add(0, 1, reportViewer, FormPanel.BOTH_FILL);
        formPanel.add(0, 2, actionLink, FormPanel.WEST);
        formPanel.addColToFillIfSpaceAvailable(0);

        InnerFormPanel formInPanel = new InnerFormPanel();
        FormLayout innerLayout = FormLayout.createEmbeddedDefault(formInPanel);
        innerLayout.add(0, 0, formPanel, FormPanel.BOTH_FILL);
        innerLayout.addColumnToFillIfSpaceAvailable(0);
        innerLayout.addRowToFillIfSpaceAvailable(0);

        LNScrollPane scrollPane = LNScrollPane.createForInnerFormPanel(formInPanel);

        FormLayout outerLayout = FormLayout.createEmbeddedDefault(this);
        outerLayout.add(0, 0, scrollPane, FormLayout.BOTH_FILL);
        outerLayout.addColumnToFillIfSpaceAvailable(0);
        outerLayout.addRowToFillIfSpaceAvailable(0);

        reportViewer.setHyperlinkHandler(hyperlinkHandler);
        actionLink.addActionListener(actionListener);
    }

    private void updateContent() {
        StateTypeInterface stateType = (StateTypeInterface) model.get(StateFolderDPSectionModel.stateTypeKey);
        // The state data model is treated as a map from state type to folder node, so the folder
        // shown is the current one for the model's state type rather than the node read in
        // loadData.
        StateFolderTreeDataNode stateFolder = (StateFolderTreeDataNode) ((MapDataModel) DataModelAccess.get(StateDataModelGenerator.class)).get(stateType);

        boolean errorState = stateFolder.isErrorState();
        descriptionLabel.setText((Data) createHeadline(stateType, errorState));
        reportViewer.setSimpleTable(stateFolder.getChildrenReport());
        // The child report is filled on every refresh but shown only in the error state.
        reportViewer.setVisible(errorState);

        UserAction additionalAction = (UserAction) model.get(StateFolderDPSectionModel.actionKey);
        // Hidden when the section model produced no action, for example for a folder that is not
        // in an error state.
        actionLink.setVisible(additionalAction != null);
        if (additionalAction != null) {
            actionLink.setText(additionalAction.getName());
        }
    }

    private UIText createHeadline(StateTypeInterface stateType, boolean errorState) {

        UIText stateHeadline;
        if (errorState) {
            stateHeadline = stateType.createErrorStateHeadline();
        } else {
            stateHeadline = stateType.createOkStateHeadline();
        }
        return stateHeadline;
    }

    /**
     * Report hyperlinks carry a child's object ID as decimal text; Long.parseLong throws
     * NumberFormatException for anything else, and it does so inside the deferred task.
     */
    private void openReference(final String reference) {

        final EDSContext edsContext = (EDSContext) context;

        // Runs later on the Swing event thread, so the explorer selection changes only after the
        // current hyperlink event has finished.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                long objectID = Long.parseLong(reference);

                StateFolderTreeDataNode parentNode = (StateFolderTreeDataNode) edsContext.getCurrentExplorerNode();
                // Finds the child among the children of the explorer's current folder node, then
                // selects that child's tree path.
                TreePath childTreePath = edsContext.getDefaultExplorerDetailSection().getExplorer().getTreePath(parentNode.getChildForObjectID(objectID));
                edsContext.getDefaultExplorerDetailSection().getExplorer().setCurrentExplorerNode(childTreePath, 0);
            }
        });
    }
}
