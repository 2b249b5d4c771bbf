/*
 * Singleton REST resource under the model root, at path segment "KTP", that maps object IDs to
 * resource URI paths. execute reads all requested OIDs and resolves each one to a path in
 * lookupUriPaths. It then writes one OID/path pair per input, in input order. User elements are
 * wrapped as RQL user elements to get their path. Other identifiables count only if they are
 * themselves an active resource. An OID that cannot be resolved gives URIPath.NIL instead of
 * failing the request.
 */
package com.calnolio.summa.database.model.rql;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.rql.converter._message._OIDLookupRQLService;
import com.calnolio.summa.database.model.user.RQLUserElement;
import com.calnolio.user.database.model.UserElement;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.identifier.OID;
import ln.base_data.text.URIPathSegment;
import ln.base_data.uri.URIPath;
import ln.base_util.IteratorUtil;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Execute;
import calnolio.api.rest.exceptions.ResourceException;

public enum OIDLookupRQLService implements Resource {
	INSTANCE;
	
	private final URIPathSegment pathSegment;

	private OIDLookupRQLService(){
		pathSegment = URIPathSegment.valueOf("KTP");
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
	public void execute(_OIDLookupRQLService.ExecuteRequest request, _OIDLookupRQLService.ExecuteResponse response) throws ResourceException {
		// The whole iterator is buffered first so the OIDs can be walked twice, once to look them
		// up and once to write them, with index i valid in both lists.
		final List<OID> oids= new LinkedList<OID>(IteratorUtil.buildList(request.getOidsIterator()));

		final List<URIPath> uriPaths = lookupUriPaths(oids);

		final _OIDLookupRQLService.ExecuteResponse.OidsWithUriPaths oidsWithUriPaths = response.getOidsWithUriPaths();

		try {
			// lookupUriPaths adds exactly one entry per OID, so uriPaths.get(i) belongs to
			// oids.get(i). For example, three OIDs where the second is unknown give [path, NIL,
			// path].
			for (int i = 0; i<oids.size(); i++) {
				oidsWithUriPaths.setOid(oids.get(i));
				oidsWithUriPaths.setUriPath(uriPaths.get(i));
				// The same holder is filled and written once for each pair.
				oidsWithUriPaths.write();
			}
		} catch (ResourceException e) {
			throw e;
		}
	}

	private LinkedList<URIPath> lookupUriPaths(final List<OID> oids) {
		final List<URIPath> uriPaths = new LinkedList<URIPath>();
		for(final OID oid: oids){
			try {
				final Identifiable identifiable = IdentifiableManager.current().getIdentifiable(oid);
				final Resource resource;
				if (identifiable instanceof UserElement) {
					resource = RQLUserElement.createRQLUserElement((UserElement) identifiable);
				} else {
					resource = resolveResource(identifiable);
				}
				// A null resource maps to NIL. resolveResource returns null, for example, for an
				// identifiable that is not an active resource.
				if (resource == null) {
					uriPaths.add(URIPath.NIL);
				} else {
					uriPaths.add(resource.getPath());
				}
			} catch (IdentifiableNotFoundException e) {
				// An OID with no identifiable also gets NIL, which keeps the result aligned with
				// the input list.
				uriPaths.add(URIPath.NIL);
			}
		}
		// The list is created as a LinkedList, so this cast matches the declared return type.
		return (LinkedList<URIPath>)uriPaths;
	}

	private Resource resolveResource(Identifiable identifiable) {
		// Both conditions must hold: the object implements Resource and isResource() returns true.
		// Otherwise the result is null.
		if (identifiable instanceof Resource && ((Resource)identifiable).isResource()) {
			return (Resource) identifiable;
		} else {
			return null;
		}
	}
	}
