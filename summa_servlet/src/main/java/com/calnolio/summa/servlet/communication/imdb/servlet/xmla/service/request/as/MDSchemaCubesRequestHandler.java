/*
 * Answers MDSCHEMA_CUBES by writing one row per cube, each built by wrapping a Cube in XMLACube
 * and asking it for its row element. Of the five declared restrictions, only CUBE_NAME changes the
 * result. Without it, every cube of the requested catalog is listed; with it, only the named cube
 * is listed, except for the two subset names, which yield no rows. The catalog name passed in is
 * also handed to each row element.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as;

import com.calnolio.lisa.olap.xmla.Restriction;
import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCache;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.XMLAService;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.XMLACube;

import java.util.Arrays;
import java.util.List;

import ln.modeling.cube.Catalog;
import ln.modeling.cube.Cube;
import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

public class MDSchemaCubesRequestHandler extends AbstractDiscoverRequestHandler {

	@Override
	public String getSchemaRowsetName() {
		return "MDSCHEMA_CUBES";
	}

	@Override
	public String getUUID() {
		return "C8B522D8-5CF3-11CE-ADE5-00AA0044773D";
	}

	@Override
	public String getDescription() {
		return "Describes the structure of cubes within a database.";
	}

	@Override
	public List<Restriction> getRestrictions() {
		// Five restrictions give a RestrictionsMask of 2^5 - 1 = 31 in DISCOVER_SCHEMA_ROWSETS.
		return Arrays.asList(
				new Restriction("CATALOG_NAME", "xsd:string"),
				new Restriction("SCHEMA_NAME", "xsd:string"),
				new Restriction("CUBE_NAME", "xsd:string"),
				new Restriction("CUBE_SOURCE", "xsd:unsignedShort"),
				new Restriction("BASE_CUBE_NAME", "xsd:string"));
	}

	@Override
	protected List<Column> getColumns() {
		// Eighteen columns, declared in the order the rowset schema lists them.
		return Arrays.asList(
				new Column("CATALOG_NAME", "xsd:string", true),
				new Column("SCHEMA_NAME", "xsd:string", true),
				new Column("CUBE_NAME", "xsd:string"),
				new Column("CUBE_TYPE", "xsd:string"),
				new Column("CUBE_GUID", "uuid", true),
				new Column("CREATED_ON", "xsd:dateTime", true),
				new Column("LAST_SCHEMA_UPDATE", "xsd:dateTime", true),
				new Column("SCHEMA_UPDATED_BY", "xsd:string", true),
				new Column("LAST_DATA_UPDATE", "xsd:dateTime", true),
				new Column("DATA_UPDATED_BY", "xsd:string", true),
				new Column("DESCRIPTION", "xsd:string", true),
				new Column("IS_DRILLTHROUGH_ENABLED", "xsd:boolean"),
				new Column("IS_LINKABLE", "xsd:boolean"),
				new Column("IS_WRITE_ENABLED", "xsd:boolean"),
				new Column("IS_SQL_ENABLED", "xsd:boolean"),
				new Column("CUBE_CAPTION", "xsd:string"),
				new Column("BASE_CUBE_NAME", "xsd:string", true),
				new Column("CUBE_SOURCE", "xsd:unsignedShort", true));
	}

	@Override
	protected void doFillData(LNElement data, XMLADiscoverRequest req, LNOLAPCache cache, @Nullable String catalogName)
			throws LNXMLAException {

		Catalog catalog;

		/* no restriction -> return information about all cubes */
		if (!req.getRestrictions().containsKey("CUBE_NAME")) {

			// The catalog is looked up in the cache by the request's catalog name; an unknown name
			// ends the request with an info exception instead of an empty rowset.
			catalog = cache.getCatalog(catalogName);

			if (catalog == null) {
				throw new LNXMLAInfoException("catalog " + catalogName + " not found!", (byte) 4, "0xE000000D");
			}

			// Cubes are listed in the order the catalog returns them, and an empty catalog gives
			// an empty rowset.
			for (Cube cube : (List<Cube>) (List) catalog.getCubes()) {
				XMLACube xcube = new XMLACube(cube);
				data.addChild(xcube.getRowElement(xcube, catalogName));
			}

		} else {

			// The CUBE_NAME restriction value, read as a String.
			String cubeName = (String) req.getRestrictions().get("CUBE_NAME");

			/* special subset cubes -> omit in output */
			if (cubeName.equals("#_SUBSET_GLOBAL")) {
				return;
			} else if (cubeName.equals("#_SUBSET_LOCAL")) {
				return;
			}

			/* specific cube -> find it */
			XMLACube cube = XMLAService.getCube(cubeName, catalogName, cache);
			data.addChild(cube.getRowElement(cube, catalogName));
		}
	}
}
