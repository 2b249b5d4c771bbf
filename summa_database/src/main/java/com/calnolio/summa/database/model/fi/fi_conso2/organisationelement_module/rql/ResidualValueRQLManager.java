/*
 * Serves the REST resource under which residual values are resolved. getChild turns a path segment
 * into a ResidualValueRQLCapable through the inherited readResource. checkLicenseModule refuses
 * use unless both FI_BASIS and FI_CONSOLIDATION_2 match. Like the sub total manager, it is built
 * either from a fixed code or from a log or instance element.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitResidualValue;

import java.util.EnumSet;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.imdb.Persistent;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * Manager for residual values.
 */
@Persistent
public class ResidualValueRQLManager extends AbstractDynamicRQLResourceManager<FinancialUnitResidualValue> implements LicenseModuleCheckerCapable, OrganisationElementStructurePermissionDependant, DefaultObjectGraphMember {
    public static String ID = "ResidualValueRQLManager";
    private static int counter = 0;

    /**
     * Create new instance.
     */
    public ResidualValueRQLManager() {
        // Only this constructor passes the fixed code to the base manager; the element
        // constructors pass their element instead.
        super("TH");
    }

    /**
     * Determine the {@link ResidualValueRQLCapable} using the passed pathSegment.
     * 
     * @param pathSegment
     *            to be used to get the corresponding {@link ResidualValueRQLCapable}.
     * @return {@link ResidualValueRQLCapable}
     * @throws OperationException
     */
    @Child
    public ResidualValueRQLCapable getChild(URIPathSegment pathSegment) throws OperationException {
        // The cast assumes the segment resolves to a ResidualValueRQLCapable; any other resource
        // type fails with a ClassCastException.
        return (ResidualValueRQLCapable) readResource(pathSegment, this);
    }

    @Override
    public void checkLicenseModule() {
        try {
            // Both modules must match in one check; with only one of them licensed, the call
            // throws the message below.
            if (SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.FI_BASIS, LicenseModule.FI_CONSOLIDATION_2))) {
                return;
            }
            // German user message naming both licenses, with their technical names put in for %1
            // and %2.
            throw new IllegalUserActionException(UIText
                    .textDE("Ihnen fehlen die Lizenzen '%1' und %2', um Residualgrößen verwenden zu können!")
                    .param("%1", (Data) LicenseModule.FI_BASIS.getTechnicalName())
                    .param("%2", (Data) LicenseModule.FI_CONSOLIDATION_2.getTechnicalName())
                    .build());

        } catch (IllegalUserActionException e) {
            // The same exception object is rethrown unchanged, including the one built just above.
            throw passUserActionException(e);
        }
    }

    @Override
    public String getIdentificationName() {
        return "ResidualValueRQLManager";
    }

    /**
     * Used when the manager is built from a LogConstructorElement rather than from the default
     * constructor.
     */
    public ResidualValueRQLManager(LogConstructorElement element) {
        super(element);
    }

    public ResidualValueRQLManager(InstanceConstructorElement element) {
        super(element);
    }

    private static IllegalUserActionException passUserActionException(IllegalUserActionException e) {
        return e;
    }

}
