package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions;

import com.calnolio.identifiable.database.model.Identifiable;

/**
 * A {@link RestrictionHandler} that restricts objects to a given OID.
 * 
 * @param <T>
 *            the type of the restricted objects
 */
class OidRestrictionHandler<T extends Identifiable> implements RestrictionHandler<T>
{
	/**
	 * Subclasses reuse this field as the OID of the related entity they compare against.
	 */
	protected final long oid;

	/**
	 * Creates a new RestrictionHandler for LISA objects allowing only objects that have the given <code>oid</code>
	 * 
	 * @param oid
	 *            the oid of the objects for which this RestrictionHandler should be allowed
	 */
	OidRestrictionHandler(long oid)
	{
		this.oid = oid;
	}

	@Override
	public boolean isAllowed(Identifiable objectToAuthorize)
	{
		// The base rule compares the object's own ID.
		return objectToAuthorize.getObjectID() == oid;
	}
}
