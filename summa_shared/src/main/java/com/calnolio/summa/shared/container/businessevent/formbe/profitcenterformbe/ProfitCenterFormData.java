package com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.container.businessevent.formbe.AbstractBlockFormData;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Data Object for the profit Center Form.
 * 
 */
public class ProfitCenterFormData extends AbstractBlockFormData {
	
	/**
	 * The profit Center Form Parameter (valuationlevel, month)
	 * 
	 */
	private final ProfitCenterFormParameter parameter;

	/**
	 * contains all selected profitcenter ids 
	 */
	private final List<Long> profitCenters;

	/** Creates a new default instance containing one profit center. */
	public static ProfitCenterFormData getDefault(TransactionCurrencyTreeDataNode transactionCurrency, IdentifiableView valuationlevel, IdentifiableView baseValuationLevel, long profitCenterId, MonthRange monthRange, boolean showAccountParameterAlways, boolean showLegalEntityPartner) {
		// Only the first month of the range reaches the parameter. A fresh list is passed so that
		// later adds can modify it.
		ProfitCenterFormData data = new ProfitCenterFormData(new ProfitCenterFormParameter(transactionCurrency, valuationlevel,baseValuationLevel, monthRange.getFirstMonth(), showAccountParameterAlways, showLegalEntityPartner), new ArrayList<Long>());
		data.addProfitCenter(profitCenterId);
		return data;
	}

	/**
	 * Creates a new instance with the given data.
	 * 
	 * @param parameter The form's parameter
	 * 
	 * @param profitCenterIds The list of profit centers.
	 */
	public ProfitCenterFormData(ProfitCenterFormParameter parameter, List<Long> profitCenterIds) {
		this.parameter = parameter;
		// The list is kept as given, not copied. It must be mutable for add, remove and reorder,
		// and the caller sees every change.
		profitCenters = profitCenterIds;
	}

	/*********************************************** PUB: Methods */
	@Override
	public IdentifiableView getBaseValuationLevel() {
		return parameter.getBaseValuationLevel();
	}

	@Override
	public TransactionCurrencyTreeDataNode getTransactionCurrency() {
		return parameter.getTransactionCurrency();
	}

	@Override
	public boolean setTransactionCurrency(TransactionCurrencyTreeDataNode transactionCurrency) {
		return parameter.setTransactionCurrency(transactionCurrency);
	}

	@Override
	public IdentifiableView getTargetValuationLevel() {
		return parameter.getValuationLevel();
	}

	/*********************************************** PUB: Extra methods */
	/**
	 * @return The form's data parameter
	 */
	public ProfitCenterFormParameter getProfitCenterFormParameter() {
		return parameter;
	}

	/**
	 * @return The number of profit centers
	 */
	public int getProfitCenterCount() {
		return profitCenters.size();
	}

	/**
	 * @param index - The index of the profit center to access
	 * @return The ID of the specified profit center
	 */
	public long getProfitCenter(int index) {
		return profitCenters.get(index);
	}

	/**
	 * @param profitCenterId : The profitcenter Id
	 * @return true, if the profit center is allready added otherwise false
	 */
	public boolean containsProfitCenter(long profitCenterId) {
		return profitCenters.contains(profitCenterId);
	}

	/**
	 * adds a profit center to the data object.
	 * 
	 * @param profitCenterId The profit center to add
	 */
	public void addProfitCenter(long profitCenterId) {
		// Duplicates are not rejected. Check containsProfitCenter first where uniqueness matters.
		profitCenters.add(profitCenterId);
	}

	/**
	 * adds a profit center on the given position to the data object.
	 * 
	 * @param profitCenterId the Id of the profit center to add
	 * @param index The index of the position where to add the profit center
	 */
	public void addProfitCenter(long profitCenterId, int index) {
		profitCenters.add(index, profitCenterId);
	}

	/**
	 * Removes the profit center with the given ID from this form and all its
	 * blocks.
	 * 
	 * @param profitCenterId - the ID of the profit center to remove
	 */
	public void removeProfitCenter(long profitCenterId) {
		// Boxing selects List.remove(Object), which removes the first entry equal to the id, not
		// an index. Nothing happens if the id is absent.
		profitCenters.remove(Long.valueOf(profitCenterId));
		for (int b = 0; b < getBlockCount(); ++b) {
			// Every block of this form must implement ProfitCenterFormBlockData, or this cast
			// throws ClassCastException.
			ProfitCenterFormBlockData blockData = (ProfitCenterFormBlockData) getBlock(b);
			blockData.profitCenterRemoved(profitCenterId);
		}
	}

	
	/**
	 * Re-orders the profit center list of this data.
	 * 
	 * @param profitCenters - The list to use
	 * 
	 * @throws IllegalArgumentException If differing sizes or differing entries
	 *         were used
	 */
	public void reorderProfitCenters(List<Long> profitCenters) {
		// Sizes are compared before members, so a list missing an id fails with "Differing sizes!"
		// first.
		if (profitCenters.size() != this.profitCenters.size())
			throw new IllegalArgumentException("Differing sizes!");

		Set<Long> set = new HashSet<Long>(this.profitCenters);
		if (!set.equals(new HashSet<Long>(profitCenters)))
			throw new IllegalArgumentException("Differing members!");

		// Clearing and refilling keeps the same list instance, which the constructor's caller may
		// still hold.
		this.profitCenters.clear();
		this.profitCenters.addAll(profitCenters);
	}

	/**
	 * Computes the index of the profitcenter with the given id.
	 * 
	 * @param profitCenterId The profit center's id
	 * 
	 * @return The index of this profit center, or <code>-1</code> iff it's not
	 *         contained
	 */
	public int indexOf(long profitCenterId) {
		return profitCenters.indexOf(profitCenterId);
	}

	@Override
	public int checkFor(FormValueContext valueContext, MonthRange postingMonthRange, MonthRange validityMonthRange, boolean initialCheck, boolean onlyCheckTransient) {
		int resultFromParameter = parameter.checkFor(validityMonthRange, initialCheck);
		// the parameter's status 3 decides the result without checking the blocks
		if (resultFromParameter == 3)
			return 3;
		int resultFromSuper = super.checkFor(valueContext, postingMonthRange, validityMonthRange, initialCheck, onlyCheckTransient);
		// Otherwise the higher status wins. For example, parameter 1 and blocks 2 give 2.
		return Math.max(resultFromSuper, resultFromParameter);
	}

	@Override
	public String getFormClassName() {
		// Given as a string, so this shared class needs no reference to the client class.
		return "com.calnolio.summa.client.sections.journal.formbe.profitcenterform.ProfitCenterForm";
	}

	@Override
	public String getPersistentFormClassName() {
		return "com.calnolio.summa.database.model.businessevent.form.profitcenter.PersistentProfitCenterFormData";
	}
}
