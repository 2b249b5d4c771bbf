package com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.calculation;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.CreditLineInterestOptions;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.subcontainer.InterestRateConfigurationContainer;

import java.util.Iterator;
import java.util.Map;

/**
 * The CreditLineInterestBEDataProvider contains all the needed data to perform the interest calculation. This
 * includes information about:
 * <p>
 * <ol>
 * <li>The bank accounts and partners that must be used to book the interests including</li>
 * <ol>
 * <li>the positive bank account and partner</li>
 * <li>the negative bank account and partner</li>
 * <li>the accrual account and partner</li>
 * </ol>
 * <li>the delta accounts and partners that must be used to book the interests including</li>
 * <ol>
 * <li>the positive delta account and partner</li>
 * <li>the negative delta account and partner</li>
 * </ol>
 * <li>the value holder OIDs with their booked values and value arrays</li>
 * <li>the interest configuration that should be used</li>
 * </ol>
 */
public interface CreditLineInterestBEDataProvider {

    public enum AffectionState {
        AFFECTS,
        NON_AFFECTS,
        PART_AFFECTS
    }

    MonthRange getTimeLevelMonthRange();

    /**
     * Each OID from this iterator is the key for getBookedValues, getValueArray and
     * getAffectionState.
     */
    Iterator<Long> getBaseValueHoldersOIDs();

    InterestRateConfigurationContainer getInterestConfigurationContainer();

    /**
     * The account and partner getters come in pairs. They match the accountOID and
     * legalEntityPartnerOID arguments of CreditLineInterestBECalculationResult.addBookingValue.
     */
    long getPositiveCalculationBaseBankAccountOID();

    long getPositiveCalculationBaseBankLegalEntityPartnerOID();

    long getNegativeCalculationBaseBankAccountOID();

    long getNegativeCalculationBaseBankLegalEntityPartnerOID();

    long getAccrualBankAccountOID();

    long getAccrualBankLegalEntityPartnerOID();

    long getPositiveCalculationBaseDeltaAccountOID();

    long getPositiveCalculationBaseDeltaLegalEntityPartnerOID();

    long getNegativeCalculationBaseDeltaAccountOID();

    long getNegativeCalculationBaseDeltaLegalEntityPartnerOID();

    Map<Month, Long> getBookedValues(long oid);

    ValueArray getValueArray(long oid);

    AffectionState getAffectionState(long oid);

    boolean isSourceValuationLevelAffectedByBookingValuationLevel();

    CreditLineInterestOptions.SaldoType getSaldoType();

    CreditLineInterestOptions.BankBookingPeriodicity getBankBookingPeriodicity();

    CreditLineInterestOptions.DeltaBookingPeriodicity getDeltaBookingPeriodicity();

    /**
     * Chooses between splitting the saldo over the configured rate steps and using one rate for
     * the whole saldo, as in InterestDetailCalculator.calculateInterestDetails.
     */
    boolean calculateGraduatedInterests();

}
