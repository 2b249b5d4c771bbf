/*
 * Static helpers for servlet calls that look up a node by object id through the current
 * IdentifiableManager and act on it or on the slaves registered to it as master in the root's
 * MasterSlaveFacade. Node lookups cast without checking, so an id of another type fails with
 * ClassCastException. getProhibitedFinancialAreasOfSlaves returns a set of financial-area ids, the
 * same kind of set that deleteAllSlavesPossibleFor takes as the areas whose business-event slaves
 * it must leave untouched.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.assistant;

import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.database.model.master_slave.MasterCapable;
import com.calnolio.sarah.database.model.master_slave.SlaveCapable;
import com.calnolio.sarah.database.model.master_slave.api.MasterSlaveFacade;
import com.calnolio.summa.database.apps.AssistantNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.BusinessEventAuditTrailUtil;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.shared.fi.StateOwner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class ScriptProgramNodeHelper {

  /**
   * Throwing here makes instantiation fail even through reflection.
   */
  private ScriptProgramNodeHelper() {
    throw new AssertionError("Should not be instantiated!");
  }

  static void updateExecutionState(long programNodeId, StateOwner.ExecutionState executionState) {
    AssistantNode node = (AssistantNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(programNodeId);
    node.setExecutionState(executionState);
  }

  static SimpleTableReport readCreatedElementsReport(long programNodeId) {
    AssistantNode node = (AssistantNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(programNodeId);
    return node.getCreatedElementsReport();
  }

  /**
   * Kills every slave of the node before resetting its state, so if the kill throws, the node
   * keeps its previous execution state.
   */
  static void stopAndKillSlaves(long programNodeId) {
    AssistantNode assistantNode = (AssistantNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(programNodeId);
    SummaRoot.current().getMasterSlaveFacade().killAllSlavesFor(assistantNode);
    assistantNode.setExecutionState(StateOwner.ExecutionState.NOT_RUNNING);
  }

  public static Set<Long> getProhibitedFinancialAreasOfSlaves(long programNodeId) {
    MasterCapable master = (MasterCapable) IdentifiableManager.current().getIdentifiableThrowRuntimeException(programNodeId);

    Set<Long> prohibitedFinancialAreas = new HashSet<>();

    SummaRoot.current()
      .getMasterSlaveFacade()
      .getSlavesFor(master)
      .forEach(slave ->
      {
        // Only DefaultBusinessEvent slaves are checked; any other slave adds nothing to the
        // result.
        if (slave instanceof DefaultBusinessEvent) {
          DefaultBusinessEvent busEv = (DefaultBusinessEvent) slave;
          List<MediaBlock> reasonsWithUnauthorizedMonths = new ArrayList<>();
          // The util fills the list with the reasons a kill would be rejected for unauthorized
          // months. A non-empty list adds the event's journal area id, and the set keeps one id
          // when several events share an area.
          BusinessEventAuditTrailUtil.fillKillRejectingReasonsWithUnauthorizedMonths(reasonsWithUnauthorizedMonths, busEv);
          if (!reasonsWithUnauthorizedMonths.isEmpty()) {
            prohibitedFinancialAreas.add(busEv.getJournal().getFinancialArea().getObjectID());
          }
        }
      });

    return prohibitedFinancialAreas;
  }

  public static Set<IdentifiableView> deleteAllSlavesPossibleFor(long programNodeId, @NotNull Set<Long> financialAreas) {
    MasterCapable master = (MasterCapable) IdentifiableManager.current().getIdentifiableThrowRuntimeException(programNodeId);

    MasterSlaveFacade masterSlaveFacade = SummaRoot.current().getMasterSlaveFacade();
    // Copied into a new set so that removeIf below edits only this local set.
    Set<SlaveCapable> slaves = new HashSet<>(masterSlaveFacade.getSlavesFor(master));

    // skip the business event slaves whose financial area ids are in the given set
    if (!financialAreas.isEmpty()) {
      // Example: with financialAreas {5}, a business event whose journal area has id 5 is dropped
      // here and is neither deregistered nor deleted.
      slaves.removeIf(slave -> slave instanceof BusinessEvent
        && financialAreas.contains(((BusinessEvent) slave).getJournal().getFinancialArea().getObjectID()));
    }

    Set<IdentifiableView> consolidationAreasToRecompute = new HashSet<>();
    for (SlaveCapable slave : slaves) {
      // first de-register, only re-register this slave if deleting it was rejected
      masterSlaveFacade.deregister(master, slave);

      try {
        slave.deleteOnUserActionRequest();
      } catch (IllegalUserActionException e) {
        // Restores the master link for a slave that refused deletion, so only successfully deleted
        // slaves end up deregistered.
        masterSlaveFacade.register(master, slave);
        if (slave instanceof BusinessEvent) {
          FinancialArea area = ((BusinessEvent) slave).getJournal().getFinancialArea();
          // Only consolidation areas are collected; a rejected event in any other financial area
          // is re-registered but not reported.
          if (area instanceof ConsolidationArea) {
            consolidationAreasToRecompute.add(area.createIdentifiableView());
          }
        }
      }
    }

    // Empty when every deletion succeeded or no rejected slave was a business event in a
    // consolidation area.
    return consolidationAreasToRecompute;
  }

}
