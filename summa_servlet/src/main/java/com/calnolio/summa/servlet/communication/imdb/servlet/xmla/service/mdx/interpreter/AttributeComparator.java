package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter;

import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;

import ln.modeling.cube.DimensionAttribute;

/**
 * A comparator for MDX elements. On each slot, the default order of the
 * elements is given by an attribute.
 */
public final class AttributeComparator implements Comparator<Tuple> {

    /**
     * Every member of both tuples must belong to this hierarchy; the asserts at 42 and 43 check
     * this only when assertions are enabled.
     */
    private final XMLAHierarchy hierarchy;
    private final DimensionAttribute attribute;

    /**
     * Constructs an attribute comparator for the elements of a particular
     * hierarchy, based on an attribute of one of the hierarchy's levels.
     *
     * @param hierarchy the hierarchy of the elements which are to be compared
     * @param attribute the attribute that provides the ordering
     */
    public AttributeComparator(XMLAHierarchy hierarchy, DimensionAttribute attribute) {
        this.hierarchy = hierarchy;
        this.attribute = attribute;
    }

    @Override
    public int compare(Tuple o1, Tuple o2) {
        List<XMLAMember> m1 = o1.getMembers();
        List<XMLAMember> m2 = o2.getMembers();
        // Both tuples must have the same number of slots. This is checked only when assertions are
        // enabled.
        assert(m1.size() == m2.size());
        int idx = 0;
        // Slots are compared left to right, and the first slot whose attribute values differ
        // decides. Tuples equal on every slot compare as 0.
        for(XMLAMember e1 : m1) {
            XMLAMember e2 = m2.get(idx++);
            assert(e1.getHierarchy().equals(hierarchy));
            assert(e2.getHierarchy().equals(hierarchy));
            int value = compareValues(e1.getAttribute(attribute.getKey()), e2.getAttribute(attribute.getKey()));
            if(value != 0)
                return value;
        }
        return 0;
    }

    private int compareValues(String value1, String value2) {
        // Attribute types 2 and 3 are parsed and compared as doubles, so "10" sorts after "9". A
        // value that does not parse throws NumberFormatException out of compare. Any other type is
        // compared as text with the default-locale Collator.
        switch(attribute.getType()) {
            case 2:
            case 3:
                double i1 = Double.parseDouble(value1);
                double i2 = Double.parseDouble(value2);
                return Double.compare(i1, i2);
            default:
                return Collator.getInstance().compare(value1, value2);
        }
    }
}
