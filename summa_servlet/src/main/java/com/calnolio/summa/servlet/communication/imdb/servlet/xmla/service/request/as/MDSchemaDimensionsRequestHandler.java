/*
 * Answers the MDSCHEMA_DIMENSIONS discover request by adding one row element per matching
 * dimension to the given schema element. getRestrictions and getColumns declare the accepted
 * filters and the row layout, and doFillData writes the rows. It walks the hierarchies of either
 * the one CUBE_NAME cube or every cube in the catalog, and lets each hierarchy's dimension render
 * itself as a row. DIMENSION_UNIQUE_NAME is used as the filter when present, otherwise
 * DIMENSION_NAME. SCHEMA_NAME, CUBE_SOURCE and DIMENSION_VISIBILITY are declared but not read in
 * doFillData.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as;

import com.calnolio.lisa.olap.xmla.Restriction;
import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCache;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.XMLAService;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.XMLACube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLADimension;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import ln.base_util.Util;
import ln.modeling.cube.Catalog;
import ln.modeling.cube.Cube;
import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

public class MDSchemaDimensionsRequestHandler extends AbstractDiscoverRequestHandler {

	@Override
	public String getSchemaRowsetName() {
		return "MDSCHEMA_DIMENSIONS";
	}

	@Override
	public String getUUID() {
		return "C8B522D9-5CF3-11CE-ADE5-00AA0044773D";
	}

	@Override
	public String getDescription() {
		return "Describes the shared and private dimensions within a database.";
	}

	@Override
	public List<Restriction> getRestrictions() {
		return Arrays.asList(
			new Restriction("CATALOG_NAME", "xsd:string"),
			new Restriction("SCHEMA_NAME", "xsd:string"),
			new Restriction("CUBE_NAME", "xsd:string"),
			new Restriction("DIMENSION_NAME", "xsd:string"),
			new Restriction("DIMENSION_UNIQUE_NAME", "xsd:string"),
			new Restriction("CUBE_SOURCE", "xsd:unsignedShort"),
			new Restriction("DIMENSION_VISIBILITY", "xsd:unsignedShort")
		);
	}

	@Override
	protected List<Column> getColumns() {
		return Arrays.asList(
			new Column("CATALOG_NAME", "xsd:string", true),
			new Column("SCHEMA_NAME", "xsd:string", true),
			new Column("CUBE_NAME", "xsd:string"),
			new Column("DIMENSION_NAME", "xsd:string"),
			new Column("DIMENSION_UNIQUE_NAME", "xsd:string", true),
			new Column("DIMENSION_GUID", "uuid", true),
			new Column("DIMENSION_CAPTION", "xsd:string", true),
			new Column("DIMENSION_ORDINAL", "xsd:unsignedInt"),
			new Column("DIMENSION_TYPE", "xsd:short"),
			new Column("DIMENSION_CARDINALITY", "xsd:unsignedInt"),
			new Column("DEFAULT_HIERARCHY", "xsd:string"),
			new Column("DESCRIPTION", "xsd:string", true),
			new Column("IS_VIRTUAL", "xsd:boolean", true),
			new Column("IS_READWRITE", "xsd:boolean", true),
			new Column("DIMENSION_UNIQUE_SETTINGS", "xsd:int", true),
			new Column("DIMENSION_MASTER_UNIQUE_NAME", "xsd:string", true),
			new Column("DIMENSION_IS_VISIBLE", "xsd:boolean", true)
		);
	}

	@Override
	protected void doFillData(final LNElement schemaElement, final XMLADiscoverRequest xmlaRequest, final LNOLAPCache database, @Nullable final String catalogName) throws LNXMLAException {
		final Map<String, String> restrictions = xmlaRequest.getRestrictions();
		if (!restrictions.containsKey("CUBE_NAME")) {
			// no cube given: list dimensions of all cubes in the catalog
			final Catalog catalog = database.getCatalog(catalogName);
			// Only this branch checks the catalog itself; an unknown catalog ends the request with
			// an LNXMLAInfoException whose message carries the requested name.
			if (catalog == null) {
				throw new LNXMLAInfoException("catalog '" + catalogName + "' not found!", (byte) 4, "0xE000000D");
			}

			Collection<Cube> cubes = catalog.getCubes();

			String dimensionUniqueName = null;
			if (restrictions.containsKey("DIMENSION_UNIQUE_NAME")) {
				dimensionUniqueName = restrictions.get("DIMENSION_UNIQUE_NAME");
			}
			
			for (final Cube cube : cubes) {
				final XMLACube xmlaCube = new XMLACube(cube);

				// A unique name gives at most one row per cube, because the loop breaks at the
				// first hierarchy whose dimension matches; three cubes that all hold that
				// dimension give three rows.
				if (dimensionUniqueName != null) {
					for (XMLAHierarchy hierarchy : xmlaCube.getHierarchies()) {
						if (Util.equals(dimensionUniqueName, hierarchy.getDimension().getUniqueName())) {
							schemaElement.addChild(hierarchy.getDimension().getRowElement(xmlaCube, catalogName));
							break;
						}
					}
				} else {
					// A null DIMENSION_NAME lets every hierarchy through. Rows are added per
					// hierarchy, so a dimension reached through two hierarchies is written twice.
					final String dimensionName = restrictions.get("DIMENSION_NAME");
					for (final XMLAHierarchy hierarchy : xmlaCube.getHierarchies()) {

						if (dimensionName != null && !Util.equals(dimensionName, hierarchy.getDimension().getName())) {
							continue;
						}
						schemaElement.addChild(hierarchy.getDimension().getRowElement(xmlaCube, catalogName));
					}
				}
			}
		} else {
			// Here the catalog lookup and any not-found handling are left to XMLAService.getCube
			// rather than done in this method.
			final XMLACube cube = XMLAService.getCube(restrictions.get("CUBE_NAME"), catalogName, database);

			if (restrictions.containsKey("DIMENSION_UNIQUE_NAME")) {
				String dimensionUniqueName = restrictions.get("DIMENSION_UNIQUE_NAME");
				for (final XMLAHierarchy hierarchy : cube.getHierarchies()) {
					final XMLADimension dimension = hierarchy.getDimension();
					// The match stops at the first hit, so the named cube yields at most one row
					// for this unique name.
					if (dimension.getUniqueName().equals(dimensionUniqueName)) {
						schemaElement.addChild(dimension.getRowElement(cube, catalogName));
						break;
					}
				}
			} else {
				final String dimensionName = restrictions.get("DIMENSION_NAME");
				for (final XMLAHierarchy hierarchy : cube.getHierarchies()) {
					final XMLADimension dimension = hierarchy.getDimension();

					if (dimensionName != null && !Util.equals(dimensionName, dimension.getName())) {
						continue;
					}
					schemaElement.addChild(dimension.getRowElement(cube, catalogName));
				}
			}
		}
	}

}
