/*
 * Immutable value holding the five URI paths that place a posting: data level, adjustment level,
 * display currency, financial unit and parent folder. PostingInfo builds one from its constructor
 * arguments and forwards its own path getters to it, so the placement can be compared apart from
 * the posting rows. equals and hashCode both cover all five paths.
 */
package com.calnolio.summa.shared.container.businessevent.defaultbusinessevent;

import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public class PostingDimensions {

  @NotNull private final URIPath dataLevel;
  @NotNull private final URIPath adjustmentLevel;
  @NotNull private final URIPath displayCurrency;
  @NotNull private final URIPath financialUnit;
  @NotNull private final URIPath parentFolder;

  /**
   * Package-private: code outside this package gets instances from
   * PostingInfo.getPostingDimensions rather than by calling new.
   */
  PostingDimensions(
      @NotNull URIPath dataLevel,
      @NotNull URIPath adjustmentLevel,
      @NotNull URIPath displayCurrency,
      @NotNull URIPath financialUnit,
      @NotNull URIPath parentFolder) {
    this.dataLevel = dataLevel;
    this.adjustmentLevel = adjustmentLevel;
    this.displayCurrency = displayCurrency;
    this.financialUnit = financialUnit;
    this.parentFolder = parentFolder;
  }

  @NotNull
  public URIPath getDataLevel() {
    return dataLevel;
  }

  @NotNull
  public URIPath getAdjustmentLevel() {
    return adjustmentLevel;
  }

  @NotNull
  public URIPath getDisplayCurrency() {
    return displayCurrency;
  }

  @NotNull
  public URIPath getFinancialUnit() {
    return financialUnit;
  }

  @NotNull
  public URIPath getParentFolder() {
    return parentFolder;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    PostingDimensions that = (PostingDimensions) o;

    // Each field is dereferenced without a null check, relying on the non-null contract of all
    // five paths.
    if (!dataLevel.equals(that.dataLevel)) {
      return false;
    }
    if (!adjustmentLevel.equals(that.adjustmentLevel)) {
      return false;
    }
    if (!displayCurrency.equals(that.displayCurrency)) {
      return false;
    }
    if (!financialUnit.equals(that.financialUnit)) {
      return false;
    }
    return parentFolder.equals(that.parentFolder);
  }

  @Override
  public int hashCode() {
    // Hashes all five paths in field order with the multiplier 31, matching the fields equals
    // compares.
    int result = dataLevel.hashCode();
    result = 31 * result + adjustmentLevel.hashCode();
    result = 31 * result + displayCurrency.hashCode();
    result = 31 * result + financialUnit.hashCode();
    result = 31 * result + parentFolder.hashCode();
    return result;
  }
}
