package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.member;

import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMeasureHierarchy;

/**
 * Dummy measure that uses its name as its ID and has no Measure behind it. It records the
 * hierarchy it refers to.
 */
public class XMLACurrentMemberMeasure extends XMLAMeasure {
    private final XMLAHierarchy currentHierarchy;

    /**
     * Constructor.
     * 
     * @param hierarchy
     *            the measure hierarchy
     * @param currentHierarchy
     *            the hierarchy this measure is referring to
     * @param name
     *            the name
     */
    public XMLACurrentMemberMeasure(XMLAMeasureHierarchy hierarchy, XMLAHierarchy currentHierarchy, String name) {
        super(hierarchy, name);
        this.currentHierarchy = currentHierarchy;
    }

    @Override
    public XMLAMeasureHierarchy getHierarchy() {
        // The cast holds because the constructor only accepts an XMLAMeasureHierarchy.
        return (XMLAMeasureHierarchy) super.getHierarchy();
    }

    @Override
    public XMLAMeasure createWithMember(String name) {
        // The copy keeps the referred hierarchy and changes only the name.
        return new XMLACurrentMemberMeasure(getHierarchy(), currentHierarchy, name);
    }
}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:
