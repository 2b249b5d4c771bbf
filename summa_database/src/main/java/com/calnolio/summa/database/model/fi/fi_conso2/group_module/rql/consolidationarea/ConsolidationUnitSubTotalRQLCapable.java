/*
 * Default methods that let a consolidation unit subtotal act as its own REST resource. It follows
 * the same scheme as the unit resource, with a subtotal flag in place of the dimension element.
 * Reads copy name, hierarchy, display and description data into the response, plus the result of
 * getCalcToPrevSubtotal. Updates write the parent, names, icon, description and that flag back.
 * Domain IDs, the parent resource and so the addressing of subtotals all go through the subtotal
 * manager obtained from SummaRoot.current().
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
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.GroupResourceUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.RQLConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea._message._ConsolidationUnitSubTotalRQLCapable;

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

public interface ConsolidationUnitSubTotalRQLCapable
		extends RQLConsolidationAreaElement, Castable<ConsolidationUnitSubTotal>, DomainIdentifiable {



	/* ------------ DomainIdentifiable ------------*/

	@Override
	default int createDomainID() {
		// The manager is fetched on every call through SummaRoot.current(), so create, remove and
		// register act on the root that is current at that moment.
		return SummaRoot.current().getConsolidationUnitSubTotalRestManager().createDomainID(this);
	}


	@Override
	default void removeDomainID() {
		SummaRoot.current().getConsolidationUnitSubTotalRestManager().removeDomainID(this);
	}


	@Override
	default void registerDomainID() {
		SummaRoot.current().getConsolidationUnitSubTotalRestManager().registerDomainID(this);
	}


	@Override
	default URIPathSegment getPathSegment() {
		// The path segment is the encoded domain ID, which does not depend on the subtotal's name.
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getCastedInstance().getDomainID()));
	}

	@Override
	default Resource getParentResource() {
		return SummaRoot.current().getConsolidationUnitSubTotalRestManager();
	}

	/* ------------ REST Methods ------------*/

	@Read
	default void read(_ConsolidationUnitSubTotalRQLCapable.Read context) throws OperationException {

		ConsolidationUnitSubTotal elem = getCastedInstance();
		context.setName(SkinUtil.getUserDefinedName(elem));
		NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(elem);
		context.setAnyName(AnyName.valueOf((NameData) nameAndAttributes));
		context.setNameAndAttributes(nameAndAttributes);
		context.setParent(elem.getChildParentSupport().getParent());
		// The level is derived by GroupResourceUtil from the subtotal's position in the hierarchy.
		context.setLevel(GroupResourceUtil.getLevelInHierarchy(elem));

		context.setIcon(elem.getSymbol());
		context.setRowFormat(RQLUtil.getRowFormat(elem.getRowFormatID()));
		context.setDescription(elem.getDescriptionSupport().toBinary());
		// The response field isSubTotal carries getCalcToPrevSubtotal, so a client sees that
		// setting under this name.
		context.setIsSubTotal(elem.getCalcToPrevSubtotal());
		context.setConsolidationArea(elem.getConsolidationArea());
	}

	@Update
	default void update(_ConsolidationUnitSubTotalRQLCapable.Update context)
			throws ResourceException {

		ConsolidationUnitSubTotal elem = getCastedInstance();
		// An absent parent yields the current one. updateParent receives the setter and the
		// subtotal's name.
		RQLHierarchyElement parent = context.getParent(elem.getChildParentSupport().getParent());
		RQLParameterUpdateHelper.updateParent(parent,
				() -> elem.getChildParentSupport().setParent((ConsolidationAreaElement) parent),
				elem.getNameAsString());



		// Name and attributes
		RQLUtil.updateNameAndAttributes(elem, context.getNameAndAttributes(SkinUtil.createNameAndAttributes(elem)));


		// Unlike the unit resource, icon and description default to the current values, so an
		// absent icon passes the stored symbol to updateSymbol.
		Symbol icon = context.getIcon(elem.getSymbol());
		RQLParameterUpdateHelper.updateSymbol(icon,
				() -> elem.setSymbol(icon));

		// With the stored description as the default, the value is non-null whenever a stored one
		// converts to non-null. The branch therefore re-sets the stored document even when the
		// request omits it, and it is skipped only when both the request and toBinary yield null.
		Binary description = context.getDescription(elem.getDescriptionSupport().toBinary());
		if (description != null) {
			elem.getDescriptionSupport().setMediaDocument(RQLUtil.toMediaDocument(description));
		}

		// The flag defaults to its current value, so a request without isSubTotal writes the same
		// value back: with true stored and the field absent, setCalcToPrevSubtotal(true) runs.
		elem.setCalcToPrevSubtotal(context.isisSubTotal(elem.getCalcToPrevSubtotal()));
	}

	@Delete
	default void deleteResource() {
		// Removal is delegated to delete(), which this interface inherits rather than declares.
		delete();
	}
}
