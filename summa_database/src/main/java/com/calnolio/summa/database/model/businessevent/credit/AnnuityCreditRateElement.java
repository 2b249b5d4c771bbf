/*
 * Extends RateElement with two persistent fields, the annuity amount and whether it includes
 * amortization. They sit directly after the superclass's fields, at offsets 0 and 1 from
 * super._ln_getFieldCount(), and are read and written through the current transaction's change
 * manager. The element converts to AnnuityCreditRateElementContainer and to and from XML
 * attributes, with the superclass handling end month and paying method.
 */
package com.calnolio.summa.database.model.businessevent.credit;

import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.shared.container.businessevent.credit.AnnuityCreditRateElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.RateElementContainer;

import ln.imdb.Persistent;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Rate element of a credit paid by a fixed annuity (in the smallest currency unit), which may or
 * may not include the amortization.
 */
@Persistent
public class AnnuityCreditRateElement extends RateElement {

	/**
	 * Like containsAmortization, this is assigned only by _ln_setFieldValue; everything else reads
	 * and writes through readOwnField and writeOwnField.
	 */
	private long annuity;
	private boolean containsAmortization;

	private static final int ANNUITY_INDEX = 0;
	private static final int CONTAINS_AMORTIZATION_INDEX = 1;

	AnnuityCreditRateElement(AnnuityCreditRateElementContainer container) {
		super(container);
		// A missing annuity in the container is stored as 0.
		writeOwnField(container.getAnnuity() == null ? 0L : container.getAnnuity().longValue(), ANNUITY_INDEX);
		writeOwnField(container.isContainsAmortization(), CONTAINS_AMORTIZATION_INDEX);
	}

	/** Built by RateElement.getRateElement from the element toXml wrote. */
	public AnnuityCreditRateElement(LNElement xmlElement) {
		super(xmlElement);
	}

	public AnnuityCreditRateElement(LogConstructorElement element) {
		super(element);
	}

	public AnnuityCreditRateElement(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	RateElementContainer toContainer(int decimalDigits) {
		// An end month of 0 means no end month and becomes null. The stored annuity is handed on
		// with the given decimal digits.
		return new AnnuityCreditRateElementContainer(getEndMonth() == 0 ? null : MonthFactory.createMonth(getEndMonth()),
				getRatePayingMethod(), new FormattedNumber((Long) readOwnField(ANNUITY_INDEX), decimalDigits, true),
				(Boolean) readOwnField(CONTAINS_AMORTIZATION_INDEX));
	}

	@Override
	String getElementTypeClassName() {
		return AnnuityCreditRateElement.class.getName();
	}

	@Override
	protected void initByXMLElement(LNElement xmlElement) {
		super.initByXMLElement(xmlElement);
		writeOwnField(XMLUtil.getLong(xmlElement, "annuity"), ANNUITY_INDEX);
		// containsAmortization is read with true passed as the fallback value, unlike annuity,
		// which is read without one.
		writeOwnField(XMLUtil.getBoolean(xmlElement, "containsAmortization", true), CONTAINS_AMORTIZATION_INDEX);
	}

	@Override
	LNElement toXml(String elementName) {
		LNElement xmlElement = super.toXml(elementName);
		xmlElement.setAttribute("annuity", XMLUtil.toString((Long) readOwnField(ANNUITY_INDEX)));
		xmlElement.setAttribute("containsAmortization", XMLUtil.toString((Boolean) readOwnField(CONTAINS_AMORTIZATION_INDEX)));
		return xmlElement;
	}

	private Object readOwnField(int index) {
		Transaction txn = Transaction.current();
		// Offsets the index by the superclass's field count, so the two own fields come right
		// after the inherited ones.
		return _ln_getChangeManager(txn).getFieldValue(this, super._ln_getFieldCount() + index, txn);
	}

	private void writeOwnField(Object value, int index) {
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, super._ln_getFieldCount() + index, value, txn);
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// Inherited indexes give negative offsets, which match neither case and fall through to
		// the superclass.
		switch (index - super._ln_getFieldCount()) {
			case ANNUITY_INDEX:
				return annuity;
			case CONTAINS_AMORTIZATION_INDEX:
				return containsAmortization;
			default:
				return super._ln_getFieldValue(index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		switch (index - super._ln_getFieldCount()) {
			case ANNUITY_INDEX:
				annuity = (Long) value;
				return;
			case CONTAINS_AMORTIZATION_INDEX:
				containsAmortization = (Boolean) value;
				return;
			default:
				super._ln_setFieldValue(index, value);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Two own fields on top of the inherited ones; the switch cases above must cover exactly
		// these two.
		return super._ln_getFieldCount() + 2;
	}

	@Override
	public String _ln_getFieldName(int index) {
		switch (index - super._ln_getFieldCount()) {
			case ANNUITY_INDEX:
				return "annuity";
			case CONTAINS_AMORTIZATION_INDEX:
				return "containsAmortization";
			default:
				return super._ln_getFieldName(index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		// Own fields are never swapped; lower indexes are answered by the superclass.
		return index >= super._ln_getFieldCount() ? false : super._ln_isSwappedField(index);
	}
}
