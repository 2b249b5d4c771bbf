/*
 * Drives the detail panel for an account consolidation business event. It keeps a month-only
 * period range chooser and two radio buttons in step with the section model, and switches the
 * general panel's info-table config by whether the accounting area has profit centers. Model
 * property changes are routed through settingsChangeListener to the values tab and to
 * ConsolidationValueCalculator, which clears or moves tooltips and redistributes difference
 * values. initDPSection must run before activate, because it creates panelState, the calculator,
 * infoTableConfig and the radio button models. activate and deactivate add and remove the
 * listeners, and the active flag is true only between them.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.accountConsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.excel.export.ExcelExportObject;
import com.calnolio.lisa.excel.export.ExcelExportObjectHandler;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodModel;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.periodrangechooser.DefaultPeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooser;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserConfig;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModelState;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.sections.AbstractBEDPSection;
import com.calnolio.summa.client.sections.BEInfoTableConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationValueAggregationHelper;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.accountconsolidation.AccountConsolidationBEDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

import org.jetbrains.annotations.Nullable;

public class AccountConsolidationBEDPSection extends AbstractBEDPSection implements ExcelExportObjectHandler {
	
	/**
	 * Used for accounting areas without profit centers. It passes null as the consolidatable
	 * selection type, where infoTableConfig uses UNIT_AND_NULL and adds a profit center handler.
	 */
	private static final BEInfoTableConfig defaultInfoTableConfig = 
	        new BEInfoTableConfig(null,
	                BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_WRITE, 
	                BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_AND_GROUPS);
    
	/**
	 * Null until initDPSection runs. The calculator built from it is shared with the package
	 * through the package-private getters.
	 */
	private AccountConsolidationContext panelState;
	private ConsolidationValueCalculator consolidationController;
	
	private final LNLabel periodLabel = LNLabel.createCaption(UIText.DE("Zeitraum:"));
	/**
	 * Chooser model built on the unrestricted period model. The chooser itself displays through
	 * MonthOnlyPeriodModel, so only monthly periodicity is offered, and updatePeriodRangeChooser
	 * pushes state into this same instance.
	 */
	private final PeriodRangeChooserModel periodRangeChooserModel = new DefaultPeriodRangeChooserModel(DimensionAccess.getInstance().getPeriodModel());
    private final PeriodRangeChooser periodRangeChooser = new PeriodRangeChooser(
            new MonthOnlyPeriodModel(DimensionAccess.getInstance().getPeriodModel()), 
            periodRangeChooserModel, 
            PeriodRangeChooserConfig.CONFIG_RIGHT_BUTTON_TYPE_TOTAL);
    private final LNRadioButton everyMonthRadioButton = new LNRadioButton(UIText.DE("Konsolidierung f\u00fcr jeden Monat des Zeitraums durchf\u00fchren"));
    private final LNRadioButton wholeRangeRadioButton = new LNRadioButton(UIText.DE("Konsolidierung f\u00fcr den gesamten Zeitraum im letzten Monat durchf\u00fchren"));

    /**
     * Assigned as a side effect of createDPSectionTabManager. The Excel export and every
     * refreshForKey call in the listeners go through it.
     */
    private AccountConsolidationValuesTab excelPresenter;
    
    private BEInfoTableConfig infoTableConfig;
    
    /**
     * Gates redistributeDiffValues, so a change of periods while the section is inactive does not
     * move values.
     */
    private boolean active;
    
	public AccountConsolidationBEDPSection() {
		initUI();
	}

	@Override
	public void initDPSection() {
		panelState = new AccountConsolidationContext(model);
		// The calculator works on the context just built from the model, so both exist before the
		// superclass initialization continues.
		consolidationController = new ConsolidationValueCalculator(panelState);
		super.initDPSection();

		// define which consolidatables are booked
        infoTableConfig = new BEInfoTableConfig(
                BEInfoTableConfig.ConsolidatableSelectionType.UNIT_AND_NULL, 
                BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_WRITE, 
                BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_AND_GROUPS, 
                new BEInfoTableConfig.DefaultProfitCenterValueHandler() {
                    @Override
                    public ConsolidatableElementTreeDataNode getReplacementProfitCenterForNull() {
                    	AccountingAreaTreeDataNode accountingArea = (AccountingAreaTreeDataNode) model.get("financialArea");
                        return DimensionAccess.getInstance().getAccountingAreaDataModel().
                                getConsolidatable(accountingArea.getDefaultProfitCenterOID());
                    }});

		// Starts with the profit-center-aware config. updateGeneralPanelConfig swaps in
		// defaultInfoTableConfig when the area has no profit centers.
		getGeneralPanel().initValues(model, infoTableConfig);
		
		// initialize property change listening
		model.getPropertyChangeFacade().addPropertyChangeListener(
		        "financialArea", settingsChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener(
		        "timeLevel", settingsChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener(
		        "periods", settingsChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener(
		        "container", settingsChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener(
		        "baseValuationLevel", settingsChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener(
		        "valuationLevel", settingsChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener(
		        "consolidateEveryMonth", settingsChangeListener);
		
		// connect RadioButtons with "consolidateEveryMonth" and initialize them
        ButtonGroup group = new ButtonGroup();
        // Both radio models write the same "consolidateEveryMonth" property, one with TRUE and one
        // with FALSE, and the shared ButtonGroup keeps at most one button selected.
        PanelRadioButtonModel consolidateEveryMonthModel = new PanelRadioButtonModel(
                model, "consolidateEveryMonth", Boolean.TRUE);
        group.add(everyMonthRadioButton);
        consolidateEveryMonthModel.setGroup(group);
        everyMonthRadioButton.setModel(consolidateEveryMonthModel);

        // The variable is reused. The TRUE model stays attached to everyMonthRadioButton.
        consolidateEveryMonthModel = new PanelRadioButtonModel(
                model, "consolidateEveryMonth", Boolean.FALSE);
        group.add(wholeRangeRadioButton);
        consolidateEveryMonthModel.setGroup(group);
        wholeRangeRadioButton.setModel(consolidateEveryMonthModel);
	}
	
    @Override
    public void activate() {
    	super.activate();
    	
    	// The calculator and chooser are started first. The panel, radio buttons and chooser are
    	// then filled from the current model before the chooser listener is registered.
    	consolidationController.startListening();
    	
    	periodRangeChooser.activate();

        // Registers DataModelChangeListener for reacting on new/changed accounting areas.
    	DataModelAccess.addDataModelListener(DimensionAccess.getInstance().getAccountingAreaDataModel(),
                dataModelListener);

        updateGeneralPanelConfig();
        updateRadioButtonVisibility();
        updatePeriodRangeChooser();
        // Registered only after updatePeriodRangeChooser has loaded the chooser from the model.
        periodRangeChooser.getPeriodRangeChooserModel().getPropertyChangeFacade().addPropertyChangeListener(
                "periodRangeChooserModelStateChanged", periodRangeListener);

        active = true;
    }
    
	@Override
	public void deactivate() {
       	// Cleared first, so no redistribution runs while the listeners are being removed. Teardown
       	// roughly reverses the order used in activate.
       	active = false;
       	periodRangeChooser.getPeriodRangeChooserModel().getPropertyChangeFacade().removePropertyChangeListener(
                "periodRangeChooserModelStateChanged", periodRangeListener);
       	super.deactivate();

        DataModelAccess.removeDataModelListener(DimensionAccess.getInstance().getAccountingAreaDataModel(),
                dataModelListener);
        periodRangeChooser.deactivate();
        consolidationController.stopListening();
	}

    @Override
    public Data getTitle() {
        // Assumes the container's type description is a Data instance.
        return (Data) getContainer().getTypeDescription();
    }

    @Nullable
    public HelpID getHelpID() {
    	// Liabilities consolidation gets its own help page; every other main type shares the
    	// second one.
    	if (getContainer().getConsolidationMainType() == ConsolidationMainType.LIABILITIES_CONSOLIDATION) {
    		return HelpID.create("AccountConsolidationBEDPSection_Schuko");
    	} else {
    		return HelpID.create("AccountConsolidationBEDPSection_A_E");
    	}
    }
    
    public Class getDPSectionModelClass() {
    	return AccountConsolidationBEDPSectionModel.class;
    }
    
	@Override
	public ExcelExportObject getExcelExportObject() {
		return excelPresenter.getExcelExportObject();
	}
    
	ConsolidationValueCalculator getConsolidationController() {
		return consolidationController;
	}
	
	AccountConsolidationContext getPanelState() {
		return panelState;
	}

    @Override
    protected DPSectionTabManager createDPSectionTabManager() {
        // The assignment inside the argument list keeps a reference to the values tab for Excel
        // export and refreshes. The description tab is added as an extra tab.
        return new DPSectionTabManager(
                excelPresenter = new AccountConsolidationValuesTab(),
                new DPSectionTab[] {new DescriptionDPSectionTab("descriptionMediaDocument", "name")}
        );
    }

    @Override
    protected void fillGeneralPanelNorthFormLayout(FormLayout northFormLayout) {
        // Puts the "Zeitraum:" label in column 0 and, in column 1, a stacked sub-panel holding the
        // chooser and both radio buttons, all in row 2.
        InnerFormPanel subPanel = new InnerFormPanel();
        VerticalFormFlowLayout subLayout = VerticalFormFlowLayout.createForRadioButtons(subPanel);
        subLayout.addRow(periodRangeChooser, VerticalFormFlowLayout.WEST);
		subLayout.addRow(everyMonthRadioButton, VerticalFormFlowLayout.WEST);
		subLayout.addRow(wholeRangeRadioButton, VerticalFormFlowLayout.WEST);
        northFormLayout.add(0, 2, periodLabel, FormLayout.LABEL_WEST);
        northFormLayout.add(1, 2, subPanel, FormLayout.WEST);
    }
    
	private boolean isProfitLossConsolidation() {
		return getContainer().getConsolidationMainType() == ConsolidationMainType.PROFIT_LOSS_CONSOLIDATION;
	}
	
	/**
	 * True only for profit and loss consolidation over two or more periods. For example, three
	 * months gives true, one month gives false, and any other main type always gives false.
	 */
	private boolean isRepeatedConsolidationAllowed() {
		return isProfitLossConsolidation() && getPeriods().length >1;
	}

	private IdentifiableView getTimeLevel() {
		return (IdentifiableView) model.get("timeLevel");
	}
	
	private IdentifiableView getValuationLevel() {
		return (IdentifiableView) model.get("valuationLevel");
	}

	private AccountConsolidationBEDataContainer getContainer() {
		return (AccountConsolidationBEDataContainer) model.get("container");
	}

	/**
     * Updates the configuration of the general panel depending on whether the selected accounting area
     * has profit centers.
     */
    private void updateGeneralPanelConfig() {
        // The cast assumes "financialArea" is an AccountingAreaTreeDataNode.
        AccountingAreaTreeDataNode accountingArea = (AccountingAreaTreeDataNode) model.get("financialArea");
        
        // Resolve the accounting area again from the data model, falling back to the selected node
        AccountingAreaTreeDataNode resolvedAccountingArea = DimensionAccess.getInstance().getAccountingAreaDataModel().
                getAccountingArea(accountingArea.getObjectID());
        // A null lookup result keeps the node from the model. This lets the config still be chosen
        // when the data model does not know the object ID.
        if (resolvedAccountingArea != null) {
            accountingArea = resolvedAccountingArea;
        }
        getGeneralPanel().setConfig(accountingArea.hasProfitCenters() ? infoTableConfig : defaultInfoTableConfig);
    }
    
    private void updatePeriodRangeChooser() {
        TimeLevelTreeDataNode selectedTimeLevelNode = (TimeLevelTreeDataNode) getTimeLevel();
        // With no time level selected, the chooser gets a null global range.
        MonthRange globalRange = selectedTimeLevelNode == null ? null : selectedTimeLevelNode.getTimeLevelMonthRange();
        // Collapses the model's current periods into one month range to preselect in the chooser.
        MonthRange selectedRange = LegalConsolidationValueAggregationHelper.createAggregatedMonthRange(getPeriods());
        PeriodRangeChooserConfig config =  PeriodRangeChooserConfig.createPeriodCountRestriction(-1, Month.periodicity, (byte)2);
        periodRangeChooser.setConfig(config);
        // The preselected range and periodicity are validated against the new config before the
        // state is built, so the chooser never receives a range the config rejects.
        PeriodRangeChooserModelState state = new PeriodRangeChooserModelState(globalRange, 
                config.validateMonthRange(selectedRange), 
                config.validatePeriodicity(Month.periodicity));
        periodRangeChooserModel.setPeriodRangeChooserState(state);
        
    }
    
    private void updateRadioButtonVisibility() {
    	// Both buttons are shown or hidden together, so the user never sees only one of the two
    	// choices.
    	boolean visible = isRepeatedConsolidationAllowed();
    	everyMonthRadioButton.setVisible(visible);
		wholeRangeRadioButton.setVisible(visible);
    }
    
    private boolean isConsolidateEveryMonth() {
		// Unboxes the property, so it must be non-null when this is read.
		return (Boolean) model.get("consolidateEveryMonth");
	}
	
	/**
	 * Delegates to the wrapped model except for activated periodicities. Those are always just the
	 * month periodicity, whatever the year.
	 */
	private static class MonthOnlyPeriodModel implements PeriodModel {
		PeriodModel wrapped;

		public MonthOnlyPeriodModel(PeriodModel wrapped) {
			this.wrapped = wrapped;
		}

		@Override
		public DeviantYear[] getDeviantYears() {
			return wrapped.getDeviantYears();
		}

		@Override
		public Periodicity[] getActivatedPeriodicities(DeviantYear year) {
			return new Periodicity[] { Month.periodicity };
		}

		@Override
		public PropertyChangeFacade getPropertyChangeFacade() {
			return wrapped.getPropertyChangeFacade();
		}

		@Override
		public String getDeviantYearMnemonic(DeviantYear deviantYear) {
			return wrapped.getDeviantYearMnemonic(deviantYear);
		}
	}
    
    /**
     * PropertyChangeListener for selection changes.
     */
    private PropertyChangeListener periodRangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            if ("periodRangeChooserModelStateChanged".equals(event.getPropertyName())) {
                // Reads the months the user just selected in the chooser.
                Month[] periods = periodRangeChooser.getPeriodRangeChooserModel().getSelectedMonthRange().toArray();
                // For profit and loss, one month forces false and more months keep the current
                // model value. For other types, the flag is true unless exactly one month is
                // selected, so three months give true and zero months also give true.
                boolean consolidateEveryMonth =
                	isProfitLossConsolidation() ?
                		periods.length == 1 ? false : isConsolidateEveryMonth() :
                		periods.length != 1;
                // Per-month consolidation clears tooltips for the new months. Otherwise, when both
                // the old and new selections are non-empty, tooltips move from the old aggregated
                // range to the new one.
                if (consolidateEveryMonth) {
                	consolidationController.clearTooltips(getContainer(), periods);
                } else if (getPeriods().length > 0 && periods.length > 0) {
                	consolidationController.moveTooltips(getContainer(), 
                			LegalConsolidationValueAggregationHelper.createAggregatedMonthRange(getPeriods()), 
                			LegalConsolidationValueAggregationHelper.createAggregatedMonthRange(periods));
                }
                 
                // The flag is stored before the periods, so listeners that react to the periods
                // find it already updated.
                model.set("consolidateEveryMonth", consolidateEveryMonth);
                model.set("periods", periods);
            } else {
                // Only this property name is subscribed in activate, so any other name is
                // unexpected.
                throw new IllegalStateException("snh: " + event.getPropertyName());
            }
        }
    };
    
    /** Reacts on changes of the section model's properties. */
    private PropertyChangeListener settingsChangeListener =
        new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                if (event.getPropertyName().equals("financialArea")) {
                    updateGeneralPanelConfig();
                    // A new accounting area can change whether profit centers exist, so the panel
                    // config is recomputed before the tab refreshes.
                    excelPresenter.refreshForKey("financialArea");
                } else if (event.getPropertyName().equals("timeLevel")) {
                	// The time level supplies the chooser's global range and feeds into radio
                	// visibility.
                	updatePeriodRangeChooser();
                	updateRadioButtonVisibility();
                	excelPresenter.refreshForKey("timeLevel");
                } else if (event.getPropertyName().equals("periods")) {
            		updateName();
            		updatePeriodRangeChooser();
            		updateRadioButtonVisibility();
            		excelPresenter.refreshForKey("periods");
					// Values are redistributed only on a real change while the section is active.
					// The old and new values are cast to Period arrays.
					if (!Util.equals(event.getOldValue(), event.getNewValue()) && active) {
						Period[] oldPeriods = (Period[]) event.getOldValue();
						Period[] newPeriods = (Period[]) event.getNewValue();
						consolidationController.redistributeDiffValues(getContainer(), newPeriods, oldPeriods);
					}
                } else if (event.getPropertyName().equals("container")) {
                	excelPresenter.refreshForKey("container");
                } else if (event.getPropertyName().equals("baseValuationLevel")) {
                	excelPresenter.refreshForKey("baseValuationLevel");
				} else if (event.getPropertyName().equals("valuationLevel")) {
					AccountConsolidationBEDataContainer container = getContainer();
					// Copies the model's valuation level into the container, but only when it
					// differs from the target already stored.
					if (!Util.equals(container.getTargetValuationLevel(), getValuationLevel())) {
						container.setTargetValuationLevel(getValuationLevel());
					}
                } else if (event.getPropertyName().equals("consolidateEveryMonth") && !Util.equals(
                            event.getOldValue(), event.getNewValue())) {
                	// Runs only when the flag really changed. Passing null periods to
                	// clearTooltips clears tooltips here, and the container is updated after the
                	// tab refresh.
                	consolidationController.clearTooltips(getContainer(), null);
					AccountConsolidationBEDataContainer container = getContainer();
					excelPresenter.refreshForKey("consolidateEveryMonth");
					container.setConsolidateEveryMonth((Boolean) event.getNewValue());
                }
            }
        };

        /**
         * DataModelListener which reacts on new/changed accounting areas by updating
         * the general panel configuration.
         */
        private DataModelListener dataModelListener =
            new DataModelListener() {
                public void dataModelChanged(DataModelEvent event) {
                    // Only the accounting area data model is registered in activate, so any other
                    // generator key throws.
                    if (event.getDataModelGeneratorParameter().getClassKey() ==
                    	DataModelAccess.getClassKey(AccountingAreaFilteredDelegatingTreeDataModelGenerator.class)) {
                        updateGeneralPanelConfig();
                    } else {
                        throw new IllegalStateException("snh: unknown data model key: "
                                                        + event.getDataModelGeneratorParameter());
                    }
                }
            };
}
