/*
 * Default methods that let a consolidation unit act as its own REST resource. A read fills the
 * response from the cast domain object, an update writes a changed parent, names, icon and
 * description back to it, and a delete removes it. Domain ID handling and the parent resource both
 * go to the consolidation unit manager obtained from SummaRoot.current(). getPathSegment encodes
 * the unit's domain ID with the encoding of the manager base class, which gives the segment under
 * which the unit is addressed.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.GroupResourceUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.RQLConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea._message._ConsolidationUnitRQLCapable;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public interface ConsolidationUnitRQLCapable
		extends RQLConsolidationAreaElement, Castable<ConsolidationUnit>, DomainIdentifiable {



	/* ------------ DomainIdentifiable ------------*/

	@Override
	default int createDomainID() {
		// Each call looks the manager up anew through SummaRoot.current() rather than holding a
		// reference, so create, remove and register all act on the manager of the root that is
		// current at call time.
		return SummaRoot.current().getConsolidationUnitRestManager().createDomainID(this);
	}


	@Override
	default void removeDomainID() {
		SummaRoot.current().getConsolidationUnitRestManager().removeDomainID(this);
	}


	@Override
	default void registerDomainID() {
		SummaRoot.current().getConsolidationUnitRestManager().registerDomainID(this);
	}


	@Override
	default URIPathSegment getPathSegment() {
		// The segment comes from getDomainID of the cast instance, not from the name, so renaming
		// a unit leaves its path segment unchanged.
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getCastedInstance().getDomainID()));
	}

	@Override
	default Resource getParentResource() {
		return SummaRoot.current().getConsolidationUnitRestManager();
	}

	/* ------------ REST Methods ------------*/

	@Read
	default void read(_ConsolidationUnitRQLCapable.Read context) throws OperationException {

		ConsolidationUnit elem = getCastedInstance();
		// The plain name is the user-defined name, while AnyName and NameAndAttributes are both
		// taken from the one NameAndAttributes object built by SkinUtil, so the two response
		// fields agree.
		context.setName(SkinUtil.getUserDefinedName(elem));
		NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(elem);
		context.setAnyName(AnyName.valueOf((NameData) nameAndAttributes));
		context.setNameAndAttributes(nameAndAttributes);
		context.setParent(elem.getChildParentSupport().getParent());
		// The level is computed by GroupResourceUtil from the unit's place in the hierarchy rather
		// than read from a stored field.
		context.setLevel(GroupResourceUtil.getLevelInHierarchy(elem));

		context.setIcon(elem.getSymbol());
		context.setRowFormat(RQLUtil.getRowFormat(elem.getRowFormatID()));
		context.setDescription(elem.getDescriptionSupport().toBinary());
		context.setConsolidationDimensionElement(elem.getConsolidationDimensionElement());
		context.setConsolidationArea(elem.getConsolidationArea());
	}

	@Update
	default void update(_ConsolidationUnitRQLCapable.Update context)
			throws ResourceException {

		ConsolidationUnit elem = getCastedInstance();
		// The current parent is passed as the default, so a request without a parent yields the
		// existing one. The setter runs inside updateParent, which also receives the unit's name.
		RQLHierarchyElement parent = context.getParent(elem.getChildParentSupport().getParent());
		RQLParameterUpdateHelper.updateParent(parent,
				() -> elem.getChildParentSupport().setParent((ConsolidationAreaElement) parent),
				elem.getNameAsString());



		// Name and attributes
		RQLUtil.updateNameAndAttributes(elem, context.getNameAndAttributes(SkinUtil.createNameAndAttributes(elem)));


		// Icon and description default to null, not to the current values. When the request omits
		// them, null is handed to updateSymbol, and the description branch below is skipped.
		Symbol icon = context.getIcon(null);
		RQLParameterUpdateHelper.updateSymbol(icon,
				() -> elem.setSymbol(icon));

		Binary description = context.getDescription(null);
		// Only a supplied description is converted by RQLUtil.toMediaDocument and replaces the
		// stored media document, so an absent value leaves the stored one as it is.
		if (description != null) {
			elem.getDescriptionSupport().setMediaDocument(RQLUtil.toMediaDocument(description));
		}
	}

	@Delete
	default void deleteResource() {
		// Delete hands off to delete(), which this interface inherits rather than declares.
		delete();
	}
}
