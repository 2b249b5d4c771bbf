/*
 * Base for report commands that take exactly one quoted name. The constructor consumes the rest of
 * the tokenizer and rejects a parameter that is missing, unquoted, followed by another one, empty,
 * or shaped like a placeholder. Each error message uses getFunctionName. Once built, the command
 * renders as an empty string, validates and fills nothing, refuses any format, and leaves it to
 * subclasses to name the cell reference it stands for.
 */
package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidationContext;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.database.model.excel.reporting.format.ExcelReportingFormatter;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import java.util.StringTokenizer;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelCellReference;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

/**
 * Basis für Anweisungen, die einen Namen in Anführungszeichen als einzigen Parameter erwarten.
 */
public abstract class AbstractExcelReportingNameCommand extends ExcelReportingCommand {
    
    private static final String QUOTE = "\"";

    /**
     * Holds the parameter with all quote characters removed; never empty after construction.
     */
    private String name;

    public AbstractExcelReportingNameCommand(ExcelCell cell, StringTokenizer st) throws ExcelException {
        
        // getFunctionName is called from this constructor for error messages. It therefore runs
        // before subclass fields are initialized and should return a constant.
        super(cell);

        if (st.hasMoreTokens()) {
            String token = st.nextToken();
            // A token that is a single quote passes this check, because it starts and ends with
            // the same character. It is then rejected as empty below.
            if (token.startsWith(QUOTE) && token.endsWith(QUOTE)) {
                if (st.hasMoreTokens())
                    throw ExcelUtil.buildException(cell, UIText
                            .textDE("Die Anweisung '%1' benötigt nur einen Parameter!")
                            .param("%1", Text.safeValueOf(getFunctionName()))
                            .build());
                
                // Removes every quote, not only the outer ones, so the token "a"b" becomes ab.
                this.name = token.replaceAll("[\"]", "");
                
                if (name.isEmpty())
                    throw ExcelUtil.buildException(cell, UIText
                            .textDE("Die Anweisung '%1' benötigt einen Namen als Parameter!")
                            .param("%1", Text.safeValueOf(getFunctionName()))
                            .build());
                
                // Names that isPlaceholder accepts are refused, so a command name never reads as a
                // placeholder.
                if (ExcelReportingPlaceholder.isPlaceholder(name, false))
                    throw ExcelUtil.buildException(cell, UIText
                            .textDE("Der Name einer Zeile/Spalte darf nicht einer Platzhalterbenennung entsprechen! (%1)")
                            .param("%1", Text.safeValueOf(name))
                            .build());
            } else {
                throw ExcelUtil.buildException(cell, UIText
                        .textDE("Der Parameter der Anweisung '%1' muss in Anführungszeichen stehen!")
                        .param("%1", Text.safeValueOf(getFunctionName()))
                        .build());
            }
        } else {
            throw ExcelUtil.buildException(cell, UIText
                    .textDE("Die Anweisung '%1' benötigt einen Namen als Parameter!")
                    .param("%1", Text.safeValueOf(getFunctionName()))
                    .build());
        }
    }
    
    /**
     * Liefert den Namen der Anweisung. 
     * Wird in std. Fehlermeldungen eingesetzt.
     */
    protected abstract String getFunctionName();
    
    public String getName() {
        return name;
    }
    
    @Override
    public void doFillPlaceholderMap(ExcelReportingValueContext context, ExcelReportingPlaceholderMap map) {
        // nothing to do
    }

    /**
     * @return liefert immer einen leeren String
     */
    @Override
    protected Object doGetValue(ExcelReportingValueContext context) throws ExcelException{
        // The command cell itself produces no output value.
        return "";
    }
    
    @Override
    protected void doValidate(ExcelReportingValueContext context, ExcelReportingValidationContext validationContext) throws ExcelException {
        // nothing to do
    }
    
    /**
     * Immer nicht erlaubt!
     */
    @Override
    protected ExcelReportingFormatter getFormatter(String format) throws ExcelException {
        // Throws every time; the format argument is not examined.
        throw ExcelUtil.buildException(getCell(), UIText
                .textDE("Für die Anweisung '%1' ist keine Formatierung erlaubt!")
                .param("%1", Text.safeValueOf(getFunctionName()))
                .build());
    }

    /**
     * Subclasses supply the cell this named command refers to.
     */
    public abstract ExcelCellReference getCellReference();
}
