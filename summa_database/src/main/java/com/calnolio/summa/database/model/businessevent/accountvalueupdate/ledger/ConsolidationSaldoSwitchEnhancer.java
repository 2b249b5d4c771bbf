/*
 * Runs the consolidation-level saldo switch as one step of the account value enhancer chain, after
 * which QuoteConsolidationUpdateEnhancer runs. The static entry points wrap their input in a
 * context and pass a new instance to AccountValueStoringEngine.executeEnhancer. The
 * processorManager field links addUpdates and enhance. addUpdates builds the manager on its first
 * call and feeds it on later calls. enhance either rebuilds the manager for the hierarchy,
 * recalculation or group-change contexts, or reuses whatever addUpdates has gathered. Each path
 * walks the sorted processors, writes CONSOLIDATION_SALDO_SWITCH values into the update map and
 * reports progress. The context is then told the run is done.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateMap;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.QuoteConsolidationUpdateEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.quoteconsolidation.ValuationLevelGroupChangeContext;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class ConsolidationSaldoSwitchEnhancer extends AbstractSaldoSwitchEnhancer {
  /**
   * Stays null until addUpdates or enhance first sets it. The three special context branches of
   * enhance replace it, which drops anything gathered through addUpdates.
   */
  private ConsolidationProcessorManager processorManager;

  /**
   * Public entry point for a hierarchy change: the changed holders become a
   * ConsolidationHierarchyRecalculationContext, which sends enhance down its first branch.
   */
  public static void executeForConsolidationHierarchyRecalculation(Set<FinancialValueHolder> changedFVHs) {
    ConsolidationHierarchyRecalculationContext context = new ConsolidationHierarchyRecalculationContext(changedFVHs);
    AccountValueStoringEngine.executeEnhancer(new ConsolidationSaldoSwitchEnhancer(context));
  }

  static void executeForSaldoSwitchRecalculation(SaldoSwitchRecalculationContext context) {
    AccountValueStoringEngine.executeEnhancer(new ConsolidationSaldoSwitchEnhancer(context));
  }

  static void executeForValuationLevelGroupChange(ValuationLevelGroupChangeContext context) {
    AccountValueStoringEngine.executeEnhancer(new ConsolidationSaldoSwitchEnhancer(context));
  }

  ConsolidationSaldoSwitchEnhancer(AVUpdateEnhancer.Context context) {
    super(context);
  }

  /**
   * The first call builds the manager from these updates and the context. Later calls only
   * distribute further updates to the existing processors, so repeated calls add up into one
   * manager.
   */
  public void addUpdates(AVUpdateMap updates) {
    if (processorManager == null) {
      processorManager = ConsolidationProcessorManager.create(updates, getContext());
    } else {
      processorManager.distributeUpdates(updates);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void enhance(AVUpdateMap updates) {
    AVUpdateEnhancer.Context context = getContext();
    // Set before the type dispatch, so the state is ENABLED on all four paths.
    context.setConsolidationSaldoSwitchState(AVUpdateEnhancer.ConsolidationSaldoSwitchState.ENABLED);

    if (context instanceof ConsolidationHierarchyRecalculationContext) {
      processorManager = ConsolidationProcessorManager
        .createForHierarchy(updates, (ConsolidationHierarchyRecalculationContext) context);
      // enhanceValuationLevels sets up the progress bar itself, so this branch needs no separate
      // init call.
      enhanceValuationLevels(processorManager, updates);
    } else if (context instanceof SaldoSwitchRecalculationContext) {
      processorManager = ConsolidationProcessorManager
        .createForRecalculation(updates, (SaldoSwitchRecalculationContext) context);
      enhanceValuationLevels(processorManager, updates);
    } else if (context instanceof ValuationLevelGroupChangeContext) {
      ConsolidationProcessorManager manager = ConsolidationProcessorManager
        .createForGroupChange(updates, (ValuationLevelGroupChangeContext) context);
      processorManager = manager;
      // Only the changed valuation level groups named by the context are processed here, not all
      // booked levels.
      enhanceLevelsForProcessors(
        ((ValuationLevelGroupChangeContext)context).getChangedValuationLevelGroups(),
        manager.getSortedProcessors(),
        updates
      );
    }
    else {
      // The default path goes through addUpdates: updates gathered earlier are merged with these
      // rather than replaced.
      addUpdates(updates);
      Collection<SaldoSwitchProcessor> allProcessors = processorManager.getSortedProcessors();
      // The step count equals the processor count, because the loop below reports exactly one
      // status per processor.
      context.initProgressBarStatusUpdater(
        allProcessors.size(),
        "KEY_ActivateSaldoSwitch",
        (Data) UIText.DE("Der Saldowechsel wird berechnet ..."));
      for (SaldoSwitchProcessor processor : allProcessors) {
        updateStatusForProcessor(processor);
        applyToAll(processor, ValueSource.CONSOLIDATION_SALDO_SWITCH, updates, false);
      }
    }
    // Reached on every branch, so the done message goes out once per enhance call.
    context.sendDoneMessage();
  }

  @Override
  public AVUpdateEnhancer getNextEnhancer() {
    return new QuoteConsolidationUpdateEnhancer(getContext());
  }

  /**
   * Collects the delta valuation levels that have at least one business event, and then all their
   * valuation level groups from the dimensions cache; the sets remove duplicates. The progress
   * total counts one step per level and processor pair. For example, 3 booked levels, 2 groups and
   * 4 processors give 3*4 + 2*4 = 20 steps, matching the status updates made by the two calls
   * below. Booked levels are processed before groups.
   */
  private void enhanceValuationLevels(ConsolidationProcessorManager processorManager, AVUpdateMap updates) {
    Set<ValuationLevelDelta> bookedValuationLevels = SummaRoot.current().getValuationLevelModel()
      .getAllDeltaValuationLevels()
      .stream()
      .filter(vl -> EntryManager.getBusinessEvents(vl).hasNext())
      .collect(Collectors.toSet());

    Set<? extends ValuationLevel> valuationLevelGroups = bookedValuationLevels.stream()
      .flatMap(vl -> getContext()
        .getDimensionsCache()
        .getValuationLevelGroupsFor(vl)
        .stream()
      ).collect(Collectors.toSet());

    Collection<SaldoSwitchProcessor> sortedProcessors = processorManager.getSortedProcessors();
    int totalSteps = (bookedValuationLevels.size() * sortedProcessors.size())
      + (valuationLevelGroups.size() * sortedProcessors.size());
    getContext().initProgressBarStatusUpdater(totalSteps, "KEY_ActivateSaldoSwitch",
      (Data) UIText.DE("Der Saldowechsel wird berechnet ..."));
    enhanceLevelsForProcessors(bookedValuationLevels, sortedProcessors, updates);
    enhanceLevelsForProcessors(valuationLevelGroups, sortedProcessors, updates);
  }

  /**
   * Visits every level and processor pair, with the level loop on the outside. For each pair it
   * fetches the display currencies booked for the processor's financial value holder. That lookup
   * repeats for every level, because it sits inside the inner loop. It then reports status and
   * applies the switch for those currencies, with partner compensation off.
   */
  private void enhanceLevelsForProcessors(
    Set<? extends ValuationLevel> levels,
    Collection<SaldoSwitchProcessor> processors,
    AVUpdateMap updates
  ) {
    levels.forEach(valuationLevel ->
      processors
        .forEach(processor -> {
            Set bookedCurrencies = LNValueStorage.current()
              .getBookedDimensionUsage()
              .getAllBookedDisplayCurrencies(processor.getFinancialValueHolder());
            updateStatusForProcessor(processor);
            applyToCurrencies(
              processor,
              valuationLevel,
              bookedCurrencies,
              false,
              ValueSource.CONSOLIDATION_SALDO_SWITCH,
              updates
            );
          }
        )
    );
  }

  /**
   * Status text names the processor's time level and financial value holder, filled into the %1
   * and %2 placeholders.
   */
  private void updateStatusForProcessor(SaldoSwitchProcessor processor) {
    AVUpdateEnhancer.Context context = getContext();
    TimeLevel level = processor.getTimeLevel();
    context.updateStatus(
      UIText
        .textDE("Datenebene '%1' und Gesellschaft '%2'")
        .param("%1", level.getName())
        .param("%2", processor.getFinancialValueHolder().getName())
        .build());
  }
}
