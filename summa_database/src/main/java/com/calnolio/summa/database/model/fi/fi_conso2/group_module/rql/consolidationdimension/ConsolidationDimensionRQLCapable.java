/*
 * Exposes a consolidation dimension as a REST resource through default methods, so an implementing
 * class gets identity, read, update, delete and one child resource. Domain ID handling and the
 * parent resource both go to the consolidation dimension REST manager of SummaRoot.current(), and
 * the path segment is built from the domain ID. A read copies model state into the generated
 * response message and ends with fillRowData; an update applies the request's values through
 * RQLUtil and RQLParameterUpdateHelper. The nested manager under child segment "HX" lists the
 * dimension elements found in the dimension's tree.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.ConsolidatableElementServerUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimension;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.ConsolidationAreaStructurePermissionDependant;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.GroupResourceUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.RQLConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension._message._AssignedConsolidationDimensionElementManager;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension._message._ConsolidationDimensionRQLCapable;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.AbstractResource;
import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

public interface ConsolidationDimensionRQLCapable
extends RQLConsolidationAreaElement, Castable<ConsolidationDimension>, DomainIdentifiable {
	@Override
	default int createDomainID() {
		return SummaRoot.current().getConsolidationDimensionRestManager().createDomainID(getCastedInstance());
	}

	@Override
	default void removeDomainID() {
		SummaRoot.current().getConsolidationDimensionRestManager().removeDomainID(getCastedInstance());
	}

	@Override
	default void registerDomainID() {
		SummaRoot.current().getConsolidationDimensionRestManager().registerDomainID(getCastedInstance());
	}

	@Override
	public default URIPathSegment getPathSegment() {
		// Encoding goes through AbstractDynamicRQLResourceManager.encode, the base class the REST
		// manager builds on when it resolves segments with readResource, so the segment follows
		// the current domain ID.
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getDomainID()));
	}

	@Override
	public default Resource getParentResource() {
		return SummaRoot.current().getConsolidationDimensionRestManager();
	}

	@Read
	public default void read(_ConsolidationDimensionRQLCapable.Read response) throws ResourceException {
		ConsolidationDimension consolidationDimension = getCastedInstance();
		response.setName(SkinUtil.getUserDefinedName(consolidationDimension));
		NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(consolidationDimension);
		response.setAnyName(AnyName.valueOf(nameAndAttributes));
		response.setNameAndAttributes(nameAndAttributes);
		response.setParent(consolidationDimension.getChildParentSupport().getParent());
		response.setLevel(GroupResourceUtil.getLevelInHierarchy(consolidationDimension));
		response.setIcon(consolidationDimension.getSymbol());
		response.setRowFormat(RQLUtil.getRowFormat(consolidationDimension.getRowFormatID()));
		response.setDescription(consolidationDimension.getDescriptionSupport().toBinary());
		response.setGroup(consolidationDimension.getGroup());
		response.setChildrenIterator(consolidationDimension.getChildParentSupport().getChildIterator());
		response.fillRowData();
	}

	@Update
	public default void update(_ConsolidationDimensionRQLCapable.Update update) throws ResourceException {
		ConsolidationDimension consolidationDimension = getCastedInstance();
		// The current parent is passed as the default value for getParent, and
		// RQLParameterUpdateHelper.updateParent decides whether to run the setParent callback,
		// with the dimension's name passed along.
		ConsolidationAreaElement parent = (ConsolidationAreaElement) update.getParent(consolidationDimension.getChildParentSupport().getParent());
		RQLParameterUpdateHelper.updateParent(parent, () -> consolidationDimension.getChildParentSupport().setParent(parent),
				consolidationDimension.getNameAsString());
		// The dimension's current name and attributes serve as the default for the request's value
		// before RQLUtil applies it.
		RQLUtil.updateNameAndAttributes(consolidationDimension, update.getNameAndAttributes(SkinUtil.createNameAndAttributes(consolidationDimension)));
		// Null is the default icon here, so a missing icon is left to updateSymbol to handle
		// before it calls setSymbol.
		Symbol icon = update.getIcon(null);
		RQLParameterUpdateHelper.updateSymbol(icon, () -> consolidationDimension.setSymbol(icon));
		Binary description = update.getDescription(null);
		// The description is only replaced when the request carries one; RQLUtil.toMediaDocument
		// can fail with a ResourceException, which is rethrown unchanged.
		if (description != null) {
			try {
				consolidationDimension.getDescriptionSupport().setMediaDocument(RQLUtil.toMediaDocument(description));
			} catch (ResourceException e) {
				throw passThrough(e);
			}
		}
	}

	@Delete
	default public void deleteResource() {
		delete();
	}

	/**
	 * Each call builds a fresh manager that holds only the dimension, registered under the child
	 * segment "HX".
	 */
	@Child("HX")
	default public AssignedConsolidationDimensionElementManager getAssignedConsolidationDimensionElementManager() {
		return new AssignedConsolidationDimensionElementManager(getCastedInstance());
	}

	/**
	 * Child resource whose parent is the dimension itself; its read walks the dimension's tree
	 * with ConsolidatableElementServerUtil.filterTree and keeps only ConsolidationDimensionElement
	 * entries before writing them as rows.
	 */
	static class AssignedConsolidationDimensionElementManager
	extends AbstractResource
	implements ConsolidationAreaStructurePermissionDependant {
		private ConsolidationDimension dimension;

		private AssignedConsolidationDimensionElementManager(ConsolidationDimension dimension) {
			super("HX");
			this.dimension = dimension;
		}

		@Override
		public Resource getParentResource() {
			return dimension;
		}

		@Read
		public void read(_AssignedConsolidationDimensionElementManager.Read response) throws ResourceException {
			response.setConsolidationDimensionElementIterator(
					ConsolidatableElementServerUtil.filterTree(
							dimension,
							element -> element instanceof ConsolidationDimensionElement));
			response.fillRowData();
		}
	}

	/**
	 * Returns the given exception unchanged so callers can write throw passThrough(e).
	 */
	private static ResourceException passThrough(ResourceException rex) {
		return rex;
	}
}
