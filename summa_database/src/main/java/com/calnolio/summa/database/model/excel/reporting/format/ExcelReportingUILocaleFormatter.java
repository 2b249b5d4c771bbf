/*
 * Formats report values for one UI locale named by a format string. The constructor matches the
 * string case-insensitively against the choosable UI locales and throws an ExcelException when
 * none matches. format then renders Data values with that locale's data format context and returns
 * everything else unchanged. Validation and placeholder filling do nothing.
 */
package com.calnolio.summa.database.model.excel.reporting.format;

import com.calnolio.lisa.locale.UILocale;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidationContext;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.TextBlock;
import ln.base_util.Util;

import calnolio.service.excel.ExcelException;

public class ExcelReportingUILocaleFormatter implements ExcelReportingFormatter {
    
    /**
     * Never null after construction, since both failure paths in the constructor throw.
     */
    private UILocale locale;

    public ExcelReportingUILocaleFormatter(String format) throws ExcelException {
        
        try {
            // The string is lowercased here and compared with lowercased keys in findLocale, so EN
            // and en select the same locale. A null format throws a NullPointerException, which is
            // not caught.
            this.locale = findLocale(format.toLowerCase());
        } catch (IllegalArgumentException ex) {
            throw new ExcelException(UITextBlock
                    .textDE("Für die Formatierungsangabe '%1' konnte keine Sprache gefunden werden!")
                    .param("%1", TextBlock.safeValueOf(format))
                    .build());
        }
        
        if (locale == null) {
            throw new ExcelException(UITextBlock
                    .textDE("Für die Formatierungsangabe '%1' konnte keine Sprache gefunden werden!")
                    .param("%1", TextBlock.safeValueOf(format))
                    .build());
        }
        
        
    }

    @Override
    public Object format(Object value, ExcelReportingValueContext context) throws ExcelReportingFormatException {
         // Only Data instances are converted; strings, numbers and null come back as they are.
         if (value instanceof Data) {
            return DisplayDataFormatContextManager.toDisplayString((Data)value, locale.getDataFormatContext());
        }
        return value;
    }
    
    UILocale getLocale() {
        return locale;
    }

    
    private UILocale findLocale(String format) {
        UILocale[] locales = UILocale.getChoosableUILocales();
        // Returns the first match in array order, or null, which the constructor turns into an
        // ExcelException.
        for (int i = 0; i < locales.length; i++) {
            if (Util.equals(locales[i].getKey().toLowerCase(), format))
                return locales[i];
        }
        return null;
    }

    @Override
    public void validate(ExcelReportingValueContext context, ExcelReportingValidationContext validationContext) throws ExcelException {
        // nothing to validate
    }

    @Override
    public void fillPlaceholderMap(ExcelReportingValueContext context, ExcelReportingPlaceholderMap map) {
        // nothing to do
    }
    
}
