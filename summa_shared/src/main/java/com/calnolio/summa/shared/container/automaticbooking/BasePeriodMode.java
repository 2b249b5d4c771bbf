/*
 * Enumerates the time bases a period can be counted in: the current month; the calendar quarter,
 * trimester, semester and year; and the same four spans within the financial year. Each constant
 * carries a legacy byte, a display title, a persistent name, a factory type byte and a
 * financial-year flag. Each constant supplies its own relative formatter, while the shared methods
 * build relative dates through MonthOfRelativePeriodicityFactory. Static helpers filter the modes
 * offered when there is no financial year and map a legacy byte back to its mode.
 */
package com.calnolio.summa.shared.container.automaticbooking;

import com.calnolio.lisa.time.MonthOfRelativePeriodicityFactory;
import com.calnolio.lisa.time.RelativeDate;
import com.calnolio.lisa.time.RelativeMonth;
import com.calnolio.lisa.widgets.field.RelativeDateField;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Enum um die Basis eines Zeitraums als Multiplikant der Periode zu repräsentieren.
 */
public enum BasePeriodMode {
    /**
     * CURRENTMONTH overrides both date factories with RelativeMonth, so its factory type of -1 is
     * never passed to the factory by createRelativeDate or createZeroValue.
     */
    CURRENTMONTH(3, UIText.DE("Monat"), "currentMonth", (byte) -1, false) {
        @Override
        public RelativeDate createRelativeDate(String numberOfPeriods) {
            return new RelativeMonth(numberOfPeriods);
        }

        @Override
        public RelativeDateField.RelativeFormatter getRelativeFormatter() {
            return RelativeDateField.RELATIVE_MONTH;
        }

        @Override
        public RelativeDate createZeroValue() {
            return new RelativeMonth(0);
        }
    },
    /**
     * The remaining constants supply only a formatter and inherit the factory-based date methods;
     * their legacy byte and factory type differ, here 4 and 1.
     */
    CALENDAR_QUARTER(4, UIText.DE("Quartal"), "calendarQuartal", (byte) 1, false) {
        @Override
        public RelativeDateField.RelativeFormatter getRelativeFormatter() {
            return RelativeDateField.MONTH_OF_RELATIVE_CALENDAR_QUARTER;
        }
    },
    CALENDAR_TRIMESTER(6, UIText.DE("Trimester"), "calendarTrimester", (byte) 3, false) {
        @Override
        public RelativeDateField.RelativeFormatter getRelativeFormatter() {
            return RelativeDateField.MONTH_OF_RELATIVE_CALENDAR_TRIMESTER;
        }
    },
    CALENDAR_SEMESTER(8, UIText.DE("Semester"), "calendarSemester", (byte) 5, false) {
        @Override
        public RelativeDateField.RelativeFormatter getRelativeFormatter() {
            return RelativeDateField.MONTH_OF_RELATIVE_CALENDAR_SEMESTER;
        }
    },
    CALENDARYEAR(1, UIText.DE("Kalenderjahr"), "calendarYear", (byte) 7, false) {
        @Override
        public RelativeDateField.RelativeFormatter getRelativeFormatter() {
            return RelativeDateField.MONTH_OF_RELATIVE_CALENDAR_YEAR;
        }
    },
    /**
     * The financial constants pass true as the last argument, which makes
     * createAvailablePeriodBaseModeList drop them when there is no financial year.
     */
    FINANCIAL_QUARTER(5, UIText.DE("Quartal im Wirtschaftsjahr"), "financialQuarter", (byte) 2, true) {
        @Override
        public RelativeDateField.RelativeFormatter getRelativeFormatter() {
            return RelativeDateField.MONTH_OF_RELATIVE_FINACIAL_QUARTER;
        }
    },
    FINANCIAL_TRIMESTER(7, UIText.DE("Trimester im Wirtschaftsjahr"), "financialTrimester", (byte) 4, true) {
        @Override
        public RelativeDateField.RelativeFormatter getRelativeFormatter() {
            return RelativeDateField.MONTH_OF_RELATIVE_FINACIAL_TRIMESTER;
        }
    },
    FINANCIAL_SEMESTER(9, UIText.DE("Semester im Wirtschaftsjahr"), "financialSemester", (byte) 6, true) {
        @Override
        public RelativeDateField.RelativeFormatter getRelativeFormatter() {
            return RelativeDateField.MONTH_OF_RELATIVE_FINACIAL_SEMESTER;
        }
    },
    FINANCIALYEAR(2, UIText.DE("Wirtschaftsjahr"), "financialYear", (byte) 8, true) {
        @Override
        public RelativeDateField.RelativeFormatter getRelativeFormatter() {
            return RelativeDateField.MONTH_OF_RELATIVE_FINACIAL_YEAR;
        }
    };

    /**
     * Keeps declaration order. With false the result is CURRENTMONTH, CALENDAR_QUARTER,
     * CALENDAR_TRIMESTER, CALENDAR_SEMESTER and CALENDARYEAR; with true it holds all nine modes.
     */
    public static List<BasePeriodMode> createAvailablePeriodBaseModeList(boolean hasWirtschaftsjahr) {
        final List<BasePeriodMode> result = new ArrayList<>();
        for (BasePeriodMode basePeriodMode : values()) {
            if (hasWirtschaftsjahr || !basePeriodMode.isFinancialYear()) {
                result.add(basePeriodMode);
            }
        }
        return result;
    }

    /**
     * Searches values() in order. Legacy bytes 1 to 9 are each used exactly once, so 4 gives
     * CALENDAR_QUARTER and 2 gives FINANCIALYEAR; any other byte throws IllegalStateException.
     */
    public static BasePeriodMode getLegacy(byte legacyMode) {

        for (BasePeriodMode basePeriodMode : values()) {
            if (basePeriodMode.getLegacyModeByte() == legacyMode) {
                return basePeriodMode;
            }
        }
        throw new IllegalStateException("snh: no legacy for " + legacyMode);
    }

    /**
     * legacyMode arrives as an int and is narrowed to a byte; all values used here fit. The
     * entspricht argument is stored as the factory type.
     */
    BasePeriodMode(int legacyMode, @NotNull UIText title, String persistentName, byte entspricht, boolean isFinancialYear) {
        this.title = title;
        this.persistentName = persistentName;
        monthOfRelativePeriodicityFactoryType = entspricht;
        financialYear = isFinancialYear;
        legacyModeByte = (byte) legacyMode;

    }

    /**
     * Liefert das Legacy-Byte dieses Modus.
     *
     * @return legacyModeByte
     */
    public byte getLegacyModeByte() {
        return legacyModeByte;
    }

    @Override
    public String toString() {
        // Returns the displayed title, not the constant name; the persistent name is kept in a
        // separate field.
        return DisplayDataFormatContextManager.toDisplayString((Data) title);
    }

    @NotNull
    public UIText getTitle() {
        return title;
    }

    /**
     * The period count string is handed straight to the factory; CURRENTMONTH builds a
     * RelativeMonth instead.
     */
    public RelativeDate createRelativeDate(String numberOfPeriods) {
        final RelativeDate ret;
        ret = MonthOfRelativePeriodicityFactory.create(numberOfPeriods);
        return ret;
    }

    /**
     * @return true, wenn der Zeitraum relativ zum Wirtschaftsjahr ermittelt wird
     */
    public boolean isFinancialYear() {
        return financialYear;
    }

    public String getPersistentName() {
        return persistentName;
    }

    /**
     * Abstract, so every constant must define its own formatter, and a constant without one does
     * not compile.
     */
    public abstract RelativeDateField.RelativeFormatter getRelativeFormatter();

    /**
     * Passes this mode's factory type with the arguments 0 and 1; CURRENTMONTH returns
     * RelativeMonth(0) instead.
     */
    public RelativeDate createZeroValue() {
        return MonthOfRelativePeriodicityFactory.create(monthOfRelativePeriodicityFactoryType, 0, 1);
    }

    /**
     * Getter für den Typ der MonthOfRelativePeriodicityFactory.
     */
    public byte getMonthOfRelativePeriodicityFactoryType() {
        return monthOfRelativePeriodicityFactoryType;
    }

    /**
     * The first constructor argument, narrowed to a byte; getLegacy searches by this value.
     */
    private final byte legacyModeByte;

    private final UIText title;

    private final String persistentName;
    /**
     * Each constant has a distinct value here: -1 for CURRENTMONTH and 1 to 8 for the others.
     */
    private final byte monthOfRelativePeriodicityFactoryType;
    private final boolean financialYear;
}
