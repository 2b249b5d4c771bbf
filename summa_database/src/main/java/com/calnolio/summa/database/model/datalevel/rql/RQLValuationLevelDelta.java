/*
 * Gives a valuation level delta its REST behaviour. Value permissions are keyed by the delta's
 * object ID. Domain ID handling and the parent resource are routed by the delta's type to either
 * the default or the consolidation delta manager of the current SummaRoot. Any other type raises
 * IllegalStateException. The path segment encodes the domain ID of the cast instance.
 */
package com.calnolio.summa.database.model.datalevel.rql;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.rest.DefaultIdentifableBasedResource;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;

import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;

public interface RQLValuationLevelDelta extends Castable<ValuationLevelDelta>, DefaultIdentifableBasedResource, DomainIdentifiable {


	/**
	 * Read and write permissions differ only in the boolean passed with the object ID: false for
	 * reading, true for writing.
	 */
	@Override
	public default boolean hasValueReadAccess() {
		return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createValuationLevelDeltaAccessPermission(getObjectID(), false));
	}

	@Override
	public default boolean hasValueWriteAccess() {
		return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createValuationLevelDeltaAccessPermission(getObjectID(), true));
	}

	/**
	 * The ID comes from the manager matching the type. For example, a DEFAULT_DELTA asks the
	 * default delta manager and returns whatever int that manager issues.
	 */
	public default int createDomainID() {
		if (getCastedInstance().getValuationLevelDeltaType() == ValuationLevelDeltaType.DEFAULT_DELTA) {
			return SummaRoot.current().getDefaultValuationLevelDeltaManager().createDomainID(
					getCastedInstance());
		} else if (getCastedInstance().getValuationLevelDeltaType() == ValuationLevelDeltaType.CONSOLIDATION_DELTA) {
			return SummaRoot.current().getConsolidationValuationLevelDeltaManager().createDomainID(
					getCastedInstance());
		} else {
			throw new IllegalStateException("snh: Unknown valuation level delta type!"); 
		}
	}

	/**
	 * Removal goes to the manager that createDomainID used for the same type, so the delta's type
	 * must stay the same between creating and removing its ID.
	 */
	public default void removeDomainID() {
		if(getCastedInstance().getValuationLevelDeltaType() == ValuationLevelDeltaType.DEFAULT_DELTA) {
			SummaRoot.current().getDefaultValuationLevelDeltaManager().removeDomainID(getCastedInstance());
		} else if (getCastedInstance().getValuationLevelDeltaType() == ValuationLevelDeltaType.CONSOLIDATION_DELTA) {
			SummaRoot.current().getConsolidationValuationLevelDeltaManager().removeDomainID(getCastedInstance());
		} else {
			throw new IllegalStateException("snh: Unknown valuation level delta type!"); 
		}
	}

	/**
	 * Registration follows the same type routing as creation and removal, so the ID is kept by the
	 * manager that belongs to the delta's type.
	 */
	public default void registerDomainID() {
		if(getCastedInstance().getValuationLevelDeltaType() == ValuationLevelDeltaType.DEFAULT_DELTA) {
			SummaRoot.current().getDefaultValuationLevelDeltaManager().registerDomainID(getCastedInstance());
		} else if(getCastedInstance().getValuationLevelDeltaType() == ValuationLevelDeltaType.CONSOLIDATION_DELTA) {
			SummaRoot.current().getConsolidationValuationLevelDeltaManager().registerDomainID(getCastedInstance());
		} else {
			throw new IllegalStateException("snh: Unknown valuation level delta type!"); 
		}
	}

	/**
	 * The parent is the manager that owns deltas of this type, which matches the manager handling
	 * its domain ID.
	 */
	public default Resource getParentResource() {

		ValuationLevelDeltaType type = getCastedInstance().getValuationLevelDeltaType();
		
		if(type == ValuationLevelDeltaType.CONSOLIDATION_DELTA) {
			return SummaRoot.current().getConsolidationValuationLevelDeltaManager();
		} else if(type == ValuationLevelDeltaType.DEFAULT_DELTA) {
			return SummaRoot.current().getDefaultValuationLevelDeltaManager();
		} else {
			throw new IllegalStateException("snh: Unknown valuation level delta type!"); 
		}
		
	}

	/**
	 * The segment is the domain ID encoded by the shared resource manager encoding.
	 */
	@Override
	public default URIPathSegment getPathSegment() {
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getCastedInstance().getDomainID()));
	}

	/**
	 * Maps a REST delete request onto delete().
	 */
	@Delete
	public default void deleteResource() {
		delete();
	}

}
