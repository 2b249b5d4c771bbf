/*
 * Registers the consolidated-statement data-transfer servlet with the server communication
 * framework by returning a map from one servlet key to a factory for its implementation.
 */
package com.calnolio.summa.servlet.consolidated_statement._service;

import com.calnolio.sarah.server.communication.framework.internal.AccessCreator;
import com.calnolio.sarah.server.communication.framework.service.ServletsProviderService;
import com.calnolio.sarah.server.communication.framework.servlet.ServerServlet;
import com.calnolio.summa.servlet.consolidated_statement._datatransfer.DataTransferServletImpl;
import com.calnolio.summa.shared.consolidated_statement.DataTransferServlet;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ConsolidatedStatementServletsProviderService implements ServletsProviderService {

	@NotNull
	public Map<Integer, AccessCreator<ServerServlet>> getAccessCreators() {
		Map<Integer, AccessCreator<ServerServlet>> accessCreators = new HashMap<>();
		// The key comes from the shared DataTransferServlet interface, not from the implementation
		// class. The constructor reference builds a new DataTransferServletImpl each time the
		// creator is invoked.
		accessCreators.put(getServletKey(DataTransferServlet.class), DataTransferServletImpl::new);
		return accessCreators;
	}
}
