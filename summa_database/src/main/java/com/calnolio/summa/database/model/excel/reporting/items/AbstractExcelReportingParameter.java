/*
 * Shared base for report parameters. It keeps the cell a parameter was read from and its type
 * code, which is derived once from the function text at construction.
 */
package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.summa.database.model.excel.reporting.ExcelReportingUtil;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

abstract class AbstractExcelReportingParameter implements ExcelReportingParameter {
    
    private ExcelCell cell;
    private byte parameterType;

    AbstractExcelReportingParameter(ExcelCell cell, String function) throws ExcelException {
        super();
        
        this.cell = cell;
        
        try {
            this.parameterType = ExcelReportingUtil.getParameterType(function);
        } catch (ExcelException ex) {
            // Rethrown through buildException with the cell, so an invalid function text is
            // reported against that cell.
            throw ExcelUtil.buildException(cell, ex);
        }      
    }
    

    @Override
    public final byte getParameterType() {
        return parameterType;
    }

    final ExcelCell getCell() {
        return cell;
    }

    
}
