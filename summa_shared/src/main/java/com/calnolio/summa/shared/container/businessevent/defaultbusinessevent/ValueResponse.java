/*
 * Carries four URI path dimensions and a list of posting rows, built by Jackson through the
 * annotated constructor and written out under the same property names by the getters. The
 * constructor checks each input, groups the dimensions into a nested value and copies the rows
 * into its own list. Rows can still be added afterwards, and equality and hash code cover both the
 * dimensions and the rows.
 */
package com.calnolio.summa.shared.container.businessevent.defaultbusinessevent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnolio.lisa.util.ValidationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public class ValueResponse {

    /**
     * Groups the four dimensions so the response's equality and hashing delegate to one value;
     * only the outer class constructs it.
     */
    public static class PostingRowDimensions {

        @NotNull
        private final URIPath dataLevel;

        @NotNull
        private final URIPath adjustmentLevel;

        @NotNull
        private final URIPath organisationElement;

        @NotNull
        private final URIPath displayCurrency;

        private PostingRowDimensions(@NotNull URIPath dataLevel, @NotNull URIPath adjustmentLevel,
                                     @NotNull URIPath organisationElement, @NotNull URIPath displayCurrency) {
            this.dataLevel = dataLevel;
            this.adjustmentLevel = adjustmentLevel;
            this.organisationElement = organisationElement;
            this.displayCurrency = displayCurrency;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PostingRowDimensions that = (PostingRowDimensions) o;

            if (!dataLevel.equals(that.dataLevel)) return false;
            if (!adjustmentLevel.equals(that.adjustmentLevel)) return false;
            if (!organisationElement.equals(that.organisationElement)) return false;
            return displayCurrency.equals(that.displayCurrency);

        }

        @Override
        public int hashCode() {
            // Combines the four hashes with multiplier 31 over the same fields equals compares, so
            // equal dimensions hash alike.
            int result = dataLevel.hashCode();
            result = 31 * result + adjustmentLevel.hashCode();
            result = 31 * result + organisationElement.hashCode();
            result = 31 * result + displayCurrency.hashCode();
            return result;
        }
    }

    @NotNull
    private final ValueResponse.PostingRowDimensions dimensions;

    @NotNull
    private final List<PostingRowInfo> postingRows;


    @JsonCreator
    public ValueResponse(@JsonProperty("dataLevel") @NotNull URIPath dataLevel,
                         @JsonProperty("adjustmentLevel") @NotNull URIPath adjustmentLevel,
                         @JsonProperty("organisationElement") @NotNull URIPath organisationElement,
                         @JsonProperty("displayCurrency") @NotNull URIPath displayCurrency,
                         @JsonProperty("postingRows") @NotNull List<PostingRowInfo> postingRows) {
        // The three level and element paths are checked with requireNonNil after a cast to Data,
        // displayCurrency only with requireNonNull, and postingRows must not be empty.
        ValidationUtil.requireNonNil((Data) dataLevel, "DataLevel is not allowed to be empty!");
        ValidationUtil.requireNonNil((Data) adjustmentLevel, "AdjustmentLevel is not allowed to be empty!");
        ValidationUtil.requireNonNil((Data) organisationElement, "OrganisationElement is not allowed to be empty!");
        ValidationUtil.requireNonNull(displayCurrency, "DisplayCurrency is not allowed to be empty!");
        ValidationUtil.requireNonEmpty(postingRows, "PostingRowInfos are not allowed to be empty!");

        this.dimensions = new PostingRowDimensions(dataLevel, adjustmentLevel, organisationElement, displayCurrency);
        // Copying keeps later changes to the caller's list out of this object and lets
        // addPostingRow append even if the given list is fixed-size.
        this.postingRows = new ArrayList<>(postingRows);
    }

    /**
     * Each getter reads from the dimensions value under the same JSON name as its constructor
     * parameter, so a serialized response can be read back through the creator.
     */
    @JsonProperty("dataLevel")
    @NotNull
    public URIPath getDataLevel() {
        return dimensions.dataLevel;
    }

    @JsonProperty("adjustmentLevel")
    @NotNull
    public URIPath getAdjustmentLevel() {
        return dimensions.adjustmentLevel;
    }

    @JsonProperty("organisationElement")
    @NotNull
    public URIPath getOrganisationElement() {
        return dimensions.organisationElement;
    }

    @JsonProperty("displayCurrency")
    @NotNull
    public URIPath getDisplayCurrency() {
        return dimensions.displayCurrency;
    }

    @JsonProperty("postingRows")
    @NotNull
    public List<PostingRowInfo> getPostingRows() {
        // A read-only view of the internal list, so it shows rows added later but rejects changes
        // made through it.
        return Collections.unmodifiableList(postingRows);
    }

    public void addPostingRow(PostingRowInfo info) {
        // Adding rows changes equals and hashCode, so an instance used as a hash key must not be
        // changed while stored.
        this.postingRows.add(info);
    }

    public void addPostingRows(Collection<PostingRowInfo> postingRows) {
        this.postingRows.addAll(postingRows);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ValueResponse that = (ValueResponse) o;

        if (!this.dimensions.equals(that.dimensions)) return false;
        // List equality depends on order, so the same rows in a different order make two responses
        // unequal.
        return postingRows.equals(that.postingRows);
    }

    @Override
    public int hashCode() {
        int result = dimensions.hashCode();
        result = 31 * result + postingRows.hashCode();
        return result;
    }
}
