/*
 * Serializable holder that is filled step by step through setters and adders with a tree data
 * model, a time level, a financial area, a set of valuation level nodes and a booking date range.
 * The range starts as NIL and grows with each booking day added. An instance made by createInvalid
 * carries a flag that isInvalid reports, and no public method clears or sets that flag.
 */
package com.calnolio.summa.shared.container;

import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ln.base_data.time.interval.DateInterval;
import ln.base_data.time.point.Date;

public final class BookingBlueSheetTreeContainer implements Serializable {

	/**
	 * The only way to get a flagged instance, since markInvalid is private and a new instance
	 * starts as valid.
	 */
	public static BookingBlueSheetTreeContainer createInvalid() {
		BookingBlueSheetTreeContainer invalid = new BookingBlueSheetTreeContainer();
		invalid.markInvalid();
		return invalid;
	}

	/**
	 * @return the tree data model
	 */
	public TreeDataModel getTreeDataModel() {
		return treeDataModel;
	}

	public void setTreeDataModel(TreeDataModel treeDataModel) {
		this.treeDataModel = treeDataModel;
	}

	/**
	 * @return an unmodifiable set containing the valuation levels of this container
	 */
	public Set<ValuationLevelTreeDataNode> getValuationLevelSet() {
		// Read-only view of the live set, so nodes added later with addValuationLevel show up
		// through it too.
		return Collections.unmodifiableSet(valuationLevelSet);
	}

	public void addValuationLevel(ValuationLevelTreeDataNode node) {
		valuationLevelSet.add(node);
	}

	/**
	 * @return the time level
	 */
	public TimeLevelTreeDataNode getTimeLevel() {
		return timeLevel;
	}

	public void setTimeLevel(TimeLevelTreeDataNode timeLevel) {
		this.timeLevel = timeLevel;
	}

	public FinancialAreaTreeDataNode getFinancialArea() {
		return financialArea;
	}

	public void setFinancialArea(FinancialAreaTreeDataNode financialArea) {
		this.financialArea = financialArea;
	}

	public DateInterval getBookingRange() {
		return bookingRange;
	}

	public void addBookingDay(Date bookingDay) {
		// The first day turns the NIL range into a one-day interval; each later day is joined to
		// the current range, and the result is cast back to DateInterval.
		if (bookingRange.isNIL()) {
			bookingRange = DateInterval.valueOf(bookingDay);
		} else {
			bookingRange = (DateInterval) bookingRange.join(DateInterval.valueOf(bookingDay));
		}
	}

	/**
	 * @return true, iff this instance is not to be used for model creation
	 */
	public boolean isInvalid() {
		return invalid;
	}

	private void markInvalid() {
		this.invalid = true;
	}

	private TreeDataModel treeDataModel;
	private final Set<ValuationLevelTreeDataNode> valuationLevelSet = new HashSet<>();
	private TimeLevelTreeDataNode timeLevel;
	private FinancialAreaTreeDataNode financialArea;
	/**
	 * NIL marks that no booking day has been added yet, and addBookingDay checks for it.
	 */
	private DateInterval bookingRange = DateInterval.NIL;
	private boolean invalid = false;

}
