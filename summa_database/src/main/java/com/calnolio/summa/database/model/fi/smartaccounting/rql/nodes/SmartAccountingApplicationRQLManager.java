/*
 * Singleton root resource for smart-accounting applications, mounted under ModelRoot with the
 * fixed segment OOP. It refuses use unless both the FI_BASIS and FAST_CLOSE licenses are held. It
 * resolves a path segment to the matching application by decoding a type ID and looking the node
 * up through the taskable-folder manager.
 */
package com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.tree.rest.AppNodeDomainIdentifiable;

import java.util.EnumSet;

import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.plaf.jre.service.res.operation.OperationException;

public enum SmartAccountingApplicationRQLManager implements Resource, LicenseModuleCheckerCapable {
    INSTANCE;

    private final URIPathSegment pathSegment = URIPathSegment.valueOf("OOP");

    @Override
    public void checkLicenseModule() {
        // The inner catch rethrows the license error unchanged, and the outer one sends every
        // throwable through rethrow. Checked exceptions therefore leave this method even though it
        // declares none.
        try {
            try {
                // Both modules are passed in one set, and the error is raised when
                // allLicensesMatch reports false for that set.
                if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.FI_BASIS, LicenseModule.FAST_CLOSE))) {
                    throw new IllegalUserActionException(UIText.textDE("Ihnen fehlen die Lizenzen '%1' und '%2', um Anwendungen verwenden zu können!").param("%1", LicenseModule.FI_BASIS.getTechnicalName()).param("%2", LicenseModule.FAST_CLOSE.getTechnicalName()).build());
                }
            } catch (IllegalUserActionException e) {
                throw passThrough(e);
            }
        } catch (Throwable e) {
            throw rethrow(e);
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
    public SmartAccountingApplicationRQLCapable getChild(final URIPathSegment pathSegment) throws OperationException {
        try {
            final int typeID = AbstractDynamicRQLResourceManager.decode(pathSegment, this);
            final AppNodeDomainIdentifiable appNodeDomainIdentifiable = (AppNodeDomainIdentifiable) AbstractDynamicRQLResourceManager.getRessource(
                    pathSegment,
                    this.getParentResource(),
                    ModelRoot.current().getTaskableFolderDomainIdentifiableManager(),
                    typeID
            );
            // Only results that are applications of this kind are returned; any other identifiable
            // ends in an IllegalStateException that names its class.
            if (appNodeDomainIdentifiable instanceof SmartAccountingApplicationRQLCapable) {
                return (SmartAccountingApplicationRQLCapable) appNodeDomainIdentifiable;
            }
            throw new IllegalStateException("snh: Cannot handle appNodeDomainIdentifiable " + appNodeDomainIdentifiable.getClass().getName());
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static Exception passThrough(Exception e) {
        return e;
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        // T is inferred as an unchecked type at the call sites and the cast is erased, so the
        // original throwable is thrown as it is. The RuntimeException return type only lets
        // callers write throw rethrow(e).
        throw (T) e;
    }
}
