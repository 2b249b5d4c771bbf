/*
 * Turns a command cell of the form name:parameters, with an optional "->" formatter, into one of
 * four command types chosen by the name. The parameters are passed on as ';'-separated tokens.
 * isCommand tests whether the text before the first ':' is a known command name.
 */
package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.summa.shared.SummaTokens;

import java.util.StringTokenizer;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

public abstract class ExcelReportingCommand extends ExcelReportingCellContent
{
    private static final String PARAMETER_SEPARATOR = ";";
    private static final char KEY_VALUE_SEPARATOR = ':';

    public static ExcelReportingCommand create(ExcelCell cell, String cellValue) throws ExcelException
    {
        String[] funcAndFormat = splitFunctionAndFormatter(cell, cellValue);
        // The function part must contain a ':'. For name:a;b the name is name and the parameter
        // list is a;b; StringTokenizer skips empty tokens, so a;;b also yields two tokens.
        int posColon = funcAndFormat[FUNCTION_STRING_INDEX].indexOf(KEY_VALUE_SEPARATOR);
        String commandName = funcAndFormat[FUNCTION_STRING_INDEX].substring(0, posColon);
        String paramList = funcAndFormat[FUNCTION_STRING_INDEX].substring(posColon + 1);
        StringTokenizer paramTokens = new StringTokenizer(paramList, PARAMETER_SEPARATOR);
        // The checks run in this order and the first isStartOf match wins. Row and column commands
        // ignore any formatter part, while the fill commands receive it, possibly null.
        if (SummaTokens.Commands.ROW.isStartOf(commandName))
        {
            return new ExcelReportingNameRowCommand(cell, paramTokens);
        }

        if (SummaTokens.Commands.COLUMN.isStartOf(commandName))
        {
            return new ExcelReportingNameColumnCommand(cell, paramTokens);
        }

        if (SummaTokens.Commands.FILLROWS.isStartOf(commandName))
        {
            String formatter = funcAndFormat[FORMATTER_STRING_INDEX];
            return new ExcelReportingFillrowsCommand(cell, paramTokens, formatter);
        }

        if (SummaTokens.Commands.FILLCOLUMNS.isStartOf(commandName))
        {
            String formatter = funcAndFormat[FORMATTER_STRING_INDEX];
            return new ExcelReportingFillcolumnsCommand(cell, paramTokens, formatter);
        }

        // A name matching none of the four is reported with both the full cell text and the name.
        throw ExcelUtil.buildException(cell,
                UITextBlock.textDE(
                        "Ungültige Anweisung '%1': " + "Der Anweisungsname '%2' wurde nicht erkannt!").
                        param("%1", (Data) Text.safeValueOf(cellValue)).param(
                                "%2", (Data) TextBlock.safeValueOf(commandName)).build());
    }

    public static boolean isCommand(String cellValue)
    {
        // Looks up the name with COMMANDS.contains, whereas create selects the type with
        // isStartOf; text without any ':' is never a command.
        int index = cellValue.indexOf(KEY_VALUE_SEPARATOR);
        if (index != -1)
        {
            String commandName = cellValue.substring(0, index);
            return SummaTokens.ExcelReporting.COMMANDS.contains(commandName);
        }
        return false;
    }

    protected ExcelReportingCommand(ExcelCell cell)
    {
        super(cell);
    }

    protected ExcelReportingCommand(ExcelCell cell, String formatterString) throws ExcelException
    {
        super(cell, formatterString);
    }
}
