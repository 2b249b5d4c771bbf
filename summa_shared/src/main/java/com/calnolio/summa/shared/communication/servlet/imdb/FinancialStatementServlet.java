/*
 * Declares the creation of financial statements under @Servlet(655). Calls either copy an existing
 * statement within a consolidation pool over a month range, or create a new statement node for a
 * legal entity or a consolidation pool.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.sarah.shared.container.AppCopyContainer;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("UnusedDeclaration")
@Servlet(655)
public interface FinancialStatementServlet extends PackagedResponseServlet {
    @Create
    @MethodKey(189)
    @Nullable
    AppCopyContainer createFinancialStatementCopy(long consolPoolOid, long toCopyOid, Name name, @NotNull MonthRange monthRange) throws
            ServerAccessException;

    @Create
    @MethodKey(1778)
    void createSmartAccountingFinancialStatementNode(long legalEntityOid, @Nullable MonthRange monthRange, Name financialStatementName) throws ServerAccessException;

    @Create
    @MethodKey(1780)
    void createConsolidatedFinancialStatementNode(long consolidationPoolNodeOID, @Nullable MonthRange monthRange, Name financialStatementName) throws ServerAccessException;
}
