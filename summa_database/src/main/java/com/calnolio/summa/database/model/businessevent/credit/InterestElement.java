/*
 * Stores two persistent fields, the end month as its int form and the rate as a double, at field
 * indexes 0 and 1 with no inherited fields. Both are written through the current transaction's
 * change manager by the container and XML constructors and read back the same way. toContainer and
 * toXml turn them back into an InterestElementContainer or an XML element.
 */
package com.calnolio.summa.database.model.businessevent.credit;

import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.summa.shared.container.businessevent.credit.InterestElementContainer;

import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Persistent interest rate of a credit, valid up to and including its end month; converts to and
 * from InterestElementContainer and XML.
 */
@Persistent
public class InterestElement extends DefaultPersistentObject implements DefaultObjectGraphMember {

	/** Decimals of the percentage handed to the container, as in InterestElementContainer's default. */
	private static final int INTEREST_DECIMALS = 5;

	/**
	 * readField and writeField use these constants, but the _ln_ methods below switch on the
	 * literals 0 and 1; both must keep the same numbering.
	 */
	private static final int endMonthIndex = 0;
	private static final int interestRateIndex = 1;

	/** Assigned only by _ln_setFieldValue; read and written through the change manager. */
	private int endMonth;
	private double interestRate;

	public InterestElement(InterestElementContainer container) {
		super();
		// A missing end month is stored as 0, which toContainer turns back into null.
		writeField(container.getEndMonth() == null ? 0 : container.getEndMonth().toPersistent(), endMonthIndex);
		// The container's interest must be present, since doubleValue is called on it.
		writeField(container.getInterestInPercent().doubleValue(), interestRateIndex);
	}

	public InterestElement(LNElement xmlElement) {
		super();
		// The attributes are read without a check for absence, so this expects an element written
		// by toXml.
		writeField(XMLUtil.getInteger(xmlElement, "endMonth"), endMonthIndex);
		writeField(XMLUtil.getDouble(xmlElement, "interestRate"), interestRateIndex);
	}

	public InterestElement(LogConstructorElement element) {
		super(element);
	}

	public InterestElement(InstanceConstructorElement element) {
		super(element);
	}

	/** The end month in its persistent int form. */
	int getEndMonth() {
		return (Integer) readField(endMonthIndex);
	}

	/** The rate as a fraction: 0.05 is 5 %. */
	double getInterestRate() {
		return (Double) readField(interestRateIndex);
	}

	InterestElementContainer toContainer() {
		// Converts the stored rate with INTEREST_DECIMALS decimals.
		return new InterestElementContainer(getEndMonth() == 0 ? null : MonthFactory.createMonth(getEndMonth()),
				new PercentageNumber(getInterestRate(), INTEREST_DECIMALS, true));
	}

	/** The attribute names must match those the XML constructor reads. */
	LNElement toXml(String elementName) {
		LNElement xmlElement = new LNElement(elementName);
		xmlElement.setAttribute("endMonth", XMLUtil.toString(getEndMonth()));
		xmlElement.setAttribute("interestRate", XMLUtil.toString(getInterestRate()));
		return xmlElement;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// Index 0 is the end month and index 1 is the rate; any other index throws.
		switch (index) {
			case 0:
				return endMonth;
			case 1:
				return interestRate;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case 0:
				// The only assignments of the two fields; the persistence layer delivers their
				// values through here.
				endMonth = (Integer) value;
				return;
			case 1:
				interestRate = (Double) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Exactly two fields; every _ln_ method throws for any index outside 0 and 1.
		return 2;
	}

	@Override
	public String _ln_getFieldName(int index) {
		switch (index) {
			case 0:
				return "endMonth";
			case 1:
				return "interestRate";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		switch (index) {
			case 0:
			case 1:
				// Neither field is swapped.
				return false;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	private Object readField(int index) {
		Transaction txn = Transaction.current();
		return _ln_getChangeManager(txn).getFieldValue(this, index, txn);
	}

	private void writeField(Object value, int index) {
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, index, value, txn);
	}
}
