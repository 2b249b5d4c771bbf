/*
 * Holds one pairing of two consolidation units: two relation containers, one per direction, hold
 * each unit's default value entries, and a list of difference entries holds the amounts that
 * offset them. Unit sums flip the sign of each entry value, scale it by the quote and round it,
 * while difference sums add raw values. A pair counts as balanced when the two unit sums plus the
 * difference sum come to zero. validateFirstDiffEntryContainer seeds the difference entries from
 * the templates, and fitPeriodsAndBalance then fits every entry to the given periods and rewrites
 * the first difference entry so the balance holds. A media document is only stored and handed
 * back.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.summa.shared.container.ConsolidationConfigCombinationContainer;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.ConsolidationRelationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationValueAggregationHelper;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.MediaDocumentDataProvider;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.DefaultConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ExtendedConsolidationValueEntryContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ConsolidationBECombinationContainer extends ConsolidationConfigCombinationContainer implements Serializable,
		MediaDocumentDataProvider {
	/**
	 * Factor applied to unit entry values whenever their sign is flipped; setQuote turns zero into
	 * 1, while the constructor stores whatever it is given.
	 */
	private double quote;

	/**
	 * Built from unit 1 toward unit 2; computeUnitSum picks entries by comparing its argument
	 * against this exact reference.
	 */
	private ConsolidationRelationContainer relationContainer1;

	private ConsolidationRelationContainer relationContainer2;

	/**
	 * Order matters: index 0 is the entry that fitPeriodsAndBalance rewrites and that
	 * validateFirstDiffEntryContainer fills from the debit template, and an optional second entry
	 * comes from the credit template.
	 */
	private final List<ExtendedConsolidationValueEntryContainer> differenceEntries = new ArrayList<ExtendedConsolidationValueEntryContainer>();
	
	private MediaDocument mediaDocument;

	public ConsolidationBECombinationContainer(IdentifiableView consolidationUnit1,
			IdentifiableView consolidationUnit2, ExtendedBookingDataDetailContainer templateEntry1,
			ExtendedBookingDataDetailContainer templateEntry2, double quote, long id, double differenceAccountId) {
		super(consolidationUnit1, consolidationUnit2, id, differenceAccountId, templateEntry1, templateEntry2);
		this.quote = quote;

		relationContainer1 = new ConsolidationRelationContainer(consolidationUnit1, consolidationUnit2);
		relationContainer2 = new ConsolidationRelationContainer(consolidationUnit2, consolidationUnit1);
	}

	/**
	 * Copies the elements into the existing list, so later changes to the argument list do not
	 * reach this container; a null argument makes addAll throw after the list has already been
	 * cleared.
	 */
	public void setDifferenceAccountEntries(List<ExtendedConsolidationValueEntryContainer> newDifferenceAccountEntries) {
		differenceEntries.clear();
		differenceEntries.addAll(newDifferenceAccountEntries);
	}

	public void setRelationContainer1(ConsolidationRelationContainer relationContainer1) {
		this.relationContainer1 = relationContainer1;
	}

	public void setRelationContainer2(ConsolidationRelationContainer relationContainer2) {
		this.relationContainer2 = relationContainer2;
	}

	public ConsolidationRelationContainer getRelationContainer1() {
		return relationContainer1;
	}

	public ConsolidationRelationContainer getRelationContainer2() {
		return relationContainer2;
	}

	public double getQuote() {
		return quote;
	}

	public void setQuote(double quote) {
		this.quote = quote;
		// Zero is replaced by 1 so that scaling by the quote cannot turn every unit entry into
		// zero.
		if (this.quote == 0)
			this.quote = 1;
	}

	/**
	 * Public entry point that scales with the stored quote; the work is done in computeUnitSum.
	 */
	public long getConsolidationUnitSum(ConsolidationRelationContainer relationContainer, Period period,
			boolean signTwist, boolean roundNumbers) {
		return computeUnitSum(relationContainer, period, signTwist, roundNumbers, quote);
	}

	private long computeUnitSum(ConsolidationRelationContainer relationContainer, Period period, boolean signTwist,
			boolean roundNumbers, double quoteArg) {
		long result = 0;

		// Only a reference identical to relationContainer1 selects its entries; any other
		// argument, even another instance, reads relationContainer2's entries.
		Collection<DefaultConsolidationValueEntryContainer> entries = (Collection<DefaultConsolidationValueEntryContainer>) (relationContainer == relationContainer1 ? relationContainer1
				.getEntryDefaultContainers()
				: relationContainer2.getEntryDefaultContainers());

		for (DefaultConsolidationValueEntryContainer entry : entries) {
			Long entryValue = LegalConsolidationValueAggregationHelper.getValueFromPeriodValueOwner(entry, period);

			// A period without a value counts as zero.
			if (entryValue == null)
				entryValue = 0L;

			// With signTwist each value is scaled and rounded before it is negated, so rounding
			// happens per entry: values 100 and 40 with quote 2 add -legacyRound(200.0) and
			// -legacyRound(80.0). Without signTwist the raw value is added, and both the quote and
			// rounding are ignored.
			if (signTwist) {
				result += (MathUtil.legacyRound(entryValue * quoteArg, roundNumbers)) * -1L;
			} else {
				result += (entryValue);
			}
		}
		return result;
	}

	/**
	 * Adds the raw values of all difference entries for the period, with no quote, no rounding and
	 * no sign change; entries without a value are skipped, and an empty list gives 0.
	 */
	public long getDifferenceEntriesSum(Period period) {
		long result = 0;

		for (ExtendedConsolidationValueEntryContainer diffAccountEntry : differenceEntries) {
			Long entryValue = LegalConsolidationValueAggregationHelper.getValueFromPeriodValueOwner(diffAccountEntry, period);
			if (entryValue != null)
				result += entryValue;
		}
		return result;
	}

	@Override
	public MediaDocument getMediaDocument() {
		return mediaDocument;
	}

	@Override
	public void setMediaDocument(MediaDocument mediaDocument) {
		this.mediaDocument = mediaDocument;

	}

	/**
	 * Gets the difference entry containers of a combination of consolidation units.
	 * 
	 * @return unmodifiable list of difference BE entry containers
	 * 
	 */
	public List<ExtendedConsolidationValueEntryContainer> getCombinationDifferenceEntries() {
		return CollectionUtil.unmodifiableList(differenceEntries);
	}

	/**
	 * Inserts a new, empty entry container at the given position.
	 * 
	 */
	public void addDifferenceEntry(int index) {
		// Valid indexes run from 0 to the current size; any other index makes the list throw
		// IndexOutOfBoundsException.
		differenceEntries.add(index, new ExtendedConsolidationValueEntryContainer());
	}

	public void addDifferenceEntry(ExtendedConsolidationValueEntryContainer container) {
		differenceEntries.add(container);
	}

	public void addDifferenceEntry() {
		differenceEntries.add(new ExtendedConsolidationValueEntryContainer());
	}

	/**
	 * Removes the entry container at the specified position.
	 * 
	 * @param index
	 *            position of the entry container
	 */
	public void removeDifferenceEntry(int index) {
		// Uses the int overload of List.remove, so this removes by position and throws for an
		// index outside the list.
		differenceEntries.remove(index);
	}

	/**
	 * Sets the first of difference entry containers. If no difference entry container exists then the given one is
	 * added.
	 * 
	 * @param differenceEntry
	 *            the new first difference entry container
	 */
	public void setFirstDifferenceEntry(ExtendedConsolidationValueEntryContainer differenceEntry) {
		if (differenceEntries.isEmpty())
			differenceEntries.add(differenceEntry);
		else
			differenceEntries.set(0, differenceEntry);
	}

	/**
	 * Gets the first of difference entry containers.
	 * 
	 * @return a difference entry container
	 */
	public ExtendedConsolidationValueEntryContainer getFirstDifferenceEntry() {
		// Throws IndexOutOfBoundsException on an empty list; validateFirstDiffEntryContainer is
		// the method that makes sure an entry exists.
		return differenceEntries.get(0);
	}

	/**
	 * Creates the difference entry containers from the templates if none exist; otherwise sets the template's account
	 * and transaction type on the first one if its account is not set.
	 * 
	 * @return <code>true</code> if the difference entry containers were created. Otherwise false.
	 */
	public boolean validateFirstDiffEntryContainer() {
		AccountTreeDataNode account = getTemplateDifferenceOrDebit().getAccount();
		TransactionTypeTreeDataNode transactionType = getTemplateDifferenceOrDebit().getTransactionType();
		LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem = getTemplateDifferenceOrDebit()
				.getLegalEntityPartnerItem();

		// The debit entry is added first so it sits at index 0, where getFirstDifferenceEntry and
		// balancing expect it.
		if (differenceEntries.isEmpty()) {
			ExtendedBookingDataDetailContainer testTemplateDifferenceCredit = getTemplateDifferenceCredit();
			addDifferenceEntry(new ExtendedConsolidationValueEntryContainer(account, transactionType,
					legalEntityPartnerItem));
			// add the credit entry if a credit template with an account exists
			if (testTemplateDifferenceCredit != null && testTemplateDifferenceCredit.getAccount() != null) {
				addDifferenceEntry(new ExtendedConsolidationValueEntryContainer(testTemplateDifferenceCredit
						.getAccount(), testTemplateDifferenceCredit.getTransactionType(),
						testTemplateDifferenceCredit.getLegalEntityPartnerItem()));
			}

			return true;
		} else {
			final ExtendedConsolidationValueEntryContainer firstDiffentAccountEntry = differenceEntries.get(0);
			// Only the account and transaction type are filled in here; the partner item is left
			// as it is, and the method still returns false.
			if (firstDiffentAccountEntry.getAccount() == null) {
				firstDiffentAccountEntry.setAccount(account);
				firstDiffentAccountEntry.setTransactionType(transactionType);
			}
		}
		return false;
	}

	public boolean differenceSumAndEntrySumAreEqual(Period period, boolean roundNumbers) {
		Long unitSum1 = getConsolidationUnitSum(relationContainer1, period, true, roundNumbers);
		if (unitSum1 == null)
			return false;

		Long unitSum2 = getConsolidationUnitSum(relationContainer2, period, true, roundNumbers);
		if (unitSum2 == null)
			return false;

		Long differenceSum = getDifferenceEntriesSum(period);

		// Unit sums are already sign-flipped, so balance means they cancel the difference sum:
		// unit sums -70 and 30 give -40, which needs a difference sum of 40.
		return unitSum1 + unitSum2 == -differenceSum;
	}

	/**
	 * Sums each unit over all periods unscaled but with the sign already flipped, then scales and
	 * rounds each unit total once. The result can therefore differ from adding per-period results
	 * of getConsolidationUnitSum, which round every entry separately.
	 */
	public long calculateAllEntrySum(Period[] periods, boolean roundNumbers) {
		long sum1 = 0;
		long sum2 = 0;
		for (Period month : periods) {
			// the quote is applied to the totals below
			Long amount = this.computeUnitSum(relationContainer1, month, true, roundNumbers, 1);
			if (amount != null)
				sum1 += amount;

			amount = this.computeUnitSum(relationContainer2, month, true, roundNumbers, 1);
			if (amount != null)
				sum2 += amount;
		}
		return MathUtil.legacyRound(sum1 * this.quote, roundNumbers)
				+ MathUtil.legacyRound(sum2 * this.quote, roundNumbers);
	}

	/**
	 * Plain sum of getDifferenceEntriesSum over the periods; an empty periods array gives 0.
	 */
	public long calculateAllDiffSum(Period[] periods) {
		long sum = 0;
		for (Period month : periods) {
			Long amount = getDifferenceEntriesSum(month);
			if (amount != null) {
				sum += amount;
			}
		}
		return sum;
	}

	public List<DefaultConsolidationValueEntryContainer> getConsolidationUnit1DefaultEntryContainer() {
		return relationContainer1.getEntryDefaultContainers();
	}

	public List<DefaultConsolidationValueEntryContainer> getConsolidationUnit2DefaultEntryContainer() {
		return relationContainer2.getEntryDefaultContainers();
	}

	public void addConsolidationUnit1DefaultEntryContainer(DefaultConsolidationValueEntryContainer entryContainer) {
		relationContainer1.addEntryDefaultContainer(entryContainer);
	}

	public void addConsolidationUnit2DefaultEntryContainer(DefaultConsolidationValueEntryContainer entryContainer) {
		relationContainer2.addEntryDefaultContainer(entryContainer);
	}

	/**
	 * Removes the unit entries from both relation containers but leaves the difference entries in
	 * place; clearAllValues instead keeps every entry and clears only its values.
	 */
	public void clearEntryDefaultContainers() {
		relationContainer1.clearEntryDefaultContainers();
		relationContainer2.clearEntryDefaultContainers();
	}

	public void clearAllValues() {
		for (DefaultConsolidationValueEntryContainer entry : relationContainer1.getEntryDefaultContainers()) {
			entry.clearValues();
		}
		for (DefaultConsolidationValueEntryContainer entry : relationContainer2.getEntryDefaultContainers()) {
			entry.clearValues();
		}
		for (ExtendedConsolidationValueEntryContainer entry : differenceEntries) {
			entry.clearValues();
		}
	}

	/**
	 * Checks that difference entries without an account hold nothing. A single such entry whose
	 * value, scaled by the quote and rounded, is non-zero gives false. Null values and entries
	 * with an account are ignored, and an empty list gives true.
	 */
	boolean unaccountedEntriesAreZero(Period period, boolean roundNumbers) {

		for (ExtendedConsolidationValueEntryContainer entry : this.differenceEntries) {
			Long entryValue = LegalConsolidationValueAggregationHelper.getValueFromPeriodValueOwner(entry, period);
			if ((entry.getAccount() == null) && (entryValue != null)
					&& (MathUtil.legacyRound(entryValue * this.getQuote(), roundNumbers) != 0)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Every entry is fitted to the periods before any sum is taken; the sums then read one month
	 * range aggregated from all periods.
	 */
	void fitPeriodsAndBalance(Period[] periods, boolean balance, boolean roundNumbers) {
		for (ExtendedConsolidationValueEntryContainer e : this.differenceEntries) {
			e.fitToTimeLevelMonthRange(periods);
		}

		for (DefaultConsolidationValueEntryContainer e : this.relationContainer1.getEntryDefaultContainers()) {
			e.fitToTimeLevelMonthRange(periods);
		}

		for (DefaultConsolidationValueEntryContainer e : this.relationContainer2.getEntryDefaultContainers()) {
			e.fitToTimeLevelMonthRange(periods);
		}

		if (balance) {
			// Balancing needs a non-empty difference list, because getFirstDifferenceEntry throws
			// otherwise.
			MonthRange monthRange = LegalConsolidationValueAggregationHelper.createAggregatedMonthRange(periods);

			Long unitSum1 = getConsolidationUnitSum(this.relationContainer1, monthRange, true, roundNumbers);
			Long unitSum2 = getConsolidationUnitSum(this.relationContainer2, monthRange, true, roundNumbers);
			Long unitSum = unitSum1 + unitSum2;
			Long differenceSum = getDifferenceEntriesSum(monthRange);

			ExtendedConsolidationValueEntryContainer differenceEntry = getFirstDifferenceEntry();
			Long lastValue = LegalConsolidationValueAggregationHelper.getValueFromPeriodValueOwner(differenceEntry,
					monthRange);
			// a missing value contributes nothing to the difference sum
			if (lastValue == null)
				lastValue = 0L;

			// The first difference entry is rewritten to the amount the other entries leave open.
			// For example, unit sum -70 with difference entries 30 (first) and 20 gives -(-70) -
			// (50 - 30) = 50, so the difference total becomes 70 and equals -unitSum. A pair that
			// is already balanced is left untouched.
			if (unitSum != -differenceSum) {
				LegalConsolidationValueAggregationHelper
						.clearValuesAndSetValueToLastPeriodForPeriodValueOwner(differenceEntry, monthRange, -unitSum
								- (differenceSum - lastValue));
			}
		}

	}

}
