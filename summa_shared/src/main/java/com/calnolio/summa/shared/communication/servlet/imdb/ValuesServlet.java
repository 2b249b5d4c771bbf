/*
 * Declares the remote read interface for account values, registered under servlet key 545 with a
 * numeric method key on each call. Two overloads of readValues coexist. One takes account value
 * keys and returns a GetValuesResult. The other is exposed as a public POST API and maps a
 * ValueRequest to a list of ValueResponse entries. All four methods are marked as reads and may
 * fail with ServerAccessException.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.http.HttpMethod;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.PublicAPI;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.GetValuesResult;
import com.calnolio.summa.shared.IsEmptyRequest;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.ValueRequest;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.ValueResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

@Servlet(ValuesServlet.SERVLET_KEY)
public interface ValuesServlet extends PackagedResponseServlet {

    int SERVLET_KEY = 545;

    @Read
    @MethodKey(546)
    @NotNull List<Boolean> readIsEmptyRow(List<IsEmptyRequest> isEmptyRequests)
        throws ServerAccessException;

    @Read
    @MethodKey(547)
    @NotNull GetValuesResult readValues(List<AccountValueKey> accountValueKeys)
        throws ServerAccessException;
    
    int READ_POSTING_INFOS = 2818;

    @PublicAPI(method = HttpMethod.POST, minVersion = 1)
    @Read
    @MethodKey(READ_POSTING_INFOS)
    List<ValueResponse> readValues(@NotNull ValueRequest accountValueRequest) 
            throws ServerAccessException;

    @Read
    @MethodKey(548)
    @NotNull Map<Long, Set<Long>> readAccountToBookedConsolidationUnitsMap(Set<Long> accountOIDS,long facts)
        throws ServerAccessException;
    
}
