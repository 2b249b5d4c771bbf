/*
 * Runs a refresh of scheduled data imports as an auto-executable job that reports progress through
 * a process logger. The constructor turns each raw map into a ScheduledSuSaImport up front.
 * executeAutoTaskAndGetResult then runs the logger lifecycle in a fixed order: init with the given
 * logger, start, execute, stop. execute hands the imports, this task and the license to
 * RefreshScheduledImportsTask.doRefreshImports. No result value is ever returned.
 */
package com.calnolio.summa.parser.util;

import com.calnolio.lisa.license.License;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerTask;
import com.calnolio.sarah.client.autoexecute.AutoExecutable;
import com.calnolio.sarah.shared.autoexecute.AutoExecutableResult;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.importconfiguration.RefreshScheduledImportsTask;
import com.calnolio.summa.client.sections.importconfiguration.ScheduledSuSaImport;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

public class RefreshScheduledImportsAutoExecutionTask extends ProcessLoggerTask<ProcessLogger>
    implements AutoExecutable<AutoExecutableResult>
{
    private final ProcessLogger logger;
    private final License license;
    private final String importFolder;
    /**
     * Stays null when the constructor received a null array, which execute reports as a warning;
     * an empty array instead gives a zero-length array that is logged with count 0 and still
     * passed on.
     */
    private ScheduledSuSaImport[] imports;

    public RefreshScheduledImportsAutoExecutionTask(Map[] importMaps, License license, String importFolder, ProcessLogger logger) {
        this.logger = logger;
        this.license = license;
        this.importFolder = importFolder;
        createImports(importMaps);
    }

    @Override public Optional<AutoExecutableResult> executeAutoTaskAndGetResult() throws UserAbortedException, IOException, ServerAccessException {
        // There is no finally block, so stop is skipped if execute throws, for example with
        // UserAbortedException.
        init(logger);
        start();
        execute();
        stop();
        return Optional.empty();
    }

    public void execute() throws UserAbortedException {
        // The local sub-logger, labelled with the import folder, hides the field of the same name,
        // so the messages below go to this sub-process.
        ProcessLogger logger = logProcess(UIText.textDE(
            "Automatische Aktualisierung von Datenimporten (Import-Ordner: '%1')")
                .param("%1", Text.safeValueOf(importFolder)).build());
        if (imports == null) {
            logger.logWarning(UIText.DE("Keine Datenimporte vorhanden."));
            return;
        }
        logger.logInfo(UIText.textDE("Anzahl der Datenimporte: %1").param("%1", imports.length).build());
        RefreshScheduledImportsTask.doRefreshImports(imports, this, license);
    }

    private void createImports(Map[] importMaps) {
        if (importMaps == null) {
            return;
        }
        imports = new ScheduledSuSaImport[importMaps.length];
        for (int i = 0; i < importMaps.length; i++) {
            // Each import is built from its map alone, with null as the first argument.
            imports[i] = new ScheduledSuSaImport(null, importMaps[i]);
        }
    }
}
