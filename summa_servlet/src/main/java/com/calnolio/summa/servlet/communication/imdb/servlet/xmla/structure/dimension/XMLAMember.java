package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension;

import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.olap.xmla.XMLAUtil;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.sarah.shared.datamodel.attribute.ReservedAttribute;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.XMLASchemaRowElement;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.XMLAEntity;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.XMLACube;

import java.util.ArrayList;
import java.util.List;

import ln.modeling.cube.ElementTuple;
import ln.modeling.cube.HierarchyElement;
import ln.xml.LNElement;

/**
 * Member of an {@link XMLAHierarchy}.
 *
 */
public class XMLAMember extends XMLAEntity {
    /**
     * Member type codes. getType() returns one of them, and getMemberRowElement writes it as
     * MEMBER_TYPE using Byte.toString.
     */
    public static final byte TYPE_UNKNOWN = 0;
    public static final byte TYPE_REGULAR = 1;
    public static final byte TYPE_ALL = 2;
    public static final byte TYPE_MEASURE = 3;
    public static final byte TYPE_FORMULA = 4;
    private final XMLAHierarchy hierarchy;

    private final HierarchyElement element;

    private final String name;

    private final String id;

    /**
     * Built lazily on the first getChildren() call and cached after that, so later changes to the
     * element's children are not seen.
     */
    private List<XMLAMember> children;

    /**
     * A value of -1 means the level has not been computed yet. getLevel() fills it in once and
     * reuses it.
     */
    private int levelIndex = -1;

    public XMLAMember(XMLAHierarchy hierarchy, HierarchyElement element) {
        // The element must be non-null here, because its name and ID are read directly from it.
        this(hierarchy, element, element.propName().get().stringValue(), element.propID().get().stringValue());
    }

    protected XMLAMember(XMLAHierarchy hierarchy, HierarchyElement element, String name, String id) {
        this.hierarchy = hierarchy;
        this.element = element;
        this.name = name;
        this.id = id;
    }

    @Override
    public MDXResultType getResultType() {
        return MDXResultType.XMLAMember;
    }

    /**
     * Returns the type of this member.
     * 
     * @return the type
     */
    public byte getType() {
        return TYPE_REGULAR;
    }

    public String getName() {
        return name;
    }

    /**
     * Get the ID of this member.
     * 
     * @return the ID
     */
    public String getID() {
        return id;
    }

    /**
     * Get the unique name, built from the hierarchy's unique name and the quoted ID.
     * 
     * @return the name
     */
    public String getUniqueName() {
        // This name is built from the ID, while getUniqueKeyName and getMemberKey use the name.
        return hierarchy.getUniqueName() + "." + XMLAUtil.addQuotes(getID());
    }

    /**
     * Get the unique key name; e.g. [Dimension].[Hierarchy].&[Member Name], where only the member name is key-encoded.
     * 
     * @return the name
     */
    public String getUniqueKeyName() {
        // For example, hierarchy "[Dimension].[Hierarchy]" and name "North" give
        // "[Dimension].[Hierarchy].&[North]".
        return hierarchy.getUniqueName() + ".&[" + getName() + "]";
    }

    public String getMemberKey() {
        return getName();
    }

    public String getMemberName() {
        return getName();
    }

    /**
     * Parent of this {@link XMLAMember}
     * 
     * @return the parent; NULL for the member at the top level of this hierarchy
     */
    public XMLAMember getParentElement() {
        return hierarchy.toMember(element.propParent().get());
    }

    public List<XMLAMember> getSiblings() {
        // A top-level member has no parent, so its siblings are all the members of its own level.
        return getParentElement() == null ? getLevel().getMembers() : getParentElement().getChildren();
    }

    public List<XMLAMember> getChildren() {
        // The list is sized from the element's child count and filled once. The same list instance
        // is returned on every call.
        if (children == null) {
            children = new ArrayList<XMLAMember>(element.propChildren().size());
            for (final HierarchyElement child : element.propChildren()) {
                children.add(hierarchy.toMember(child));
            }
        }
        return children;
    }

    public XMLALevel getLevel() {
        // The depth is the number of ancestors, and it is used as an index into getAllLevels().
        // For example, a grandchild of a top-level member gets index 2.
        if (levelIndex < 0) {
            levelIndex = 0;
            HierarchyElement parent = element.propParent().get();
            while (parent != null) {
                levelIndex++;
                parent = parent.propParent().get();
            }
        }
        return getHierarchy().getAllLevels().get(levelIndex);
    }

    /**
     * Convert the name of this member into the format used in a with member command.
     * 
     * @param name
     *            the name
     * @return the converted member
     */
    public final XMLAMember convertToWithMember(String name) {
        // A name qualified with this hierarchy's unique name loses that prefix and is then
        // unquoted. Any other name is passed on unchanged.
        if (name.startsWith(hierarchy.getUniqueName() + ".")) {
            name = XMLAUtil.unquote(name.substring((hierarchy.getUniqueName() + ".").length()));
        }
        // Goes through createWithMember so that subclasses return a copy of their own type.
        return createWithMember(name);
    }

    /**
     * Get the element in the cube hierarchy represented by this member; may be NULL.
     * 
     * @return the element
     */
    public HierarchyElement getElement() {
        return element;
    }

    /**
     * Get the hierarchy this member belongs to.
     * 
     * @return the hierarchy
     */
    public XMLAHierarchy getHierarchy() {
        return hierarchy;
    }

    public String getAttribute(String attribute) {
        // Without an element, only the NAME attribute can be answered. Measures always pass a null
        // element.
        if (element == null) {
            return attribute.equalsIgnoreCase(ReservedAttribute.NAME.getKey()) ? getName() : "#NOT_DEFINED#";
        }
        return element.getAttribute(attribute);
    }

    /**
     * Add this member as a part of the given element tuple.
     * 
     * @param elementTuple
     *            the tuple
     */
    public void addToElementTuple(ElementTuple elementTuple) {
        elementTuple.addElement(element);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof XMLAMember))
            return false;

        XMLAMember that = (XMLAMember) o;

        // Equality depends only on the element, so with-member copies with a new name equal their
        // source. Any two members with a null element compare equal here.
        return element != null ? element.equals(that.element) : that.element == null;

    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals, which also looks only at the element.
        return element != null ? element.hashCode() : 0;
    }

    /**
     * Create a copy this member used in a with member command.
     * 
     * @param name
     *            the new name
     * @return the new with member
     */
    protected XMLAMember createWithMember(String name) {
        // Element and ID are kept, so getUniqueName(), which is built from the ID, stays the same
        // as the source's.
        return new XMLAMember(hierarchy, element, name, id);
    }

    /**
     * Get the ordinal of this member among its siblings.
     * 
     * @return the ordinal (0..n-1)
     */
    private int getMemberOrdinal() {
        int i;
        // Both lookups depend on equals, which compares elements. If assertions are disabled, a
        // member that is not found gives -1.
        if (getParentElement() == null) {
            i = getHierarchy().getAllLevels().get(0).getMembers().indexOf(this);
        } else {
            i = getParentElement().getChildren().indexOf(this);
        }
        assert i >= 0;
        return i;
    }

    /**
     * Get XMLASchemaRow for the memberList schema rowset request.
     * 
     * @param cube
     *            the cube
     * @param catalog
     *            the catalog name
     * @return LNElement containing the row tag
     */
    public LNElement getMemberRowElement(XMLACube cube, String catalog) {
        LNElement row = new LNElement("row", XMLAConstants.XMLA_ROWSET_NAMESPACE);
        row.addChild(new XMLASchemaRowElement("CATALOG_NAME", catalog));
        row.addChild(new XMLASchemaRowElement("CUBE_NAME", cube.getID().stringValue()));
        row.addChild(new XMLASchemaRowElement("DIMENSION_UNIQUE_NAME", hierarchy.getDimension().getUniqueName()));
        row.addChild(new XMLASchemaRowElement("HIERARCHY_UNIQUE_NAME", hierarchy.getUniqueName()));
        row.addChild(new XMLASchemaRowElement("LEVEL_UNIQUE_NAME", getLevel().getUniqueName()));
        row.addChild(new XMLASchemaRowElement("LEVEL_NUMBER", Integer.toString(getLevel().getDepth())));
        row.addChild(new XMLASchemaRowElement("MEMBER_ORDINAL", Integer.toString(getMemberOrdinal())));
        row.addChild(new XMLASchemaRowElement("MEMBER_NAME", getName()));
        row.addChild(new XMLASchemaRowElement("MEMBER_UNIQUE_NAME", getUniqueName()));
        row.addChild(new XMLASchemaRowElement("MEMBER_TYPE", Byte.toString(getType())));
        row.addChild(new XMLASchemaRowElement("MEMBER_CAPTION", getName()));
        // Calling this loads and caches the child list.
        row.addChild(new XMLASchemaRowElement("CHILDREN_CARDINALITY", Integer.toString(getChildren().size())));
        // Top-level members report parent level 0, an empty parent name and a parent count of 0.
        if (getParentElement() != null) {
            row.addChild(new XMLASchemaRowElement("PARENT_LEVEL", Integer.toString(getParentElement().getLevel()
                .getDepth())));
            row.addChild(new XMLASchemaRowElement("PARENT_UNIQUE_NAME", getParentElement().getUniqueName()));
            row.addChild(new XMLASchemaRowElement("PARENT_COUNT", "1"));
        } else {
            row.addChild(new XMLASchemaRowElement("PARENT_LEVEL", "0"));
            row.addChild(new XMLASchemaRowElement("PARENT_UNIQUE_NAME", ""));
            row.addChild(new XMLASchemaRowElement("PARENT_COUNT", "0"));
        }
        // The literal text "NULL" is written, not an empty value.
        row.addChild(new XMLASchemaRowElement("DESCRIPTION", "NULL"));
        row.addChild(new XMLASchemaRowElement("MEMBER_KEY", getMemberKey()));
        return row;
    }
}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:
