package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions;

import com.calnolio.identifiable.database.model.Identifiable;

import ln.base_util.Util;

/**
 * A factory that returns {@link RestrictionHandler}s for restriction names.
 * 
 */
public class IdentifiableRestrictionHandlerFactory
{
	/**
	 * Returns a {@link RestrictionHandler} for the restriction
	 * 
	 * @param restriction
	 *            the name of the restriction
	 * @param parameterValue
	 *            the string based representation of the parameter for which to use this restriction
	 * @return a {@link RestrictionHandler} for the restriction
	 */
	public static <T extends Identifiable> RestrictionHandler<T> getRestrictionHandler(String restriction, String parameterValue)
	{
		// Names are matched exactly and case-sensitively. Every name except NAME needs a numeric
		// parameter: Long.valueOf throws NumberFormatException for text such as "abc" or a null
		// value.
		if (Util.equals("OID", restriction))
		{
			return new OidRestrictionHandler<T>(Long.valueOf(parameterValue));
		}
		else if (Util.equals("NAME", restriction))
		{
			// The parameter is passed on unchanged as the name to match.
			return new NameRestrictionHandler<T>((parameterValue));
		}
		else if (Util.equals("SECTION_OID", restriction))
		{
			return new SectionRestrictionHandler<T>(Long.valueOf(parameterValue));
		}
		else if (Util.equals("TIME_LEVEL_OID", restriction))
		{
			return new TimeLevelRestrictionHandler<T>(Long.valueOf(parameterValue));
		}
		else if (Util.equals("LEGAL_ENTITY_OID", restriction))
		{
			return new LegalEntityRestrictionHandler<T>(Long.valueOf(parameterValue));
		}
		else
		{
			// Any other name, including a lowercase spelling such as "oid", is rejected here
			// rather than falling back to a default handler.
			throw new IllegalArgumentException("no restriction handler for restriction '" + restriction + "' found!");
		}
	}
}
