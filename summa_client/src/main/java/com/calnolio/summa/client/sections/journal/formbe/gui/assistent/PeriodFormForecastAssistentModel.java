/*
 * Models the forecast assistant for a selected block of a period form: a history of monthly input
 * values for each selected value row, followed by target months that get forecast values. The
 * constructor reads the table selection once, expanding the selected period columns into
 * consecutive history months and keeping only rows whose period editor is a ValueEditor. Table
 * column indices run over the history months first and then over the target months, and getValue,
 * getForecast, getBackground and the label methods all rely on that split. The regression is
 * refitted whenever the method, the selected row, the polynomial rank or the form data changes,
 * and every change fires a "selectionChanged" event. kill must be called to remove the three
 * listeners that the constructor registers.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui.assistent;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.table.LNCellBackground;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.summa.client.sections.journal.formbe.FormChangeListener;
import com.calnolio.summa.client.sections.journal.formbe.FormClientValueContext;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.editors.ValueEditor;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodForm;
import com.calnolio.summa.client.sections.journal.formbe.periodform.columns.PeriodFormPeriodColumn;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.TextBlock;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Model für den Prognoseassistenten von Periodendaten.
 */
public class PeriodFormForecastAssistentModel extends AbstractForecastAssistentModel {
    
    private PeriodFormViewContext viewContext;
    private FormValueContext valueContext;
    
    /**
     * Holds only rows that are non-null and whose period column editor is a ValueEditor, so its
     * indices differ from table row indices.
     */
    private List blockRows; // alle markierten Zeilen
    /**
     * Index into blockRows, not into the form; getValue and fitRegression read this row.
     */
    private int selectedRow; // Auswahl für Prognosedarstellung
    /**
     * One entry per month from the first selected period to the last, so a history index is also a
     * month offset; commitForecast and getForecast depend on this.
     */
    private List periods; // Perioden für Vergangenheitsdarstellung

    private Regression regression = new Regression();
    /**
     * Both are set once by readSelection and stay fixed for the lifetime of the model.
     */
    private Period firstSelectedPeriod;
    private Period lastSelectedPeriod;
    private PeriodForm form;

    /**
     * The constructor replaces this with PERCENTAGE_INCREASE when there are fewer than 12 history
     * months, because the yearly method needs a value 12 columns back.
     */
    private byte forecastMethod = ForecastAssistentModel.YEARLY_PERCENTAGE_INCREASE; // gewählte Methode
    private PercentageNumber percentageIncreaseRate = new PercentageNumber(10L, 4, true);
    private PercentageNumber yearlyPercentageIncreaseRate = new PercentageNumber(10L, 4, true);
    /**
     * Used as the highest power n in the multiple regression, giving n + 1 basis functions.
     */
    private FormattedNumber polynomialRank = new FormattedNumber(2L, 0, false);
    /**
     * Stays empty until a target range is accepted by updateTargetMonths; any entry follows
     * directly after the history months.
     */
    private List targetMonths; // vorherzusagende Monate

    /** Passt auf, dass die Regression aktualisiert wird und
     * Die UI auf die hinzgekommenen oder weggefallenen Periodenwerte des FormEditors reagiert.
     */
    private FormChangeListener formChangeListener = new FormChangeListener() {
        @Override
        public void formDataChanged() {
            // Changed form values can change the history values, so the fit must be redone before
            // listeners redraw.
            fitRegression();
            firePropertyChange(new PropertyChangeEvent(this, "selectionChanged", null, null));
        }
        @Override
        public void formStructureChanged() {
            fitRegression();
            firePropertyChange(new PropertyChangeEvent(this, "selectionChanged", null, null));
        }
        @Override
        public void formButtonBarChanged() {}
        @Override
        public void formPanelChanged() {}
    };
    
    /** Setzt das targetMonthRange auf den selektierten Bereich des Views */
    private FormViewContext.SelectionListener selectionListener = new FormViewContext.SelectionListener() {
        @Override
        public void selectionChanged(LNTableSelection selection) {
            // Selections with several ranges are ignored, and the current target months stay as
            // they are.
            if(selection.getRangeCount() == 1) {
                Month selectedFirstTargetMonth = null;
                Month selectedLastTargetMonth = null;
                // Both edges move inward until they reach a period column; the first month comes
                // from the left column and the last month from the right one. If the range has no
                // period column, both stay null and the target list ends up empty.
                int i = selection.getRangeAt(0).getFirstPosition().getColumn();
                int column2 = selection.getRangeAt(0).getLastPosition().getColumn();
                
                while(i <= column2 && selectedFirstTargetMonth == null) {
                    if (form.getColumn(i) instanceof PeriodFormPeriodColumn)
                        selectedFirstTargetMonth = ((PeriodFormPeriodColumn) form.getColumn(i)).getPeriod().getFirstMonth();
                    else
                        i++;
                }
                    
                while(column2 >= i && selectedLastTargetMonth == null) {
                    if (form.getColumn(column2) instanceof PeriodFormPeriodColumn)
                        selectedLastTargetMonth = ((PeriodFormPeriodColumn) form.getColumn(column2)).getPeriod().getLastMonth();
                    else
                        column2--;
                }
                
                updateTargetMonths(selectedFirstTargetMonth, selectedLastTargetMonth);
            }
        }
    };
    
    private PropertyChangeListener propertyListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Fires for every change of isEditMode, whatever its new value.
            if(evt.getPropertyName().equals("isEditMode"))
                firePropertyChange(new PropertyChangeEvent(this, "leftEditMode", null, null));
        }
    };


    /**
     * Preconditions: the selection's first range must contain at least one period column,
     * otherwise firstSelectedPeriod stays null; it must also contain at least one value row,
     * otherwise getValue fails on blockRows.get(0) during fitRegression.
     */
    public PeriodFormForecastAssistentModel(PeriodForm form, LNTableSelection selection,
            PeriodFormViewContext viewContext, FormValueContext valueContext) {
        super();
        
        this.form = form;
        this.viewContext = viewContext;
        this.valueContext = valueContext;
        
        // readSelection must run before fitRegression, because fitting reads periods, blockRows
        // and selectedRow.
        selectedRow = 0;
        readSelection(selection);
        fitRegression();
        
        // With fewer than 12 months, the yearly method would look up a negative history index for
        // the first target.
        if (periods.size() < 12) forecastMethod = ForecastAssistentModel.PERCENTAGE_INCREASE;
        
        // These registrations are undone in kill.
        viewContext.addSelectionListener(selectionListener);
        viewContext.getPropertyChangeFacade().addPropertyChangeListener(propertyListener);
        form.addFormChangeListener(formChangeListener);
    }
    
    
    @Override
    public byte getForcastMethod() {
        return forecastMethod;
    }
    
    @Override
    public List getSupportedForecastMethods() {
        List result = new ArrayList();
        
        // Method codes are added as literal bytes, each gated by the number of history months. For
        // example, 5 months yield codes 1, 2 and 3, while 12 or more months also add code 4.
        result.add(Byte.valueOf((byte) 1));
        
        if (periods.size() > 1)
        	result.add(Byte.valueOf((byte) 2));
        	
        if (periods.size() > 2) 
        	result.add(Byte.valueOf((byte) 3));
        	
        if (periods.size() >= 12)
            result.add(Byte.valueOf((byte) 4));
        
        return result;
    }
    
    @Override
    public PercentageNumber getPercentageIncreaseRate() {
        return percentageIncreaseRate;
    }
    
    @Override
    public PercentageNumber getYearlyPercentageIncreaseRate() {
        return yearlyPercentageIncreaseRate;
    }

    @Override
    public FormattedNumber getPolynomialRank() {
        return polynomialRank;
    }
    
    @Override
    public int getSelectedRow() {
        return selectedRow;
    }

    @Override
    public void setForecastMethod(byte method) {
        // An unchanged method causes neither a refit nor an event.
        if (forecastMethod == method) return;
        
        forecastMethod = method;
        
        //Regression neu erstellen
        if (forecastMethod == ForecastAssistentModel.LINEAR_REGRESSION
                || forecastMethod == ForecastAssistentModel.MULTIPLE_LINEAR_REGRESSION)
            fitRegression();
        
        firePropertyChange(new PropertyChangeEvent(this, "selectionChanged", null, null));        
    }
    
    @Override
    public void setPercentageIncreaseRate(PercentageNumber rate) {
        // Util.equals decides whether anything changed, so setting an equal rate fires no event.
        if (!Util.equals(percentageIncreaseRate, rate)) {
            percentageIncreaseRate = rate;
            firePropertyChange(new PropertyChangeEvent(this, "selectionChanged", null, null));
        }
    }
    
    @Override
    public void setYearlyPercentageIncreaseRate(PercentageNumber rate) {
        if (!Util.equals(yearlyPercentageIncreaseRate, rate)) {
            yearlyPercentageIncreaseRate = rate;
            firePropertyChange(new PropertyChangeEvent(this, "selectionChanged", null, null));
        }
    }

    @Override
    public void setPolynomialRank(FormattedNumber rank) {
        if (!Util.equals(polynomialRank, rank)) {
            polynomialRank = rank;
            // Wenn der Polynomgrad sich ändert, muss die Regression erneuert werden.
            fitRegression();
            firePropertyChange(new PropertyChangeEvent(this, "selectionChanged", null, null));
        }
    }
    
    @Override
    public void setSelectedRow(int row) {
        // The index is not range-checked here; later reads go through blockRows.get.
        if (selectedRow == row) return;
        selectedRow = row;
        if (forecastMethod == ForecastAssistentModel.LINEAR_REGRESSION
                || forecastMethod == ForecastAssistentModel.MULTIPLE_LINEAR_REGRESSION)
            fitRegression();
        firePropertyChange(new PropertyChangeEvent(this, "selectionChanged", null, null));
    }

    /**
     * Liefert für einen gegebenen Zeilenindex die Bezeichnung.
     * 
     * @param rowIndex Zeilenindex
     * @return Bezeichnung
     */
    @Override
    @NotNull
    public Data getRowLabel(int rowIndex) {
        PeriodFormBlockRow blockRow = (PeriodFormBlockRow) blockRows.get(rowIndex);
        // The row's "label" parameter is evaluated in the value context; a null label falls back
        // to a fixed German text.
        Object lbl = blockRow.getParameter("label", valueContext);
        if (lbl == null) return (Data) UIText.DE("Kein Name vergeben");//TODO translate
        else return (Data) TextBlock.safeValueOf(lbl.toString());
    }
    
    /**
     * Liefert für einen gegebenen Spaltenindex die Bezeichnung.
     * 
     * @param columnIndex Spaltenindex
     * @return Spaltenbezeichnung
     */
    @Override
    public String getColumnLabel(int columnIndex) {
        // Example: with 6 history months and 3 targets, column 7 maps to targetMonths index 1.
        if (columnIndex < periods.size())
            return periods.get(columnIndex).toString();
        return targetMonths.get(columnIndex - periods.size()).toString();
    }
    
    /**
     * Liefert die Anzahl der Monate für die Vorhersage
     */
    @Override
    public int getTargetCount() {
        return targetMonths.size();
    }
    
    /** Liefert den letzten Monat für den eine Prognose berechnet werden kann */
    @Override
    public Month getLastForecastMonth() {
        // Returns null when there are no target months.
        if(targetMonths.isEmpty()) return null;
        return (Month) targetMonths.get(targetMonths.size() - 1);
    }
    
    /**
     * Liefert den Eingabewert der gewählten Zeile für den gegebenen
     * Spaltenindex oder null, wenn kein Wert vorhanden ist.
     * 
     * @param index Spaltenindex
     * @return Wert
     */
    @Override
    public Object getValue(int index) {
        // Target columns have no input values.
        if (index >= periods.size()) return null;
        
        // Wert der Eingabeperiode
        Period period = (Period) periods.get(index);
        byte periodType = viewContext.getPeriodType(period);
        // The value comes from the aggregator of the selected row, for this month and the period
        // type that the view context gives it.
        FormValue val = ((PeriodFormBlockRow) blockRows.get(selectedRow)).getAggregator().getValue((FormClientValueContext) valueContext, period, periodType);
        if (val == null) return null;
        return val.getValue();
    }

    /** 
     * Liefert für den gegebenen Wertindex den Vorhersagewert
     * 
     * @param index Der Index des Wertes, für dessen index der Vorhersagewert berechnet werden soll.
     * Eingabewerte bis zum index (0..n-1) werden als Vorbedingung vorausgesetzt.
     */
    @Override
    public Object getForecast(int index) {
        
        // Wert einer Zukunftsperiode => Vorhersagewert der entsprechenden Prognosemethode
        if(forecastMethod == ForecastAssistentModel.PERCENTAGE_INCREASE) {
            // The percentage method yields nothing for history columns. The first target grows the
            // last history value, and each later target grows the previous forecast. Example: a
            // last value of 100 with doubleValue() 0.1 gives 110, then 121. A missing last value
            // makes every target null.
            if (index < periods.size()) return null;
            else if (index == periods.size()) {
                Double lastVal = (Double) getValue(index - 1);
                if (lastVal == null) return null;
                return lastVal *(1.0 + percentageIncreaseRate.doubleValue());
            }
            else  {
            	// The recursion goes one level deep for each target month before the current one.
            	Double lastVal = (Double) getForecast(index - 1);
            	if(lastVal == null) return null;
                return lastVal * (1.0 + percentageIncreaseRate.doubleValue());
            }

        }
        else if(forecastMethod == ForecastAssistentModel.LINEAR_REGRESSION
                || forecastMethod == ForecastAssistentModel.MULTIPLE_LINEAR_REGRESSION) {
            // Unlike the other methods, the regression also returns fitted values for history
            // columns; it returns null until a fit has been initialized.
            if (!regression.isInitialized()) return null;
            else return regression.getValue(index);
        }
        else if(forecastMethod == ForecastAssistentModel.YEARLY_PERCENTAGE_INCREASE) {
            if (index < periods.size()) return null;
            else {
                Object lastYearVal = null;
            	// Example: with 12 history months, index 12 reads history index 0, while index 24
            	// reads the forecast at index 12, which in turn reads history index 0.
            	if (index - 12 >= periods.size())
            		lastYearVal = getForecast(index - 12);
            	else
            		lastYearVal = getValue(index - 12);
            	if(lastYearVal== null) return null;
            	else{
            	    Double d = (Double) lastYearVal;
            	    d *= (1.0 + yearlyPercentageIncreaseRate.doubleValue());
            	    return d;
            	}
            }
        }
        else throw new IllegalArgumentException("Unknown Forecastmethod: " + forecastMethod);
    }
    
    /**
     * Liefert die Anzahl der Zeilen in der Tabelle.
     * 
     * @return Anzahl Zeilen
     */
    @Override
    public int getRowCount() {
        return blockRows.size();
    }
    
    /**
     * Liefert die Anzahl der Spalten in der Tabelle.
     * 
     * @return Anzahl Spalten
     */
    @Override
    public int getColumnCount() {
        // History columns come first, then target columns.
        return periods.size() + targetMonths.size();
    }
    
    /**
     * Erzeugt für alle markierten Zellen die Prognosewerte im
     * Formular.
     */
    @Override
    public boolean commitForecast() {
        // Writes forecasts for every row in blockRows by temporarily making each one the selected
        // row; afterwards selectedRow is left at the last row and no event is fired.
        boolean changed = false;
        MonthRange timeLevelRange = valueContext.getTimeLevelMonthRange();
        
        for (int row = 0; row < blockRows.size(); row++) {
            // hier wird die Zelle gesetzt
            PeriodFormBlockRow blockRow = (PeriodFormBlockRow) blockRows.get(row);
            selectedRow = row;
            // The regression fit is per row, so it must be redone before that row's forecasts are
            // read.
            if (forecastMethod == ForecastAssistentModel.LINEAR_REGRESSION
                || forecastMethod == ForecastAssistentModel.MULTIPLE_LINEAR_REGRESSION )
                fitRegression();
            
            for (int i = 0; i < targetMonths.size(); i++ ) {
                Month month = (Month) targetMonths.get(i);
                Object forecast = getForecast(i + periods.size());
                // Only non-null forecasts for months inside the context's time-level range are
                // written.
                if (forecast != null && timeLevelRange.contains(month))
                    changed = blockRow.setValue(valueContext, month, viewContext.getPeriodType(month) != PeriodFormViewContext.PERIOD_TYPE_PLAN, (Double) forecast) || changed;
            }
        }
        
        // The form is notified once, after all rows have been written.
        if(changed) form.blockDataChanged();
        return changed;
    }
    
    @Override
    public void kill() {
        // Removes exactly the listeners the constructor added; without this call the model stays
        // registered with the view and the form.
        viewContext.removeSelectionListener(selectionListener);
        viewContext.getPropertyChangeFacade().removePropertyChangeListener(propertyListener);
        form.removeFormChangeListener(formChangeListener);
    }
    
    
    /** Liefert den (inklusiven) letzten Monat, der berücksichtigt wird */
    @Override
    public Month getLastMonth() {
        // Target months are accepted only if they begin right after this month.
        return lastSelectedPeriod.getLastMonth();
    }

    /** Liefert den (inklusiven) letzten Monat, der im aktuellen Kontext sichtbar ist */
    @Override
    public Month getLastViewMonth() {
        return viewContext.getMaximumPeriod().getLastMonth();
    }
    
    @Override
    public void setTargetMonthRange(Month first, Month last) {
        updateTargetMonths(first, last);
    }
    
    /**
     * Liefert die Hintergrundfarbe der anzuzeigenden Zelle
     * abhängig vom Periodentyp.
     */
    @Override
    public LNCellBackground getBackground(int index) {
        Period period;
        // The same history-then-target index split applies here as in getColumnLabel.
        if (index < periods.size())
            period = (Period) periods.get(index);
        else
            period = (Period) targetMonths.get(index - periods.size());
        
        byte periodType = viewContext.getPeriodType(period);
        switch (periodType) {
            case PeriodFormViewContext.PERIOD_TYPE_ACTUAL:
                return LNCellBackground.UNIQUE_LIGHT_GREY;
            case PeriodFormViewContext.PERIOD_TYPE_BOTH:
                return LNCellBackground.PATTERN_GRAY;
            case PeriodFormViewContext.PERIOD_TYPE_PLAN:
                return LNCellBackground.UNIQUE_WHITE;
            default:
                // Period types other than the three handled ones get no background.
                return null;
        }
    }

    
    /*
     * Die private Logik
     */
    
    private void fitRegression() {
        // Parameter für Regression bestimmen
        List values = new ArrayList(periods.size());
        
        // Each history index becomes the x value and its input becomes the y value. Missing values
        // are skipped but keep their index, so a gap does not shift later points.
        for (int i = 0; i < periods.size(); ++i) {
            // Eingabewerte jeder Zelle der gewählten Zeile
            Double value = (Double) getValue(i);
            
            if (value != null) {
                Regression.DoublePoint doublePoint = new Regression.DoublePoint(i, value.doubleValue());
                values.add(doublePoint);
            }
        }

        // Parameter für Regressionsfunktion bestimmen
        Regression.DoublePoint[] points = new Regression.DoublePoint[values.size()];
        points = (Regression.DoublePoint[]) values.toArray(points);

        Regression.Function[] funcs = null;
        // Linear regression fits a first-degree term plus a constant.
        if (forecastMethod == ForecastAssistentModel.LINEAR_REGRESSION){
            funcs = new Regression.Function[2];
            funcs[0] = new Regression.FunctionPolynom(1);
            funcs[1] = new Regression.FunctionConstant();
        } 
        else if(forecastMethod == ForecastAssistentModel.MULTIPLE_LINEAR_REGRESSION){
            // Polynomgrad festlegen
            int n = polynomialRank.intValue();
            // Example: a rank of 2 gives a constant, x and x squared; a rank of 0 leaves only the
            // constant.
            funcs = new Regression.Function[n + 1];
            funcs[0] = new Regression.FunctionConstant();
            for(int i = 1; i <= n; ++i)
                funcs[i] = new Regression.FunctionPolynom(i);
        }
        
        // For the percentage methods, funcs stays null and the regression keeps its previous
        // state.
        if (funcs != null) regression.initLinearRegression(points, funcs);
    }


    // lese Spalten, Zeilen und Perioden
    @SuppressWarnings("unchecked")
    private void readSelection(LNTableSelection selection) {
        // Only the first range of the selection is read.
        int firstRow = selection.getRangeAt(0).getFirstPosition().getRow();
        int lastRow = selection.getRangeAt(0).getLastPosition().getRow();
        int firstColumn = selection.getRangeAt(0).getFirstPosition().getColumn();
        int lastColumn = selection.getRangeAt(0).getLastPosition().getColumn();
        
        // Zeilenwerte auslesen, die neben numerischen Blöcken stehen
        blockRows = new ArrayList();
        for (int i = firstRow; i <= lastRow; ++i){
            // PeriodeBlockRow an Stelle der Tabellenzeile holen, die 
            // alle Eingabewerte der Zelle liefert
        	PeriodFormBlockRow blockRow = (PeriodFormBlockRow) form.getBlockRow(i);
        	// A row is kept only when its period editor is a ValueEditor, which means only those
        	// rows are forecast and committed.
        	if (blockRow != null && blockRow.getPeriodColumnEditor(false) instanceof ValueEditor) blockRows.add(form.getBlockRow(i));
        }
        
        // The null checks in the loop conditions stop each scan at the first period column found
        // from its edge.
        for(int i = firstColumn; i <= lastColumn && firstSelectedPeriod == null; i++)
            if (form.getColumn(i) instanceof PeriodFormPeriodColumn) 
                firstSelectedPeriod = ((PeriodFormPeriodColumn) form.getColumn(i)).getPeriod();
            
        for(int i = lastColumn; i >= firstColumn && lastSelectedPeriod == null; i--)
            if (form.getColumn(i) instanceof PeriodFormPeriodColumn) 
                lastSelectedPeriod = ((PeriodFormPeriodColumn) form.getColumn(i)).getPeriod();

        // Perioden auslesen
        periods = new ArrayList();
        // History is kept monthly whatever the column width. Example: if the first period column
        // covers January to March and the last covers April to June, periods gets six months,
        // including months of any columns skipped in between.
        MonthRange firstRange = PeriodFactory.createMonthRange(firstSelectedPeriod.getFirstMonth(), lastSelectedPeriod.getLastMonth());
        for (int i = 0; i < firstRange.getMonthCount(); i++)
            periods.add(firstRange.getMonthAt(i)); 
        
        // No target months exist until a range is set through the selection listener or
        // setTargetMonthRange.
        targetMonths = new ArrayList();
    }
    
    private void updateTargetMonths(Month firstTargetMonth, Month lastTargetMonth) {
        // The old targets are dropped first, so a rejected range leaves the list empty.
        targetMonths.clear();
        // The index arithmetic in getForecast treats target k as column periods.size() + k. For
        // that reason the range is accepted only when its first month matches
        // getLastMonth().createPeriod(1) and both bounds are non-null.
        if (getLastMonth().createPeriod(1).equals(firstTargetMonth) && firstTargetMonth != null && lastTargetMonth != null) {
            MonthRange newRange = PeriodFactory.createMonthRange(firstTargetMonth, lastTargetMonth);
            for(int i = 0; i < newRange.getMonthCount(); i++)
                targetMonths.add(newRange.getMonthAt(i));
        }
        
        // The event is fired whether the range was accepted or rejected.
        firePropertyChange(new PropertyChangeEvent(this, "selectionChanged", null, null));
    }
}
