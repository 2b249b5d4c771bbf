/*
 * Formats the cells of a simple table report and, for rate columns only, attaches one shared
 * content formatter that can show each rate as its reciprocal. When a rate column is formatted,
 * the injected invert-rates buttons are made visible. The formatter reads the invertRates flag
 * each time it turns a value into text, so calling setInvertRates changes how later cells are
 * rendered without creating a new formatter.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.lisa.report.AbstractSimpleTableReportCellHandler;
import com.calnolio.lisa.util.DoubleNumber;
import com.calnolio.lisa.widgets.table.LNCellContentFormatter;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellImage;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.widgets.InvertRatesButtons;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public class SummaChangeEventSimpleTableReportCellHandler extends AbstractSimpleTableReportCellHandler {
    
    /**
     * Made visible by formatterFor as soon as any rate column is formatted; nothing in this class
     * hides it again.
     */
    private final InvertRatesButtons invertRatesButtons;
    /**
     * Read by the shared formatter on every toString call rather than copied when the formatter is
     * created, so a flag change affects every cell rendered afterwards.
     */
    private boolean invertRates = false;
    
    /**
     * A single instance is shared by all rate columns; it adds no gap, no symbol and no image, and
     * only changes the text.
     */
    private LNCellContentFormatter contentFormatter = new LNCellContentFormatter() {
        
        @Override
        public int getGap(Object cellContent, byte alignment, UIScaleContext scaleContext) {
            return 0;
        }
        
        @NotNull
        @Override
        public Symbol getSymbol(Object cellContent) {
            return Symbol.NIL;
        }
        
        @Override
        public LNCellImage getImage(Object cellContent) {
            return null;
        }
        
        public String toString(Object object) {
            DoubleNumber doubleNumber = (DoubleNumber) object;
            
            if (doubleNumber == null) {
                return null;
            }
            
            // With the flag set, 1.25 becomes 1.0 / 1.25 = 0.8 and is wrapped in a new
            // DoubleNumber before being turned into text; without the flag, the value's own
            // toString is used.
            return invertRates 
                ? new DoubleNumber(1.0 / doubleNumber.doubleValue(), 5, 5, true).toString()
                : object.toString();
        }
    };
    
    public SummaChangeEventSimpleTableReportCellHandler(InvertRatesButtons invertRatesButtons) {
        this.invertRatesButtons = invertRatesButtons;
    }
    
    @Override
    public void enhanceFormat(
        int rowIndex,
        int columnIndex,
        LNCellFormat cellFormat,
        Object rowKey,
        Object columnKey
    ) {
        // Non-rate columns receive a null formatter.
        cellFormat.setCellContentFormatter(formatterFor(columnKey));
    }
    
    @Override
    public LNTableCellType getCellType(Object rowKey, Object columnKey) {
        return null;
    }
    
    public void setInvertRates(boolean invertRates) {
        this.invertRates = invertRates;
    }
    
    private LNCellContentFormatter formatterFor(Object columnKey) {
        // columnKey must be non-null, because equals is called on it. The year-to-date key is
        // matched by prefix, so it accepts any suffix, while the other three keys must match
        // exactly.
        if (    
            columnKey.equals("currencyRateParameterColumnKey") ||
            columnKey.equals("durationRateParameterColumnKey") ||
            columnKey.equals("instantRateParameterColumnKey") ||
            columnKey.toString().startsWith("ytdRateParameterColumnKey")) {
            
            if (!invertRatesButtons.isVisible()) {
                invertRatesButtons.setVisible(true);
            }
            return contentFormatter;
        }

        return null;
    }
    
}
