/*
 * Checks that the LNTD export returns an ExceptionReportResultContainer rather than throwing when
 * its file can't be written. The test deletes the temporary folder tree, runs the export with a
 * stub ReportExecutor and recreates the root folder in finally.
 */
package com.calnolio.summa.database.model.report.lntdExport;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.calnolio.lisa.io.temporary.DefaultTempDirManager;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.database.report.ExportAdditionalParams;
import com.calnolio.sarah.server.report.ReportExecutor;
import com.calnolio.sarah.shared.container.report.ExceptionReportResultContainer;
import com.calnolio.sarah.shared.container.report.LNTDExportAdditionalParams;
import com.calnolio.sarah.shared.container.report.ReportResultContainer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class LNTDReportFileCreaterTest {

	/** The export's file can't be written (the temporary folder was cleared away under the running server): an error result. */
	@Test
	void anExportWhoseFileCantBeWrittenGivesAnErrorResult() throws Exception {
		// The parent of a new temporary subfolder is taken as the root to clear.
		Path temp = DefaultTempDirManager.getInstance().createTempSubDir().getPath().getParent();
		try (var files = Files.walk(temp)) {
			// Reverse path order puts each child before its folder, so folders are empty by the
			// time they are deleted.
			files.sorted((a, b) -> b.compareTo(a)).forEach(path -> path.toFile().delete());
		}
		try {
			// Stub executor: status and download callbacks do nothing and there is no model key.
			ReportExecutor executor = new ReportExecutor() {
				@Override
				public void statusChanged(Status status) {
				}

				@Override
				public void createDownload(String downloadID, File file, String fileName, boolean deleteAfterDownload) {
				}

				@Override
				public ln.imdb.string.ModelKey getModelKey() {
					return null;
				}

				@Override
				public String getExecutorIdentifier() {
					return "test";
				}
			};
			ReportResultContainer result = new LNTDReportFileCreater(4711L, executor).generate(ProcessLogger.EMPTY,
					new ExportAdditionalParams(new LNTDExportAdditionalParams("export.lntd",
							new MonthRange(new Month(2026, 1), new Month(2026, 3))), new UserAbortController(false)));
			assertInstanceOf(ExceptionReportResultContainer.class, result);
		} finally {
			// Recreates only the root, even when the assertion fails, so later tests in the same
			// JVM still find it.
			Files.createDirectories(temp);
		}
	}
}
