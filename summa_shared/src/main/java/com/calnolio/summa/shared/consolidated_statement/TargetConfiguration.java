package com.calnolio.summa.shared.consolidated_statement;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnolio.lisa.util.ValidationUtil;

import ln.base_data.Data;
import ln.base_data.time.financial.PostingPeriod;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * Defines a target configuration
 */
@SuppressWarnings("unused")
public class TargetConfiguration {

	/**
	 * Creates a new target configuration
	 * @param consolidationUnit Consolidation unit to be used
	 * @param periodOfFirstInclusion The period of the first inclusion
	 * @param queryTransactionTypeOfFirstInclusion The query transaction type of the first inclusion
	 * @param parentJournalFolder The parent journal folder
	 */
	@JsonCreator
	public TargetConfiguration(@JsonProperty(value = "consolidationUnit") @NotNull URIPath consolidationUnit,
							   @JsonProperty(value = "periodOfFirstInclusion") @NotNull PostingPeriod periodOfFirstInclusion,
							   @JsonProperty(value = "queryTransactionTypeOfFirstInclusion") @NotNull URIPath queryTransactionTypeOfFirstInclusion,
							   @JsonProperty(value = "parentJournalFolder") @NotNull URIPath parentJournalFolder) {
		// All four values are validated before any field is assigned, so a failed check leaves no
		// half-built object. The checks run in a different order from the parameters. With several
		// empty inputs, the first reported is consolidationUnit, then periodOfFirstInclusion, then
		// parentJournalFolder, then the query transaction type.
		ValidationUtil.requireNonNil((Data) consolidationUnit, "ConsolidationUnit is not allowed to be empty!");
		ValidationUtil.requireNonNil((Data) periodOfFirstInclusion, "PeriodOfFirstInclusion is not allowed to be empty!");
		ValidationUtil.requireNonNil((Data) parentJournalFolder, "ParentJournalFolder is not allowed to be empty!");
		ValidationUtil.requireNonNil((Data) queryTransactionTypeOfFirstInclusion, "QueryTransactionTypeOfFirstInclusion is not allowed to be empty!");
		// Every field is final. The parameter JSON names match the getter names exactly, and the
		// constructor relies on that pairing to read back what the getters write.
		this.consolidationUnit = consolidationUnit;
		this.periodOfFirstInclusion = periodOfFirstInclusion;
		this.queryTransactionTypeOfFirstInclusion = queryTransactionTypeOfFirstInclusion;
		this.parentJournalFolder = parentJournalFolder;
	}

	/**
	 * Gets the consolidation unit
	 * @return Gets the consolidation unit
	 */
	@JsonProperty("consolidationUnit")
	@NotNull
	public URIPath getConsolidationUnit() {
		return consolidationUnit;
	}

	/**
	 * Gets the post period of the first inclusion
	 * @return The post period of the first inclusion
	 */
	@JsonProperty("periodOfFirstInclusion")
	@NotNull
	public PostingPeriod getPeriodOfFirstInclusion() {
		return periodOfFirstInclusion;
	}

	/**
	 * Gets the query-transaction-type of the first inclusion
	 * @return The URI path of the query transaction type
	 */
	@JsonProperty("queryTransactionTypeOfFirstInclusion")
	@NotNull
	public URIPath getQueryTransactionTypeOfFirstInclusion() {
		return queryTransactionTypeOfFirstInclusion;
	}

	/**
	 * Gets the URI path of the parent journal folder
	 * @return The URI path of the parent journal folder
	 */
	@JsonProperty("parentJournalFolder")
	@NotNull
	public URIPath getParentJournalFolder() {
		return parentJournalFolder;
	}

	@NotNull
	private final URIPath consolidationUnit;

	@NotNull
	private final PostingPeriod periodOfFirstInclusion;

	@NotNull
	private final URIPath queryTransactionTypeOfFirstInclusion;

	@NotNull
	private final URIPath parentJournalFolder;
}
