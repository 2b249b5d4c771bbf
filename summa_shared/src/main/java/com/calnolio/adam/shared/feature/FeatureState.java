/*
 * Lists the lifecycle states a feature can be in, each paired with a German UI label, a small
 * symbol and a row format id for table display. The constants from OPEN through INTEGRATED use the
 * blue content format; FINISHED, MOVED and ABORTED use gray. OPEN and FINISHED share
 * Symbol.EMPTY_16, so only their label and row format tell them apart. toString renders the label
 * through DisplayDataFormatContextManager rather than returning the constant name, so code that
 * needs the identifier must call name().
 */
package com.calnolio.adam.shared.feature;

import com.calnolio.lisa.util.Resources;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public enum FeatureState {
    OPEN(UIName.DE("Offen"), Symbol.EMPTY_16, Resources.FORMAT_CONTENT_BLUE),
    IN_PROGRESS(UIName.DE("Begonnen"), Symbol.SMALL_INFORMATION_16, Resources.FORMAT_CONTENT_BLUE),
    GROOMED(UIName.DE("Groomed"), Symbol.SMALL_FLASH_16, Resources.FORMAT_CONTENT_BLUE),
    IMPLEMENTED(UIName.DE("Programmiert"), Symbol.SMALL_DOCUMENT_16, Resources.FORMAT_CONTENT_BLUE),
    Q_ASSURED(UIName.DE("Qualitätsgesichert"), Symbol.SMALL_VIEW_16, Resources.FORMAT_CONTENT_BLUE),
    ACCEPTED(UIName.DE("Abgenommen"), Symbol.SMALL_OK_16, Resources.FORMAT_CONTENT_BLUE),
    INTEGRATED(UIName.DE("Integriert"), Symbol.SMALL_BULLET_BLUE_16, Resources.FORMAT_CONTENT_BLUE),
    FINISHED(UIName.DE("Fertig"), Symbol.EMPTY_16, Resources.FORMAT_CONTENT_GRAY),
    MOVED(UIName.DE("Verschoben"), Symbol.SMALL_CLOCK, Resources.FORMAT_CONTENT_GRAY),
    ABORTED(UIName.DE("Abgebrochen"), Symbol.SMALL_ERROR_16, Resources.FORMAT_CONTENT_GRAY);

    private final UIName elementName;
    private final Symbol symbol;
    private final int rowFormatId;

    FeatureState(final UIName elementName, @NotNull final Symbol symbol, final int rowFormatId) {
        this.elementName = elementName;
        this.symbol = symbol;
        this.rowFormatId = rowFormatId;
    }

    public Symbol getSymbol() {
        return symbol;
    }

    public int getRowFormatID() {
        return rowFormatId;
    }

    public UIName getElementName() {
        return elementName;
    }

    @Override
    public String toString() {
        return DisplayDataFormatContextManager.toDisplayString((Data) elementName);
    }
}
