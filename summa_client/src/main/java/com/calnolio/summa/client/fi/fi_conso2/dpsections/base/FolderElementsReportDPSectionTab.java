/*
 * Shows a folder's child elements as a report table, with a headline above it when there are rows
 * and a caption text in its place when there are none. The report is read from the section model
 * under the key "folderChildrenReport". initDPSection binds the viewer to that key, installs
 * hyperlink navigation, listens for changes on the same key and runs a first visibility update.
 * initUI places both labels in cell (0,0) and the viewer in the row below it. The model field
 * stays null until initDPSection runs, so updateVisibility must not run before that.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.base;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;

import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * A read-only detail panel section tab that displays and presents a headline <br>
 * and a text depending on the presence of a folder's elements.
 *
 */
public class FolderElementsReportDPSectionTab extends DPSectionTab {
    private final SimpleTableReportViewer reportViewer = new SimpleTableReportViewer();
    private final LNLabel emptyMessageLabel = LNLabel.createCaption();
    private final LNLabel listHeadlineLabel = LNLabel.createOuterHeadline(null);
    /**
     * Assigned in initDPSection; null until then.
     */
    private DPSectionModel model;

    /**
     * Uses fixed German texts for the tab title, the empty-folder message and the list headline.
     */
    public static FolderElementsReportDPSectionTab createDefault() {
        return new FolderElementsReportDPSectionTab( //
                (Data) UIText.DE("Untergeordnete Elemente"), //
                (Data) UIText.DE("Der Ordner enthält keine Elemente."), //
                (Data) UIText.DE("Der Ordner enthält folgende Elemente:"));
    }

    public static FolderElementsReportDPSectionTab create(@NotNull Data title, @NotNull Data emptyMessage,
            @NotNull Data listHeadline) {
        return new FolderElementsReportDPSectionTab(title, emptyMessage, listHeadline);
    }

    /**
     * The title goes to the superclass as the tab title; the other two texts are written into the
     * labels once and never changed.
     */
    private FolderElementsReportDPSectionTab(@NotNull Data title, @NotNull Data emptyMessage,
            @NotNull Data listHeadline) {
        super(title);
        this.emptyMessageLabel.setText(emptyMessage);
        this.listHeadlineLabel.setText(listHeadline);
    }

    @Override
    protected void activate() {
        // no activation required
    }

    @Override
    protected void deactivate() {
        // no deactivation required
    }

    @Override
    protected void initDPSection(DPSection section) {
        this.model = section.getDPSectionModel();
        // The key must match the one used by the listener and by updateVisibility, or the labels
        // stop following the report.
        this.reportViewer.setModelAndKey(this.model, "folderChildrenReport");
        this.reportViewer.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(section.getDetailPanelContext()));
        this.model.getPropertyChangeFacade().addPropertyChangeListener("folderChildrenReport",
                this.modelChangeListener);
        updateVisibility();
    }

    @Override
    protected void initUI() {
        FormLayout contentPanelLayout = getContentPanelLayout();
        // Both labels share cell (0,0), and updateVisibility makes exactly one of them visible.
        contentPanelLayout.add(0, 0, this.emptyMessageLabel);
        contentPanelLayout.add(0, 0, this.listHeadlineLabel);
        contentPanelLayout.add(0, 1, this.reportViewer, FormPanel.BOTH_FILL);
        contentPanelLayout.addColumnToFillIfSpaceAvailable(0);
        contentPanelLayout.setRowToCrunchIfNecessary(0, 30);
    }

    /**
     * Held in a field so that one and the same listener instance is registered on the model.
     */
    final PropertyChangeListener modelChangeListener = event -> updateVisibility();

    /**
     * Updates the visibility of this section's UI elements based on the <br>
     * existence of any folder elements.
     */
    private void updateVisibility() {
        // A report with 0 rows shows the message and hides the headline; with 3 rows, the headline
        // is shown and the message is hidden.
        boolean empty = ((SimpleTableReport) this.model.get("folderChildrenReport")).getRowCount() == 0;
        this.emptyMessageLabel.setVisible(empty);
        this.listHeadlineLabel.setVisible(!empty);
    }
}
