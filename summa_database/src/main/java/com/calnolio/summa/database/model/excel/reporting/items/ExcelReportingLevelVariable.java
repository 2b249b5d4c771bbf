/*
 * Turns the text given for the level keyword into an integer: the account or position dimension
 * token becomes a negative marker, and anything else must parse as an integer. validate then
 * accepts only positive levels or one of the two markers, and getValue hands the stored integer
 * back unchanged.
 */
package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.lisa.util.Token;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidationContext;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.shared.SummaTokens;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

/**
 * The class which represents the LEVEL variable token.
 */
public class ExcelReportingLevelVariable extends ExcelReportingVariable
{
    public static final Token ACCOUNT = SummaTokens.Dimensions.ACCOUNT;
    public static final Token POSITION = SummaTokens.Dimensions.POSITION;

    /**
     * Holds a positive level number, -10 for the account dimension or -11 for the position
     * dimension; validate rejects every other value.
     */
    private int level;

    public ExcelReportingLevelVariable(ExcelCell cell, String name, String levelValue) throws ExcelException
    {
        super(cell, name);

        // The token checks run first, so a dimension token never reaches Integer.parseInt.
        if (ACCOUNT.contains(levelValue))
        {
            // marker value for the account dimension
            this.level = -10;
        }
        else if (POSITION.contains(levelValue))
        {
            // marker value for the position dimension
            this.level = -11;
        }
        else
        {
            try
            {
                // Text such as "3" gives 3; "0" or "-2" parse here without error and are rejected
                // only later in validate.
                this.level = Integer.parseInt(levelValue);
            } catch (NumberFormatException e)
            {
                throw ExcelUtil.buildException(cell,
                        UIText.textDE("Unbekanntes Wert für das Schlüsselwort 'Ebenen': '%1'!")
                                .param("%1", (Data) Text.safeValueOf(levelValue)).build());
            }
        }

    }

    @Override
    public void validate(ExcelReportingValueContext context, ExcelReportingValidationContext validationContext) throws ExcelException
    {
        // Example: a level of 0 or -2 fails this check, while 1, -10 and -11 pass.
        if (this.level <= 0 && this.level != -10 && this.level != -11)
        {
            throw ExcelUtil.buildException(this.getCell(),
                    UIText.textDE("Die angegebene Ebene '%1' muss größer als 0 sein!").param("%1", this.level).build());
        }
    }

    @Override
    public Object getValue(ExcelReportingValueContext context) throws ExcelException
    {
        return this.level;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof ExcelReportingLevelVariable))
        {
            return false;
        }

        ExcelReportingLevelVariable that = (ExcelReportingLevelVariable) o;

        if (this.level != that.level)
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // The level itself is the hash code, consistent with equals comparing only the level.
        return this.level;
    }

    @Override
    public String toString()
    {
        return "Ebene";
    }
}
