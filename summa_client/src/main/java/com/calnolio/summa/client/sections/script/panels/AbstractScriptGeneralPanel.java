/*
 * Base for detail panels of ETL script nodes, offering two actions: opening the Script Designer
 * and replacing a script from a file. The designer action is built from the explorer's current
 * node and a flag that tells whether the script is used, read from the "usage" report in the
 * section model. The import asks for a file, asks for confirmation, parses the file into an ETL
 * process container and sends it to the server through ScriptNodeServlet. Parse, read and
 * unsupported element errors end in dialogs and change nothing on the server.
 */
package com.calnolio.summa.client.sections.script.panels;

import com.calnolio.common.dom.base.node.UnsupportedElementException;
import com.calnolio.common.dom.base.section.DOMSectionConfig;
import com.calnolio.common.dom.script.ScriptDesignerSectionConfig;
import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.AbstractDOMDPSectionGeneralPanel;
import com.calnolio.summa.client.sections.script.ScriptExecutionUtil;
import com.calnolio.summa.client.sections.script.ScriptNodeUserActions;
import com.calnolio.summa.client.sections.script.etlprocesses.AbstractScriptETLProcess;
import com.calnolio.summa.client.sections.script.etlprocesses.ScriptETLProcessParser;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;
import com.calnolio.summa.shared.etl.fsa.ETLParseException;
import com.calnolio.summa.shared.etl.fsa.ETLProcessContainer;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.base_data.text.VarChar;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for general panels showing general information and actions of ETL scripts.
 */
public abstract class AbstractScriptGeneralPanel<T extends DPSectionModel> extends AbstractDOMDPSectionGeneralPanel<T> {

    /**
     * Returns the given exception unchanged, so catch blocks can write throw
     * passThroughException(e).
     */
    private static <E extends Exception> E passThroughException(E e) { return e; }

    /**
     * @return a new instance of a user action showing the Script Designer.
     */
    protected ScriptNodeUserActions.ShowScriptDesigner createShowScriptDesignerUserAction() {
        // The current explorer node must be an IdentifiableView, or the cast fails with
        // ClassCastException.
        IdentifiableView selectedNode = getOriginalNode((IdentifiableView) getDetailPanelContext().getCurrentExplorerNode());

        boolean isUsed;
        try {
            SimpleTableReport reportUsage = (SimpleTableReport) getDPSectionModel().get("usage");

            // A missing report or a report with no rows counts as unused. The cast requires the
            // model's "usage" entry to be a SimpleTableReport.
            isUsed = reportUsage != null && reportUsage.getRowCount() > 0;
        } catch (IllegalStateException e) { throw passThroughException(e); }

        return new ScriptNodeUserActions.ShowScriptDesigner(getDetailPanelContext(), selectedNode, isUsed);
    }

    /**
     * @return a new instance of a {@link ScriptETLProcessParser}
     */
    protected ScriptETLProcessParser createProcessParser() {
        return new ScriptETLProcessParser();
    }

    @Override
    protected ResourceManager.ResourceCreator<? extends Script, String> getResourceCreator() {
        return AbstractScriptETLProcess.SCRIPT_RESOURCE_CREATOR;
    }

    @Override
    protected DOMSectionConfig getSectionConfig() {
        return new ScriptDesignerSectionConfig();
    }

    @NotNull
    protected UIText getImportDialogTitle() {
        return UIText.DE("Skript importieren");
    }

    /**
     * @return a new instance of a {@link ScriptDesignerSectionConfig} using the script execution properties.
     */
    protected ScriptDesignerSectionConfig createScriptDesignerSectionConfig() {
        return new ScriptDesignerSectionConfig(ScriptExecutionUtil.getExecutionPropertiesMap());
    }

    @Override
    protected void importFile() throws ServerAccessException {
        IdentifiableView selectedNode = getOriginalNode((IdentifiableView) getDetailPanelContext().getCurrentExplorerNode());

        // The extension offered in the file chooser comes from a config built with the script
        // execution properties, not from getSectionConfig.
        final DOMSectionConfig miningSectionConfig = createScriptDesignerSectionConfig();
        // open file chooser dialog
        File fileToImport = LisaFileSupport.displayOpenFileChooser(new String[] { miningSectionConfig.getFileExtension() }, JFileChooser.FILES_ONLY, getImportDialogTitle(), getXWindow());

        // A null file means the user closed the chooser without choosing, so nothing is imported.
        if (fileToImport == null) {
            return;
        }

        // ask if to continue
        boolean overwriteExisting = LNOptionPane.showYesNoDialog(this, UIText.DE("Importieren"),
            UITextBlock.textDE("Das bestehende Skript wird durch die Datei '%1' ersetzt.\nMöchten Sie fortfahren?").param("%1", Text.safeValueOf(fileToImport.getName())).build());
        // Answering No leaves the existing script untouched and skips parsing.
        if (!overwriteExisting) {
            return;
        }

        final ScriptETLProcessParser processFactory = createProcessParser();
        try {
            ETLProcessContainer etlProcess = processFactory.parseScriptFile(fileToImport, getDetailPanelContext(), false);

            // Only a non-null container is sent. The update is keyed by the selected node's object
            // ID and replaces the stored script.
            if (etlProcess != null) {
                ((ScriptNodeServlet) ServletAccess.get(ScriptNodeServlet.class)).updateBy(selectedNode.getObjectID(), etlProcess, true);
            }
        } catch (ETLParseException | IOException e) { // incorrect format -> do not accept
            // A file that cannot be read or parsed is reported in an exception dialog with its
            // cause, and the server script stays unchanged.
            LNExceptionDialogCreator.newDialog(getDetailPanelContext()).withTitle(UIText.DE("Importieren"))
                    .withMessage(UIText.DE("Bitte wählen Sie eine LNSCRIPT-Datei!")).withThrowable(e).show();
        } catch (LicenseException e) {
            // The checked LicenseException is wrapped in an unchecked IllegalStateException that
            // keeps it as the cause and propagates to the caller.
            throw new IllegalStateException("snh: LicenseException with disabled license checking", e);
        } catch (UnsupportedElementException e) {
            // The message names both the imported file and the rejected element type, taken from
            // the exception.
            UIText msg = UIText.textDE("Das Skript '%1' benutzt den nicht mehr unterstützten Elementtyp '%2'.")
                    .param("%1", VarChar.valueOf(fileToImport.getName()))
                    .param("%2", e.elementName()).build();
            LNOptionPane.showErrorMessage(getDetailPanelContext().getDetailPanel(), UIText.DE("Importieren"), msg);
        }
    }

    @Override
    protected void createAndExecuteShowDesignerAction(ActionEvent e) {
        // A new action is built on each call, so the usage flag reflects the model at the time of
        // the click.
        createShowScriptDesignerUserAction().doExecute(e);
    }
}
