/*
 * Exposes a financial position model element as a REST resource keyed by its domain ID. Its path
 * segment is the encoded domain ID, a REST delete calls kill, and isFolder picks the parent
 * resource from the current SummaRoot.
 */
package com.calnolio.summa.database.model.financial.rql;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.RQLFinancialPositionModelElement;
import com.calnolio.summa.database.model.financial.rql.position.PositionSaldoSwitchInformationRQLCapable;

import ln.base_data.text.URIPathSegment;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;

public interface RQLFinancialPosition extends RQLFinancialPositionModelElement, DomainIdentifiable {

	default URIPathSegment getPathSegment() {
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getDomainID()));
	}

	@Delete
	default void deleteResource() {
		kill();
	}

	PositionSaldoSwitchInformationRQLCapable getPositionSaldoSwitchRestInformation();

	/**
	 * Folders belong under the account hierarchy folder manager and all other positions under the
	 * position manager, so isFolder must be right before this is called.
	 */
	default Resource getParentResource() {
		if (isFolder()) {
			return SummaRoot.current().getAccountHierarchyFolderRestManager();
		} else {
			return SummaRoot.current().getPositionRestManager();
		}
	}

	boolean isFolder();
}
