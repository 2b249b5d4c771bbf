/*
 * Maps any legacy permission element whose value attribute is TranslationAdministrationPermission
 * to the current translation administration permission of the holder with id idfid.
 */
package com.calnolio.summa.database.modelutil.legacy;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.sarah.server.model.xml.LegacyXMLUpdateHandler;
import com.calnolio.user.database.model.PermissionHolder;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class LegacyTranslationPermissionUpdater implements LegacyXMLUpdateHandler.Updater {

	@Override
	public boolean isMyElement(long idfid, LNElement permission) {
		String value 		= XMLUtil.getString(permission, "value");
		// Only the value attribute decides, so an element with this value is claimed whatever its
		// category or className.
		return value.equals("TranslationAdministrationPermission");
	}
	
	@Override
	public void run(long idfid, LNElement permission) {
		PermissionHolder holder = IdentifiableManager.current().getIdentifiableThrowRuntimeException(idfid);
		holder.addPermission(TranslationUtil.TRANSLATION_ADMINISTRATION_PERMISSION);
	}

}
