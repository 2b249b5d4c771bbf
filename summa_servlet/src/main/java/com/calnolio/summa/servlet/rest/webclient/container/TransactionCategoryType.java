/*
 * Classifies an entity's transaction category by its object id. Id 1510 means none, four fixed ids
 * map to the built-in categories, and any other id counts as custom.
 */
package com.calnolio.summa.servlet.rest.webclient.container;

import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;

import org.jetbrains.annotations.NotNull;

public enum TransactionCategoryType {
  none,
  custom,
  analysisOfFixedAssets,
  movementInProvisions,
  loans,
  stockholdersEquity,
  ;

  // object IDs of the built-in transaction categories
  private static final long analysisOfFixedAssetsId = 1520L;
  private static final long movementInProvisionsId = 1530L;
  private static final long stockholdersEquityId = 1540L;
  private static final long loansId = 1550L;

  @NotNull
  public static TransactionCategoryType ofTransactionCategoryCapable(@NotNull TransactionCategoryCapable entity) {
    long categoryId = entity.getTransactionCategory().getObjectID();
    // The checks compare against distinct ids, so their order does not change the result. For
    // example, 1530 gives movementInProvisions and 9999 gives custom.
    if (categoryId == 1510L)
      return none;
    if (categoryId == analysisOfFixedAssetsId) return analysisOfFixedAssets;
    if (categoryId == movementInProvisionsId) return movementInProvisions;
    if (categoryId == loansId) return loans;
    if (categoryId == stockholdersEquityId) return stockholdersEquity;
    return custom;
  }
}
