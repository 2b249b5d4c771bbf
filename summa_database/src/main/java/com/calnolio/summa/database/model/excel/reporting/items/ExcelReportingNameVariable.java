package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.identifiable.server.modelaccess.NameNotUniqueException;
import com.calnolio.sarah.server.modelaccess.ObjectNotFoundException;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidationContext;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;

import java.net.MalformedURLException;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

/**
 * Excel Reporting variable that references a database object by its name, as in X="Sales". Value
 * holders (type 10) are looked up in the account and position namespaces, all other types in the
 * namespace of their type.
 */
class ExcelReportingNameVariable extends ExcelReportingVariable
{
    private final String objectName;

    ExcelReportingNameVariable(ExcelCell cell, String name, String objectName) throws ExcelException
    {
        super(cell, name);
        this.objectName = objectName;
    }

    /** The object must be found, and only once, by its name. */
    @Override
    public void validate(ExcelReportingValueContext context, ExcelReportingValidationContext validationContext) throws ExcelException
    {
        getValue(context);
    }

    @Override
    public Object getValue(ExcelReportingValueContext context) throws ExcelException
    {
        try
        {
            if (getParameterType() == 10)
            {
                return ExcelReportingIdentifiableFinder.findValueHolders(context, this.objectName);
            }
            return ExcelReportingIdentifiableFinder.findIdentifiableByType(context, this.objectName, getParameterType());
        } catch (ObjectNotFoundException | NameNotUniqueException | MalformedURLException e)
        {
            throw ExcelUtil.buildException(getCell(), e);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof ExcelReportingNameVariable))
        {
            return false;
        }
        ExcelReportingNameVariable that = (ExcelReportingNameVariable) o;
        return getParameterType() == that.getParameterType() && this.objectName.equals(that.objectName);
    }

    @Override
    public int hashCode()
    {
        return 31 * getParameterType() + this.objectName.hashCode();
    }

    @Override
    public String toString()
    {
        return "Name";
    }
}
