/*
 * Extends RateElement with one persistent field, the fixed amortization part, placed directly
 * after the superclass's fields at offset 0 from super._ln_getFieldCount(). It is read and written
 * through the current transaction's change manager. The element converts to
 * InstallmentCreditRateElementContainer and to and from XML, while the superclass handles end
 * month and paying method.
 */
package com.calnolio.summa.database.model.businessevent.credit;

import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.shared.container.businessevent.credit.InstallmentCreditRateElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.RateElementContainer;

import ln.imdb.Persistent;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Rate element of a credit paid off by a fixed amortization part (in the smallest currency unit)
 * per rate.
 */
@Persistent
public class InstallmentCreditRateElement extends RateElement {

	/**
	 * Assigned only by _ln_setFieldValue; readOwnField and writeOwnField go through the change
	 * manager instead.
	 */
	private long amortizationPart;

	private static final int AMORTIZATION_PART_INDEX = 0;

	InstallmentCreditRateElement(InstallmentCreditRateElementContainer container) {
		super(container);
		// A missing amortization part in the container is stored as 0.
		writeOwnField(container.getAmortizationPart() == null ? 0L : container.getAmortizationPart().longValue(),
				AMORTIZATION_PART_INDEX);
	}

	/** Built by RateElement.getRateElement from the element toXml wrote. */
	public InstallmentCreditRateElement(LNElement xmlElement) {
		super(xmlElement);
	}

	public InstallmentCreditRateElement(LogConstructorElement element) {
		super(element);
	}

	public InstallmentCreditRateElement(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	RateElementContainer toContainer(int decimalDigits) {
		// An end month of 0 becomes null. The amortization part is handed on with the given
		// decimal digits.
		return new InstallmentCreditRateElementContainer(getEndMonth() == 0 ? null : MonthFactory.createMonth(getEndMonth()),
				getRatePayingMethod(), new FormattedNumber((Long) readOwnField(AMORTIZATION_PART_INDEX), decimalDigits, true));
	}

	@Override
	String getElementTypeClassName() {
		return InstallmentCreditRateElement.class.getName();
	}

	@Override
	protected void initByXMLElement(LNElement xmlElement) {
		super.initByXMLElement(xmlElement);
		// The superclass reads its attributes first, then the amortization part is read under the
		// name toXml writes.
		writeOwnField(XMLUtil.getLong(xmlElement, "amortizationPart"), AMORTIZATION_PART_INDEX);
	}

	@Override
	LNElement toXml(String elementName) {
		LNElement xmlElement = super.toXml(elementName);
		xmlElement.setAttribute("amortizationPart", XMLUtil.toString((Long) readOwnField(AMORTIZATION_PART_INDEX)));
		return xmlElement;
	}

	private Object readOwnField(int index) {
		Transaction txn = Transaction.current();
		// Own index 0 maps to the first field after the inherited ones.
		return _ln_getChangeManager(txn).getFieldValue(this, super._ln_getFieldCount() + index, txn);
	}

	private void writeOwnField(Object value, int index) {
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, super._ln_getFieldCount() + index, value, txn);
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// An inherited index gives a negative offset and goes to the superclass.
		return index - super._ln_getFieldCount() == AMORTIZATION_PART_INDEX ? (Object) amortizationPart
				: super._ln_getFieldValue(index);
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index - super._ln_getFieldCount() == AMORTIZATION_PART_INDEX) {
			amortizationPart = (Long) value;
		} else {
			super._ln_setFieldValue(index, value);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Exactly one own field on top of the inherited ones.
		return super._ln_getFieldCount() + 1;
	}

	@Override
	public String _ln_getFieldName(int index) {
		return index - super._ln_getFieldCount() == AMORTIZATION_PART_INDEX ? "amortizationPart" : super._ln_getFieldName(index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		// The own field is never swapped; lower indexes are answered by the superclass.
		return index >= super._ln_getFieldCount() ? false : super._ln_isSwappedField(index);
	}
}
