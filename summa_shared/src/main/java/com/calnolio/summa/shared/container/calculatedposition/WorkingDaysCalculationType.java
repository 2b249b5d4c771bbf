/*
 * Identifies a working-days-per-month calendar by an int code: the hundreds give the country, and
 * a nonzero remainder, used only under DE, picks a German federal state. getName maps each listed
 * code to a German display name and throws for any other code. Equality and hash code rest on the
 * code alone.
 */
package com.calnolio.summa.shared.container.calculatedposition;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public class WorkingDaysCalculationType extends TimeSeriesCalculationType {

    public static final int DE = 100;
    public static final int DE_BER = 101;
    public static final int DE_BRA = 102;
    public static final int DE_BAD = 103;
    public static final int DE_BAY = 104;
    public static final int DE_BRE = 105;
    public static final int DE_HES = 106;
    public static final int DE_HAM = 107;
    public static final int DE_MEC = 108;
    public static final int DE_NRW = 109;
    public static final int DE_NIE = 110;
    public static final int DE_RLP = 111;
    public static final int DE_SAT = 112;
    public static final int DE_SLH = 113;
    public static final int DE_SAA = 114;
    public static final int DE_SAC = 115;
    public static final int DE_THU = 116;
    public static final int A = 200;
    public static final int CH = 300;
    public static final int NL = 400;
    public static final int EN_GB = 500;

    private int type;

    /**
     * Drops the last two decimal digits by subtracting the remainder. For example, DE_NRW 109
     * gives 109 - 9 = 100 (DE), and CH 300 stays 300. For codes outside the listed ranges, the
     * result need not be a listed code, so getName may throw on it.
     */
    public static int getWholeCountry(int type) {
        return type - (type % 100);
    }

    /**
     * The code is not checked here; an unknown code only fails later in getName with
     * IllegalStateException.
     */
    public WorkingDaysCalculationType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    @Override
    public @NotNull UIName getName() {
        // Every listed code except DE, including the foreign countries, uses the shared
        // "Arbeitstage je Monat - %1" pattern with a region name; DE gets its own nationwide text.
        switch (type) {
            case DE:
                return UIName.DE("Arbeitstage je Monat - bundeseinheitlich");
            case DE_BER:
                return regionName("Berlin");
            case DE_BRA:
                return regionName("Brandenburg");
            case DE_BAD:
                return regionName("Baden-Württemberg");
            case DE_BAY:
                return regionName("Bayern");
            case DE_BRE:
                return regionName("Bremen");
            case DE_HES:
                return regionName("Hessen");
            case DE_HAM:
                return regionName("Hamburg");
            case DE_MEC:
                return regionName("Mecklenburg-Vorpommern");
            case DE_NRW:
                return regionName("Nordrhein-Westfalen");
            case DE_NIE:
                return regionName("Niedersachsen");
            case DE_RLP:
                return regionName("Rheinland-Pfalz");
            case DE_SAT:
                return regionName("Sachsen-Anhalt");
            case DE_SLH:
                return regionName("Schleswig-Holstein");
            case DE_SAA:
                return regionName("Saarland");
            case DE_SAC:
                return regionName("Sachsen");
            case DE_THU:
                return regionName("Thüringen");
            case A:
                return regionName("Österreich");
            case CH:
                return regionName("Schweiz");
            case NL:
                return regionName("Niederlande");
            case EN_GB:
                return regionName("England");
            default:
                throw new IllegalStateException("snh: " + type);
        }
    }

    public String getPersistentClassName() {
        return "com.calnolio.summa.database.model.financial.calculated.specialcalculation.PersistentWorkingDaysCalculationType";
    }

    /**
     * Two instances are equal exactly when their codes match, and the code itself serves as hash
     * code, so equal instances always hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof WorkingDaysCalculationType)) return false;
        WorkingDaysCalculationType that = (WorkingDaysCalculationType) obj;
        return type == that.type;
    }

    @Override
    public int hashCode() {
        return type;
    }

    /**
     * Fills %1 of the name pattern with the region text, for example "Bayern" for DE_BAY.
     */
    private @NotNull UIName regionName(String region) {
        return UIName.nameDE("Arbeitstage je Monat - %1").param("%1", (Data) Text.valueOf(region)).build();
    }

}
