/*
 * Declares one call that has the server build a report for a model object and return its result
 * container, under the packaged-response servlet contract.
 */
package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteReading;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.sarah.shared.container.report.ReportResultContainer;

/**
 * Reports the server builds from model data.
 */
@Servlet(4022)
public interface ReportServlet extends PackagedResponseServlet {

	/**
	 * Marked as an executing read, not a plain read. The parameter is typed Object, so nothing
	 * here limits what a caller passes.
	 */
	@ExecuteReading @MethodKey(40149)
	ReportResultContainer executeReadingCreateReport(long objectID, Object additionalParameters) throws ServerAccessException;
}
