/*
 * Navigation point for an audit trail section, plus static helpers for checkpoint references. One
 * helper encodes a checkpoint ID into an internal URL under a fixed object ID, and another
 * recognizes such URLs by that ID. A reference string can go through convertReferenceToInternalURL
 * and then isCheckPointURL. A malformed reference yields null, which isCheckPointURL answers with
 * false.
 */
package com.calnolio.summa.shared;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;

import java.net.MalformedURLException;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public class AuditTrailNavigationPoint extends ObjectIDNavigationPoint
{
	public static final String CHECKPOINT_ID = "checkPointID";
	
	/**
	 * Fixed object ID that createCheckPointReference puts into a URL and isCheckPointURL tests
	 * for.
	 */
	private static final int CHECK_POINT_OBJECT_ID = -123456;
	private final long viewObjectID;
	

	public static String createCheckPointReference(String checkPointId)
	{
		InternalURL url = InternalURL.create(CHECK_POINT_OBJECT_ID);
		url.put(CHECKPOINT_ID, checkPointId);
		return url.toString();
	}

	/**
	 * Converts a reference to an {@link InternalURL}.
	 *
	 * @param reference the internal reference string.
	 * @return the URL. Null if something goes wrong.
	 */
	public static InternalURL convertReferenceToInternalURL(String reference)
	{
		try
		{
			return InternalURL.tryParseInternalReference(reference);
		} catch (MalformedURLException e)
		{
			return null;
		}
	}

	public static boolean isCheckPointURL(InternalURL url)
	{
		return url != null && url.getObjectID() == CHECK_POINT_OBJECT_ID;
	}

	public AuditTrailNavigationPoint(@NotNull NameData navigationName, long objectID, IdentifiableView view)
	{
		super("auditTrailSection_", navigationName, objectID);
		// Only the view's object ID is kept, and getTimeLevelOID returns it. The view must not be
		// null, since it is dereferenced here.
		this.viewObjectID = view.getObjectID();
	}

	public long getTimeLevelOID()
	{
		return viewObjectID;
	}
}
