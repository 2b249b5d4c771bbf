/*
 * Immutable selection of dimension members, date range and period settings, built by Jackson
 * through the annotated constructor. Every property is marked required, yet the dimension nodes
 * and periodType are annotated nullable, so a null value is accepted for them. The constructor
 * copies each argument into a final field unchanged. Its only check is on the first month of the
 * fiscal year.
 */
package com.calnolio.summa.servlet.rest.webclient.container;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jetbrains.annotations.Nullable;

/**
 *  This class contains certain details of the dimensions that require selection.
 *  The dimension members hold the selected members of their dimensions; the date range and period details are given separately.
 */
public class Dimensions {
    @Nullable
    public final DimensionNode datalevel;
    @Nullable
    public final DimensionNode adjustmentlevel;
    @Nullable
    public final DimensionNode reportingunit;
    @Nullable
    public final DimensionNode partner;
    @Nullable
    public final DimensionNode displayCurrency;
    @Nullable
    public final DimensionNode transactionCurrency;
    public final String startdate;
    public final String enddate;
    @Nullable
    public final PeriodType periodType;
    public final int firstMonthOfFiscalYear;
    
    /**
     * Jackson calls this creator and matches JSON properties by name. startdate and enddate are
     * kept as plain strings and are not parsed here.
     */
    @JsonCreator
    public Dimensions(
            @JsonProperty(value = "datalevel", required = true) @Nullable DimensionNode datalevel,
            @JsonProperty(value = "adjustmentlevel", required = true) @Nullable DimensionNode adjustmentlevel,
            @JsonProperty(value = "reportingunit", required = true) @Nullable DimensionNode reportingunit,
            @JsonProperty(value = "partner", required = true) @Nullable DimensionNode partner,
            @JsonProperty(value = "displayCurrency", required = true) @Nullable DimensionNode displayCurrency,
            @JsonProperty(value = "transactionCurrency", required = true) @Nullable DimensionNode transactionCurrency,
            @JsonProperty(value = "startdate", required = true) String startdate,
            @JsonProperty(value = "enddate", required = true) String enddate,
            @JsonProperty(value = "periodType", required = true) @Nullable PeriodType periodType,
            @JsonProperty(value = "firstMonthOfFiscalYear", required = true) int firstMonthOfFiscalYear
            ) {

        this.datalevel = datalevel;
        this.adjustmentlevel = adjustmentlevel;
        this.reportingunit = reportingunit;
        this.partner = partner;
        this.displayCurrency = displayCurrency;
        this.transactionCurrency = transactionCurrency;
        this.startdate = startdate;
        this.enddate = enddate;
        this.periodType = periodType;
        // The first month of the fiscal year is a month number from 1 to 12. The assert runs only
        // when assertions are enabled with -ea; without them a value such as 13 is stored as
        // given.
        assert firstMonthOfFiscalYear >= 1 && firstMonthOfFiscalYear <= 12;
        this.firstMonthOfFiscalYear = firstMonthOfFiscalYear;
      }
}
