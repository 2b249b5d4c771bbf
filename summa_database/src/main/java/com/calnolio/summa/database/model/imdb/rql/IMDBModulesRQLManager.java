/*
 * Publishes the IMDB modules as a persistent REST resource with segment "EU" directly under the
 * SummaRoot. read writes one row for each module that SummaRoot reports. getChild turns a numeric
 * path segment into a single-module resource. checkLicenseModule rejects the user unless the
 * LN_BASIS license module matches.
 */
package com.calnolio.summa.database.model.imdb.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.imdb.rql._message._IMDBModulesRQLManager;

import java.util.EnumSet;
import java.util.Iterator;

import ln.base_data.i18n.UIText;
import ln.base_data.num.Int32;
import ln.base_data.text.URIPathSegment;
import ln.imdb.ModuleIMDBInformation;
import ln.imdb.Persistent;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.DefaultPersistentResource;
import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;
import calnolio.plaf.jre.service.res.operation.OperationException;

@Persistent
public final class IMDBModulesRQLManager extends DefaultPersistentResource implements LicenseModuleCheckerCapable {

	public IMDBModulesRQLManager() {
		// zero args ctor.
	}

	 
	@Override
	public URIPathSegment getPathSegment() {
		return URIPathSegment.valueOf("EU");
	}


	 
	@Override
	public final Resource getParentResource() {
		return SummaRoot.current();
	}

	 
	@Override
	public boolean hasStructureWriteAccess() {
		throw new IllegalStateException("snh: there are no write operations allowed for this resource: " + this.getClass());
	}

	 
	@Child
	public IMDBModuleRQLCapable getChild(URIPathSegment segment) throws OperationException {
		// The segment is parsed before the try block, so a non-numeric segment such as "abc"
		// throws NumberFormatException here.
		Int32 moduleId = Int32.valueOf(Integer.valueOf(segment.stringValue()));
		try {
			ModuleIMDBInformation info = SummaRoot.current().getModuleInformation(moduleId);
			return new IMDBModuleRQLCapable(info);
		}
		catch (IllegalArgumentException exc) {
			throw OperationException.invalidPathSegment(segment, this);
		}
	}

	 
	@Read
	public void read(_IMDBModulesRQLManager.Read request) {
		Transaction.current().getIMDB().getDatabase();
		Iterator<ModuleIMDBInformation> moduleInformations = SummaRoot.current().getModuleInformations(true).iterator();

		while (moduleInformations.hasNext()) {
			// Each module becomes one row: the child resource is set on the request and then
			// written right away, before the next module replaces it.
			request.setIMDBModuleRQLCapable(new IMDBModuleRQLCapable(moduleInformations.next()));

			request.write();
		}

		// Called only once, after the last module row has been written.
		request.fillRowData();
	}

  	 
	@Override
	public void checkLicenseModule() {
		// check whether the basis license module is active
    	if(!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.LN_BASIS))) {
    		// The user-facing German message gets the technical name of the missing license module
    		// in place of %1.
    		throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um IMDB-Module verwenden zu k\u00f6nnen!").
    				param("%1", LicenseModule.LN_BASIS.getTechnicalName()).build());
    	}
    }
}
