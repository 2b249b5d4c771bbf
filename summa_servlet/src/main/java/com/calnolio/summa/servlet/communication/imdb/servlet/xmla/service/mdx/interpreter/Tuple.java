/*
 * Holds an ordered, mutable list of hierarchy members, plus an ignore flag and a running cell
 * value. Tuples are built from one member, from an array, or by joining the member lists of other
 * tuples in order. Each call to addValue folds a new data value into the total through
 * HandleSelectHelper.add. A tuple renders itself either as an XMLA dataset Tuple element, with
 * fixed child elements per member plus any requested properties, or as a tabular column descriptor
 * named by the dotted unique names of its members. Equality and hash code depend only on the
 * member list.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter;

import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.olap.xmla.XSDElement;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.HandleSelectHelper;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.modeling.cube.ElementTuple;
import ln.modeling.cube.HierarchyElement;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Class {@link Tuple} represents a 1-tuple (or unit)
 * or an n-tuple as described in the MDX specification
 */
public class Tuple implements MDXResultCapable {
    private final List<XMLAMember> members;
    /**
     * Starts as true and changes only through setIgnore; it plays no part in equals or hashCode.
     */
    private boolean ignore = true;
    /**
     * Stays null until the first addValue, which passes null to HandleSelectHelper.add as the
     * current total.
     */
    private Data value = null;
    
    /**
     * n only sets the initial capacity; the new tuple has no members.
     */
    public Tuple(int n) {
        this.members = new ArrayList<>(n);
    }
    
    public Tuple(XMLAMember m) {
        this(1);
        members.add(m);
    }
    
    public Tuple(XMLAMember[] entries) {
        this(entries.length);
        this.members.addAll(Arrays.asList(entries));
    }
    
    /**
     * Copies the member references into a new list, so members added to the copy later do not
     * reach the source tuple; the member objects themselves are shared.
     */
    public Tuple(Tuple tuple) {
        this(tuple.getMembers().size());
        addTuple(tuple);
    }

    /**
     * Members of tuple1 come first, then those of tuple2: (A) and (B, C) give (A, B, C).
     * XMLASet.join uses this to build each pair of its cross product.
     */
    public Tuple(Tuple tuple1, Tuple tuple2) {
        this(tuple1.getMembers().size() + tuple2.getMembers().size());
        addTuple(tuple1);
        addTuple(tuple2);
    }

    /**
     * Returns the live list, so a caller who changes it also changes this tuple's equality and
     * hash code.
     */
    public List<XMLAMember> getMembers() {
        return members;
    }
    
    @Override
    public MDXResultType getResultType() { return MDXResultType.XMLATuple; }

    public void addElement(XMLAMember m) {
        members.add(m);
    }

    public void addTuple(Tuple tuple) {
        members.addAll(tuple.getMembers());
    }

    public boolean isIgnore() {
        return ignore;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    /**
     * The result of combining the new value with the current total replaces the total.
     */
    public void addValue(Data newValue) {
        this.value = HandleSelectHelper.add(newValue, this.value);
    }

    public Data getValue() {
        return value;
    }

    /**
     * properties maps requested property keys, matched without regard to case, to the element
     * names written in the output; when it is null, each member gets only the fixed children
     * Member, UName, Caption, LName, LNum and DisplayInfo.
     */
    public LNElement getTupleXMLElement(Map<String, String> properties, MDXCube cube) {
        LNElement tuple = new LNElement("Tuple", XMLAConstants.XMLA_DATASET_NAMESPACE);
        for (XMLAMember m : members) {
            LNElement member = new LNElement("Member", XMLAConstants.XMLA_DATASET_NAMESPACE);
            member.setAttribute("Hierarchy", m.getHierarchy().getUniqueName());
            tuple.addChild(member);

            LNElement uname = new LNElement("UName", XMLAConstants.XMLA_DATASET_NAMESPACE);
            uname.setText(m.getUniqueName());
            member.addChild(uname);

            LNElement caption = new LNElement("Caption", XMLAConstants.XMLA_DATASET_NAMESPACE);
            caption.setText(m.getName());
            member.addChild(caption);

            LNElement lname = new LNElement("LName", XMLAConstants.XMLA_DATASET_NAMESPACE);
            lname.setText(m.getLevel().getUniqueName());
            member.addChild(lname);

            LNElement lnum = new LNElement("LNum", XMLAConstants.XMLA_DATASET_NAMESPACE);
            lnum.setText(XMLUtil.toString(m.getLevel().getDepth()));
            member.addChild(lnum);

            LNElement displayInfo = new LNElement("DisplayInfo", XMLAConstants.XMLA_DATASET_NAMESPACE);
            // DisplayInfo carries only the member's child count.
            displayInfo.setText(XMLUtil.toString(m.getChildren().size()));
            member.addChild(displayInfo);


            //XMLA restrictions on Member node
            if(properties != null) {
                // Property elements appear in the map's iteration order, after the fixed children.
                for(Map.Entry<String, String> entry : properties.entrySet()) {
                    String key = entry.getKey();

                    // Both parent properties are left out for a member without a parent element.
                    if (key.equalsIgnoreCase("PARENT_UNIQUE_NAME")) {
                        if (m.getParentElement() != null) {
                            LNElement e = new LNElement(entry.getValue(), XMLAConstants.XMLA_DATASET_NAMESPACE);
                            e.setText(m.getParentElement().getUniqueName());
                            member.addChild(e);
                        }
                    } else if (key.equalsIgnoreCase("PARENT_LEVEL")) {
                        if (m.getParentElement() != null) {
                            LNElement e = new LNElement(entry.getValue(), XMLAConstants.XMLA_DATASET_NAMESPACE);
                            e.setText(Integer.toString(m.getParentElement().getLevel().getDepth()));
                            member.addChild(e);
                        }
                    } else if (key.equalsIgnoreCase("MEMBER_NAME")) {
                        LNElement e = new LNElement(entry.getValue(), XMLAConstants.XMLA_DATASET_NAMESPACE);
                        e.setText(m.getMemberName());
                        member.addChild(e);
                    } else if (key.equalsIgnoreCase("MEMBER_TYPE")) {
                        LNElement e = new LNElement(entry.getValue(), XMLAConstants.XMLA_DATASET_NAMESPACE);
                        e.setText(Integer.toString(m.getType()));
                        member.addChild(e);
                    } else if (key.equalsIgnoreCase("CAPTION") || key.equalsIgnoreCase("MEMBER_CAPTION")) {
                        LNElement e = new LNElement(entry.getValue(), XMLAConstants.XMLA_DATASET_NAMESPACE);
                        e.setText(m.getName());
                        member.addChild(e);
                    } else if (key.equalsIgnoreCase("CHILDREN_CARDINALITY")) {
                        // count children
                        LNElement e = new LNElement(entry.getValue(), XMLAConstants.XMLA_DATASET_NAMESPACE);
                        e.setText(Integer.toString(m.getChildren().size()));
                        member.addChild(e);
                    } else if (key.equalsIgnoreCase("CUBE_NAME")) {
                        LNElement e = new LNElement(entry.getValue(), XMLAConstants.XMLA_DATASET_NAMESPACE);
                        // CUBE_NAME is filled from the cube's ID, and cube is read only for this
                        // key.
                        e.setText(cube.getID().stringValue());
                        member.addChild(e);
                    } else if (key.equalsIgnoreCase("DESCRIPTION")) {
                        LNElement e = new LNElement(entry.getValue(), XMLAConstants.XMLA_DATASET_NAMESPACE);
                        // DESCRIPTION always holds the literal text NULL.
                        e.setText("NULL");
                        member.addChild(e);
                    } else if (key.equalsIgnoreCase("DIMENSION_UNIQUE_NAME")) {
                        LNElement e = new LNElement(entry.getValue(), XMLAConstants.XMLA_DATASET_NAMESPACE);
                        e.setText(m.getHierarchy().getDimension().getUniqueName());
                        member.addChild(e);
                    } else if (key.equalsIgnoreCase("HIERARCHY_UNIQUE_NAME")) {
                        LNElement e = new LNElement(entry.getValue(), XMLAConstants.XMLA_DATASET_NAMESPACE);
                        e.setText(m.getHierarchy().getUniqueName());
                        member.addChild(e);
                    } else if(key.equalsIgnoreCase("LEVEL_NUMBER")) {
                        LNElement e = new LNElement(entry.getValue(), XMLAConstants.XMLA_DATASET_NAMESPACE);
                        e.setText(Integer.toString(m.getLevel().getDepth()));
                        member.addChild(e);
                    } else if(key.equalsIgnoreCase("LEVEL_UNIQUE_NAME")) {
                        LNElement e = new LNElement(entry.getValue(), XMLAConstants.XMLA_DATASET_NAMESPACE);
                        e.setText(m.getLevel().getUniqueName());
                        member.addChild(e);
                    } else if(key.equalsIgnoreCase("MEASURE_UNIQUE_NAME")) {
                        LNElement e = new LNElement(entry.getValue(), XMLAConstants.XMLA_DATASET_NAMESPACE);
                        e.setText(m.getUniqueName());
                        member.addChild(e);
                    } else {
                        // Any other key is read as an attribute of the member's underlying
                        // element; no child is added when the member has no element or the
                        // attribute is null.
                        HierarchyElement e = m.getElement();
                        if(e!=null) {
                            // a qualified property name is reduced to its last bracketed part,
                            // skipping properties of other hierarchies
                            if(key.startsWith("[")) {
                                // A dotted bracketed key is skipped unless it starts with this
                                // member's hierarchy unique name: for hierarchy [Product], the key
                                // [Time].[Color] is skipped but [Product].[Color] is kept.
                                if(key.contains(".") && key.startsWith(m.getHierarchy().getUniqueName())==false) {
                                    continue;
                                }
                                // Keeps the text between the last '[' and the final character, so
                                // [Product].[Color] becomes Color; a key with no dot, such as
                                // [Color], also becomes Color whatever the hierarchy.
                                key = key.substring(key.lastIndexOf('[')+1, key.length()-1);
                            }
                            // The element is built before the lookup but is attached only when a
                            // value is found.
                            LNElement e2 = new LNElement(entry.getValue(), XMLAConstants.XMLA_DATASET_NAMESPACE);
                            String value = e.getAttribute(key);
                            if(value != null) {
                                e2.setText(value);
                                member.addChild(e2);
                            }
                        }
                    }
                }
            }
        }
        return tuple;
    }

    /**
     * The SQL field attribute gets the plain dotted name and the name attribute gets the encoded
     * form; minOccurs 0 marks the column as optional.
     */
    public XSDElement getTabularXMLElement() {
        XSDElement xse = new XSDElement();
        String sqlName = getTabularName(false);
        String name = getTabularName(true);

        xse.setAttribute("field", sqlName, XMLAConstants.SQL_NAMESPACE);
        xse.setAttribute("name", name);
        xse.addMinOccurs("0");

        return xse;
    }

    /**
     * Members [Time].[Q1] and [Product].[All] give [Time].[Q1].[Product].[All]; a tuple with no
     * members gives an empty string.
     */
    public String getTabularName(boolean withEncodedValues) {
        StringBuilder sb = new StringBuilder();
        for(XMLAMember m : members) {
            if(sb.toString().equals("") == false) {
                sb.append(".");
            }
            sb.append(m.getUniqueName());
        }
        String s = sb.toString();
        if(withEncodedValues) return getEncoded(s);
        return s;
    }

    /**
     * Underscores are replaced first, so the underscores brought in by later replacements are not
     * escaped again. Brackets and parentheses are escaped because replaceAll takes a regex.
     * Example: "[A B]" becomes "[A_x0020_B]", then "_x005B_A_x0020_B]", then
     * "_x005B_A_x0020_B_x005D_".
     */
    public static String getEncoded(String name) {
        String toRet = name;
        toRet = toRet.replaceAll("_", "_x005F_");
        toRet = toRet.replaceAll("&", "_x0026_");
        toRet = toRet.replaceAll(" ", "_x0020_");
        toRet = toRet.replaceAll("\\[", "_x005B_");
        toRet = toRet.replaceAll("\\]", "_x005D_");
        toRet = toRet.replaceAll("\\(", "_x0028_");
        toRet = toRet.replaceAll("\\)", "_x0029_");
        return toRet;
    }

    /**
     * Each member adds itself to toFill, in tuple order.
     */
    public void fillElementTuple(ElementTuple toFill) {
        for(XMLAMember m : members) {
            m.addToElementTuple(toFill);
        }
    }

    /**
     * Compares the member lists in order, so (A, B) is not equal to (B, A); value and ignore are
     * not compared. Subclass instances can be equal to a Tuple.
     */
    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (!(that instanceof Tuple)) return false;
        Tuple thatTuple = (Tuple) that;
        return this.members.equals(thatTuple.members);
    }

    @Override
    public int hashCode() {
        return this.members.hashCode();
    }

    /**
     * Relies on the equals method of XMLAMember.
     */
    public boolean contains(XMLAMember member) {
        return members.contains(member);
    }
}
