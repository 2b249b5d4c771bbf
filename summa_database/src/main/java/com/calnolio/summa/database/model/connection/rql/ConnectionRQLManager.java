/*
 * A single-instance resource that sits under the current SummaRoot with the fixed path segment
 * "WOP". It resolves child segments to connection resources by decoding them to domain IDs and
 * looking them up in ModelRoot's connection-node manager. It also refuses, through
 * checkLicenseModule, when the required licence modules are not held.
 */
package com.calnolio.summa.database.model.connection.rql;

import com.calnolio.identifiable.database.model.DomainIDManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.tree.rest.ConnectionNodeDomainIdentifiable;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.SummaRoot;

import java.util.EnumSet;

import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.plaf.jre.service.res.operation.OperationException;

public enum ConnectionRQLManager implements RQLHierarchyElement, LicenseModuleCheckerCapable {
    INSTANCE;

    /**
     * The segment is built once per enum instance, so getPathSegment always returns the same
     * object.
     */
    private final URIPathSegment wopPathSegment = URIPathSegment.valueOf("WOP");

    @Override
    public void checkLicenseModule() {
        // Both FI_BASIS and POWER_IMPORT are passed as one set. If the check fails, the user gets
        // a German message that names the technical names of both modules, whichever one is
        // actually missing.
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.FI_BASIS, LicenseModule.POWER_IMPORT))) {
            throw new IllegalUserActionException(UIText.textDE("Ihnen fehlen die Lizenzen '%1' und '%2', um Verbindungen anlegen zu können!")
                    .param("%1", LicenseModule.FI_BASIS.getTechnicalName())
                    .param("%2", LicenseModule.POWER_IMPORT.getTechnicalName())
                    .build());
        }
    }

    @Override
    public final Resource getParentResource() {
        return SummaRoot.current();
    }

    @Override
    public final URIPathSegment getPathSegment() {
        return this.wopPathSegment;
    }

    @Child
    public ConnectionRQLCapable getChild(URIPathSegment pathSegment) throws OperationException {
        try {
            // The segment is the inverse of ConnectionRQLCapable.getPathSegment, where the domain
            // ID was encoded.
            int id = AbstractDynamicRQLResourceManager.decode(pathSegment, this);
            // The result is cast straight to ConnectionNodeDomainIdentifiable. Only
            // DomainIdentifiableNotFoundException from the lookup is caught below.
            ConnectionNodeDomainIdentifiable wudi = (ConnectionNodeDomainIdentifiable) ModelRoot.current().getConnectionNodeDomainIdentifiableManager().getDomainIdentifiable(id);
            // An object can be a connection node identifiable without being RQL-capable. Such an
            // object cannot be served as a child and raises IllegalStateException naming its
            // class.
            if (wudi instanceof ConnectionRQLCapable) {
                return (ConnectionRQLCapable) wudi;
            } else {
                throw new IllegalStateException("snh: Cannot handle connectionNodeDomainIdentifiable: " + wudi.getClass().getName());
            }
        } catch (DomainIDManager.DomainIdentifiableNotFoundException e) {
            // An unknown ID becomes a lookup failure for this segment under this manager, not a
            // not-found exception from the domain layer.
            throw OperationException.lookupFailed(pathSegment, this);
        }
    }
}
