package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;

/**
 * A {@link RestrictionHandler} that restricts objects to a given time level OID.
 * 
 * @param <T>
 *            the type of the restricted objects
 */
public class TimeLevelRestrictionHandler<T extends Identifiable> extends OidRestrictionHandler<T>
{

	/**
	 * Creates a new RestrictionHandler for LISA objects allowing only objects associated to the time level with OID <code>timeLevelOID</code>
	 * 
	 * @param timeLevelOID
	 *            the oid of the time level for which this RestrictionHandler should be allowed
	 */
	public TimeLevelRestrictionHandler(long timeLevelOID)
	{
		super(timeLevelOID);
	}

	/**
	 * @return the OID of the time level for which this restriction applies
	 */
	public long getTimeLevelOID()
	{
		// The target OID is stored in the inherited field.
		return oid;
	}

	@Override
	public boolean isAllowed(Identifiable objectToAuthorize)
	{
		// Only business events can pass. Every other type is rejected, even when its own ID
		// matches.
		if (objectToAuthorize instanceof BusinessEvent)
		{
			// Compares the OID of the time level of the event's journal.
			return ((BusinessEvent) objectToAuthorize).getJournal().getTimeLevel().getObjectID() == oid;
		}
		else
		{
			return false;
		}
	}
}
