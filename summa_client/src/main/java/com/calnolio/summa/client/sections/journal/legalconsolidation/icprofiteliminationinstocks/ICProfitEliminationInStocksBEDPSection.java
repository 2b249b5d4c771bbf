/*
 * Detail panel section for one stock profit elimination business event. It keeps the event's data
 * container, its value and relations tabs, the general info panel and a month-only period range
 * chooser in step with the section model. initDPSection builds the UI and a profit-center-aware
 * info table config. activate attaches one shared listener to a fixed set of model property names,
 * plus listeners on the chooser model and the accounting area data model, and deactivate detaches
 * the same set. Most model changes copy the new value into the container and refresh a tab. A
 * change that no longer matches what the container holds sets the "userMustUpdateBE" flag, and
 * chooser selections flow back into the "periods" property.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.excel.export.ExcelExportObject;
import com.calnolio.lisa.excel.export.ExcelExportObjectHandler;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodModel;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.periodrangechooser.DefaultPeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooser;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserConfig;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModelState;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.sections.AbstractBEDPSection;
import com.calnolio.summa.client.sections.BEInfoTableConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationValueAggregationHelper;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksBEDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * Detail panel section of the business event for the IC profit elimination in stocks.
 */
public final class ICProfitEliminationInStocksBEDPSection extends
      AbstractBEDPSection implements ExcelExportObjectHandler
{
   /**
    * Fallback config for financial areas without profit centers. Unlike infoTableConfig, it passes
    * null as the consolidatable selection type and has no profit center replacement handler.
    */
   private static final BEInfoTableConfig defaultInfoTableConfig =
      new BEInfoTableConfig(
         null,
         BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_WRITE,
         BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_AND_GROUPS);

   /**
    * Caption placed just left of the period range chooser in the general panel's north form.
    */
   private final LNLabel periodLabel = LNLabel.createCaption(UIText.DE("Zeitraum:"));

   /**
    * Holds the chooser state. updatePeriodRangeChooser writes into this field directly, while
    * periodRangeChooserListener reads the selection back through the chooser's
    * getPeriodRangeChooserModel.
    */
   private final PeriodRangeChooserModel periodRangeChooserModel =
      new DefaultPeriodRangeChooserModel(DimensionAccess.getInstance().getPeriodModel());

   /**
    * The chooser is given a PeriodModelDelegate rather than the shared period model. It therefore
    * sees the shared deviant years but only the monthly periodicity for each of them.
    */
   private final PeriodRangeChooser periodRangeChooser =
      new PeriodRangeChooser(
         new PeriodModelDelegate(DimensionAccess.getInstance().getPeriodModel()),
         periodRangeChooserModel,
         PeriodRangeChooserConfig.CONFIG_RIGHT_BUTTON_TYPE_TOTAL);

   /**
    * Both tab fields are assigned only inside createDPSectionTabManager. activate,
    * getExcelExportObject and the change listener all dereference them.
    */
   private ICProfitEliminationInStocksBEDPSectionTab valueTab;
   private ICProfitEliminationSectionTab relationsTab;

   /**
    * Null until initDPSection has run. updateGeneralPanelConfig selects it only when the financial
    * area has profit centers.
    */
   private BEInfoTableConfig infoTableConfig;

   //-----------------------------------------------------
   // Public methods (Interface Implementation)
   //-----------------------------------------------------

   @Override
   public void initDPSection()
   {
      initUI();

      super.initDPSection();

      // Profit-center-aware config. A null profit center is replaced by the current financial
      // area's default profit center, which is looked up each time the handler is asked rather
      // than when this config is built.
      infoTableConfig = new BEInfoTableConfig(
         BEInfoTableConfig.ConsolidatableSelectionType.UNIT_AND_NULL,
         BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_WRITE,
         BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_AND_GROUPS,
         new BEInfoTableConfig.DefaultProfitCenterValueHandler()
         {
            @Override
            public ConsolidatableElementTreeDataNode getReplacementProfitCenterForNull()
            {
               // Read from the model at call time, so the replacement follows later financial area
               // changes. The area must be non-null here, or the getDefaultProfitCenterOID call
               // throws.
               final FinancialAreaTreeDataNode financialAreaTreeDN =
                  (FinancialAreaTreeDataNode) model.get("financialArea");

               return ConsolidatableElementClientUtil.getConsolidatableElement(
                  financialAreaTreeDN.getDefaultProfitCenterOID());
            }
         }
      );

      // Hands the general panel its initial config. updateGeneralPanelConfig later switches
      // between this config and defaultInfoTableConfig as the financial area changes.
      getGeneralPanel().initValues(model, infoTableConfig);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void activate()
   {
      super.activate();

      // Every name registered here has a matching removal in deactivate. modelChangeListener
      // throws for any name it has no branch for, so adding a name here also needs a new branch
      // there.
      model.getPropertyChangeFacade().addPropertyChangeListener(
         "financialArea",
         modelChangeListener);
      model.getPropertyChangeFacade().addPropertyChangeListener(
         "timeLevel",
         modelChangeListener);
      model.getPropertyChangeFacade().addPropertyChangeListener(
         "periods",
         modelChangeListener);
      model.getPropertyChangeFacade().addPropertyChangeListener(
         "baseValuationLevel",
         modelChangeListener);

      model.getPropertyChangeFacade().addPropertyChangeListener(
         "relationsList",
         modelChangeListener);

      model.getPropertyChangeFacade().addPropertyChangeListener(
         "userMustUpdateBE",
         modelChangeListener);

      model.getPropertyChangeFacade().addPropertyChangeListener(
         "transactionCurrency",
         modelChangeListener);

      // -> expertfeatures
      // 1.
      model.getPropertyChangeFacade().addPropertyChangeListener(
         "useDeferredTaxes",
         modelChangeListener);
      // 2.
      model.getPropertyChangeFacade().addPropertyChangeListener(
         "deferredTaxesBalanceOrDebit",
         modelChangeListener);
      // 3.
      model.getPropertyChangeFacade().addPropertyChangeListener(
         "deferredTaxesBalanceCredit",
         modelChangeListener);
      // 4.
      model.getPropertyChangeFacade().addPropertyChangeListener(
         "deferredTaxesDelta",
         modelChangeListener);
      // 5.
      model.getPropertyChangeFacade().addPropertyChangeListener(
         "useRegroupGuV",
         modelChangeListener);
      // 6.
      model.getPropertyChangeFacade().addPropertyChangeListener(
         "regroupGuVDebit",
         modelChangeListener);
      // 7.
      model.getPropertyChangeFacade().addPropertyChangeListener(
         "regroupGuVCredit",
         modelChangeListener);
      // 8.
      model.getPropertyChangeFacade().addPropertyChangeListener(
         "useRegroupBalance",
         modelChangeListener);
      // 9.
      model.getPropertyChangeFacade().addPropertyChangeListener(
         "regroupBalanceDebit",
         modelChangeListener);
      // 10.
      model.getPropertyChangeFacade().addPropertyChangeListener(
         "regroupBalanceCredit",
         modelChangeListener);
      // <- expertfeatures

      valueTab.updateDecimalDigits();
      // Model changes made while the section was inactive reached no listener. The value tab is
      // therefore brought up to date once here.
      valueTab.refreshEntryDetails();
      valueTab.refreshSelection();

      // dataModelListener accepts only events from the accounting area filtered tree generator and
      // throws on any other generator key.
      DataModelAccess.addDataModelListener(
         DimensionAccess.getInstance().getAccountingAreaDataModel(),
         dataModelListener);

      // Financial area changes made while inactive were not heard, so the panel config is chosen
      // again from the current area.
      updateGeneralPanelConfig();

      // time chooser
      periodRangeChooser.activate();
      // The chooser is seeded before periodRangeChooserListener is attached. So if seeding fires a
      // state change, it is not written back into "periods".
      updatePeriodRangeChooser();

      periodRangeChooser.getPeriodRangeChooserModel()
         .getPropertyChangeFacade()
         .addPropertyChangeListener(
            "periodRangeChooserModelStateChanged",
            periodRangeChooserListener);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void deactivate()
   {
      // Undoes activate: the chooser, its model listener, each model property listener and the
      // data model listener are all released.
      super.deactivate();

      periodRangeChooser.deactivate();

      // Removed with the same property name used in activate. A mismatched name would leave the
      // listener attached and still writing "periods" while the section is inactive.
      periodRangeChooser.getPeriodRangeChooserModel()
         .getPropertyChangeFacade()
         .removePropertyChangeListener(
            "periodRangeChooserModelStateChanged",
            periodRangeChooserListener);

      // The names removed here must match those added in activate exactly. Any name left behind
      // keeps modelChangeListener firing, and touching the container and tabs, after deactivation.
      model.getPropertyChangeFacade().removePropertyChangeListener(
         "financialArea",
         modelChangeListener);
      model.getPropertyChangeFacade().removePropertyChangeListener(
         "timeLevel",
         modelChangeListener);
      model.getPropertyChangeFacade().removePropertyChangeListener(
         "periods",
         modelChangeListener);
      model.getPropertyChangeFacade().removePropertyChangeListener(
         "baseValuationLevel",
         modelChangeListener);

      model.getPropertyChangeFacade().removePropertyChangeListener(
         "relationsList",
         modelChangeListener);

      model.getPropertyChangeFacade().removePropertyChangeListener(
         "userMustUpdateBE",
         modelChangeListener);

      model.getPropertyChangeFacade().removePropertyChangeListener(
         "transactionCurrency",
         modelChangeListener);

      // -> expertfeatures
      // 1.
      model.getPropertyChangeFacade().removePropertyChangeListener(
         "useDeferredTaxes",
         modelChangeListener);
      // 2.
      model.getPropertyChangeFacade().removePropertyChangeListener(
         "deferredTaxesBalanceOrDebit",
         modelChangeListener);
      // 3.
      model.getPropertyChangeFacade().removePropertyChangeListener(
         "deferredTaxesBalanceCredit",
         modelChangeListener);
      // 4.
      model.getPropertyChangeFacade().removePropertyChangeListener(
         "deferredTaxesDelta",
         modelChangeListener);
      // 5.
      model.getPropertyChangeFacade().removePropertyChangeListener(
         "useRegroupGuV",
         modelChangeListener);
      // 6.
      model.getPropertyChangeFacade().removePropertyChangeListener(
         "regroupGuVDebit",
         modelChangeListener);
      // 7.
      model.getPropertyChangeFacade().removePropertyChangeListener(
         "regroupGuVCredit",
         modelChangeListener);
      // 8.
      model.getPropertyChangeFacade().removePropertyChangeListener(
         "useRegroupBalance",
         modelChangeListener);
      // 9.
      model.getPropertyChangeFacade().removePropertyChangeListener(
         "regroupBalanceDebit",
         modelChangeListener);
      // 10.
      model.getPropertyChangeFacade().removePropertyChangeListener(
         "regroupBalanceCredit",
         modelChangeListener);
      // <- expertfeatures

      DataModelAccess.removeDataModelListener(
         DimensionAccess.getInstance().getAccountingAreaDataModel(),
         dataModelListener);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Data getTitle()
   {
      return UIText.DE("Konsolidierung der Vorräte");
   }

   @Nullable
   public HelpID getHelpID()
   {
      return HelpID.create("ICProfitEliminationInStocksBEDPSection");
   }

   public Class getDPSectionModelClass()
   {
      // Names the model class whose keys ("container", "financialArea", "timeLevel", "periods" and
      // the expert feature keys) this section reads and writes through model.
      return ICProfitEliminationInStocksBEDPSectionModel.class;
   }

   @Override
   public ExcelExportObject getExcelExportObject()
   {
      // The export is taken entirely from the value tab. It depends on createDPSectionTabManager
      // having assigned valueTab.
      return valueTab.getExcelExportObject();
   }

   //-----------------------------------------------------
   // Protected methods
   //-----------------------------------------------------

   protected ICProfitEliminationInStocksBEDPSectionTab getICProfitEliminationInStocksBEValueTab()
   {
      return valueTab;
   }

   @Override
   protected DPSectionTabManager createDPSectionTabManager()
   {
      // The assignments inside the argument list set valueTab and relationsTab as a side effect.
      // The value tab is the primary tab, followed by the relations tab and a description tab
      // bound to the "descriptionMediaDocument" and "name" properties.
      return new DPSectionTabManager(valueTab = new ICProfitEliminationInStocksBEDPSectionTab(this),
                                     new DPSectionTab[]{relationsTab = new ICProfitEliminationSectionTab(),
                                                        new DescriptionDPSectionTab(
                                                           "descriptionMediaDocument",
                                                           "name")});
   }


   //-----------------------------------------------------
   // Package private methods
   //-----------------------------------------------------
   IdentifiableView getTimeLevel2()
   {
      // Returns null if the model holds no time level. updatePeriodRangeChooser casts this result
      // further to TimeLevelTreeDataNode and handles that null.
      return (IdentifiableView) model.get("timeLevel");
   }

   IdentifiableView getBaseValuationLevel2()
   {
      return (IdentifiableView) model.get("baseValuationLevel");
   }

   FinancialAreaTreeDataNode getFinancialArea()
   {
      return (FinancialAreaTreeDataNode) model.get("financialArea");
   }

   @Override
   protected void fillGeneralPanelNorthFormLayout(final FormLayout formLayout)
   {
      // column++ puts the label at column 0 and the chooser at column 1, both in row 2 of the
      // form.
      int row = 2;
      int column = 0;

      formLayout.add(column++, row, periodLabel, FormPanel.LABEL_WEST);
      formLayout.add(column, row, periodRangeChooser, FormPanel.WEST);
   }

   //-----------------------------------------------------
   // Private methods
   //-----------------------------------------------------
   /**
    * @return <code>this.model.container</code>
    */
   ICProfitEliminationInStocksBEDataContainer getContainer()
   {
      // The container keeps the values the event was built with. The change listener compares it
      // against the model to decide whether to set "userMustUpdateBE", and copies expert feature
      // values into it.
      return (ICProfitEliminationInStocksBEDataContainer) model.get("container");
   }

   private void updateGeneralPanelConfig()
   {
      // The model must hold a financial area here, since its getObjectID call would throw on null.
      final FinancialAreaTreeDataNode preModifiedFn =
         (FinancialAreaTreeDataNode) model.get("financialArea");

      // prefer the financial area looked up by its object id, else use the one from the model
      final FinancialAreaTreeDataNode fn =
         ConsolidatableElementClientUtil.getFinancialArea(preModifiedFn.getObjectID());
      // For example, if the lookup by object id finds the area, that node is used; if it returns
      // null, the node from the model is kept.
      final FinancialAreaTreeDataNode useFinancialAreaDN = fn != null ? fn : preModifiedFn;

      // An area with profit centers gets the replacing config; any other area gets the static
      // default config.
      getGeneralPanel().setConfig(useFinancialAreaDN.hasProfitCenters()
                                  ? infoTableConfig
                                  : defaultInfoTableConfig);
   }

   private void updatePeriodRangeChooser()
   {
      // A missing time level is allowed and gives the chooser a null time level month range.
      final TimeLevelTreeDataNode timeLevel = (TimeLevelTreeDataNode) getTimeLevel2();
      final MonthRange timeLevelMonthRange = timeLevel != null ? timeLevel.getTimeLevelMonthRange() : null;
      // The model's periods are aggregated into a single month range, which is the selection shown
      // in the chooser.
      final MonthRange periodMonthRange = LegalConsolidationValueAggregationHelper.createAggregatedMonthRange(getPeriods());

      // A monthly config is built afresh on each call with the period count restriction arguments
      // given here. It is set on the chooser before the new state is validated against it.
      final PeriodRangeChooserConfig periodRangeChooserConfig =
         PeriodRangeChooserConfig.createPeriodCountRestriction(-1, Month.periodicity, (byte) 2);

      periodRangeChooser.setConfig(periodRangeChooserConfig);

      // The chooser state combines the time level range, the period range as validated by the
      // config, and the monthly periodicity as validated by the same config.
      final PeriodRangeChooserModelState periodRangeChooserState =
         new PeriodRangeChooserModelState(timeLevelMonthRange,
                                          periodRangeChooserConfig.validateMonthRange(periodMonthRange),
                                          periodRangeChooserConfig.validatePeriodicity(Month.periodicity));

      periodRangeChooserModel.setPeriodRangeChooserState(periodRangeChooserState);
   }

   private void markUserMustUpdateBE()
   {
      // If the model reports this change, it comes back through modelChangeListener's
      // "userMustUpdateBE" branch, which refreshes decimal digits and relations visibility.
      model.set("userMustUpdateBE", true);
   }

   //-----------------------------------------------------
   // Event handlers
   //-----------------------------------------------------

   private final PropertyChangeListener modelChangeListener = new PropertyChangeListener()
   {
      @Override
      public void propertyChange(final PropertyChangeEvent event)
      {
         // The branches dispatch on the property name. Each name registered in activate has
         // exactly one branch here.
         if (event.getPropertyName().equals("financialArea"))
         {
            updateGeneralPanelConfig();

            // The update flag is set only when the model's area differs from the one stored in the
            // container. When they match, only the value tab's decimal digits are refreshed.
            if (!Util.equals(getContainer().getFinancialAreaIdentifiable(), getFinancialArea()))
            {
               markUserMustUpdateBE();
            }
            else
            {
               valueTab.updateDecimalDigits();
            }
         }
         else if (event.getPropertyName().equals("timeLevel"))
         {
            updatePeriodRangeChooser();

            // The time level also re-seeds the chooser, because its month range bounds the
            // chooser.
            if (!Util.equals(getContainer().getTimeLevel(), getTimeLevel2()))
            {
               markUserMustUpdateBE();
            }
         }
         else if (event.getPropertyName().equals("baseValuationLevel"))
         {
            // Flags the event only when the base valuation level differs from the container's,
            // after re-seeding the chooser.
            updatePeriodRangeChooser();

            if (!Util.equals(getContainer().getBaseValuationLevel(), getBaseValuationLevel2()))
            {
               markUserMustUpdateBE();
            }
         }
         else if (event.getPropertyName().equals("periods"))
         {
            // Unlike the other keys, a periods change always flags the event without comparing.
            // The container's periods are updated first so that it already holds the new months.
            updateName();
            updatePeriodRangeChooser();
            valueTab.refreshEntryDetails();
            getContainer().setPeriods(getPeriods());

            markUserMustUpdateBE();
         }
         else if (event.getPropertyName().equals("relationsList"))
         {
            // Changes to the relations list neither touch the container nor flag the event; only
            // the displays are refreshed.
            valueTab.updateDecimalDigits();
            relationsTab.refreshVisibility();
         }
         // -> expertfeatures
         // 1.
         else if (event.getPropertyName().equals("useDeferredTaxes"))
         {
            // The container is updated before refreshViews, since the tab and the later
            // isUseDeferredTaxes checks read the flag from the container.
            getContainer().setUseDeferredTaxes((Boolean) model.get(
               "useDeferredTaxes"));

            valueTab.refreshViews();
            // The relations tab is refreshed only while it is shown.
            if (relationsTab.isShow())
            {
               relationsTab.refreshVisibility();
            }
         }
         // 2.
         else if (event.getPropertyName().equals("deferredTaxesBalanceOrDebit"))
         {
            getContainer().setDeferredTaxesBalanceOrDebit((ExtendedBookingDataDetailContainer) model.get(
               "deferredTaxesBalanceOrDebit"));

            // A detail change refreshes the views only while deferred taxes are switched on in the
            // container. Otherwise the value is stored but nothing is redrawn.
            if (getContainer().isUseDeferredTaxes())
            {
               valueTab.refreshViews();
            }
         }
         // 3.
         else if (event.getPropertyName().equals("deferredTaxesBalanceCredit"))
         {
            getContainer().setDeferredTaxesBalanceCredit((ExtendedBookingDataDetailContainer) model.get(
               "deferredTaxesBalanceCredit"));

            if (getContainer().isUseDeferredTaxes())
            {
               valueTab.refreshViews();
            }
         }
         // 4.
         else if (event.getPropertyName().equals("deferredTaxesDelta"))
         {
            getContainer().setDeferredTaxesDelta((ExtendedBookingDataDetailContainer) model.get(
               "deferredTaxesDelta"));

            if (getContainer().isUseDeferredTaxes())
            {
               valueTab.refreshViews();
            }
         }
         // 5.
         else if (event.getPropertyName().equals("useRegroupGuV"))
         {
            getContainer().setUseRegroupGuV((Boolean) model.get(
               "useRegroupGuV"));

            // Toggling the profit and loss regroup refreshes the value tab's entries, whereas the
            // balance regroup refreshes its amounts.
            valueTab.refreshEntries();
            if (relationsTab.isShow())
            {
               relationsTab.refreshVisibility();
            }
         }
         // 6.
         else if (event.getPropertyName().equals("regroupGuVDebit"))
         {
            getContainer().setRegroupGuVDebit((ExtendedBookingDataDetailContainer) model.get(
               "regroupGuVDebit"));

            // As with deferred taxes, the new value is always stored, but the entries are redrawn
            // only while the regroup is switched on.
            if (getContainer().isUseRegroupGuV())
            {
               valueTab.refreshEntries();
            }
         }
         // 7.
         else if (event.getPropertyName().equals("regroupGuVCredit"))
         {
            getContainer().setRegroupGuVCredit((ExtendedBookingDataDetailContainer) model.get(
               "regroupGuVCredit"));

            if (getContainer().isUseRegroupGuV())
            {
               valueTab.refreshEntries();
            }
         }
         // 8.
         else if (event.getPropertyName().equals("useRegroupBalance"))
         {
            getContainer().setUseRegroupBalance((Boolean) model.get(
               "useRegroupBalance"));

            // Only the amounts depend on the balance regroup, so this branch refreshes amounts
            // rather than the entries or views.
            valueTab.refreshAmounts();
            if (relationsTab.isShow())
            {
               relationsTab.refreshVisibility();
            }
         }
         // 9.
         else if (event.getPropertyName().equals("regroupBalanceDebit"))
         {
            getContainer().setRegroupBalanceDebit((ExtendedBookingDataDetailContainer) model.get(
               "regroupBalanceDebit"));

            // Redraws the amounts only while the balance regroup is switched on in the container.
            if (getContainer().isUseRegroupBalance())
            {
               valueTab.refreshAmounts();
            }
         }
         // 10.
         else if (event.getPropertyName().equals("regroupBalanceCredit"))
         {
            getContainer().setRegroupBalanceCredit((ExtendedBookingDataDetailContainer) model.get(
               "regroupBalanceCredit"));

            if (getContainer().isUseRegroupBalance())
            {
               valueTab.refreshAmounts();
            }
         }
         // <- expertfeatures
         else if ("userMustUpdateBE".equals(event.getPropertyName()))
         {
            // Both the flag and the transaction currency affect only how values are shown, so
            // these branches refresh decimal digits and relations visibility and nothing more.
            valueTab.updateDecimalDigits();
            relationsTab.refreshVisibility();
         }
         else if (event.getPropertyName().equals("transactionCurrency"))
         {
            valueTab.updateDecimalDigits();
            relationsTab.refreshVisibility();
         }
         else
         {
            // Reached only for a name registered in activate without a matching branch.
            throw new IllegalStateException("snh: " + event.getPropertyName());
         }
      }
   };

   private final PropertyChangeListener periodRangeChooserListener = new PropertyChangeListener()
   {
      @Override
      public void propertyChange(final PropertyChangeEvent event)
      {
         if ("periodRangeChooserModelStateChanged".equals(event.getPropertyName()))
         {
            // Writes the chooser's selected month range into "periods" as an array. That triggers
            // the periods branch, which updates the container, refreshes the tab and sets the
            // update flag.
            model.set("periods",
                      periodRangeChooser.getPeriodRangeChooserModel()
                         .getSelectedMonthRange()
                         .toArray());
         }
         else
         {
            throw new IllegalStateException("snh: " + event.getPropertyName());
         }
      }
   };

   private final DataModelListener dataModelListener = new DataModelListener()
   {
      @Override
      public void dataModelChanged(final DataModelEvent event)
      {
         // The generator class keys are compared by identity with ==.
         if (event.getDataModelGeneratorParameter().getClassKey() ==
             DataModelAccess.getClassKey(AccountingAreaFilteredDelegatingTreeDataModelGenerator.class))
         {
            updateGeneralPanelConfig();
         }
         else
         {
            throw new IllegalStateException("snh: unknown data model key: " + event.getDataModelGeneratorParameter());
         }
      }
   };

   //-----------------------------------------------------
   // Inner classes
   //-----------------------------------------------------

   private static class PeriodModelDelegate implements PeriodModel
   {
      /**
       * Every method except getActivatedPeriodicities forwards to this model.
       */
      PeriodModel delegate;

      /**
       * Delegates to the given period model, but offers only the monthly
       * periodicity as activated periodicity.
       *
       * @param delegate the period model to delegate to
       */
      public PeriodModelDelegate(PeriodModel delegate)
      {
         this.delegate = delegate;
      }

      @Override
      public DeviantYear[] getDeviantYears()
      {
         // Deviant years come unchanged from the wrapped model, so the chooser sees the same years
         // as the rest of the client.
         return delegate.getDeviantYears();
      }

      @Override
      public Periodicity[] getActivatedPeriodicities(DeviantYear year)
      {
         // Ignores the given year and returns a new one-element array, so only monthly periods can
         // be chosen.
         return new Periodicity[]{Month.periodicity};
      }

      @Override
      public PropertyChangeFacade getPropertyChangeFacade()
      {
         // Listeners registered through this facade are attached to the wrapped model's facade.
         return delegate.getPropertyChangeFacade();
      }

      @Override
      public String getDeviantYearMnemonic(DeviantYear deviantYear)
      {
         return delegate.getDeviantYearMnemonic(deviantYear);
      }
   }

}
