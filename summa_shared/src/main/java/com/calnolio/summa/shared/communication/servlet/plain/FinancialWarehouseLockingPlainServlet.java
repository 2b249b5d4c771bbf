/*
 * Remote interface under servlet key 458 for acquiring and releasing locks by name.
 * executeAcquireLock returns a UUID, and executeReleaseLock takes a lock name together with a
 * UUID, the same type acquire hands back. Every parameter of both calls is annotated as nullable.
 */
package com.calnolio.summa.shared.communication.servlet.plain;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Execute;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import ln.base_data.other.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Servlet for acquiring and releasing named locks.
 *
 */
@Servlet(458)
public interface FinancialWarehouseLockingPlainServlet extends PackagedResponseServlet {

	@Execute
	@MethodKey(461)
	UUID executeAcquireLock(@Nullable String lockName) throws ServerAccessException;

	
	@Execute
	@MethodKey(462)
	void executeReleaseLock(@Nullable String lockName, @Nullable UUID uuid) throws ServerAccessException;
}
