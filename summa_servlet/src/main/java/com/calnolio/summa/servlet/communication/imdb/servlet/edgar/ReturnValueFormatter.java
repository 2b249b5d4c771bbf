package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

/**
 * Interface for classes which format the returned data of an Edgar request according to the requested output attribute.
 * 
 */
public interface ReturnValueFormatter {

    /**
     * Formats the given data according to the implemented format. Returns the result data as either a string or another
     * object that can be converted to string safely.
     * 
     * @param data
     *            the data
     * @return the formatted data
     */
    Object formatValue(Object data);
}
