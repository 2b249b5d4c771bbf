/*
 * Default methods that let an OrganisationSubTotal, obtained through getCastedInstance, act as a
 * resource. The organisation subtotals manager is the parent resource and owns the domain-ID
 * lifecycle. The path segment is the encoded domain ID. read fills the message with name,
 * hierarchy position, display data, the subtotal flag and children. update applies the parent,
 * name, description, icon and subtotal flag, with the flag handled last.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.rest.DefaultIdentifableBasedResource;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.GroupResourceUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql._message._OrganisationSubTotalRQLCapable;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Binary;
import ln.base_data.other.Bool;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * Adapter interface for converting OrganisationSubTotal instances to OrganisationSubTotalRQLResource instances
 * 
 */
public interface OrganisationSubTotalRQLCapable extends Resource, Castable<OrganisationSubTotal>, DomainIdentifiable, DefaultIdentifableBasedResource {

    /**
     * @inheritDoc
     */
    default int createDomainID() 
    {
        // Each of the three domain-ID methods passes the subtotal instance itself to the subtotals
        // manager.
        return SummaRoot.current().getOrganisationSubTotalsRestManager().createDomainID(getCastedInstance());
    }
    
    /**
     * @inheritDoc
     */
    default void removeDomainID() 
    {
        SummaRoot.current().getOrganisationSubTotalsRestManager().removeDomainID(getCastedInstance());
    }
    
    /**
     * @inheritDoc
     */
    default void registerDomainID() 
    {
        SummaRoot.current().getOrganisationSubTotalsRestManager().registerDomainID(getCastedInstance());
    }
    
    @Override
    default URIPathSegment getPathSegment() 
    {
        // The segment is derived from the instance's domain ID, encoded by the base manager's
        // static encode.
        return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getCastedInstance().getDomainID()));
    }
    
    /**
     * @inheritDoc
     */
    default Resource getParentResource()
    {
        return SummaRoot.current().getOrganisationSubTotalsRestManager();
    }
    
    @Read
    default void read(_OrganisationSubTotalRQLCapable.Read r) throws ResourceException 
    {
        OrganisationSubTotal instance = getCastedInstance();
        
        r.setName(SkinUtil.getUserDefinedName(instance));
        NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(instance);
        r.setAnyName(AnyName.valueOf((NameData)nameAndAttributes));
        r.setNameAndAttributes(nameAndAttributes);
        // The parent and children are reached by casting the instance to ChildParentSupportHolder.
        r.setParent((RQLHierarchyElement)((ChildParentSupportHolder)instance).getChildParentSupport().getParent());
        r.setLevel(GroupResourceUtil.getLevelInHierarchy(instance));
        r.setIcon(instance.getSymbol());
        r.setRowFormat(RQLUtil.getRowFormat(instance.getRowFormatID()));
        r.setDescription(instance.getDescriptionSupport().toBinary());
        // The subtotal flag mirrors isCalcToPrevSubtotal.
        r.setIsSubTotal(instance.isCalcToPrevSubtotal());
        r.setChildrenIterator(((ChildParentSupportHolder)instance).getChildParentSupport().getChildIterator());
        r.fillRowData();
    }

    @Update
    default void update(_OrganisationSubTotalRQLCapable.Update u) throws ResourceException 
    {
        OrganisationSubTotal instance = getCastedInstance();
        // With a null default, a missing parent leaves the current parent untouched and a sent
        // parent is set directly.
        RQLHierarchyElement parent = u.getParent(null);
        if (parent != null) 
        {
            ((ChildParentSupportHolder)instance).getChildParentSupport().setParent((OrganisationElement)parent);
        }
        // A missing name-and-attributes value defaults to the current one and is written back
        // unchanged.
        NameAndAttributes nameAndAttributes = u.getNameAndAttributes(SkinUtil.createNameAndAttributes(instance));
        RQLUtil.updateNameAndAttributes(instance, nameAndAttributes);
        Binary description = u.getDescription(null);
        // The description is replaced only when one was sent.
        if (description != null) instance.getDescriptionSupport().setMediaDocument(RQLUtil.toMediaDocument(description));
        Symbol icon = u.getIcon(null);
        RQLParameterUpdateHelper.updateSymbol(icon, () -> instance.setSymbol(icon));
        // The flag is tri-state. Null means it was not sent, so the update ends here. NIL is
        // rejected through throwNilInvalidUpdateException. Any other value is stored. Because of
        // these early returns, any field added later must be handled before this point.
        Bool isSubTotal = u.getIsSubTotal(null);
        if (isSubTotal == null) return;
        if (isSubTotal.isNIL()) 
        {
            RQLUtil.throwNilInvalidUpdateException("IsSubTotal");
            // Keeps the method from reaching the setter with a NIL value, even though the helper
            // is expected to throw.
            return;
        }
        instance.setCalcToPrevSubtotal(isSubTotal.booleanValue());
    }

    @Delete
    default void deleteResource() 
    {
        // Forwards the delete request to the inherited delete method.
        this.delete();
    }
}
