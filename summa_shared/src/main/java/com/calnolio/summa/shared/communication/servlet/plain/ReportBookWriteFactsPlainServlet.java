/*
 * Remote interface under servlet key 654 with one execute call, method key 184. It takes an RQL
 * compilation unit OID, four nullable text arguments and a boolean option, and returns nothing, so
 * failure surfaces only as ServerAccessException.
 */
package com.calnolio.summa.shared.communication.servlet.plain;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Execute;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import org.jetbrains.annotations.Nullable;

/**
 * 
 * Deletes and imports facts.
 *
 */
@Servlet(654)
public interface ReportBookWriteFactsPlainServlet extends PackagedResponseServlet {

	@MethodKey(184)
	@Execute
	void executeDeleteAndImportFacts(long rqlCompilationUnitOID,
			@Nullable String firstText, @Nullable String secondText, @Nullable String thirdText, @Nullable String fourthText, 
			boolean option)
			throws ServerAccessException;

}
