package com.calnolio.summa.servlet.model.structureio.read;

import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.io.IOException;
import java.util.Map;

/**
 * Source of read-facts output: the column names with their data types, and the rows written
 * through a RowOutputHandler.
 */
public interface ReadFactsHandler {
    
    /**
     * @return a map of column names and their corresponding data types.
     */
    public Map<String, DataType> getColumnsForOutput();
    
    /**
     * Fill the output using the given row output handler.
     */
    public void fillOutput(RowOutputHandler rowOutputHandler)
            throws IOException, LNActionException;
    
}
