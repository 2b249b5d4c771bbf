/*
 * Declares the remote contract for financial view configurations: it updates one configuration,
 * creates one and answers a yes/no query about a view. Each method has its own numeric method key
 * under the interface's servlet key. Every method can fail with ServerAccessException.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;

@Servlet(1534)
public interface FinancialViewServlet extends PackagedResponseServlet {

	/**
	 * The first argument is a ledger account oid. The other two methods take a financial view oid
	 * instead.
	 */
	@Update
	@MethodKey(1535)
	void updateByContainer(long ledgerAccountOid, FinancialViewConfig config) throws ServerAccessException;

	@Create
	@MethodKey(1549)
	void createFinancialViewConfig(long financialViewOid, FinancialViewConfig config) throws ServerAccessException;

	@Read
	@MethodKey(1860)
	boolean readIsPublic(long financialViewOid) throws ServerAccessException;
}
