/*
 * Shows, in a detail panel tab, one collapsible form panel per integrate container read from the
 * section model under "ticketIntegrates", each listing that integrate's commits. initUI builds a
 * scroll pane around an inner form panel once. Each activate re-reads the containers, hides the
 * tab when there are none, puts the count in the title and rebuilds the inner panel from scratch.
 * initUI must have run before activate, because fillContainers writes into the panel that initUI
 * creates.
 */
package com.calnolio.adam.client.sections.feature;

import com.calnolio.adam.shared.feature.CommitContainer;
import com.calnolio.adam.shared.feature.IntegrateContainer;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;

import java.awt.Color;

import javax.swing.BorderFactory;

import ln.base_data.Data;
import ln.base_data.text.VarChar;

import org.jetbrains.annotations.NotNull;

/** DP-Section tab that displays all integrates of a ticket with their commits */
public class IntegratesDPSectionTab extends DPSectionTab {

    /**
     * Base title. activate appends the container count to it.
     */
    private final static VarChar TITLE = VarChar.valueOf("Integrates");
    /**
     * Shown in bold red inside an integrate's panel when that integrate has no commits.
     */
    private final static VarChar EMPTY_MESSAGE = VarChar.valueOf("Es konnten keine Commits ermittelt werden!");
    private final DPSectionModel model;

    /**
     * Created in initUI. It is cleared and refilled on every activation.
     */
    private InnerFormPanel innerPanel;

    // ---------------------------------------------------------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------------------------------------------------------

    IntegratesDPSectionTab(@NotNull DPSectionModel model) {
        super(TITLE, true);
        this.model = model;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Override from DPSectionTab
    // ---------------------------------------------------------------------------------------------------------------

    @Override
    protected void initDPSection(@NotNull DPSection section) {
    }

    @Override
    protected void activate() {
        // The cast assumes the model stores an IntegrateContainer array under this key. The
        // array's length is read directly below.
        final IntegrateContainer[] integrateContainers = (IntegrateContainer[]) model.getValue("ticketIntegrates");
        // The tab is shown only when at least one integrate exists.
        setShow(!(integrateContainers.length == 0));
        // String.format renders TITLE through its toString and appends the count in parentheses,
        // for example " (3)" for three containers.
        setTitle(VarChar.valueOf(String.format("%s (%s)", TITLE, integrateContainers.length)));

        fillContainers(integrateContainers);
    }

    @Override
    protected void deactivate() {
    }

    @Override
    protected void initUI() {
        innerPanel = new InnerFormPanel();
        // Adds ten pixels of empty space on the right only. The top, left and bottom stay flush.
        innerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0 ,10));
        final LNScrollPane scrollPane = LNScrollPane.create(innerPanel);
        // Both borders are cleared so the scroll pane draws no frame of its own around the inner
        // panel.
        scrollPane.setViewportBorder(null);
        scrollPane.setBorder(null);

        getContentPanelLayout().add(0, 0, scrollPane, FormLayout.BOTH_FILL);
        // Column 0 takes the spare width, so the integrate panels stretch horizontally.
        getContentPanelLayout().addColumnToFillIfSpaceAvailable(0);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // private logic
    // ---------------------------------------------------------------------------------------------------------------

    private void fillContainers(@NotNull IntegrateContainer[] integrateContainers) {
        // Clearing first keeps repeated activations from stacking old panels. With no containers,
        // the panel is left empty and no layout is created.
        innerPanel.removeAll();
        if (integrateContainers.length > 0) {
            final FormLayout formLayout = FormLayout.createEmbeddedDefault(innerPanel);
            for (int i = 0; i < integrateContainers.length; i++) {
                IntegrateContainer integrateContainer = integrateContainers[i];
                // One titled form panel per integrate, placed at row i of the inner panel so the
                // integrates stack vertically.
                final FormPanel formPanel = new FormPanel(integrateContainer.getTitle(), true);
                formPanel.add(0, 0, LNLabel.createText(integrateContainer.getMeta()));
                final CommitContainer[] commitContainers = integrateContainer.getCommitContainers();
                for (int k = 0; k < commitContainers.length; k++) {
                    CommitContainer commitContainer = commitContainers[k];
                    // The meta text sits at row 0, and each commit takes the next three rows:
                    // headline at 1+3k, message at 2+3k, changes table at 3+3k. For example,
                    // commit k=1 occupies rows 4, 5 and 6.
                    formPanel.add(0, 1 + k * 3, LNLabel.createInnerHeadline(commitContainer.getTitle()));
                    formPanel.add(0, 2 + k * 3, new MultiLineLabel(commitContainer.getMessage()), FormAlignment.NORTH_FILL);
                    SimpleTableReportViewer tableReportViewer = new SimpleTableReportViewer();
                    tableReportViewer.setSimpleTable(commitContainer.getChangesReport());
                    formPanel.add(0, 3 + k * 3, tableReportViewer);
                }
                // With no commits, the empty message takes row 1, the slot where the first
                // commit's headline would go.
                if (commitContainers.length == 0) {
                    LNLabel emptyMessageLabel = LNLabel.createText(EMPTY_MESSAGE);
                    emptyMessageLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
                    emptyMessageLabel.setForeground(Color.red);
                    formPanel.add(0, 1, emptyMessageLabel);
                }
                // The toggle key is built from the container's hashCode, so the saved open state
                // follows that value.
                formPanel.enableToggling("IntegrateContainer_" + integrateContainer.hashCode());
                formPanel.addColToFillIfSpaceAvailable(0);
                formLayout.add(0, i, formPanel, FormLayout.BOTH_FILL);
            }
            formLayout.addColumnToFillIfSpaceAvailable(0);
        }
    }
}
