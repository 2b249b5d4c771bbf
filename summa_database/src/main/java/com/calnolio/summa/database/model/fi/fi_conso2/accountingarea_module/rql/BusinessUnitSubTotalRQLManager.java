/*
 * Acts as the resource manager under which business unit subtotals are addressed. It resolves a
 * child path segment to a subtotal and refuses use when the installed license lacks the FI_BASIS
 * module. The subtotal resources name this manager as their parent and delegate their domain-ID
 * handling to it, reaching it through SummaRoot.current().
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnitSubTotal;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.plaf.jre.service.res.operation.OperationException;

public class BusinessUnitSubTotalRQLManager extends AbstractDynamicRQLResourceManager<BusinessUnitSubTotal> implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {

    public static String ID = "BusinessUnitSubTotalRQLManager";

    private static int counter = 0;

    public BusinessUnitSubTotalRQLManager() {
        // Passes a fixed short key to the superclass, while the two constructors at the end hand a
        // log element or instance element straight to the superclass instead.
        super("WUP");
    }

	@Child
	public BusinessUnitSubTotal getChild(final URIPathSegment id) throws OperationException {
		// Resolves the segment produced by a subtotal's getPathSegment, with this manager as the
		// owning resource.
		return readResource(id, this);
	}

    @Override  // from LicenseModuleCheckerCapable
	public void checkLicenseModule() {
        LicenseModule requiredLicenseModule = LicenseModule.FI_BASIS;
		try {
			// When the license's module set does not contain FI_BASIS, a German user-facing error
			// naming the module's technical name is thrown.
			if (!LicenseController.getInstance().getLicense().getLicenseModules().contains(requiredLicenseModule)) {
			    throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um Summenzeilen im Arbeitsbereich 'Buchungskreise' zu verwenden!").param("%1", (Data) requiredLicenseModule.getTechnicalName()).build());
			}
		} catch (IllegalUserActionException e) {
		    throw e;
		}
	}

	@Override // from ObjectGraphMember
	public String getIdentificationName() {
		// Returns the same text as ID, giving this manager a fixed name within the object graph.
		return "BusinessUnitSubTotalRQLManager";
	}

	public BusinessUnitSubTotalRQLManager(final LogConstructorElement logElement) {
		super(logElement);
	}

	public BusinessUnitSubTotalRQLManager(final InstanceConstructorElement instElement) {
        super(instElement);
	}
}
