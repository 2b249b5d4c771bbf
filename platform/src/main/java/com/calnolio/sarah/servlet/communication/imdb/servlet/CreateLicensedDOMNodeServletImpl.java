/*
 * Both client calls look up the object by its ID before refusing, so an unknown ID fails as a
 * wrapped not-found error and only an existing object reaches the fixed refusal message. The
 * shared lookup in find keeps no state and returns nothing.
 */
package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.CreateLicensedDOMNodeServlet;

import java.util.List;

import ln.base_data.i18n.UIText;

/**
 * Files built for given licences. This server issues no licensed files, and the model keeps no
 * licensable file node whose report could be detailed.
 */
public class CreateLicensedDOMNodeServletImpl extends AbstractIMDBServlet implements CreateLicensedDOMNodeServlet {

	@Override
	public String createLicensedFile(Long objectID, List<String> licenseIDs) throws ServerAccessException {
		// The boxed ID is unboxed for find, so a null ID throws NullPointerException before any
		// lookup.
		find(objectID);
		throw new ServerAccessException(UIText.DE("Lizenzierte Dateien werden von diesem Server nicht ausgestellt."));
	}

	@Override
	public SimpleTableReport readDetailReportFor(Long objectID, String reference) throws ServerAccessException {
		find(objectID);
		throw new ServerAccessException(UIText.DE("Das Modell führt keine lizenzierbaren Dateien, deren Bericht Details hätte."));
	}

	private static void find(long objectID) throws ServerAccessException {
		try {
			// The found object is discarded; the call only proves that it exists.
			IdentifiableManager.current().getIdentifiable(objectID);
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}
}
