/*
 * Shows the section's license log as a two-column list of time and action, newest first, rebuilt
 * from the model's licenseLogEntries value. initUI links the column widths of a fixed header panel
 * and a scrolled entries panel so both stay aligned. While the tab is active, a property listener
 * rebuilds the list on each change of that key, and deactivate removes the listener again.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.lisa.widgets.seperators.SeparatorFactory;
import com.calnolio.sarah.shared.license.log.LicenseLogEntry;

import java.beans.PropertyChangeListener;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingConstants;

import ln.base_data.i18n.UIText;
import ln.base_data.time.point.UTC;

public class LicenseLogDPSectionTab extends DPSectionTab {
    /**
     * Set in initDPSection. Every other method reads it, so that call must come first.
     */
    private PanelModel sectionModel;

    private final InnerFormPanel contentPanel = new InnerFormPanel();
    private final FormLayout contentPanelLayout = FormLayout.createDefault(contentPanel);
    private final InnerFormPanel headerPanel = new InnerFormPanel();
    private final FormLayout headerLayout = FormLayout.createEmbeddedDefault(headerPanel);
    private final InnerFormPanel entriesPanel = new InnerFormPanel();
    private final FormLayout entriesLayout = FormLayout.createEmbeddedDefault(entriesPanel);
    private final LNScrollPane entriesScrollPane = LNScrollPane.createForInnerFormPanel(entriesPanel);

    private final PropertyChangeListener entriesListener = event -> refreshEntries();

    public LicenseLogDPSectionTab() {
        super(UIText.DE("Protokoll"));
    }

    protected void initDPSection(DPSection section) {
        sectionModel = section.getDPSectionModel();
    }

    /**
     * Rebuilding before subscribing covers changes made while the tab was inactive, since the
     * listener only exists between activate and deactivate.
     */
    protected void activate() {
        refreshEntries();
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("licenseLogEntries", entriesListener);
    }

    protected void deactivate() {
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("licenseLogEntries", entriesListener);
    }

    protected void initUI() {
        FormLayout layout = getContentPanelLayout();
        layout.add(0, 0, contentPanel, FormAlignment.BOTH_FILL);
        layout.addColumnToFillIfSpaceAvailable(0);
        layout.addRowToFillIfSpaceAvailable(0);

        // Sharing one width controller per column between header and entries keeps the captions
        // above their values even though they live in separate panels.
        FormLayout.ColumnWidthController column0Width = new FormLayout.ColumnWidthController();
        FormLayout.ColumnWidthController column1Width = new FormLayout.ColumnWidthController();

        entriesLayout.setColumnWidthController(0, column0Width);
        headerLayout.setColumnWidthController(0, column0Width);
        entriesLayout.setColumnWidthController(1, column1Width);
        headerLayout.setColumnWidthController(1, column1Width);

        refreshEntries();
    }

    /**
     * Clears all three panels and their layouts, then rebuilds them. An empty list shows only a
     * "no entries" caption. Otherwise future events are dropped and the rest sorted by occurrence
     * time, descending. If every entry is a future event, the header appears with no rows.
     */
    @SuppressWarnings("unchecked")
    private void refreshEntries() {
        List<LicenseLogEntry> entries = (List<LicenseLogEntry>) sectionModel.getValue("licenseLogEntries");
        contentPanelLayout.removeAllComponents();
        contentPanel.removeAll();
        headerLayout.removeAllComponents();
        headerPanel.removeAll();
        entriesLayout.removeAllComponents();
        entriesPanel.removeAll();

        if (entries.isEmpty()) {
            contentPanelLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Es sind keine Einträge vorhanden.")));
        } else {
            headerLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Zeitpunkt")));
            headerLayout.add(1, 0, LNLabel.createCaption(UIText.DE("Aktion")));
            headerLayout.add(0, 1, 2, 1, SeparatorFactory.createJSeparator(SwingConstants.HORIZONTAL), FormAlignment.HORIZONTAL_FILL);
            headerLayout.setVerticalGapBefore(1, FormGap.NO_GAP);

            List<LicenseLogEntry> entriesToDisplay = entries.stream()
                    .filter(entry -> !entry.isFutureEvent())
                    .sorted(Comparator.comparing(LicenseLogEntry::getOccurredAt).reversed())
                    .collect(Collectors.toList());

            for (int i = 0; i < entriesToDisplay.size(); i++) {
                LicenseLogEntry entry = entriesToDisplay.get(i);
                // Occurrence times are converted to UTC and shown as local date-time.
                entriesLayout.add(0, i, LNLabel.createCaption(((UTC) UTC.TYPE.convert(entry.getOccurredAt())).toLocalDateTime()), FormAlignment.LABEL_WEST);
                entriesLayout.add(1, i, entry.createUIComponent(), FormAlignment.HORIZONTAL_FILL);
                // A block gap goes before every row but the first, so the first entry sits
                // directly under the header separator.
                if (i > 0) {
                    entriesLayout.setVerticalGapBefore(i, FormGap.BLOCK_GAP);
                }
            }
            entriesLayout.addColumnToFillIfSpaceAvailable(1);

            contentPanelLayout.add(0, 0, headerPanel);
            contentPanelLayout.add(0, 1, entriesScrollPane, FormAlignment.BOTH_FILL);
            contentPanelLayout.addColumnToFillIfSpaceAvailable(entriesScrollPane);
            contentPanelLayout.addRowToFillIfSpaceAvailable(1);
        }

        // Components were swapped out, so each panel is revalidated and the content repainted to
        // show the new layout.
        contentPanel.revalidate();
        headerPanel.revalidate();
        entriesPanel.revalidate();
        contentPanel.repaint();
    }
}
