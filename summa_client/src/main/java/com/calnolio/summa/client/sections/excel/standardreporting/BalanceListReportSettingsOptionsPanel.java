/*
 * Builds the "Optionen" form of a balance list report with time level, period range, valuation
 * level and two account check boxes; each widget writes its value into the shared container when
 * it changes. The expected order is to construct, call initGUI to wire listeners and lay out, and
 * then initFromConfig to seed widgets and container from the view config. registerListeners and
 * deregisterListeners activate or deactivate the valuation field and period chooser. Switching the
 * time level resets the chooser's allowed range and keeps only the part of the earlier selection
 * that still fits.
 */
package com.calnolio.summa.client.sections.excel.standardreporting;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.selection.DefaultSelectionModel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.periodrangechooser.DefaultPeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooser;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserConfig;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModelState;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionField;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionFieldConfig;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.excel.standardreporting.BalanceListReportContainer;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.event.ItemEvent;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public final class BalanceListReportSettingsOptionsPanel
{
    private final FormPanel panel;

    private final DefaultLNComboBoxModel timeLevelModel = new DefaultLNComboBoxModel();
    private final ListSelectionField timeLevelField = new ListSelectionField( this.timeLevelModel );

    private final DefaultPeriodRangeChooserModel periodRangeModel = new DefaultPeriodRangeChooserModel( DimensionAccess.getInstance().getPeriodModel() );

    private final PeriodRangeChooser periodRangeChooser = new PeriodRangeChooser( DimensionAccess.getInstance().getPeriodModel(), this.periodRangeModel,
                                                                                 PeriodRangeChooserConfig.CONFIG_RIGHT_BUTTON_TYPE_TOTAL );

    private final DefaultSelectionModel valuationSelectionModel = new DefaultSelectionModel();
    private final ValuationLevelSelectionField valuationField = new ValuationLevelSelectionField();

    private final LNCheckBox separateAccountsBox = new LNCheckBox( UIText.DE( "Haupt- und Nebenbuchkonten getrennt" ) );
    private final LNCheckBox bookedAccountsOnlyBox = new LNCheckBox( UIText.DE( "nur Konten mit Werten" ) );

    /**
     * Last range reported by the chooser, kept so a time-level switch can keep its overlap; it
     * stays null until the chooser first reports.
     */
    private MonthRange selectedMonthRange;
    private final BalanceListReportContainer container;


    BalanceListReportSettingsOptionsPanel( BalanceListReportContainer container )
    {
        this.panel = new FormPanel( UIText.DE( "Optionen" ), true );
        this.container = container;
    }


    public void initGUI()
    {
        this.valuationSelectionModel.addSelectionModelListener( event -> BalanceListReportSettingsOptionsPanel.this.container.setValuationLevel( (IdentifiableView)event.getNewValue() ) );

        // The chooser is re-ranged before the container gets the new time level. The chooser's own
        // listener then updates the report period if its state changes.
        this.timeLevelModel.getPropertyChangeFacade()
                           .addPropertyChangeListener( "selectionChanged", evt -> {
                               applyTimeLevelPeriod( (IdentifiableView)evt.getNewValue() );
                               BalanceListReportSettingsOptionsPanel.this.container.setTimeLevel( (IdentifiableView)evt.getNewValue() );
                           } );

        this.periodRangeChooser.getPeriodRangeChooserModel()
                               .getPropertyChangeFacade()
                               .addPropertyChangeListener( event -> {
                                   PeriodRangeChooserModelState periodRangeChooserModelState = (PeriodRangeChooserModelState)event.getNewValue();
                                   BalanceListReportSettingsOptionsPanel.this.selectedMonthRange = periodRangeChooserModelState.getSelectedMonthRange();
                                   // The container gets the range converted through the chooser's
                                   // periodicity rather than the raw month range.
                                   BalanceListReportSettingsOptionsPanel.this.container.setReportPeriod( periodRangeChooserModelState.getPeriodicity().convertPeriod( selectedMonthRange ) );
                               } );

        this.separateAccountsBox.addItemListener( e -> container.setSeparateAccountList( e.getStateChange() == ItemEvent.SELECTED ) );
        // Both listeners end up with the same value: one reads the event's state change, the other
        // reads the box directly.
        this.bookedAccountsOnlyBox.addItemListener( e -> container.setBookedAccountsOnly( bookedAccountsOnlyBox.isSelected() ) );

        this.panel.add( 0, 0, LNLabel.createCaption( UIText.DE( "Datenebene:" ) ) );
        this.panel.add( 1, 0, this.timeLevelField, FormPanel.HORIZONTAL_FILL );
        this.panel.add( 0, 1, LNLabel.createCaption( UIText.DE( "Zeitraum:" ) ) );
        this.panel.add( 1, 1, this.periodRangeChooser, FormPanel.HORIZONTAL_FILL );
        this.panel.add( 0, 2, LNLabel.createCaption( UIText.DE( "Bewertungsebene:" ) ) );
        this.panel.add( 1, 2, this.valuationField, FormPanel.HORIZONTAL_FILL );
        this.panel.add( 0, 3, 3, 1, this.separateAccountsBox, FormPanel.HORIZONTAL_FILL );

        // Without this permission the box is never shown; instead, initFromConfig forces
        // booked-accounts-only to true.
        if( com.calnolio.permission.SecurityManager.current().hasPermission( SummaPermissions.AccountPermissions.VIEW_NOT_BOOKED_ACCOUNTS ) )
        {
            this.panel.add( 0, 4, 3, 1, this.bookedAccountsOnlyBox, FormPanel.HORIZONTAL_FILL );
        }

        this.panel.addColToFillIfSpaceAvailable( 1 );
    }


    public void registerListeners()
    {
        this.valuationField.activate();
        this.periodRangeChooser.activate();
    }


    public void deregisterListeners()
    {
        this.valuationField.deactivate();
        this.periodRangeChooser.deactivate();
    }

    void initFromConfig( ClarkAppFrameViewConfig appFrameViewConfig )
    {
        // Separate listing of main and sub-ledger accounts is the default for every new
        // configuration.
        container.setSeparateAccountList( true );

        if( !com.calnolio.permission.SecurityManager.current().hasPermission( SummaPermissions.AccountPermissions.VIEW_NOT_BOOKED_ACCOUNTS ) )
        {
            container.setBookedAccountsOnly( true );
        }

        IdentifiableView timeLevelTDN = appFrameViewConfig.getFirstEnabledTimeLevel();

        // The selection field must be initialised with its model before setValuationLevel below.
        this.valuationField.initSelectionField( ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_AND_GROUPS, this.valuationSelectionModel );

        this.timeLevelModel.setItemList( DimensionAccess.getInstance()
                                                        .getTimeLevelDataModel()
                                                        .getAllTimeLevelTDNList() );

        this.valuationField.setValuationLevel( appFrameViewConfig.getFirstEnabledValuationLevel() );
        this.timeLevelModel.setSelectedItem( timeLevelTDN );

        // Called directly so the chooser's range matches the initial time level, whether or not
        // the selection above fires a change event.
        applyTimeLevelPeriod( timeLevelTDN );

        // The boxes show the container values set above, not earlier widget state.
        this.separateAccountsBox.setSelected( container.isSeparateAccountList() );
        this.bookedAccountsOnlyBox.setSelected( container.isBookedAccountsOnly() );

        // Copies each widget's current value into the container explicitly, so the container is
        // complete even if no listener fired during setup.
        this.container.setValuationLevel( this.valuationField.getSelectedValuationLevel() );
        this.container.setTimeLevel( (IdentifiableView)this.timeLevelModel.getSelectedItem() );
        this.container.setReportPeriod( this.periodRangeChooser.getPeriodRangeChooserModel().getSelectedMonthRange() );
        this.container.setBookedAccountsOnly( this.bookedAccountsOnlyBox.isSelected() );
    }


    @NotNull
    FormPanel getPanel()
    {
        return panel;
    }


    private void applyTimeLevelPeriod( IdentifiableView timeLevelTDN )
    {
        // The cast requires every time level passed here to be a TimeLevelTreeDataNode.
        MonthRange monthRange = ( (TimeLevelTreeDataNode)timeLevelTDN ).getTimeLevelMonthRange();
        PeriodRangeChooserModelState periodRangeChooserState = new PeriodRangeChooserModelState( monthRange,
                                                                                                 ( selectedMonthRange != null ) ? monthRange.getInterSection( selectedMonthRange ) : null,
                                                                                                 Month.periodicity );
        periodRangeChooser.getPeriodRangeChooserModel()
                          .setPeriodRangeChooserState( periodRangeChooserState );
    }
}
