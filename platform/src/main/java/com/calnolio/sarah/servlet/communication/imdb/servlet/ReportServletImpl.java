package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.lisa.widgets.processlogger.ProcessLogElement;
import com.calnolio.sarah.database.report.ExportAdditionalParams;
import com.calnolio.sarah.database.report.ReportNode;
import com.calnolio.sarah.server.report.ReportBuilder;
import com.calnolio.sarah.server.report.ReportExecutor;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.ReportServlet;
import com.calnolio.sarah.shared.container.report.ExceptionReportResultContainer;
import com.calnolio.sarah.shared.container.report.ReportAdditionalParams;
import com.calnolio.sarah.shared.container.report.ReportResultContainer;

import java.io.File;

import ln.base_data.i18n.UIText;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the report of a report node for the session: the node's settings make the builder, which
 * reports its progress to the session and offers its files there. The values the client gives for
 * the run reach the builder inside ExportAdditionalParams, with an abort controller that follows the
 * client's abort of the request. A run the user aborted gives an exception result.
 */
public class ReportServletImpl extends AbstractIMDBServlet implements ReportServlet {

	@Override
	public ReportResultContainer executeReadingCreateReport(long objectID, Object additionalParameters) throws ServerAccessException {
		ReportNode<?> node = ServletObjects.find(objectID, ReportNode.class);
		ServletObjects.checkPermission(node, false);
		if (additionalParameters != null && !(additionalParameters instanceof ReportAdditionalParams)) {
			throw new ServerAccessException(UIText.DE("Die Werte für den Bericht haben eine unbekannte Form."));
		}
		ReportAdditionalParams given = additionalParameters != null ? (ReportAdditionalParams) additionalParameters : new NoAdditionalParams();
		UserAbortController abortController = new UserAbortController(true) {
			@Override
			public boolean isPleaseAbort() {
				return super.isPleaseAbort() || ReportServletImpl.this.isPleaseAbort();
			}

			@Override
			public void checkUserAborted() throws UserAbortedException {
				if (isPleaseAbort()) {
					throw new UserAbortedException();
				}
			}
		};
		ReportBuilder builder = node.getConfig().createReportBuilder(new SessionReportExecutor((LNFCSession) getSession()));
		try {
			return builder.generate(new ProcessLogElement(node.getNameData(), abortController),
					new ExportAdditionalParams(given, abortController));
		} catch (UserAbortedException e) {
			return new ExceptionReportResultContainer(e);
		}
	}

	/** The values of a run for which the client gave none. */
	private static final class NoAdditionalParams extends ReportAdditionalParams {

		private static final long serialVersionUID = 1L;
	}

	/** Runs reports for the session: progress goes to the session, files are offered for download there. */
	private static final class SessionReportExecutor implements ReportExecutor {

		private final LNFCSession session;

		SessionReportExecutor(@NotNull LNFCSession session) {
			this.session = session;
		}

		@Override
		public void createDownload(@NotNull String downloadID, @NotNull File file, @NotNull String fileName, boolean deleteAfterDownload) {
			session.getDownloadManager().createDownload(downloadID, file, fileName, deleteAfterDownload);
		}

		@NotNull
		@Override
		public ModelKey getModelKey() {
			return session.getModelKey();
		}

		@NotNull
		@Override
		public String getExecutorIdentifier() {
			return session.getSessionID();
		}

		@Override
		public void statusChanged(Status status) {
			session.statusChanged(status);
		}
	}
}
