/*
 * Gives residual value resources their REST behaviour through default methods working on the cast
 * FinancialUnitResidualValue. Creating, registering and removing the domain ID are delegated to
 * the residual values manager from SummaRoot.current(), which also serves as the parent resource.
 * The path segment is the encoded domain ID. read fills the message from the instance and its
 * child-parent support, and update writes back only the fields the message supplies.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitResidualValue;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.GroupResourceUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql._message._ResidualValueRQLCapable;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * Interface for all REST Elements related to {@link FinancialUnitResidualValue}.
 */
public interface ResidualValueRQLCapable extends Resource, Castable<FinancialUnitResidualValue>, DomainIdentifiable {

    @Override
    default int createDomainID() {
        // All three domain ID calls pass the cast instance to the same residual values manager
        // taken from SummaRoot.current().
        return SummaRoot.current().getResidualValuesRestManager().createDomainID(getCastedInstance());
    }

    @Override
    default void removeDomainID() {
        SummaRoot.current().getResidualValuesRestManager().removeDomainID(getCastedInstance());
    }

    @Override
    default void registerDomainID() {
        SummaRoot.current().getResidualValuesRestManager().registerDomainID(getCastedInstance());
    }

    @Override
    default URIPathSegment getPathSegment() {
        // Built from the domain ID through the static encode of AbstractDynamicRQLResourceManager
        // and not from the name, so renaming a residual value leaves its path unchanged.
        return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getCastedInstance().getDomainID()));
    }

    @Override
    default Resource getParentResource() {
        return SummaRoot.current().getResidualValuesRestManager();
    }

    @Read
    default void read(_ResidualValueRQLCapable.Read m) throws ResourceException {
        FinancialUnitResidualValue t = getCastedInstance();
        m.setName(SkinUtil.getUserDefinedName(t));
        NameAndAttributes data = SkinUtil.createNameAndAttributes(t);
        // One NameAndAttributes object feeds both the any-name field and the name-and-attributes
        // field, so the two always agree.
        m.setAnyName(AnyName.valueOf((NameData) data));
        m.setNameAndAttributes(data);
        // Here and for the children iterator, the instance is cast to ChildParentSupportHolder,
        // and here the parent is also cast to RQLHierarchyElement; an instance without that
        // support fails with a ClassCastException.
        m.setParent((RQLHierarchyElement) ((ChildParentSupportHolder) t).getChildParentSupport().getParent_2());
        m.setLevel(GroupResourceUtil.getLevelInHierarchy(t));
        m.setIcon(t.getSymbol());
        m.setRowFormat(RQLUtil.getRowFormat(t.getRowFormatID()));
        m.setDescription(t.getDescriptionSupport().toBinary());
        m.setChildrenIterator(((ChildParentSupportHolder) t).getChildParentSupport().getChildIterator());
        // Called last, once every field above has been set on the message.
        m.fillRowData();
    }

    @Update
    default void update(_ResidualValueRQLCapable.Update message) throws ResourceException {
        FinancialUnitResidualValue target = getCastedInstance();
        // The null default means a message without a parent keeps the current parent; a parent
        // that is supplied must be an OrganisationElement or the cast fails.
        RQLHierarchyElement parent = message.getParent(null);
        if (parent != null) {
            ((ChildParentSupportHolder) target).getChildParentSupport().setParent((OrganisationElement) parent);
        }
        // When the message carries no name and attributes, the target's current ones are built and
        // passed back in, so their current values are written again.
        RQLUtil.updateNameAndAttributes(target, message.getNameAndAttributes(SkinUtil.createNameAndAttributes(target)));
        Binary description = message.getDescription(null);
        // The description is replaced only when one is sent; a missing description leaves the
        // stored one as it is.
        if (description != null) {
            target.getDescriptionSupport().setMediaDocument(RQLUtil.toMediaDocument(description));
        }
        Symbol icon = message.getIcon(null);
        // The helper receives the possibly null icon together with a callback that sets it, and
        // RQLParameterUpdateHelper decides whether the callback runs.
        RQLParameterUpdateHelper.updateSymbol(icon, () -> {
            target.setSymbol(icon);
        });
    }

}
