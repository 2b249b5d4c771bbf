/*
 * Fluent builder for PostingInfo: each setter stores one argument and returns the builder, and
 * build passes all six values to the PostingInfo constructor. The setters check nothing, so
 * validation is left to that constructor and any field never set reaches it as null.
 */
package com.calnolio.summa.shared.container.businessevent.defaultbusinessevent;

import java.util.List;

import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public class PostingInfoBuilder {

  private URIPath dataLevel;
  private URIPath adjustmentLevel;
  private URIPath displayCurrency;
  private URIPath financialUnit;
  private URIPath parentFolder;
  private List<PostingRowInfo> postingRowInfos;

  public PostingInfoBuilder setDataLevel(@NotNull URIPath dataLevel) {
    this.dataLevel = dataLevel;
    return this;
  }

  public PostingInfoBuilder setAdjustmentLevel(@NotNull URIPath adjustmentLevel) {
    this.adjustmentLevel = adjustmentLevel;
    return this;
  }

  public PostingInfoBuilder setDisplayCurrency(@NotNull URIPath displayCurrency) {
    this.displayCurrency = displayCurrency;
    return this;
  }

  public PostingInfoBuilder setFinancialUnit(@NotNull URIPath financialUnit) {
    this.financialUnit = financialUnit;
    return this;
  }

  public PostingInfoBuilder setParentFolder(@NotNull URIPath parentFolder) {
    this.parentFolder = parentFolder;
    return this;
  }

  public PostingInfoBuilder setPostingRowInfos(@NotNull List<PostingRowInfo> postingRowInfos) {
    // Stores the caller's list reference, which PostingInfo later wraps without copying.
    this.postingRowInfos = postingRowInfos;
    return this;
  }

  /**
   * Can be called more than once; each call makes a new PostingInfo from the current fields, and
   * all of them share the same row list.
   */
  public PostingInfo build() {
    return new PostingInfo(
        dataLevel,
        adjustmentLevel,
        displayCurrency,
        financialUnit,
        parentFolder,
        postingRowInfos);
  }
}
