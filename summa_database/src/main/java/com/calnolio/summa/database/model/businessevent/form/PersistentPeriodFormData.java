/*
 * Extends block form data with one more persistent field, a PersistentPeriodFormParameter, which
 * is set from XML with a source journal or from a PeriodFormData container. Inside the current
 * transaction it is read and written through the change manager. Valuation levels, transaction
 * currency, profit center replacement, veto subjects and XML export consult it. State checks,
 * revalidation and bookings pass it to each block, which must be a PersistentPeriodFormBlockData.
 * Index-based accessors expose it to the persistence layer at absolute index 2, after the two
 * fields of the superclass.
 */
package com.calnolio.summa.database.model.businessevent.form;

import com.calnolio.lisa.time.Period;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.container.businessevent.BusinessEventState;
import com.calnolio.summa.shared.container.businessevent.formbe.AbstractBlockFormData;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormParameter;

import java.util.Set;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Persistent implementation of period form data.
 */
public class PersistentPeriodFormData extends AbstractPersistentBlockFormData implements DefaultObjectGraphMember {

	/**
	 * Transactional code reaches this slot through readParameter and writeParameter, while the
	 * _ln_ accessors read and set it directly.
	 */
	private PersistentPeriodFormParameter parameter;

	// index of the parameter field among this class's own fields
	private static int parameterFieldIndex = 0;
	private static int ownFieldCount = 1;

	/**
	 * Creates the PeriodFormParameter child if it is missing and overwrites its attributes. The
	 * one OID is used as both valuation level and base valuation level, with profit center mode
	 * per column. Month range and periodicity come from the period that calculateMaxMonthRange
	 * derives from the actual time level's usable months and those of tl.
	 */
	static void writeDefaultParameter(LNElement input, long defaultValuationLevelOID, TimeLevel tl) {
		Period maxMonthRangePeriod = PeriodFormParameter.calculateMaxMonthRange(SummaRoot.current().getTimeLevelModel().getActualTimeLevel().getUsableMonthRange(), tl.getUsableMonthRange());
		LNElement parameter = input.getChild("PeriodFormParameter");
		if (parameter == null) {
			parameter = new LNElement("PeriodFormParameter");
			input.addChild(parameter);
		}
		// default parameter attributes
		parameter.setAttribute("valuationLevelOID", XMLUtil.toString(defaultValuationLevelOID));
		parameter.setAttribute("baseValuationLevelOID", XMLUtil.toString(defaultValuationLevelOID));
		parameter.setAttribute("profitCenterMode", XMLUtil.toString(PeriodFormParameter.PROFIT_CENTER_MODE_PER_COLUMN));
		parameter.setAttribute("monthRange", XMLUtil.toString(maxMonthRangePeriod.toMonthRange().makePersistent()));
		parameter.setAttribute("periodicity", XMLUtil.toString(maxMonthRangePeriod.getPeriodicity().makePersistent()));
	}

	/**
	 * The superclass reads its part of xml first, then the PeriodFormParameter child is stored,
	 * with the source journal handed to the parameter's constructor.
	 */
	public PersistentPeriodFormData(LNElement xml, Journal sourceJournal) {
		super(xml);
		loadParameter(xml, sourceJournal);
	}

	/**
	 * Wraps the container's parameter in a new persistent parameter and writes it in the current
	 * transaction.
	 */
	public PersistentPeriodFormData(PeriodFormData input) {
		super(input);
		Transaction tx = Transaction.current();
		writeParameter(new PersistentPeriodFormParameter(input.getPeriodFormParameter()), tx);
	}

	public PersistentPeriodFormData(LogConstructorElement element) {
		super(element);
	}

	public PersistentPeriodFormData(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	public boolean replaceValuationLevelDeltas(Set identityMapForValuationLevelDeltas, ValuationLevelDelta newValuationLevel) {
		Transaction tx = Transaction.current();
		return readParameter(tx).replaceValuationLevelDeltas(identityMapForValuationLevelDeltas, newValuationLevel);
	}

	@Override
	public boolean replaceProfitCenters(Set<ProfitCenter> fromPCs, ProfitCenter newPC) {
		Transaction tx = Transaction.current();
		// The parameter result is held in a variable so that super.replaceProfitCenters always
		// runs; with pcExchanged first in the ||, a true result would skip the block replacement.
		boolean pcExchanged = readParameter(tx).replaceProfitCenter(fromPCs, newPC);
		return super.replaceProfitCenters(fromPCs, newPC) || pcExchanged;
	}

	@Override
	public void fillKillingVetoerSubjects(KillingVetoableSet killingVetoerSubjects) {
		Transaction tx = Transaction.current();
		// Superclass subjects are added first, then the parameter's base valuation level.
		super.fillKillingVetoerSubjects(killingVetoerSubjects);
		this.readParameter(tx).addBaseValuationLevel(killingVetoerSubjects);
	}

	@Override
	public boolean isCopyToActualTimeLevelAllowed() {
		return false;
	}

	@Override
	public boolean needsAtLeastOneCostCenter() {
		return false;
	}

	private PersistentPeriodFormParameter readParameter(Transaction tx) {
		// readField adds 2, so own index 0 becomes absolute field 2.
		return (PersistentPeriodFormParameter) readField(parameterFieldIndex, tx);
	}

	private void writeParameter(PersistentPeriodFormParameter parameter, Transaction tx) {
		writeField(parameter, parameterFieldIndex, tx);
	}

	@Override
	protected AbstractBlockFormData instantiateFormData() {
		Transaction tx = Transaction.current();
		// The persistent parameter generates a fresh container parameter for the new
		// PeriodFormData.
		return new PeriodFormData(readParameter(tx).generate());
	}

	@Override
	public TransactionCurrency getTransactionCurrency() {
		Transaction tx = Transaction.current();
		return readParameter(tx).getTransactionCurrency();
	}

	@Override
	public LNElement getXMLElement(String name) {
		Transaction tx = Transaction.current();
		LNElement xml = super.getXMLElement(name);
		// The child is always named PeriodFormParameter whatever name the caller passes, matching
		// the name loadParameter reads.
		LNElement parameterElem = readParameter(tx).getXMLElement("PeriodFormParameter");
		xml.addChild(parameterElem);
		return xml;
	}

	private void loadParameter(LNElement xml, Journal sourceJournal) {
		Transaction tx = Transaction.current();
		LNElement parameterElem = xml.getChild("PeriodFormParameter");
		writeParameter(new PersistentPeriodFormParameter(parameterElem, sourceJournal), tx);
	}

	@Override
	public BusinessEventState checkState(FormValueContext formValues) {
		Transaction tx = Transaction.current();
		// Starting from a valid state, a block state takes over only when it compares greater, so
		// the result is the maximum by compareTo.
		BusinessEventState formState = BusinessEventState.createValidState();

		for (PersistentFormBlockData blockData : getBlockDataList()) {
			BusinessEventState blockState = ((PersistentPeriodFormBlockData)blockData).checkState(formValues, this.readParameter(tx));
			if (formState.compareTo(blockState) < 0) {
				formState = blockState;
			}
			// Once the current state is a configuration error, the remaining blocks are not
			// checked.
			if (formState.getType() == BusinessEventState.Type.Configuration_Error) {
				break;
			}
		}

		return formState;
	}

	@Override
	public void createBookings(FormBookingHandler bookingHandler, FormValueContext formValues) {
		Transaction tx = Transaction.current();
		// The parameter is registered with the handler before any block creates bookings.
		readParameter(tx).registerWith(bookingHandler);
		// Each block must be a PersistentPeriodFormBlockData, or the cast throws
		// ClassCastException.
		for (PersistentFormBlockData blockData : getBlockDataList()) {
			((PersistentPeriodFormBlockData)blockData).createBookings(bookingHandler, formValues, this.readParameter(tx));
		}
	}

	@Override
	public ValuationLevelDelta getValuationLevel() {
		Transaction tx = Transaction.current();
		return readParameter(tx).getValuationLevelDelta();
	}

	@Override
	public ValuationLevel getBaseValuationLevel() {
		Transaction tx = Transaction.current();
		return readParameter(tx).getBaseValuationLevel();
	}

	@Override
	public boolean revalidate(FormValueContext formValues) {
		Transaction tx = Transaction.current();
		boolean adjusted = false;

		for (PersistentFormBlockData blockData : getBlockDataList()) {
			// The block call comes before || adjusted, so every block is revalidated even after an
			// earlier one returned true.
			adjusted = ((PersistentPeriodFormBlockData)blockData).revalidate(formValues, this.readParameter(tx)) || adjusted;
		}

		return adjusted;
	}

	// Field access by index for the persistence layer; indices below 2 belong to the superclass.
	@Override
	public Object _ln_getFieldValue(int i) {
		// Indices 0 and 1 go to the superclass and index 2 is parameter; any other index throws.
		if (i < 2) {
			return super._ln_getFieldValue(i);
		}
		switch (i - 2) {
			case 0:
				return parameter;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public void _ln_setFieldValue(int i, Object o) {
		if (i < 2) {
			super._ln_setFieldValue(i, o);
			return;
		}
		switch (i - 2) {
			case 0:
				parameter = (PersistentPeriodFormParameter) o;
				return;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public int _ln_getFieldCount() {
		// Two superclass fields plus parameter.
		return 3;
	}

	@Override
	public String _ln_getFieldName(int i) {
		if (i < 2) {
			return super._ln_getFieldName(i);
		}
		switch (i - 2) {
			case 0:
				return "parameter";
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		// parameter is kept as an ordinary field, not a swapped one.
		if (i < 2) {
			return super._ln_isSwappedField(i);
		}
		switch (i - 2) {
			case 0:
				return false;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	private Object readField(int index, Transaction tx) {
		// The fixed offset 2 skips the superclass fields and matches the index used by the _ln_
		// accessors.
		return _ln_getChangeManager(tx).getFieldValue(this, index + 2, tx);
	}

	private void writeField(Object value, int index, Transaction tx) {
		_ln_getChangeManager(tx).setFieldValue(this, index + 2, value, tx);
	}

	private Object readSwapField(int index, Transaction tx) {
		return tx.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int index, Transaction tx) {
		tx.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

}
