/*
 * Singleton REST resource under the model root, at segment "PTP", that does the reverse lookup
 * from URI paths to object IDs. execute collects all requested paths, and lookupOids loads the
 * resource at each path. Each path is then written back with its OID in input order. RQL user
 * elements report the ID of their wrapped identifiable, and other identifiables report their own.
 * Anything else, or a path whose load throws ResourceException, gives OID.NIL.
 */
package com.calnolio.summa.database.model.rql;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.rql.converter._message._URIPathLookupRQLService;
import com.calnolio.summa.database.model.user.RQLUserElement;

import java.util.ArrayList;

import ln.base_data.identifier.OID;
import ln.base_data.text.URIPathSegment;
import ln.base_data.uri.URIPath;
import ln.base_util.IteratorUtil;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Execute;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;

public enum URIPathLookupRQLService implements Resource {
	INSTANCE;
	
	private final URIPathSegment pathSegment;
	
	private URIPathLookupRQLService(){
		pathSegment = URIPathSegment.valueOf("PTP");
	}
	
	@Override
	public Resource getParentResource() {
		return ModelRoot.current();
	}

	@Override
	public URIPathSegment getPathSegment() {
		return pathSegment;
	}
	
	@Execute
	public void execute(_URIPathLookupRQLService.ExecuteRequest request, _URIPathLookupRQLService.ExecuteResponse response) throws ResourceException {
		// The paths are buffered into a list so that index i lines up with the OID list built from
		// it.
		final ArrayList<URIPath> uriPaths = new ArrayList<URIPath>(IteratorUtil.buildList(request.getUriPathsIterator()));
		
		final ArrayList<OID> oids = lookupOids(uriPaths);
		
		final _URIPathLookupRQLService.ExecuteResponse.UriPathsWithOids uriPathsWithOids = response.getUriPathsWithOids();
		
		try {
			// lookupOids adds one OID per path. For example, paths [a, b] where b fails to load
			// give [id(a), NIL].
			for (int i = 0; i<oids.size(); i++) {
				uriPathsWithOids.setOid(oids.get(i));
				uriPathsWithOids.setUriPath(uriPaths.get(i));
				uriPathsWithOids.write();
			}
		} catch (ResourceException e) {
			// asResourceException returns its argument unchanged, so this rethrows the same
			// exception.
			throw asResourceException(e);
		}
	}

	private ArrayList<OID> lookupOids(ArrayList<URIPath> uriPaths) {
		final ArrayList<OID> oids = new ArrayList<OID>();
		for(URIPath uriPath: uriPaths){
			try {
				// A result that is neither an RQL user element nor an Identifiable, including
				// null, falls through to OID.NIL.
				final Resource resource = ResourceUtil.tryLoadResource(Resource.class, uriPath);
				try {
					if (resource instanceof RQLUserElement) {
						// User elements are checked first because their OID comes from the wrapped
						// identifiable, not from the wrapper itself.
						oids.add(OID.valueOf((((RQLUserElement) resource).getIdentifiable()).getObjectID()));
					} else {
						try {
							if (resource instanceof Identifiable) {
								oids.add(OID.valueOf(((Identifiable)resource).getObjectID()));
							} else {
								oids.add(OID.NIL);
							}
						} catch (ResourceException e) {
							throw asResourceException(e);
						}
					}
				} catch (ResourceException e) {
					throw asResourceException(e);
				}
			} catch (ResourceException e) {
				// Every ResourceException, whether from loading or from the inner rethrows, lands
				// here. A failing path therefore gets NIL instead of aborting the whole request.
				oids.add(OID.NIL);
			}
		}
		return oids;
	}
	
	private static ResourceException asResourceException(final ResourceException exception){
		return exception;
	}
}
