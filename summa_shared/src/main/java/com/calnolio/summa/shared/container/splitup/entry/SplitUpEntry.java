/*
 * Immutable base record of one split up row. It copies its dimensions (month, financial area,
 * value holder, time level, valuation level, transaction type, partner, business event), block
 * name, display-currency amount, booking text, value description, three flags and a value source
 * from a SplitUpEntryParameter. Most getters are final, so subclasses such as ExtendedSplitUpEntry
 * can add data but not change these. getBlockName, getValueDescritpion, isMultipleCurrencyCapable
 * and toString can be overridden.
 */
package com.calnolio.summa.shared.container.splitup.entry;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.shared.container.splitup.SplitUpEntryParameter;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.io.Serializable;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.TextData;

import org.jetbrains.annotations.NotNull;

public class SplitUpEntry implements Serializable {

	private final Month month;
	private final FinancialAreaTreeDataNode financialArea;
	private final IdentifiableView financialValueHolder;
	private final IdentifiableView valuationLevel;
	private final IdentifiableView legalEntityPartner;
	private final IdentifiableView transactionType;
	private final TimeLevelTreeDataNode timeLevel;
	private final IdentifiableView businessEvent;
	private final String blockName;
	private final long displayCurrencyValue;
	private final TextData bookingText;
	private final String valueDescription;
	private final boolean quoteEntry;
	private final boolean drilldownAvailable;
	private final boolean correctionEntry;
	private final byte valueSource;

	/**
	 * Each value is read once from the parameter and stored without null checks; the parameter
	 * object itself is not kept.
	 */
	public SplitUpEntry(final SplitUpEntryParameter param) {
		this.month = param.getMonth();
		this.financialArea = param.getFinancialArea();
		this.financialValueHolder = param.getFinancialValueHolder();
		this.timeLevel = param.getTimeLevel();
		this.valuationLevel = param.getValuationLevel();
		this.transactionType = param.getTransactionType();
		this.legalEntityPartner = param.getLegalEntityPartner();
		this.displayCurrencyValue = param.getDisplayCurrencyValue();
		this.businessEvent = param.getBusinessEvent();
		this.blockName = param.getBlockName();
		this.bookingText = param.getBookingText();
		this.valueDescription = param.getValueDescritpion();
		this.quoteEntry = param.isQuoteEntry();
		this.drilldownAvailable = param.isDrilldownAvailable();
		this.correctionEntry = param.isCorrectionEntry();
		this.valueSource = param.getValueSource();
	}

  /**
   * False for plain entries; ExtendedSplitUpEntry overrides it to return true.
   */
  public boolean isMultipleCurrencyCapable() {
    return false;
  }

	public final long getDisplayCurrencyValue() {
		return this.displayCurrencyValue;
	}

	public final Month getMonth() {
		return this.month;
	}

	public final IdentifiableView getFinancialValueHolder() {
		return this.financialValueHolder;
	}

	public final FinancialAreaTreeDataNode getFinancialArea() {
		return this.financialArea;
	}

	public final IdentifiableView getValuationLevel() {
		return this.valuationLevel;
	}

	public final TimeLevelTreeDataNode getTimeLevel() {
		return this.timeLevel;
	}

	public final IdentifiableView getTransactionType() {
		return this.transactionType;
	}

	public final IdentifiableView getLegalEntityPartner() {
		return this.legalEntityPartner;
	}

	public final IdentifiableView getBusinessEvent() {
		return this.businessEvent;
	}

	public String getBlockName() {
  	return blockName;
  }

	public final @NotNull TextData getBookingText() {
		return this.bookingText;
	}

	public String getValueDescritpion() {
		return this.valueDescription;
	}

	public final boolean isQuoteEntry() {
		return this.quoteEntry;
	}

	public final boolean isDrilldownAvailable() {
		return this.drilldownAvailable;
	}

	/**
	 * Returns the correctionEntry flag taken from param.isCorrectionEntry; only the name differs.
	 */
	public final boolean displayAsCorrected() {
		return this.correctionEntry;
	}

	/**
	 * The byte is copied as given; this class attaches no meaning to its values.
	 */
	public final byte getValueSource() {
		return valueSource;
	}

  @Override
  public String toString() {
    // bookingText is cast to Data for display formatting, so a TextData that is not a Data throws
    // ClassCastException here.
    return "SplitUpEntry{" +
            "month=" + month +
            ", financialArea=" + financialArea +
            ", financialValueHolder=" + financialValueHolder +
            ", timeLevel= " + timeLevel +
            ", valuationLevel=" + valuationLevel +
            ", legalEntityPartner=" + legalEntityPartner +
            ", transactionType=" + transactionType +
            ", businessEvent=" + businessEvent +
            ", blockName='" + blockName + '\'' +
            ", displayCurrencyValue=" + displayCurrencyValue +
            ", bookingText='" + DisplayDataFormatContextManager.toDisplayString((Data) bookingText) + '\'' +
            ", valueDescritpion='" + valueDescription + '\'' +
            ", isQuoteEntry=" + quoteEntry +
            ", isDrilldownAvailable=" + drilldownAvailable +
            ", isCorrectionEntry=" + correctionEntry +
            ", valueSource=" + valueSource +
            '}';
  }
}
