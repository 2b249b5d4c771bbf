/*
 * Shows a modal OK/Cancel dialog that edits the report name together with a placeholder tab and a
 * constraints tab, all backed by one section model. When the dialog is shown, the code loads the
 * name field, activates both panels and locks the model's panel data. Only after the lock succeeds
 * does it run the callback handed in by the dialog builder. When the dialog closes, the name is
 * written back and the model is either aborted or committed, then reloaded, and both panels are
 * deactivated. The dataLocked flag links the two callbacks, so a failed lock means the close step
 * leaves the model untouched.
 */
package com.calnolio.summa.client.sections.excel.reporting;

import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import javax.swing.SwingConstants;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.imdb.util.LockingException;
import ln.ui_data.ColorStore;
import ln.ui_x.XComponent;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XDialog;

import org.jetbrains.annotations.NotNull;

final class ExcelReportingConfigDialog {
    private static final int DIALOG_WIDTH = 600;
    private static final int DIALOG_HEIGHT = 480;
    private final LNPanel contentPanel = new LNPanel();
    private final DefaultLNTabbedPaneModel tabModel = new DefaultLNTabbedPaneModel();
    private final LNTabbedPane tabbedPane = new LNTabbedPane(tabModel);
    private final PanelDataField nameField;
    private final ExcelReportingPlaceholderPanel placeholderPanel;
    private final DescriptionPanel constraintsPanel;
    private final ExcelReportingDPSectionModel model;
    /**
     * Set to true only after lockPanelData succeeds and reset after each commit or abort; while it
     * is false, applyOrRevert returns at once.
     */
    private boolean dataLocked = false;

    /**
     * The dialog's show and close callbacks point at the new instance, so that instance holds the
     * dialog's state for as long as the dialog is open.
     */
    static void showDialog(final XComponent owner, final UIContext uiContext, final ExcelReportingDPSectionModel model) {
        final ExcelReportingConfigDialog phDP = new ExcelReportingConfigDialog(uiContext, model);
        DialogBuilder.forOKCancel(uiContext)
                .title(UIText.DE("CalnoLio.Excel Reporting konfigurieren"))
                .content(phDP.contentPanel)
                .owner(owner.getXWindowOrNull())
                .minimumSize(DIALOG_WIDTH, DIALOG_HEIGHT)
                .background(ColorStore.ALICE_BLUE)
                .onShow(phDP::lockAndRun)
                .onClose(phDP::applyOrRevert)
                .defaultButton(null)
                .create()
                .show();
    }

    private ExcelReportingConfigDialog(@NotNull final UIContext uiContext, final ExcelReportingDPSectionModel model) {
        nameField = new PanelDataField(uiContext, Name.TYPE);
        placeholderPanel = new ExcelReportingPlaceholderPanel(uiContext, model);
        constraintsPanel = new DescriptionPanel(model, this::refreshConstraintsTab);
        this.model = model;
        buildLayout();
    }

    /**
     * The name and both panels are loaded before the lock is taken. If locking throws, the panels
     * are deactivated, an error is shown, whenReady is never run and dataLocked stays false.
     */
    private void lockAndRun(@NotNull final Runnable whenReady) {
        try {
            nameField.setData((NameData) model.get("name"));
            placeholderPanel.activate();
            constraintsPanel.activate();
            model.lockPanelData();
            dataLocked = true;
            whenReady.run();
        } catch (LockingException e) {
            placeholderPanel.deactivate();
            constraintsPanel.deactivate();
            LNOptionPane.showErrorMessage(getDialog(), UIText.DE("CalnoLio.Excel Reporting konfigurieren"),
                    LNException.getMessageDataFrom(e));
        }
    }

    /**
     * The name is copied into the model before the change test, so a rename by itself counts as a
     * change. A load failure on the abort path is only logged, while one on the commit path is
     * rethrown.
     */
    private void applyOrRevert() {
        try {
            if (!dataLocked) {
                return;
            }

            model.set("name", nameField.getData());

            // A cancel and an OK with nothing changed are treated alike: pending edits are
            // discarded and the model is reloaded from its source.
            if (getDialog().isCanceled() || model.propHasChanged().isFalse()) {
                model.abortChanges();
                try {
                    model.loadData();
                } catch (LoadDataException e) {
                    Logger.fatal(e);
                }
                dataLocked = false;
                placeholderPanel.deactivate();
                constraintsPanel.deactivate();
                return;
            }
            // The model is reloaded after the commit so that it shows the stored state.
            model.commitChanges();
            model.loadData();
            dataLocked = false;
            placeholderPanel.deactivate();
            constraintsPanel.deactivate();
        } catch (LoadDataException e) {
            throw passThrough(e);
        }
    }

    /**
     * Finds the dialog that encloses the tabbed pane, so it only gives a result once the content
     * is placed in a dialog.
     */
    @NotNull
    private XDialog getDialog() {
        return LNSwingUtilities.getXDialogAncestor(tabbedPane);
    }

    /**
     * Column 1 holds the name field and is the only column that takes extra width or shrinks. The
     * placeholder tab is selected first, and the tabbed pane takes the remaining height.
     */
    private void buildLayout() {
        final FormPanel commonInfoPanel = new FormPanel(UIText.DE("Allgemein"), true);
        final FormLayout formLayout = FormLayout.createDefault(commonInfoPanel);
        formLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Name:")), FormPanel.LABEL_WEST);
        formLayout.add(1, 0, nameField, FormPanel.HORIZONTAL_FILL);
        formLayout.addColumnToFillIfSpaceAvailable(1);
        formLayout.setColumnToCrunchIfNecessary(1, 10);
        tabbedPane.setTabPlacement(SwingConstants.TOP);
        tabModel.addTab(placeholderPanel, placeholderPanel.getTitle());
        tabModel.addTab(constraintsPanel, constraintsPanel.getTitle());
        tabbedPane.setCurrentTab(placeholderPanel);
        VerticalFormFlowLayout contentLayout = VerticalFormFlowLayout.createEmbeddedDefault(contentPanel);
        contentLayout.addRow(commonInfoPanel);
        contentLayout.addFillableRow(tabbedPane);
    }

    /**
     * Passed to DescriptionPanel as a callback. It copies that panel's current title, symbol and
     * tooltip onto its tab, and does nothing while the panel is not in the tab model (index -1).
     */
    private void refreshConstraintsTab() {
        final int idx = tabModel.indexOf(constraintsPanel);
        if (idx != -1) {
            tabModel.setPropertiesAt(idx, constraintsPanel.getTitle(), constraintsPanel.getSymbol(),
                    Text.safeValueOf(constraintsPanel.getToolTipText()));
        }
    }

    /**
     * Returns the exception unchanged so the caller can write it as a throw statement.
     */
    private static LoadDataException passThrough(final LoadDataException loadDataException) {
        return loadDataException;
    }

}
