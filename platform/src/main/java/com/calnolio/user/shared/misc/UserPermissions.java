/*
 * Declares the user permissions as constants, each made by Permission.createPermission under a
 * category name, and a nested class that holds the login permissions. The login permissions are
 * paired with German interface texts in an insertion-ordered map that a static initializer fills,
 * so TEXTS yields its four entries in the order they are put.
 */
package com.calnolio.user.shared.misc;

import java.util.LinkedHashMap;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;

/**
 * The permissions about users: how they may log in and what of their own data they may change.
 */
public final class UserPermissions {

	/**
	 * The category of the two top-level permissions; LoginPermissions declares its own CATEGORY,
	 * which shadows this one inside the nested class.
	 */
	private static final String CATEGORY = "UserPermissions";

	public static final Permission EditAuthenticationOptions = Permission.createPermission(true, "EditAuthenticationOptions",
		CATEGORY);
	public static final Permission EditEmailPermission = Permission.createPermission(true, "EditEmail", CATEGORY);

	private UserPermissions() {
	}

	/** The clients a user may log in with. */
	public static final class LoginPermissions {

		private static final String CATEGORY = "LoginPermissions";

		/**
		 * Each login permission is created under the nested "LoginPermissions" category rather
		 * than "UserPermissions", so the two groups come back separately when permissions are
		 * listed by category.
		 */
		public static final Permission LoginRichClientPermission = Permission.createPermission(true, "LoginRichClient",
			CATEGORY);
		public static final Permission LoginAlternativeClientPermission = Permission.createPermission(true,
			"LoginAlternativeClient", CATEGORY);
		public static final Permission LoginRESTClientPermission = Permission.createPermission(true, "LoginRESTClient",
			CATEGORY);
		public static final Permission LoginWebServiceCalnoLioWebClientPermission = Permission.createPermission(true,
			"LoginWebClient", CATEGORY);

		public static final UIText LOGIN_RICH_CLIENT_TEXT = UIText.DE("Anmeldung am Client");
		public static final UIText LOGIN_ALTERNATIVE_CLIENT_TEXT = UIText.DE("Anmeldung am alternativen Client");
		public static final UIText LOGIN_REST_TEXT = UIText.DE("Anmeldung über die REST-Schnittstelle");
		public static final UIText LOGIN_WEB_SERVICE_CALNOLIO_WEB_CLIENT_TEXT = UIText.DE("Anmeldung am Web-Client");

		/** The login permissions with their texts, in the order the tab Zugriff shows them. */
		public static final Map<Permission, UIText> TEXTS = new LinkedHashMap<>();

		static {
			// The entries keep the order of these puts, so moving a line reorders TEXTS; the text
			// fields and TEXTS are declared above this block, and static initializers run in
			// textual order, so none of them is null here.
			TEXTS.put(LoginRichClientPermission, LOGIN_RICH_CLIENT_TEXT);
			TEXTS.put(LoginAlternativeClientPermission, LOGIN_ALTERNATIVE_CLIENT_TEXT);
			TEXTS.put(LoginRESTClientPermission, LOGIN_REST_TEXT);
			TEXTS.put(LoginWebServiceCalnoLioWebClientPermission, LOGIN_WEB_SERVICE_CALNOLIO_WEB_CLIENT_TEXT);
		}

		private LoginPermissions() {
		}
	}
}
