/*
 * Resolves an object id to the URI path of its REST resource: the object is fetched through the
 * current identifiable manager, a resource finder looks up its resource, and URIPath.NIL is
 * returned when none is found.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.rql;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.summa.database.model.datalevel.rql.ResourceFinder;
import com.calnolio.summa.shared.communication.servlet.imdb.RQLServlet;

import ln.base_data.uri.URIPath;

import calnolio.api.rest.Resource;

import org.jetbrains.annotations.NotNull;

/**
 * see {@link RQLServlet}
 */
public class RQLServletImpl extends AbstractIMDBServlet implements RQLServlet {

    @NotNull
    public URIPath readURIPathForOID(long oid) {
        Resource resource = ResourceFinder.findResource(IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid));
        if (resource == null) {
            // Returning NIL rather than null keeps the @NotNull contract on the result.
            return URIPath.NIL;
        } else {
            return resource.getPath();
        }
    }
}
