/*
 * Base for report functions that look up an Identifiable named either by a quoted literal or by a
 * variable that points at another cell. parseIdentifiableToken sets which of the two sources is
 * used, and every later step gets the name through resolveIdentifierName. doGetValue validates
 * first, then looks the element up, checks permission on it and passes it to completeDoGetValue.
 * doValidate passes it to completeDoValidation, but skips all of this when the referenced cell
 * holds a FILLROWS or FILLCOLUMNS command.
 */
package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidationContext;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.shared.SummaTokens;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import java.util.Optional;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_util.StringUtil;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

public abstract class AbstractExcelReportingIdentifiableFunction extends ExcelReportingFunction {
    
    /**
     * Set only for a quoted token; stays null when the token is a variable.
     */
    private String identifierName;
    /**
     * Set only for an unquoted token. When it is present, its target cell's text replaces
     * identifierName.
     */
    private AbstractExcelReportingCellReferenceVariable cellReferenceVariable;

    protected AbstractExcelReportingIdentifiableFunction(ExcelCell cell, String identifiableToken) throws ExcelException {

        // The token is not parsed here. Subclasses must call parseIdentifiableToken, or both name
        // sources stay null.
        super(cell, identifiableToken);

    }

    @Override
    protected void doFillPlaceholderMap(ExcelReportingValueContext context, ExcelReportingPlaceholderMap map) throws ExcelException {
        // nothing to do
    }
    
    protected abstract Object completeDoGetValue(ExcelReportingValueContext context, Identifiable identifiable)
            throws ExcelException;
    
    protected abstract void completeDoValidation(ExcelReportingValueContext context, Identifiable identifiable) throws ExcelException;
    
    
    /**
     * @param identifiableToken der Token mit Symbolname in <code>"</code> oder einer Variable die einen enthält.
     * @throws ExcelException 
     */
    protected final void parseIdentifiableToken(String identifiableToken) throws ExcelException {
        
        // An empty or all-blank token makes charAt(0) throw a StringIndexOutOfBoundsException.
        String clearToken = identifiableToken.trim(); 
        if (clearToken.charAt(0) == '\"') {
            identifierName = extractQuotedName(clearToken);
        } else {
            cellReferenceVariable = AbstractExcelReportingCellReferenceVariable.create(getCell(), "KEY_UNTYPED_PLACEHOLDER", clearToken);
        }
        
    }
    
    @Override
    protected final Object doGetValue(ExcelReportingValueContext context) throws ExcelException {
        
        // A null validation context runs the same checks as doValidate, so a bad name fails before
        // the permission check. The element is then looked up a second time below.
        doValidate(context, null);
        
        Identifiable identifiable = findIdentifiable(context);
        
        context.checkPermission(identifiable, getCell());
        
        return completeDoGetValue(context, identifiable);
    }

    @Override
    protected final void doValidate(ExcelReportingValueContext context, ExcelReportingValidationContext validationContext) throws ExcelException {
        
        // For a FILLROWS or FILLCOLUMNS reference, the empty-name check and the lookup are skipped
        // here, but doGetValue still looks the element up afterwards.
        if (!shouldValidate(context))
            return;

        String name = resolveIdentifierName(context);
        if (StringUtil.isEmpty(name)) {
            throw ExcelUtil.buildException(getCell(), UIText.DE("Es ist kein Element angegeben!"));
        }
        
        Identifiable identifiable = findIdentifiable(context);
        
        completeDoValidation(context, identifiable);
    }
    
    
    private String extractQuotedName(String clearToken) throws ExcelException {
        
        if (clearToken.length() == 1)
            throw ExcelUtil.buildException(getCell(), UIText.DE("Es ist kein Element angegeben!"));
        
        // The search starts at index 1 so the opening quote is not found again. Text after the
        // closing quote is ignored: the token "Abc" x gives Abc, while a pair of adjacent quotes
        // gives an empty name that doValidate rejects.
        int indexOf = clearToken.indexOf('"', 1);
        if (indexOf == -1)
            throw ExcelUtil.buildException(getCell(), UITextBlock.textDE("Ungültige Variable '%1': Es wurde nur ein Anführungszeichen gefunden!")
                                                            .param("%1", TextBlock.safeValueOf(clearToken)).build());
        
        return clearToken.substring(1, indexOf);
        
    }

    private String resolveIdentifierName(ExcelReportingValueContext context) throws ExcelException {
        return readReferencedValue(context).orElse(identifierName);
    }

    
    /**
     * Wenn in der Zelle eine Variable ist, wird deren Inhalt nicht auf Gültigkeit überprüft, wenn die Variable mit einem FILLROWS- oder FILLCOLUMNS-Token beginnt.
     */
    private boolean shouldValidate(ExcelReportingValueContext context) throws ExcelException {

        // Reading the reference throws when the target cell is empty, so an empty cell fails here
        // before the name check. One leading tilde is removed first, so a tilde followed by a
        // FILLROWS or FILLCOLUMNS command is also skipped.
        return readReferencedValue(context)
                .map(this::stripTildePrefix)
                .map(value -> !SummaTokens.Commands.FILLROWS.isStartOf(value) && !SummaTokens.Commands.FILLCOLUMNS.isStartOf(value))
                .orElse(true);
        
    }

    private Optional<String> readReferencedValue(ExcelReportingValueContext context) throws ExcelException {

        if (cellReferenceVariable == null)
            return Optional.empty();
        
        // The target cell is resolved through the given context on each call.
        String variableValue = cellReferenceVariable.getTargetCell(context).getStringValue();
        
        if (StringUtil.isEmpty(variableValue))
            throw ExcelUtil.buildException(getCell(), UIText
                    .textDE("Die referenzierte Zelle '%1' ist leer!")
                    .param("%1", Text.safeValueOf(cellReferenceVariable.getTargetCell(context).getCellName()))
                    .build());
        
        return Optional.of(variableValue);
        
    }

    
    private String stripTildePrefix(String value) {
        return value.startsWith("~") ? value.substring(1) : value;
    }

    /**
     * Sucht das Element zum aufgelösten Namen.
     */
    private Identifiable findIdentifiable(ExcelReportingValueContext context) throws ExcelException {
        // Resolves the name again on every call, so a referenced cell is read each time.
        return ExcelReportingIdentifiableFinder.findIdentifiableByReference(resolveIdentifierName(context), getCell());
    }

}
