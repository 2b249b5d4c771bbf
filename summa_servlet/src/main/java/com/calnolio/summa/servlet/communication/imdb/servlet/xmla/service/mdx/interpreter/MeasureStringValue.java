package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter;

import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;

/**
 * Wrapper for a string/textual value of an MDX measure.
 */
public class MeasureStringValue implements MDXResultCapable {

    /**
     * Stored as given; toString returns this raw value unquoted.
     */
    private final String value;

    /**
     * Constructs a string value wrapping a textual representation.
     *
     * @param value the textual representation to wrap
     */
    public MeasureStringValue(String value) {
        this.value = value;
    }

    /**
     * Gets the textual value.
     *
     * @return the value
     */
    public String getValue() {
        return value;
    }

    @Override
    public MDXResultType getResultType() {
        // LogicInterpreter compares two values of this class as strings. Pairing one with a
        // MeasureNumberValue throws.
        return MDXResultType.MDXString;
    }

    @Override
    public String toString() {
        return value;
    }
}
