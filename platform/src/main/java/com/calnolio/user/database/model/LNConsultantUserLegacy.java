package com.calnolio.user.database.model;

import com.calnolio.identifiable.database.model.IdentifiableManager;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Old files may refer to the consultant user that older versions kept apart from the users of
 * the model; it was not exported with them, so references to it are to be skipped on import.
 */
public final class LNConsultantUserLegacy {

	private LNConsultantUserLegacy() {
	}

	/** Whether the user object id in the attribute names no user of the model. */
	public static boolean isLNConsultantUser(LNElement element, String userOIDAttribute) {
		long userOID = XMLUtil.getLong(element, userOIDAttribute);
		return !(IdentifiableManager.current().getIdentifiableOptional(userOID).orElse(null) instanceof User);
	}
}
