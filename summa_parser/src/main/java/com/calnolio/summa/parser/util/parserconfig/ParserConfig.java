/*
 * Keeps the ordered list of company configs for one parser and stores it in an assignment-table
 * context as two properties, a version tag and an XML string. loadFromContext turns each
 * CompanyConfig child of that XML into a config through the subclass factory createCompanyConfig.
 * toContext writes the list back in list order, so the two form a round trip. Activated configs
 * become Company objects through fillCompany, and code in the package adds, removes, copies under
 * a new name or locates configs in the same list.
 */
package com.calnolio.summa.parser.util.parserconfig;

import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ln.base_log.Logger;
import ln.base_util.ArrayUtil;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Subclasses supply createCompanyConfig and may override handleLegacy and fillCompany.
 */
public abstract class ParserConfig
{

  //----------------------------------------------------------------------------
  //                                Constants
  //----------------------------------------------------------------------------

  /** current version */
  private static final String CURRENT_VERSION = "v1";

  //----------------------------------------------------------------------------
  //                                  Fields
  //----------------------------------------------------------------------------

  /** company configurations */
  private List<ParserCompanyConfig> companyConfigs = new ArrayList<>();

  //----------------------------------------------------------------------------
  //                              Constructors
  //----------------------------------------------------------------------------

  protected ParserConfig()
  {
    super();
  }

  protected ParserConfig(SuSaParserAssignmentTableContext context)
  {
    super();
    // A null context leaves the list empty, the same as the no-argument constructor.
    if (context == null)
    {
      return;
    }
    loadFromContext(context);
  }

  //----------------------------------------------------------------------------
  //                               Public API
  //----------------------------------------------------------------------------

  public final int getCompanyConfigCount()
  {
    return companyConfigs.size();
  }

  public final List<ParserCompanyConfig> getCompanyConfigs()
  {
    return CollectionUtil.unmodifiableList(companyConfigs);
  }

  public final void setCompanyConfigs(List<ParserCompanyConfig> companyConfigs)
  {
    // Stores the caller's list itself, so later add and remove calls here change that list as
    // well.
    this.companyConfigs = companyConfigs;
  }

  public final ParserCompanyConfig getCompanyConfig(int index)
  {
    return companyConfigs.get(index);
  }

  public final ParserCompanyConfig getCompanyConfigByName(String name)
  {
    // Linear search with exact, case-sensitive equals that returns the first match in list order,
    // or null when no config has that name.
    for (ParserCompanyConfig companyConfig : companyConfigs)
    {
      if (companyConfig.getName().equals(name))
      {
        return companyConfig;
      }
    }
    return null;
  }

  public Company[] getActivatedCompanies()
  {
    // Keeps list order and skips deactivated configs: with A on, B off and C on the result is A
    // then C, and with none activated it is an empty array.
    Company[] companies = {};
    for (int i = 0; i < getCompanyConfigCount(); ++i)
    {
      ParserCompanyConfig companyConfig = getCompanyConfig(i);
      if (companyConfig.isActivated())
      {
        Company company = new Company();
        fillCompany(company, companyConfig);
        companies = ArrayUtil.addToArray(companies, company, new Company[0]);
      }
    }
    return companies;
  }

  //----------------------------------------------------------------------------
  //                            Abstract Methods
  //----------------------------------------------------------------------------

  protected abstract ParserCompanyConfig createCompanyConfig(LNElement xml);

  //----------------------------------------------------------------------------
  //                               Protected API
  //----------------------------------------------------------------------------

  protected void fillCompany(Company company, ParserCompanyConfig companyConfig)
  {
    // Copies the four shared fields; an override can copy its own settings on top of these.
    company.setName(companyConfig.getName());
    company.setIdInSumma(companyConfig.getIdInSumma());
    company.setIdInDataSource(companyConfig.getIdInDataSource());
    company.setFirstMonthOfFinancialYear(companyConfig.getFirstMonthOfFinancialYear());
  }

  /**
   * Runs in place of XML parsing when the context has no version property; this default adds
   * nothing, so the list stays empty.
   */
  protected void handleLegacy(SuSaParserAssignmentTableContext context)
  {
    // do nothing
  }

  final int indexOfCompanyConfig(ParserCompanyConfig companyConfig)
  {
    // Relies on List.indexOf, so matching follows the configs' equals, and -1 means not found.
    return companyConfigs.indexOf(companyConfig);
  }

  //----------------------------------------------------------------------------
  //                              Internal API
  //----------------------------------------------------------------------------

  protected final void addCompanyConfig(ParserCompanyConfig companyConfig)
  {
    companyConfigs.add(companyConfig);
  }

  final void removeCompanyConfig(ParserCompanyConfig companyConfig)
  {
    // Removes only the first matching entry and does nothing when none matches.
    companyConfigs.remove(companyConfig);
  }

  final void addRenamedCompanyConfig(ParserCompanyConfig companyConfig, String newName)
  {
    // The copy is made by writing the config to XML and rebuilding it through the subclass
    // factory, so subclass settings carry over. Only the name changes, while both IDs and the
    // activation flag stay as in the original. The copy goes to the end of the list and the
    // original remains.
    ParserCompanyConfig copy = createCompanyConfig(companyConfig.toXMLElement());
    copy.setName(newName);
    companyConfigs.add(copy);
  }

  //----------------------------------------------------------------------------
  //                               Private API
  //----------------------------------------------------------------------------

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private void loadFromContext(SuSaParserAssignmentTableContext context)
  {
    String version = context.getProperty("version");
    // A missing version marks the older storage format and goes to handleLegacy; any version other
    // than v1 throws IllegalStateException.
    if (version == null) // Altes Format
    {
      handleLegacy(context);
      return;
    }
    else if (!CURRENT_VERSION.equals(version))
    {
      throw new IllegalStateException("wrong version: " + context.getProperty("version")
          + ", should be: " + CURRENT_VERSION);
    }
    String xmlString = context.getProperty("xml");
    try
    {
      // If parsing throws an IOException, it is logged and loading ends, and any configs appended
      // before the failure remain in the list.
      LNElement xml = XMLUtil.transformStringToXMLElement(xmlString);
      // The double cast only adapts the list returned by getChildren to LNElement. Each
      // CompanyConfig child becomes one config, appended in document order.
      for (LNElement companyConfigElem : (List<LNElement>) (List) xml.getChildren("CompanyConfig"))
      {
        companyConfigs.add(createCompanyConfig(companyConfigElem));
      }
    }
    catch (IOException ex)
    {
      // should never happen: internal xml
      Logger.fatal(ex);
    }
  }

  final SuSaParserAssignmentTableContext toContext()
  {
    // Writes one CompanyConfig child per config, in list order, under an XML root and tags the
    // context with the current version, which is exactly what loadFromContext accepts.
    LNElement rootelem = new LNElement("XML");
    for (ParserCompanyConfig companyConfig : companyConfigs)
    {
      rootelem.addChild(companyConfig.toXMLElement());
    }
    String xmlString = XMLUtil.transformXMLElementToString(rootelem);
    SuSaParserAssignmentTableContext context = new SuSaParserAssignmentTableContext();
    context.setProperty("version", CURRENT_VERSION);
    context.setProperty("xml", xmlString);
    return context;
  }

  //----------------------------------------------------------------------------
  //                            UnsupportedParserConfig
  //----------------------------------------------------------------------------

  static class UnsupportedParserConfig extends ParserConfig
  {
    @Override
    protected ParserCompanyConfig createCompanyConfig(LNElement xml)
    {
      // Loading a v1 context with at least one CompanyConfig child, or calling
      // addRenamedCompanyConfig, throws here; a context without such children still loads with an
      // empty list.
      throw new UnsupportedOperationException();
    }
  }
}
