/*
 * Answers MDSCHEMA_HIERARCHIES discover requests by adding one row element per matching hierarchy,
 * which the hierarchy renders itself against its cube and the catalog name. doFillData first
 * confirms that the catalog exists, then returns nothing when HIERARCHY_VISIBILITY is 2. Otherwise
 * it scans either every cube of the catalog or the single CUBE_NAME cube. Within each cube,
 * DIMENSION_UNIQUE_NAME takes precedence over HIERARCHY_UNIQUE_NAME, which takes precedence over
 * HIERARCHY_NAME, and with none of them every hierarchy becomes a row.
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

public class MDSchemaHierarchiesRequestHandler extends AbstractDiscoverRequestHandler {

	@Override
	public String getSchemaRowsetName() {
		return "MDSCHEMA_HIERARCHIES";
	}

	@Override
	public String getUUID() {
		return "C8B522DA-5CF3-11CE-ADE5-00AA0044773D";
	}

	@Override
	public String getDescription() {
		return "Describes each hierarchy that is contained in a particular dimension.";
	}

	@Override
	public List<Restriction> getRestrictions() {
		return Arrays.asList(
			new Restriction("CATALOG_NAME", "xsd:string"),
			new Restriction("SCHEMA_NAME", "xsd:string"),
			new Restriction("CUBE_NAME", "xsd:string"),
			new Restriction("DIMENSION_UNIQUE_NAME", "xsd:string"),
			new Restriction("HIERARCHY_NAME", "xsd:string"),
			new Restriction("HIERARCHY_UNIQUE_NAME", "xsd:string"),
			new Restriction("STRUCTURE", "xsd:short"),
			new Restriction("HIERARCHY_ORIGIN", "xsd:unsignedShort"),
			new Restriction("CUBE_SOURCE", "xsd:unsignedShort"),
			new Restriction("HIERARCHY_VISIBILITY", "xsd:unsignedShort")
		);
	}

	@Override
	public List<Column> getColumns() {
		return Arrays.asList(
			new Column("CATALOG_NAME", "xsd:string", true),
			new Column("SCHEMA_NAME", "xsd:string", true),
			new Column("CUBE_NAME", "xsd:string"),
			new Column("DIMENSION_UNIQUE_NAME", "xsd:string", true),
			new Column("HIERARCHY_NAME", "xsd:string"),
			new Column("HIERARCHY_UNIQUE_NAME", "xsd:string", true),
			new Column("HIERARCHY_GUID", "uuid", true),
			new Column("HIERARCHY_CAPTION", "xsd:string", true),
			new Column("DIMENSION_TYPE", "xsd:short"),
			new Column("HIERARCHY_CARDINALITY", "xsd:unsignedInt", true),
			new Column("DEFAULT_MEMBER", "xsd:string", true),
			new Column("ALL_MEMBER", "xsd:string", true),
			new Column("DESCRIPTION", "xsd:string", true),
			new Column("STRUCTURE", "xsd:short", true),
			new Column("IS_VIRTUAL", "xsd:boolean", true),
			new Column("IS_READWRITE", "xsd:boolean", true),
			new Column("DIMENSION_UNIQUE_SETTINGS", "xsd:int", true),
			new Column("DIMENSION_MASTER_UNIQUE_NAME", "xsd:string", true),
			new Column("HIERARCHY_DISPLAY_FOLDER", "xsd:string", true),
			new Column("HIERARCHY_ORIGIN", "xsd:unsignedShort", true),
			new Column("DIMENSION_IS_VISIBLE", "xsd:boolean", true),
			new Column("HIERARCHY_ORDINAL", "xsd:unsignedInt", true),
			new Column("DIMENSION_IS_SHARED", "xsd:boolean", true),
			new Column("HIERARCHY_IS_VISIBLE", "xsd:boolean", true),
			new Column("INSTANCE_SELECTION", "xsd:unsignedShort", true),
			new Column("GROUPING_BEHAVIOR", "xsd:unsignedShort", true)
		);
	}

	@Override
	protected void doFillData(final LNElement schemaElement, final XMLADiscoverRequest xmlaRequest, final LNOLAPCache database, @Nullable final String catalogName) throws LNXMLAException {
		final Map<String, String> restrictions = xmlaRequest.getRestrictions();

		// The catalog is checked before any restriction, so even an answer emptied by the
		// visibility filter needs an existing catalog. The CUBE_NAME branch still resolves its
		// cube separately through XMLAService.getCube.
		final Catalog catalog = database.getCatalog(catalogName);
		if (catalog == null) {
			throw new LNXMLAInfoException("catalog '" + catalogName + "' not found!", (byte) 4, "0xE000000D");
		}

		// The value is compared as the exact string "2", so "02" or " 2" falls through to the
		// normal listing, as does any other value such as "1".
		if (restrictions.containsKey("HIERARCHY_VISIBILITY")
			&& restrictions.get("HIERARCHY_VISIBILITY").equals("2")) {
			// requests for hidden hierarchies only get no rows
			return;
		}

		if (!restrictions.containsKey("CUBE_NAME")) {
			final Collection<Cube> cubes = catalog.getCubes();

			// global DIMENSION_UNIQUE_NAME or HIERARCHY_UNIQUE_NAME
			String dimensionUniqueName = null;
			String hierarchyUniqueName = null;
			// Only one of the two unique names is kept: a request carrying both is filtered by
			// DIMENSION_UNIQUE_NAME, and HIERARCHY_UNIQUE_NAME is ignored.
			if (restrictions.containsKey("DIMENSION_UNIQUE_NAME")) {
				dimensionUniqueName = restrictions.get("DIMENSION_UNIQUE_NAME");
			} else if (restrictions.containsKey("HIERARCHY_UNIQUE_NAME")) {
				hierarchyUniqueName = restrictions.get("HIERARCHY_UNIQUE_NAME");
			}

			for (final Cube cube : cubes) {

				final XMLACube xmlaCube = new XMLACube(cube);

				if (hierarchyUniqueName != null) {

					final XMLAHierarchy hierarchy;
					try {
						// getHierarchy reports an unknown name by throwing LNXMLAException.
						// Catching it per cube lets the scan go on, so the hierarchy is listed
						// once for each cube that has it.
						hierarchy = xmlaCube.getHierarchy(hierarchyUniqueName);
					} catch (LNXMLAException e) {
						continue; // this cube lacks the hierarchy
					}
					schemaElement.addChild(hierarchy.getRowElement(xmlaCube, catalogName));

				} else if (dimensionUniqueName != null) {

					// The loop breaks at the first hierarchy of the matching dimension, so each
					// cube contributes at most one row even when that dimension has several
					// hierarchies.
					for (final XMLAHierarchy hierarchy : xmlaCube.getHierarchies()) {
						final XMLADimension dimension = hierarchy.getDimension();
						if (dimension.getUniqueName().equals(dimensionUniqueName)) {
							schemaElement.addChild(hierarchy.getRowElement(xmlaCube, catalogName));
							break;
						}
					}

				} else {
					// If HIERARCHY_NAME exists and HIERARCHY_UNIQUE_NAME does not exist, the provider must return all hierarchies 
					// that have this name in all dimensions.

					final String hierarchyName = restrictions.get("HIERARCHY_NAME");
					for (final XMLAHierarchy hierarchy : xmlaCube.getHierarchies()) {

						// A name is compared with Util.equals against hierarchy.getName(). With no
						// HIERARCHY_NAME, every hierarchy of every cube becomes a row.
						if (hierarchyName != null && !Util.equals(hierarchyName, hierarchy.getName())) {
							continue;
						}
						schemaElement.addChild(hierarchy.getRowElement(xmlaCube, catalogName));
					}
				}
			}
		} else {
			final XMLACube cube = XMLAService.getCube(restrictions.get("CUBE_NAME"), catalogName, database);

			String dimensionUniqueName = null;
			String hierarchyUniqueName = null;
			if (restrictions.containsKey("DIMENSION_UNIQUE_NAME")) {
				dimensionUniqueName = restrictions.get("DIMENSION_UNIQUE_NAME");
			} else if (restrictions.containsKey("HIERARCHY_UNIQUE_NAME")) {
				hierarchyUniqueName = restrictions.get("HIERARCHY_UNIQUE_NAME");
			}

			if (dimensionUniqueName != null) {

				for (final XMLAHierarchy hierarchy : cube.getHierarchies()) {
					final XMLADimension dimension = hierarchy.getDimension();
					if (dimension.getUniqueName().equals(dimensionUniqueName)) {
						schemaElement.addChild(hierarchy.getRowElement(cube, catalogName));
						break;
					}
				}

			} else if (hierarchyUniqueName != null) {

				// No catch surrounds this call, so an LNXMLAException from getHierarchy on the
				// named cube leaves doFillData through its throws clause.
				final XMLAHierarchy hierarchy = cube.getHierarchy(hierarchyUniqueName);
				if (hierarchy != null) {
					schemaElement.addChild(hierarchy.getRowElement(cube, catalogName));
				}

			} else {

				final String hierarchyName = restrictions.get("HIERARCHY_NAME");
				for (final XMLAHierarchy hierarchy : cube.getHierarchies()) {

					if (hierarchyName != null && !Util.equals(hierarchyName, hierarchy.getName())) {
						continue;
					}
					schemaElement.addChild(hierarchy.getRowElement(cube, catalogName));
				}
			}
		}
	}

}
