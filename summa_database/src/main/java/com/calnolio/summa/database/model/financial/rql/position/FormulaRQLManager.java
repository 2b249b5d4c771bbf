/*
 * Exposes formula positions, held as CalculatedPosition objects, as dynamic RQL resources under
 * the URI template segment "MN". checkLicenseModule throws an IllegalUserActionException unless
 * the LN_BASIS license matches, and getChild resolves one URI path segment to a resource through
 * the inherited readResource. The two element constructors rebuild the manager when it is restored
 * from a log element or an instance element.
 */
package com.calnolio.summa.database.model.financial.rql.position;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;

import java.util.EnumSet;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * 
 * Manages formula positions
 * 
 * 
 */
public final class FormulaRQLManager extends AbstractDynamicRQLResourceManager<CalculatedPosition>
        implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {
    /**
     * Holds the same string that getIdentificationName returns.
     */
    public static String ID = "FormulaRQLManager";

    private static int counter = 0;

    /**
     * Constructor
     */
    public FormulaRQLManager() {
        // Each manager in this package passes its own segment, such as "VP" for folders and "XN"
        // for total lines.
        super("MN");
    }

    @Override
    public String getIdentificationName() {
        return "FormulaRQLManager";
    }

    /**
     * Check for license
     */
    @Override
    public void checkLicenseModule() {
        // The set holds only LN_BASIS, so no other license module is required here.
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.LN_BASIS))) {
            // The %1 placeholder in the German message is filled with the module's technical name.
            throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um Positionen verwenden zu können!")
                    .param("%1", (Data) LicenseModule.LN_BASIS.getTechnicalName()).build());
        }
    }

    /**
     * Returns a existing calculated position
     * 
     * @param segment - ID of calculated position
     * @return Resource if found
     * @throws OperationException if resource is not found
     */
    @Child
    public FormulaRQLCapable getChild(URIPathSegment segment) throws OperationException {
        // A resource that is not a FormulaRQLCapable fails here with a ClassCastException.
        return (FormulaRQLCapable) readResource(segment, this);
    }

    /**
     * Constructor used when restoring from a log element.
     */
    public FormulaRQLManager(LogConstructorElement element) {
        super(element);
    }

    /**
     * Constructor used when restoring from an instance element.
     */
    public FormulaRQLManager(InstanceConstructorElement element) {
        super(element);
    }
}
