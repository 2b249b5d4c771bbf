/*
 * Gives each time level element a REST path segment made from its encoded domain ID, with the
 * current SummaRoot as its default parent. The folder type overrides the parent with its folder
 * manager.
 */
package com.calnolio.summa.database.model.datalevel.rql;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.TimeLevelElement;

import ln.base_data.text.URIPathSegment;

import calnolio.api.rest.Resource;

public interface TimeLevelElementRQLCapable extends TimeLevelElement, RQLHierarchyElement, DomainIdentifiable {
	public default URIPathSegment getPathSegment() {
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getDomainID()));
	}

	@Override
	public default Resource getParentResource() {
		return SummaRoot.current();
	}
}
