package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions;

import com.calnolio.identifiable.database.model.Identifiable;

import ln.base_util.Util;

/**
 * A {@link RestrictionHandler} that restricts objects to a given name.
 * 
 * @param <T>
 *            the type of the restricted objects
 */
class NameRestrictionHandler<T extends Identifiable> implements RestrictionHandler<T>
{
	/**
	 * Holds the name exactly as the factory received it.
	 */
	private final String name;

	/**
	 * Creates a new RestrictionHandler for LISA objects allowing only objects that have the given <code>name</code>
	 * 
	 * @param name
	 *            the name of the objects for which this RestrictionHandler should be allowed
	 */
	NameRestrictionHandler(String name)
	{
		this.name = name;
	}

	@Override
	public boolean isAllowed(Identifiable objectToAuthorize)
	{
		// The object's name, taken as a string, must equal the stored name. No trimming or case
		// folding is done.
		return Util.equals(objectToAuthorize.getNameAsString(), name);
	}

}
