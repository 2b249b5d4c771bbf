/*
 * Uploads help project files that have not been uploaded yet, then runs the inherited commit. Each
 * file container with a null model file name counts as never uploaded, and the key returned by the
 * upload service is stored on that container. CSS files are uploaded from their original names
 * without checks. The HTML and index template files are first checked for existence and for being
 * a directory, and either failure shows an error dialog and aborts the commit with false. The
 * index template is uploaded synchronously; the others go through the plain upload call.
 */
package com.calnolio.adam.client.sections.help;

import com.calnolio.adam.shared.HelpProjectFileContainer;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.web.FileContextType;
import com.calnolio.sarah.shared.web.FileTransmissionContext;
import com.calnolio.sarah.shared.web.FileTransmissionType;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

/**
 * Data model for {@link HelpProjectNodeDPSection}
 */
public class HelpProjectNodeDPSectionModel extends DefaultDPSectionModel {

    @Override
    protected boolean doCommitChanges() {

        // upload all files related to css templates
        List<HelpProjectFileContainer> cssFiles = (List<HelpProjectFileContainer>) super.get("cssListFile");
        // The loop requires "cssListFile" to hold a list, even an empty one. Unlike the templates
        // below, these paths are uploaded without checking that the files exist.
        for (HelpProjectFileContainer container : cssFiles) {
            if (container.getModelFileName() == null) {
                // file has never been uploaded
                container.setUploadKey(SarahAccessBridge.getInstance().getFileUploadService().upload(
                    new FileTransmissionContext(Path.of(container.getOriginalFileName()), FileTransmissionType.Upload, FileContextType.HelpProjectCSS),
                    getContext()));
            }
        }

        // upload file related to HTML Template file
        HelpProjectFileContainer htmlFile = (HelpProjectFileContainer) get("HTMLTemplateFile");
        // Nothing happens when no HTML template is set or it already has a model file name.
        if (htmlFile != null && htmlFile.getModelFileName() == null) {

            // has never been uploaded, so upload it
            File uploadFile = new File(htmlFile.getOriginalFileName());
            if (!uploadFile.exists()) {
                LNOptionPane.showErrorMessage(this.context.getXWindow(),
                    UIText.DE("Fehler beim Datei-Laden"), UIText.textDE(
                        "Die gewählte Datei '%1' wurde nicht gefunden!").param("%1",
                            Text.safeValueOf(
                                htmlFile.getOriginalFileName())).build());
                // Returning here skips the index template and the inherited commit, so none of the
                // model changes are committed.
                return false;
            }

            // does not allow directories
            if (uploadFile.isDirectory()) {
                LNOptionPane.showErrorMessage(this.context.getXWindow(),
                    UIText.DE("Fehler beim Datei-Laden"), UIText.textDE(
                        "%1 ist ein Verzeichnis!").param("%1",
                            Text.safeValueOf(
                                htmlFile.getOriginalFileName())).build());
                return false;
            }

            // A path that exists but is neither a directory nor a regular file gets no upload and
            // no error, and the commit continues.
            if (uploadFile.isFile()) {
                htmlFile.setUploadKey(SarahAccessBridge.getInstance().getFileUploadService().upload(
                    new FileTransmissionContext(uploadFile.toPath(), FileTransmissionType.Upload, FileContextType.HelpProjectHTML),
                    getContext()));
            }

        }

        // upload file related to index template file
        HelpProjectFileContainer indexFile = (HelpProjectFileContainer) get("IndexTemplateFile");
        // This uses the same checks and error messages as the HTML template and also uploads with
        // the HelpProjectHTML context type.
        if (indexFile != null && indexFile.getModelFileName() == null) {
            // has never been uploaded, so upload it and wait for the result
            File uploadFile = new File(indexFile.getOriginalFileName());

            if (!uploadFile.exists()) {
                LNOptionPane.showErrorMessage(this.context.getXWindow(),
                    UIText.DE("Fehler beim Datei-Laden"), UIText.textDE(
                        "Die gewählte Datei '%1' wurde nicht gefunden!").param("%1",
                            Text.safeValueOf(
                                indexFile.getOriginalFileName())).build());
                return false;
            }

            // does not allow directories
            if (uploadFile.isDirectory()) {
                LNOptionPane.showErrorMessage(this.context.getXWindow(),
                    UIText.DE("Fehler beim Datei-Laden"), UIText.textDE(
                        "%1 ist ein Verzeichnis!").param("%1",
                            Text.safeValueOf(
                                indexFile.getOriginalFileName())).build());
                return false;
            }

            if (uploadFile.isFile()) {
                // uploadSynchronously is used here where the other files use upload, and its
                // returned key is stored on the container.
                indexFile.setUploadKey(SarahAccessBridge.getInstance().getFileUploadService()
                    .uploadSynchronously(
                        new FileTransmissionContext(uploadFile.toPath(), FileTransmissionType.Upload, FileContextType.HelpProjectHTML),
                        getContext()));
            }

        }

        // This runs only after every pending upload has been started and no template check has
        // failed.
        return super.doCommitChanges();

    }

}
