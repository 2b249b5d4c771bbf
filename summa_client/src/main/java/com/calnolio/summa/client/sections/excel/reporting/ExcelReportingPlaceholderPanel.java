/*
 * Shows the placeholders in a left/right split: an explorer list on the left and a detail panel
 * for the selected entry on the right. Both children are fed from the model's placeholder map,
 * once at construction and again through a property listener whenever the map changes. A selection
 * listener passes each new explorer selection to the detail panel. The owning dialog calls
 * activate before editing and deactivate afterwards.
 */
package com.calnolio.summa.client.sections.excel.reporting;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.borders.EmptyFormPanelBorder;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.splitpane.LeftRightSplitPane;
import com.calnolio.lisa.widgets.table.LNTableSelectionEvent;
import com.calnolio.lisa.widgets.table.LNTableSelectionListener;
import com.calnolio.lisa.widgets.table.SelectionVetoException;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;

final class ExcelReportingPlaceholderPanel extends FormPanel {

    private final LeftRightSplitPane splitPane = new LeftRightSplitPane();
    private final ConstraintExplorerPanel explorerPanel;
    private final ConstraintDetailPanel detailPanel = new ConstraintDetailPanel();
    private final ExcelReportingDPSectionModel model;
    private final FormLayout layout;

    /**
     * Reads the current map from the model and hands it to both the explorer and the detail panel,
     * so the two always show the same map.
     */
    private final PropertyChangeListener placeholderMapListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("KEY_EXCEL_REPORTING_PLACEHOLDER_MAP")) {
                final ExcelReportingPlaceholderMap placeholderMap = (ExcelReportingPlaceholderMap)
                        model.get("KEY_EXCEL_REPORTING_PLACEHOLDER_MAP");
                explorerPanel.setPlaceholders(placeholderMap);
                detailPanel.setPlaceholderMap(placeholderMap);
            }
        }
    };

    /**
     * The veto hook is empty, so a selection change is never refused. After a change, the detail
     * panel is given the explorer's new selection.
     */
    private final LNTableSelectionListener selectionListener = new LNTableSelectionListener() {
        @Override
        public void selectionWillChange(final LNTableSelectionEvent event) throws SelectionVetoException {

        }

        @Override
        public void selectionChanged(final LNTableSelectionEvent event) {
            detailPanel.setSelectedPlaceHolder(explorerPanel.getSelectedPlaceholder());
        }
    };

    /**
     * this.model is assigned before registerListeners runs, because that method reads the model
     * and the explorer panel.
     */
    public ExcelReportingPlaceholderPanel(final UIContext uiContext, final ExcelReportingDPSectionModel model) {
        super(UIText.DE("Platzhalter"), false);
        layout = FormLayout.createEmbeddedDefault(this);
        explorerPanel = new ConstraintExplorerPanel(uiContext, model);
        this.model = model;
        registerListeners();
        layoutComponents();
    }

    /**
     * The map and the current selection are pushed to the detail panel before it is activated, so
     * it starts from the model's present state.
     */
    public void activate() {
        final ExcelReportingPlaceholderMap placeholderMap = (ExcelReportingPlaceholderMap) model.get("KEY_EXCEL_REPORTING_PLACEHOLDER_MAP");
        detailPanel.setPlaceholderMap(placeholderMap);
        detailPanel.setSelectedPlaceHolder(explorerPanel.getSelectedPlaceholder());
        explorerPanel.updateButtonStates();
        detailPanel.activate();
    }

    /**
     * Only the detail panel has an activate and deactivate cycle here; the explorer keeps its
     * listeners.
     */
    public void deactivate() {
        detailPanel.deactivate();
    }

    /**
     * The split pane sits alone in cell (0,0) and grows in both directions.
     */
    private void layoutComponents() {
        setBackground(LookAndFeel.getUIColor("Panel.background"));
        setBorder(new EmptyFormPanelBorder(this, getTitle()));

        explorerPanel.addSelectionListener(selectionListener);

        splitPane.setLeftComponent(explorerPanel);
        splitPane.setRightComponent(detailPanel);
        layout.add(0, 0, splitPane, FormLayout.BOTH_FILL);
        layout.addRowToFillIfSpaceAvailable(splitPane);
        layout.addColumnToFillIfSpaceAvailable(splitPane);
    }

    /**
     * The listener covers later changes, while the direct setPlaceholders call fills the explorer
     * with the map present now.
     */
    private void registerListeners() {
        model.getPropertyChangeFacade()
                .addPropertyChangeListener("KEY_EXCEL_REPORTING_PLACEHOLDER_MAP",
                        placeholderMapListener);
        detailPanel.bind(model);
        explorerPanel.setPlaceholders((ExcelReportingPlaceholderMap) model.get("KEY_EXCEL_REPORTING_PLACEHOLDER_MAP"));
    }

}
