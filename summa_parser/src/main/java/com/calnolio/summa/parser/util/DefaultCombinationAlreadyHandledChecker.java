package com.calnolio.summa.parser.util;

import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.summa.shared.CombinationAlreadyHandledChecker;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;

import java.util.HashSet;
import java.util.Set;

/**
 * A tool class that is aware of one or more data sources already processed. Allows to check for import data if it is already present.
 */
public class DefaultCombinationAlreadyHandledChecker implements CombinationAlreadyHandledChecker {
  /**
   * Keys are only ever added, so every combination checked stays recorded for the lifetime of this
   * checker.
   */
  private Set<CombinationKey> handledCombinations = new HashSet<CombinationKey>();
  private boolean ignoreProfitCenterDataSource = false;

  /**
   * Checks if the data for the give data source combination is already handled by this checker or not.
   * 
   * @param externalBookingContext
   *          the data source combination, which should be checked.
   * @return true if the combination of data sources has already been analyzed.
   */
  public boolean combinationAlreadyHandled(ExternalBookingDrillerContext.DataSourceCombination externalBookingContext) throws ImportParseException {
    // Checking is not read-only: the first call with a key records it and returns false, and every
    // later call with an equal key returns true.
    ExternalBookingDrillerContext.DataSource accountDataSource = externalBookingContext.getAccountDataSource();
    ExternalBookingDrillerContext.DataSource profitCenterDataSource = externalBookingContext.getProfitCenterDataSource();
    ExternalBookingDrillerContext.DataSource valuationLevelDataSource = externalBookingContext.getValuationLevelDataSource();
    ExternalBookingDrillerContext.DataSource timeLevelDataSource = externalBookingContext.getTimeLevelDataSource();
    ExternalBookingDrillerContext.DataSource legalEntityPartnerDataSource = externalBookingContext.getLegalEntityPartnerDataSource();

    // When profit centers are ignored, their data source is not read and may be null. All profit
    // centers then collapse to "", so combinations that differ only by profit center count as the
    // same. Otherwise the profit center source, like the account source, must be non-null.
    String profitCenterNr = ignoreProfitCenterDataSource ? "" : profitCenterDataSource.getAttributeValue("profitCenterNr");
    String accountNr = accountDataSource.getAttributeValue("baseAccountNr");
    // A missing optional source maps to "", so it matches a present source whose ID attribute is
    // an empty string.
    String valuationLevel = valuationLevelDataSource != null ? valuationLevelDataSource.getAttributeValue("valuationLevelID") : "";
    String timeLevel = timeLevelDataSource != null ? timeLevelDataSource.getAttributeValue("timeLevelID") : "";
    String legalEntityPartnerNr = legalEntityPartnerDataSource != null ? legalEntityPartnerDataSource.getAttributeValue("legalEntityPartnerNr") : "";

    CombinationKey combinationKey = new CombinationKey(accountNr, profitCenterNr, valuationLevel, timeLevel, legalEntityPartnerNr);

    if (handledCombinations.contains(combinationKey)) {
      return true;
    } else {
      handledCombinations.add(combinationKey);
      return false;
    }
  }

  /**
   * Sets whether the profit center data source is also checked with the other data sources or not. Default is false, i.e. the profit center data source is
   * checked.
   * 
   * @param ignoreProfitCenterDataSource
   *          true if the PC data source will be ignored, false if it's checked.
   */
  public void setIgnoreProfitCenterDataSource(boolean ignoreProfitCenterDataSource) {
    this.ignoreProfitCenterDataSource = ignoreProfitCenterDataSource;
  }

  /**
   * Value key over all five fields. Comparisons are null-safe, but a null attribute and "" are
   * different keys.
   */
  private static class CombinationKey {
    private String accountNr;
    private String profitCenterNr;
    private String valuationLevelId;
    private String timeLevelId;
    private String legalEntityPartnerNr;

    public CombinationKey(String accountNr, String profitCenterNr, String valuationLevelId, String timeLevelId, String legalEntityPartnerNr) {
      this.accountNr = accountNr;
      this.profitCenterNr = profitCenterNr;
      this.valuationLevelId = valuationLevelId;
      this.timeLevelId = timeLevelId;
      this.legalEntityPartnerNr = legalEntityPartnerNr;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof CombinationKey))
        return false;

      CombinationKey that = (CombinationKey) o;

      if (accountNr != null ? !accountNr.equals(that.accountNr) : that.accountNr != null)
        return false;
      if (legalEntityPartnerNr != null ? !legalEntityPartnerNr.equals(that.legalEntityPartnerNr) : that.legalEntityPartnerNr != null)
        return false;
      if (profitCenterNr != null ? !profitCenterNr.equals(that.profitCenterNr) : that.profitCenterNr != null)
        return false;
      if (timeLevelId != null ? !timeLevelId.equals(that.timeLevelId) : that.timeLevelId != null)
        return false;
      if (valuationLevelId != null ? !valuationLevelId.equals(that.valuationLevelId) : that.valuationLevelId != null)
        return false;

      return true;
    }

    /**
     * Uses the same five fields as equals, so equal keys hash alike and HashSet lookups stay
     * consistent.
     */
    @Override
    public int hashCode() {
      int result = accountNr != null ? accountNr.hashCode() : 0;
      result = 31 * result + (profitCenterNr != null ? profitCenterNr.hashCode() : 0);
      result = 31 * result + (valuationLevelId != null ? valuationLevelId.hashCode() : 0);
      result = 31 * result + (timeLevelId != null ? timeLevelId.hashCode() : 0);
      result = 31 * result + (legalEntityPartnerNr != null ? legalEntityPartnerNr.hashCode() : 0);
      return result;
    }
  }
}
