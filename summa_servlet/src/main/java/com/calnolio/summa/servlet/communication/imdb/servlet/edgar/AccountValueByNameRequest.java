package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.database.model.excel.reporting.EdgarPermissionChecker;
import com.calnolio.summa.database.model.financial.PositionType;

import java.util.Set;

import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Request for an account value addressed by names. The value is kept as a fixed-point long and
 * scaled on output.
 */
public class AccountValueByNameRequest extends DoubleValueRequest {

  /** Konstante für Startbestand */
  public static final byte GET_START = 21;    
  /** Konstante für Zugang/Abgang */
  public static final byte GET_INC_AND_DEC = 23;  
  /** Konstante für Endbestand */
  public static final byte GET_END = 25;  
 
  /** Konstante für Periodizität Monat */
  public static final byte PERIODICITY_MONTH = 1;
  
  /** Konstante für Periodizität Quartal */
  public static final byte PERIODICITY_QUARTER = 2;
  
  /** Konstante für Periodizität Trimester */
  public static final byte PERIODICITY_TRIMESTER = 3;
  
  /** Konstante für Periodizität Semester */
  public static final byte PERIODICITY_SEMESTER = 4;
  
  /** Konstante für Periodizität Jahr */
  public static final byte PERIODICITY_YEAR = 5;
  
  /** Konstante für fiskalische Quartale */
  public static final byte PERIODICITY_FINANCIALQUARTER = 6;    
  
  /** Konstante für fiskalische Trimester */
  public static final byte PERIODICITY_FINANCIALTRIMESTER = 7;   
  
  /** Konstante für fiskalische Semester */
  public static final byte PERIODICITY_FINANCIALSEMESTER = 8;   
  
  /** Konstante für fiskalische Jahre */
  public static final byte PERIODICITY_FINANCIALYEAR = 9;  
  
  /** Name der Datenebene */
  private String timeLevelName;
  
  /** Name der Bewertungsebene */
  private String valuationLevelName;
  
  /** Name des juristischen Konsolidierungskreises */
  private String consolidatableName;
  
  /** Kontoname */
  private String positionName;
  
  /** Name des Geschäftsvorfalls */
  private String transactionTypeName;
  
  /** Kontoart */
  private PositionType positionType;
  
  /** Konstante für Periodizität */
  private byte periodicity;
  
  /** Erster Tag des Zeitraums */
  @NotNull
  private Date startDay;
  
  /** Letzter Tag des Zeitraums */
  @NotNull
  private Date endDay;
  
  private boolean ignoreErrors;
  
  /**
   * Always overwritten by the constructor. A divider of 0 turns the result into an infinity, or
   * NaN when the value is 0.
   */
  private long divider = 1;
  
  private long multiplier = 1;  
  
  /** ID (für pm:1-Requests) */
  private String positionModelMnemonic;
  
  /**
   * A value of -1 skips the matching permission check in checkPermissions. A field whose setter
   * was never called stays 0 and is checked.
   */
  private long timeLevelOID;
  private long valuationLevelOID;
  private long consolidatableOID;
  /**
   * When null, the position model permission check is skipped.
   */
  private Set positionModelOIDs;
  
  // --- Hilfsattribute
  
  /** OID der Anzeigewährung */
  private final long displayCurrencyOID;
  
  /** OID der Transaktionswährung */
  private final long transactionCurrencyOID;
  
  /** OID des OE/VE */
  private final long legalEntityPartnerOID;
  
  /** OID des Geschäftsvorfalls für kst:yearToDate */
  private final long yearToDateOID;  
  
  /** Rueckgabewert */
  private long value;
  
  /**
   * Number of implied decimals in value. With 2, a stored value of 12345 means 123.45.
   */
  private int decimalDigits = 2;

  
  /**
   * Instanziiert ein neues Request-Objekt.
   * 
   * @param timeLevelName Name der Datenebene
   * @param valuationLevelName Name der Bewertungsebene
   * @param consolidatableName Name des juristischen Konsolidierungskreises
   * @param positionName Name der Kontoklasse oder des Kontos
   * @param displayCurrencyOID OID der Anzeigewährung
   * @param transactionCurrencyOID OID der Transaktionswährung
   * @param legalEntityPartnerOID OID des OE/VE
   * @param yearToDateOID OID des Geschäftsvorfalls für kst:yearToDate
   * @param transactionTypeName Name des Geschäftsvorfalls
   * @param type Beschreibt das Konto auf das sich die Funktion bezieht.
   * @param periodicity Konstante für Periodizität
   * @param start Erster Tag des Zeitraums.
   * @param end Letzter Tag des Zeitraums.
   * @param positionModelMnemonic ID (für pm:1-Requests)
   */
  public AccountValueByNameRequest( String timeLevelName, String valuationLevelName,
                                   String consolidatableName, String positionName,
                                   long displayCurrencyOID, long transactionCurrencyOID,
                                   long legalEntityPartnerOID, long yearToDateOID,
                                   String transactionTypeName, PositionType type,
                                   byte periodicity, @NotNull Date start, @NotNull Date end,
                                   boolean ignoreErrors, long divider, long multiplier,
                                   String decSeparator, String positionModelMnemonic ) {
	  super(decSeparator);
    this.timeLevelName = timeLevelName;
    this.valuationLevelName = valuationLevelName;
    this.consolidatableName = consolidatableName;
    this.positionName = positionName;
    this.displayCurrencyOID = displayCurrencyOID;
    this.transactionCurrencyOID = transactionCurrencyOID;
    this.legalEntityPartnerOID = legalEntityPartnerOID;
    this.yearToDateOID = yearToDateOID;
    this.transactionTypeName = transactionTypeName;
    this.positionType = type;
    this.periodicity = periodicity;
    this.startDay = start;
    this.endDay = end;
    this.ignoreErrors = ignoreErrors;
    this.divider = divider;
    this.multiplier = multiplier;
    this.positionModelMnemonic = positionModelMnemonic;
  }
  
  
  public long getDisplayCurrencyOID() {
    return this.displayCurrencyOID;
  }
  public long getTransactionCurrencyOID() {
    return this.transactionCurrencyOID;
  }
  public long getLegalEntityPartnerOID() {
    return this.legalEntityPartnerOID;
  }

  public long getYearToDateOID() {
    return this.yearToDateOID;
  }  
  public String getValuationLevelName() {
    return this.valuationLevelName;
  }
  public String getPositionName() {
    return this.positionName;
  }
  public PositionType getPositionType() {
    return this.positionType;
  }
  
  @Override
  protected String enhanceUnlimitedValue(double amount) {
    FormattedNumber fmtNr = new FormattedNumber(value, this.decimalDigits, true);
    // Long.MAX_VALUE and Long.MIN_VALUE act as sentinels and are rendered as the unlimited signs
    // instead of a number.
    if(fmtNr.longValue() == Long.MAX_VALUE) {
      return FormattedNumber.POSITIVE_UNLIMITED_SIGN.stringValue();
    }
    else if(fmtNr.longValue() == Long.MIN_VALUE) {
      return FormattedNumber.NEGATIVE_UNLIMITED_SIGN.stringValue();
    }
    else {
      return super.enhanceUnlimitedValue(amount);
    }
  }
  
  @Override
  public boolean ignoreErrors(){
    return ignoreErrors;
  }
  
  /**
   * Liest den Wert aus und liefert diesen mit der Skalierung in double verarbeitet.
   * 
   * @return Wert
   */
  @Override
  double computeValue() {
    // Example: value 123456, multiplier 1, divider 1000, decimalDigits 2 gives 123456 / 1000 / 100
    // = 1.23456. The math is done in double, so long overflow cannot occur here.
    return 1.0 * value * getMultiplier() / (1.0 * getDivider()) / Math.pow(10, this.decimalDigits);
  }
  
  public String getTimeLevelName() {
    return this.timeLevelName;
  }
  public String getConsolidatableName() {
    return this.consolidatableName;
  }
  public String getTransactionTypeName() {
    return this.transactionTypeName;
  }
  public byte getPeriodicity() {
    return this.periodicity;
  }
  @NotNull
  public Date getStartDay() {
    return this.startDay;
  }
  @NotNull
  public Date getEndDay() {
    return this.endDay;
  }
 
  public String getPositionModelMnemonic() {
    return this.positionModelMnemonic;
  }

  public long getDivider() {
    return this.divider;
  }

  public long getMultiplier() {
    return this.multiplier;
  }

  public void setDecimalDigits(int decimalDigits) {
    this.decimalDigits = decimalDigits;
  }

  
  public void setTimeLevelOID(long timeLevelOID) {
    this.timeLevelOID = timeLevelOID;
  }

  
  public void setValuationLevelOID(long valuationLevelOID) {
    this.valuationLevelOID = valuationLevelOID;
  }

  
  public void setConsolidatableOID(long consolidatableOID) {
    this.consolidatableOID = consolidatableOID;
  }

  
  public void setPositionModelOID(Set positionModelOIDs) {
    this.positionModelOIDs = positionModelOIDs;
  }

  
  

  public void setValue(long value) {
    this.value = value;
  }

  @Override
  protected void checkPermissions(EdgarPermissionChecker checker) throws EdgarPermissionChecker.NoPermissionException {
    // Checks run in the order position models, time level, valuation level, consolidatable. The
    // first refusal is thrown and the remaining checks are not run.
    try {
      if (this.positionModelOIDs != null) checker.checkPositionModelPermissions(this.positionModelOIDs);
    } catch (EdgarPermissionChecker.NoPermissionException e) {
      throw unwrap(e);
    }
    try {
      if (this.timeLevelOID != -1) checker.checkTimeLevelPermission(this.timeLevelOID);
    } catch (EdgarPermissionChecker.NoPermissionException e) {
      throw unwrap(e);
    }
    try {
      if (this.valuationLevelOID != -1) checker.checkValuationLevelPermission(this.valuationLevelOID);
    } catch (EdgarPermissionChecker.NoPermissionException e) {
      throw unwrap(e);
    }
    try {
      if (this.consolidatableOID != -1) checker.checkConsolidatablePermission(this.consolidatableOID);
    } catch (EdgarPermissionChecker.NoPermissionException e) {
      throw unwrap(e);
    }
  }

  private static EdgarPermissionChecker.NoPermissionException unwrap(EdgarPermissionChecker.NoPermissionException e) {
    return e;
  }
}
