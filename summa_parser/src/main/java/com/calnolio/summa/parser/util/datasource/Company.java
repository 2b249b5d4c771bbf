/*
 * Describes a company as a set of named string properties held by AssignmentTableProperty, with
 * typed getters and setters over fixed keys. Instances are built empty, from a string or from an
 * LNElement, and handleLegacyImport maps older imports to the current keys. Numeric settings are
 * stored as decimal strings and fall back to defaults when absent, and companies order by name.
 */
package com.calnolio.summa.parser.util.datasource;

import com.calnolio.summa.parser.util.AssignmentTableProperty;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import ln.base_util.StringUtil;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Company extends AssignmentTableProperty implements Comparable<Company> {

  /*
   * use Constants as keys for more readable code
   */
  private static final String NAME = "name";
  private static final String ID_IN_SUMMA = "idInSumma";
  private static final String ID_IN_SOURCE = "idInSource";
  private static final String DATABASE = "database";
  private static final String FIRST_MONTH_OF_FINANCIAL_YEAR = "firstMonthOfFinancialYear";
  private static final String CATEGORY = "category";
  private final static String FOLDER = "folder";
  private static final String CURRENCY = "currency";
  private static final String VALUATION_LEVEL = "valuationLevel";
  private static final String PERIOD_OFFSET = "periodOffset";


  public static List<Company> fromString(String data) {
    return fromString(Company.class, data);
  }

  public static Company[] fromStringToArray(String data) {
    List<Company> companyList = fromString(Company.class, data);
    return companyList.toArray(new Company[companyList.size()]);
  }

  public static String toString(List companyList) {
    return AssignmentTableProperty.toString(companyList);
  }


  /**
   * All three identifying strings start empty, so isEmpty reports true until a name and a Summa id
   * are set.
   */
  public Company() {
    setName("");
    setIdInDataSource("");
    setIdInSumma("");
  }

  public Company(String data) {
    super(data);
  }

  public Company(LNElement element) {
    super(element);
  }

  @Override
  protected void handleLegacyImport() {
    // The legacy dboName value moves to the database key, and the old key is dropped.
    if (getProperty("dboName") != null) {
      String prev = getProperty("dboName");
      removeProperty("dboName");
      setProperty(DATABASE, prev);
    }
    // A legacy id fills both the Summa id and the source id.
    if (getProperty("id") != null) {
      String prev = getProperty("id");
      removeProperty("id");
      setIdInSumma(prev);
      setIdInDataSource(prev);
    }
    // Runs after the id migration, so the name is used only when no Summa id came from either the
    // current or the legacy key.
    if (StringUtil.isEmpty(getProperty(ID_IN_SUMMA))) {
      setIdInSumma(getName());
    }
  }


  @Override
  public int compareTo(@NotNull Company o) {
    // Ordering is by name alone, so two companies with the same name compare as 0.
    return Comparator.comparing(Company::getName).compare(this, o);
  }


  /*
   * setter methods with properties
   */
  public void setName(@NotNull String name) {
    setProperty(NAME, name);
  }

  public void setIdInDataSource(@NotNull String id) {
    setProperty(ID_IN_SOURCE, id);
  }

  public void setIdInSumma(@NotNull String id) {
    setProperty(ID_IN_SUMMA, id);
  }

  public void setFirstMonthOfFinancialYear(int month) {
    setProperty(FIRST_MONTH_OF_FINANCIAL_YEAR, Integer.toString(month));
  }

  public void setCategory(@Nullable String category) {
    setProperty(CATEGORY, category);
  }

  public void setFolder(@Nullable String folder) {
    setProperty(FOLDER, folder);
  }

  public void setPeriodOffset(int periodOffset) {
    setProperty(PERIOD_OFFSET, Integer.toString(periodOffset));
  }

  public void setCurrency(String currencyCode) {
    setProperty(CURRENCY, currencyCode);
  }

  public void setValuationLevel(String valuationLevel) {
    setProperty(VALUATION_LEVEL, valuationLevel);
  }

  /*
   * getter methods with return values
   */
  @NotNull
  public String getName() {
    return getProperty(NAME);
  }

  @NotNull
  public String getIdInSumma() {
    return getProperty(ID_IN_SUMMA);
  }

  @NotNull
  public String getIdInDataSource() {
    return getProperty(ID_IN_SOURCE);
  }

  public String getDatabase() {
    return getProperty(DATABASE);
  }

  public int getFirstMonthOfFinancialYear() {
    String value = getProperty(FIRST_MONTH_OF_FINANCIAL_YEAR);
    // Missing or empty means the financial year starts in month 1; a non-numeric value makes
    // parseInt throw NumberFormatException.
    if (StringUtil.isEmpty(value)) {
      return 1;
    }
    return Integer.parseInt(value);
  }

  @NotNull
  public String getCategory() {
    String category = getProperty(CATEGORY);
    // A missing category reads as the empty string, as the NotNull contract needs.
    return Objects.requireNonNullElse(category, "");
  }

  @NotNull
  public String getFolder() {
    String folder = getProperty(FOLDER);
    return Objects.requireNonNullElse(folder, "");
  }

  public int getPeriodOffset() {
    String value = getProperty(PERIOD_OFFSET);
    // Defaults to 0 when unset; as with the first month, a non-numeric value throws
    // NumberFormatException.
    if (StringUtil.isEmpty(value)) {
      return 0;
    }
    return Integer.parseInt(value);
  }

  public String getCurrency() {
    return getProperty(CURRENCY);
  }

  public String getValuationLevel() {
    return getProperty(VALUATION_LEVEL);
  }

  @Override
  public boolean isEmpty() {
    // A company counts as empty when either its name or its Summa id has no characters.
    return getName().length() == 0 || getIdInSumma().length() == 0;
  }

  @Override
  public String toString() {
    return getName();

  }
}
