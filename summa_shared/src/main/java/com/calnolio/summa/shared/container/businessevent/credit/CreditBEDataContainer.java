/*
 * Holds the user-editable settings of a credit business event: credit type and amounts, schedule
 * start, interest method, optional feature switches, inter-company links, and sub-containers for
 * rates, commitment interest, fees, unscheduled repayments, subsequent borrowings and bookings.
 * Most setters compare with the stored value and return whether anything changed, so repeating an
 * equal value is a no-op. fillPanelDataMap flattens the state into a string-keyed map and
 * doUpdateBy reads the same keys back, each handing the map on to the sub-containers, so the two
 * methods must stay in step. getDefaultContainer builds an instance whose sub-containers are all
 * non-null, which both map methods rely on.
 */
package com.calnolio.summa.shared.container.businessevent.credit;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.CriticalAssociationContainingBusinessEventContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.util.Map;

import ln.base_data.time.point.Date;
import ln.base_data.time.point.Month;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class CreditBEDataContainer extends BusinessEventDataContainer implements CriticalAssociationContainingBusinessEventContainer{

    
    /**
     * These byte codes are stored in fCreditType. The amortization and interest-method codes below
     * reuse the same small numbers, so a value only has meaning together with the field it sits
     * in.
     */
    public static final byte OBTAINED_CREDIT = 0;
    public static final byte GIVEN_CREDIT = 1;
    
    public static final byte ANNUITY_AMORTIZATION = 0;
    public static final byte INSTALLMENT_AMORTIZATION = 1;
    
    /**
     * These are the codes for fInterestCalculationMethod. Since 0 is also the default of a fresh
     * byte field, GERMAN_METHOD is in effect before any setter runs.
     */
    public static final byte GERMAN_METHOD = 0;
    public static final byte EURO_METHOD = 1;
    public static final byte ENGLISH_METHOD = 2;
    public static final byte DAILY_METHOD = 3;
    
    private byte fCreditType;
    private byte fAmortizationType;
    private FormattedNumber fCreditAmount;
    private FormattedNumber fRemainderDebtAmount;
    private boolean fRemainderAmortizationEnabled;
    @NotNull
    private Date fStartDay = Date.NIL;
    /**
     * Boxed and null until set; getDefaultContainer sets it to 0.
     */
    private Integer fMonthCount;
    private byte fInterestCalculationMethod;
    private TransactionCurrencyTreeDataNode fTransactionCurrency;
    private boolean fCommitmentInterestEnabled;
    private boolean fFeesEnabled;
    private boolean fUnscheduledRepaymentEnabled;
    private boolean fSubsequentBorrowingEnabled;
    private IdentifiableView fInterCompanyCreditBE;
    private IdentifiableView fInterCompanyFinancialArea;
    private IdentifiableView fInterCompanyConsolidationUnit;
    private RunningRateDataContainer fRunningRateContainer;
    private CommitmentInterestDataContainer fCommitmentInterestContainer;
    private FeesDataContainer fFeesContainer;
    private UnscheduledRepaymentDataContainer fUnscheduledRepaymentContainer;
    private SubsequentBorrowingDataContainer fSubsequentBorrowingContainer;
    private CreditBEBookingDataContainer fBookingContainer;
    private String fCreditPartnerName;
    
        
    
    public static CreditBEDataContainer getDefaultContainer(TransactionCurrencyTreeDataNode txc){
        // txc supplies the decimal digits for every default amount and must not be null.
        int decimalDigits = txc.getDecimalDigits();
        CreditBEDataContainer defaultContainer = new CreditBEDataContainer();
        // On a fresh instance the byte and boolean fields already hold 0 or false, so these first
        // setters may return false. The fields still end up holding the defaults.
        defaultContainer.setCreditType(OBTAINED_CREDIT);
        defaultContainer.setAmortizationType(ANNUITY_AMORTIZATION);
        // The credit amount defaults to 10000, given as a double, and the remainder debt to 0,
        // given as a long. Both use the currency's decimal digits with the show-zero flag set.
        defaultContainer.setCreditAmount(new FormattedNumber(10000d, decimalDigits, true));
        defaultContainer.setRemainderDebtAmount(new FormattedNumber(0L, decimalDigits, true));
        defaultContainer.setRemainderAmortizationEnabled(false);
        // The start day is set before the sub-containers are built because the
        // commitment-interest, fees, unscheduled-repayment and subsequent-borrowing defaults all
        // take getStartDay() as their anchor date.
        defaultContainer.setStartDay(Date.today());
        defaultContainer.setMonthCount(0);
        defaultContainer.setInterestCalculationMethod(GERMAN_METHOD);
        defaultContainer.setCommitmentInterestEnabled(false);
        defaultContainer.setFeesEnabled(false);
        defaultContainer.setUnscheduledRepaymentEnabled(false);
        defaultContainer.setSubsequentBorrowingEnabled(false);
        // The running-rate default is anchored on the current month, converted with
        // LisaTimeLegacyUtil, rather than on the start day. It also receives the amortization type
        // chosen above.
        defaultContainer.setRunningRateContainer(RunningRateDataContainer.getDefaultContainer(LisaTimeLegacyUtil.dataMonthToLisaMonth(Month.current()),
                defaultContainer.getAmortizationType(), decimalDigits));
        defaultContainer.setCommitmentInterestContainer(CommitmentInterestDataContainer.getDefaultContainer(
            decimalDigits, defaultContainer.getStartDay()));
        defaultContainer.setFeesContainer(FeesDataContainer.getDefaultContainer(defaultContainer.getStartDay(), decimalDigits));
        defaultContainer.setUnscheduledRepaymentContainer(UnscheduledRepaymentDataContainer.getDefaultContainer(defaultContainer.getStartDay(),
                decimalDigits));
        defaultContainer.setSubsequentBorrowingContainer(SubsequentBorrowingDataContainer.getDefaultContainer(defaultContainer.getStartDay(),
                decimalDigits));
        // fTransactionCurrency is not set here; only the booking container receives txc.
        defaultContainer.setBookingContainer(CreditBEBookingDataContainer.getDefaultContainer(txc));
       
        return defaultContainer;
    }
   
    

    @Override
    public BusinessEventType getBusinessEventType() {
        return BusinessEventType.CREDIT_BE;
    }

    @Override
    public boolean validate(UIContext uiContext) {
        // No checks are made, so every container passes validation.
        return true;
    }

    public byte getCreditType() {
        return fCreditType;
    }

    /**
     * Returns true only when the code differs from the stored one. The value is not checked
     * against the constants above, so any byte is accepted.
     */
    public boolean setCreditType(byte creditType) {
        if (fCreditType == creditType) {
            return false;
        }
        fCreditType = creditType;
        return true;
    }

    public byte getAmortizationType() {
        return fAmortizationType;
    }

    public boolean setAmortizationType(byte amortizationType) { 
        if (fAmortizationType == amortizationType) {
            return false;
        }
        fAmortizationType = amortizationType;
        return true;
    }

    public FormattedNumber getCreditAmount() {
        return fCreditAmount;
    }

    public boolean setCreditAmount(FormattedNumber creditAmount) {
        // Uses Util.equals because the amount is an object that starts out null, unlike the
        // primitive comparisons in the byte and boolean setters.
        if (Util.equals(fCreditAmount,creditAmount)) {
            return false;
        } else {
            fCreditAmount = creditAmount;
            return true;
        }
    }

    @NotNull
    public Date getStartDay() {
        return fStartDay;
    }

    public boolean setStartDay(@NotNull Date startDay) {
        // Relies on fStartDay being non-null, because the stored value is the receiver of equals,
        // not the argument.
        if (fStartDay.equals(startDay)) {
            return false;
        } else {
            fStartDay = startDay;
            return true;
        }
    }

    public Integer getMonthCount() {
        return fMonthCount;
    }

    public boolean setMonthCount(Integer monthCount) {
        if (Util.equals(fMonthCount,monthCount)) {
            return false;
        } else {
            fMonthCount = monthCount;
            return true;
        }
    }

    public byte getInterestCalculationMethod() {
        return fInterestCalculationMethod;
    }

    public boolean setInterestCalculationMethod(byte interestCalculationMethod) {
        if (fInterestCalculationMethod == interestCalculationMethod) {
            return false;
        } else {
            fInterestCalculationMethod = interestCalculationMethod;
            return true;
        }
    }

    public boolean isCommitmentInterestEnabled() {
        return fCommitmentInterestEnabled;
    }

    public boolean setCommitmentInterestEnabled(boolean commitmentInterestEnabled) {
        if (fCommitmentInterestEnabled == commitmentInterestEnabled) {
            return false;
        } else {
            fCommitmentInterestEnabled = commitmentInterestEnabled;
            return true;
        }
    }

    public boolean isFeesEnabled() {
        return fFeesEnabled;
    }

    public boolean setFeesEnabled(boolean feesEnabled) {
        if (fFeesEnabled == feesEnabled) {
            return false;
        } else {
            fFeesEnabled = feesEnabled;
            return true;
        }
    }

    public boolean isUnscheduledRepaymentEnabled() {
        return fUnscheduledRepaymentEnabled;
    }

    public boolean setUnscheduledRepaymentEnabled(boolean unscheduledRepaymentEnabled) {
        if (fUnscheduledRepaymentEnabled == unscheduledRepaymentEnabled) {
            return false;
        } else {
            fUnscheduledRepaymentEnabled = unscheduledRepaymentEnabled;
            return true;
        }
    }

    public boolean isSubsequentBorrowingEnabled() {
        return fSubsequentBorrowingEnabled;
    }

    public boolean setSubsequentBorrowingEnabled(boolean subsequentBorrowingEnabled) {
        if (fSubsequentBorrowingEnabled == subsequentBorrowingEnabled) {
            return false;
        } else {
            fSubsequentBorrowingEnabled = subsequentBorrowingEnabled;
            return true;
        }
    }

    public IdentifiableView getInterCompanyCreditBE() {
        return fInterCompanyCreditBE;
    }

    /**
     * Stores into fInterCompanyFinancialArea and, like its siblings, reports whether the reference
     * changed.
     */
    public boolean setInterCompanyCreditBEFinancialArea(IdentifiableView interCompanyFinancialArea) {
        if (Util.equals(fInterCompanyFinancialArea, interCompanyFinancialArea)) {
            return false;
        }
        fInterCompanyFinancialArea = interCompanyFinancialArea;
        return true;
    }

    public boolean setInterCompanyCreditBEConsolidationUnit(IdentifiableView interCompanyConsolidationUnit) {
        if (Util.equals(fInterCompanyConsolidationUnit, interCompanyConsolidationUnit)) {
            return false;
        }
        fInterCompanyConsolidationUnit = interCompanyConsolidationUnit;
        return true;
    }

    public boolean setInterCompanyCreditBE(IdentifiableView interCompanyCreditBE) {
        if (Util.equals(fInterCompanyCreditBE, interCompanyCreditBE)) {
            return false;
        }
        fInterCompanyCreditBE = interCompanyCreditBE;
        return true;
    }

    public RunningRateDataContainer getRunningRateContainer() {
        return fRunningRateContainer;
    }

    public boolean setRunningRateContainer(RunningRateDataContainer runningRateContainer) {
        // If Util.equals treats the new container as equal to the current one, the current
        // instance is kept and false is returned.
        if (Util.equals(fRunningRateContainer, runningRateContainer)) {
            return false;
        } else {
            fRunningRateContainer = runningRateContainer;
            return true;
        }
    }

    public CommitmentInterestDataContainer getCommitmentInterestContainer() {
        return fCommitmentInterestContainer;
    }

    public boolean setCommitmentInterestContainer(CommitmentInterestDataContainer commitmentInterestContainer) {
        if (Util.equals(fCommitmentInterestContainer, commitmentInterestContainer)) {
            return false;
        }
        fCommitmentInterestContainer = commitmentInterestContainer;
        return true;
    }

    public FeesDataContainer getFeesContainer() {
        return fFeesContainer;
    }

    public boolean setFeesContainer(FeesDataContainer feesContainer) {
        if (Util.equals(fFeesContainer, feesContainer)) {
            return false;
        }
        fFeesContainer = feesContainer;
        return true;
    }

    public UnscheduledRepaymentDataContainer getUnscheduledRepaymentContainer() {
        return fUnscheduledRepaymentContainer;
    }

    public boolean setUnscheduledRepaymentContainer(UnscheduledRepaymentDataContainer unscheduledRepaymentContainer) {
        if(Util.equals(fUnscheduledRepaymentContainer, unscheduledRepaymentContainer)){
            return false;
        } else {
            this.fUnscheduledRepaymentContainer = unscheduledRepaymentContainer;
            return true;
        }
    }

    public SubsequentBorrowingDataContainer getSubsequentBorrowingContainer() {
        return fSubsequentBorrowingContainer;
    }

    public boolean setSubsequentBorrowingContainer(SubsequentBorrowingDataContainer subsequentBorrowingContainer) {
        if(Util.equals(fSubsequentBorrowingContainer, subsequentBorrowingContainer)){
            return false;
        } else {
            this.fSubsequentBorrowingContainer = subsequentBorrowingContainer;
            return true;
        }
    }

    public CreditBEBookingDataContainer getBookingContainer() {
        return fBookingContainer;
    }

    public boolean setBookingContainer(CreditBEBookingDataContainer bookingContainer) {
        if(Util.equals(fBookingContainer, bookingContainer)){
            return false;
        } else {
            this.fBookingContainer = bookingContainer;
            return true;
        }
        
    }   

    public String getCreditPartnerName() {
        return fCreditPartnerName;
    }

    public boolean setCreditPartnerName(String creditPartnerName) {
        if (Util.equals(fCreditPartnerName, creditPartnerName)) {
            return false;
        } else {
            fCreditPartnerName = creditPartnerName;
            return true;
        }
    }

    public FormattedNumber getRemainderDebtAmount() {
        return fRemainderDebtAmount;
    }

    public boolean setRemainderDebtAmount(FormattedNumber remainderDebtAmount) {
        if (Util.equals(fRemainderDebtAmount, remainderDebtAmount)) {
            return false;
        } else {
            fRemainderDebtAmount = remainderDebtAmount;
            return true;
        }
    }

    public boolean isRemainderAmortizationEnabled() {
        return fRemainderAmortizationEnabled;
    }

    /**
     * Unlike the other setters, this one returns nothing and always overwrites the flag.
     */
    public void setRemainderAmortizationEnabled(boolean remainderAmortizationEnabled) {
        this.fRemainderAmortizationEnabled = remainderAmortizationEnabled;
    }
    
    /**
     * Stored for the panel map only; fillPanelDataMap writes it under "transactionCurrency", and
     * this class has no getter for it.
     */
    public void setTransactionCurrency(TransactionCurrencyTreeDataNode transactionCurrency){
        this.fTransactionCurrency = transactionCurrency;
    }
    
    @Override
    public void deleteCriticalAssociation() {
        // Clears the three inter-company references through their setters. Each touches a separate
        // field, so the order does not matter.
        setInterCompanyCreditBE(null);
        setInterCompanyCreditBEConsolidationUnit(null);
        setInterCompanyCreditBEFinancialArea(null);
    }

    @Override
    protected void doUpdateBy(Map<String, Object> map) {
        // Primitive fields are assigned from unboxed map values. A missing key or null value for a
        // byte code or boolean flag therefore throws NullPointerException, so the map must hold
        // every key that fillPanelDataMap writes.
        fCreditType                         = (Byte)       map.get("creditType");
        fAmortizationType                   = (Byte)       map.get("amortizationType");
        fCreditAmount                       = (FormattedNumber)   map.get("creditAmount");
        fRemainderDebtAmount                = (FormattedNumber)   map.get("remainderDebtAmount");
        fRemainderAmortizationEnabled       = (Boolean)    map.get("remainderAmortizationEnabled");
        // The start day is taken as found, so the map has to carry a Date here to keep getStartDay
        // non-null.
        fStartDay                           = (Date) map.get("startDay");
        fMonthCount                         = (Integer)       map.get("monthCount");
        fInterestCalculationMethod          = (Byte)       map.get("interestCalculationMethod");
        fCommitmentInterestEnabled          = (Boolean)    map.get("commitmentInterestEnabled");
        fFeesEnabled                        = (Boolean)    map.get("feesEnabled");
        fUnscheduledRepaymentEnabled        = (Boolean)    map.get("unscheduledRepaymentEnabled");
        fSubsequentBorrowingEnabled         = (Boolean)    map.get("subsequentBorrowingEnabled");
        fInterCompanyCreditBE               = (IdentifiableView) map.get("interCompanyCreditBE");
        fInterCompanyFinancialArea          = (IdentifiableView) map.get("interCompanyFinancialArea");
        fInterCompanyConsolidationUnit      = (IdentifiableView) map.get("interCompanyConsolidationUnit");
        fCreditPartnerName                  = (String)     map.get("creditPartnerName");
        fTransactionCurrency                = (TransactionCurrencyTreeDataNode)        map.get("transactionCurrency");
        // Each sub-container restores its own entries from the same flat map. They must already
        // exist, as getDefaultContainer ensures, or these calls throw. The fees container uses
        // updateFromDataMap rather than restoreFromMap.
        fRunningRateContainer.restoreFromMap(map);
        fCommitmentInterestContainer.restoreFromMap(map);
        fFeesContainer.updateFromDataMap(map);
        fUnscheduledRepaymentContainer.restoreFromMap(map);
        fSubsequentBorrowingContainer.restoreFromMap(map);
        fBookingContainer.restoreFromMap(map);
    }

    @Override
    protected void fillPanelDataMap(Map<String, Object> map) {
        map.put("creditType", fCreditType);
        map.put("amortizationType", fAmortizationType);
        map.put("creditAmount", fCreditAmount);
        map.put("remainderDebtAmount", fRemainderDebtAmount);
        // Booleans are stored as Boolean.TRUE or Boolean.FALSE and bytes are autoboxed to Byte,
        // which are the types the casts in doUpdateBy expect.
        map.put("remainderAmortizationEnabled",fRemainderAmortizationEnabled?Boolean.TRUE:Boolean.FALSE);
        map.put("startDay", fStartDay);
        map.put("monthCount", fMonthCount);
        map.put("interestCalculationMethod", fInterestCalculationMethod);
        map.put("commitmentInterestEnabled", fCommitmentInterestEnabled?Boolean.TRUE:Boolean.FALSE);
        map.put("feesEnabled", fFeesEnabled?Boolean.TRUE:Boolean.FALSE);
        map.put("unscheduledRepaymentEnabled", fUnscheduledRepaymentEnabled?Boolean.TRUE:Boolean.FALSE);
        map.put("subsequentBorrowingEnabled",fSubsequentBorrowingEnabled?Boolean.TRUE:Boolean.FALSE);
        map.put("interCompanyCreditBE", fInterCompanyCreditBE);
        map.put("interCompanyFinancialArea", fInterCompanyFinancialArea);
        map.put("interCompanyConsolidationUnit", fInterCompanyConsolidationUnit);
        map.put("creditPartnerName", fCreditPartnerName);
        map.put("transactionCurrency", fTransactionCurrency);
        // The financial area comes from getFinancialAreaIdentifiable, and doUpdateBy does not read
        // it back.
        map.put("financialArea", getFinancialAreaIdentifiable());
        
        // Sub-containers add their entries to the same map, so their keys share one namespace with
        // the keys above, and a repeated key would overwrite an earlier entry.
        fRunningRateContainer.saveToMap(map);
        fCommitmentInterestContainer.saveToMap(map);
        fFeesContainer.fillDataMap(map);
        fUnscheduledRepaymentContainer.saveToMap(map);
        fSubsequentBorrowingContainer.saveToMap(map);
        fBookingContainer.saveToMap(map);

    }
   
   
}
