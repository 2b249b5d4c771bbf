/*
 * Produces the HTML variant of a help project and hands out template files as downloads.
 * createHelpHTML writes the given CSS files once, then writes the project pages for each language
 * into a temporary ZIP, registers it as a session download, and records a change event in a
 * separate write access. getTemplateFile creates a download key for a stored model file without
 * building any archive. A constant flag makes both methods return null while it is false.
 */
package com.calnolio.adam.database.model.help;

import com.calnolio.adam.shared.HelpProjectFileContainer;
import com.calnolio.base.io.JdkIoBridge;
import com.calnolio.base.io.bytes.WByteTunnel;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.io.temporary.DefaultTempDirManager;
import com.calnolio.lisa.io.temporary.TempFile;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.sarah.server.session.CalnoLioClientSession;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipOutputStream;

import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseAccessExecutor;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;

public class HelpHTMLCreator {

    // flag to disable this feature
    private static final boolean enabled = true;

    public static String createHelpHTML(final List<HelpProjectFileContainer> cssFiles, ModelKey modelKey, String sessionId,
            final long helpProjectNodeOID, final List<String> languageKeys, final HelpProjectFileContainer htmlFile,
            final HelpProjectFileContainer indexFile)
            throws DatabaseException, TimeoutException, DatabaseAccessException {
        // While the flag is false, this method returns null before any database access.
        if (!enabled) {
            return null;
        }
        // create ZIP
        DatabaseAccessExecutor dae = IMDBManager.instance().getBaseIMDB(modelKey).getDatabaseAccessExecutor();
        // Loading the node, writing the archive and registering the download all happen inside
        // this one read access. The download key is its result.
        String resultPathID = (String) dae.execute(new SarahReadAccess(sessionId, "createHelpHTMLResult") {
            protected void execute() throws Exception {
                HelpProjectNode helpProjectNode = (HelpProjectNode) IdentifiableManager.current()
                        .getIdentifiable(helpProjectNodeOID);
                DefaultTempDirManager tempDirManager = DefaultTempDirManager.getInstance();
                // Each export gets a fresh temporary subdirectory and a file name built from the
                // current milliseconds.
                TempFile tempZipFile = tempDirManager.createTempFile(tempDirManager.createTempSubDir(),
                        "help" + System.currentTimeMillis() + "zip");

                try (WByteTunnel zipTunnel = tempZipFile.createWritableByteTunnel()) {
                    // In the nested try blocks, the ZipOutputStream closes first, which finishes
                    // the archive and flushes the buffer into the tunnel. The tunnel itself closes
                    // only after that.
                    try (ZipOutputStream zipOut = new ZipOutputStream(
                            new BufferedOutputStream(JdkIoBridge.asJdkOutputStream(zipTunnel)))) {
                        HelpProjectZipUtils zipUtils = new HelpProjectZipUtils(zipOut, helpProjectNode, cssFiles);
                        // CSS files are written once, before the per-language pages, and are
                        // shared by all languages.
                        zipUtils.writeCssFiles();
                        for (String langKey : languageKeys) {
                            // Every language uses the same HTML and index containers.
                            zipUtils.writeProject(langKey, htmlFile, indexFile, true);
                        }
                    }
                } catch (final IOException e) {
                    // The IOException is wrapped in a ServerAccessException. It leaves before the
                    // download is registered, so a failed write creates no download.
                    throw new ServerAccessException(e);
                }

                String downloadKey = "download_" + System.currentTimeMillis();
                CalnoLioClientSession clientSession = (CalnoLioClientSession) SessionManager.currentSession();
                // The download is registered only after both streams are closed, under the export
                // name with a ".zip" extension.
                clientSession.getDownloadManager().createDownload(downloadKey,
                        JdkFileBridge.toJdkPath(tempZipFile.getFilePath()).toFile(),
                        helpProjectNode.getExportFileName() + ".zip", true);

                setResult(downloadKey);
            }
        });
        // create change event
        dae.execute(new SarahWriteAccess(sessionId, "createHelpHTMLChangeEvent") {
            protected void execute() throws Exception {
                HelpProjectNode helpProjectNode = (HelpProjectNode) IdentifiableManager.current()
                        .getIdentifiable(helpProjectNodeOID);
                // This event is the same one the help-file export records. It runs only after the
                // read access has returned a key.
                ChangeEventService.get().create(helpProjectNode, helpProjectNode, 5022);
            }
        });

        return resultPathID;
    }

    public static String getTemplateFile(final HelpProjectFileContainer fileContainer, ModelKey modelKey,
            String sessionId) throws DatabaseException, TimeoutException, DatabaseAccessException {
        // While the flag is false, this method returns null before any database access.
        if (!enabled) {
            return null;
        }
        DatabaseAccessExecutor dae = IMDBManager.instance().getBaseIMDB(modelKey).getDatabaseAccessExecutor();
        // No archive is built here. The model file manager creates the key from the container's
        // stored file name, original name and original size.
        String resultPathID = (String) dae.execute(new SarahReadAccess(sessionId, "createHelpHTMLResult") {
            protected void execute() {
                setResult(ModelRoot.current().getModelFileManager().createDownloadKey(fileContainer.getModelFileName(),
                        fileContainer.getOriginalFileName(), fileContainer.getOriginalFileSize()));
            }
        });
        return resultPathID;
    }
}
