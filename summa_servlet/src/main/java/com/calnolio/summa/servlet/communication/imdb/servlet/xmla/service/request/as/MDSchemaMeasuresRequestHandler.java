/*
 * Answers the MDSCHEMA_MEASURES discover request by adding one row element per measure to the
 * response root. doFillData first applies MEASURE_VISIBILITY as a gate on the whole result. It
 * then either lists the measures of the cube named by CUBE_NAME, optionally narrowed by
 * MEASURE_NAME, or lists every measure of every cube in the catalog. Each row comes from
 * XMLAMeasure.getMeasureRowElement, given the XMLACube the measure belongs to and the catalog
 * name.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as;

import com.calnolio.lisa.olap.xmla.Restriction;
import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCache;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.XMLAService;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.XMLACube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.member.XMLAMeasure;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ln.modeling.cube.Catalog;
import ln.modeling.cube.Cube;
import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

public class MDSchemaMeasuresRequestHandler extends AbstractDiscoverRequestHandler {
    @Override
    public String getSchemaRowsetName() {
        return "MDSCHEMA_MEASURES";
    }

    @Override
    public List<Restriction> getRestrictions() {
        // Eight restrictions are advertised; doFillData reads MEASURE_VISIBILITY, CUBE_NAME and
        // MEASURE_NAME from the request's restriction map.
        return Arrays.asList(new Restriction("CATALOG_NAME", "xsd:string"), //
                new Restriction("SCHEMA_NAME", "xsd:string"), //
                new Restriction("CUBE_NAME", "xsd:string"), //
                new Restriction("MEASURE_NAME", "xsd:string"), //
                new Restriction("MEASURE_UNIQUE_NAME", "xsd:string"), //
                new Restriction("MEASUREGROUP_NAME", "xsd:string"), //
                new Restriction("CUBE_SOURCE", "xsd:unsignedShort"), //
                new Restriction("MEASURE_VISIBILITY", "xsd:unsignedShort"));
    }

    @Override
    public List<Column> getColumns() {
        // All 21 columns pass true as the third constructor argument.
        return Arrays.asList(new Column("CATALOG_NAME", "xsd:string", true), //
                new Column("SCHEMA_NAME", "xsd:string", true), //
                new Column("CUBE_NAME", "xsd:string", true), //
                new Column("MEASURE_NAME", "xsd:string", true), //
                new Column("MEASURE_UNIQUE_NAME", "xsd:string", true), //
                new Column("MEASURE_CAPTION", "xsd:string", true), //
                new Column("MEASURE_GUID", "uuid", true), //
                new Column("MEASURE_AGGREGATOR", "xsd:int", true), //
                new Column("DATA_TYPE", "xsd:unsignedShort", true), //
                new Column("NUMERIC_PRECISION", "xsd:unsignedShort", true), //
                new Column("NUMERIC_SCALE", "xsd:short", true), //
                new Column("MEASURE_UNITS", "xsd:string", true), //
                new Column("DESCRIPTION", "xsd:string", true), //
                new Column("EXPRESSION", "xsd:string", true), //
                new Column("MEASURE_IS_VISIBLE", "xsd:boolean", true), //
                new Column("LEVELS_LIST", "xsd:string", true), //
                new Column("MEASURE_NAME_SQL_COLUMN_NAME", "xsd:string", true), //
                new Column("MEASURE_DISPLAY_FOLDER", "xsd:string", true), //
                new Column("MEASURE_UNQUALIFIED_CAPTION", "xsd:string", true), //
                new Column("MEASUREGROUP_NAME", "xsd:string", true), //
                new Column("DEFAULT_FORMAT_STRING", "xsd:string", true));
    }

    @Override
    public String getUUID() {
        return "C8B522DC-5CF3-11CE-ADE5-00AA0044773D";
    }

    @Override
    public String getDescription() {
        return "Describes each measure within in a cube.";
    }

    @Override
    protected void doFillData(final LNElement root, final XMLADiscoverRequest request, final LNOLAPCache cache,
            @Nullable final String catalogName) throws LNXMLAException {
        // The double cast views the raw restriction map as String to String; values are read as
        // strings and parsed where a number is needed.
        Map<String, String> restrictions = (Map<String, String>) (Map) request.getRestrictions();

        // Starts true, so an absent MEASURE_VISIBILITY lists measures; only a visibility value
        // lacking the low bit turns it off, and then no row at all is added.
        boolean addMeasures = true;
        // Example: MEASURE_VISIBILITY "2" gives 2 & 1 = 0, so nothing is listed, while "1" or "3"
        // gives 1 and measures are listed. A value that is not an integer makes Integer.parseInt
        // throw NumberFormatException.
        if (restrictions.containsKey("MEASURE_VISIBILITY")) {
            // bit 1 of the visibility restriction selects visible measures
            if ((Integer.parseInt(restrictions.get("MEASURE_VISIBILITY")) & 1) != 1) {
                addMeasures = false;
            }
        }

        if (addMeasures) {
            if (restrictions.containsKey("CUBE_NAME")) {
                // The named cube is resolved through XMLAService with the catalog name and cache;
                // rows are then added in the order getXMLAMeasures returns the measures.
                XMLACube cube = XMLAService.getCube(restrictions.get("CUBE_NAME"), catalogName, cache);

                for (XMLAMeasure measure : cube.getMeasureHierarchy().getXMLAMeasures()) {
                    boolean hasMeasureRestr = restrictions.containsKey("MEASURE_NAME");
                    // The condition reduces to "a MEASURE_NAME is given and does not match". It
                    // compares case-insensitively against the measure's plain name, as the
                    // MEASURE_NAME column shows it. Without MEASURE_NAME every measure is listed.
                    if (!(hasMeasureRestr && restrictions.get("MEASURE_NAME").equalsIgnoreCase(measure.getName()))
                            && hasMeasureRestr) {
                        continue; // skip
                    }
                    // Example: MEASURE_NAME "sales" keeps a measure named "Sales" and skips one
                    // named "Cost"; with no MEASURE_NAME both are added.
                    root.addChild(measure.getMeasureRowElement(cube, catalogName));
                }
            } else {
                // Without CUBE_NAME the catalog comes straight from the cache, and a null result
                // is reported as an LNXMLAInfoException instead of producing an empty rowset.
                Catalog catalog = cache.getCatalog(catalogName);
                if (catalog == null) {
                    throw new LNXMLAInfoException("catalog '" + catalogName + "' not found!", (byte) 4,
                            "0xE000000D");
                }

                for (Cube cube : (List<Cube>) (List) catalog.getCubes()) {
                    // Each model cube is wrapped in a new XMLACube so its measure hierarchy is
                    // read the same way as in the CUBE_NAME branch, and that wrapper is passed
                    // along to build each row.
                    XMLACube xmlacube = new XMLACube(cube);
                    for (XMLAMeasure measure : xmlacube.getMeasureHierarchy().getXMLAMeasures()) {
                        root.addChild(measure.getMeasureRowElement(xmlacube, catalogName));
                    }
                }
            }
        }
    }
}
