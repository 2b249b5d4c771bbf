/*
 * Creates and looks up organisation-element references as resources, behind a license check.
 * create passes the parent and the reference source to the organisation element facade, which
 * builds the reference. getChild resolves a path segment through the inherited readResource, with
 * this manager as the owner. checkLicenseModule throws an IllegalUserActionException unless the
 * FI_BASIS license module is matched. The extra constructors forward a log or instance constructor
 * element to the base manager.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql._message._OrganisationReferenceRQLManager;

import java.util.EnumSet;

import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * Manager for creating and reading OrganisationElementReference resources from/to the server
 * 
 */
public class OrganisationReferenceRQLManager extends AbstractDynamicRQLResourceManager<OrganisationReferenceRQLCapable>
        implements LicenseModuleCheckerCapable, OrganisationElementStructurePermissionDependant, DefaultObjectGraphMember {

    public OrganisationReferenceRQLManager() 
    {
        super("QO"); //$NON-NLS-1$
    }

    @Create
    public OrganisationElementReference create(_OrganisationReferenceRQLManager.Create o) throws ResourceException 
    {
        // The parent and reference source are cast to OrganisationElement and
        // ConsolidatableElement with no further checks here, so a value of another type fails with
        // a ClassCastException.
        return SummaRoot.current().getOrganisationElementFacade().createReference((OrganisationElement)o.getParent(), (ConsolidatableElement)o.getReferenceSource());
    }
    
    @Child
    public OrganisationReferenceRQLCapable getChild(URIPathSegment uri) throws OperationException 
    {
        return (OrganisationReferenceRQLCapable)this.readResource(uri, this);
    }

    @Override
    public void checkLicenseModule() 
    {
        LicenseModule licenseModuleCheckRequired = LicenseModule.FI_BASIS;
        // allLicensesMatch receives a set holding only FI_BASIS, so only that one module decides
        // the outcome.
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(licenseModuleCheckRequired))) 
        {
            // The German message names the missing module by its technical name and says it is
            // needed to use references in the organisation elements workspace.
            throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um Referenzen im Arbeitsbereich 'Organisationselemente' zu verwenden!")
                    .param("%1", licenseModuleCheckRequired.getTechnicalName())
                    .build());
        }
    }

    @Override
    public String getIdentificationName() 
    {
        return "OrganisationReferenceRQLManager";
    }
    
    private static int counter = 0;
    /**
     * Holds the same string that getIdentificationName returns.
     */
    public static String ID = "OrganisationReferenceRQLManager";
    
    public OrganisationReferenceRQLManager(LogConstructorElement element)
    {
        super(element);
    }
    
    public OrganisationReferenceRQLManager(InstanceConstructorElement element)
    {
        super(element);
    }
}
