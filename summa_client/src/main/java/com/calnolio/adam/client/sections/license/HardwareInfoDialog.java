/*
 * Shows one hardware info as a table report in a dialog, with toolbar actions that paste a new one
 * from the clipboard, save the shown one to a file, or compare it with one loaded from a file.
 * show builds the instance, and the constructor creates the actions before layout so that the
 * toolbar can take their buttons. The actions and the rendering methods share three fields: the
 * current info, its column title and the compared file's name. Pasting replaces the current info
 * and its title. Comparing keeps the current info and puts the loaded one beside it.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.lisa.license.legacy.HardwareInfo;
import com.calnolio.lisa.license.legacy.activation.ActivationCodeRequest;
import com.calnolio.lisa.license.legacy.activation.ActivationCodeRequestStringParser;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.util.clipboard.ClipboardContent;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.LNTextArea;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.useraction.ClientUserAction;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import lombok.SneakyThrows;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XDialog;

import org.jetbrains.annotations.NotNull;

class HardwareInfoDialog {

    // ---------------- Static --------------

    static void show(UIContext context, HardwareInfo info) {
        // The instance exists only to build the panel and wire the actions. The dialog is found
        // later as an ancestor of that panel, so nothing keeps a reference to it. Focus starts on
        // the OK button.
        HardwareInfoDialog infoDialog = new HardwareInfoDialog(context, info);
        DialogBuilder.forSimple(context)
                .owner(context.getXWindow())
                .content(infoDialog.panel)
                .preferredSize(200, 600)
                .focusedComponentOnShow(infoDialog.okButton)
                .create()
                .show();
    }


    // ------------- Constructor ----------

    private HardwareInfoDialog(UIContext uiContext, HardwareInfo info) {
        // Field initializers run before this body even though they are declared below it, so
        // panel, viewer and button already exist here. The actions must exist before
        // layoutComponents, which asks each one for its toolbar button.
        this.saveAction = new SaveHardwareInfoAction(uiContext);
        this.compareAction = new OpenHardwareInfoAction(uiContext);
        this.pasteAction = new PasteHardwareInfoAction(uiContext, true);

        layoutComponents();
        // Rendering comes after layout, and there is no pack here because the panel is not yet
        // inside a dialog at this point.
        showInfo(info);
    }


    // ------------- Fields ---------------

    private final LNPanel panel = new LNPanel();
    private final SimpleTableReportViewer reportViewer = new SimpleTableReportViewer();
    private final LNTextArea textArea = new LNTextArea();
    private final LNButton okButton = new LNButton(UIText.DE("OK"));

    private final UserAction saveAction;
    private final UserAction compareAction;
    private final UserAction pasteAction;

    /**
     * Assigned only by showInfo, which the constructor calls, so save and compare always have an
     * info to work on.
     */
    private HardwareInfo hardwareInfo;
    /**
     * Column caption of the current info; the paste action replaces it with the clipboard caption.
     */
    private Data infoTitle = UIText.DE("Aktuelle Hardware-Info");
    /**
     * Name of the file last compared against; it stays NIL until a comparison loads one.
     */
    private Data infoSourceName = Text.NIL;


    // ------------- Methods --------------

    private void layoutComponents() {
        textArea.setUsable(false);

        InnerFormPanel toolbarPanel = new InnerFormPanel();
        HorizontalFormFlowLayout formLayout = HorizontalFormFlowLayout.createForToolBarButtons(toolbarPanel);
        formLayout.addColumn(pasteAction.createToolbarButton());
        formLayout.addColumn(saveAction.createToolbarButton());
        formLayout.addColumn(compareAction.createToolbarButton());

        FormPanel infoPanel = new FormPanel(true);
        VerticalFormFlowLayout columnLayout = VerticalFormFlowLayout.createDefault(infoPanel);
        columnLayout.addRow(toolbarPanel, FormLayout.WEST);
        columnLayout.addCrunchableAndFillableRow(reportViewer, 10);

        LNPanel buttonPanel = new LNPanel();
        HorizontalFormFlowLayout rowLayout = HorizontalFormFlowLayout.createEmbeddedDefault(buttonPanel);
        rowLayout.addColumn(okButton);

        // getDialog is resolved at click time, when the panel is already inside the shown dialog.
        okButton.addActionListener(e -> getDialog().close());
        final VerticalFormFlowLayout flowLayout = VerticalFormFlowLayout.createDefault(panel);
        flowLayout.addCrunchableAndFillableRow(infoPanel, 480);
        flowLayout.addRow(buttonPanel, FormLayout.EAST);
    }

    @NotNull
    private XDialog getDialog() {
        return LNSwingUtilities.getXDialogAncestor(panel);
    }

    /**
     * The current info fills the table, with the loaded info as the other side and the title and
     * source name as captions. The dialog is then repacked to fit the new table.
     */
    private void showComparison(HardwareInfo compareWith) {
        SimpleTableReport report = new SimpleTableReport();
        this.hardwareInfo.fillIntoCompareSimpleTableReport(report, compareWith, infoTitle, infoSourceName);
        reportViewer.setSimpleTable(report);
        getDialog().pack();
        saveAction.setEnabled(true);
        compareAction.setEnabled(true);
    }

    /**
     * Stores the info first, because the save and compare actions read hardwareInfo later. Packing
     * is left to callers, since the constructor calls this before any dialog exists.
     */
    private void showInfo(HardwareInfo info) {
        this.hardwareInfo = info;
        SimpleTableReport report = new SimpleTableReport();
        this.hardwareInfo.fillIntoSimpleTableReport(report, infoTitle);
        reportViewer.setSimpleTable(report);
        saveAction.setEnabled(true);
        compareAction.setEnabled(true);
    }


    // ------------- Actions ---------------

    private final class OpenHardwareInfoAction extends ClientUserAction {

        /**
         * The button has no text and only an icon, so the tooltip carries the meaning.
         */
        private OpenHardwareInfoAction(UIContext uiContext) {
            super(uiContext, Text.NIL, Symbol.PROPERTIES_16);
            setTooltip(Text.valueOf("Hardware Informationen vergleichen"));
        }

        @Override
        @SneakyThrows
        protected void doExecute(ActionEvent e) {
            // The chooser is limited to the lnhwid extension; a cancel yields null and nothing
            // happens.
            final File fileToOpen = LisaFileSupport.displayOpenFileChooser(
                    new String[]{"lnhwid"},
                    0,
                    Text.valueOf("Hardware Informationen Öffnen"),
                    panel.getXWindow());
            if (fileToOpen != null) {
                try {
                    HardwareInfo hwInfo = HardwareInfo.loadFromFile(fileToOpen);
                    // The source name is set before showComparison, which reads it as the caption
                    // of the loaded column. If loading fails, the name and the table stay as they
                    // were.
                    infoSourceName = Text.valueOf(fileToOpen.getName());
                    showComparison(hwInfo);
                } catch (IOException exception) {
                    // Only IOException is reported here; @SneakyThrows lets other checked
                    // exceptions out undeclared.
                    LNOptionPane.showErrorMessage(getUIContext().getXWindow(),
                            Text.valueOf("Fehler beim Öffnen der Hardware Informationen"),
                            LNException.getMessageDataFrom(exception));
                }
            }
        }
    }

    private final class PasteHardwareInfoAction extends ClientUserAction {

        /**
         * The constructor always passes true, so general parse errors are shown as well.
         */
        private final boolean showErrorDialog;

        private PasteHardwareInfoAction(UIContext uiContext, boolean showErrorDialog) {
            super(uiContext, Text.NIL, Symbol.PASTE_16);
            this.showErrorDialog = showErrorDialog;
            setTooltip(Text.valueOf("Aus Zwischenablage einfügen"));
        }

        @Override
        protected void doExecute(ActionEvent e) {
            HardwareInfo pastedInfo;
            try {
                // The clipboard text must parse as an activation code request; only the hardware
                // info inside it is used.
                String text = ClipboardContent.stringFromClipboard();
                ActivationCodeRequest request = ActivationCodeRequestStringParser.parseRequestFromString(text);
                assert request != null;
                pastedInfo = request.getHardwareInfo();
            } catch (NullPointerException npe) {
                LNOptionPane.showErrorMessage(getUIContext().getXWindow(),
                        Text.valueOf("Fehler beim Übersetzen"),
                        Text.valueOf("Die Zwischenablage enthält keine gültige HardwareInfo!"));
                return;
            } catch (Exception exception) {
                // Other failures are shown only when the flag is set; either way the current info
                // and title are left unchanged.
                if (showErrorDialog) {
                    LNOptionPane.showErrorMessage(getUIContext().getXWindow(),
                            Text.valueOf("Fehler beim Übersetzen"), Text.valueOf(exception.getMessage()));
                }
                return;
            }
            // The title changes only after a successful parse, so a failed paste keeps the earlier
            // caption.
            infoTitle = Text.valueOf("Zwischenablage");
            showInfo(pastedInfo);
            // Unlike in the constructor, the panel is now inside a dialog, so the repack can find
            // it.
            getDialog().pack();
        }
    }

    private final class SaveHardwareInfoAction extends ClientUserAction {

        private SaveHardwareInfoAction(UIContext uiContext) {
            super(uiContext, Text.NIL, Symbol.SAVE_AS_16);
            setTooltip(Text.valueOf("Hardware Informationen speichern unter..."));
        }

        @Override
        @SneakyThrows
        protected void doExecute(ActionEvent e) {
            // The same window owns the chooser and receives any error message.
            final XWindow ownerWindow = panel.getXWindow();
            final File fileToUse = LisaFileSupport.displaySaveFileChooser(
                    new String[]{"lnhwid"},
                    Text.valueOf("Hardware Informationen Speichern"),
                    ownerWindow);
            if (fileToUse != null) {
                try {
                    // Saves whatever info is shown now, which after a paste is the pasted one
                    // rather than the original.
                    hardwareInfo.saveToFile(fileToUse);

                } catch (IOException exception) {
                    LNOptionPane.showErrorMessage(getUIContext().getXWindow(),
                            Text.valueOf("Fehler beim Speichern der Hardware Informationen"),
                            Text.valueOf(exception.getMessage()));
                }
            }
        }
    }


}
