package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions;

/**
 * Interface for classes that can determine if an object is accessible based on some criteria.
 * 
 * @param <T>
 *            the type of the objects for which this will check accessibility
 */
public interface RestrictionHandler<T>
{
	/**
	 * Checks if <code>objectToAuthorize</code> is accessible in the context of this RestrictionHandler
	 * 
	 * @param objectToAuthorize
	 *            the object to authorize
	 * @return <code>true</code>, if the object may be used, <code>false</code> otherwise
	 */
	boolean isAllowed(T objectToAuthorize);
}
