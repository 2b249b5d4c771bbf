/*
 * Reads one attribute value of an identifiable element for a report cell. The constructor takes
 * two parameter tokens: an attribute key, then an element. The key is either literal (the name
 * token or a quoted text) or a reference to another cell that holds it. completeDoValidation
 * rejects elements without attributes, loads a referenced key into attributeKey and checks that
 * the attribute exists and belongs to the element's dimension; completeDoGetValue then reads the
 * value, falling back to the element's name. A referenced key is only loaded during validation, so
 * validation must run before the value is read.
 */
package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.AttributeModel;
import com.calnolio.sarah.database.model.attribute.PersistentAttribute;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.database.model.excel.reporting.format.ExcelReportingFormatter;
import com.calnolio.summa.shared.SummaTokens;

import java.util.List;
import java.util.StringTokenizer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

/**
 * A value function returning the value of a {@link com.calnolio.sarah.database.model.attribute.PersistentAttribute}.
 */
class ExcelReportingAttributeFunction extends AbstractExcelReportingIdentifiableFunction
{
    /**
     * The constructor sets exactly one of keyReference and attributeKey; with a reference,
     * attributeKey is filled later from the referenced cell.
     */
    private ExcelReportingCellReferenceVariable keyReference;
    private String attributeKey;

    /**
     * Exactly two tokens are accepted, key first and element second; no token, a missing element
     * or a third token each throw an ExcelException for this cell.
     */
    public ExcelReportingAttributeFunction(ExcelCell cell, StringTokenizer paramTokens, String formatter)
            throws ExcelException
    {
        super(cell, formatter);

        if (paramTokens.hasMoreTokens())
        {
            String key = paramTokens.nextToken();
            // StringTokenizer never yields an empty token, so charAt(0) is in range; the name
            // token and any key starting with a quote are used as literal keys, and anything else
            // is parsed as a cell reference.
            if (SummaTokens.Parsers.NAME.contains(key) || (key.charAt(0) == '"'))
            {
                // A token "Sales Area" becomes Sales Area: the quotes turn into spaces, which trim
                // removes.
                attributeKey = stripQuotes(key);
            }
            else
            {
                keyReference = new ExcelReportingCellReferenceVariable(cell, "KEY_UNTYPED_PLACEHOLDER", key);
            }

            if (!paramTokens.hasMoreTokens())
                throw ExcelUtil.buildException(cell, (Data) UIText.DE("Es ist kein Element angegeben!"));

            parseIdentifiableToken(paramTokens.nextToken());

            if (paramTokens.hasMoreTokens())
                throw ExcelUtil.buildException(cell, (Data) UIText.DE("Zu viele Parameter!"));
        }
        else
        {
            throw ExcelUtil.buildException(cell, (Data) UIText.DE("Es ist kein Element angegeben!"));
        }
    }

    @Override
    protected Object completeDoGetValue(ExcelReportingValueContext context, Identifiable identifiable) throws ExcelException
    {
        if (SummaTokens.Parsers.NAME.contains(attributeKey))
        {
            return identifiable.getNameAsString();
        }

        ModelRoot root = ModelRoot.current();
        AttributeModel attributeModel = root.getAttributeModel();

        // The cast relies on completeDoValidation having already rejected elements that are not
        // Attributable.
        Object attributeValue = root.getAttributeValueModel().getAttributeValueForReporting((Attributable)identifiable, attributeKey);

        // A missing or empty value falls back to the element's name only when the attribute
        // reports isModelLocale; otherwise null becomes an empty string.
        if (attributeValue == null || attributeValue.toString().length() == 0)
        {
            PersistentAttribute attribute = attributeModel.getAttribute(attributeKey);
            if (attribute.isModelLocale())
            {
                return identifiable.getNameAsString();
            }
        }

        return ((attributeValue == null) ? "" : attributeValue);
    }

    @Override
    protected void completeDoValidation(
            ExcelReportingValueContext valueContext,
            Identifiable element) throws ExcelException
    {
        if (!(element instanceof Attributable))
        {
            throw ExcelUtil.buildException(getCell(),
                    UIText.textDE("Das Element '%1' unterstützt keine Attribute!").param("%1", element.getNameData()).build());
        }

        // A literal name key needs no attribute checks. A referenced key always goes through the
        // checks below, even when its cell holds the name token.
        if (keyReference == null && SummaTokens.Parsers.NAME.contains(attributeKey))
        {
            return;
        }

        // A key taken from a cell is read again in every validation and kept in attributeKey,
        // so the value uses the key of the current context.
        if (keyReference != null)
        {
            ExcelCell cell = keyReference.getTargetCell(valueContext);
            attributeKey = cell.getStringValue();
            // An empty key cell is reported at that key cell, not at this function's own cell.
            if (StringUtil.isEmpty(attributeKey))
            {
                throw ExcelUtil.buildException(cell, (Data) UIText.DE("Es ist kein Attributschlüssel angegeben!"));
            }
            attributeKey = stripQuotes(attributeKey);
        }

        AttributeModel attributeModel = ModelRoot.current().getAttributeModel();

        // A key unknown to the attribute model is rejected first; checkAttributeAssigned then
        // rejects a known attribute that is not assigned to the element's dimension type, with the
        // same message.
        if (attributeModel.getAttribute(attributeKey) == null)
        {
            throw ExcelUtil.buildException(getCell(), UIText.textDE("Das Attribut mit dem Schlüssel "
                    + "'%1' " + "ist der Dimension " + "'%2' " + "nicht zugeordnet!").
                    param("%1", (Data) Text.safeValueOf(attributeKey)).
                    param("%2", (Data) Text.safeValueOf(((Attributable) element).getAttributableDimensionType().name())).build());
        }
        checkAttributeAssigned(attributeModel, ((Attributable)element).getAttributableDimensionType());
    }

    @Override
    protected ExcelReportingFormatter getFormatter(String formatterString) throws ExcelException
    {
        // Any formatter string given to this function is refused with an error at its cell.
        throw ExcelUtil.buildException(getCell(), (Data) UIText.DE("Für die Funktion '~attribute' ist keine Formatierung erlaubt!"));
    }

    /**
     * Every quote becomes a space, not only the outer ones, so a"b yields a b.
     */
    private String stripQuotes(String key)
    {
        return key.replace('"', ' ').trim();
    }

    private void checkAttributeAssigned(AttributeModel attributeModel,
            AttributableDimensionType attributableDimensionType) throws ExcelException
    {
        // Scans all attributes assigned to the dimension and compares keys with equals; the first
        // match returns, and no match throws.
        List<PersistentAttribute> attributes = (List<PersistentAttribute>) (List) attributeModel.getAllAttributesAssignedToAttributableDimension(attributableDimensionType);
        for (PersistentAttribute attribute : attributes)
        {
            if (attribute.getKey().equals(attributeKey))
            {
                return;
            }
        }
        throw ExcelUtil.buildException(getCell(), UIText.textDE("Das Attribut mit dem Schlüssel "
                + "'%1' " + "ist der Dimension " + "'%2' " + "nicht zugeordnet!").
                param("%1", (Data) Text.safeValueOf(attributeKey)).
                param("%2", (Data) Text.safeValueOf(attributableDimensionType.name())).build());
    }
}
