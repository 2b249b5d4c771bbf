package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;

/**
 * A {@link RestrictionHandler} that restricts objects to a given legal entity OID.
 * 
 * @param <T>
 *            the type of the restricted objects
 */
public class LegalEntityRestrictionHandler<T extends Identifiable> extends OidRestrictionHandler<T>
{

	/**
	 * Creates a new RestrictionHandler for LISA objects allowing only objects associated to the legal entity with OID <code>legalEntityOID</code>
	 * 
	 * @param legalEntityOID
	 *            the oid of the legal entity for which this RestrictionHandler should be allowed
	 */
	public LegalEntityRestrictionHandler(long legalEntityOID)
	{
		super(legalEntityOID);

	}

	/**
	 * @return the OID of the legal entity for which this restriction applies
	 */
	public long getLegalEntityOID()
	{
		// The target OID is stored in the inherited field.
		return oid;
	}

	@Override
	public boolean isAllowed(Identifiable objectToAuthorize)
	{
		// Only business events can pass. Any other object is rejected, even if its own object ID
		// equals the OID, unlike the base handler.
		if (objectToAuthorize instanceof BusinessEvent)
		{
			// Compares the OID of the financial area of the event's journal, not the event's own
			// ID.
			return ((BusinessEvent) objectToAuthorize).getJournal().getFinancialArea().getObjectID() == oid;
		}
		else
		{
			return false;
		}
	}
}
