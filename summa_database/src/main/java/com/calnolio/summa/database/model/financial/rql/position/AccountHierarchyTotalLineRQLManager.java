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
 * Manage Total lines
 * 
 * 
 */
public final class AccountHierarchyTotalLineRQLManager extends AbstractDynamicRQLResourceManager<CalculatedPosition>
        implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {
    public static String ID = "AccountHierarchyTotalLineRQLManager";

    private static int counter = 0;

    /**
     * Default constructor with the URI template segment.
     */
    public AccountHierarchyTotalLineRQLManager() {
        // The URI template segment for total line resources; changing it changes their URIs.
        super("XN");
    }

    @Override
    public String getIdentificationName() {
        // Returns the same text as ID.
        return "AccountHierarchyTotalLineRQLManager";
    }

    /**
     * Checks that the basis license is present.
     */
    @Override
    public void checkLicenseModule() {
        // Requires only LN_BASIS. There is no try/catch here, so the IllegalUserActionException
        // propagates directly.
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.LN_BASIS))) {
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
    public AccountHierarchyTotalLineRQLCapable getChild(URIPathSegment segment) throws OperationException {
        // The cast relies on readResource yielding a total line resource for this manager;
        // anything else fails with ClassCastException.
        return (AccountHierarchyTotalLineRQLCapable) readResource(segment, this);
    }

    /**
     * Constructor used when restoring from a log element.
     */
    public AccountHierarchyTotalLineRQLManager(LogConstructorElement element) {
        super(element);
    }

    /**
     * Constructor used when restoring from an instance element.
     */
    public AccountHierarchyTotalLineRQLManager(InstanceConstructorElement element) {
        super(element);
    }
}
