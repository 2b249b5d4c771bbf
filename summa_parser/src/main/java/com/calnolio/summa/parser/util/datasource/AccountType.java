/*
 * Fixed account kinds: the private constructor limits instances to the two constants, so without
 * an equals override they compare by identity, and toString yields the long name, e.g.
 * "Controlling Account".
 */
package com.calnolio.summa.parser.util.datasource;

public class AccountType {
  public static final AccountType GL_ACCOUNT =
      new AccountType("GL", "General Ledger Account");
  public static final AccountType CO_ACCOUNT = new AccountType("CO", "Controlling Account");
  private String id;
  private String name;

  private AccountType(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return getName();
  }
}
