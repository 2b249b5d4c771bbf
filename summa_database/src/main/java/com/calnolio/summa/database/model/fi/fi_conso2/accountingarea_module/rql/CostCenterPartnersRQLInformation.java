/*
 * Presents the partners assigned to one business unit as a REST resource placed under that unit.
 * Instances are cached per unit in a shared static map, so repeated lookups for the same unit
 * return the same object. Reading is refused unless the partner dimension is enabled, and when it
 * is, the unit's partner item set is handed to the message as an iterator.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql._message._CostCenterPartnersRQLInformation;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import calnolio.api.rest.AbstractResource;
import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * An RQLCapable representation of
 * {@link com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnit#getLegalEntityPartnerSupport() a business unit's partner
 * support}.
 */
public class CostCenterPartnersRQLInformation extends AbstractResource implements LicenseModuleCheckerCapable {

    /**
     * The unit this resource belongs to, which is both its parent resource and the source of the
     * partner set.
     */
    private final BusinessUnitRQLCapable businessUnit;

    private CostCenterPartnersRQLInformation(final BusinessUnitRQLCapable businessUnit) {
        // Private, so instances come only from getOrCreateInstance, and the fixed short key goes
        // to AbstractResource.
        super("KT");
        this.businessUnit = businessUnit;
    }

    /**
     * Keyed by the unit's own equals and hashCode, and accessed only inside the synchronized
     * factory method.
     */
    private static Map<BusinessUnitRQLCapable, CostCenterPartnersRQLInformation> instancesByUnit = new HashMap<>();

    /**
     * The objects are cached per business unit, so each unit always gets the same instance.
     */
    public static synchronized CostCenterPartnersRQLInformation getOrCreateInstance(final BusinessUnitRQLCapable bu) {
        // Lookup and insert both happen under the class lock, so two threads asking for the same
        // unit cannot create two instances.
        CostCenterPartnersRQLInformation instance = instancesByUnit.get(bu);
        if (instance == null) {
            instance = new CostCenterPartnersRQLInformation(bu);
            instancesByUnit.put(bu, instance);
        }
        return instance;
    }

    @Override // from LicenseModuleCheckerCapable
    public void checkLicenseModule() {
        // Gated on the partner dimension rather than on a license module, and when it is disabled
        // a German message about the missing license is thrown.
        if (!SummaRoot.current().getLegalEntityPartnerFacade().isPartnerDimensionEnabled()) {
            throw new IllegalUserActionException((Data) UIText.DE("Ihnen fehlt die notwendige Lizenz, um den oder die Partner anzuzeigen, die dieser Kostenstelle zugeordnet sind!"));
        }
    }

    @Override // from AbstractResource
    public Resource getParentResource() {
        return businessUnit;
    }

    @Read
    public void getCostCenterPartners(final _CostCenterPartnersRQLInformation.Read read) throws ResourceException {
        // The cast expects the unit's castable instance to be a PersistentBusinessUnit, which
        // supplies the partner support.
        final PersistentBusinessUnit bu = (PersistentBusinessUnit)businessUnit.getCastedInstance();
        read.setPartnersIterator(bu.getLegalEntityPartnerSupport().getLegalEntityPartnerItemSet().iterator());
        read.fillRowData();
    }
}
