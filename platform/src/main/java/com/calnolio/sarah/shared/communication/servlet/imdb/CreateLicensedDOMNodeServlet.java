package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.List;

/**
 * Files built for given licences.
 */
@Servlet(4018)
public interface CreateLicensedDOMNodeServlet extends PackagedResponseServlet {

	@Create @MethodKey(40145)
	String createLicensedFile(Long objectID, List<String> licenseIDs) throws ServerAccessException;

	/** The details behind a reference shown in the report of the licensable file (e.g. the elements of a module). */
	@com.calnolio.sarah.shared.communication.framework.annotation.Read @MethodKey(40174)
	com.calnolio.lisa.report.SimpleTableReport readDetailReportFor(Long objectID, String reference) throws ServerAccessException;
}
