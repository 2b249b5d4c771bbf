/*
 * Keeps a persistent ordered list of dated amount elements for unscheduled repayments and turns it
 * into a shared container, an XML tree, or the daily values falling in one month. The two building
 * constructors set an empty list through the transaction's change manager before filling it, one
 * element per source item. Every later access fetches the list through getElementList with the
 * current transaction. The generated members expose that list to the store as field 0, and two
 * further constructors let the store rebuild instances.
 */
package com.calnolio.summa.database.model.businessevent.credit;

import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBECalculationData;
import com.calnolio.summa.shared.container.businessevent.credit.DateAmountPercentElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.UnscheduledRepaymentDataContainer;

import java.util.Iterator;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.time.point.Date;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

@Persistent
public class UnscheduledRepaymentData extends DefaultPersistentObject implements DefaultObjectGraphMember {
	/**
	 * Class code never touches this field directly; it goes through the change manager with a
	 * transaction, while the store uses the generated _ln_ accessors.
	 */
	private PersistentList<DateAmountPercentElement> elements;
	// === Field index list ===
	private static int elementsIndex = 0;
	private static int spareIndex = 1;
	// === Field index list ===

	// === Constructors ===
	/** Constructor */
	public UnscheduledRepaymentData(UnscheduledRepaymentDataContainer container) {
		Transaction TX = Transaction.current();
		// Setting the empty list first is required, since the loop reads it back through
		// getElementList on every add.
		setElementList(new PersistentArrayList<Object>(), elementsIndex, TX);
		// The container's elements come from getUnscheduledAmortizationElements and are each
		// wrapped as one persistent element, keeping their order. An empty source yields an empty
		// list.
		for (DateAmountPercentElementContainer element : (List<DateAmountPercentElementContainer>) (List) container.getUnscheduledAmortizationElements()) {
			((PersistentList<DateAmountPercentElement>) getElementList(elementsIndex, TX)).add(new DateAmountPercentElement(
					element));
		}
	}

	/** Constructor */
	public UnscheduledRepaymentData(LNElement lnData) {
		Transaction TX = Transaction.current();
		setElementList(new PersistentArrayList<Object>(), elementsIndex, TX);
		loadElements(lnData);
	}

	// === General Methods ===
	/** Gets all daily Values of this month. */
	CreditBECalculationData.DailyValues dailyValuesForMonth(Month month) {
		Transaction TX = Transaction.current();
		Date getDay;
		CreditBECalculationData.DailyValues result = new CreditBECalculationData.DailyValues();
		Iterator<DateAmountPercentElement> it = ((PersistentList<DateAmountPercentElement>) getElementList(
				elementsIndex, TX)).iterator();
		while (it.hasNext()) {
			DateAmountPercentElement dayvalue = it.next();
			getDay = dayvalue.getDay();
			// The day is turned into a Lisa day for Month.contains, and only matching elements add
			// their amount. For example, if one element falls in the month and another in the next
			// month, the result holds one value.
			if (month.contains(LisaTimeUtil.dateToLisaDay(getDay))) {
				result.addValue(getDay, dayvalue.getAmount());
			}
		}
		return result;
	}

	/** Creates an object container of this object. */
	UnscheduledRepaymentDataContainer toContainer(int decimalPlaces) {
		Transaction TX = Transaction.current();
		UnscheduledRepaymentDataContainer container = new UnscheduledRepaymentDataContainer();
		Iterator<DateAmountPercentElement> it = ((PersistentList<DateAmountPercentElement>) getElementList(
				elementsIndex, TX)).iterator();
		while (it.hasNext()) {
			DateAmountPercentElement element = it.next();
			// Every element is converted with the same decimalPlaces value.
			container.addUnscheduledAmortizationElement(element.toContainer(decimalPlaces));
		}
		return container;
	}

	/** Loads all elements from XML */
	private void loadElements(LNElement lnData) {
		Transaction TX = Transaction.current();
		// Children with any other tag are ignored. The tag read here is the one toLNElement
		// writes, so the two round-trip.
		for (Object child : lnData.getChildren("UnscheduledAmortizationElement")) {
			((PersistentList<DateAmountPercentElement>) getElementList(elementsIndex, TX)).add(new DateAmountPercentElement(
					(LNElement) child));
		}
	}

	/** Creates an ln xml tree for this object */
	LNElement toLNElement(String insertInParentTag) {
		Transaction TX = Transaction.current();
		LNElement lnData = new LNElement(insertInParentTag);
		Iterator<DateAmountPercentElement> it = ((PersistentList<DateAmountPercentElement>) getElementList(
				elementsIndex, TX)).iterator();
		while (it.hasNext()) {
			DateAmountPercentElement element = it.next();
			lnData.addChild(element.toLNElement("UnscheduledAmortizationElement"));
		}
		return lnData;
	}

	// === Auto-Generated Code ===
	/** generated getter method */
	public Object _ln_getFieldValue(int index) {
		switch (index) {
		case 0: return this.elements;
		}
		// Indexes other than 0 throw, as the class declares one field.
		throw new IllegalStateException("wrong index: " + index);
	}

	/** generated setter method */
	public void _ln_setFieldValue(int index, Object fieldValue) {
		switch (index) {
		case 0: this.elements = (PersistentList) fieldValue; return;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	/** generated method */
	@Override
	public int _ln_getFieldCount() {
		// One field, matching the single case in each switch.
		return 1;
	}

	/** bean method */
	private Object getElementList(int fieldId, Transaction TX) {
		// Adding 0 leaves fieldId unchanged as the change manager's slot.
		return _ln_getChangeManager(TX).getFieldValue(this, fieldId + 0, TX);
	}

	/** bean method */
	private void setElementList(Object val, int fieldId, Transaction TX) {
		_ln_getChangeManager(TX).setFieldValue(this, fieldId + 0, val, TX);
	}

	/** generated method */
	public String _ln_getFieldName(int index) {
		switch (index) {
		case 0: return "unscheduledAmortizationElements";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	/** generated method */
	public boolean _ln_isSwappedField(int index) {
		switch (index) {
		case 0: return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	/** generated bean method (for swapped fields only) */
	private Object readSwappedElements(int fieldId, Transaction TX) {
		// The slot is offset by the superclass field count, placing field 0 after the inherited
		// slots.
		return TX.readSwapData(this, fieldId + super._ln_getFieldCount());
	}

	/** generated bean method (for swapped fields only) */
	private void writeSwappedElements(Object val, int fieldId, Transaction TX) {
		TX.writeSwapData(this, fieldId + super._ln_getFieldCount(), (Data) val);
	}

	// === Required Imdb Sub-Class Constructors ===
	/** imdb constructor */
	public UnscheduledRepaymentData(LogConstructorElement lce) {
		// This constructor sets no element list of its own and defers the object's state to the
		// superclass constructor.
		super(lce);
	}
	/** imdb constructor */
	public UnscheduledRepaymentData(InstanceConstructorElement ice) {
		super(ice);
	}
}
