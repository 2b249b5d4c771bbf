/*
 * Presents a model hierarchy as an XML for Analysis hierarchy of members arranged in levels. The
 * levels are built lazily, one depth at a time, starting from the root elements. Each level after
 * the first takes its members from the children of the level above. Members are wrapped per
 * element and cached by unique name, so repeated lookups return the same XMLAMember. Iteration
 * collects the members of all levels and sorts them into tree order. The hierarchy also produces
 * its schema rowset row. A null hierarchy yields no members, an empty name and no member lookups.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension;

import com.calnolio.base.collection.list.RList;
import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.olap.xmla.XMLAUtil;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.XMLASchemaRowElement;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.XMLAEntity;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.XMLACube;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.text.Name;
import ln.base_util.IteratorUtil;
import ln.modeling.cube.Hierarchy;
import ln.modeling.cube.HierarchyElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XMLAHierarchy extends XMLAEntity implements Iterable<XMLAMember> {

  /**
   * Orders members by climbing to a common depth and then comparing positions. With roots A and B,
   * where A has child a1, comparing a1 with B climbs to A against B, so a1 sorts before B. An
   * ancestor and its descendant compare as 0, but List.sort is stable and level 0 is added first,
   * so A stays ahead of a1.
   */
  private static final Comparator<XMLAMember> memberOrder  = new Comparator<XMLAMember>() {
    @Override
    public int compare(XMLAMember element, XMLAMember element1) {
      XMLAMember element_parent = element.getParentElement();
      XMLAMember element1_parent = element1.getParentElement();
      int e_dep = element.getLevel().getDepth();
      int e1_dep= element1.getLevel().getDepth();

      if(e_dep== e1_dep){
        // At equal depth without a parent, as with roots, the members are ordered by their index
        // in their level's member list.
        if(element_parent == null || element1_parent == null)
          return element.getLevel().getMembers().indexOf(element) - element1.getLevel().getMembers().indexOf(element1);

        if(element_parent.equals(element1_parent))
          return element_parent.getChildren().indexOf(element)-element1_parent.getChildren().indexOf(element1);
        else
          return compare(element_parent,element1_parent);
      } else if(e_dep < e1_dep) {
        return compare(element,element1.getParentElement());
      } else {
        return compare(element.getParentElement(),element1);
      }
    }
  };


  private final XMLADimension dimension;

  private final Hierarchy hierarchy;

  private List<XMLALevel> levels = null;
  /**
   * Unique name to member; filled by toMember and findMember so later lookups reuse the same
   * instance.
   */
  private final Map<String, XMLAMember> memberCache = new HashMap<>();

  public XMLAHierarchy(@NotNull XMLADimension dimension, @Nullable Hierarchy hierarchy) {
    this.dimension = dimension;
    this.hierarchy = hierarchy;
  }

  public List<? extends XMLAMember> getElementsOfFirstLevel() {
    if (hierarchy == null) {
      return Collections.emptyList();
    }
    RList<HierarchyElement> roots = hierarchy.propRoots();
    List<XMLAMember> memberList = new ArrayList<>(roots.size());
    for(HierarchyElement hierarchyElement : roots) {
      memberList.add(toMember(hierarchyElement));
    }
    return memberList;
  }

  public XMLAMember getMember(String uniqueName) {
    // A name containing no "].[" separator is treated as a single unqualified member name.
    if (uniqueName.lastIndexOf("].[") < 0) {
      // a plain member name is qualified with the hierarchy's unique name
      uniqueName = getUniqueName() + "." + XMLAUtil.addQuotes(uniqueName);
    }
    return findMember(uniqueName);
  }

  XMLAMember toMember(HierarchyElement hierarchyElement) {
    // A null element maps to a null member, with no entry added to the cache.
    if (hierarchyElement == null) {
      return null;
    }
    XMLAMember member = new XMLAMember(this, hierarchyElement);
    // A new wrapper is built each time, but computeIfAbsent keeps the first one stored under that
    // unique name and returns it.
    return memberCache.computeIfAbsent(member.getUniqueName(), k -> member);
  }

  public XMLAMember getStandardMember() {
    // The default member is the first member of level 0; with no roots, get(0) on the empty list
    // throws IndexOutOfBoundsException.
    return getAllLevels().get(0).getMembers().get(0);
  }

  public List<XMLALevel> getAllLevels() {
    // Built once. Level 0 always exists, and a further level is added while the previous one has
    // any member with children. Roots with children but no grandchildren give two levels. Calling
    // hasChildren loads each level's members.
    if (levels == null) {
      levels = new ArrayList<>();
      levels.add(new XMLALevel(this, null, 0));
      for (int i = 1; levels.get(i - 1).hasChildren(); ++i) {
        levels.add(new XMLALevel(this, levels.get(i - 1), i));
      }
    }
    return levels;
  }

  public XMLALevel getLevel(String levelUN) {
    for (XMLALevel level : getAllLevels()) {
      // Accepts either the full unique name or the plain "Level_NN" name; returns null when
      // neither matches.
      if (level.getUniqueName().equals(levelUN) || level.getName().equals(levelUN)) {
        return level;
      }
    }
    return null;
  }

  public XMLADimension getDimension() {
    return dimension;
  }

  @Override
  public MDXResultType getResultType() {
    return MDXResultType.XMLAHierarchy;
  }

  public String getUniqueName(){
    // A hierarchy shares its dimension's unique name, so at most one hierarchy per dimension can
    // be addressed by it.
    return dimension.getUniqueName();
  }

  public String getName() {
    return (hierarchy == null) ? ("") : (((Name) hierarchy.propName().get()).stringValue());
  }

  public LNElement getRowElement(XMLACube xmlaCube, String catalogName) {
    LNElement row = new LNElement("row", XMLAConstants.XMLA_ROWSET_NAMESPACE);
    row.addChild(new XMLASchemaRowElement("CATALOG_NAME", catalogName));
    row.addChild(new XMLASchemaRowElement("CUBE_NAME", xmlaCube.getID().stringValue()));
    row.addChild(new XMLASchemaRowElement("DIMENSION_UNIQUE_NAME", getDimension().getUniqueName()));
    row.addChild(new XMLASchemaRowElement("HIERARCHY_NAME", getName()));
    row.addChild(new XMLASchemaRowElement("HIERARCHY_UNIQUE_NAME", getUniqueName()));
    row.addChild(new XMLASchemaRowElement("HIERARCHY_CAPTION", getName()));
    row.addChild(new XMLASchemaRowElement("DIMENSION_TYPE", Integer.toString(getDimension().getDimensionType())));
    // Cardinality is counted by walking the iterator, which builds and sorts the full member list.
    row.addChild(new XMLASchemaRowElement("HIERARCHY_CARDINALITY", Integer.toString(IteratorUtil.getIterationCount(iterator()))));
    row.addChild(new XMLASchemaRowElement("DEFAULT_MEMBER", getStandardMember().getUniqueName()));
    row.addChild(new XMLASchemaRowElement("DESCRIPTION", getName()));
    // STRUCTURE is written only when a model hierarchy backs this object.
    if (hierarchy != null) {
        row.addChild(new XMLASchemaRowElement("STRUCTURE", "0"));
    }
    row.addChild(new XMLASchemaRowElement("IS_VIRTUAL", "false"));
    row.addChild(new XMLASchemaRowElement("IS_READWRITE", "false"));
    row.addChild(new XMLASchemaRowElement("DIMENSION_UNIQUE_SETTINGS", "1"));
    row.addChild(new XMLASchemaRowElement("HIERARCHY_DISPLAY_FOLDER", ""));
    row.addChild(new XMLASchemaRowElement("HIERARCHY_ORIGIN", (getDimension().getDimensionType() == XMLADimension.MD_DIMTYPE_MEASURE) ? "6" : "1"));
    row.addChild(new XMLASchemaRowElement("DIMENSION_IS_VISIBLE", "true"));
    row.addChild(new XMLASchemaRowElement("HIERARCHY_ORDINAL", String.valueOf(getOrdinal())));
    row.addChild(new XMLASchemaRowElement("DIMENSION_IS_SHARED", "true"));
    row.addChild(new XMLASchemaRowElement("HIERARCHY_IS_VISIBLE", "true"));
    row.addChild(new XMLASchemaRowElement("INSTANCE_SELECTION", (getDimension().getDimensionType() == XMLADimension.MD_DIMTYPE_MEASURE) ? "0" : "1"));
    row.addChild(new XMLASchemaRowElement("GROUPING_BEHAVIOR", "1"));
    return row;
  }

  private int getOrdinal() {
    // Returns the 1-based position of this hierarchy in the dimension's list, so the third
    // hierarchy gives 3. If no model dimension exists or nothing matches, the result is 1.
    if(this.dimension.getDimension() != null) {
      RList<Hierarchy> list = this.dimension.getDimension().propHierarchies();
      for(int i = 0; i < list.size(); i++) {
        if(list.get(i).equals(this.hierarchy)) {
          return i + 1;
        }
      }
    }
    return 1;
  }

  @NotNull
  @Override
  public Iterator<XMLAMember> iterator() {
    // Returns an iterator over a sorted snapshot, so members added to a level later are not seen
    // by an iterator already obtained.
    IteratorUtil.MultipleIterator<XMLAMember> multipleIterator = new IteratorUtil.MultipleIterator<>();
    for (XMLALevel level : getAllLevels()) {
      multipleIterator.addIterator(level.getMembers().iterator());
    }
    List<XMLAMember> list = IteratorUtil.buildList(multipleIterator, new ArrayList<>());
    list.sort(memberOrder);
    return list.iterator();
  }

  private XMLAMember findMember(String uniqueName) {
    // Without a model hierarchy nothing is found, even if the cache holds entries.
    if (hierarchy == null) {
      return null;
    }
    // A hit is returned under the exact requested key; a miss falls through to a linear scan over
    // every element of the hierarchy.
    XMLAMember toMatch = memberCache.get(uniqueName);
    if (toMatch != null) {
      return toMatch;
    }
    Iterator<HierarchyElement> iter = hierarchy.getElements();
    while (iter.hasNext()) {
        HierarchyElement el = iter.next();
        XMLAMember thisMember = new XMLAMember(this, el);
        if (thisMember.getUniqueName().equals(uniqueName)) {
          // The match is cached under the requested name, which may be the qualified plain-name
          // form rather than the member's own unique name.
          memberCache.put(uniqueName, thisMember);
          return thisMember;
        }
        // also accept the member name qualified with the hierarchy's unique name
        String possibleUN = getUniqueName() + "." + XMLAUtil.addQuotes(thisMember.getName());
        if (possibleUN.equals(uniqueName)) {
          memberCache.put(uniqueName, thisMember);
          return thisMember;
        }
    }
    return null;
  }

}
