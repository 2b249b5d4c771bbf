package com.calnolio.sarah.servlet.communication.service;

import com.calnolio.sarah.server.communication.framework.internal.AccessCreator;
import com.calnolio.sarah.server.communication.framework.service.ServletsProviderService;
import com.calnolio.sarah.server.communication.framework.servlet.ServerServlet;
import com.calnolio.sarah.servlet.communication.imdb.servlet.AuthenticationServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.LockServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.SessionServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.TreeServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.UserServletImpl;
import com.calnolio.sarah.shared.communication.servlet.imdb.AuthenticationServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.LockServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.SessionServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The server side of the platform's own servlet interfaces, keyed by their servlet keys.
 */
public class SarahServletsProviderService implements ServletsProviderService {

	@NotNull
	@Override
	public Map<Integer, AccessCreator<ServerServlet>> getAccessCreators() {
		Map<Integer, AccessCreator<ServerServlet>> accessCreators = new HashMap<>();
		accessCreators.put(getServletKey(SessionServlet.class), SessionServletImpl::new);
		accessCreators.put(getServletKey(LockServlet.class), LockServletImpl::new);
		accessCreators.put(getServletKey(AuthenticationServlet.class), AuthenticationServletImpl::new);
		accessCreators.put(getServletKey(UserServlet.class), UserServletImpl::new);
		accessCreators.put(getServletKey(TreeServlet.class), TreeServletImpl::new);
		return accessCreators;
	}
}
