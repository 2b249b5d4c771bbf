/*
 * Creates and looks up organisation groups as resources. create picks a display currency based on
 * the kind of parent. It then has the organisation element facade build the group and writes the
 * requested name and attributes onto the result. getChild resolves a path segment through the
 * inherited readResource, with this manager as the owner. getRoot exposes the facade's hierarchy
 * root. The two extra constructors pass a log or instance constructor element straight to the base
 * manager.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql;

import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql._message._OrganisationGroupRQLManager;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationArgumentException;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * Manager for creating and reading OrganisationGroup resources from/to the server
 * 
 */
public class OrganisationGroupRQLManager extends AbstractDynamicRQLResourceManager<OrganisationGroupRQLCapable>
        implements OrganisationElementStructurePermissionDependant, DefaultObjectGraphMember {

    public OrganisationGroupRQLManager() 
    {
        super("TO"); //$NON-NLS-1$
    }

    public RQLHierarchyElement getRoot() 
    {
        // The facade root is cast to RQLHierarchyElement, so the root object the facade returns
        // must implement that type.
        return (RQLHierarchyElement)SummaRoot.current().getOrganisationElementFacade().getRoot();
    }
    
    @Create
    public OrganisationGroup create(_OrganisationGroupRQLManager.Create o) throws ResourceException 
    {
        RQLHierarchyElement parent = o.getParent();
        
        DisplayCurrency dc = null;
        
        // A folder parent has no currency of its own to inherit, so the caller must supply a
        // display currency. Any other parent is treated as a FinancialValueHolder and supplies the
        // fallback instead.
        if (parent instanceof OrganisationFolder) 
        {
            dc = (DisplayCurrency) o.getDefaultDisplayCurrency(null);
            
            if (dc == null) 
            {
                // The German message says a display currency is required when the group is not
                // created below an existing organisation group.
                throw new OperationArgumentException(UIText.DE("Beim Erzeugen einer Organisationsgruppe, die nicht unterhalb einer bestehenden Organisationsgruppe angelegt wird, muss eine Anzeigewährung angegeben werden!"));
            }
        } 
        else 
        {
            // The fallback is the display currency of the parent's default transaction currency.
            // It is computed before the call, even when the request carries its own currency,
            // which then takes precedence.
            dc = (DisplayCurrency) o.getDefaultDisplayCurrency(((FinancialValueHolder)parent).getCurrencySupport().getDefaultTransactionCurrency().getDisplayCurrency());
        }

        NameAndAttributes nameAndAttributes = o.getNameAndAttributes();
        // When the request names no general ledger, the unique general ledger is used. The
        // name-and-attributes value reaches the facade only as NameData.
        OrganisationGroup result = SummaRoot.current().getOrganisationElementFacade().createOrganisationGroup((OrganisationElement)parent, (NameData)nameAndAttributes, true, dc, (FinancialPositionModel)o.getGeneralLedger(GeneralLedger.getUniqueGeneralLedger()));
        // Writes the full name-and-attributes value onto the new group after creation, because the
        // facade call received it only cast to NameData.
        RQLUtil.updateNameAndAttributes(result, nameAndAttributes);
        
        return result;
    }
    
    @Child
    public OrganisationGroupRQLCapable getChild(URIPathSegment uri) throws OperationException 
    {
        // The cast fails if the segment resolves to a resource that is not an
        // OrganisationGroupRQLCapable.
        return (OrganisationGroupRQLCapable)this.readResource(uri, this);
    }

    @Override
    public String getIdentificationName() 
    {
        return "OrganisationGroupRQLManager";
    }
    
    private static int counter = 0;
    /**
     * Holds the same string that getIdentificationName returns.
     */
    public static String ID = "OrganisationGroupRQLManager";
    
    public OrganisationGroupRQLManager(LogConstructorElement element)
    {
        super(element);
    }
    
    public OrganisationGroupRQLManager(InstanceConstructorElement element)
    {
        super(element);
    }
}
