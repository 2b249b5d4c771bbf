package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.AuthenticationServlet;

import ln.base_data.i18n.UIText;

/**
 * Authentication beyond the login: this server logs users in by their password only (see
 * UserAuthentication, which refuses users of external authentication), so it has no external
 * authentication and issues no login tokens.
 */
public class AuthenticationServletImpl extends AbstractIMDBServlet implements AuthenticationServlet {

	@Override
	public boolean executeIsExternalAuthenticationPossible() {
		return false;
	}

	/** No token comes from this server, so none can be revoked here. */
	@Override
	public void executeRevokeToken(String token) throws ServerAccessException {
		throw new ServerAccessException(UIText.DE("Dieser Server stellt keine Anmelde-Tokens aus."));
	}
}
