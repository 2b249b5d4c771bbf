/*
 * Turns an MDX select result into a flat XMLA rowset. Each row holds the caption and unique name
 * of the members from axes 1 and up, plus one value column per tuple of axis 0. createOutput first
 * writes the XSD schema and derives the level columns through the LevelProperties store.
 * writeCellData then builds rows cell by cell, and cleanUp flushes the last row. rowElement,
 * rowPending and levelStore carry the row under construction between calls, so one helper instance
 * serves one select.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube;

import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.olap.xmla.XSDElement;
import com.calnolio.lisa.web.soap.SOAPConstants;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.SelectResultContainer;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.XMLAEntity;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ln.base_data.num.NumericData;
import ln.xml.LNElement;

public class TabularHandleSelectHelper extends HandleSelectHelper {

    private LNElement rowElement = new LNElement("row", XMLAConstants.XMLA_ROWSET_NAMESPACE);
    /**
     * Set once a cell has been added to rowElement. If every cell of a row is ignored, that row is
     * never appended to the result.
     */
    private boolean rowPending = false;
    private final LevelProperties levelStore = new LevelProperties();

    TabularHandleSelectHelper(MDXCube cube) {
        super(cube);
    }

    @Override
    protected void createOutput(SelectResultContainer resultContainer, boolean nonEmpty, List<XMLASet> axes,
            LNElement dimMemberCache) {
        final XSDElement schemaElement = new XSDElement("schema");
        schemaElement.addRowsetSchemaAttributes();

        XSDElement dataRootNode = XMLAEntity.getRootElement();
        schemaElement.addChild(dataRootNode);
        XSDElement uuidTypeElement = XMLAEntity.getUUIDDefinition();

        schemaElement.addChild(uuidTypeElement);

        XSDElement xmlDocument = new XSDElement("complexType");
        xmlDocument.addName("xmlDocument", false);
        XSDElement sequenceElement = new XSDElement("sequence");
        xmlDocument.addChild(sequenceElement);
        XSDElement any = new XSDElement("any");
        sequenceElement.addChild(any);
        schemaElement.addChild(xmlDocument);
        XSDElement complexType = new XSDElement("complexType");
        complexType.addName("row", false);
        XSDElement sequence = new XSDElement("sequence");
        complexType.addChild(sequence);

        schemaElement.addChild(complexType);

        // Columns are declared only when nonEmpty is false. Otherwise the row type keeps an empty
        // sequence.
        if (!nonEmpty) {
            levelStore.clear();
            // Axis 0 supplies the value columns, so level columns come only from the remaining
            // axes.
            for (int i = 1; i < axes.size(); i++) {
                XMLASet set = axes.get(i);
                List<XMLALevel> levels = new ArrayList<>();
                for (Tuple tuple : set) {
                    for (XMLAMember member : tuple.getMembers()) {
                        XMLALevel level = member.getLevel();
                        // Only the deepest level seen per hierarchy is needed, since addLevels
                        // registers the levels above it. A deeper level takes the list position of
                        // a shallower one from the same hierarchy, which is then removed. A level
                        // no deeper than one already listed for its hierarchy is not appended.
                        if (levels.contains(level)) {
                            continue;
                        }
                        boolean hadParent = false;
                        for (XMLALevel parentLevel : levels) {
                            if (parentLevel.getHierarchy().equals(level.getHierarchy())) {
                                if (level.getDepth() > parentLevel.getDepth()) {
                                    levels.add(levels.indexOf(parentLevel), level);
                                    levels.remove(parentLevel);
                                    // Leaving the loop right after changing the list avoids
                                    // continuing to iterate a modified ArrayList, which would
                                    // throw ConcurrentModificationException.
                                    break;
                                }
                                hadParent = true;
                            }
                        }
                        if (!hadParent) {
                            levels.add(level);
                        }
                    }
                }
                // Example: for a hierarchy whose levels are Year, Quarter and Month, a Month
                // member on the axis registers all three levels. Each level gets two columns, six
                // in total.
                levels.forEach(levelStore::addLevels);
            }

            for (Map.Entry<XMLALevel, Map<String, String>> levelProperties : levelStore.getLevelValues().entrySet()) {
                for (Map.Entry<String, String> uniqueName : levelProperties.getValue().entrySet()) {
                    // add column in metadata
                    String key = uniqueName.getKey();
                    XSDElement tabularElement = new XSDElement();
                    // The element name is the encoded key, while the sql:field attribute keeps the
                    // raw key.
                    tabularElement.addName(Tuple.getEncoded(key), false);
                    tabularElement.setAttribute("field", key, XMLAConstants.SQL_NAMESPACE);

                    sequence.addChild(tabularElement);
                }
            }

            // Value columns come after the level columns, one per axis-0 tuple.
            XMLASet rowSet = axes.get(0);
            for (Tuple rowElement : rowSet) {
                sequence.addChild(rowElement.getTabularXMLElement());
            }
        }

        dimMemberCache.addChild(schemaElement);
    }

    @Override
    protected void writeCellData(SelectResultContainer resultContainer, List<XMLASet> axes, CellData cellData) {
        XMLASet rowSet = axes.get(0);
        int[] coordinates = cellData.getCoordinates();

        // A new row starts whenever the cell index is a multiple of the axis-0 size, so each block
        // of that many consecutive indexes shares one row. Example: with 3 value columns, indexes
        // 0 to 2 fill the first row, and index 3 flushes it and starts the next.
        if (cellData.getIndex() % rowSet.size() == 0) {
            if (rowPending) {
                resultContainer.getRootElement().addChild(rowElement);
                rowPending = false;
            }

            rowElement = new LNElement("row", XMLAConstants.XMLA_ROWSET_NAMESPACE);

            // Keeps the registered level order but drops the previous row's values, so hasValues
            // below sees only this row's members.
            levelStore.clearValues();

            for (int i = 1; i < coordinates.length; i++) {
                XMLASet currentSet = axes.get(i);
                Tuple tuple = currentSet.get(coordinates[i]);
                for (XMLAMember member : tuple.getMembers()) {
                    XMLALevel level = member.getLevel();
                    levelStore.putMember(level, member);
                    XMLAMember parent = member.getParentElement();
                    // Also fills ancestor levels, stopping at the first ancestor level that
                    // already has values in this row.
                    while (parent != null) {
                        XMLALevel parentLevel = parent.getLevel();
                        if (levelStore.hasValues(parentLevel)) {
                            break;
                        }
                        levelStore.putMember(parentLevel, parent);
                        parent = parent.getParentElement();
                    }
                }
            }

            for (Map.Entry<XMLALevel, Map<String, String>> levelProperties : levelStore.getLevelValues().entrySet()) {
                for (Map.Entry<String, String> uniqueName : levelProperties.getValue().entrySet()) {
                    String value = uniqueName.getValue();
                    // Only null values are skipped. Empty-string placeholders are still written as
                    // empty columns.
                    if (value == null) {
                        continue;
                    }

                    LNElement filterRowCol = new LNElement(Tuple.getEncoded(uniqueName.getKey()),
                        XMLAConstants.XMLA_ROWSET_NAMESPACE);
                    filterRowCol.setAttribute("type", "xsd:string",
                        SOAPConstants.SoapEnvelopeAdditionalNamespace1);
                    filterRowCol.setText(value);
                    rowElement.addChild(filterRowCol);
                }
            }
        }

        boolean ignore = false;
        // The cell is dropped if the tuple at its coordinate on any axis is marked ignored.
        for (int i = 0; i < coordinates.length; i++) {
            if (axes.get(i).get(coordinates[i]).isIgnore()) {
                ignore = true;
                break;
            }
        }
        if (!ignore) {
            // write the cell value as a column of the current row
            Tuple tuple = axes.get(0).get(coordinates[0]);

            LNElement column = new LNElement(tuple.getTabularName(true), XMLAConstants.XMLA_ROWSET_NAMESPACE);
            if (cellData.isNumeric()) {
                column.setAttribute("type", "xsd:double",
                    SOAPConstants.SoapEnvelopeAdditionalNamespace1);
                // numberFormat is inherited from the superclass.
                column.setText(formatDouble(((NumericData) cellData.getData()).doubleValue()));
            } else {
                column.setAttribute("type", "xsd:string",
                    SOAPConstants.SoapEnvelopeAdditionalNamespace1);
                column.setText(cellData.toDisplayString());
            }
            rowElement.addChild(column);

            rowPending = true;
        }
    }

    @Override
    protected void cleanUp(SelectResultContainer resultContainer) {
        // Appends the last row, which no later cell index could flush.
        if (rowPending) {
            resultContainer.getRootElement().addChild(rowElement);
        }
        super.cleanUp(resultContainer);
    }

    private String formatDouble(double value) {
        return numberFormat.format(value);
    }
}
