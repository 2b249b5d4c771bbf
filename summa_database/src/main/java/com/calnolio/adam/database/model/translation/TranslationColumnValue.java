package com.calnolio.adam.database.model.translation;

import com.calnolio.lisa.report.ColumnValue;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.time.point.Date;
import ln.base_locale.BaseLocaleManager;

import org.jetbrains.annotations.NotNull;

/**
 * Column value used to report on the state of translations.
 */
class TranslationColumnValue extends ColumnValue {
    private static final UIText typeHeader = UIText.DE("Typ");
    private static final UIText dateHeader = UIText.DE("Datum");

    private final TranslationType type;
    private final Date date;

    /**
     * The type and date become extra report columns in front of this value.
     */
    TranslationColumnValue(TranslationType type, Date date, Object obj, byte report, @NotNull Data label) {
        super(report, label, obj);
        this.type = type;
        this.date = date;
    }

    TranslationColumnValue(TranslationType type, Date date, Object obj, byte report, @NotNull Data labelData, @NotNull Symbol labelLanguage, String labelValue) {
        super(report, labelData, obj, labelLanguage, labelValue);
        this.type = type;
        this.date = date;
    }

    /**
     * Gets the column values for a row in the table of translations.
     *
     * @return the type and date columns followed by this value
     */
    ColumnValue[] toColumnValues() {
        // Always three columns in this order: type, date, then this value. A null date shows as an
        // empty cell.
        return new ColumnValue[]{
                new ColumnValue((byte) 1, (Data) typeHeader, type.getTypeString()),
                new ColumnValue((byte) 1, (Data) dateHeader, date == null ? "" : date.format(BaseLocaleManager.getDataFormatContext())),
                this
        };
    }

}
