/*
 * Handles a GMT values request by exporting dimension values for the given user and model into a
 * temporary CSV file, then returns that file in the response with the request's zip flag and
 * Kerberos support object. executeRequest delegates to createExportFile, which creates the
 * exporter, runs the export, finishes the exporter in every case and deletes the file unless the
 * export completed. Database, IO and timeout failures are turned into LNActionException.
 */
package com.calnolio.summa.servlet.model.exportservice.gmtservice;

import com.calnolio.lisa.web.shared.HTTPExecutionContext;
import com.calnolio.sarah.server.log.SarahLogger;
import com.calnolio.summa.servlet.model.exportservice.AbstractDimensionValueExporter;
import com.calnolio.summa.servlet.web.action.ActionService;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.io.File;
import java.io.IOException;

import ln.application.Application;
import ln.base_log.Logger;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;

public class GMTValuesActionService implements ActionService<GMTValuesActionRequest, GMTValuesActionResponse> {

	@Override
	public GMTValuesActionResponse executeRequest(String requestIdentifier, String userIdentifier, ModelKey modelKey,
			GMTValuesActionRequest coreRequest, HTTPExecutionContext httpExecutionContext) throws LNActionException {
		File file = createExportFile(userIdentifier, modelKey, coreRequest.isZipMode());
		return new GMTValuesActionResponse(coreRequest.getHttpKerberosSupport(), coreRequest.isZipMode(), file);

	}

	private File createExportFile(String identifier, ModelKey modelKey, boolean zipmode) throws LNActionException {
		File tmpFile = new File(Application.getApplicationPaths().getTempDir(), "GMTgetValuesTmp" + System.nanoTime() + ".csv");
		GMTDimensionValueExporter dimensionExporter = null;
		// Set only after createExport returns, so any exception leaves it false and the finally
		// block deletes the partial file.
		boolean exported = false;
		try {
			try {
				dimensionExporter = GMTDimensionValueExporter.createForTmpFile(tmpFile, zipmode); // THROWS IOException
				dimensionExporter.createExport(identifier, modelKey); // THROWS IOException
				exported = true;
			}  catch (IOException e) {
				throw LNActionException.createInternalError(e);
			} catch (DatabaseException e) {
				Logger.fatal(e);
				throw LNActionException.createInternalError(e);
			} catch (DatabaseAccessException e) {
				// A wrapped IncompleteDimensionParameterException becomes a specific "no
				// attribute" error; any other wrapped cause is logged as fatal and reported as an
				// internal error.
				if (e.getTargetException() instanceof AbstractDimensionValueExporter.IncompleteDimensionParameterException) {
					throw LNActionException.createGMTNoAttributeError((AbstractDimensionValueExporter.IncompleteDimensionParameterException)e.getTargetException());
				} else {
					Logger.fatal(e.getTargetException());
					throw LNActionException.createInternalError(e);
				}
			} catch (TimeoutException e) {
				SarahLogger.infoTimeout(e);
				throw LNActionException.createInternalError(e);
			}
		} finally {
			try {
				// finishExport runs whenever the exporter was created, even after a failed export;
				// its IOException is only logged, so an exception already thrown from the try
				// block still propagates unchanged.
				if (dimensionExporter != null) {
					dimensionExporter.finishExport();  // THROWS IOException
				}
			} catch (IOException e) {
				Logger.fatal(e);
			}
			// Deletion comes after finishExport, so the exporter is done with the file before it
			// is removed.
			if (!exported) {
				tmpFile.delete();
			}
		}
		return tmpFile;
	}

}
