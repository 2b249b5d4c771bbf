/*
 * Holds one company's parser settings: display name, an ID in SUMMA, an ID in the data source, an
 * activation flag and the first month of the financial year. It can be built from a plain name, a
 * Company or an XML element. The XML constructor and toXMLElement form a round trip in which
 * subclasses write their own content through fillXMLElement. validate checks the shared fields
 * before handing over to the subclass's doValidate. Package-private setters let code in the same
 * package edit an instance in place, and the activation flag decides both the row format and the
 * symbol shown in the tree table.
 */
package com.calnolio.summa.parser.util.parserconfig;

import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.ValidationException;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.summa.parser.util.datasource.Company;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_util.StringUtil;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract base with no no-argument constructor, so each subclass constructor must call one of the
 * three below and implement doValidate and fillXMLElement.
 */
public abstract class ParserCompanyConfig implements FormatableNode
{
  //----------------------------------------------------------------------------
  //                                Constants
  //----------------------------------------------------------------------------

  /** tab for general properties */
  protected static final String TAB_ID_GENERAL = "tabIDGeneral";

  //----------------------------------------------------------------------------
  //                                  Fields
  //----------------------------------------------------------------------------

  /** flag to activate or deactivate company config (default: {@code true}) */
  private boolean activated = true;
  /** company name */
  private String name;
  /** ID in SUMMA (shortcut) */
  private String idInSumma;
  /** ID in data source */
  private String idInDataSource;
  /** first month of financial year (default 1 = january) */
  private int firstMonthOfFinancialYear = 1;

  //----------------------------------------------------------------------------
  //                              Constructors
  //----------------------------------------------------------------------------

  protected ParserCompanyConfig(String companyName)
  {
    super();
    // All three text fields start as the given name, so the shared checks in validate pass
    // whenever that name is non-empty; activation stays true and the financial year starts in
    // month 1.
    name = companyName;
    idInSumma = companyName;
    idInDataSource = companyName;
  }

  protected ParserCompanyConfig(Company company)
  {
    super();
    // Copies every field except activation, which keeps its default of true;
    // ParserConfig.fillCompany performs the reverse copy.
    name = company.getName();
    idInSumma = company.getIdInSumma();
    idInDataSource = company.getIdInDataSource();
    firstMonthOfFinancialYear = company.getFirstMonthOfFinancialYear();
  }

  protected ParserCompanyConfig(final LNElement xml)
  {
    super();
    activated = XMLUtil.getBoolean(xml, "activated", true);
    name = XMLUtil.getString(xml, "name");
    // An element with an id attribute uses an older schema. toXMLElement never writes that
    // attribute, so saving the config again converts the element to the separate idInSumma and
    // idInDataSource form.
    if (XMLUtil.containsAttribute(xml, "id"))
    {
      // old schema: one id for both
      String tmp = XMLUtil.getString(xml, "id");
      idInSumma = tmp;
      idInDataSource = tmp;
    }
    else
    {
      idInSumma = XMLUtil.getString(xml, "idInSumma");
      idInDataSource = XMLUtil.getString(xml, "idInDataSource");
    }
    // Fallback chain: an empty SUMMA ID takes the name, then an empty data-source ID takes the
    // SUMMA ID, so name Alpha with both IDs empty ends with both IDs Alpha. The order matters,
    // because checking the data-source ID first would copy a still-empty SUMMA ID.
    if (idInSumma.length() == 0)
    {
      idInSumma = name;
    }
    if (idInDataSource.length() == 0)
    {
      idInDataSource = idInSumma;
    }
    if (!XMLUtil.containsAttribute(xml, "firstMonthOfFinancialYear"))
    {
      // leads to a default = 1
      firstMonthOfFinancialYear = 1;
    }
    else
    {
      firstMonthOfFinancialYear = XMLUtil.getInteger(xml, "firstMonthOfFinancialYear");
    }
  }

  //----------------------------------------------------------------------------
  //                               Public API
  //----------------------------------------------------------------------------

  public final boolean isActivated()
  {
    return activated;
  }

  public final String getName()
  {
    return name;
  }

  public final String getIdInSumma()
  {
    return idInSumma;
  }

  public final String getIdInDataSource()
  {
    return idInDataSource;
  }

  public final int getFirstMonthOfFinancialYear()
  {
    return firstMonthOfFinancialYear;
  }

  @Override
  public final String toString()
  {
    return getName();
  }

  /**
   * Activated configs use the black content format and deactivated ones gray.
   */
  public final int getRowFormatID()
  {
    return isActivated() ? Resources.FORMAT_CONTENT_BLACK : Resources.FORMAT_CONTENT_GRAY; 
  }

  /**
   * Deactivated configs get the disabled form of the same green bullet, so only its look changes,
   * not the symbol itself.
   */
  public final @NotNull Symbol getSymbol()
  {
    Symbol symbol = Symbol.BULLET_GREEN_16;
    if (!isActivated())
    {
      symbol = Symbol.createDisabledSymbol(symbol);
    }
    return symbol;
  }

  //----------------------------------------------------------------------------
  //                              Internal API
  //----------------------------------------------------------------------------

  protected abstract void doValidate() throws ValidationException;

  protected abstract void fillXMLElement(LNElement xml);

  /**
   * Checks run in the order name, SUMMA ID, data-source ID, then the subclass's doValidate, and
   * the first failure stops the rest. The three shared checks all report against the general tab
   * with a null second argument.
   */
  final void validate() throws ValidationException
  {
    try
    {
      if (StringUtil.isEmpty(name))
      {
        throw new ValidationException(TAB_ID_GENERAL, null, UIText.DE("Bitte geben Sie einen Namen an!"));
      }
    }
    catch (ValidationException ex)
    {
      throw asValidationException(ex);
    }
    try
    {
      if (StringUtil.isEmpty(idInSumma))
      {
        throw new ValidationException(TAB_ID_GENERAL, null, UIText.DE("Bitte geben Sie das im CalnoLio zu verwendende K\u00fcrzel an!"));
      }
    }
    catch (ValidationException ex)
    {
      throw asValidationException(ex);
    }
    try
    {
      if (StringUtil.isEmpty(idInDataSource))
      {
        throw new ValidationException(TAB_ID_GENERAL, null, UIText.DE("Bitte geben Sie die ID in der Datenquelle an!"));
      }
    }
    catch (ValidationException ex)
    {
      throw asValidationException(ex);
    }
    doValidate();
  }

  /**
   * Always writes the current schema with separate IDs, then lets the subclass add to the same
   * element; ParserConfig uses this element both to store a config and to copy one.
   */
  final LNElement toXMLElement()
  {
    LNElement el = new LNElement("CompanyConfig");
    el.setAttribute("name", XMLUtil.toString(name));
    el.setAttribute("idInSumma", XMLUtil.toString(idInSumma));
    el.setAttribute("idInDataSource", XMLUtil.toString(idInDataSource));
    el.setAttribute("activated", XMLUtil.toString(activated));
    el.setAttribute("firstMonthOfFinancialYear", XMLUtil.toString(firstMonthOfFinancialYear));
    fillXMLElement(el);
    return el;
  }

  /**
   * These setters change the instance in place and check nothing; empty values are caught only
   * when validate runs.
   */
  final void setActivated(boolean activated)
  {
    this.activated = activated;
  }

  final void setName(String name)
  {
    this.name = name;
  }

  final void setIdInSumma(String idInSumma)
  {
    this.idInSumma = idInSumma;
  }

  final void setIdInDataSource(String idInDataSource)
  {
    this.idInDataSource = idInDataSource;
  }

  final void setFirstMonthOfFinancialYear(int firstMonthOfFinancialYear)
  {
    this.firstMonthOfFinancialYear = firstMonthOfFinancialYear;
  }

  //----------------------------------------------------------------------------
  //                           Checked Exceptions
  //----------------------------------------------------------------------------

  private static ValidationException asValidationException(ValidationException ex)
  {
    // Returns the same instance, so each catch in validate rethrows the original exception
    // unchanged.
    return ex;
  }
}
