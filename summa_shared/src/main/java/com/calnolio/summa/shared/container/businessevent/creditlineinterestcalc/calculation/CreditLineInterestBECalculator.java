package com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.calculation;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.CreditLineInterestOptions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Calculates the interests of a credit line from the balance of its base value holders.
 * <p>
 * The base balance at the end of each month is taken "cleaned": the interests this calculation
 * booked itself on bank accounts that lie in the base are taken out again. The interest of a month
 * is calculated from the balance at its beginning, end or the average of both (per the saldo
 * type), with one rate or graduated over the configured rate steps. It is booked to the bank
 * account of its sign in the bank booking months and to the delta (profit and loss) account of
 * its sign monthly or in the bank booking months; with monthly delta bookings the interest not yet
 * at the bank is held on the accrual account.
 */
public final class CreditLineInterestBECalculator {

	private final CreditLineInterestBEDataProvider dataProvider;

	public CreditLineInterestBECalculator(CreditLineInterestBEDataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}

	/** The months interests are calculated for: those of the time level. */
	public MonthRange calculateValueRange() {
		return dataProvider.getTimeLevelMonthRange();
	}

	/**
	 * The base balance at the end of each month of the value range, and of the month before it (the
	 * balance the range starts with), without this calculation's own bank bookings.
	 */
	public Map<Month, Long> calculateCleanedEndValues() {
		MonthRange range = calculateValueRange();
		Month firstMonth = range.getFirstMonth();
		Map<Month, Long> endValues = new HashMap<>();
		long startValue = 0;
		for (Iterator<Long> oids = dataProvider.getBaseValueHoldersOIDs(); oids.hasNext();) {
			ValueArray values = dataProvider.getValueArray(oids.next());
			startValue += values.getValue(firstMonth, ValueArray.GET_START);
			for (Month month : range) {
				endValues.merge(month, values.getValue(month, ValueArray.GET_END), Long::sum);
			}
		}
		endValues.put(firstMonth.createMonth(-1), startValue);
		for (Month month : range) {
			endValues.putIfAbsent(month, 0L);
		}

		if (dataProvider.isSourceValuationLevelAffectedByBookingValuationLevel()) {
			Set<Long> bankAccountOIDs = new LinkedHashSet<>();
			bankAccountOIDs.add(dataProvider.getPositiveCalculationBaseBankAccountOID());
			bankAccountOIDs.add(dataProvider.getNegativeCalculationBaseBankAccountOID());
			bankAccountOIDs.add(dataProvider.getAccrualBankAccountOID());
			for (long bankAccountOID : bankAccountOIDs) {
				if (bankAccountOID <= 0
						|| dataProvider.getAffectionState(bankAccountOID) == CreditLineInterestBEDataProvider.AffectionState.NON_AFFECTS) {
					continue;
				}
				// The bookings add up in the balance, so from each month on all earlier ones are taken out.
				Map<Month, Long> booked = dataProvider.getBookedValues(bankAccountOID);
				long bookedSoFar = 0;
				for (Month month : range) {
					bookedSoFar += booked.getOrDefault(month, 0L);
					endValues.put(month, endValues.get(month) - bookedSoFar);
				}
			}
		}
		return endValues;
	}

	/**
	 * The interests, their calculation details and bases, and the bookings for the given cleaned end
	 * balances (as calculateCleanedEndValues gives them).
	 */
	public CreditLineInterestBECalculationResult calculateInterestsAndCalculationBases(Map<Month, Long> endValues) {
		CreditLineInterestBECalculationResult result = new CreditLineInterestBECalculationResult();
		boolean bookDeltaMonthly = dataProvider.getDeltaBookingPeriodicity() == CreditLineInterestOptions.DeltaBookingPeriodicity.MONTHLY
				&& dataProvider.getAccrualBankAccountOID() > 0;

		long bankPositive = 0;
		long bankNegative = 0;
		long deltaPositive = 0;
		long deltaNegative = 0;
		long accrued = 0;
		for (Month month : calculateValueRange()) {
			long saldo = calculateSaldo(month, endValues);
			InterestCalculationDetailWrapper wrapper = InterestDetailCalculator.calculateInterestDetails(
					dataProvider.getInterestConfigurationContainer(), dataProvider.calculateGraduatedInterests(), month, saldo);
			result.putSaldo(month, saldo);
			result.putInterestWrapper(month, wrapper);
			long interest = wrapper.getTotalInterest();
			boolean bankMonth = isBankBookingMonth(month);

			if (interest > 0) {
				bankPositive += interest;
			} else {
				bankNegative += interest;
			}
			if (bookDeltaMonthly) {
				bookDelta(result, month, interest > 0 ? interest : 0, interest < 0 ? interest : 0);
				if (!bankMonth) {
					result.addBookingValue(dataProvider.getAccrualBankAccountOID(), dataProvider.getAccrualBankLegalEntityPartnerOID(),
							month, interest);
					accrued += interest;
				}
			} else if (interest > 0) {
				deltaPositive += interest;
			} else {
				deltaNegative += interest;
			}

			if (bankMonth) {
				result.addBookingValue(dataProvider.getPositiveCalculationBaseBankAccountOID(),
						dataProvider.getPositiveCalculationBaseBankLegalEntityPartnerOID(), month, bankPositive);
				result.addBookingValue(dataProvider.getNegativeCalculationBaseBankAccountOID(),
						dataProvider.getNegativeCalculationBaseBankLegalEntityPartnerOID(), month, bankNegative);
				bankPositive = 0;
				bankNegative = 0;
				if (bookDeltaMonthly) {
					// What was held on the accrual account reaches the bank now.
					result.addBookingValue(dataProvider.getAccrualBankAccountOID(), dataProvider.getAccrualBankLegalEntityPartnerOID(),
							month, -accrued);
					accrued = 0;
				} else {
					bookDelta(result, month, deltaPositive, deltaNegative);
					deltaPositive = 0;
					deltaNegative = 0;
				}
			}
		}
		return result;
	}

	/** The delta accounts take the interests with the opposite sign of the bank accounts. */
	private void bookDelta(CreditLineInterestBECalculationResult result, Month month, long positiveInterest, long negativeInterest) {
		result.addBookingValue(dataProvider.getPositiveCalculationBaseDeltaAccountOID(),
				dataProvider.getPositiveCalculationBaseDeltaLegalEntityPartnerOID(), month, -positiveInterest);
		result.addBookingValue(dataProvider.getNegativeCalculationBaseDeltaAccountOID(),
				dataProvider.getNegativeCalculationBaseDeltaLegalEntityPartnerOID(), month, -negativeInterest);
	}

	private long calculateSaldo(Month month, Map<Month, Long> endValues) {
		long end = endValues.getOrDefault(month, 0L);
		long begin = endValues.getOrDefault(month.createMonth(-1), 0L);
		switch (dataProvider.getSaldoType()) {
			case MONTH_BEGIN:
				return begin;
			case MONTH_AVERAGE:
				return (begin + end) / 2;
			case MONTH_END:
			default:
				return end;
		}
	}

	private boolean isBankBookingMonth(Month month) {
		switch (dataProvider.getBankBookingPeriodicity()) {
			case QUARTERLY:
				return month.getMonthOfYear() % 3 == 0;
			case YEARLY:
				return month.getMonthOfYear() == 12;
			case MONTHLY:
			default:
				return true;
		}
	}
}
