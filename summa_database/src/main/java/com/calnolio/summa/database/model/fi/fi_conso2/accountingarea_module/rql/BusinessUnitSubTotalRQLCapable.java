/*
 * Exposes a business unit subtotal as a REST resource by adding default methods to the model type.
 * Domain-ID creation, removal and registration are delegated to the subtotal manager held by the
 * current SummaRoot. That same manager is returned as the parent resource, so a subtotal is
 * addressed as the manager followed by its encoded domain ID. The read handler fills a message
 * with names, hierarchy position, icon and child iterator before filling the row data.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.rest.DefaultIdentifableBasedResource;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql._message._BusinessUnitSubTotalRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.GroupResourceUtil;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

public interface BusinessUnitSubTotalRQLCapable extends Resource, Castable<BusinessUnitSubTotal>, DomainIdentifiable, DefaultIdentifableBasedResource {

    @Override //from DomainIdentifiable
    default int createDomainID() {
		// Each domain-ID method casts getCastedInstance() to BusinessUnitSubTotal, so the
		// implementing object must yield one or the cast fails with ClassCastException.
		return SummaRoot.current().getBusinessUnitSubTotalRQLManager().createDomainID((BusinessUnitSubTotal)getCastedInstance());
	}

    @Override //from DomainIdentifiable
	default void removeDomainID() {
		SummaRoot.current().getBusinessUnitSubTotalRQLManager().removeDomainID((BusinessUnitSubTotal)getCastedInstance());
	}

     @Override //from DomainIdentifiable
	default void registerDomainID() {
		SummaRoot.current().getBusinessUnitSubTotalRQLManager().registerDomainID((BusinessUnitSubTotal)getCastedInstance());
	}

    @Override //from Resource
    default URIPathSegment getPathSegment() {
    	// The segment is the encoded domain ID, which the manager's getChild receives to look the
    	// subtotal up again, so this encoding and that lookup have to agree.
    	return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(((BusinessUnitSubTotal)getCastedInstance()).getDomainID()));
    }

    @Override // from Resource
	default Resource getParentResource() {
    	return SummaRoot.current().getBusinessUnitSubTotalRQLManager();
	}

    @Read
    default void read(_BusinessUnitSubTotalRQLCapable.Read msg) throws ResourceException {
    	final BusinessUnitSubTotal bus = (BusinessUnitSubTotal)getCastedInstance();
		msg.setName(SkinUtil.getUserDefinedName(bus));
		// Built once and reused for both the any-name and the name-and-attributes fields; the cast
		// to NameData expects the returned object to be a NameData as well.
		NameAndAttributes nameAttributes = SkinUtil.createNameAndAttributes(bus);
		msg.setAnyName(AnyName.valueOf((NameData) nameAttributes));
		msg.setNameAndAttributes(nameAttributes);
		// The parent comes from the subtotal's child-parent support and is cast to
		// RQLHierarchyElement, placing the row in the same hierarchy that the level on the next
		// line is computed for.
		msg.setParent((RQLHierarchyElement) bus.getChildParentSupport().getParent_2());
		msg.setLevel(GroupResourceUtil.getLevelInHierarchy(bus));
		msg.setIcon(bus.getSymbol());
		msg.setChildrenIterator(bus.getChildParentSupport().getChildIterator());
		// Runs after every setter above, so the row data is filled from a fully populated message.
		msg.fillRowData();
    }
}
