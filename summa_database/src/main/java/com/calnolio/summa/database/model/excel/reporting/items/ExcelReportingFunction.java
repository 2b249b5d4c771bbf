/*
 * Abstract base for cell functions; its static create method parses the function text and builds
 * the matching subclass. create first checks the syntax with isFunction, then separates the
 * function part from its format part, takes the name before the first '(' and the arguments before
 * the last ')', and splits the arguments on ';'. The name prefixes are tested in a fixed order and
 * the first match wins. Text that is not a function returns null, while a missing ')' or an
 * unknown name throws an ExcelException bound to the cell.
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

/**
 * Oberklasse für die Verwaltung und Implementierung von Funktionen im
 * Excel-Teil
 *
 */
public abstract class ExcelReportingFunction extends ExcelReportingCellContent {

    // Fields **************************************************************************************

    private static final char OPEN_PAREN = '(';
    private static final char CLOSE_PAREN = ')';
    private static final char QUOTE = '\"';
    private static final String SEPARATOR = ";";

    // API *****************************************************************************************

    public static ExcelReportingFunction create(ExcelCell cell, String functionText) throws ExcelException {
        if (!isFunction(functionText)) {
            return null;
        }

        // Element 0 is the function part parsed below; element 1 is handed to the subclass
        // constructor unchanged.
        String[] functionAndFormat = splitFunctionAndFormatter(cell, functionText);

        int parenIndex = functionAndFormat[0].indexOf(OPEN_PAREN);
        // lastIndexOf keeps any inner parentheses in the arguments: for "X(a(b))" the argument
        // text is "a(b)".
        int parenCloseIndex = functionAndFormat[0].lastIndexOf(CLOSE_PAREN);
        if (parenCloseIndex == -1) {
            throw ExcelUtil.buildException(cell, UITextBlock.textDE("Ung\u00fcltige Funktion '%1': Die Klammer wird nicht geschlossen!")
                         .param("%1", (Data) TextBlock.safeValueOf(functionText)).build());
        }

        // The name is only used in the error message; the subclass is chosen by matching prefixes
        // against the whole function part.
        String name = functionAndFormat[0].substring(0, parenIndex);
        String params = functionAndFormat[0].substring(parenIndex + 1, parenCloseIndex);

        // Separators are not returned as tokens, and StringTokenizer skips empty tokens, so "a;;b"
        // yields the two tokens "a" and "b".
        StringTokenizer tokens = new StringTokenizer(params, SEPARATOR, false);
        // Because these are prefix tests, a name that begins with an earlier token is matched by
        // that earlier branch first.
        if (SummaTokens.Functions.VALUE.isStartOf(functionAndFormat[0])) {
            return new ExcelReportingValueFunction(cell, tokens, functionAndFormat[1]);
        }
        if (SummaTokens.Functions.CURRENCY.isStartOf(functionAndFormat[0])) {
            return new ExcelReportingCurrencyFunction(cell, tokens, functionAndFormat[1]);
        }
        if (SummaTokens.Functions.RATE.isStartOf(functionAndFormat[0])) {
            return new ExcelReportingRateFunction(cell, tokens, functionAndFormat[1]);
        }
        if (SummaTokens.Functions.ATTRIBUTE.isStartOf(functionAndFormat[0])) {
            return new ExcelReportingAttributeFunction(cell, tokens, functionAndFormat[1]);
        }
        if (SummaTokens.Functions.DOCUMENT.isStartOf(functionAndFormat[0])) {
            return new ExcelReportingDocumentFunction(cell, tokens, functionAndFormat[1]);
        }
        if (SummaTokens.Functions.COMMENT.isStartOf(functionAndFormat[0])) {
            return new ExcelReportingCommentFunction(cell, tokens, functionAndFormat[1]);
        }

        // Reached when the syntax is valid but no known name prefix matches; the message contains
        // both the full text and the extracted name.
        throw ExcelUtil.buildException(cell, UITextBlock.textDE("Ung\u00fcltige Funktion '%1': Der Funktionsname '%2' wurde nicht erkannt!")
                     .param("%1", (Data) TextBlock.safeValueOf(functionText)).param("%2", (Data) Text.safeValueOf(name)).build());
    }

    public static boolean isFunction(String functionText) {
        // Text counts as a function only when it is longer than two characters and contains '(',
        // and any quote or "->" appears after the first '('. For example, "VALUE(1)" passes, while
        // "a->b(c)" and a text starting with a quoted string do not.
        int stringStart = functionText.indexOf(QUOTE);
        int parenStart = functionText.indexOf(OPEN_PAREN);
        int arrowStart = functionText.indexOf("->");
        return (functionText.length() > 2) && (parenStart != -1)
                  && (arrowStart == -1 || arrowStart > parenStart)
                  && (stringStart == -1 || stringStart > parenStart);
    }

// Konstruktor *********************************************************************************

    ExcelReportingFunction(ExcelCell cell, String constantText) throws ExcelException {
        // The constructor is package-private, so only subclasses in this package, built through
        // create, can instantiate functions.
        super(cell, constantText);
    }

}
