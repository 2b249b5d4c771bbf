/*
 * Represents one depth of an XMLAHierarchy, with its name derived from that depth; depth 3 gives
 * "Level_03". The members load lazily on first use. Level 0 copies the hierarchy's first-level
 * elements. Deeper levels gather the children of each member of the parent level, in parent order.
 * The list is kept and returned as is, so XMLAMeasureHierarchy adds and removes measures in it
 * directly. The level also produces its schema rowset row.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension;

import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.olap.xmla.XMLAUtil;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.XMLASchemaRowElement;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.XMLAEntity;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.XMLACube;

import java.util.ArrayList;
import java.util.List;

import ln.xml.LNElement;

public final class XMLALevel extends XMLAEntity  {

  /**
   * Value written into the LEVEL_ORIGIN column.
   */
  private static final String ONE_VALUE = "1";

  private final XMLAHierarchy hierarchy;

  private final XMLALevel parentLevel;
  private final int depth;

  private List<XMLAMember> members = null;

  XMLALevel(XMLAHierarchy hierarchy, XMLALevel parentLevel, int depth) {
    this.hierarchy = hierarchy;
    this.parentLevel = parentLevel;
    // Level 0 has no parent, and every other level sits one below its parent; this is checked only
    // when assertions are enabled.
    assert (parentLevel == null ? depth == 0 : parentLevel.getDepth() == depth - 1);
    this.depth = depth;
  }

  @Override
  public MDXResultType getResultType() {
    return MDXResultType.XMLALevel;
  }

  public LNElement getRowElement(XMLACube xmlaCube, String catalogName) {
    LNElement row = new LNElement("row", XMLAConstants.XMLA_ROWSET_NAMESPACE);
    row.addChild(new XMLASchemaRowElement("CATALOG_NAME", catalogName));
    row.addChild(new XMLASchemaRowElement("CUBE_NAME", xmlaCube.getID().stringValue()));
    row.addChild(new XMLASchemaRowElement("DIMENSION_UNIQUE_NAME", getHierarchy().getDimension().getUniqueName()));
    row.addChild(new XMLASchemaRowElement("HIERARCHY_UNIQUE_NAME", getHierarchy().getUniqueName()));
    row.addChild(new XMLASchemaRowElement("LEVEL_NAME", getName()));
    row.addChild(new XMLASchemaRowElement("LEVEL_UNIQUE_NAME", getUniqueName()));
    // The caption joins the hierarchy name and the depth, so a hierarchy named Sales at depth 2
    // gives "Sales_L2".
    row.addChild(new XMLASchemaRowElement("LEVEL_CAPTION", getHierarchy().getName() + "_L" + getDepth()));
    row.addChild(new XMLASchemaRowElement("LEVEL_NUMBER", Integer.toString(getDepth())));
    row.addChild(new XMLASchemaRowElement("LEVEL_CARDINALITY", Integer.toString(getMembers().size())));
    // The level type code is written in hexadecimal and parsed with radix 16, so the row carries
    // its decimal form.
    row.addChild(new XMLASchemaRowElement("LEVEL_TYPE", Integer.toString(Integer.valueOf("1013", 16))));
    row.addChild(new XMLASchemaRowElement("DESCRIPTION", getName()));
    row.addChild(new XMLASchemaRowElement("CUSTOM_ROLLUP_SETTINGS", "0"));
    row.addChild(new XMLASchemaRowElement("LEVEL_UNIQUE_SETTINGS", "0"));
    row.addChild(new XMLASchemaRowElement("LEVEL_IS_VISIBLE", "true"));
    row.addChild(new XMLASchemaRowElement("LEVEL_ORIGIN", ONE_VALUE));
    return row;
  }

  public int getDepth() {
    return depth;
  }

  public XMLAHierarchy getHierarchy() {
    return hierarchy;
  }

  public String getName() {
    return String.format("Level_%02d", depth);
  }

  public String getUniqueName() {
    // The hierarchy's unique name, a dot, then the quoted "Level_NN" name.
    return hierarchy.getUniqueName() + "." + XMLAUtil.addQuotes(String.format("Level_%02d", depth));
  }

  public List<XMLAMember> getMembers() {
    // Computed once. The parent level must already exist, which getAllLevels ensures by building
    // levels in depth order.
    if (members == null) {
      if (depth == 0) {
        List<? extends XMLAMember> memberList = hierarchy.getElementsOfFirstLevel();
        // Copied into a new ArrayList so the cached list can later grow or shrink without touching
        // the hierarchy's source list.
        members = new ArrayList<>(memberList.size());
        members.addAll(memberList);
      } else {
        members = new ArrayList<>();
        for (XMLAMember parentMember : parentLevel.getMembers()) {
          members.addAll(parentMember.getChildren());
        }
      }
    }
    return members;
  }

  /**
   * Drives level creation in XMLAHierarchy.getAllLevels. It is true as soon as one member has a
   * child, and it loads this level's members first.
   */
  boolean hasChildren() {
    for (XMLAMember member : getMembers()) {
      if (member.getChildren().size() > 0) {
        return true;
      }
    }
    return false;
  }

}
