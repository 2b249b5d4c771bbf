/*
 * Routes each calculated position to one of three RQL resource managers, chosen by its type, so
 * that domain IDs and the REST parent both come from the manager that owns that type. Every
 * default method switches on getCastedInstance().getType(). FORMULA goes to the formula manager,
 * SUBTOTAL to the account hierarchy total line manager, and TIME_SERIES to the time series
 * manager. Any other type throws IllegalStateException. The managers are looked up through
 * SummaRoot.current() on every call, so the result depends on whichever root is current at that
 * moment.
 */
package com.calnolio.summa.database.model.financial.rql.position;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.RQLAccountOrPosition;
import com.calnolio.summa.database.model.financial.rql.timeseries.TimeSeriesRQLCapable;

import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;

/**
 * A calculated position can be rendered as a <code>Resource</code>.
 * Depending on the type of the calculated position the formula, account hierarchy total line
 * or time series RQL manager is used.
 */
public interface RQLCalculatedPosition 
		extends	
			Castable<CalculatedPosition>,
			RQLAccountOrPosition,
			Resource,
			DomainIdentifiable {
	
	/**
	 * Returns the ID that the type's manager creates. For example, a SUBTOTAL position gets its ID
	 * from the account hierarchy total line manager.
	 */
	default public int createDomainID() {
		switch (this.getCastedInstance().getType()) {
		case FORMULA:	return SummaRoot.current().getFormulaRQLManager().createDomainID(this.getCastedInstance());
		case SUBTOTAL:	return SummaRoot.current().getAccountHierarchyTotalLineRQLManager().createDomainID(this.getCastedInstance());
		// The time series manager takes a TimeSeriesRQLCapable, so the instance is cast. A
		// TIME_SERIES position that does not implement that interface fails here with
		// ClassCastException.
		case TIME_SERIES: return SummaRoot.current().getTimeSeriesRQLManager().createDomainID((TimeSeriesRQLCapable) this.getCastedInstance());
		default:
			throw new IllegalStateException("snh: Unhandled calculated position type!");
		}
		
	}	
	
	/**
	 * Uses the same type-to-manager mapping as createDomainID and registerDomainID, so all ID
	 * bookkeeping for one position stays in one manager as long as its type does not change.
	 */
	default public void removeDomainID() {
		switch (this.getCastedInstance().getType()) {
		case FORMULA:	SummaRoot.current().getFormulaRQLManager().removeDomainID(this.getCastedInstance());
		return;
		case SUBTOTAL:	SummaRoot.current().getAccountHierarchyTotalLineRQLManager().removeDomainID(this.getCastedInstance());
		return;
		case TIME_SERIES: SummaRoot.current().getTimeSeriesRQLManager().removeDomainID((TimeSeriesRQLCapable) this.getCastedInstance());
		return;
		default:
			throw new IllegalStateException("snh: Unhandled calculated position type!");
		}
	}	
	
	default public void registerDomainID() {
		switch (this.getCastedInstance().getType()) {
		case FORMULA:	SummaRoot.current().getFormulaRQLManager().registerDomainID(this.getCastedInstance());
		return;
		case SUBTOTAL:	SummaRoot.current().getAccountHierarchyTotalLineRQLManager().registerDomainID(this.getCastedInstance());
		return;
		case TIME_SERIES: SummaRoot.current().getTimeSeriesRQLManager().registerDomainID((TimeSeriesRQLCapable) this.getCastedInstance());
		return;
		default:
			throw new IllegalStateException("snh: Unhandled calculated position type!");
		}
	}

	/**
	 * The parent resource is the manager itself, so the position's URI sits below the manager for
	 * its type.
	 */
	@Override
	default public Resource getParentResource() {
		switch (this.getCastedInstance().getType()) {
		case FORMULA:	return SummaRoot.current().getFormulaRQLManager();
		case SUBTOTAL:	return SummaRoot.current().getAccountHierarchyTotalLineRQLManager();
		case TIME_SERIES: return SummaRoot.current().getTimeSeriesRQLManager();
		default:
			throw new IllegalStateException("snh: Calculated position type not implemented as ressource!");
		}
	}

	/**
	 * The segment is the domain ID passed through the manager encoding, so it depends on an ID
	 * that was already created or registered.
	 */
	@Override
	default public URIPathSegment getPathSegment() {
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(this.getCastedInstance().getDomainID()));
	}
}
