/*
 * Holds the answer to a posting as five URI paths: the posting itself and its consolidation area,
 * transaction currency, adjustment level and consolidation unit. Jackson builds it through the
 * annotated constructor and writes it back out under the getters' property names. The final fields
 * are set once, exactly as passed in, with no checks. Two instances are equal only when all five
 * paths are equal.
 */
package com.calnolio.summa.shared.container.businessevent.defaultbusinessevent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public class PostingResponse {

  private final URIPath posting;
  private final URIPath consolidationArea;
  private final URIPath transactionCurrency;
  private final URIPath adjustmentLevel;
  private final URIPath consolidationUnit;

  @JsonCreator
  public PostingResponse(
      @JsonProperty("posting") @NotNull URIPath posting,
      @JsonProperty("consolidationArea") @NotNull URIPath consolidationArea,
      @JsonProperty("transactionCurrency") @NotNull URIPath transactionCurrency,
      @JsonProperty("adjustmentLevel") @NotNull URIPath adjustmentLevel,
      @JsonProperty("consolidationUnit") @NotNull URIPath consolidationUnit) {
    this.posting = posting;
    this.consolidationArea = consolidationArea;
    this.transactionCurrency = transactionCurrency;
    this.adjustmentLevel = adjustmentLevel;
    this.consolidationUnit = consolidationUnit;
  }

  @JsonProperty("posting")
  public URIPath getPosting() {
    return posting;
  }

  @JsonProperty("consolidationArea")
  public URIPath getConsolidationArea() {
    return consolidationArea;
  }

  @JsonProperty("transactionCurrency")
  public URIPath getTransactionCurrency() {
    return transactionCurrency;
  }

  @JsonProperty("adjustmentLevel")
  public URIPath getAdjustmentLevel() {
    return adjustmentLevel;
  }

  @JsonProperty("consolidationUnit")
  public URIPath getConsolidationUnit() {
    return consolidationUnit;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    PostingResponse that = (PostingResponse) o;

    // Each field is dereferenced without a null check, relying on the @NotNull constructor
    // contract.
    if (!this.posting.equals(that.posting)) {
      return false;
    }
    if (!this.consolidationArea.equals(that.consolidationArea)) {
      return false;
    }
    if (!this.transactionCurrency.equals(that.transactionCurrency)) {
      return false;
    }
    if (!this.adjustmentLevel.equals(that.adjustmentLevel)) {
      return false;
    }
    return this.consolidationUnit.equals(that.consolidationUnit);
  }

  @Override
  public int hashCode() {
    // Hashes the posting path alone. Equal instances always share that path, so the equals and
    // hashCode contract holds, and responses for the same posting get the same hash.
    return posting.hashCode();
  }
}
