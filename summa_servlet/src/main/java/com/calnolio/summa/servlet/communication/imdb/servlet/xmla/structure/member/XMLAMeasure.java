/*
 * Presents a measure as a member of a measure hierarchy, either backed by a cube Measure or as a
 * name-only measure whose Measure is null. It gives XMLAMember a null hierarchy element and
 * overrides navigation so each measure is a leaf on the hierarchy's first level, with no parent
 * and no children. It builds rows for the measures rowset, extends the inherited member row, and
 * sets the measure, not an element, on element tuples.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.member;

import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.XMLASchemaRowElement;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.XMLACube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.Collections;
import java.util.List;

import ln.base_binding.object.ObjectProperty;
import ln.base_data.num.DecimalData;
import ln.base_data.text.Text;
import ln.modeling.cube.ElementTuple;
import ln.modeling.cube.Measure;
import ln.xml.LNElement;

/**
 * Measure.
 *
 */
public class XMLAMeasure extends XMLAMember {
    /**
     * Null for measures made through the name-only constructor.
     */
    private final Measure measure;

    /**
     * Constructor.
     * 
     * @param hierarchy
     *            the hierarchy
     * @param measure
     *            the measure
     */
    public XMLAMeasure(XMLAHierarchy hierarchy, Measure measure) {
        // Name and ID come from the measure's own properties.
        this(hierarchy, measure, measure.propName().get().stringValue(), measure.propID().get().stringValue());
    }

    /**
     * Construct a dummy member with given name.
     * 
     * @param name
     */
    protected XMLAMeasure(XMLAHierarchy hierarchy, String name) {
        // Name-only measure: for name "Total" both name and ID are "Total".
        this(hierarchy, null, name, name);
    }

    private XMLAMeasure(XMLAHierarchy hierarchy, Measure measure, String name, String id) {
        // The hierarchy element is always null here. As a result, inherited getAttribute answers
        // only the name key, and the inherited equals treats any two measures as equal by element.
        super(hierarchy, null, name, id);
        this.measure = measure;
    }

    /**
     * Get the measure
     * 
     * @return the measure; NULL for none
     */
    public Measure getMeasure() {
        return measure;
    }

    @Override
    public List<XMLAMember> getChildren() {
        // No children, so CHILDREN_CARDINALITY in the member row is 0.
        return Collections.emptyList();
    }

    @Override
    public String getUniqueName() {
        // Uses the bracketed name, not the quoted ID. For hierarchy unique name H and name Sales,
        // this gives H.[Sales], and a renamed with-member copy gets a new unique name.
        return getHierarchy().getUniqueName() + ".[" + getName() + "]";
    }

    @Override
    public String getMemberName() {
        return getName();
    }

    @Override
    public byte getType() {
        // TYPE_MEASURE only for a backed measure whose formula is NIL. Formula measures and
        // name-only measures report TYPE_FORMULA.
        return measure != null && measure.propFormula().get().isNIL() ? TYPE_MEASURE : TYPE_FORMULA;
    }

    @Override
    public XMLAMember getParentElement() {
        // No parent, so the inherited member row takes its top-level branch (PARENT_LEVEL 0,
        // PARENT_COUNT 0), and getSiblings returns the first level's members.
        return null;
    }

    @Override
    public XMLALevel getLevel() {
        // Fixed to the first level, so the inherited parent walk over the null element is never
        // used.
        return getHierarchy().getAllLevels().get(0);
    }

    public LNElement getMeasureRowElement(XMLACube cube, String catalog) {
        LNElement row = new LNElement("row", XMLAConstants.XMLA_ROWSET_NAMESPACE);
        row.addChild(new XMLASchemaRowElement("CATALOG_NAME", catalog));
        row.addChild(new XMLASchemaRowElement("CUBE_NAME", cube.getID().stringValue()));
        row.addChild(new XMLASchemaRowElement("MEASURE_NAME", getName()));
        row.addChild(new XMLASchemaRowElement("MEASURE_UNIQUE_NAME", getUniqueName()));
        row.addChild(new XMLASchemaRowElement("MEASURE_CAPTION", getName()));
        row.addChild(new XMLASchemaRowElement("MEASURE_AGGREGATOR", "2"));
        row.addChild(new XMLASchemaRowElement("DATA_TYPE", "5"));
        row.addChild(new XMLASchemaRowElement("NUMERIC_PRECISION", "2"));
        // Decimal places of a DecimalData type, otherwise 2.
        row.addChild(new XMLASchemaRowElement("NUMERIC_SCALE",
            measure.getDataType() instanceof DecimalData ? "" + ((DecimalData) measure.getDataType()).getDecimalPlaces()
                : "2"));
        row.addChild(new XMLASchemaRowElement("DESCRIPTION", getName()));
        row.addChild(new XMLASchemaRowElement("MEASURE_IS_VISIBLE", "true"));
        row.addChild(new XMLASchemaRowElement("MEASURE_DISPLAY_FOLDER", ""));
        row.addChild(new XMLASchemaRowElement("MEASURE_UNQUALIFIED_CAPTION", getName()));
        row.addChild(new XMLASchemaRowElement("MEASUREGROUP_NAME", ""));
        return row;
    }

    @Override
    public LNElement getMemberRowElement(XMLACube cube, String catalog) {
        // The inherited member columns come first; the measure-specific ones follow MEMBER_KEY.
        LNElement memberRow = super.getMemberRowElement(cube, catalog);
        ObjectProperty formulaProperty = getMeasure().propFormula();
        // EXPRESSION is added only when a formula value is present and not NIL. That value is cast to Text.
        if (formulaProperty.get() != null && !getMeasure().propFormula().get().isNIL()) {
            memberRow.addChild(new XMLASchemaRowElement("EXPRESSION", ((Text) formulaProperty.get()).stringValue()));
        }

        // always false: no placeholder pointing to a measure group or table
        memberRow.addChild(new XMLASchemaRowElement("IS_PLACEHOLDERMEMBER", "false"));
        // always false: no datamember pointing to a measure
        memberRow.addChild(new XMLASchemaRowElement("IS_DATAMEMBER", "false"));
        // always 2: measures are reported with global scope
        memberRow.addChild(new XMLASchemaRowElement("SCOPE", "2"));
        return memberRow;
    }

    @Override
    public void addToElementTuple(ElementTuple elementTuple) {
        // A name-only measure sets a null measure here.
        elementTuple.setMeasure(measure);
    }

    @Override
    public int hashCode() {
        // The inherited part is 0 because the element is null, so the hash follows the unique
        // name, matching equals.
        return super.hashCode() + getUniqueName().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof XMLAMeasure))
            return false;
        // Passes for any two measures, since both elements are null.
        if (!super.equals(o))
            return false;

        XMLAMeasure that = (XMLAMeasure) o;

        // This is the comparison that actually tells measures apart.
        return getUniqueName().equals(that.getUniqueName());
    }

    @Override
    protected XMLAMeasure createWithMember(String name) {
        // Keeps the measure and the original ID; only the name, and with it the unique name,
        // changes.
        return new XMLAMeasure(getHierarchy(), measure, name, getID());
    }
}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:
