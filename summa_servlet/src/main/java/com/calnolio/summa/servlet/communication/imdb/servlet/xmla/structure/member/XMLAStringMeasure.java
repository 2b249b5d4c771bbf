package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.member;

import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMeasureHierarchy;

/**
 * Dummy measure carrying a fixed string value, with its name used as its ID.
 */
public class XMLAStringMeasure extends XMLAMeasure {
    private final String value;

    /**
     * Constructor.
     * 
     * @param measureHierarchy
     *            the measure hierarchy
     * @param name
     *            the name
     * @param value
     *            the String value
     */
    public XMLAStringMeasure(XMLAMeasureHierarchy measureHierarchy, String name, String value) {
        super(measureHierarchy, name);
        this.value = value;
    }

    /**
     * Get the string value.
     * 
     * @return the value
     */
    public String getValue() {
        return value;
    }

    @Override
    public XMLAMeasureHierarchy getHierarchy() {
        // The cast holds because the constructor only accepts an XMLAMeasureHierarchy.
        return (XMLAMeasureHierarchy) super.getHierarchy();
    }

    @Override
    protected XMLAMeasure createWithMember(String name) {
        // The copy keeps the string value and changes only the name.
        return new XMLAStringMeasure(getHierarchy(), name, value);
    }
}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:
