/*
 * Evaluates to the display currency of an organisation element's default transaction currency,
 * formatted as text. The constructor turns each parameter token into a parameter object and
 * rejects types other than 4 and -1, as well as any repeated type. doFillPlaceholderMap adds the
 * defaults and, when no organisation-element parameter exists yet, a placeholder for one, which is
 * what lets doGetValue find that parameter by type.
 */
package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.summa.database.model.excel.reporting.ExcelReportingParser;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidationContext;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.database.model.excel.reporting.format.ExcelReportingFormatter;
import com.calnolio.summa.database.model.excel.reporting.format.ExcelReportingTextFormatter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementValueProvider;
import com.calnolio.summa.shared.SummaTokens;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import java.util.StringTokenizer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

/**
 * Funktion für die Auswertung des Währungsnamens einer Organisationseinheit.
 */
class ExcelReportingCurrencyFunction extends ExcelReportingFunction {

    /**
     * Holds the parameters parsed from the text, plus the defaults and the placeholder added
     * later; lookups by type depend on the duplicate check done during parsing.
     */
    private ExcelReportingParameter.Map parameters = new ExcelReportingParameter.Map();

    // Konstruktor *********************************************************************************

    public ExcelReportingCurrencyFunction(ExcelCell cell, StringTokenizer tokenizer, String constantText) throws ExcelException {
        super(cell, constantText);
        // Each token is checked before it is added, so the duplicate test only compares against
        // earlier tokens: with two type-4 tokens, the second one throws.
        while (tokenizer.hasMoreTokens()) {
            ExcelReportingParameter parameter = ExcelReportingParser
                .createReportingParameter(cell, tokenizer.nextToken());
            checkParameter(parameter);
            parameters.add(parameter);
        }
    }

    // **** Abstraktionen *************************************************************************

    @Override
    public void doFillPlaceholderMap(ExcelReportingValueContext context, ExcelReportingPlaceholderMap placeholderMap)
            throws ExcelException {

        // Standard-Parameter anfügen; 4: Organisationselement
        parameters.addDefaults(context, OrganisationElementValueProvider.class);
        // The placeholder is added only when neither the cell text nor the defaults already
        // provide an organisation element, so no second entry of that type is created.
        if (!parameters.containsType(ExcelReportingPlaceholderKey.TYPE_ORGANISATION_ELEMENT)) {
            parameters.add(new ExcelReportingPlaceholder(getCell(), ExcelReportingPlaceholderKey.TYPE_ORGANISATION_ELEMENT));
        }

        // The placeholder map is filled from the complete parameter set, including anything added
        // in the lines above.
        parameters.fillPlaceholderMap(context, placeholderMap);
    }

    @Override
    protected void doValidate(ExcelReportingValueContext context, ExcelReportingValidationContext validationContext)
            throws ExcelException {
        // Validation is delegated to each parameter in the map; the function itself adds no checks
        // of its own.
        parameters.validate(context, validationContext);
    }

    @Override
    protected Object doGetValue(ExcelReportingValueContext context) throws ExcelException {
        // The cast assumes that the type-4 parameter resolves to an
        // OrganisationElementValueProvider; a parameter with a different value class would fail
        // here with a ClassCastException.
        OrganisationElementValueProvider orgaElement = (OrganisationElementValueProvider) parameters.getByType(
                ExcelReportingPlaceholderKey.TYPE_ORGANISATION_ELEMENT).getValue(context);

        // The value comes from the default transaction currency in the element's currency support,
        // and the result is its display form.
        return orgaElement.getCurrencySupport().getDefaultTransactionCurrency().getDisplayCurrency();
    }

    /**
     * The text formatter is used because the result is a currency name, not a number.
     */
    @Override
    protected ExcelReportingFormatter getFormatter(String formatString) throws ExcelException {
        // textFormatter als Standard-Formatter verwenden
        return new ExcelReportingTextFormatter(formatString);
    }

    // **** Interne Funktionen *********************************************************************

    private void checkParameter(ExcelReportingParameter parameter) throws ExcelException {
        // erlaubt sind nur 4 (Organisationselement) und -1
        switch (parameter.getParameterType()) {
        // Cases 4 and -1 fall through to one shared break; every other type ends up in the error
        // below.
        case 4 :
        case -1 :
            break;
        default:
            // The message names both the rejected parameter and the function, so the user can see
            // which argument is wrong.
            throw ExcelUtil.buildException(getCell(), UIText.textDE("Der Parameter '%1' ist kein g\u00fcltiger Parameter f\u00fcr die Funktion '%2'!")
                    .param("%1", (Data) Text.safeValueOf(parameter.toString())).param("%2", (Data) Text.safeValueOf(SummaTokens.Functions.CURRENCY.toString()))
                    .build());
        }
        // This runs only after the type check passes; it blocks a second parameter of the same
        // type that would otherwise compete in getByType.
        if (parameters.containsType(parameter.getParameterType())) {
            throw ExcelUtil.buildException(getCell(), UIText.textDE("Der Parameter '%1' wurde mehr als einmal angegeben!")
                    .param("%1", (Data) Text.safeValueOf(parameter.toString())).build());
        }
    }

}
