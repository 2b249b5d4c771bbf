/*
 * A name-only measure that records a property name and the hierarchy it refers to, for callers to
 * read back through the two getters. It is built through XMLAMeasure's name-only constructor, so
 * it has no backing Measure and its ID equals its name. createWithMember carries both extra fields
 * into the renamed copy.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.member;

import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMeasureHierarchy;

public class XMLACurrentPropertyMeasure extends XMLAMeasure {

    private final XMLAHierarchy currentHierarchy;
    private final String property;

    public XMLACurrentPropertyMeasure(XMLAMeasureHierarchy hierarchy, String name, String property,
                    XMLAHierarchy currentHierarchy) {
        // The name also becomes the ID, and the backing measure is null.
        super(hierarchy, name);
        this.currentHierarchy = currentHierarchy;

        this.property = property;
    }

    public XMLAHierarchy getCurrentXMLAHierarchy() {
        return currentHierarchy;
    }

    public String getProperty() {
        return property;
    }

    @Override
    public XMLAMeasureHierarchy getHierarchy() {
        // The cast holds because the constructor only accepts an XMLAMeasureHierarchy, and the
        // inherited hierarchy field is final.
        return (XMLAMeasureHierarchy) super.getHierarchy();
    }

    @Override
    protected XMLAMeasure createWithMember(String name) {
        // The constructor takes name before property, unlike the field order, so keep this
        // argument order when editing.
        return new XMLACurrentPropertyMeasure(getHierarchy(), name, property, currentHierarchy);
    }
}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:
