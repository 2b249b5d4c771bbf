package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * Servlet to process requests from rql
 * 
 */
@Servlet(797)
public interface RQLServlet extends PackagedResponseServlet {

    /**
     * Reads the URIPath for a given OID
     * 
     * @param oid
     * @throws ServerAccessException
     */
    @Read
    @MethodKey(798)
    @NotNull
    URIPath readURIPathForOID(long oid) throws ServerAccessException;
}
