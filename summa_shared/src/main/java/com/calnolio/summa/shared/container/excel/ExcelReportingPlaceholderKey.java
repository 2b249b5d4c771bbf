/*
 * Identifies a report placeholder by a byte type code plus an optional name, so one type can
 * appear several times under different names. The static getTypeName maps each code to a UI label,
 * and toString renders that label and joins it with the name. equals and hashCode both use type
 * and name, so keys work as map keys.
 */
package com.calnolio.summa.shared.container.excel;

import java.io.Serializable;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Uniquely identifies a single Placeholder in an ExcelReport which can exist multiple times:
 * * Period
 * * Time Level
 * * Valuation Level
 * * Organisational Element
 */
public class ExcelReportingPlaceholderKey implements Serializable {

    /**
     * The codes are not contiguous and are matched by exact value; both getTypeName and
     * getDefaultConstraint in the constraint class switch on them.
     */
    public static final byte TYPE_TIME_LEVEL = 1;
    public static final byte TYPE_VALUATION_LEVEL = 2;
    public static final byte TYPE_ORGANISATION_ELEMENT = 4;
    public static final byte TYPE_PERIOD_RANGE = 5;
    public static final byte TYPE_PERIOD = 8;
    public static final byte TYPE_LEGAL_ENTITY_PARTNER = 16;
    public static final byte TYPE_TRANSACTION_CURRENCY = 17;
    public static final byte TYPE_DISPLAY_CURRENCY = 12;

    private static final UIText timeLevelName = UIText.DE("Datenebene");
    private static final UIText valuationLevelName = UIText.DE("Bewertungsebene");
    private static final UIText partnerName = UIText.DE("Partner");
    private static final UIText organisationElementName = UIText.DE("Organisationselement");
    private static final UIText periodRangeName = UIText.DE("Zeitraum");
    private static final UIText periodName = UIText.DE("Periode");
    private static final UIText transactionCurrencyName = UIText.DE("Transaktionswährung");
    private static final UIText displayCurrencyName = UIText.DE("Anzeigewährung");

    @NotNull
    public static UIText getTypeName(byte type) {
        switch (type) {
            case TYPE_ORGANISATION_ELEMENT: return organisationElementName;
            case TYPE_TIME_LEVEL: return timeLevelName;
            case TYPE_VALUATION_LEVEL: return valuationLevelName;
            case TYPE_PERIOD_RANGE: return periodRangeName;
            case TYPE_PERIOD: return periodName;
            case TYPE_TRANSACTION_CURRENCY: return transactionCurrencyName;
            case TYPE_DISPLAY_CURRENCY: return displayCurrencyName;
            case TYPE_LEGAL_ENTITY_PARTNER: return partnerName;
        }
        // Any code outside the eight constants falls through to a freshly built fallback label
        // instead of throwing.
        return UIText.DE("Unbekannt");
    }


    private byte type;
    private String name;

    public ExcelReportingPlaceholderKey(byte type, String name) {
        this.type = type;
        this.name = name;
    }

    public byte getType() {
        return type;
    }

    public String getName() {
        return name;
    }


    @Override
    public String toString() {
        String typeString = DisplayDataFormatContextManager.toDisplayString((Data) getTypeName(type));

        // Without a name the key shows only its type label; with name "Q1" on TYPE_PERIOD it
        // becomes the period label followed by ".Q1".
        if (name == null) {
            return typeString;
        }

        return typeString + "." + name;

    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ExcelReportingPlaceholderKey)) return false;

        ExcelReportingPlaceholderKey that = (ExcelReportingPlaceholderKey) o;

        if (type != that.type) return false;
        // Null names count as equal, so two unnamed keys of the same type are the same key.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;

        return true;
    }


    @Override
    public int hashCode() {
        // Example: TYPE_PERIOD_RANGE (5) with a null name hashes to 29 * 5 + 0 = 145.
        int result = (int) type;
        result = 29 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
