/*
 * Replaces attributable report values with the value of one named attribute, read through the
 * current SummaRoot attribute value model. The constructor only stores the name. validate checks
 * it in two steps: first that the attribute model knows the name, then that the attribute is a
 * model locale, throwing a German ExcelException for each failure. format leaves values that are
 * not Attributable unchanged. For attributable values it falls back to the object itself when no
 * attribute value exists.
 */
package com.calnolio.summa.database.model.excel.reporting.format;

import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.PersistentAttribute;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidationContext;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import calnolio.service.excel.ExcelException;

public class ExcelReportingDataLocaleFormatter implements ExcelReportingFormatter
{
  /**
   * Used both for the attribute-model lookup in validate and for the per-value lookup in
   * resolveAttribute.
   */
  private final String attributeName;

  public ExcelReportingDataLocaleFormatter(String attributeName) throws ExcelException
  {
    this.attributeName = attributeName;
  }

  @Override
  public Object format(Object value, ExcelReportingValueContext valueContext) throws ExcelReportingFormatException
  {
    if (value instanceof Attributable)
    {
      return resolveAttribute((Attributable)value);
    }
    return value;
  }

  @Override
  public void validate(ExcelReportingValueContext valueContext, ExcelReportingValidationContext validationContext)
    throws ExcelException
  {
    PersistentAttribute attribute = SummaRoot.current().getAttributeModel().getAttribute(attributeName);
    // For an unknown name the message quotes the given text, since there is no attribute to take a
    // name from.
    if (attribute == null)
    {
      final String message = "Für die Formatierungsangabe '%1' konnte keine Sprache gefunden werden!";
      throw new ExcelException(UIText.textDE(message).param("%1", Text.safeValueOf(attributeName)).build());
    }

    // A known attribute that is not a model locale is rejected and named by its stored name data.
    if (!attribute.isModelLocale())
    {
      String message = "Das Attribut '%1' ist keine Anzeigesprache!";
      throw new ExcelException(UIText.textDE(message).param("%1", attribute.getNameData()).build());
    }
  }

  @Override
  public void fillPlaceholderMap(ExcelReportingValueContext valueContext, ExcelReportingPlaceholderMap placeholderMap)
  {
    // do nothing
  }
  
  private Object resolveAttribute(Attributable value)
  {
    // The lookup runs for each formatted value against whichever SummaRoot is current at that
    // moment.
    final Object resolvedAttribute = SummaRoot.current().getAttributeValueModel().getAttributeValue(value, attributeName);

    // Without a value for the attribute the object itself is returned
    if (resolvedAttribute == null)
    {
      return value;
    }
    return resolvedAttribute;
  }
}
