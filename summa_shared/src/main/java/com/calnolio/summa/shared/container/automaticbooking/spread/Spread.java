/*
 * Contract for a depreciation method. Each spread gives a display name, an optional class name for
 * its properties panel, and validation messages added to a caller's list. It also computes monthly
 * depreciation amounts from a start date, a remaining amount, a fiscal year end month and an end
 * month.
 */
package com.calnolio.summa.shared.container.automaticbooking.spread;

import com.calnolio.lisa.time.Month;

import java.util.Arrays;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.Translatable;
import ln.base_data.UnsortableData;
import ln.base_data.i18n.UIName;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

public interface Spread<T extends Spread<T>> extends UnsortableData<T>, Translatable, Cloneable {

	static List<Spread> getAllSpreads() {
		// Returns the shared NoSpread and InstantSpread instances and, on each call, a new
		// LinearSpread and DegressiveSpread with default values. Arrays.asList gives a fixed-size
		// list.
		return Arrays.asList(NoSpread.INSTANCE, InstantSpread.INSTANCE, new LinearSpread(), new DegressiveSpread());
	}

	@NotNull
	UIName getName();

	String getSpreadPropertiesPanelJavaClassName();

	void validate(List<Data> constraintMessages);

	/**
	 * Creates timeframe containing array with monthly depreciation values
	 * @return array containing monthly depreciation values
	 */
	long[] calculateDepreciationArray(@NotNull Date startDate, long remainingAmount, int mainJournalFiscalYearEnd, Month endDate);
}
