/*
 * Runs a user-confirmed refresh of the scheduled imports that the server returns for one folder,
 * and logs progress into a process-logger tree. canStart asks the user first. execute then fetches
 * one attribute map per import, wraps each in a ScheduledSuSaImport and passes them to
 * doRefreshImports. That static method turns off the server's automatic recalculation and takes
 * each import through loading, assignment checking and saving. Recalculation is turned back on in
 * a finally block. A failure in one import is logged and the loop goes on to the next.
 */
package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.lisa.license.License;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.ImportException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerTask;
import com.calnolio.lisa.widgets.processlogger.ui.ProcessLoggerExecutionPanel;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.StateServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.SuSaImportPanelServlet;
import com.calnolio.summa.shared.container.SuSaDocument;

import java.util.Map;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.i18n.UIUnicodeData;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public class RefreshScheduledImportsTask extends ProcessLoggerTask implements ProcessLoggerExecutionPanel.Hook {
	
	private UIContext uiContext;
	private License license;
	/**
	 * Folder id sent to the server to choose which imports are loaded.
	 */
	private long folderId;
	
	public RefreshScheduledImportsTask(UIContext uiContext, License license, long folderId) {
		this.uiContext = uiContext;
		this.license = license;
		this.folderId = folderId;
	}

	@Override
	public boolean canStart() {
		// If the user answers no, the task does not start. The dialog warns that refreshing all
		// imports below the folder can take a long time.
		return LNOptionPane.showYesNoDialog(uiContext.getUiContainer(),
				UIText.DE("Aktualisierung der Datenimporte"),
				UITextBlock.DE("Die Aktualisierung sämtlicher Datenimporte, die sich unterhalb dieses Ordners befinden, kann einige Zeit in Anspruch nehmen.\n" +
						"Wollen Sie wirklich fortfahren?"));
	}

	@Override
	public void stopped(boolean starting) {
		// nothing to do
	}

	@Override
	public void execute() throws UserAbortedException {
		// Loading messages go under this sub-process. The per-import processes are later logged
		// directly on the task, which is passed on as this.
		ProcessLogger toplevelLogger = logProcess(UIText.DE("Lade vorhandene Datenimporte vom Server..."));
		ScheduledSuSaImport[] scheduledImports = null;
		try {
			scheduledImports = loadScheduledImports();
		} catch (ImportException e) {
			// loadScheduledImports has already shown a server error dialog. Here the error is only
			// logged, and the task ends without touching recalculation or any import.
			toplevelLogger.logError(e, UIText.DE("Laden fehlgeschlagen"));
			return;
		}
		// A folder with no imports ends the task with a warning before recalculation is
		// deactivated.
		if (scheduledImports.length == 0) {
			toplevelLogger.logWarning(UIText.DE("Keine Datenimporte vorhanden."));
			return;
		}
		toplevelLogger.logInfo(UIText.textDE("Anzahl der Datenimporte: %1").param("%1", scheduledImports.length).build());
		doRefreshImports(scheduledImports, this, license);
	}
	
	@NotNull
	private ScheduledSuSaImport[] loadScheduledImports() throws ImportException {
		Map[] scheduledImportMaps;
		try {
			// Each returned map describes one import. It is only wrapped below and is not yet read
			// from its data source.
			scheduledImportMaps = ((SuSaImportPanelServlet) ServletAccess.get(SuSaImportPanelServlet.class)).readSuSaImportsForFolder(folderId);
		} catch (ServerAccessException e) {
			// The error is shown to the user first, then rethrown with the same message data so
			// that execute can log it.
			ServerAccessUIUtil.showErrorMessage(uiContext, e);
			throw new ImportException(LNException.getMessageDataFrom(e));
		}
		ScheduledSuSaImport[] result = new ScheduledSuSaImport[scheduledImportMaps.length];
		for (int i = 0; i < scheduledImportMaps.length; i++) {
			result[i] = new ScheduledSuSaImport(uiContext, scheduledImportMaps[i]);
		}
		return result;
	}

	/**
	 * Refreshes the given imports in array order. Each import runs loadAndValidate,
	 * loadAssignmentTable, a license-based completeness check on its assignments, and save. Being
	 * public and static, it needs only the imports, a logger and the license. A
	 * UserAbortedException stops the whole loop and propagates to the caller.
	 */
	public static void doRefreshImports(ScheduledSuSaImport[] scheduledImports, ProcessLogger toplevelLogger, License license) throws UserAbortedException {
		boolean recalculationDeactivated = false;
		try {
			// The flag is true only when the server reported a successful deactivation. A failed
			// or rejected deactivation leaves it false, so the finally block does not reactivate.
			recalculationDeactivated = deactivateAutomaticRecalculation(toplevelLogger);
			for (ScheduledSuSaImport scheduledImport : scheduledImports) {
				try {
					ProcessLogger refreshLogger = toplevelLogger.logProcess(UIText.textDE("Datenimport %1").param("%1", scheduledImport.getName2()).build());
					ProcessLogger importLogger = refreshLogger.logProcess(UIText.DE("Datenquelle einlesen"));
					try {
						scheduledImport.loadAndValidate(importLogger);
					} catch (ImportException e) {
						// A data source that fails to load or validate skips only this import. The
						// error goes to the top-level logger, not to the import's own sub-process.
						toplevelLogger.logError(e, LNException.getMessageDataFrom(e));
						continue;
					}
					refreshLogger.logProcess(UIText.DE("Zuordnungen überprüfen"));
					scheduledImport.loadAssignmentTable();
					// An incomplete assignment state, judged against the license, skips the save
					// and logs which kinds of mapping are missing.
					if (!scheduledImport.getAssignmentState().isAssignmentComplete(license)) {
						toplevelLogger.logError(buildMissingAssignmentMessage(scheduledImport.getName2().translateToName().stringValue(),
								scheduledImport.getAssignmentState()));
						continue;
					}
					ProcessLogger storeLogger = refreshLogger.logProcess(UIText.DE("Datenimport speichern"));
					scheduledImport.save(storeLogger);
				} catch (ImportException e) {
					toplevelLogger.logError(e);
				}
			}
		} finally {
			// Runs on normal completion and also when the loop is cut short by
			// UserAbortedException or any other exception, so a successful deactivation is always
			// undone.
			if (recalculationDeactivated) {
				activateAutomaticRecalculation(toplevelLogger);
			}
		}
	}

	/**
	 * Returns the server's answer, or false if the call fails. The failure is logged, not thrown,
	 * so the refresh still goes ahead with recalculation left as it was.
	 */
	private static boolean deactivateAutomaticRecalculation(ProcessLogger logger) {
		boolean success = false;
		try {
			success = ((StateServlet) (ServletAccess.get(StateServlet.class))).updateAutomaticRecalculationToDeactivated();
		} catch (ServerAccessException e) {
			logger.logError(e, LNException.getMessageDataFrom(e));
		}
		return success;
	}

	/**
	 * Failures are only logged. This runs inside a finally block, and an exception thrown here
	 * would replace one already propagating from the loop.
	 */
	private static void activateAutomaticRecalculation(ProcessLogger logger) {
		try {
			((StateServlet) (ServletAccess.get(StateServlet.class))).updateAutomaticRecalculationToActivated();
		} catch (ServerAccessException e) {
			logger.logError(e, LNException.getMessageDataFrom(e));
		}
	}
	
	/**
	 * Builds a header naming the import, then one line for each mapping kind whose missing count
	 * is positive. A count of 1 uses singular text; larger counts use plural text with the count
	 * filled in. For example, 1 missing account and 3 missing time levels give the header plus two
	 * lines, the second stating that 3 data-level mappings are missing. If all counts are zero,
	 * only the header remains.
	 */
	private static Data buildMissingAssignmentMessage(String name, SuSaDocument.AssignmentState assignmentState) {
		UIUnicodeData msg = UITextBlock.textDE("Aktualisierung des Datenimports '%1' aufgrund fehlender Zuordnungen fehlgeschlagen:").param("%1", Text.safeValueOf(name)).build();
		UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();
		builder.append(msg);
		builder.appendLine();
		if (assignmentState.getNotAssignedProfitCentersCount() > 0) {
			builder.appendSpace()
				.append(UITextBlock.iif(assignmentState.getNotAssignedProfitCentersCount() == 1)
						.thenDE("- Es fehlt eine Kostenstellen-/Buchungskreis-Zuordnung")
						.otherwise("- Es fehlen %1 Kostenstellen-/Buchungskreis-Zuordnungen")
						.param("%1", assignmentState.getNotAssignedProfitCentersCount())
						.build())
				.append("\n");
		}
		if (assignmentState.getNotAssignedAccountsCount() > 0) {
			builder.appendSpace()
				.append(UITextBlock.iif(assignmentState.getNotAssignedAccountsCount() == 1)
						.thenDE("- Es fehlt eine Kontenzuordnung")
						.otherwise("- Es fehlen %1 Konten-Zuordnungen.")
						.param("%1", assignmentState.getNotAssignedAccountsCount())
						.build())
				.append("\n");
		}
		if (assignmentState.getNotAssignedTransactionTypesCount() > 0) {
			builder.appendSpace()
				.append(UITextBlock.iif(assignmentState.getNotAssignedTransactionTypesCount() == 1)
						.thenDE("- Es fehlt eine Bewegungsartenzuordnung.")
						.otherwise("- Es fehlen %1 Bewegungsarten-Zuordnungen.")
						.param("%1", assignmentState.getNotAssignedTransactionTypesCount())
						.build())
				.append("\n");
		}
		if (assignmentState.getNotAssignedValuationLevelsCount() > 0) {
			builder.appendSpace()
				.append(UITextBlock.iif(assignmentState.getNotAssignedValuationLevelsCount() == 1)
						.thenDE("- Es fehlt eine Bewertungsebenenzuordnung.")
						.otherwise("- Es fehlen %1 Bewertungsebenen-Zuordnungen.")
						.param("%1", assignmentState.getNotAssignedValuationLevelsCount())
						.build())
				.append("\n");
		}
		if (assignmentState.getNotAssignedTimeLevelsCount() > 0) {
			builder.appendSpace()
				.append(UITextBlock.iif(assignmentState.getNotAssignedTimeLevelsCount() == 1)
						.thenDE("- Es fehlt eine Datenebenenzuordnung.")
						.otherwise("- Es fehlen %1 Datenebenen-Zuordnungen.")
						.param("%1", assignmentState.getNotAssignedTimeLevelsCount())
						.build())
				.append("\n");
		}
		return builder.toUITextBlock();
	}

}
