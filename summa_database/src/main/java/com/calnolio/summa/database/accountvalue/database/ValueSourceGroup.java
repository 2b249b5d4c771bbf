/*
 * Defines named, fixed sets of ValueSource constants, each stored as the array passed to its
 * constructor. getValueSources and toString read that array, and getSetFromValueSourceGroup copies
 * it into a HashSet for membership tests. getGroupFromValueSource goes from one source to the
 * group that holds only that source. getValueSourceGroupSubsetOnTarget maps a group either to
 * itself, to ALL_AS_DEFAULT_VALUE_STORABLE_ON_TARGET, or to EMPTY.
 */
package com.calnolio.summa.database.accountvalue.database;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The Enum ValueSourceGroup groups value sources.
 */
public enum ValueSourceGroup {
	
	/**
	 * Fourteen sources. SYNCHRONIZATION_EXCLUSION holds the same sources minus
	 * YTD_CURRENCY_CONVERSION. ALL_AS_DEFAULT_VALUE_STORABLE_ON_TARGET holds exactly the first
	 * five entries listed here.
	 */
	ALL_AS_DEFAULT_VALUE_STORABLE(
			ValueSource.YTD_CURRENCY_CONVERSION,
			ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_SALDO,
			ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_DELTA,
			ValueSource.PERIOD_END,
			ValueSource.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO,
			ValueSource.QUOTE,
			ValueSource.QUOTE_TRANSACTION_TYPE_GROUP_ADJUSTMENT,
			ValueSource.QUOTE_ROUNDING_ERROR,
			ValueSource.QUOTED_CARRY_FORWARD,
			ValueSource.QUOTED_CONSOLIDATION_SALDO_SWITCH,
			ValueSource.SALDO_SWITCH,
			ValueSource.SALDO_SWITCHED_PERIOD_END,
			ValueSource.CONSOLIDATION_SALDO_SWITCH,
			ValueSource.CONSOLIDATION_SALDO_SWITCHED_PERIOD_END
	),

	/**
	 * Compared with ALL_AS_DEFAULT_VALUE_STORABLE, this set lacks YTD_CURRENCY_CONVERSION and
	 * PERIOD_END and adds CURRENCY_ROUNDING_ERROR.
	 */
	ALL_DATA_TRANSFER_CONSOLIDATION_VALUES(
			ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_SALDO,
			ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_DELTA,
			ValueSource.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO,
			ValueSource.QUOTE,
			ValueSource.QUOTE_TRANSACTION_TYPE_GROUP_ADJUSTMENT,
			ValueSource.QUOTE_ROUNDING_ERROR,
			ValueSource.QUOTED_CARRY_FORWARD,
			ValueSource.QUOTED_CONSOLIDATION_SALDO_SWITCH,
			ValueSource.SALDO_SWITCH,
			ValueSource.SALDO_SWITCHED_PERIOD_END,
			ValueSource.CONSOLIDATION_SALDO_SWITCH,
			ValueSource.CONSOLIDATION_SALDO_SWITCHED_PERIOD_END,
			ValueSource.CURRENCY_ROUNDING_ERROR
	),

	/**
	 * Returned by getValueSourceGroupSubsetOnTarget both for ALL_AS_DEFAULT_VALUE_STORABLE and for
	 * itself.
	 */
	ALL_AS_DEFAULT_VALUE_STORABLE_ON_TARGET(
			ValueSource.YTD_CURRENCY_CONVERSION,
			ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_SALDO,
			ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_DELTA,
			ValueSource.PERIOD_END,
			ValueSource.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO
	),

	CARRY_FORWARD_CALCULATION_EXCLUSION(
			ValueSource.PERIOD_END,
			ValueSource.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO
	),

	CARRY_FORWARD_DELTA_AND_SALDO(
			ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_DELTA,
			ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_SALDO
	),

	CONSOLIDATION_SALDO_SWITCH(ValueSource.CONSOLIDATION_SALDO_SWITCH),

	CONSOLIDATION_SALDO_SWITCHED_PERIOD_END(ValueSource.CONSOLIDATION_SALDO_SWITCHED_PERIOD_END),
	CONSOLIDATION_SALDO_SWITCH_AND_CONSOLIDATION_SALDO_SWITCHED_PERIOD_END(
		ValueSource.CONSOLIDATION_SALDO_SWITCH ,
		ValueSource.CONSOLIDATION_SALDO_SWITCHED_PERIOD_END
	),

	CURRENCY_ROUNDING_ERROR(ValueSource.CURRENCY_ROUNDING_ERROR),

	/**
	 * Built with no arguments, so its array has length zero rather than being null. It is the
	 * result for a null source and the fallback of getValueSourceGroupSubsetOnTarget.
	 */
	EMPTY,

	IMPORT_EXCLUSION(
		ValueSource.YTD_CURRENCY_CONVERSION,
		ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_DELTA,
		ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_SALDO,
		ValueSource.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO,
		ValueSource.PERIOD_END,
		ValueSource.CURRENCY_ROUNDING_ERROR,
		ValueSource.SALDO_SWITCH,
		ValueSource.SALDO_SWITCHED_PERIOD_END,
		ValueSource.CONSOLIDATION_SALDO_SWITCH,
		ValueSource.CONSOLIDATION_SALDO_SWITCHED_PERIOD_END
	),

	PERIOD_END_CALCULATION_EXCLUSION(
			ValueSource.PERIOD_END,
			ValueSource.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO,
			ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_SALDO,
			ValueSource.CURRENCY_ROUNDING_ERROR,
			ValueSource.SALDO_SWITCH,
			ValueSource.SALDO_SWITCHED_PERIOD_END,
			ValueSource.CONSOLIDATION_SALDO_SWITCH,
			ValueSource.CONSOLIDATION_SALDO_SWITCHED_PERIOD_END

	),

	CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO(
			ValueSource.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO
	),

	PERIOD_END_DEFAULT(
			ValueSource.PERIOD_END
	),
	/**
	 * Same sources as CARRY_FORWARD_CALCULATION_EXCLUSION, but a separate constant, so identity
	 * checks such as the switch in getValueSourceGroupSubsetOnTarget tell them apart.
	 */
	PERIOD_END_DEFAULT_AND_CARRY_FORWARD(
			ValueSource.PERIOD_END,
			ValueSource.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO
	),
	PERIOD_END_ON_REFERENCE(
			ValueSource.QUOTED_PERIOD_END,
			ValueSource.SALDO_SWITCHED_PERIOD_END,
			ValueSource.CONSOLIDATION_SALDO_SWITCHED_PERIOD_END
	),
	/**
	 * PERIOD_END_ON_REFERENCE without CONSOLIDATION_SALDO_SWITCHED_PERIOD_END.
	 */
	PERIOD_END_ON_REFERENCE_WITHOUT_CONSOLIDATION(
			ValueSource.QUOTED_PERIOD_END,
			ValueSource.SALDO_SWITCHED_PERIOD_END

	),
	/**
	 * The union of PERIOD_END_DEFAULT_AND_CARRY_FORWARD and PERIOD_END_ON_REFERENCE. It maps to
	 * itself on target, whereas PERIOD_END_ON_REFERENCE maps to EMPTY.
	 */
	PERIOD_END_ON_TARGET(
			ValueSource.PERIOD_END,
			ValueSource.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO,
			ValueSource.QUOTED_PERIOD_END,
			ValueSource.SALDO_SWITCHED_PERIOD_END,
			ValueSource.CONSOLIDATION_SALDO_SWITCHED_PERIOD_END
	),
	/**
	 * PERIOD_END_ON_TARGET without QUOTED_PERIOD_END and CONSOLIDATION_SALDO_SWITCHED_PERIOD_END.
	 */
	PERIOD_END_ON_TARGET_WITHOUT_CONSOLIDATION(
			ValueSource.PERIOD_END,
			ValueSource.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO,
			ValueSource.SALDO_SWITCHED_PERIOD_END
	),

	QUOTE_CALCULATION_EXCLUSION(
			ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_DELTA,
			ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_SALDO,
			ValueSource.QUOTED_CARRY_FORWARD,
			ValueSource.SALDO_SWITCH,
			ValueSource.SALDO_SWITCHED_PERIOD_END,
			ValueSource.CONSOLIDATION_SALDO_SWITCH,
			ValueSource.CONSOLIDATION_SALDO_SWITCHED_PERIOD_END,
			ValueSource.QUOTED_CONSOLIDATION_SALDO_SWITCH
	),
	QUOTE_DEFAULT(
			ValueSource.QUOTE
	),
	QUOTED_PERIOD_END(
			ValueSource.QUOTED_PERIOD_END
	),
	QUOTED_CARRY_FORWARD(
			ValueSource.QUOTED_CARRY_FORWARD
	),
	QUOTE_DEFAULT_AND_GROUP_ADJUSTMENT(
			ValueSource.QUOTE,
			ValueSource.QUOTE_TRANSACTION_TYPE_GROUP_ADJUSTMENT
	),
	QUOTED_CONSOLIDATION_SALDO_SWITCH(
			ValueSource.QUOTED_CONSOLIDATION_SALDO_SWITCH
	),
	QUOTE_GROUP_ADJUSTMENT(
			ValueSource.QUOTE_TRANSACTION_TYPE_GROUP_ADJUSTMENT
	),
	QUOTE_ROUNDING_ERROR(
			ValueSource.QUOTE_ROUNDING_ERROR
	),

	/**
	 * getGroupFromValueSource returns this group for CARRY_FORWARD_ACCOUNT_TYPE_DELTA, as the
	 * group holding only that source.
	 */
	RETAINED_EARNINGS_TYPE_DELTA(
			ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_DELTA
	),

	RETAINED_EARNINGS_TYPE_SALDO(
			ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_SALDO
	),
	SALDO_SWITCH(ValueSource.SALDO_SWITCH),

	SALDO_SWITCHED_PERIOD_END(ValueSource.SALDO_SWITCHED_PERIOD_END),
	SALDO_SWITCH_AND_SALDO_SWITCHED_PERIOD_END(ValueSource.SALDO_SWITCH, ValueSource.SALDO_SWITCHED_PERIOD_END),
	SALDO_SWITCH_CALCULATION_EXCLUSION(
			ValueSource.CONSOLIDATION_SALDO_SWITCH,
			ValueSource.CONSOLIDATION_SALDO_SWITCHED_PERIOD_END,
			ValueSource.QUOTED_CONSOLIDATION_SALDO_SWITCH
	),
	/**
	 * The union of SALDO_SWITCH_AND_SALDO_SWITCHED_PERIOD_END and
	 * SALDO_SWITCH_CALCULATION_EXCLUSION.
	 */
	SALDO_SWITCH_VALUE_SOURCES(
			ValueSource.SALDO_SWITCH,
			ValueSource.SALDO_SWITCHED_PERIOD_END,
			ValueSource.CONSOLIDATION_SALDO_SWITCH,
			ValueSource.CONSOLIDATION_SALDO_SWITCHED_PERIOD_END,
			ValueSource.QUOTED_CONSOLIDATION_SALDO_SWITCH
	),
	SYNCHRONIZATION_EXCLUSION(
			ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_SALDO,
			ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_DELTA,
			ValueSource.PERIOD_END,
			ValueSource.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO,
			ValueSource.QUOTE,
			ValueSource.QUOTED_CARRY_FORWARD,
			ValueSource.QUOTE_TRANSACTION_TYPE_GROUP_ADJUSTMENT,
			ValueSource.QUOTE_ROUNDING_ERROR,
			ValueSource.QUOTED_CONSOLIDATION_SALDO_SWITCH,
			ValueSource.SALDO_SWITCH,
			ValueSource.SALDO_SWITCHED_PERIOD_END,
			ValueSource.CONSOLIDATION_SALDO_SWITCH,
			ValueSource.CONSOLIDATION_SALDO_SWITCHED_PERIOD_END
	),

	YEAR_TO_DATE(
			ValueSource.YTD_CURRENCY_CONVERSION
	),
	YEAR_TO_DATE_CALCULATION_EXCLUSION(
			ValueSource.PERIOD_END,
			ValueSource.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO,
			ValueSource.CURRENCY_ROUNDING_ERROR,
			ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_DELTA,
			ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_SALDO,
			ValueSource.SALDO_SWITCH,
			ValueSource.SALDO_SWITCHED_PERIOD_END,
			ValueSource.CONSOLIDATION_SALDO_SWITCH,
			ValueSource.CONSOLIDATION_SALDO_SWITCHED_PERIOD_END
	);
	
	/**
	 * Never null for any constant declared here, because the varargs constructor always receives
	 * an array.
	 */
	private final ValueSource[] valueSources;
	
	/**
	 * With no arguments the varargs parameter is an empty array, as for EMPTY.
	 */
	private ValueSourceGroup(ValueSource... valueSources) {
		this.valueSources = valueSources;
	}
	
	/**
	 * Gets the ValueSourceGroup from the ValueSource.
	 *
	 * @param valueSource the value source
	 * @return the ValueSourceGroup from the ValueSource
	 */
	public static ValueSourceGroup getGroupFromValueSource(ValueSource valueSource) {
		// A null source yields EMPTY instead of an exception.
		if (valueSource == null) 
			return EMPTY;
		
		// Each handled source maps to a group whose array is exactly that one source. For example,
		// QUOTE goes to QUOTE_DEFAULT and QUOTE_TRANSACTION_TYPE_GROUP_ADJUSTMENT goes to
		// QUOTE_GROUP_ADJUSTMENT, so getValueSources of the result is a one-element array holding
		// the input.
		switch (valueSource) {
		case QUOTED_CONSOLIDATION_SALDO_SWITCH:
			return ValueSourceGroup.QUOTED_CONSOLIDATION_SALDO_SWITCH;
		case QUOTED_PERIOD_END:
			return ValueSourceGroup.QUOTED_PERIOD_END;
		case QUOTED_CARRY_FORWARD:
			return ValueSourceGroup.QUOTED_CARRY_FORWARD;
		case QUOTE:
			return ValueSourceGroup.QUOTE_DEFAULT;
		case QUOTE_ROUNDING_ERROR:
			return ValueSourceGroup.QUOTE_ROUNDING_ERROR;
		case QUOTE_TRANSACTION_TYPE_GROUP_ADJUSTMENT:
			return ValueSourceGroup.QUOTE_GROUP_ADJUSTMENT;
		case PERIOD_END:
			return ValueSourceGroup.PERIOD_END_DEFAULT;
		case CARRY_FORWARD_ACCOUNT_TYPE_SALDO:
			return ValueSourceGroup.RETAINED_EARNINGS_TYPE_SALDO;
		case CARRY_FORWARD_ACCOUNT_TYPE_DELTA:
			return ValueSourceGroup.RETAINED_EARNINGS_TYPE_DELTA;
		case CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO:
			return ValueSourceGroup.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO;
		case YTD_CURRENCY_CONVERSION:
			return ValueSourceGroup.YEAR_TO_DATE;
		case CONSOLIDATION_SALDO_SWITCH:
			return ValueSourceGroup.CONSOLIDATION_SALDO_SWITCH;
		case CONSOLIDATION_SALDO_SWITCHED_PERIOD_END:
			return ValueSourceGroup.CONSOLIDATION_SALDO_SWITCHED_PERIOD_END;
		case CURRENCY_ROUNDING_ERROR:
			return ValueSourceGroup.CURRENCY_ROUNDING_ERROR;
		case SALDO_SWITCH:
			return ValueSourceGroup.SALDO_SWITCH;
		case SALDO_SWITCHED_PERIOD_END:
			return ValueSourceGroup.SALDO_SWITCHED_PERIOD_END;
		// Any source without a case leaves the switch and reaches the throw below. A new
		// ValueSource constant needs a case here to be accepted.
		default:
			break;
		}
		throw new IllegalArgumentException("snh: unexpected value source:" + valueSource );
	}
	
	/**
	 * Checks if is empty.
	 *
	 * @return true, if is empty
	 */
	public boolean isEmpty() {
		// Identity comparison, so only the EMPTY constant counts as empty.
		return (this == EMPTY);
	}
	
	/**
	 * Returns the constant's own array, which is shared by every user of this enum value, so
	 * callers must not write into it.
	 */
	public ValueSource[] getValueSources() {
		return valueSources;
	}

	@Override
	public String toString() {
		// Every name is followed by one space, so the result ends with a space.
		// CARRY_FORWARD_DELTA_AND_SALDO, for example, gives "CARRY_FORWARD_ACCOUNT_TYPE_DELTA
		// CARRY_FORWARD_ACCOUNT_TYPE_SALDO ".
		if (valueSources == null)
			return "no value sources";
		StringBuilder sb = new StringBuilder();
		for (ValueSource valueSource : valueSources) {
			sb.append(valueSource.name()).append(" ");
		}

		return sb.toString();
	}
	
	/**
	 * Builds a new HashSet each call, so the caller may modify it without affecting the constant.
	 * A null group makes the getValueSources call throw NullPointerException.
	 */
	public static Set<ValueSource> getSetFromValueSourceGroup(ValueSourceGroup valueSourceGroup) {
		return new HashSet<>(Arrays.asList(valueSourceGroup.getValueSources()));
	}
	
	/**
	 * Gets a ValueSourceGroup that represents the ValueSources of this group
	 * that apply on target.
	 * @return The subset on target, or EMPTY
	 */
	public ValueSourceGroup getValueSourceGroupSubsetOnTarget() {
		
		// Only the groups with an explicit return map to a non-empty result. All of them return
		// themselves, except ALL_AS_DEFAULT_VALUE_STORABLE, which narrows to
		// ALL_AS_DEFAULT_VALUE_STORABLE_ON_TARGET. For example, PERIOD_END_ON_TARGET returns
		// itself, but PERIOD_END_ON_REFERENCE and QUOTE_DEFAULT fall through to EMPTY.
		switch (this) {
		case ALL_AS_DEFAULT_VALUE_STORABLE:
			return ValueSourceGroup.ALL_AS_DEFAULT_VALUE_STORABLE_ON_TARGET;
		case ALL_AS_DEFAULT_VALUE_STORABLE_ON_TARGET:
			return ValueSourceGroup.ALL_AS_DEFAULT_VALUE_STORABLE_ON_TARGET;
		case CARRY_FORWARD_CALCULATION_EXCLUSION:
			return ValueSourceGroup.CARRY_FORWARD_CALCULATION_EXCLUSION;
		case CARRY_FORWARD_DELTA_AND_SALDO:
			return ValueSourceGroup.CARRY_FORWARD_DELTA_AND_SALDO;
		case CURRENCY_ROUNDING_ERROR:
			return ValueSourceGroup.CURRENCY_ROUNDING_ERROR;
		case CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO:
			return ValueSourceGroup.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO;
		case PERIOD_END_DEFAULT:
			return ValueSourceGroup.PERIOD_END_DEFAULT;
		case PERIOD_END_DEFAULT_AND_CARRY_FORWARD:
			return ValueSourceGroup.PERIOD_END_DEFAULT_AND_CARRY_FORWARD;
		case PERIOD_END_ON_TARGET_WITHOUT_CONSOLIDATION:
			return ValueSourceGroup.PERIOD_END_ON_TARGET_WITHOUT_CONSOLIDATION;
		case PERIOD_END_ON_TARGET:
			return ValueSourceGroup.PERIOD_END_ON_TARGET;
		case RETAINED_EARNINGS_TYPE_DELTA:
			return ValueSourceGroup.RETAINED_EARNINGS_TYPE_DELTA;
		case RETAINED_EARNINGS_TYPE_SALDO:
			return ValueSourceGroup.RETAINED_EARNINGS_TYPE_SALDO;
		case YEAR_TO_DATE:
			return ValueSourceGroup.YEAR_TO_DATE;
		case CONSOLIDATION_SALDO_SWITCH:
		case CONSOLIDATION_SALDO_SWITCHED_PERIOD_END:
		case CONSOLIDATION_SALDO_SWITCH_AND_CONSOLIDATION_SALDO_SWITCHED_PERIOD_END:
		// All of these cases fall through to break, and so does default. That means a constant
		// added later without its own case also ends up as EMPTY.
		case EMPTY:
		case IMPORT_EXCLUSION:
		case PERIOD_END_CALCULATION_EXCLUSION:
		case PERIOD_END_ON_REFERENCE:
		case PERIOD_END_ON_REFERENCE_WITHOUT_CONSOLIDATION:
		case QUOTE_CALCULATION_EXCLUSION:
		case QUOTE_DEFAULT:
		case QUOTE_DEFAULT_AND_GROUP_ADJUSTMENT:
		case QUOTE_GROUP_ADJUSTMENT:
		case QUOTED_PERIOD_END:
		case QUOTE_ROUNDING_ERROR:
		case QUOTED_CARRY_FORWARD:
		case QUOTED_CONSOLIDATION_SALDO_SWITCH:
		case SALDO_SWITCH:
		case SALDO_SWITCHED_PERIOD_END:
		case SALDO_SWITCH_AND_SALDO_SWITCHED_PERIOD_END:
		case SALDO_SWITCH_CALCULATION_EXCLUSION:
		case SALDO_SWITCH_VALUE_SOURCES:
		case SYNCHRONIZATION_EXCLUSION:
		case YEAR_TO_DATE_CALCULATION_EXCLUSION:
		default:
			break;

		}
		return ValueSourceGroup.EMPTY;	
			
	}
	
}
