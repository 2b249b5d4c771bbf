/*
 * A non-modal dialog that builds a help-ID check report: the user chooses a source filter and a
 * release. Generating the report downloads that release's sources through
 * BitbucketSourceDownloader, builds a FileFilter from the chosen SourceTreeFilter and passes both
 * to CheckHelpIDReportBuilder. The result is shown in a table viewer whose hyperlinks navigate by
 * OID. Release names come from the translation release keys that fit a name pattern, newest first.
 * When the node name ends in a year in parentheses, the release is preselected and locked. The
 * generate button is enabled only while a release is selected, tracked by a listener that lives
 * from show to close.
 */
package com.calnolio.adam.client.sections.help.check;

import com.calnolio.adam.client.sections.help.AbstractHelpTopicNodeReportActionDialogCreator;
import com.calnolio.adam.client.sections.translation.TranslationManager;
import com.calnolio.adam.shared.communication.servlet.imdb.AdamHelpServlet;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.DialogBoundsConfig;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNButtonFactory;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.service.xwindowservice.swing.DialogIdUIInitialization;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.DialogBuilder;

import org.jetbrains.annotations.Nullable;

final class HelpIdCheckDialog extends AbstractHelpTopicNodeReportActionDialogCreator<SimpleTableReport, SimpleTableReportViewer> {

    /**
     * A release name is a fixed word, a space and four digits; group 1 captures the year.
     */
    private static final Pattern RELEASE_NAME_PATTERN = Pattern.compile("CalnoLio (\\d{4})");
    /**
     * Matches node names ending in a four-digit year in parentheses, such as "Help (2022)", with
     * group 1 giving 2022. The .+ requires at least one character before the parentheses.
     */
    private static final Pattern NODE_YEAR_PATTERN = Pattern.compile(".+\\((\\d{4})\\)");

    /**
     * Both fields are created in fillConfigurationPanel. updateGenerateButton in the constructor
     * reads releaseField, so that method must already have run when the super constructor returns.
     */
    private ListSelectionField sourceTypeField;
    private ListSelectionField releaseField;

    static void showDialog(UIContext uiContext, TreeDataNode node) {
        HelpIdCheckDialog dialog = new HelpIdCheckDialog(uiContext, node);
        // The OK button is hidden and the cancel button closes the dialog; reports are started
        // only through generateReportButton, which is also the default button.
        DialogBuilder.forOKCancel(uiContext)
                .title(UIText.DE("Hilfe-IDs überprüfen"))
                .content(dialog.mainPanel)
                .setSpecialUIInitialization(new DialogIdUIInitialization(DialogBoundsConfig.Type.HelpTopicNodeCheckHelpIDsAction))
                .notModal()
                .okayButtonHidden()
                .cancelButtonText(UIText.DE("Beenden (DE:Fertig)"))
                .defaultButton(dialog.generateReportButton)
                .onShow(dialog::runWithReleaseListener)
                .onClose(dialog::removeReleaseListener)
                .owner(uiContext)
                .create()
                .show();
    }

    private HelpIdCheckDialog(UIContext uiContext, TreeDataNode node) {
        super(node, uiContext);
        // Sets the initial button state from the release that preselectRelease chose or cleared.
        updateGenerateButton();
    }

    /**
     * Re-evaluates the generate button each time the release selection changes.
     */
    private final ActionListener releaseChangeListener = event -> updateGenerateButton();

    @Override
    protected boolean isUsingScrollPane() {
        return false;
    }

    @Override
    protected Class<? extends PackagedResponseServlet> getServlet() {
        return AdamHelpServlet.class;
    }

    @Override
    protected void fillConfigurationPanel(FormPanel mainPanel, int gridBagWeightY, TreeDataNode node) {
        // The order of SourceTreeFilter.filters is the order shown in the list.
        sourceTypeField = new ListSelectionField(SourceTreeFilter.filters);
        releaseField = new ListSelectionField(readReleaseNames());
        // This must follow the creation of releaseField, which it reads and may disable.
        preselectRelease(node);

        FormLayout layout = FormLayout.createDefault(mainPanel);
        layout.add(0, 0, LNLabel.createCaption(
                UIText.DE("Abgleich der Help-IDs für:")), FormPanel.LABEL_WEST);
        layout.add(1, 0, sourceTypeField, FormLayout.HORIZONTAL_FILL);
        layout.add(0, 1, LNLabel.createCaption(
                UIText.DE("Quellcode von Bitbucket herunterladen:")), FormPanel.LABEL_WEST);
        layout.add(1, 1, releaseField, FormLayout.HORIZONTAL_FILL);
        layout.addColumnToFillIfSpaceAvailable(1);
    }

    @Override
    protected SimpleTableReport generateReport(StatusListener statusListener,
                                               ServletRequestAbortController abortController) throws Exception {
        // The cast relies on sourceTypeField holding only SourceTreeFilter entries.
        SourceTreeFilter filterTemplate = (SourceTreeFilter) sourceTypeField.getSelectedItem();
        // With no filter chosen, nothing is downloaded and an empty report is returned.
        if (filterTemplate == null) {
            return SimpleTableReport.EMPTY;
        }
        statusListener.statusChanged(new Status(UIText.DE("Quellcode wird heruntergeladen..."), null));
        DirectoryPath sourceDir = downloadSource(statusListener, abortController);
        try {
            // A null directory means the user cancelled or aborted, or a download error was
            // already shown, so an empty report is returned.
            if (sourceDir == null) {
                return SimpleTableReport.EMPTY;
            }
            statusListener.statusChanged(new Status(UIText.DE("Der Bericht wird erzeugt..."), null));
            File sourceDirAsFile = JdkFileBridge.toJdkPath(sourceDir).toFile();
            // The filter is built for this root, so ignored-directory checks stop at the
            // downloaded tree's top.
            FileFilter fileFilter = filterTemplate.createFilter(sourceDirAsFile);
            return CheckHelpIDReportBuilder.buildReport(getUIContext(), getNode(), sourceDirAsFile, fileFilter, abortController, statusListener);
        } finally {
            // Removes the downloaded tree whether the report succeeded or threw.
            LisaFileSupport.deletePathAndLogExceptions(sourceDir);
        }
    }


    @Override
    protected SimpleTableReportViewer generateViewer() {
        SimpleTableReportViewer viewer = new SimpleTableReportViewer();
        viewer.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(getUIContext()));
        return viewer;
    }

    @Override
    protected void updateViewer(SimpleTableReportViewer viewer, SimpleTableReport simpleTableReport) {
        viewer.setSimpleTable(simpleTableReport);
    }

    @Override
    protected LNButton createPrintButton(SimpleTableReportViewer viewer) {
        return LNButtonFactory.createPrintSectionButton(getUIContext(), viewer.getPrintHandler(), viewer, false);
    }

    private void runWithReleaseListener(Runnable runnable) {
        // Attaches the listener before running the callback that onShow supplies.
        this.releaseField.addActionListener(releaseChangeListener);
        runnable.run();
    }

    private void removeReleaseListener() {
        this.releaseField.removeActionListener(releaseChangeListener);
    }

    @Nullable
    private DirectoryPath downloadSource(StatusListener statusListener,
                                         ServletRequestAbortController abortController) {
        try {
            String selectedRelease = (String) releaseField.getSelectedItem();
            // The generate button is enabled only with a release selected, which is why this
            // assertion is expected to hold.
            assert selectedRelease != null;
            Matcher m = RELEASE_NAME_PATTERN.matcher(selectedRelease);
            // Both readReleaseNames and preselectRelease produce only names of this form.
            if (!m.matches()) {
                throw new IllegalStateException("should match: " + selectedRelease);
            }
            // Group 1 is exactly four digits, so parseInt cannot fail here; for example "… 2023"
            // gives 2023.
            int releaseYear = Integer.parseInt(m.group(1));
            return BitbucketSourceDownloader.downloadSourceArchive(getUIContext(), releaseYear, statusListener, abortController);
        } catch (IOException e) {
            LNExceptionDialogCreator.newDialog(getUIContext())
                    .withMessage(UIText.DE("Fehler beim Herunterladen des Quellcode"))
                    .withThrowable(e)
                    .withTitle(UIText.DE("Hilfe-IDs überprüfen"))
                    .show();
            return null;
        }
    }

    private List<String> readReleaseNames() {
        // All kept names share the same prefix, so reverse natural order sorts the years in
        // descending order, for example 2024 before 2023.
        return TranslationManager.getInstance().readReleaseKeys().stream()
                .filter(s -> RELEASE_NAME_PATTERN.matcher(s).matches())
                .sorted(Comparator.reverseOrder())
                .collect(Collectors.toList());
    }


    /**
     * A year in the node name selects the matching release name and disables the field, fixing the
     * release for this node. Otherwise the selection is cleared, which keeps the generate button
     * disabled until the user picks a release.
     */
    private void preselectRelease(TreeDataNode node) {
        Matcher m = NODE_YEAR_PATTERN.matcher(node.getName());
        if (m.matches()) {
            releaseField.getModel().setSelectedItem("CalnoLio " + m.group(1));
            releaseField.setEnabled(false);
        } else {
            releaseField.getModel().setSelectedItem(null);
        }
    }

    private void updateGenerateButton() {
        // Only the release is checked here; a missing source filter is handled in generateReport
        // by returning an empty report.
        setGenerateReportButtonEnabled(releaseField.getSelectedItem() != null);
    }

}
