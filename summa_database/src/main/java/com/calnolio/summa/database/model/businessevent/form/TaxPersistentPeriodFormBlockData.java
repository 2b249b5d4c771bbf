/*
 * Keeps a tax block of a period form in the transactional in-memory store and turns it into
 * monthly tax bookings. It holds an opening accumulated deficit, three lists of long-valued rows
 * (deficit adjustments, earnings before tax, tax adjustments) and one double-valued tax-rate row.
 * The two data constructors, the XML reader and fillBlockData copy data between this object, the
 * runtime TaxPeriodFormBlockData and XML. createBookings walks the months in order and carries the
 * deficit from one month to the next. Every field is read and written through the transaction's
 * change manager, using local indices shifted by one past the parent's field.
 */
package com.calnolio.summa.database.model.businessevent.form;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.businessevent.BusinessEventState;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.TaxPeriodFormBlockData;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UIUnicodeData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Persistent period form block data for the 'tax' block type.
 *
 */
public class TaxPersistentPeriodFormBlockData extends AbstractPersistentPeriodFormBlockData
		implements DefaultObjectGraphMember {
	/**
	 * The value entered for the accumulated deficit.
	 */
	private long accumulatedDeficit;

	/**
	 * The rows used to adjust the accumulated deficit.
	 */
	private PersistentList<DefaultLongRowData<LegalEntityPartnerItem>> accumulatedDeficitAdjustmentRows;

	/**
	 * The rows containing the earnings before tax.
	 */
	private PersistentList<DefaultLongRowData<LegalEntityPartnerItem>> earningsBeforeTaxRows;

	/**
	 * The rows used to adjust the taxes.
	 */
	private PersistentList<DefaultLongRowData<LegalEntityPartnerItem>> taxAdjustmentRows;

	/**
	 * The data for the tax.
	 */
	private DefaultDoubleRowData taxData;

	/**
	 * Creates a new persistent tax block data instance from the given runtime object.
	 *
	 * @param blockData the runtime tax block data
	 */
	public TaxPersistentPeriodFormBlockData(final TaxPeriodFormBlockData blockData) {
		// The parent constructor runs first, so the change manager can be used for this object's
		// fields below.
		super(blockData);
		Transaction txn = Transaction.current();

		// The three lists must exist before the loops below add rows to them; getTrackedField
		// would otherwise return no list to add to.
		setTrackedField(new PersistentArrayList(), accumulatedDeficitAdjustmentRowsIndex, txn);
		setTrackedField(new PersistentArrayList(), earningsBeforeTaxRowsIndex, txn);
		setTrackedField(new PersistentArrayList(), taxAdjustmentRowsIndex, txn);
		// A long is boxed here and unboxed with (Long) casts wherever the field is read.
		setTrackedField(blockData.getAccumulatedDeficit(), accumulatedDeficitIndex, txn);
		// Each runtime row is copied into a new DefaultLongRowData, and the list keeps the runtime
		// order; fillBlockData later rebuilds rows by the same position.
		for (int i = 0; i < blockData.getAccumulatedDeficitAdjustmentRowCount(); i++) {
			((PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
					accumulatedDeficitAdjustmentRowsIndex, txn)).add(
					new DefaultLongRowData<LegalEntityPartnerItem>(blockData.getAccumulatedDeficitAdjustmentRow(i)));
		}
		for (int i = 0; i < blockData.getEarningsBeforeTaxRowCount(); i++) {
			((PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(earningsBeforeTaxRowsIndex,
					txn)).add(new DefaultLongRowData<LegalEntityPartnerItem>(blockData.getEarningsBeforeTaxRow(i)));
		}
		for (int i = 0; i < blockData.getTaxAdjustmentRowCount(); i++) {
			((PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(taxAdjustmentRowsIndex,
					txn)).add(new DefaultLongRowData<LegalEntityPartnerItem>(blockData.getTaxAdjustmentRow(i)));
		}
		// The tax-rate row is also copied rather than shared with the runtime object.
		setTrackedField(new DefaultDoubleRowData(blockData.getTaxData()), taxDataIndex, txn);
	}

	/**
	 * Creates a new persistent tax block data instance from the given xml element.
	 *
	 * @param e the xml element describing the block data
	 */
	public TaxPersistentPeriodFormBlockData(LNElement e) {
		// Unlike the runtime constructor, the deficit and tax data are not set here but by
		// readFromXMLElement.
		super(e);
		Transaction txn = Transaction.current();

		// Empty lists are created first because readFromXMLElement only appends to them.
		setTrackedField(new PersistentArrayList(), accumulatedDeficitAdjustmentRowsIndex, txn);
		setTrackedField(new PersistentArrayList(), earningsBeforeTaxRowsIndex, txn);
		setTrackedField(new PersistentArrayList(), taxAdjustmentRowsIndex, txn);

		readFromXMLElement(e);
	}

	/**
	 * Books the tax per month: deficit adjustments grow the deficit, positive earnings first use
	 * up the deficit, and the rest is taxed at that month's rate plus tax adjustments.
	 */
	@Override
	public void createBookings(FormBookingHandler j, FormValueContext context,
			PersistentPeriodFormParameter defaultParameter) {
		Transaction txn = Transaction.current();

		// The tax row's bookable account is the target of every booking; without it nothing is
		// booked and a missing property is reported instead.
		BookableAccount ac = ((DefaultDoubleRowData) getTrackedField(taxDataIndex, txn)).getBookableValueHolder();
		if (ac == null) {
			j.addMissingProperty((UIUnicodeData) UIText.DE("Kein Steueraufwandskonto ausgewählt!"));
			return;
		}

		// The row's own profit center is passed together with the form's default parameter to
		// getProfitCenter, and the result is used for all bookings of this block.
		ProfitCenter pc = (ProfitCenter) getProfitCenter(
				((DefaultDoubleRowData) getTrackedField(taxDataIndex, txn)).getProfitCenter(), defaultParameter);
		LegalEntityPartnerItem partner = ((DefaultDoubleRowData) getTrackedField(taxDataIndex, txn))
				.getLegalEntityPartner();
		((DefaultDoubleRowData) getTrackedField(taxDataIndex, txn)).getParameterData().register(j);
		// Parameter data of the deficit and tax adjustment rows is registered with the handler,
		// and so is the tax row's (the call just above).
		for (DefaultLongRowData<LegalEntityPartnerItem> adRow : (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
				accumulatedDeficitAdjustmentRowsIndex, txn)) {
			adRow.getParameterData().register(j);
		}
		for (DefaultLongRowData<LegalEntityPartnerItem> taxRow : (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
				taxAdjustmentRowsIndex, txn)) {
			taxRow.getParameterData().register(j);
		}

		// Read once for the whole run; it decides below whether the sign of each booking is
		// flipped for this account.
		boolean hasInvertedValues = AccountValueAccessBridge.hasInvertedValues(ac);

		Month[] months = context.getTimeLevelMonthRange().toArray();
		// The stored deficit is copied to a local that carries across months, so the stored field
		// itself is never changed by booking.
		long accumulatedDeficit = (Long) getTrackedField(accumulatedDeficitIndex, txn);
		// Months must be walked in order, because each month starts from the deficit left by the
		// month before.
		for (Month m : months) {
			int pLevelMonth = m.toPersistent();

			// All deficit adjustments of the month are added before earnings are looked at, so
			// they take effect in that same month.
			for (DefaultLongRowData<LegalEntityPartnerItem> adRow : (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
					accumulatedDeficitAdjustmentRowsIndex, txn)) {
				accumulatedDeficit += adRow.getValue(pLevelMonth);
			}
			// Earnings before tax are summed over all rows for this month only, unlike the
			// deficit, which carries forward.
			long earningsBeforeTax = 0;
			for (DefaultLongRowData<LegalEntityPartnerItem> ebtRow : (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
					earningsBeforeTaxRowsIndex, txn)) {
				earningsBeforeTax += ebtRow.getValue(pLevelMonth);
			}
			// Only a positive profit is taxed; zero or a loss goes to the else branch and grows
			// the deficit.
			if (earningsBeforeTax > 0) {
				long taxBase = earningsBeforeTax;
				// Example: deficit 120 and earnings 150 give a reduction of 120, a tax base of 30
				// and a deficit of 0. With earnings 80 instead, the base is 0 and 40 of deficit
				// stays.
				if (accumulatedDeficit > 0) {
					// deficit reduction
					long taxReduction = Math.min(earningsBeforeTax, accumulatedDeficit);
					taxBase -= taxReduction;
					accumulatedDeficit -= taxReduction;
				}

				// The tax rate is read from the tax row for the same month, so the rate can differ
				// from month to month.
				double taxPercentage = ((DefaultDoubleRowData) getTrackedField(taxDataIndex, txn)).getValue(pLevelMonth);
				// With a zero rate the tax adjustment rows are skipped as well, so no booking
				// happens that month.
				if (taxPercentage != 0) {
					// Tax is booked negated and rounded to a whole long. Example: base 30 at rate
					// 0.3 gives 9.0, so -9; a tax adjustment of 2 then makes -7.
					long taxSumme = -Math.round(taxBase * taxPercentage);
					for (DefaultLongRowData<LegalEntityPartnerItem> taxRow : (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
							taxAdjustmentRowsIndex, txn)) {
						taxSumme += taxRow.getValue(pLevelMonth);
					}
					// A zero total, for example when the adjustments cancel the computed tax,
					// creates no booking.
					if (taxSumme != 0) {
						// For accounts whose values are shown inverted the sign is flipped, so -7
						// is booked as 7.
						if (hasInvertedValues) {
							taxSumme = -taxSumme;
						}
						// Each month gets at most one booking, dated on its last day; the third
						// argument is passed as null.
						j.addAutoBooking(ac, pc, null, partner, LisaTimeUtil.toDate(m.getLastDay()), taxSumme);
					}
				}
			} else {
				// add earnings before tax amount (which will be negative or zero) to the
				// accumulated deficit
				accumulatedDeficit -= earningsBeforeTax;
			}
		}
	}

	/**
	 * Adds the tax account to the set only when one is chosen and isAutoBooking accepts it; the
	 * rows' accounts are not added.
	 */
	@Override
	public void fillMasterAccounts(Set c) {
		Transaction txn = Transaction.current();

		if (((DefaultDoubleRowData) getTrackedField(taxDataIndex, txn)).getBookableValueHolder() == null) {
			return;
		}
		if (!isAutoBooking(((DefaultDoubleRowData) getTrackedField(taxDataIndex, txn)).getBookableValueHolder())) {
			return;
		}

		c.add(((DefaultDoubleRowData) getTrackedField(taxDataIndex, txn)).getBookableValueHolder());
	}

	/**
	 * Only the given journal is added; this block reads no other journals.
	 */
	@Override
	public void fillSourceJournals(Journal j, Set<Journal> c) {
		c.add(j);
	}

	/**
	 * Reloads each earnings row from the current account values for every month of the context and
	 * reports whether any value changed.
	 */
	@Override
	public boolean revalidate(FormValueContext context, PersistentPeriodFormParameter defaultParameter) {
		Transaction txn = Transaction.current();

		boolean changed = false;
		Month[] months = context.getTimeLevelMonthRange().toArray();
		// Rows without a value holder have no account to read from and keep their values.
		for (DefaultLongRowData<LegalEntityPartnerItem> ebtRow : (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
				earningsBeforeTaxRowsIndex, txn)) {
			if (ebtRow.getValueHolder() == null) {
				continue;
			}
			// The context is cast to FormServerValueContext; a context of another type would throw
			// ClassCastException here.
			Identifiable pc = getProfitCenter(ebtRow.getProfitCenter(), defaultParameter, (FormServerValueContext) context);
			ValueArray value = ((FormServerValueContext) context).getAccountValue(ebtRow.getValueHolder(), pc,
					ebtRow.getLegalEntityPartner(), defaultParameter.getBaseValuationLevel(), false);
			for (Month m : months) {
				// The |= form calls setValue for every month even after a change was found, so all
				// months are refreshed, not just the first changed one.
				changed |= ebtRow.setValue(m, value.getViewValue(m, (byte) 23));
			}
		}
		return changed;
	}

	/**
	 * Uses the same account lookup as revalidate, but only compares and does not write.
	 */
	@Override
	public BusinessEventState checkState(FormValueContext context, PersistentPeriodFormParameter defaultParameter) {
		Transaction txn = Transaction.current();

		Month[] months = context.getTimeLevelMonthRange().toArray();
		for (DefaultLongRowData<LegalEntityPartnerItem> ebtRow : (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
				earningsBeforeTaxRowsIndex, txn)) {
			if (ebtRow.getValueHolder() == null) {
				continue;
			}
			Identifiable pc = getProfitCenter(ebtRow.getProfitCenter(), defaultParameter, (FormServerValueContext) context);
			ValueArray value = ((FormServerValueContext) context).getAccountValue(ebtRow.getValueHolder(), pc,
					ebtRow.getLegalEntityPartner(), defaultParameter.getBaseValuationLevel(), false);
			for (Month m : months) {
				// The first month whose stored earnings differ from the account value marks the
				// block expired; the remaining rows are not checked.
				if (ebtRow.getValue(m.toPersistent()) != value.getViewValue(m, (byte) 23)) {
					return BusinessEventState.createExpiredState();
				}
			}
		}
		// Valid also when there are no earnings rows or all of them lack a value holder.
		return BusinessEventState.createValidState();
	}

	/**
	 * Replaces accounts in the parameter data of every row and of the tax row, and returns true if
	 * any of them changed.
	 */
	@Override
	public boolean replaceAccounts(Set old, Account replacement) {
		Transaction txn = Transaction.current();

		boolean changed = false;
		for (DefaultLongRowData<LegalEntityPartnerItem> adRow : (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
				accumulatedDeficitAdjustmentRowsIndex, txn)) {
			// The call comes before || changed, so replaceAccounts runs on every row even after an
			// earlier row reported a change.
			changed = adRow.getParameterData().replaceAccounts(old, replacement) || changed;
		}
		for (DefaultLongRowData<LegalEntityPartnerItem> ebtRow : (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
				earningsBeforeTaxRowsIndex, txn)) {
			changed = ebtRow.getParameterData().replaceAccounts(old, replacement) || changed;
		}
		for (DefaultLongRowData<LegalEntityPartnerItem> taxRow : (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
				taxAdjustmentRowsIndex, txn)) {
			changed = taxRow.getParameterData().replaceAccounts(old, replacement) || changed;
		}
		// The tax row goes through the same replacement as the list rows.
		changed = ((DefaultDoubleRowData) getTrackedField(taxDataIndex, txn)).getParameterData()
				.replaceAccounts(old, replacement) || changed;
		return changed;
	}

	/**
	 * Works like replaceAccounts, with the same ordering so that every row is visited.
	 */
	@Override
	public boolean replaceProfitCenters(Set<ProfitCenter> old, ProfitCenter replacement) {
		Transaction txn = Transaction.current();

		// Stays false when no row holds any of the old profit centers.
		boolean changed = false;
		for (DefaultLongRowData<LegalEntityPartnerItem> adRow : (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
				accumulatedDeficitAdjustmentRowsIndex, txn)) {
			changed = adRow.getParameterData().replaceProfitCenters(old, replacement) || changed;
		}
		for (DefaultLongRowData<LegalEntityPartnerItem> ebtRow : (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
				earningsBeforeTaxRowsIndex, txn)) {
			changed = ebtRow.getParameterData().replaceProfitCenters(old, replacement) || changed;
		}
		for (DefaultLongRowData<LegalEntityPartnerItem> taxRow : (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
				taxAdjustmentRowsIndex, txn)) {
			changed = taxRow.getParameterData().replaceProfitCenters(old, replacement) || changed;
		}
		changed = ((DefaultDoubleRowData) getTrackedField(taxDataIndex, txn)).getParameterData()
				.replaceProfitCenters(old, replacement) || changed;
		return changed;
	}

	/**
	 * Inverts all values of each long row whose bookable account is in the set; the tax-rate row
	 * is not touched.
	 */
	@Override
	public boolean invertViewValuesChanged(Set<Account> changedAccounts) {
		Transaction txn = Transaction.current();

		boolean changed = false;
		// The checks come before || changed, so every matching row is inverted, not just the
		// first.
		for (DefaultLongRowData<LegalEntityPartnerItem> adRow : (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
				accumulatedDeficitAdjustmentRowsIndex, txn)) {
			if (changedAccounts.contains(adRow.getBookableValueHolder())) {
				changed = adRow.invertAllValues() || changed;
			}
		}
		for (DefaultLongRowData<LegalEntityPartnerItem> ebtRow : (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
				earningsBeforeTaxRowsIndex, txn)) {
			if (changedAccounts.contains(ebtRow.getBookableValueHolder())) {
				changed = ebtRow.invertAllValues() || changed;
			}
		}
		for (DefaultLongRowData<LegalEntityPartnerItem> taxRow : (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
				taxAdjustmentRowsIndex, txn)) {
			if (changedAccounts.contains(taxRow.getBookableValueHolder())) {
				changed = taxRow.invertAllValues() || changed;
			}
		}
		return changed;
	}

	/**
	 * Gathers the subjects from the parameter data of all three row lists and then from the tax
	 * row.
	 */
	@Override
	public void fillKillingVetoerSubjects(KillingVetoableSet killingVetoableSet) {
		Transaction txn = Transaction.current();

		for (DefaultLongRowData<LegalEntityPartnerItem> adRow : (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
				accumulatedDeficitAdjustmentRowsIndex, txn)) {
			adRow.getParameterData().fillKillingVetoerSubjects(killingVetoableSet);
		}
		for (DefaultLongRowData<LegalEntityPartnerItem> ebtRow : (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
				earningsBeforeTaxRowsIndex, txn)) {
			ebtRow.getParameterData().fillKillingVetoerSubjects(killingVetoableSet);
		}
		for (DefaultLongRowData<LegalEntityPartnerItem> taxRow : (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
				taxAdjustmentRowsIndex, txn)) {
			taxRow.getParameterData().fillKillingVetoerSubjects(killingVetoableSet);
		}
		((DefaultDoubleRowData) getTrackedField(taxDataIndex, txn)).getParameterData()
				.fillKillingVetoerSubjects(killingVetoableSet);
	}

	/**
	 * Gives the parent an empty runtime object, which it then passes to fillBlockData.
	 */
	@Override
	protected AbstractPeriodFormBlockData createInstance() {
		return new TaxPeriodFormBlockData();
	}

	/**
	 * Copies this object's state into the runtime block, the reverse of the runtime-data
	 * constructor.
	 */
	@Override
	protected void fillBlockData(PeriodFormData pfd, AbstractPeriodFormBlockData blockData) {
		Transaction txn = Transaction.current();

		TaxPeriodFormBlockData tb = (TaxPeriodFormBlockData) blockData;
		// The blockData argument must be a TaxPeriodFormBlockData, as createInstance returns.
		tb.setAccumulatedDeficit((Long) getTrackedField(accumulatedDeficitIndex, txn));
		// Row r of each list fills the runtime row created at position r, so order and count match
		// the stored lists.
		for (int r = 0; r < ((PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
				accumulatedDeficitAdjustmentRowsIndex, txn)).size(); r++) {
			((PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
					accumulatedDeficitAdjustmentRowsIndex, txn)).get(r).fill(pfd,
					tb.addAccumulatedDeficitAdjustmentRow(r));
		}
		for (int r = 0; r < ((PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
				earningsBeforeTaxRowsIndex, txn)).size(); r++) {
			((PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(earningsBeforeTaxRowsIndex,
					txn)).get(r).fill(pfd, tb.addEarningsBeforeTaxRow(r));
		}
		for (int r = 0; r < ((PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
				taxAdjustmentRowsIndex, txn)).size(); r++) {
			((PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(taxAdjustmentRowsIndex,
					txn)).get(r).fill(pfd, tb.addTaxAdjustmentRow(r));
		}
		((DefaultDoubleRowData) getTrackedField(taxDataIndex, txn)).fill(pfd, tb.getTaxData());
	}

	/**
	 * The attribute and child names written here must match those read in readFromXMLElement, or
	 * data is lost on reload.
	 */
	@Override
	protected void fillXMLElement(LNElement e) {
		Transaction txn = Transaction.current();

		// The deficit is written as an attribute and the rows as children, one child per row in
		// list order, then the tax data.
		e.setAttribute("accumulatedDeficit",
				XMLUtil.toString(((Long) getTrackedField(accumulatedDeficitIndex, txn)).longValue()));
		for (DefaultLongRowData<LegalEntityPartnerItem> adRow : (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
				accumulatedDeficitAdjustmentRowsIndex, txn)) {
			e.addChild(adRow.getXMLElement("AccumulatedDeficitAdjustmentRow"));
		}
		for (DefaultLongRowData<LegalEntityPartnerItem> ebtRow : (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
				earningsBeforeTaxRowsIndex, txn)) {
			e.addChild(ebtRow.getXMLElement("EarningsBeforeTaxRow"));
		}
		for (DefaultLongRowData<LegalEntityPartnerItem> taxRow : (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
				taxAdjustmentRowsIndex, txn)) {
			e.addChild(taxRow.getXMLElement("TaxAdjustmentRow"));
		}
		e.addChild(((DefaultDoubleRowData) getTrackedField(taxDataIndex, txn)).getXMLElement("TaxData"));
	}

	/**
	 * Reads the persistent tax block data values from the given xml element.
	 *
	 * @param e the xml element describing the block data
	 */
	private void readFromXMLElement(LNElement e) {
		// Children are read by name, so the order of element kinds in the XML does not matter, but
		// the order within one kind gives the list order.
		Transaction txn = Transaction.current();

		// The deficit is read as a long attribute and stored through the change manager, like the
		// other fields.
		setTrackedField(XMLUtil.getLong(e, "accumulatedDeficit"), accumulatedDeficitIndex, txn);
		// The double cast only changes the static type of the returned children list to
		// List<LNElement>.
		for (LNElement adRowElem : (List<LNElement>) (List) e.getChildren("AccumulatedDeficitAdjustmentRow")) {
			DefaultLongRowData<LegalEntityPartnerItem> adRow = new DefaultLongRowData<LegalEntityPartnerItem>(
					adRowElem);
			((PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(
					accumulatedDeficitAdjustmentRowsIndex, txn)).add(adRow);
		}
		for (LNElement ebRowElem : (List<LNElement>) (List) e.getChildren("EarningsBeforeTaxRow")) {
			DefaultLongRowData<LegalEntityPartnerItem> ebtRow = new DefaultLongRowData<LegalEntityPartnerItem>(
					ebRowElem);
			((PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(earningsBeforeTaxRowsIndex,
					txn)).add(ebtRow);
		}
		for (LNElement taxRowElem : (List<LNElement>) (List) e.getChildren("TaxAdjustmentRow")) {
			DefaultLongRowData<LegalEntityPartnerItem> taxRow = new DefaultLongRowData<LegalEntityPartnerItem>(
					taxRowElem);
			((PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) getTrackedField(taxAdjustmentRowsIndex,
					txn)).add(taxRow);
		}
		// If TaxData is missing, e.getChild returns whatever the XML library gives for a missing
		// child, and the DefaultDoubleRowData constructor receives that.
		setTrackedField(new DefaultDoubleRowData(e.getChild("TaxData")), taxDataIndex, txn);
	}

	/**
	 * Only calls the parent constructor; unlike the data constructors, it creates no lists and
	 * sets no fields.
	 */
	public TaxPersistentPeriodFormBlockData(LogConstructorElement constructorElement) {
		super(constructorElement);
	}

	/**
	 * Also only calls the parent constructor; the field values are set through _ln_setFieldValue
	 * rather than here.
	 */
	public TaxPersistentPeriodFormBlockData(InstanceConstructorElement constructorElement) {
		super(constructorElement);
	}

	// #ln-persistence-code
	private static int accumulatedDeficitIndex = 0;
	/**
	 * Each local index i is stored at store index i + 1, matching the case i in the switches
	 * below; index 0 is the deficit.
	 */
	private static int accumulatedDeficitAdjustmentRowsIndex = 1;
	private static int earningsBeforeTaxRowsIndex = 2;
	private static int taxAdjustmentRowsIndex = 3;
	private static int taxDataIndex = 4;
	private static int extraFieldIndex = 5;

	/**
	 * Store indices below 1 belong to the parent; indices 1 to 5 map to this class's fields
	 * through fieldIndex - 1.
	 */
	@Override
	public Object _ln_getFieldValue(int fieldIndex) {

		if (fieldIndex < 1) {
			return super._ln_getFieldValue(fieldIndex);
		}

		// Shifting by one lets the cases use the same numbers as the static index fields.
		switch (fieldIndex - 1) {
		case 0:
			return accumulatedDeficit;
		case 1:
			return accumulatedDeficitAdjustmentRows;
		case 2:
			return earningsBeforeTaxRows;
		case 3:
			return taxAdjustmentRows;
		case 4:
			return taxData;
		default:
			throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	/**
	 * The store uses this method to set a raw field without going through the change manager.
	 */
	@Override
	public void _ln_setFieldValue(int fieldIndex, Object fieldValue) {

		if (fieldIndex < 1) {
			super._ln_setFieldValue(fieldIndex, fieldValue);
			return;
		}

		switch (fieldIndex - 1) {
		case 0:
			// The value is unboxed from a Long, so a null value would throw NullPointerException.
			accumulatedDeficit = (Long) fieldValue;
			return;
		case 1:
			accumulatedDeficitAdjustmentRows = (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) fieldValue;
			return;
		case 2:
			earningsBeforeTaxRows = (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) fieldValue;
			return;
		case 3:
			taxAdjustmentRows = (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) fieldValue;
			return;
		case 4:
			taxData = (DefaultDoubleRowData) fieldValue;
			return;
		default:
			throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	/**
	 * One field below index 1 plus five fields here.
	 */
	@Override
	public int _ln_getFieldCount() {
		// Must stay in step with the switch cases and the static indices if a field is added or
		// removed.
		return 6;
	}

	/**
	 * Gives the names of the raw fields for the same indices as _ln_getFieldValue.
	 */
	@Override
	public String _ln_getFieldName(int fieldIndex) {

		if (fieldIndex < 1) {
			return super._ln_getFieldName(fieldIndex);
		}

		switch (fieldIndex - 1) {
		case 0:
			return "accumulatedDeficit";
		case 1:
			return "accumulatedDeficitAdjustmentRows";
		case 2:
			return "earningsBeforeTaxRows";
		case 3:
			return "taxAdjustmentRows";
		case 4:
			return "taxData";
		default:
			throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	/**
	 * None of the five local fields is swapped, so their values are held in the object itself.
	 */
	@Override
	public boolean _ln_isSwappedField(int fieldIndex) {

		if (fieldIndex < 1) {
			return super._ln_isSwappedField(fieldIndex);
		}

		switch (fieldIndex - 1) {
		case 0:
			return false;
		case 1:
			return false;
		case 2:
			return false;
		case 3:
			return false;
		case 4:
			return false;
		default:
			throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	/**
	 * Every read in this class goes through here, so it sees the value as visible in the given
	 * transaction.
	 */
	private Object getTrackedField(int fieldIndex, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, fieldIndex + 1, txn);
	}

	/**
	 * Writes are recorded by the change manager for the transaction instead of being set on the
	 * field directly.
	 */
	private void setTrackedField(Object fieldValue, int fieldIndex, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, fieldIndex + 1, fieldValue, txn);
	}

	/**
	 * Unlike the tracked-field helpers, the index is offset by the parent's field count instead of
	 * by one.
	 */
	private Object readSwapField(int fieldIndex, Transaction txn) {
		return txn.readSwapData(this, fieldIndex + super._ln_getFieldCount());
	}

	/**
	 * The value is cast to Data before it is handed to the transaction.
	 */
	private void writeSwapField(Object fieldValue, int fieldIndex, Transaction txn) {
		txn.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) fieldValue);
	}
	// #ln-persistence-code-end
}
