/*
 * Records which of ten element kinds (accounts, positions and so on) a view hides, plus a derived
 * active flag that is true when any of them is hidden. Values come from the no-argument
 * constructor (nothing hidden), from the flag constructor, or from the string constructor, which
 * parses the output of toPersistent. Both the flag constructor and parsePersistent end by setting
 * active from calculateIsActive. There are no setters, so active stays in step with the flags
 * after construction. equals and hashCode compare the ten hide flags and leave active out, since
 * it follows from them.
 */
package com.calnolio.summa.shared.viewconfig;

import ln.base_util.LNStringTokenizer;

public class HideElementsConfiguration {
	/**
	 * Shared instance with all ten flags false, so active is false; it equals any instance made by
	 * the no-argument constructor.
	 */
	public static final HideElementsConfiguration   ALL_FILTERS_DEACTIVATED                 = new HideElementsConfiguration(false, false, false, false, false, false, false, false, false, false);

	// initials: show all elements
	private boolean                          		hideAccounts                  = false;
	private boolean                          		hidePositions                 = false;
	private boolean                          		hideCalculationSums           = false;
	private boolean                          		hideFormulas                  = false;
	private boolean                          		hideCalculationSpecials       = false;
	private boolean                          		hideOrganisationElements      = false;
	private boolean                          		hideConsolidationSums         = false;
	private boolean                          		hideValuationLevels           = false;
	private boolean                          		hideLegalEntityPartners       = false;
	private boolean                          		hideTransactionTypes          = false;

	/**
	 * Cached result of calculateIsActive; false by default, which matches all flags false.
	 */
	private boolean                          		active                        = false;

	private static final String                     PERSISTENT_PREFIX           	= "HideElementsConfiguration_V1";
	private static final String                     SEPARATOR                   	= "|";

	// -------------------------------------------------------------------------------------
	public HideElementsConfiguration() {
		super();
	}

	// -------------------------------------------------------------------------------------
	public HideElementsConfiguration(final String persistent) {
		super();
		// Throws IllegalArgumentException if the first token is not PERSISTENT_PREFIX.
		parsePersistent(persistent);
	}


	// -------------------------------------------------------------------------------------	
    public HideElementsConfiguration (boolean hideAccounts,
								  	  boolean hidePositions,
								  	  boolean hideCalculationSums,
								  	  boolean hideFormulas,
								  	  boolean hideCalculationSpecials,
								  	  boolean hideOrganisationElements,
								  	  boolean hideConsolidationSums,
								  	  boolean hideValuationLevels,
								  	  boolean hideLegalEntityPartners,
								  	  boolean hideTransactionTypes
	) {

		this.hideAccounts = hideAccounts;
		this.hidePositions = hidePositions && hideAccounts; // cannot hide positions if the accounts are not hide as well..
		this.hideCalculationSums = hideCalculationSums;
		this.hideFormulas = hideFormulas;
		this.hideCalculationSpecials = hideCalculationSpecials;
		this.hideOrganisationElements = hideOrganisationElements;
		this.hideConsolidationSums = hideConsolidationSums;
		this.hideValuationLevels = hideValuationLevels;
		this.hideLegalEntityPartners = hideLegalEntityPartners;
		this.hideTransactionTypes = hideTransactionTypes;
		// Must run after every field assignment above, because it reads the finished flags.
		this.active = calculateIsActive();
	}

	// -------------------------------------------------------------------------------------
	public boolean isHideAccounts() {
		return hideAccounts;
	}

	// -------------------------------------------------------------------------------------
	public boolean isHidePositions() {
		return hidePositions;
	}

	// -------------------------------------------------------------------------------------
	public boolean isHideConsolidationSums() {
		return hideConsolidationSums;
	}

	// -------------------------------------------------------------------------------------
	public boolean isHideOrganisationElements() {
		return hideOrganisationElements;
	}

	// -------------------------------------------------------------------------------------
	public boolean isHideValuationLevels() {
		return hideValuationLevels;
	}

	// -------------------------------------------------------------------------------------
	public boolean isHideLegalEntityPartners() {
		return hideLegalEntityPartners;
	}

	// -------------------------------------------------------------------------------------
	public boolean isHideTransactionTypes() {
		return hideTransactionTypes;
	}

	// -------------------------------------------------------------------------------------
	public boolean isHideCalculationSums() {
		return hideCalculationSums;
	}

	// -------------------------------------------------------------------------------------
	public boolean isHideFormulas() {
		return hideFormulas;
	}

	// -------------------------------------------------------------------------------------
	public boolean isHideCalculationSpecials() {
		return hideCalculationSpecials;
	}

	// -------------------------------------------------------------------------------------
	public boolean isActive() {
		return active;
	};

	// -------------------------------------------------------------------------------------
	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		// instanceof lets subclass instances compare equal when the ten flags match.
		if (!(o instanceof HideElementsConfiguration))
			return false;

		final HideElementsConfiguration that = (HideElementsConfiguration) o;

		if (hideAccounts != that.hideAccounts)
			return false;
		if (hideCalculationSpecials != that.hideCalculationSpecials)
			return false;
		if (hideCalculationSums != that.hideCalculationSums)
			return false;
		if (hideConsolidationSums != that.hideConsolidationSums)
			return false;
		if (hideOrganisationElements != that.hideOrganisationElements)
			return false;
		if (hideFormulas != that.hideFormulas)
			return false;
		if (hidePositions != that.hidePositions)
			return false;
		if (hideValuationLevels != that.hideValuationLevels)
			return false;
		if (hideLegalEntityPartners != that.hideLegalEntityPartners)
			return false;
		return hideTransactionTypes == that.hideTransactionTypes;

	}

	// -------------------------------------------------------------------------------------
	@Override
	public int hashCode() {
		// Same 31-multiplier folding as the other view configs. Only hideTransactionTypes true
		// gives 1, and only hideLegalEntityPartners true gives 31.
		int result = (hideAccounts ? 1 : 0);
		result = 31 * result + (hidePositions ? 1 : 0);
		result = 31 * result + (hideCalculationSums ? 1 : 0);
		result = 31 * result + (hideFormulas ? 1 : 0);
		result = 31 * result + (hideCalculationSpecials ? 1 : 0);
		result = 31 * result + (hideOrganisationElements ? 1 : 0);
		result = 31 * result + (hideConsolidationSums ? 1 : 0);
		result = 31 * result + (hideValuationLevels ? 1 : 0);
		result = 31 * result + (hideLegalEntityPartners ? 1 : 0);
		result = 31 * result + (hideTransactionTypes ? 1 : 0);
		return result;
	}

	// -------------------------------------------------------------------------------------	
	private void parsePersistent(final String persistent) {

		final LNStringTokenizer tokenizer = new LNStringTokenizer(persistent, SEPARATOR);

		// The header must equal the prefix exactly, which is why toPersistent writes a separator
		// straight after it.
		final String header = tokenizer.nextToken();
		if (!PERSISTENT_PREFIX.equals(header)) { throw new IllegalArgumentException("Could not parse: " + persistent); }

		// Fields are read in toPersistent's order, where consolidation sums come before
		// organisation elements, unlike the constructor's parameter order. Changing the order in
		// only one of the two methods would swap those two flags.
		hideAccounts = Boolean.valueOf(tokenizer.nextToken());
		// Unlike the flag constructor, this takes the stored hidePositions value as is, without
		// the hideAccounts check.
		hidePositions = Boolean.valueOf(tokenizer.nextToken());
		hideCalculationSums = Boolean.valueOf(tokenizer.nextToken());
		hideFormulas = Boolean.valueOf(tokenizer.nextToken());
		hideCalculationSpecials = Boolean.valueOf(tokenizer.nextToken());
		hideConsolidationSums = Boolean.valueOf(tokenizer.nextToken());
		hideOrganisationElements = Boolean.valueOf(tokenizer.nextToken());
		hideValuationLevels = Boolean.valueOf(tokenizer.nextToken());
		hideLegalEntityPartners = Boolean.valueOf(tokenizer.nextToken());
		hideTransactionTypes = Boolean.valueOf(tokenizer.nextToken());
		// Recomputed last so it reflects the parsed flags.
		active = calculateIsActive();
	}

	// -------------------------------------------------------------------------------------
	public String toPersistent() {

		// With only hideAccounts set this gives
		// HideElementsConfiguration_V1|true|false|false|false|false|false|false|false|false|false.
		final StringBuilder resultBuilder = new StringBuilder();

		resultBuilder.append(PERSISTENT_PREFIX);
		resultBuilder.append(SEPARATOR);
		resultBuilder.append(hideAccounts);
		resultBuilder.append(SEPARATOR);
		resultBuilder.append(hidePositions);
		resultBuilder.append(SEPARATOR);
		resultBuilder.append(hideCalculationSums);
		resultBuilder.append(SEPARATOR);
		resultBuilder.append(hideFormulas);
		resultBuilder.append(SEPARATOR);
		resultBuilder.append(hideCalculationSpecials);
		resultBuilder.append(SEPARATOR);
		resultBuilder.append(hideConsolidationSums);
		resultBuilder.append(SEPARATOR);
		resultBuilder.append(hideOrganisationElements);
		resultBuilder.append(SEPARATOR);
		resultBuilder.append(hideValuationLevels);
		resultBuilder.append(SEPARATOR);
		resultBuilder.append(hideLegalEntityPartners);
		resultBuilder.append(SEPARATOR);
		resultBuilder.append(hideTransactionTypes);

		return resultBuilder.toString();
	}

	// -------------------------------------------------------------------------------------
	public boolean calculateIsActive() {

		// Returns true as soon as any of the ten flags is set, and the order of the checks does
		// not change the result. Being public it can be called at any time, but the stored active
		// field is set only in the flag constructor and parsePersistent.
		if (hideAccounts) {
			return true;
		}
		if (hidePositions) {
			return true;
		}
		if (hideOrganisationElements) {
			return true;
		}

		if (hideValuationLevels) {
			return true;
		}
		if (hideLegalEntityPartners) {
			return true;
		}
		if (hideTransactionTypes) {
			return true;
		}
		if (hideCalculationSums) {
			return true;
		}
		if (hideFormulas) {
			return true;
		}
		if (hideCalculationSpecials) {
			return true;
		}
		if (hideConsolidationSums) {
			return true;
		}

		return false;
	}
}
