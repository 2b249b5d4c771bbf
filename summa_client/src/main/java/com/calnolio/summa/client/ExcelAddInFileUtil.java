/*
 * Copies an Excel add-in that ships as a classpath resource into a folder under the user's home
 * directory, and rewrites that copy only when the bundled content's checksum changes.
 * createOrUpdate finds the target file, computes the resource checksum and compares it with the
 * value stored in a ".checksum" sidecar next to the target. When the sidecar is missing, stale or
 * unreadable, it copies the resource and then writes a new sidecar. Any failure opens a dialog
 * that can end the application; otherwise the loop tries again from the start.
 */
package com.calnolio.summa.client;

import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.filehandling.FileUtil;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import ln.application.Application;
import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.exception.LNIOException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.TextBlock;
import ln.base_io_old.IOService;
import ln.base_io_old.util.filehandling.FileSupport;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class ExcelAddInFileUtil {
    private static final String VERSION = "V2";

    /**
     * Throwing here blocks instantiation even through reflection, since the class only offers
     * static helpers.
     */
    private ExcelAddInFileUtil() {
        throw new AssertionError("snh: This class is not meant to be instantiated!");
    }

    /**
     * The resource name is used both as the classpath path and as the file name inside the add-in
     * folder. The method leaves the loop only after the sidecar matches or a copy succeeds.
     */
    public static void createOrUpdate(String addinResourceName) {
        File targetFile;
        String currentChecksum;
        // Retries until the copy succeeds or the user chooses to exit the application.
        while (true) {
            try {
                targetFile = resolveAddInFile(addinResourceName);
                InputStream sourceStream = Util.class.getClassLoader().getResourceAsStream(addinResourceName);
                if (sourceStream != null) {
                    // Computing the checksum reads the whole stream, so each copy below opens a
                    // fresh stream for the same resource.
                    currentChecksum = FileUtil.calculateCheckSum(sourceStream, true);
                    if (targetFile.exists()) {
                        Optional<String> oldChecksum = readChecksum(targetFile);

                        // An empty Optional means there is no usable sidecar, for example because
                        // it is missing, has an old version or is malformed, so it always leads to
                        // an overwrite.
                        if (!oldChecksum.isEmpty() && oldChecksum.get().equals(currentChecksum)) {
                            break;
                        }

                        sourceStream = Util.class.getClassLoader().getResourceAsStream(addinResourceName);
                        IOService.get().copyAndCloseStreams(sourceStream, new FileOutputStream(targetFile));
                        // The sidecar is written only after the copy succeeds, so if copying fails
                        // the new checksum is never recorded and the next attempt copies again.
                        writeChecksum(currentChecksum, targetFile);
                        break;
                    }

                    // Parent folders are created only on first install, when the target does not
                    // exist yet.
                    FileSupport.createFileWithParentStructure(targetFile);
                    sourceStream = Util.class.getClassLoader().getResourceAsStream(addinResourceName);
                    IOService.get().copyAndCloseStreams(sourceStream, new FileOutputStream(targetFile));
                    writeChecksum(currentChecksum, targetFile);
                    break;
                }

                // This line is reached only when the resource is missing, and the catch turns it
                // into a user dialog plus a retry.
                throw new IOException("resource not found: " + addinResourceName);
            } catch (Exception e) {
                // Every exception ends up here. If the user does not choose to exit, the while
                // loop starts over with a new resolve and checksum.
                showUpdateError(UITextBlock.textDE("Beim Kopieren des CalnoLio.Excel Add-In ist folgender Fehler aufgetreten: %1").param("%1", LNException.getMessageDataFrom(e)).build(), e);
            }
        }
    }

    private static File resolveAddInFile(String addinResourceName) {
        // For example, "calnolio_ribbonx.xlam" resolves to
        // <user.home>/CalnoLio/Excel-Add-In/calnolio_ribbonx.xlam.
        return new File(System.getProperty("user.home"), "CalnoLio/Excel-Add-In/" + addinResourceName);
    }

    /**
     * For example, ".../calnolio_ribbonx.xlam" maps to ".../calnolio_ribbonx.xlam.checksum" in the
     * same folder.
     */
    private static File getChecksumFile(File file) {
        return new File(file.getParent(), file.getName() + ".checksum");
    }

    /**
     * Expects two lines, "version=V2" and then "checksum=<value>". Any other shape, including a
     * missing sidecar or a missing line, gives an empty result.
     */
    private static Optional<String> readChecksum(File f) throws IOException {
        File checksumFile = getChecksumFile(f);
        if (checksumFile.exists()) {
            BufferedReader readerOld = new BufferedReader(new FileReader(checksumFile));

            try {
                String versionLine = readerOld.readLine();
                if (versionLine != null && versionLine.startsWith("version")) {
                    if (!versionLine.endsWith("V2")) {
                        // Files of the V1 add-in are removed before the current version is installed.
                        if (versionLine.endsWith("V1")) {
                            removeAddInFiles("calnolio.xla");
                            removeAddInFiles("calnolio_ribbonx.xlam");
                        }

                        return Optional.empty();
                    }

                    String checksumLine = readerOld.readLine();
                    // 61 is the character '=', so "checksum=abc" yields "abc". Only the text after
                    // the first '=' is kept.
                    return checksumLine != null && checksumLine.startsWith("checksum") ? Optional.of(checksumLine.substring(checksumLine.indexOf(61) + 1)) : Optional.empty();
                }

                return Optional.empty();
            } finally {
                // The reader is closed even when deleting the V1 files throws.
                readerOld.close();
            }
        } else {
            return Optional.empty();
        }
    }

    /**
     * Deletes the named add-in file and then its sidecar, and skips either one if it is absent. If
     * the add-in file cannot be deleted, the sidecar is left untouched and an LNIOException is
     * raised.
     */
    private static void removeAddInFiles(String fileName) throws IOException {
        File addInFileOld = resolveAddInFile(fileName);
        if (addInFileOld.exists() && !addInFileOld.delete()) {
            throw new LNIOException(UITextBlock.textDE("Die CalnoLio.Excel Add-In Datei '%1' konnte nicht gelöscht werden!").param("%1", TextBlock.safeValueOf(addInFileOld.getAbsolutePath())).build());
        } else {
            File checksumFile = getChecksumFile(addInFileOld);
            if (checksumFile.exists() && !checksumFile.delete()) {
                throw new LNIOException(UITextBlock.textDE("Die Prüfsummendatei '%1' konnte nicht gelöscht werden!").param("%1", TextBlock.safeValueOf(checksumFile.getAbsolutePath())).build());
            }
        }
    }

    /**
     * Builds the same path as getChecksumFile and writes the two-line format that readChecksum
     * parses, for example "version=V2\nchecksum=abc".
     */
    private static void writeChecksum(String newChecksum, File f) throws IOException {
        File checksumFile = new File(f.getParent(), f.getName() + ".checksum");
        String content = "version=" + "V2" + "\n" + "checksum" + "=" + newChecksum;
        IOService.get().saveAndClose(content.getBytes(), new FileOutputStream(checksumFile));
    }

    /**
     * The dialog gets the current UI window as owner only when a UI controller is installed and
     * has a current container; otherwise it has no owner.
     */
    private static void showUpdateError(@NotNull Data message, Exception e) {
        LNExceptionDialogCreator dialog = LNExceptionDialogCreator.newDialog(null);
        if (UIController.isInstalled()) {
            UIContainer currentContainer = UIController.getInstance().getCurrentUIContainer();
            if (currentContainer != null) {
                dialog.withOwner(currentContainer.getXWindow());
            }
        }

        boolean exit = dialog.withTitle(UIText.DE("Aktualisieren des CalnoLio.Excel Add-In")).withMessage(message).withThrowable(e).withType(2).withCancelButtonText(UIText.DE("Anwendung beenden")).show();
        // A true result from show() ends the application. Any other result returns, and
        // createOrUpdate then retries.
        if (exit) {
            Application.systemExitOK();
        }

    }
}
