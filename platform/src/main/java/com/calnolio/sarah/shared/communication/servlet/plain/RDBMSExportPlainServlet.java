package com.calnolio.sarah.shared.communication.servlet.plain;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteReading;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Access of the server to relational databases that values are exported into.
 */
@Servlet(4030)
public interface RDBMSExportPlainServlet {

	/** Whether the server can connect to the database with the driver class, URL and credentials. */
	@ExecuteReading @MethodKey(40301)
	boolean executeIsConnectionPresent(@NotNull String driver, @NotNull String url, @Nullable String user, @Nullable String password)
			throws ServerAccessException;
}
