/*
 * Carries the data of a posting for JSON: five placement paths plus a list of posting rows.
 * Jackson creates it through the annotated constructor, which validates the inputs, bundles the
 * paths into a PostingDimensions and wraps the rows. The getters write the same JSON property
 * names back out, with the parent folder under "folder", while @JsonIgnore keeps
 * getPostingDimensions out of the JSON. PostingInfoBuilder is the other way to create one.
 */
package com.calnolio.summa.shared.container.businessevent.defaultbusinessevent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnolio.lisa.util.ValidationUtil;

import java.util.Collections;
import java.util.List;

import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public class PostingInfo {

  @NotNull private final PostingDimensions postingDimensions;
  @NotNull private final List<PostingRowInfo> postingRows;

  @JsonCreator
  public PostingInfo(
      @JsonProperty("dataLevel") @NotNull URIPath dataLevel,
      @JsonProperty("adjustmentLevel") @NotNull URIPath adjustmentLevel,
      @JsonProperty("displayCurrency") @NotNull URIPath displayCurrency,
      @JsonProperty("financialUnit") @NotNull URIPath financialUnit,
      @JsonProperty("folder") @NotNull URIPath parentFolder,
      @JsonProperty("postingRowInfos") @NotNull List<PostingRowInfo> postingRowInfos) {
    // All checks run before any field is assigned, so a failing check ends construction before
    // anything is stored.
    ValidationUtil.requireNonNil(dataLevel, "DataLevel is not allowed to be empty!");
    ValidationUtil.requireNonNil(adjustmentLevel, "AdjustmentLevel is not allowed to be empty!");
    ValidationUtil.requireNonNull(displayCurrency, "DisplayCurrency is not allowed to be empty!");
    ValidationUtil.requireNonNil(financialUnit, "FinancialUnit is not allowed to be nil!");
    ValidationUtil.requireNonNil(parentFolder, "ParentFolder is not allowed to be nil!");
    ValidationUtil.requireNonNullAndNoNullElements(
        postingRowInfos, "BookingRowInfos are not allowed to be empty!");
    this.postingDimensions =
        new PostingDimensions(
            dataLevel, adjustmentLevel, displayCurrency, financialUnit, parentFolder);
    // unmodifiableList wraps the caller's list without copying it, so later changes to that list
    // show through here; callers should not change it after passing it in.
    this.postingRows = Collections.unmodifiableList(postingRowInfos);
  }

  @JsonIgnore
  @NotNull
  public PostingDimensions getPostingDimensions() {
    return postingDimensions;
  }

  @JsonProperty("dataLevel")
  @NotNull
  public URIPath getDataLevel() {
    // Each path getter reads through postingDimensions, so the JSON keeps a flat shape with one
    // property per path.
    return postingDimensions.getDataLevel();
  }

  @JsonProperty("adjustmentLevel")
  @NotNull
  public URIPath getAdjustmentLevel() {
    return postingDimensions.getAdjustmentLevel();
  }

  @JsonProperty("displayCurrency")
  @NotNull
  public URIPath getDisplayCurrency() {
    return postingDimensions.getDisplayCurrency();
  }

  @JsonProperty("financialUnit")
  @NotNull
  public URIPath getFinancialUnit() {
    return postingDimensions.getFinancialUnit();
  }

  @JsonProperty("folder")
  @NotNull
  public URIPath getParentFolder() {
    return postingDimensions.getParentFolder();
  }

  @JsonProperty("postingRowInfos")
  @NotNull
  public List<PostingRowInfo> getPostingRows() {
    return postingRows;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    PostingInfo that = (PostingInfo) o;

    if (!postingDimensions.equals(that.postingDimensions)) {
      return false;
    }
    // Row lists compare element by element in order, so the same rows in a different order make a
    // different PostingInfo.
    return postingRows.equals(that.postingRows);
  }

  @Override
  public int hashCode() {
    int result = postingDimensions.hashCode();
    result = 31 * result + postingRows.hashCode();
    return result;
  }
}
