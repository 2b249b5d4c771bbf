package com.calnolio.summa.database.modelutil.legacy;

import com.calnolio.sarah.server.model.xml.LegacyXMLUpdateHandler;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Used in the legacy detection for all permissions that are no longer existing
 * but should not be mapped to a successor permission (see e.g. PersistentPackageTranslationPermission).
 */
public class ObsoletePermissionSkipper implements LegacyXMLUpdateHandler.Updater {
	@Override
	public boolean isMyElement(long idfid, LNElement permission) {
		String className = XMLUtil.getString(permission, "className");
		// Full class names are compared exactly, so a class stored under another package name does
		// not match.
		return className.equals("com.calnolio.summa.server.model.taxonomy.InstanceDocumentCollectionAccessPermission") ||
			   className.equals("com.calnolio.adam.server.model.translation.PersistentPackageTranslationPermission");
	}

	/**
	 * Claiming these elements with an empty run means no successor permission is added for them.
	 */
	@Override
	public void run(long idfid, LNElement permission) {
		// nothing to do
	}
}
