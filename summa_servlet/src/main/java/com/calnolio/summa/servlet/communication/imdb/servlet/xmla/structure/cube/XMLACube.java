/*
 * Adapts a modelling Cube to the XMLA/MDX layer. It wraps the cube's hierarchies and dimensions in
 * XMLA objects and answers metadata and schema-rowset queries. It forwards value and named-set
 * calls to the wrapped cube and hands select statements to a fresh multidimensional or tabular
 * helper. hierarchiesByName is filled once in the constructor, measure hierarchy first, and its
 * insertion order drives getHierarchies and getDimensionIndex. fillAcceptedMember works out, per
 * hierarchy, which on-axis members account for each visible member.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube;

import com.calnolio.base.collection.list.RList;
import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.olap.xmla.XMLARequest;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.SelectNode;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.XMLASchemaRowElement;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.SelectResultContainer;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.XMLAEntity;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLADimension;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMeasureHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.modeling.cube.Cube;
import ln.modeling.cube.Dimension;
import ln.modeling.cube.ElementTuple;
import ln.modeling.cube.Hierarchy;
import ln.modeling.cube.Set;
import ln.xml.LNElement;

public class XMLACube extends XMLAEntity implements MDXCube {

    /**
     * SimpleDateFormat with no time zone set, so times are formatted in the JVM default zone.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    private final Cube cube;
    private final XMLAMeasureHierarchy measureHierarchy;
    /**
     * Keyed by hierarchy unique name. Insertion order keeps the measure hierarchy at position 0,
     * followed by the cube's hierarchies in the order the cube returns them.
     */
    private final Map<String, XMLAHierarchy> hierarchiesByName = new LinkedHashMap<>();

    public XMLACube(Cube cube) {
        this.cube = cube;

        this.measureHierarchy = new XMLAMeasureHierarchy(cube);

        // Must come before initHierarchies so the measure hierarchy is first in iteration order.
        hierarchiesByName.put(measureHierarchy.getUniqueName(), measureHierarchy);
        initHierarchies();
    }

    /**
     * Builds one row for the cubes schema rowset. Name and caption both come from the parameter's
     * ID, while DESCRIPTION reads this instance's wrapped cube.
     */
    public LNElement getRowElement(final XMLACube cube, String catalogName) {
        LNElement row = new LNElement("row", XMLAConstants.XMLA_ROWSET_NAMESPACE);
        row.addChild(new XMLASchemaRowElement("CATALOG_NAME", catalogName));
        row.addChild(new XMLASchemaRowElement("CUBE_NAME", cube.getID().stringValue()));
        row.addChild(new XMLASchemaRowElement("CUBE_TYPE", "CUBE"));
        row.addChild(new XMLASchemaRowElement("LAST_SCHEMA_UPDATE", cube.getLastSchemaUpdate()));
        row.addChild(new XMLASchemaRowElement("LAST_DATA_UPDATE", cube.getLastDataUpdate()));
        row.addChild(new XMLASchemaRowElement("DESCRIPTION", this.cube.getDescription()));
        row.addChild(new XMLASchemaRowElement("IS_DRILLTHROUGH_ENABLED", "false"));
        row.addChild(new XMLASchemaRowElement("IS_LINKABLE", "false"));
        row.addChild(new XMLASchemaRowElement("IS_WRITE_ENABLED", "true"));
        row.addChild(new XMLASchemaRowElement("IS_SQL_ENABLED", "false"));
        row.addChild(new XMLASchemaRowElement("CUBE_CAPTION", cube.getID().stringValue()));
        row.addChild(new XMLASchemaRowElement("CUBE_SOURCE", "1"));

        return row;
    }

    @Override
    public XMLAMeasureHierarchy getMeasureHierarchy() {
        return measureHierarchy;
    }

    @Override
    public MDXCube getCoreCube() {
        return null;
    }

    @Override
    public SelectResultContainer getCoreSelectResultContainer() {
        return null;
    }

    @Override
    public Text getID() {
        return cube.propID().get();
    }

    @Override
    public String getLastSchemaUpdate() {
        // Both update timestamps use the cube's last change time, so they are always equal.
        return dateFormat.format(cube.getLastChangeTime());
    }

    @Override
    public String getLastDataUpdate() {
        return dateFormat.format(cube.getLastChangeTime());
    }

    @Override
    public MDXResultType getResultType() {
        return MDXResultType.XMLACube;
    }

    @Override
    public Data getValue(ElementTuple elementTuple) {
        return cube.getValue(elementTuple);
    }

    @Override
    public List<Data> getValues(List<? extends ElementTuple> elementTuples) {
        return cube.getValues(elementTuples);
    }

    @Override
    public void addSet(Name name, Text formula) {
        cube.addSet(name, formula);
    }

    @Override
    public boolean removeSet(Name setID) {
        return cube.removeSet(setID);
    }

    @Override
    public RList<? extends Set> getSets() {
        return cube.getSets();
    }

    @Override
    public void fillAcceptedMember(XMLASet axis,
            Map<XMLAHierarchy, Map<XMLAMember, java.util.Set<XMLAMember>>> acceptMemberMap) {

        // First pass groups the axis members by hierarchy, to tell selected members from merely
        // visible ones. Because it reads the same axis as the second pass, the lookup for any
        // member's hierarchy below is never null.
        Map<XMLAHierarchy, java.util.Set<XMLAMember>> selectedByHierarchy = new HashMap<>();

        for (Tuple tuple : axis) {
            for (XMLAMember member : tuple.getMembers()) {
                java.util.Set<XMLAMember> hierarchyMembers = selectedByHierarchy.get(member.getHierarchy());
                if (hierarchyMembers == null) {
                    hierarchyMembers = new HashSet<>();
                    selectedByHierarchy.put(member.getHierarchy(), hierarchyMembers);
                }
                hierarchyMembers.add(member);
            }
        }

        // the accepted member map must be filled with the following policy:
        // it must contain every visible member, that means children will be
        // added as long as no selected member is found
        // as soon as a selected member is found, it must stop retrieving all
        // its children, because the rest is up to the selected member itself
        for (Tuple tuple : axis) {
            for (XMLAMember member : tuple.getMembers()) {
                XMLAHierarchy hierarchy = member.getHierarchy();
                Map<XMLAMember, java.util.Set<XMLAMember>> memberMap = acceptMemberMap.get(hierarchy);
                if (memberMap == null) {
                    memberMap = new HashMap<>();
                    acceptMemberMap.put(hierarchy, memberMap);
                }
                // as long as no selected member is hit, go upwards
                // add each visited parent to be handled by the current
                // member
                addMapping(member, member, memberMap);
                XMLAMember parent = member.getParentElement();
                while (parent != null && !selectedByHierarchy.get(hierarchy).contains(parent)) {
                    addMapping(parent, member, memberMap);
                    parent = parent.getParentElement();
                }
                // as long as no selected member is hit, add children
                Queue<XMLAMember> children = new ArrayDeque<>(member.getChildren());
                while (!children.isEmpty()) {
                    XMLAMember child = children.poll();
                    if (selectedByHierarchy.get(hierarchy).contains(child)) {
                        // child is selected, stop there
                        continue;
                    }
                    // child is visible, check its children if available,
                    addMapping(child, child, memberMap);
                    children.addAll(child.getChildren());
                }
            }
        }
    }

    /**
     * Adds mapTo to the set kept for mapFrom, creating the set on first use. Repeated mappings
     * fold together in the HashSet.
     */
    private static void addMapping(XMLAMember mapFrom, XMLAMember mapTo,
            Map<XMLAMember, java.util.Set<XMLAMember>> memberMap) {
        java.util.Set<XMLAMember> mapSet = memberMap.get(mapFrom);
        if (mapSet == null) {
            mapSet = new HashSet<>();
            memberMap.put(mapFrom, mapSet);
        }
        mapSet.add(mapTo);
    }

    @Override
    public XMLAHierarchy getHierarchy(String uniqueName) throws LNXMLAException {
        // Tries the name as given, then wrapped in brackets, so "Time" also finds "[Time]".
        XMLAHierarchy hierarchy = hierarchiesByName.get(uniqueName);
        if (hierarchy == null) {
            hierarchy = hierarchiesByName.get("[" + uniqueName + "]");
        }
        // unwrapException returns its argument, so any LNXMLAException caught here is rethrown as
        // the same object.
        try {
            if (hierarchy == null) {
                throw new LNXMLAInfoException("hierarchy '" + uniqueName + "' not found!", (byte) 4,
                    "0xE0000002");
            }
        } catch (LNXMLAException e) {
            throw unwrapException(e);
        }
        return hierarchy;
    }

    @Override
    public List<XMLAHierarchy> getHierarchies() {
        // Returns a copy, so callers cannot change hierarchiesByName through it.
        return new ArrayList<>(hierarchiesByName.values());
    }

    @Override
    public void handleMultidimensionalSelect(XMLARequest xmlaRq, SelectNode selectNode, SelectResultContainer resultContainer,
            LNElement dimensionMemberCache)
            throws LNXMLAException {
        // Creates a new helper per call, because helpers keep per-select state such as the tabular
        // row under construction.
        MultiDimensionalHandleSelectHelper helper = new MultiDimensionalHandleSelectHelper(this);
        helper.handleSelect(xmlaRq, selectNode, resultContainer, dimensionMemberCache);
    }

    @Override
    public void handleTabularSelect(XMLARequest xmlaRq, SelectNode selectNode, SelectResultContainer resultContainer,
            LNElement dimensionMemberCache)
            throws LNXMLAException {
        TabularHandleSelectHelper helper = new TabularHandleSelectHelper(this);
        helper.handleSelect(xmlaRq, selectNode, resultContainer, dimensionMemberCache);

    }

    @Override
    public void clearAfterExport() {
        if (cube instanceof LNOLAPCube) {
            ((LNOLAPCube) cube).clearAfterExport();
        }
    }

    @Override
    public boolean isNonVisual() {
        return false;
    }

    /**
     * Returns the position of the first hierarchy of that dimension in getHierarchies order, or -1
     * if none matches. Every hierarchy counts, including the measure hierarchy at position 0.
     * Example: for [Measures, Time.Calendar, Time.Fiscal, Product], Product gets index 3.
     */
    public int getDimensionIndex(XMLADimension dimension) {
        int index = 0;
        for (XMLAHierarchy hierarchy : getHierarchies()) {
            if (dimension.equals(hierarchy.getDimension())) {
                return index;
            }
            index++;
        }

        return -1;
    }

    private void initHierarchies() {
        // One XMLADimension per dimension name, so all hierarchies of a dimension share the same
        // object.
        Map<String, XMLADimension> dimensionsByName = new HashMap<>();
        for (Hierarchy hierarchy : cube.getHierarchies()) {
            Dimension dimension = hierarchy.getDimension();
            String dimUniqueName = dimension.propName().get().stringValue();
            XMLADimension xmlaDimension = dimensionsByName.get(dimUniqueName);
            if (xmlaDimension == null) {
                xmlaDimension = new XMLADimension(dimension);
                dimensionsByName.put(dimUniqueName, xmlaDimension);
            }
            XMLAHierarchy xmlaHierarchy = new XMLAHierarchy(xmlaDimension, hierarchy);
            // A later hierarchy with the same unique name replaces the earlier value but keeps its
            // position.
            hierarchiesByName.put(xmlaHierarchy.getUniqueName(), xmlaHierarchy);
        }
    }

    private static LNXMLAException unwrapException(LNXMLAException e) {
        return e;
    }
}
