/*
 * Lets the user edit a credit's fee schedule as a three-column table of day, amount and percent of
 * the credit amount, plus a checkbox for adding fees to the remaining debt and a radio pair
 * choosing how interest expense is shown. The constructor only builds widgets and a change
 * listener; initDPSection then registers that listener on five section-model keys, binds the
 * checkbox and radio buttons, and creates the FeeTableModel, which reads and writes the list under
 * "fFeeElements". The listener acts only between activate() and deactivate(), refitting fee days
 * to the range from the credit start day to the last day of its end month whenever fees, start day
 * or month count change.
 */
package com.calnolio.summa.client.sections.journal.credit;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.field.DayField;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.shared.container.businessevent.credit.DateAmountPercentElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.FeesDataContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.ButtonGroup;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.interval.DateInterval;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Edit-Panel for the fees of a credit.
 */
final class CreditFeesPanel extends CreditSectionTab
{
	/**
	 * Shared instance returned for the amount column, whereas the day and percent columns get a
	 * new cell type on each getCellType call.
	 */
	private static final LNTableCellType feeCellType = new LNTableCellType ("feeCell");
    
    private static final String feesEnabledProperty = "feesEnabled";
    private static final String creditAmountProperty = "creditAmount";
    
	/**
	 * Only read by updateInstructionVisibility, where a non-null value hides the instruction
	 * caption; no listener is registered for this key, so the caption is refreshed only on the
	 * other events or on activate.
	 */
	private static final String interCompanyCreditBEProperty = "interCompanyCreditBE";
		// The transaction-event of the inter-company-inner 
		// credit this current panel belongs to (could be null for other types of credit!)
	
	private static final String monthCountProperty = "monthCount";
	private static final String startDayProperty = "startDay";
    
	/**
	 * Holds only the fee editor, in a fillable column, and is placed at row 1 of the content
	 * layout.
	 */
	private final InnerFormPanel feePanel;
    
	private final LNLabel instructionLabel;
	private final LNLabel expenseLabel;
    
	private final ListEditor feeEditor;
    
	private final PanelCheckBox feesToRemainderCheckBox;
	private final LNRadioButton interestEveryMonthButton;
	private final LNRadioButton interestPaymentMonthButton;
	
	/**
	 * Gates dataChangeListener: set by activate() and cleared by deactivate(), so model events
	 * arriving while the tab is hidden are dropped.
	 */
	private boolean active;
    
    /**
     * A single instance registered in initDPSection on five keys; it branches on the property name
     * to decide between refitting fees and only refreshing the caption.
     */
    private PropertyChangeListener dataChangeListener;
    
    
    
    /**
     * Nothing here touches the section model; binding of widgets and listeners happens later in
     * initDPSection.
     */
    public CreditFeesPanel ()
    {
    	super (Text.NIL);
    	this.feePanel = new InnerFormPanel();
    	this.instructionLabel = LNLabel.createCaption (UIText.DE ("Bitte tragen Sie hier alle anfallenden Gebühren ein:"));
    	this.expenseLabel = LNLabel.createCaption (UIText.DE ("Ausweis in der GuV:"));
    	this.feesToRemainderCheckBox = new PanelCheckBox();
    	this.interestEveryMonthButton = new LNRadioButton (UIText.DE ("Zinsaufwand in jedem Monat ausweisen"));
    	this.interestPaymentMonthButton = new LNRadioButton (UIText.DE ("Zinsaufwand nur im Monat der Zahlung ausweisen"));
    	this.feeEditor = new ListEditor();
        
        this.dataChangeListener = new PropertyChangeListener()
        {
            public void propertyChange (PropertyChangeEvent evt)
            {
            	// Events are ignored while the tab is inactive; activate() refits the fee elements
            	// and refreshes the instruction label.
            	if (active)
            	{
	                // These three keys can shift the valid date range or the elements themselves,
	                // so they take the refit branch; "fFeeElements" is used as a literal key
	                // because it has no constant.
	                if (evt.getPropertyName().equals ("fFeeElements") 
	                        || evt.getPropertyName().equals (startDayProperty)
	                        || evt.getPropertyName().equals (monthCountProperty))
	                {
	                    Date startDay = getCreditStartDay();
	                    // The valid range ends on the last day of the credit's end month, matching
	                    // the bounds used by the day editor and by setValue.
	                    Date endDay = LisaTimeUtil.toDate (getCreditEndMonth().getLastDay());
	                    TransactionCurrencyTreeDataNode currencyNode = getTransactionCurrency();
	                    
	                    // The fit call returns true only if it altered elements; markFeesChanged
	                    // then fires "fFeeElements", which re-enters this listener, so the cycle
	                    // stops once a fit reports no change.
	                    if (FeesDataContainer.fitFeesElementsToRange (startDay, endDay, getFeeElements(), currencyNode.getDecimalDigits()))
	                    {
	                        markFeesChanged();
	                    }
	                    updateInstructionVisibility();
	                }
	                else if (evt.getPropertyName().equals (creditAmountProperty) 
	                        || evt.getPropertyName().equals (feesEnabledProperty))
	                {
	                	updateInstructionVisibility();
	                }
            	}
            }
        };
    }
    
    
    
    public void setUsable (boolean usable)
    {
    	super.setUsable (usable);
    }



	@Override
	protected void activate()
	{
		this.active = true;
		// Replays a synthetic start-day event so the refit branch runs, catching up on any range
		// change that was ignored while the tab was inactive.
		dataChangeListener.propertyChange (new PropertyChangeEvent (this, startDayProperty, null, null));
		updateInstructionVisibility();
	}



	@Override
	protected void deactivate()
	{
		this.active = false;
	}



	@Override
    protected void initDPSection (DPSection dpSection)
    {
        super.initDPSection (dpSection);

        // Registered on the facade per property name, so the listener receives only these five
        // keys.
        getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener ("fFeeElements", dataChangeListener);
        getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener (startDayProperty, dataChangeListener);
        getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener (monthCountProperty, dataChangeListener);
        getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener (creditAmountProperty, dataChangeListener);
        getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener (feesEnabledProperty, dataChangeListener);
        
        initCheckBoxesAndButtons();
        updateInstructionVisibility();
        
        // Must follow super.initDPSection, because the FeeTableModel constructor reads the section
        // model and registers its own listeners on it.
        initFeeEditor();
    }

    
    
    /**
     * Stacks instruction caption, fee table, checkbox and expense radio buttons in rows 0 to 3 of
     * column 0; the fee panel row may shrink when space is short, and the expense row absorbs
     * spare vertical space.
     */
    protected void initUI()
    {
        this.instructionLabel.setFont (LookAndFeel.FONT_STANDARD_BOLD);
        
        HorizontalFormFlowLayout feePanelLayout = HorizontalFormFlowLayout.createEmbeddedDefault (feePanel);
        feePanelLayout.addFillableColumn (feeEditor);
        feePanelLayout.setCrunchableColumn (feeEditor, 100);

        InnerFormPanel radioButtonFormPanel = new InnerFormPanel();
        VerticalFormFlowLayout radioButtonLayout = VerticalFormFlowLayout.createForRadioButtons (radioButtonFormPanel);
        radioButtonLayout.addRow (interestEveryMonthButton);
        radioButtonLayout.addRow (interestPaymentMonthButton);

        InnerFormPanel expensePanel = new InnerFormPanel();
        HorizontalFormFlowLayout expensePanelLayout = HorizontalFormFlowLayout.createEmbeddedDefault (expensePanel);
        expensePanelLayout.addColumn (expenseLabel, HorizontalFormFlowLayout.LABEL_WEST);
        expensePanelLayout.addColumn (radioButtonFormPanel);

        FormLayout layout = getContentPanelLayout();
        layout.add (0, 0, instructionLabel);
        layout.add (0, 1, feePanel, FormLayout.NORTHWEST);
        layout.add (0, 2, feesToRemainderCheckBox);
        layout.add (0, 3, expensePanel, FormLayout.NORTHWEST);
        layout.setRowToCrunchIfNecessary (feePanel, 40);
        layout.addRowToFillIfSpaceAvailable (expensePanel);
        layout.setColumnToCrunchIfNecessary (0, 0);
        layout.addColumnToFillIfSpaceAvailable (0);
    }
    
    
    
    /**
     * Each fee element rescales itself to the new number of decimal digits, then a single fire of
     * "fFeeElements" notifies listeners once for the whole list, which also drives a refit when
     * the tab is active.
     */
    @Override
    protected void transactionCurrencyDecimalDigitsChanged (double oldDecimalDigits, TransactionCurrencyTreeDataNode transactionCurrency)
    {
        for (DateAmountPercentElementContainer element : (List<DateAmountPercentElementContainer>) getDpSectionModel().get ("fFeeElements"))
        {
            element.transactionCurrencyDecimalDigitsChanged (oldDecimalDigits, transactionCurrency);
        }
        getDpSectionModel().firePropertyChange ("fFeeElements");
    }
    
    
    // ################################################################################################
    // ########## INTERNAL STUFF
    // ################################################################################################

    private void initFeeEditor()
    {
        // Moving rows is disabled and new rows come only through addFeeElement2, since the model's
        // insertRow throws.
        FeeTableModel feeTableModel = new FeeTableModel();
        feeEditor.setMoveAvailable (false);
        feeEditor.setModel (feeTableModel);
        feeEditor.setAddEmptyRowHandler (feeTableModel::addFeeElement2);
    }
    
    
    
    private void updateInstructionVisibility()
    {
    	// The caption asking the user to enter all fees is shown only when no inter-company
    	// business event is set in the model.
    	instructionLabel.setVisible (this.getDpSectionModel().get (interCompanyCreditBEProperty) == null);
    }
    
    
    
    /**
     * Both radio buttons write the same key "fExpenseVisualisation": TRUE means interest expense
     * in every month, FALSE only in the payment month; the ButtonGroup keeps exactly one selected.
     */
    private void initCheckBoxesAndButtons() 
    {
        feesToRemainderCheckBox.setModelAndKey (getDpSectionModel(), "fAddFeesToRemainder");
        feesToRemainderCheckBox.setText (UIText.DE ("Gebühren zur Restschuld hinzuaddieren"));
        
        ButtonGroup buttonGroup = new ButtonGroup();
        PanelRadioButtonModel interestEveryMonthModel = new PanelRadioButtonModel (getDpSectionModel(), "fExpenseVisualisation", Boolean.TRUE);
        buttonGroup.add (interestEveryMonthButton);
        interestEveryMonthModel.setGroup (buttonGroup);
        interestEveryMonthButton.setModel (interestEveryMonthModel);

        PanelRadioButtonModel interestPaymentMonthModel = new PanelRadioButtonModel (getDpSectionModel(), "fExpenseVisualisation", Boolean.FALSE);
        buttonGroup.add (interestPaymentMonthButton);
        interestPaymentMonthModel.setGroup (buttonGroup);
        interestPaymentMonthButton.setModel (interestPaymentMonthModel);
    }
    
    
    
    private List<DateAmountPercentElementContainer> getFeeElements()
    {
        return getDpSectionModel().get ("fFeeElements");
    }
    
    
    
    /**
     * Sets the section's changed flag first, so listeners reacting to the fire below already see
     * the model as modified.
     */
    private void markFeesChanged()
    {
        getDpSectionModel().propHasChanged().set (true);
        // trigger PropertyChangeListeners registered directly on 'fFeeElements':
        getDpSectionModel().firePropertyChange ("fFeeElements");
    }
    
    
    
    /**
     * Adapts the "fFeeElements" list to the ListEditor: column 0 is the fee day, column 1 the
     * amount, and column 2 a percent of "creditAmount" that is computed on read and converted back
     * to an amount on write; the list is never left empty.
     */
    private final class FeeTableModel extends AbstractPanelModelListEditorModel<DateAmountPercentElementContainer>
    {
        private final LNCellFormat dayFormat;
        private final LNCellFormat amountFormat;
        private final LNCellFormat percentFormat;
        
        private final FormattedNumber zeroAmount;
        
        /**
         * Rebuilds the day editor whenever start day or month count change, independently of the
         * panel's active flag, so the editor's bounds follow the credit period.
         */
        final PropertyChangeListener refreshListener;
        
        
        
        public FeeTableModel()
        {
            super (CreditFeesPanel.this.getDpSectionModel(), 0, 3, LNTableCellType.NO_COPY_PASTE_SUPPORTED, "fFeeElements");
            
            this.dayFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
            this.amountFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
            this.percentFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
            // Stands in for a cleared amount or percent cell, so a fee element never receives a
            // null amount.
            this.zeroAmount = new FormattedNumber (0L, 2, true);
            
            this.refreshListener = evt -> refreshDayEditor();
            
            getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener (startDayProperty, refreshListener);
            getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener (monthCountProperty, refreshListener);
            
            initCellEditors();
        }
        
        
        
        @Override
        public boolean isRowRemovable (int rowIndex)
        {
        	// The remove action is offered only while more than one row exists, which keeps at
        	// least one fee row in the table.
        	return getList().size() > 1;
        }
        
        
        
        @Override
        public void insertRow (int rowIndex, Object row)
        {
        	// Rejected so that every new row goes through addFeeElement2, which sets a proper day
        	// and currency precision.
        	throw new UnsupportedOperationException ("snh: invalid method-call, replaced by 'addFeeElement(int rowIndex)'");
        }
        
        
        
        @Override
        public void removeRows (List<Integer> rowIndices)
        {
		    List<DateAmountPercentElementContainer> feeElements = getList();
        	// A partial selection is removed normally; selecting every row instead keeps one row
        	// and resets it, preserving the at-least-one-row rule.
        	if (feeElements.size() != rowIndices.size())
        	{
        		super.removeRows (rowIndices);
        	}
        	else 
        	{
        		// if all fees shall be removed: replace last row with clean fee-row (do NOT remove all rows)!
        		if (feeElements.size() > 1)
        		{
        			// exclude the last row from removal
        			// (wird sofort hinterher wieder überschrieben)
        			rowIndices.remove (rowIndices.size() - 1);
        			
        			// With three rows and indices [0,1,2], the last index is dropped, rows 0 and 1
        			// are removed, and the former third row becomes row 0 to be cleared below.
        			super.removeRows (rowIndices);
        		}
				TransactionCurrencyTreeDataNode transactionCurrency = getDpSectionModel().get ("transactionCurrency");
                // The remaining row is reset to the credit start day with the transaction
                // currency's decimal digits, giving a blank fee.
                feeElements.get (0).clear (getCreditStartDay(), transactionCurrency.getDecimalDigits());
                
        		fireModelChanged();
        	}
        }
        
        
        
        @Override
        public Object getValue (int rowIndex, int columnIndex)
        {
            DateAmountPercentElementContainer feeElement = getList().get (rowIndex);
            
            switch (columnIndex)
            {
                case 0:
                    return feeElement.getDay();
                    
                case 1:
                    return feeElement.getAmount();
                    
                case 2:
                    // The percent is derived rather than stored: a fee of 500 on a credit amount
                    // of 20000 gives a ratio of 0.025, shown with four decimals; a missing or zero
                    // credit amount yields 0 instead of dividing by zero.
                    FormattedNumber initialAmount = getDpSectionModel().get (creditAmountProperty);
                    if (initialAmount == null || initialAmount.doubleValue() == 0d) { return new PercentageNumber (0d, 4, true); }
                    double percentRatio = feeElement.getAmount().doubleValue() / initialAmount.doubleValue();
                    return new PercentageNumber (percentRatio, 4, true);
                
                default:
                    throw new IllegalStateException ("snh: invalid column-index!");
            }
        }
        
        
        
        @Override
        public void setValue (int rowIndex, int columnIndex, Object value)
        {
            DateAmountPercentElementContainer feeElement = getList().get (rowIndex);
            
            boolean valueHasChanged;
            
            switch (columnIndex)
            {
                case 0:
                    // A day outside the range from the credit start day to the end month's last
                    // day is dropped without firing anything, so the cell keeps its old value.
                    Date day = (Date) value;
                    Date firstDay = getCreditStartDay();
                    Date lastDay = LisaTimeUtil.toDate (getCreditEndMonth().getLastDay());
                    
                    DateInterval validRange = DateInterval.valueOf (firstDay, lastDay);
                    if (validRange.contains (day))
                    {
                        valueHasChanged = feeElement.setDay (day);
                    }
                    else
                    {
                        return; // ignore setValue(...)-call silently!
                    }
                    break;
                    
                case 1:
                    FormattedNumber amount = (FormattedNumber) value;
                    // Clearing the amount cell stores the shared zero amount instead of null.
                    if (value == null) { amount = zeroAmount; }
                    valueHasChanged = feeElement.setAmount (amount);
                    break;
                    
                case 2:
                    PercentageNumber percentRatio = (PercentageNumber) value;
                    FormattedNumber initialAmount = getDpSectionModel().get (creditAmountProperty);
                    FormattedNumber feeAmount = zeroAmount;
                    if (value != null)
                    {
                        // Converts the percent back to an amount in the credit amount's decimals,
                        // e.g. a ratio of 0.025 on 20000 stores 500; a cleared cell stores zero.
                        feeAmount = new FormattedNumber (initialAmount.doubleValue() * percentRatio.doubleValue(), initialAmount.getDecimals(), true);
                    }
                    valueHasChanged = feeElement.setAmount (feeAmount);
                    break;
                
                default:
                    throw new IllegalArgumentException ("snh: invalid column-index!");
            }
            
            // Firing only when the setter reports a real change avoids setting the section's
            // changed flag on edits that leave the value as it was.
            if (valueHasChanged)
            {
                fireModelChanged();
            }
        }
        
        
        
        @Override
        public LNCellFormat getCellFormat (int rowIndex, int columnIndex)
        {
            switch (columnIndex)
            {
                case 0:
                    return dayFormat;
                
                case 1:
                    return amountFormat;
                    
                case 2:
                    return percentFormat;
                    
                default:
                    throw new IllegalArgumentException ("snh: invalid column-index!");
            }
        }
        
        
        
        @Override
        public LNCellFormat getCellFormatForMasterColumnInEmptyRow()
        {
            // Editing the empty row is unsupported because fees are added only through
            // addFeeElement2.
            throw new UnsupportedOperationException ("snh: no empty-row-editing supported!");
        }
        
        
        
        @Override
        public LNTableCellType getCellType (int rowIndex, int columnIndex)
        {
            switch (columnIndex)
            {
                case 0:
                    return new LNTableCellType ("dayCell");
                    
                case 1:
                    return feeCellType;
                    
                case 2:
                    return new LNTableCellType ("percentCell");
                    
                default:
                    throw new IllegalArgumentException ("snh: invalid column-index!");
            }
        }


		@Override
		public @NotNull Data getColumnLabel (int column, int span)
		{
            switch (column)
            {
                case 0:
                    return UIText.DE ("Datum");
                    
                case 1:
                    return UIText.DE ("Gebühr");
                    
                case 2:
                    return UIText.DE ("in % des Kreditbetrags");
                    
                default:
                    throw new IllegalArgumentException ("snh: invalid column-index!");
            }
		}
        
        
        
        /**
         * Every table change flags the section as modified before the editor is notified, so edits
         * made through the table are always registered as unsaved changes.
         */
        @Override
        protected void fireModelChanged()
        {
            getDpSectionModel().propHasChanged().set (true);
            super.fireModelChanged();
        }
        
        
        
        /**
         * Inserts a default fee directly after the selected row, copying that row's day; with no
         * selection (index -1) the new row goes to index 0 with the credit start day, e.g.
         * selected row 2 puts the new element at index 3.
         */
        void addFeeElement2 (int selectedRow)
        {
            List<DateAmountPercentElementContainer> feeElements = getList();
            Date startDay;
            if (selectedRow >= 0)
            {
                // take day from selection as startDay for the new element
                startDay = feeElements.get (selectedRow).getDay();
            }
            else 
            {
                // take default startDay as it is defined currently
                startDay = getCreditStartDay();
            }
            TransactionCurrencyTreeDataNode transactionCurrency = getDpSectionModel().get ("transactionCurrency");
            feeElements.add (selectedRow + 1, DateAmountPercentElementContainer.getDefaultContainer (startDay, transactionCurrency.getDecimalDigits()));
            fireModelChanged();
        }
        
        
        
        void initCellEditors()
        {
            refreshDayEditor();
            
            PercentageNumber defaultPercentRatio = new PercentageNumber (0d, 4, true);
            // The percent editor accepts ratios from 0 to 1, so a fee typed as a percent can be at
            // most the full credit amount.
            PercentageNumberField percentRatioField = new PercentageNumberField (defaultPercentRatio, 0d, 1d);
            percentFormat.setCellEditor (percentRatioField);
            
            FormattedNumberField amountField = new FormattedNumberField();
            // Amounts have a lower bound of zero and no upper bound, unlike the percent column.
            amountField.setMinValue (0d);
            amountFormat.setCellEditor (amountField);
        }
        
        
        
        /**
         * Replaces the day editor with one built from the current start day and end-month last
         * day; because it goes through fireModelChanged, each call, including the one from the
         * constructor, sets the section's changed flag.
         */
        void refreshDayEditor()
        {
            Date firstDay = getCreditStartDay();
            Date lastDay = LisaTimeUtil.toDate (getCreditEndMonth().getLastDay());
            DayField dayEditor = new DayField (firstDay, firstDay, lastDay);
            dayFormat.setCellEditor (dayEditor);
            fireModelChanged();
        }
    }
    
    
}
