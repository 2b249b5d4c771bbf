/*
 * Holds the single root resource for consolidation applications under ModelRoot, using a fixed
 * path segment. The license check needs both FI_BASIS and FI_CONSOLIDATION_2. getChild decodes a
 * path segment into a domain ID, resolves it through the taskable folder domain identifiable
 * manager, and returns the result only if it is a ConsolidationApplicationRQLCapable.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.tree.rest.AppNodeDomainIdentifiable;

import java.util.EnumSet;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * The root RQL manager for consolidation applications.
 */
public enum ConsolidationApplicationRQLManager implements Resource, LicenseModuleCheckerCapable {
	INSTANCE;

	/**
	 * The segment is created once for the singleton and returned by every getPathSegment call.
	 */
	private final URIPathSegment pathSegment = URIPathSegment.valueOf("MO");

	@Override
	public void checkLicenseModule() {
		if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.FI_BASIS, LicenseModule.FI_CONSOLIDATION_2))) {
			throw new IllegalUserActionException(UIText
					.textDE("Ihnen fehlen die Lizenzen '%1' und '%2', um Anwendungen verwenden zu können!")
					.param("%1", (Data) LicenseModule.FI_BASIS.getTechnicalName())
					.param("%2", (Data) LicenseModule.FI_CONSOLIDATION_2.getTechnicalName())
					.build()
			);
		}
	}

	@Override
	public final Resource getParentResource() {
		return ModelRoot.current();
	}

	@Override
	public final URIPathSegment getPathSegment() {
		return pathSegment;
	}

	@Child
	public ConsolidationApplicationRQLCapable getChild(URIPathSegment pathSegment) throws OperationException {
		// This decode reverses the encoding in ConsolidationApplicationRQLCapable.getPathSegment.
		final int domainID = AbstractDynamicRQLResourceManager.decode(pathSegment, this);
		final AppNodeDomainIdentifiable ressource = (AppNodeDomainIdentifiable) AbstractDynamicRQLResourceManager.getRessource(pathSegment, getParentResource(), ModelRoot.current().getTaskableFolderDomainIdentifiableManager(), domainID);
		// Other kinds of app node resolved from the same ID are rejected with an
		// IllegalStateException that names their class.
		if (ressource instanceof ConsolidationApplicationRQLCapable) {
			return (ConsolidationApplicationRQLCapable) ressource;
		} else {
			throw new IllegalStateException("snh: Cannot handle appNodeDomainIdentifiable "+ressource.getClass().getName());
		}
	}
}
