/*
 * Presents one model dimension as an XML for Analysis dimension. It reads the dimension's name,
 * description and member count, and turns them into the columns of a schema rowset "row" element
 * for a given cube and catalog. The unique name is the quoted name, and hierarchies and levels
 * build their own names on top of it. Two wrappers are equal when they wrap equal dimensions.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension;

import com.calnolio.base.collection.list.RList;
import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.olap.xmla.XMLAUtil;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.XMLASchemaRowElement;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.XMLAEntity;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.XMLACube;

import ln.base_data.text.Name;
import ln.modeling.cube.Dimension;
import ln.modeling.cube.DimensionAttribute;
import ln.xml.LNElement;

public class XMLADimension extends XMLAEntity {

  /**
   * Dimension type codes written into the DIMENSION_TYPE column; XMLAHierarchy compares against
   * MD_DIMTYPE_MEASURE to choose its HIERARCHY_ORIGIN and INSTANCE_SELECTION values.
   */
  public static final byte MD_DIMTYPE_UNKNOWN =0;
  public static final byte MD_DIMTYPE_MEASURE = 2;
  public static final byte MD_DIMTYPE_OTHER = 3;

  private final Dimension dimension;

  public XMLADimension(Dimension dimension) {
    this.dimension = dimension;
  }

  public LNElement getRowElement(XMLACube xmlaCube, String catalogName) {
    LNElement row = new LNElement("row", XMLAConstants.XMLA_ROWSET_NAMESPACE);
    row.addChild(new XMLASchemaRowElement("CATALOG_NAME", catalogName));
    row.addChild(new XMLASchemaRowElement("CUBE_NAME", xmlaCube.getID().stringValue()));
    row.addChild(new XMLASchemaRowElement("DIMENSION_NAME", getName()));
    row.addChild(new XMLASchemaRowElement("DIMENSION_UNIQUE_NAME", getUniqueName()));
    row.addChild(new XMLASchemaRowElement("DIMENSION_CAPTION",getName()));
    // The ordinal is whatever index the cube reports for this wrapper, so it depends on the cube
    // holding an equal XMLADimension.
    row.addChild(new XMLASchemaRowElement("DIMENSION_ORDINAL", Integer.toString(xmlaCube.getDimensionIndex(this))));
    row.addChild(new XMLASchemaRowElement("DIMENSION_TYPE", Integer.toString(getDimensionType())));
    row.addChild(new XMLASchemaRowElement("DIMENSION_CARDINALITY", Integer.toString(getMemberCount())));
    // The default hierarchy's unique name is the dimension's own, because
    // XMLAHierarchy.getUniqueName returns the dimension unique name unchanged.
    row.addChild(new XMLASchemaRowElement("DEFAULT_HIERARCHY", getUniqueName()));
    row.addChild(new XMLASchemaRowElement("DESCRIPTION",getDescription()));
    row.addChild(new XMLASchemaRowElement("IS_READWRITE", "false"));
    row.addChild(new XMLASchemaRowElement("DIMENSION_IS_VISIBLE","true"));
    return row;
  }

  public int getMemberCount() {
    return dimension.getDimensionMemberCount();
  }

  public byte getDimensionType() {
    // Every plain dimension reports MD_DIMTYPE_OTHER; the measure check in XMLAHierarchy only
    // differs if a subclass overrides this.
    return MD_DIMTYPE_OTHER;
  }

  public String getName() {
    // The name property's value is cast to Name, so the dimension must carry a Name there.
    return ((Name) dimension.propName().get()).stringValue();
  }

  public String getUniqueName() {
    return XMLAUtil.addQuotes(getName());
  }

  public String getDescription() {
    return dimension.getDescription();
  }

  @Override
  public MDXResultType getResultType() {
    return MDXResultType.XMLADimension;
  }

  public RList<? extends DimensionAttribute> getAttributes(){
    return dimension.getAttributes();
  }

  public Dimension getDimension() {
    return dimension;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof XMLADimension)) return false;

    XMLADimension that = (XMLADimension) o;

    // Null-safe comparison of the wrapped dimensions, so separately created wrappers for the same
    // dimension count as equal.
    return dimension != null ? dimension.equals(that.dimension) : that.dimension == null;

  }

  @Override
  public int hashCode() {
    // Matches equals: the hash comes from the wrapped dimension alone, and a null dimension hashes
    // to 0.
    return dimension != null ? dimension.hashCode() : 0;
  }
}
