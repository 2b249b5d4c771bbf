/*
 * Default methods that let an OrganisationElementReference, obtained through getCastedInstance,
 * act as a persistent resource. The organisation references manager is the parent resource and
 * owns the domain-ID lifecycle. read copies the reference's name, place in the hierarchy, display
 * data, partners, target, children and, for profit-center references, the consolidation quote into
 * the read message. update applies the parent, name and attributes, icon, description and quote in
 * that order. deleteResource forwards to delete.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.DefaultIdentifableBasedResource;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenterReference;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.GroupResourceUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql._message._OrganisationReferenceRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerHolder;

import java.util.Collections;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Float64;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.Castable;

import calnolio.api.rest.PersistentResource;
import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.api.rest.exceptions.UpdateException;

/**
 * Adapter interface for converting OrganisationElementReference instances to OrganisationReferenceRQLResource instances
 * 
 */
public interface OrganisationReferenceRQLCapable extends PersistentResource, Castable<OrganisationElementReference>, DefaultIdentifableBasedResource, DomainIdentifiable {

    /**
     * @inheritDoc
     */
    default int createDomainID() 
    {
        // Each of the three domain-ID methods hands the cast instance, cast back to this
        // interface, to the references manager.
        return SummaRoot.current().getOrganisationReferencesManager().createDomainID((OrganisationReferenceRQLCapable)getCastedInstance());
    }

    /**
     * @inheritDoc
     */
    default void removeDomainID() 
    {
        SummaRoot.current().getOrganisationReferencesManager().removeDomainID((OrganisationReferenceRQLCapable)getCastedInstance());
    }
    
    /**
     * @inheritDoc
     */
    default void registerDomainID() 
    {
        SummaRoot.current().getOrganisationReferencesManager().registerDomainID((OrganisationReferenceRQLCapable)getCastedInstance());
    }

    /**
     * @inheritDoc
     */
    default Resource getParentResource()
    {
        return SummaRoot.current().getOrganisationReferencesManager();
    }
    
    @Read
    default void read(_OrganisationReferenceRQLCapable.Read r) throws ResourceException 
    {
        OrganisationElementReference instance = getCastedInstance();
        
        r.setName(SkinUtil.getUserDefinedName(instance));
        NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(instance);
        r.setAnyName(AnyName.valueOf((NameData)nameAndAttributes));
        r.setNameAndAttributes(nameAndAttributes);
        // The parent comes from the child-parent support and is cast to OrganisationElement.
        r.setParent((OrganisationElement)instance.getChildParentSupport().getParent());
        r.setLevel(GroupResourceUtil.getLevelInHierarchy(instance));
        r.setIcon(instance.getSymbol());
        r.setRowFormat(RQLUtil.getRowFormat(instance.getRowFormatID()));
        r.setDescription(instance.getDescriptionSupport().toBinary());
        // The partner iterator is always set. It is taken from a legal-entity partner holder or a
        // consolidatable element when one applies, and otherwise it is an empty iterator.
        if (instance instanceof LegalEntityPartnerHolder) 
        {
            r.setPartnersIterator(((LegalEntityPartnerHolder)this).getLegalEntityPartnerSupport().getLegalEntityPartnerItemSet().iterator());
        } 
        else if (instance instanceof FinancialConsolidatable) 
        {
            r.setPartnersIterator(((FinancialConsolidatable)instance).getLegalEntityPartnerSupport().getLegalEntityPartnerItemSet().iterator());
        } 
        else 
        {
            r.setPartnersIterator(Collections.emptyIterator());
        }
        r.setReferenceSource(instance.getTarget());
        r.setChildrenIterator(instance.getChildParentSupport().getChildIterator());
        // Only profit-center references report a consolidation quote; for any other reference the
        // field is left unset.
        if (instance instanceof ProfitCenterReference) 
        {
            r.setConsolidationQuote(instance.getQuoteSupport().getQuote());
        }
        // Called after every field has been set on the read message.
        r.fillRowData();
    }

    @Update
    default void update(_OrganisationReferenceRQLCapable.Update u) throws ResourceException 
    {
        OrganisationElementReference instance = getCastedInstance();
        
        // A null default means the value was not sent. The parent defaults to the current parent,
        // so a missing parent is passed to updateParent as the existing one.
        Symbol icon = u.getIcon(null);
        RQLHierarchyElement parent = u.getParent((OrganisationElement)instance.getChildParentSupport().getParent());
        Binary description = u.getDescription(null);
        Float64 consolidationQuote = u.getConsolidationQuote(null);
        
        // Parent
        RQLParameterUpdateHelper.updateParent(parent, () -> instance.getChildParentSupport().setParent((OrganisationElement)parent), instance.getNameAsString());

        // A missing name-and-attributes value defaults to the current one, which is then written
        // back unchanged.
        NameAndAttributes nameAndAttributes = u.getNameAndAttributes(SkinUtil.createNameAndAttributes(instance));
        
        // Name, Attributes, Icon, Description
        RQLUtil.updateNameAndAttributes(instance, nameAndAttributes);
        RQLParameterUpdateHelper.updateSymbol(icon, () -> instance.setSymbol(icon));
        // The description is replaced only when one was sent.
        if (description != null) instance.getDescriptionSupport().setMediaDocument(RQLUtil.toMediaDocument(description));

        // Quote
        if (consolidationQuote != null) 
        {
            if (!(instance instanceof ProfitCenterReference)) 
            {
                throw new UpdateException(UIText.textDE("Für '%1' kann keine Konsolidierungsquote angegeben werden!").param("%1", instance.getName()).build());
            }
            QuoteSupport quoteSupport = instance.getQuoteSupport();
            if (!quoteSupport.isQuoteEditable()) 
            {
                throw new UpdateException(UIText.textDE("Für '%1' kann keine Konsolidierungsquote angegeben werden!").param("%1", instance.getName()).build());
            }
            
            // For example, a sent quote of 0.5 on an editable profit-center reference is stored as
            // the double 0.5.
            quoteSupport.setQuote(consolidationQuote.doubleValue());
        }
    }

    @Delete
    default void deleteResource() 
    {
        // Forwards the delete request to the inherited delete method.
        this.delete();
    }
}
