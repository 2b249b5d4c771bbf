/*
 * Exposes one IMDB module as a read-only REST resource below the module manager. It copies the
 * module's alias, numeric id and schema identifier from the ModuleIMDBInformation once, at
 * construction. read then puts these captured values into the request and fills the row data.
 */
package com.calnolio.summa.database.model.imdb.rql;

import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.imdb.rql._message._IMDBModuleRQLCapable;

import ln.base_data.InvalidDataException;
import ln.base_data.num.Int32;
import ln.base_data.text.ID;
import ln.base_data.text.Identifier;
import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.imdb.ModuleIMDBInformation;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

public final class IMDBModuleRQLCapable implements Resource {
    private final Name alias;
    private final Int32 moduleId;
    private final Identifier schemaIdentifier;

    
    public IMDBModuleRQLCapable(ModuleIMDBInformation module) {
		alias = module.getModuleMetaInformation().getAlias();
		moduleId = module.getModuleID();
		schemaIdentifier = module.getSchemaMetaInformation().getSchema();
	}

    @Override
	public URIPathSegment getPathSegment() {
		// The path segment is the module id in decimal, so module 42 becomes "42".
		// IMDBModulesRQLManager.getChild parses this string back into an id.
		return URIPathSegment.valueOf(Long.toString(moduleId.intValue()));
	}

    @Override
	public Resource getParentResource() {
		return SummaRoot.current().getIMDBModulesRestManager();
	}

    @Override
	public boolean hasStructureWriteAccess() {
		// Every call throws, so nothing may ask this resource for structure write access.
		throw new IllegalStateException("snh: there are no write operations allowed for this resource: " + this.getClass());
	}

    @Read
	public void read(_IMDBModuleRQLCapable.Read request) throws ResourceException, InvalidDataException {
		request.setImdbSchemaID(ID.tryValueOf(schemaIdentifier.stringValue()));
		// Reuses the same decimal id string as the path segment.
		request.setId(ID.valueOf(String.valueOf(moduleId.intValue())));
		request.setAlias(alias);
		request.fillRowData();
	}
}
