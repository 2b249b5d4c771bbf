/*
 * Downloads a zip archive of the repository's release branch for a given year from a Bitbucket
 * REST archive endpoint and unpacks it into a new temporary directory. downloadSourceArchive asks
 * the user for credentials and passes them to downloadArchiveTo. That method sends a
 * Basic-authenticated GET and streams the body through AbortableProgressOutputStream into a
 * temporary zip file, which is then unzipped. The stream wrapper checks the abort controller
 * before every write and flush, and reports progress in whole megabytes. On any failure other than
 * a user abort or a RuntimeException, an error dialog is shown, the stored credentials are reset
 * and downloadSourceArchive calls itself again.
 */
package com.calnolio.adam.client.sections.help.check;

import com.calnolio.adam.client.sections.translation.CredentialDialog;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.file.ShallClearDirectoryCallback;
import com.calnolio.file.ShallCreateDirectoryCallback;
import com.calnolio.file.zip.ZipSugar;
import com.calnolio.lisa.io.IOUtil;
import com.calnolio.lisa.io.temporary.DefaultTempDirManager;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import ln.base_data.i18n.UIText;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class BitbucketSourceDownloader {

    private static final String baseUrl = "https://bitbucket.example/";
    /**
     * Only the path is fixed here; downloadArchiveTo appends the branch and format query.
     */
    private static final String archiveUrl = baseUrl + "rest/api/latest/projects/MONOLITH/repos/monolith/archive";
    /**
     * Used both as the credential prompt title and as the title of every dialog opened by
     * showError.
     */
    private static final UIText authenticationTitle = UIText.DE("Bitbucket-Authentifizierung");

    /**
     * Returns the unpacked directory, or null when the credential dialog is cancelled, the user
     * aborts, or the archive unpacks to nothing. On success the directory is not deleted here, so
     * the caller has to remove it.
     */
    @Nullable
    static DirectoryPath downloadSourceArchive(UIContext context,
                                               int releaseYear,
                                               StatusListener statusListener,
                                               ServletRequestAbortController abortController) throws IOException {
        String credentials = CredentialDialog.retrieveCredentials(context, authenticationTitle,
                UIText.DE("Bitte geben Sie Benutzername und Kennwort für Bitbucket an, um den Quellcode herunterzuladen."), () -> true);
        // A null result means the credential dialog was cancelled; nothing has been created yet,
        // so there is nothing to clean up.
        if (credentials == null) {
            return null;
        }
        // Both temporary paths are created before the try, so the catch and finally blocks can
        // always delete them.
        DirectoryPath sourceDir = DefaultTempDirManager.getInstance().createTempSubDir().getDirectoryPath();
        FilePath zipFile = DefaultTempDirManager.getInstance().createTempFile().getFilePath();
        try {
            downloadArchiveTo(zipFile, releaseYear, credentials, abortController, statusListener);
            statusListener.statusChanged(new Status(UIText.DE("Quellcode wird entpackt..."), null));
            ZipSugar.unzip(zipFile, sourceDir, ShallCreateDirectoryCallback.CREATE, ShallClearDirectoryCallback.CLEAR);
            // An empty directory after unzipping is taken as a reply that was not a real archive.
            // The downloaded file is read as text and shown as the message of the error.
            if (sourceDir.isEmpty()) {
                showError(context, UIText.DE("Fehler beim Herunterladen des Quellcode"), new IllegalStateException(
                        Files.readString(JdkFileBridge.toJdkPath(zipFile))));
                // Only the directory is deleted here; the zip file is removed by the finally
                // block.
                sourceDir.deleteIfExists();
                return null;
            }
            return sourceDir;
        } catch (IOException e) {
            sourceDir.deleteIfExists();
            // checkNotAborted wraps UserAbortedException in an IOException, so the cause separates
            // a user abort from a network or HTTP failure. An abort returns null with no dialog
            // and no retry.
            if (e.getCause() instanceof UserAbortedException) {
                return null;
            }
            // Every other IOException, including a non-2xx reply, is treated as a credential
            // problem.
            showError(context, UIText.DE("Bitte prüfen Sie Benutzername und Kennwort!"), e);
            // ask for the credentials again and retry
            CredentialDialog.resetCredentials();
            // Each retry is a new call with its own temporary paths. The chain ends only when the
            // dialog is cancelled, the user aborts, a download succeeds, or a RuntimeException
            // escapes.
            return downloadSourceArchive(context, releaseYear, statusListener, abortController);
        } catch (RuntimeException e) {
            sourceDir.deleteIfExists();
            throw e;
        } finally {
            // On the retry path this runs only after the nested call has returned, so each
            // attempt's zip file lives until the whole chain finishes.
            zipFile.deleteIfExists();
        }
    }

    private static void downloadArchiveTo(@NotNull FilePath zipFile, int releaseYear, String credentials,
                                          ServletRequestAbortController abortController, StatusListener statusListener) throws IOException {
        // The credential string is Base64-encoded exactly as CredentialDialog returned it.
        String auth = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
        // For releaseYear 2023 the query becomes at=refs%2Fheads%2Frelease_2023&format=zip, which
        // is the URL-encoded ref refs/heads/release_2023.
        URI uri = URI.create(archiveUrl +
                "?at=refs%2Fheads%2Frelease_" + releaseYear +
                "&format=zip");
        HttpRequestBase request = new HttpGet(uri);
        request.setHeader("Authorization", auth);

        final CloseableHttpClient httpClient = HttpClientBuilder.create().build();

        // Both resources are closed when the block ends, the response first and then the client.
        try (httpClient; final CloseableHttpResponse response = httpClient.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            // The server's 400 is read as a missing branch and thrown as a RuntimeException, so
            // the caller rethrows it instead of asking for credentials again.
            if (status == 400) {
                throw new IllegalArgumentException("There is no release branch for " + releaseYear);
            } else if (status >= 200 && status < 300) {
                HttpEntity responseEntity = response.getEntity();
                if (responseEntity != null) {
                    Path outFile = JdkFileBridge.toJdkPath(zipFile);
                    // try-with-resources closes the file even when writeTo fails partway, for
                    // example on an abort.
                    try (OutputStream out = new AbortableProgressOutputStream(
                            Files.newOutputStream(outFile),
                            abortController,
                            statusListener)) {
                        responseEntity.writeTo(out);
                    }
                } else {
                    throw new IOException("no content in HTTP response found");
                }
            } else {
                // The server's error body is kept as the cause message so the error dialog can
                // show it.
                final HttpEntity httpEntity = response.getEntity();
                String error = IOUtil.inputStreamToString(httpEntity.getContent());
                throw new IOException("REST call failed with status " + status, new Exception(error));
            }
        }
    }

    /**
     * Wraps the zip file stream: every write and flush first checks for a user abort, and every
     * write counts its bytes for progress messages.
     */
    private static final class AbortableProgressOutputStream extends OutputStream {

        private final OutputStream delegate;
        private final ServletRequestAbortController abortController;
        private final StatusListener statusListener;
        private long bytesWritten = 0;
        /**
         * The highest whole megabyte already reported; it limits status updates to one each time a
         * new megabyte boundary is passed.
         */
        private long lastReportedMb = 0;

        private AbortableProgressOutputStream(OutputStream delegate,
                                              ServletRequestAbortController abortController,
                                              StatusListener statusListener) {
            this.delegate = delegate;
            this.abortController = abortController;
            this.statusListener = statusListener;
        }

        @Override
        public void write(@NotNull byte[] b) throws IOException {
            checkNotAborted();
            countBytes(b.length);
            delegate.write(b);
        }

        @Override
        public void write(@NotNull byte[] b, int off, int len) throws IOException {
            checkNotAborted();
            countBytes(len);
            delegate.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            checkNotAborted();
            delegate.flush();
        }

        /**
         * close skips the abort check, so the file is released even after the user has aborted.
         */
        @Override
        public void close() throws IOException {
            delegate.close();
        }

        @Override
        public void write(int b) throws IOException {
            checkNotAborted();
            countBytes(1);
            delegate.write(b);
        }

        private void countBytes(int bytes) {
            bytesWritten += bytes;
            // Integer division: 1,572,864 bytes gives 1. A single write that jumps from 0 to 3 MB
            // produces one message for 3, skipping 1 and 2.
            long mb = bytesWritten / 1024 / 1024;
            if (mb > lastReportedMb) {
                statusListener.statusChanged(new Status(UIText.textDE("Quellcode wird heruntergeladen (%1 MB)...")
                        .param("%1", mb).build(), null));
                lastReportedMb = mb;
            }
        }

        /**
         * Rethrows the controller's UserAbortedException as the cause of an IOException, so it can
         * pass through the IOException signatures of OutputStream and writeTo.
         * downloadSourceArchive then recognises it by that cause.
         */
        private void checkNotAborted() throws IOException {
            try {
                abortController.checkUserAborted();
            } catch (UserAbortedException e) {
                throw new IOException(e);
            }
        }

    }

    /**
     * The title is always authenticationTitle, also for the empty-archive error.
     */
    private static void showError(UIContext uiContext, UIText details, Throwable throwable) {
        LNExceptionDialogCreator.newDialog(uiContext)
                .withTitle(authenticationTitle)
                .withMessage(details)
                .withThrowable(throwable)
                .show();
    }

}
