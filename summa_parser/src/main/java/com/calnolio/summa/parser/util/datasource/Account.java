/*
 * Represents an account of a given AccountType. Its id passes through XMLUtil.enhanceName before
 * the inherited holder stores it, and its period-dependent names come from TechnicalConfigHolder,
 * optionally prefixed. Equality needs the same class, id and account type, while ordering looks at
 * the id alone.
 */
package com.calnolio.summa.parser.util.datasource;

import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Account extends TechnicalConfigHolder implements Comparable<Account> {
  private AccountType accountType;
  private boolean statisticAccount = false;
  private int factor = 1;
  private String namePrefix;

  Account(AccountType accountType, String id, boolean prioResult) {
    super(XMLUtil.enhanceName(id), prioResult);
    this.accountType = accountType;
  }


  public AccountType getAccountType() {
    return accountType;
  }

  public boolean isStatisticAccount() {
    return statisticAccount;
  }

  public int getFactor() {
    return factor;
  }


  @Override
  public String getName(BookingPeriod period) {
    // A null prefix contributes nothing, so the result is just the inherited id-and-text name.
    return (namePrefix != null ? namePrefix : "") + super.getName(period);
  }



  @Override
  public int compareTo(@NotNull Account o) {
    return getId().compareTo(o.getId());
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (super.equals(obj)) {
      Account dbLabeledRange = (Account) obj;
      return accountType.equals(dbLabeledRange.accountType);
    } else {
      return false;
    }

  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 29 * result + accountType.hashCode();
    return result;
  }
}
