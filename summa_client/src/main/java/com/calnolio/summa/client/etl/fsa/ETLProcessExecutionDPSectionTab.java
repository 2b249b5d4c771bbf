/*
 * Edits one ExecutionParameter held in the section model under the key "executionparamters": three
 * list editors for level and company values, a fiscal-year selection, a period range and an
 * opening-balance checkbox. initDPSection builds the list models and a first year list, activate
 * subscribes to time-level data and to that model key and then copies the parameter into the
 * widgets, and deactivate undoes both subscriptions. User edits are written straight into the
 * shared ExecutionParameter, after which the tab fires a property change under the same key. The
 * tab's own parameter listener reloads the widgets only when the model then holds a parameter that
 * Util.equals does not match. The updating flag keeps the period listener from writing back values
 * while loading.
 */
package com.calnolio.summa.client.etl.fsa;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.NaturalFormattedNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.LNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.AbstractNumberField;
import com.calnolio.lisa.widgets.field.NaturalFormattedNumberField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractNotifyPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.etl.fsa.ExecutionParameter;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseLNCellFormatFactory;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.time.point.Date;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Tab in a DPSection for displaying and editing a list of ETL process parameters.
 */
public class ETLProcessExecutionDPSectionTab extends DPSectionTab {

	private final LNLabel dataLevelLabel = LNLabel.createCaption(  (Data)UIText.DE( "Datenebenen:" ) );
	private final ListEditor dataLevelEditor = new ListEditor();

	private final LNLabel valuationLevelLabel = LNLabel.createCaption( (Data)UIText.DE( "Bewertungsebenen:" ) );
	private final ListEditor valuationLevelEditor = new ListEditor();

	private final LNLabel companyLabel = LNLabel.createCaption( (Data)UIText.DE( "Buchungskreise:" ) );
	private final ListEditor companyEditor = new ListEditor();

	private final LNLabel fiscalYearLabel = LNLabel.createCaption( (Data)UIText.DE( "Wirtschaftsjahr:" ) );
	private final ListSelectionField fiscalYearSelection = new ListSelectionField();

	private final LNLabel periodLabel = LNLabel.createCaption( (Data)UIText.DE( "Buchungsperioden:" ) );
	/**
	 * Both period fields accept 1 to 366 and start at 1; periodChangeListener keeps from no
	 * greater than to.
	 */
	private final NaturalFormattedNumberField periodFromField = new NaturalFormattedNumberField(
			new NaturalFormattedNumber( 1, true ), 1, 366 );
	private final NaturalFormattedNumberField periodToField = new NaturalFormattedNumberField(
			new NaturalFormattedNumber( 1, true ), 1, 366 );

	private final LNCheckBox refreshOpeningBalanceBox =
			new LNCheckBox( (Data)UIText.DE( "Eröffnungsbilanzwerte aktualisieren" ) );

	/**
	 * Rebuilds the fiscal-year list when the time-level data model changes; it is registered only
	 * between activate and deactivate.
	 */
	private final DataModelChangeListener timeLevelListener = new DataModelChangeListener(); 
	
	/**
	 * Created in initDPSection and null before it; all three read through the current
	 * executionParameter rather than holding a list of their own.
	 */
	private ParameterValueListEditorModel dataLevelModel;
	private ParameterValueListEditorModel valuationLevelModel;
	private ParameterValueListEditorModel companyModel;

	private DPSectionModel sectionModel;
	/**
	 * Set in initDPSection, re-read in activate and replaced in onParameterChanged; while it is
	 * null, every widget listener and list edit is ignored.
	 */
	private ExecutionParameter executionParameter;

	/**
	 * True only inside loadParameterValues, so values pushed into the period fields are not
	 * treated as user edits.
	 */
	private boolean updating = false;

	private PropertyChangeListener periodChangeListener = new PropertyChangeListener() {

		@Override
		public void propertyChange( PropertyChangeEvent evt ) {
			if( updating || executionParameter == null ) {
				return;
			}
			if( evt.getSource() == periodFromField || evt.getSource() == periodToField ) {
				int newPeriodFrom = ((Number)periodFromField.getValue() ).intValue();
				int newPeriodTo = ((Number)periodToField.getValue() ).intValue();
				// Skips events whose values already match the parameter, which also absorbs the
				// events caused by the setFormattedNumber calls below.
				if( executionParameter.getPeriodFrom() != newPeriodFrom ||
						executionParameter.getPeriodTo() != newPeriodTo ) {
					// The field just edited wins: with from 5 and to 3, editing from gives 5 to 5,
					// while editing to gives 3 to 3.
					if( newPeriodFrom > newPeriodTo ) {
						if( evt.getSource() == periodFromField ) {
							newPeriodTo = newPeriodFrom;
						}
						else {
							newPeriodFrom = newPeriodTo;
						}
					}
					periodFromField.setFormattedNumber( new NaturalFormattedNumber( newPeriodFrom, false ) );
					periodToField.setFormattedNumber( new NaturalFormattedNumber( newPeriodTo, false ) );
					executionParameter.setPeriodFrom( newPeriodFrom );
					executionParameter.setPeriodTo( newPeriodTo );
					// Refreshing opening balances is only kept when the range starts at period 1;
					// moving from to 2 or later clears both the parameter flag and the checkbox.
					if( newPeriodFrom > 1 ) {
						executionParameter.setRefreshOpeningBalance( false );
						refreshOpeningBalanceBox.setSelected( false );
					}
					sectionModel.firePropertyChange( "executionparamters" );
				}
			}
		}
	};

	private ItemListener refreshBoxListener = new ItemListener() {

		@Override
		public void itemStateChanged( ItemEvent e ) {
			// Acts only when the box differs from the parameter, so setSelected calls made after
			// the parameter was already updated (here and in loadParameterValues) do nothing.
			if( e.getSource() == refreshOpeningBalanceBox && executionParameter != null &&
			    executionParameter.isRefreshOpeningBalance() != refreshOpeningBalanceBox.isSelected() ) {
				// Toggling the box either way forces the range to start at 1 and leaves to
				// unchanged, e.g. 3 to 6 becomes 1 to 6. The parameter is set before the field, so
				// a period event raised by the field would already find matching values.
				if( executionParameter.getPeriodFrom() != 1 ) {
					executionParameter.setPeriodFrom( 1 );
					periodFromField.setFormattedNumber( new NaturalFormattedNumber( 1, false ) );
				}
				executionParameter.setRefreshOpeningBalance( refreshOpeningBalanceBox.isSelected() );
				sectionModel.firePropertyChange( "executionparamters" );
			}
		}
	};

	private PropertyChangeListener parameterChangeListener = evt -> onParameterChanged();

	/**
	 * Creates a new ETLProcessExecutionDPSectionTab.
	 */
	public ETLProcessExecutionDPSectionTab() {
		super( (Data)UIText.DE( "Parameter" ) );
	}

	@Override
	public void setUsable( boolean usable ) {
		super.setUsable( usable );
	}

	/**
	 * Must run before activate, which relies on sectionModel. The three list models share one key
	 * and differ only in the list kind. executionParameter is read first because
	 * populateFiscalYears uses it to choose the selected year.
	 */
	protected void initDPSection( DPSection dpSection ) {
		this.sectionModel = dpSection.getDPSectionModel();
		executionParameter = (ExecutionParameter)sectionModel.get( "executionparamters" );

		dataLevelModel = new ParameterValueListEditorModel( sectionModel, "executionparamters",
				ParameterListKind.DATALEVEL );
		valuationLevelModel = new ParameterValueListEditorModel( sectionModel, "executionparamters",
				ParameterListKind.ADJUSTMENTLEVEL );
		companyModel = new ParameterValueListEditorModel( sectionModel, "executionparamters",
				ParameterListKind.LEGALENTITY );

		dataLevelEditor.setModel( dataLevelModel );
		valuationLevelEditor.setModel( valuationLevelModel );
		companyEditor.setModel( companyModel );

		populateFiscalYears();
	}

	/**
	 * The parameter is read again because it may have been replaced while the tab was inactive.
	 * The year list is rebuilt before loadParameterValues so that the parameter's year can be
	 * selected from the new model.
	 */
	protected void activate() {
		DataModelAccess.addDataModelListener( DimensionAccess.getInstance().getTimeLevelDataModel(), timeLevelListener );
		executionParameter = (ExecutionParameter)sectionModel.get( "executionparamters" );

		sectionModel.getPropertyChangeFacade().addPropertyChangeListener( "executionparamters",
				parameterChangeListener );
		
		populateFiscalYears();
		fiscalYearSelection.activate();
		loadParameterValues();
	}

	protected void deactivate() {
		DataModelAccess.removeDataModelListener( DimensionAccess.getInstance().getTimeLevelDataModel(), timeLevelListener );
		
		sectionModel.getPropertyChangeFacade().removePropertyChangeListener( "executionparamters",
				parameterChangeListener );
		
		fiscalYearSelection.deactivate();
	}

	/**
	 * One FiscalYearListener handles action, item and property events; applyFiscalYear compares
	 * before writing, so several events for one selection cause at most one change. Grid rows 0 to
	 * 2 put editors in columns 1 to 4, and row 4 holds from, the "bis" text and to in columns 1 to
	 * 3.
	 */
	protected void initUI() {
		FormLayout tabLayout = getContentPanelLayout();

		// Fiscal year listener
		FiscalYearListener fiscalYearListener = new FiscalYearListener();
		fiscalYearSelection.addActionListener( fiscalYearListener );
		fiscalYearSelection.addItemListener( fiscalYearListener );
		fiscalYearSelection.addPropertyChangeListener( fiscalYearListener );
				
		// Number fields
		periodFromField.setMinimumSize( AbstractNumberField.WIDTH_SMALL_NUMBER_FIELD.getPixels(), 0 );
		periodToField.setMinimumSize( AbstractNumberField.WIDTH_SMALL_NUMBER_FIELD.getPixels(), 0 );
		periodFromField.addPropertyChangeListener( periodChangeListener );
		periodToField.addPropertyChangeListener( periodChangeListener );

		refreshOpeningBalanceBox.addItemListener( refreshBoxListener );
		
		// Panel
		InnerFormPanel mainPanel = new InnerFormPanel();
		// Lowers only the minimum width to 50 and keeps the panel's own minimum height.
		mainPanel.setMinimumSize( new Dimension( 50, mainPanel.getMinimumSize().height ) );
		InnerFormPanel parameterPanel = new InnerFormPanel();
		FormLayout parameterPanelLayout = FormLayout.createEmbeddedDefault( parameterPanel );
		parameterPanelLayout.add( 0, 0, dataLevelLabel, FormPanel.LABEL_WEST );
		parameterPanelLayout.add( 1, 0, 4, 1, dataLevelEditor, FormPanel.HORIZONTAL_FILL );
		parameterPanelLayout.add( 0, 1, valuationLevelLabel, FormPanel.LABEL_WEST );
		parameterPanelLayout.add( 1, 1, 4, 1, valuationLevelEditor, FormPanel.HORIZONTAL_FILL );
		parameterPanelLayout.add( 0, 2, companyLabel, FormPanel.LABEL_WEST );
		parameterPanelLayout.add( 1, 2, 4, 1, companyEditor, FormPanel.HORIZONTAL_FILL );
		parameterPanelLayout.add( 0, 3, fiscalYearLabel, FormPanel.LABEL_WEST );
		parameterPanelLayout.add( 1, 3, 2, 1, fiscalYearSelection );
		parameterPanelLayout.add( 0, 4, periodLabel, FormPanel.LABEL_WEST );
		parameterPanelLayout.add( 1, 4, periodFromField );
		parameterPanelLayout.add( 2, 4, LNLabel.createText( (Data)UIText.DE( "bis" ) ), FormPanel.LABEL_WEST );
		parameterPanelLayout.add( 3, 4, periodToField );
		parameterPanelLayout.add( 1, 5, 3, 1, refreshOpeningBalanceBox );
		// The parameter grid sits in a scroll pane that fills the tab in both directions.
		LNScrollPane scrollPane = LNScrollPane.createForInnerFormPanel( parameterPanel );
		tabLayout.add( 0, 0, scrollPane, FormPanel.BOTH_FILL );
		tabLayout.addRowToFillIfSpaceAvailable( scrollPane );
		tabLayout.addColumnToFillIfSpaceAvailable( scrollPane );
	}

	/*-------------------------------------------------------------------------------------------------------------------*
	 * Private methods                                                                                                   *
	 *-------------------------------------------------------------------------------------------------------------------*/

	/**
	 * Loads all the parameter values from the current execution parameter into the UI elements.
	 */
	private void loadParameterValues() {
		// A null parameter leaves the widgets as they are.
		if( executionParameter != null ) {
			updating = true;
			// Makes each list editor re-read its rows through getList from the current parameter.
			dataLevelModel.fireModelChanged();
			valuationLevelModel.fireModelChanged();
			companyModel.fireModelChanged();
			// The fiscal-year listener does not check updating; it stays quiet because the
			// selected year then equals the parameter's year.
			fiscalYearSelection.setSelectedItem( executionParameter.getFiscalYear() );
			periodFromField.setValue( new NaturalFormattedNumber( executionParameter.getPeriodFrom(), false ) );
			periodToField.setValue( new NaturalFormattedNumber( executionParameter.getPeriodTo(), false ) );
			refreshOpeningBalanceBox.setSelected( executionParameter.isRefreshOpeningBalance() );		
			updating = false;
		}
	}

	/**
	 * Joins the actual time-level month range with each time level's range, turns the result into
	 * calendar years and lists each year's first-day year. For months spanning 2019 to 2021 the
	 * list is 2019, 2020, 2021.
	 */
	private void populateFiscalYears() {
		TimeLevelTreeDataNode timeLevel;
		
		MonthRange range = DimensionAccess.getInstance().getActualTimeLevelMonthRange();
		Iterator iterator = DimensionAccess.getInstance().getTimeLevelIterator( false );
		while( iterator.hasNext() ) {
			timeLevel = (TimeLevelTreeDataNode)iterator.next();
			range = range.join( timeLevel.getTimeLevelMonthRange() );
		}

		Period[] periods = range.toYearRange( DeviantYear.calendarYear ).getPeriods();
		
		Integer[] years = new Integer[periods.length];
		for( int i = 0; i < periods.length; i++ ) {
			years[i] = periods[i].getFirstDay().getYear();
		}
		
		LNComboBoxModel yearSelectionModel = new DefaultLNComboBoxModel( years );

		// -1 stands for no parameter, so a parameter whose fiscal year is -1 is treated the same
		// way.
		int executionParameterYear = executionParameter == null? -1 : executionParameter.getFiscalYear();
		
		// With the years 2019 to 2021: no parameter selects today's year, 2020 stays 2020, and
		// 2021 or 2023 select 2021. Only the upper end is capped.
		if( executionParameterYear == -1 ) {
			yearSelectionModel.setSelectedItem( Date.today().getYear() );
		}
		else if( executionParameterYear < years[years.length - 1] ) {
			yearSelectionModel.setSelectedItem( executionParameterYear );
		}
		else {
			yearSelectionModel.setSelectedItem( years[years.length - 1] );
		}
		
		// The model is replaced on every call, so the previous selection is not carried over.
		fiscalYearSelection.setModel( yearSelectionModel );
	}

	/**
	 * Runs for every change under the key, including those this tab fires itself; a reload happens
	 * only when Util.equals sees a different parameter.
	 */
	private void onParameterChanged() {
		ExecutionParameter modelParameter = (ExecutionParameter)sectionModel.get( "executionparamters" );
		if( !Util.equals( executionParameter, modelParameter ) ) {
			executionParameter = modelParameter;
			loadParameterValues();
		}
	}
	
	/*-------------------------------------------------------------------------------------------------------------------*
	 * Private classes                                                                                                   *
	 *-------------------------------------------------------------------------------------------------------------------*/

	private class DataModelChangeListener implements DataModelListener {

		@Override
		public void dataModelChanged( DataModelEvent evt ) {
			populateFiscalYears();
		}
	}
	
	/**
	 * All three event kinds funnel into applyFiscalYear, which filters by source.
	 */
	private class FiscalYearListener implements ActionListener, PropertyChangeListener, ItemListener {

		@Override
		public void actionPerformed( ActionEvent e ) {
			if( e.getSource() == fiscalYearSelection ) {
				applyFiscalYear();
			}
		}

		@Override
		public void propertyChange( PropertyChangeEvent evt ) {
			if( evt.getSource() == fiscalYearSelection ) {
				applyFiscalYear();
			}
		}

		@Override
		public void itemStateChanged( ItemEvent e ) {
			if( e.getSource() == fiscalYearSelection ) {
				applyFiscalYear();
			}
		}

		/**
		 * The selected item is unboxed to int. The write and the notification happen only when the
		 * year actually differs.
		 */
		private void applyFiscalYear() {
			if( executionParameter != null &&
				executionParameter.getFiscalYear() != (int)fiscalYearSelection.getSelectedItem() ) {
				executionParameter.setFiscalYear( (int)fiscalYearSelection.getSelectedItem() );
				sectionModel.firePropertyChange( "executionparamters" );
			}
		}
	}	

	/**
	 * Presents one value list of the current parameter, chosen by listKind, as a single string
	 * column. getList is evaluated on each call, so the editor follows a replaced parameter, and
	 * edits change that list in place.
	 */
	private class ParameterValueListEditorModel extends AbstractNotifyPanelModelListEditorModel
			<ExecutionParameter.ValueAndCommentContainer> {

		private ParameterListKind listKind;

		private ParameterValueListEditorModel( PanelModel panelModel, String panelModelKey,
				ParameterListKind listKind ) {
			super( panelModel, LNTableCellType.STRING_CELL_TYPE, panelModelKey );

			this.listKind = listKind;
		}

		protected List<ExecutionParameter.ValueAndCommentContainer> getList() {
			// Without a parameter the editor shows no rows; insertRow checks for the parameter
			// too, so the empty list is never written to.
			if( executionParameter != null ) {
				return listKind.getValueList( executionParameter );
			}
			else {
				return Collections.emptyList();
			}
		}

		/**
		 * Rejects a value already present in the list, compared with Util.equals against the
		 * object as given, before the trimming that insertRow applies.
		 */
		@Override
		public boolean isMasterColumnValueInsertable( Object obj ) {
			for( ExecutionParameter.ValueAndCommentContainer value : getList() ) {
				if( Util.equals( value.getValue(), obj ) ) {
					return false;
				}
			}
			return super.isMasterColumnValueInsertable( obj );
		}

		/**
		 * Trims the input and ignores null or blank text. New entries hold only a value, without a
		 * comment.
		 */
		public void insertRow( int i, Object obj ) {
			if( obj != null && executionParameter != null ) {
				obj = ( (String)obj ).trim();
				if( ( (String)obj ).length() == 0 ) {
					return;
				}
				getList().add( i, new ExecutionParameter.ValueAndCommentContainer( (String)obj ) );
				fireModelChanged();
			}
		}

		@Override
		public Object getValue( int i, int j ) {
			return getList().get( i ).getValue();
		}

		@Override
		public void setValue( int i, int j, Object value ) {
			if( value != null ) {
				value = ( (String)value ).trim();
				if( ( (String)value ).length() == 0 ) {
					return;
				}
				getList().get( i ).setValue( (String)value );
				fireModelChanged();
			}
		}

		public LNCellFormat getCellFormat( int row, int column ) {
			// A clone is returned on each call so callers never alter the shared format.
			return FinancialWarehouseLNCellFormatFactory.FORMAT_STRING_LEFT.cloneFormat();
		}

		public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
			return FinancialWarehouseLNCellFormatFactory.FORMAT_STRING_LEFT.cloneFormat();
		}

		@NotNull
		@Override
		public Data getColumnLabel( final int row, final int col ) {
			return (Data)UIText.DE( "Wert" );
		}
	}

	/**
	 * Maps each kind to its getter on ExecutionParameter: ADJUSTMENTLEVEL backs the
	 * valuation-level editor and LEGALENTITY the company editor.
	 */
	private static enum ParameterListKind {

		DATALEVEL {

			@Override
			List<ExecutionParameter.ValueAndCommentContainer> getValueList( ExecutionParameter executionParameter ) {
				return executionParameter.getDataLevelList();
			}
		},
		ADJUSTMENTLEVEL {

			@Override
			List<ExecutionParameter.ValueAndCommentContainer> getValueList( ExecutionParameter executionParameter ) {
				return executionParameter.getAdjustmentLevelList();
			}
		},
		LEGALENTITY {

			@Override
			List<ExecutionParameter.ValueAndCommentContainer> getValueList( ExecutionParameter executionParameter ) {
				return executionParameter.getCompanyList();
			}
		};

		abstract List<ExecutionParameter.ValueAndCommentContainer> getValueList( ExecutionParameter executionParameter );
	}	
}
