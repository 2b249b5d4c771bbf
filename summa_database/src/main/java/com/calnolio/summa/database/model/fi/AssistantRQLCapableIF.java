/*
 * Gives implementers a default RQL path segment built from the domain ID of the ScriptProgramNode
 * returned by getCastedInstance, so such objects become addressable in RQL paths without their own
 * override.
 */
package com.calnolio.summa.database.model.fi;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.master_slave.rql.RQLMaster;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.summa.database.apps.ScriptProgramNode;

import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

/**
 * Interface to defined methods used to enable RQL read access to
 * <code>ScriptProgramNode</code>.
 *
 */
public interface AssistantRQLCapableIF extends RQLMaster, Castable<ScriptProgramNode>, DomainIdentifiable
{

	/*
	 * (non-Javadoc)
	 *
	 * @see com.calnolio.sarah.database.model.master_slave.rql.RQLMaster#
	 * getPathSegment()
	 */
	@Override
	public default URIPathSegment getPathSegment()
	{
		// The domain ID is run through AbstractDynamicRQLResourceManager.encode before wrapping,
		// so the segment holds the encoded form rather than the raw ID.
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getCastedInstance().getDomainID()));
	}

}
