/*
 * Holds the rule type and value type that every counter booking rule container carries, and turns
 * an identifiable view into a display name of bounded length. Subclasses pass both values to the
 * constructor, and getServerClass takes its result from the type.
 */
package com.calnolio.summa.shared.container.automaticbooking;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractCounterBookingRulesDataContainer implements CounterBookingRulesDataContainer {

	//<editor-fold defaultstate="collapsed" desc="data">
	private CounterBookingContainerType type;
	private final CounterBookingContainerValueType valueType;
	private static final int MAX_NAME_LENGTH = 31;
	//</editor-fold>   

	protected AbstractCounterBookingRulesDataContainer(CounterBookingContainerType type, CounterBookingContainerValueType valueType) {
		this.type = type;
		this.valueType = valueType;
	}

	@Override
	public final CounterBookingContainerType getType() {
		return type;
	}

	public final Class getServerClass() {
		return type.getServerClass();
	}

	@Override
	public String toString() {
		return super.toString() + type.toString() + valueType.toString();
	}

	@Override
	public CounterBookingContainerValueType getCounterBookingValueType() {
		return valueType;
	}

	@NotNull
	protected static NameData getIdentifiableViewName(IdentifiableView identifiableView) {
		// A null view yields Name.NIL, so callers always get a non-null name.
		if (identifiableView == null) {
			return Name.NIL;
		} else {
			NameData name = identifiableView.getNameData();
			// Names with a display length of 31 or more are cut to the first 31 characters of
			// their display string. A 40-character name comes back with 31 characters, and a
			// 31-character name is rebuilt unchanged.
			if (DisplayDataFormatContextManager.length(name) >= MAX_NAME_LENGTH) {
				name = Name.safeValueOf(DisplayDataFormatContextManager.toDisplayString(name).substring(0, MAX_NAME_LENGTH));
			}
			return name;
		}
	}
}
