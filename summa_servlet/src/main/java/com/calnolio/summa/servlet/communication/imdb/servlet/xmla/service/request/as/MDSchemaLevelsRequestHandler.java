/*
 * Answers the MDSCHEMA_LEVELS discover request by adding one row element per matching level to the
 * response root. doFillData picks the cubes, either the one named by CUBE_NAME or every cube of
 * the catalog wrapped as an XMLACube, and hands each cube to addLevelRows. That method settles on
 * one hierarchy from the dimension, hierarchy or level unique name restriction, then emits a
 * single level or a list of levels filtered by LEVEL_NAME. findHierarchy turns a missing hierarchy
 * into a skipped cube when no cube was named, so a scan over all cubes passes over cubes that lack
 * it.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as;

import com.calnolio.lisa.olap.xmla.Restriction;
import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCache;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.XMLAService;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.XMLACube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_util.Util;
import ln.modeling.cube.Catalog;
import ln.modeling.cube.Cube;
import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

public class MDSchemaLevelsRequestHandler extends AbstractDiscoverRequestHandler {
    @Override
    public String getSchemaRowsetName() {
        return "MDSCHEMA_LEVELS";
    }

    @Override
    public String getUUID() {
        return "C8B522DB-5CF3-11CE-ADE5-00AA0044773D";
    }

    @Override
    public String getDescription() {
        return "Describes each level within a particular hierarchy.";
    }

    @Override
    public List<Restriction> getRestrictions() {
        // Restrictions a client may send, each with its XML Schema type; the names are the keys
        // looked up in the request's restriction map below.
        return Arrays.asList(new Restriction("CATALOG_NAME", "xsd:string"), //
                new Restriction("SCHEMA_NAME", "xsd:string"), //
                new Restriction("CUBE_NAME", "xsd:string"), //
                new Restriction("DIMENSION_UNIQUE_NAME", "xsd:string"), //
                new Restriction("HIERARCHY_UNIQUE_NAME", "xsd:string"), //
                new Restriction("LEVEL_NAME", "xsd:string"), //
                new Restriction("LEVEL_UNIQUE_NAME", "xsd:string"), //
                new Restriction("LEVEL_ORIGIN", "xsd:unsignedShort"), //
                new Restriction("CUBE_SOURCE", "xsd:unsignedShort"), //
                new Restriction("LEVEL_VISIBILITY", "xsd:unsignedShort"));
    }

    @Override
    public List<Column> getColumns() {
        return Arrays.asList(new Column("CATALOG_NAME", "xsd:string", true), //
                new Column("SCHEMA_NAME", "xsd:string", true), //
                new Column("CUBE_NAME", "xsd:string", true), //
                new Column("DIMENSION_UNIQUE_NAME", "xsd:string", true), //
                new Column("HIERARCHY_UNIQUE_NAME", "xsd:string", true), //
                new Column("LEVEL_NAME", "xsd:string", true), //
                new Column("LEVEL_UNIQUE_NAME", "xsd:string", true), //
                new Column("LEVEL_GUID", "uuid", true), //
                new Column("LEVEL_CAPTION", "xsd:string", true), //
                new Column("LEVEL_NUMBER", "xsd:unsignedInt", true), //
                new Column("LEVEL_CARDINALITY", "xsd:unsignedInt", true), //
                new Column("LEVEL_TYPE", "xsd:int", true), //
                new Column("DESCRIPTION", "xsd:string", true), //
                new Column("CUSTOM_ROLLUP_SETTINGS", "xsd:int", true), //
                new Column("LEVEL_UNIQUE_SETTINGS", "xsd:int", true), //
                new Column("LEVEL_IS_VISIBLE", "xsd:boolean", true), //
                new Column("LEVEL_ORDERING_PROPERTY", "xsd:string", true), //
                new Column("LEVEL_DBTYPE", "xsd:int", true), //
                new Column("LEVEL_MASTER_UNIQUE_NAME", "xsd:string", true), //
                new Column("LEVEL_NAME_SQL_COLUMN_NAME", "xsd:string", true), //
                new Column("LEVEL_KEY_SQL_COLUMN_NAME", "xsd:string", true), //
                new Column("LEVEL_UNIQUE_NAME_SQL_COLUMN_NAME", "xsd:string", true), //
                new Column("LEVEL_ATTRIBUTE_HIERARCHY_NAME", "xsd:string", true), //
                new Column("LEVEL_KEY_CARDINALITY", "xsd:unsignedShort", true), //
                new Column("LEVEL_ORIGIN", "xsd:unsignedShort", true));
    }

    @Override
    protected void doFillData(final LNElement root, final XMLADiscoverRequest request, final LNOLAPCache cache,
            @Nullable final String catalogName) throws LNXMLAException {
        // The double cast views the request's raw restriction map as String to String;
        // addLevelRows and findHierarchy receive this same map object.
        Map<String, String> restrictions = (Map<String, String>) (Map) request.getRestrictions();

        Catalog catalog = XMLAService.getCatalog(catalogName, cache);

        // A CUBE_NAME restriction limits the rows to that one cube, resolved through XMLAService;
        // without it every cube of the catalog is scanned, and findHierarchy then tolerates cubes
        // missing the requested hierarchy.
        if (restrictions.containsKey("CUBE_NAME")) {
            XMLACube cube = XMLAService.getCube(restrictions.get("CUBE_NAME"), catalogName, cache);
            addLevelRows(root, request, restrictions, cube, catalogName);
        } else {
            for (Cube cube : (List<Cube>) (List) catalog.getCubes()) {
                // Each model cube is wrapped in a fresh XMLACube for this call, and that wrapper
                // is what each row is built against.
                XMLACube xmlacube = new XMLACube(cube);
                addLevelRows(root, request, restrictions, xmlacube, catalogName);
            }
        }
    }

    /**
     * Adds the level rows of one cube: with no hierarchy name every level of every hierarchy is
     * listed, with a LEVEL_UNIQUE_NAME exactly one row is added or an error is thrown, and
     * otherwise all levels of the one hierarchy are listed. LEVEL_NAME filters the two listing
     * paths by Util.equals on the level name and is not consulted on the single-level path.
     */
    private void addLevelRows(final LNElement root, final XMLADiscoverRequest request,
            final Map<String, String> restrictions, final XMLACube cube, @Nullable final String catalogName)
            throws LNXMLAException {
        XMLAHierarchy hierarchy;
        // Precedence for the hierarchy name is DIMENSION_UNIQUE_NAME, then HIERARCHY_UNIQUE_NAME,
        // then the prefix of LEVEL_UNIQUE_NAME; a dimension unique name is passed to getHierarchy
        // as if it named a hierarchy.
        String hierarchyName = (String) request.getRestrictions().get("DIMENSION_UNIQUE_NAME");
        if (hierarchyName == null) {
            hierarchyName = (String) request.getRestrictions().get("HIERARCHY_UNIQUE_NAME");
        }
        if (hierarchyName == null) {
            String uniqueHierarchyName = (String) request.getRestrictions().get("LEVEL_UNIQUE_NAME");
            if (uniqueHierarchyName != null) {
                // Keeps everything up to and including the first "]" that is followed by a dot:
                // "[Time].[Year]" has "]." at index 5, so substring(0, 6) gives "[Time]". With no
                // "]." indexOf returns -1, the name becomes empty rather than null, and the lookup
                // below still runs with it.
                hierarchyName = uniqueHierarchyName.substring(0, uniqueHierarchyName.indexOf("].") + 1);
            }
        }
        // No hierarchy restriction of any kind: every hierarchy of the cube is walked, and each
        // level matching LEVEL_NAME, or every level when LEVEL_NAME is absent, becomes a row.
        if (hierarchyName == null) {
            String restrictionsLevelName = restrictions.get("LEVEL_NAME");
            Iterator iterator = cube.getHierarchies().iterator();
            while (iterator.hasNext()) {
                XMLAHierarchy hierarchy3 = (XMLAHierarchy) iterator.next();
                for (XMLALevel level2 : hierarchy3.getAllLevels()) {
                    if (restrictionsLevelName == null || Util.equals(restrictionsLevelName, level2.getName())) {
                        root.addChild(level2.getRowElement(cube, catalogName));
                    }
                }
            }
        } else if (request.getRestrictions().containsKey("LEVEL_UNIQUE_NAME")) {
            // Reached only with a hierarchy name, so the level is looked up inside that one
            // hierarchy by its full unique name.
            String levelUniqueName = (String) request.getRestrictions().get("LEVEL_UNIQUE_NAME");
            hierarchy = findHierarchy(cube, hierarchyName, restrictions);
            // Null means no CUBE_NAME was given and this cube lacks the hierarchy; returning adds
            // no rows and lets doFillData go on to the next cube.
            if (hierarchy == null) {
                return;
            }
            XMLALevel level = hierarchy.getLevel(levelUniqueName);
            if (level == null) {
                // Unlike a missing hierarchy, a missing level throws even while scanning all
                // cubes, and the exception leaves doFillData before the remaining cubes are
                // visited.
                throw new LNXMLAInfoException("level '" + levelUniqueName + "' not found!", (byte) 4, "0xE0000005");
            }
            root.addChild(level.getRowElement(cube, catalogName));
        } else {
            // A hierarchy name without LEVEL_UNIQUE_NAME: all levels of that one hierarchy,
            // filtered by LEVEL_NAME as on the first path.
            String restrictionsLevelName = restrictions.get("LEVEL_NAME");
            hierarchy = findHierarchy(cube, hierarchyName, restrictions);
            if (hierarchy == null) {
                return;
            }
            for (XMLALevel level : hierarchy.getAllLevels()) {
                if (restrictionsLevelName == null || Util.equals(restrictionsLevelName, level.getName())) {
                    root.addChild(level.getRowElement(cube, catalogName));
                }
            }
        }
    }

    /**
     * The hierarchy of the cube; null where the request names no cube and this cube lacks the
     * hierarchy, so that cube is skipped. A named cube lacking it is an error.
     */
    @Nullable
    private static XMLAHierarchy findHierarchy(final XMLACube cube, final String hierarchyName,
            final Map<String, String> restrictions) throws LNXMLAException {
        try {
            return cube.getHierarchy(hierarchyName);
        } catch (LNXMLAException e) {
            // restrictions is the same map doFillData branched on, so the rethrow happens exactly
            // when the cube came from CUBE_NAME.
            if (restrictions.containsKey("CUBE_NAME")) {
                throw e;
            }
            return null;
        }
    }
}
