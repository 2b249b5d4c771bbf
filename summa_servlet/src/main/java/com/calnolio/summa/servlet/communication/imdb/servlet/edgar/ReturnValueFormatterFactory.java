/*
 * Picks a new formatter from a numeric attribute type. Types 1, 2 and 5 get the default formatter,
 * 3 a double formatter built with the context, and 4 a day formatter.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

public class ReturnValueFormatterFactory {

    public static ReturnValueFormatter createFormatter(byte attributeType, EdgarContext context) {
        switch(attributeType) {
            case 1:
            case 2:
                return new DefaultFormatter();
            case 3:
                return new DoubleValueFormatter(context);
            case 4:
                return new DayValueFormatter();
            case 5:
                return new DefaultFormatter();
            default:
                // Any other value, including 0 or a negative byte, gets an IllegalStateException
                // rather than a fallback formatter.
                throw new IllegalStateException("snh: unknown AttributeType!");
        }
    }
}
