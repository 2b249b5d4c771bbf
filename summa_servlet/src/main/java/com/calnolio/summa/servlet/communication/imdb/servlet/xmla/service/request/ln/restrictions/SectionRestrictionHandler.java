package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.summa.database.model.financial.ValueHolder;

/**
 * A {@link RestrictionHandler} that restricts objects to a given section OID.
 * 
 * @param <T>
 *            the type of the restricted objects
 */
public class SectionRestrictionHandler<T extends Identifiable> extends OidRestrictionHandler<T>
{

	/**
	 * Creates a new RestrictionHandler for LISA objects allowing only objects associated to the section with OID <code>sectionOID</code>
	 * 
	 * @param sectionOID
	 *            the oid of the section for which this RestrictionHandler should be allowed
	 */
	public SectionRestrictionHandler(long sectionOID)
	{
		super(sectionOID);
	}

	/**
	 * @return the OID of the section for which this restriction applies
	 */
	public long getSectionOID()
	{
		// The target OID is stored in the inherited field.
		return oid;
	}

	@Override
	public boolean isAllowed(Identifiable objectToAuthorize)
	{
		// ValueHolder is tested first, so an object that is also a Node is judged by its workspace
		// OID alone.
		if (objectToAuthorize instanceof ValueHolder)
		{
			return ((ValueHolder) objectToAuthorize).getWorkspaceOID() == oid;
		}
		else if (objectToAuthorize instanceof Node)
		{
			// For nodes the section is the owning tree, so the tree's object ID is compared.
			return ((Node) objectToAuthorize).getTree().getObjectID() == oid;
		}
		else
		{
			// Every other type is rejected, whatever its own object ID.
			return false;
		}
	}
}
