/*
 * Defines an assistant node in a tree that runs as a master over generated slaves and as an auto
 * task whose execution state it tracks. Before an auto task starts, it hands back a deferred step
 * that marks the node RUNNING. On an exception, the deferred step marks it ERROR. The stored
 * result's state then replaces either one. Other defaults mark folder and statement ancestors for
 * edit events, report the slaves, and collect consolidation areas that lack an audit-trail
 * authorization.
 */
package com.calnolio.summa.database.apps;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.autoexecute.AutoStorable;
import com.calnolio.sarah.database.model.autoexecute.AutoTaskable;
import com.calnolio.sarah.database.model.master_slave.MasterCapable;
import com.calnolio.sarah.database.model.master_slave.MasterSlaveUtil;
import com.calnolio.sarah.database.model.master_slave.SlaveCapable;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.audittrail.AuditTrailManager;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.MultidimensionalTaskableFolderNode;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.Group;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.multidimensional.ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode;
import com.calnolio.summa.database.model.multidimensional.MultidimensionalTreeNode;
import com.calnolio.summa.database.modelutil.AssistantUtil;
import com.calnolio.summa.shared.autoexecute.SimpleAssistantAutoExecutionContext;
import com.calnolio.summa.shared.autoexecute.StorableAssistantAutoExecutionContext;
import com.calnolio.summa.shared.fi.ExecutionStateAutoExecutableResult;
import com.calnolio.summa.shared.fi.StateOwner;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.imdb.DatabaseAccess;

import org.jetbrains.annotations.NotNull;

public interface AssistantNode extends MasterCapable, AutoTaskable, AutoStorable<ExecutionStateAutoExecutableResult>,
		StateOwner {

	void setExecutionState(ExecutionState executionState);

	void clearWarningsAndHints();

	SimpleAssistantAutoExecutionContext.NodeContainer getAutoExecutionNodeContainer();

	Node getParent();

	/**
	 * Schedule the edit events for all ancestor nodes of this node that are
	 * folder or consolidated statement nodes.
	 */
	default void scheduleEditEventsOnParents() {
		// Walks every ancestor up to the root without stopping at the first match. Ancestors of
		// other node types are skipped but still passed through, so a deeper folder above them is
		// still marked.
		Node parent = getParent();
		while (parent != null) {
			if (parent instanceof MultidimensionalTaskableFolderNode || parent instanceof MultidimensionalTreeNode) {
				parent.scheduleModelEditEvent();
			}

			parent = parent.getParent();
		}
	}

	@Override
	default SimpleAssistantAutoExecutionContext getAutoTaskExecutionContext() {
		// A new context is built on each call from the node container and this node's object ID,
		// so no context is kept between runs.
		return new StorableAssistantAutoExecutionContext(getAutoExecutionNodeContainer(), getObjectID());
	}

	/**
	 * Creates a table report of the slaves of this assistant.
	 */
	default SimpleTableReport getCreatedElementsReport() {
		return MasterSlaveUtil.createSimpleTableReportForSlaves(this);
	}

	@Override
	@NotNull
	default UIText getMasterType() {
		return UIText.DE("Assistent");
	}

	default Optional<DatabaseAccess.Executable> getOptionalTaskBeforeAutoTaskStart() {
		// Returns a deferred step instead of changing state directly. When the node is already
		// RUNNING, an empty Optional is returned, which avoids writing the same state twice.
		if (getCurrentExecutionState() == ExecutionState.RUNNING) {
			return Optional.empty();
		}
		return Optional.of(() -> setExecutionState(ExecutionState.RUNNING));
	}

	default Optional<DatabaseAccess.Executable> getOptionalTaskOnAutoTaskException(String componentId) {
		// Mirrors the start step for ERROR. The componentId argument is not read here.
		if (getCurrentExecutionState() == ExecutionState.ERROR) {
			return Optional.empty();
		}
		return Optional.of(() -> setExecutionState(ExecutionState.ERROR));
	}

	@Override
	default void store(ExecutionStateAutoExecutableResult result) {
		// Whatever state the result carries overwrites the RUNNING or ERROR state set by the
		// deferred steps.
		setExecutionState(result.getExecutionState());
	}

	@NotNull
	default Set<NameData<?>> getConsoAreasWithoutAuditTrails(@NotNull Set<Long> assistantConsoAreaIds) {
		// The parent statement node supplies the time level, group and month range for the lookup,
		// so it must be present here.
		ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode parentConsolidatableStatementNode = getParentConsolidatableStatementNode();
		AuditTrailManager auditTrailManager = SummaRoot.current()
				.getAuditTrailManager();
		// The returned set is added to in the loop below, so the audit-trail manager has to return
		// a modifiable set.
		Set<ConsolidationArea> relevantConsoAreasWithoutAuditTrails = auditTrailManager
				.getUnauthorizedConsolidationAreas(parentConsolidatableStatementNode.getTimeLevel(),
													parentConsolidatableStatementNode.getPersistentGroup(),
													parentConsolidatableStatementNode.getMonthRange(),
													assistantConsoAreaIds);
		for (SlaveCapable slaveCapable : ModelRoot.current()
				.getMasterSlaveFacade()
				.getSlavesFor(this)) {

			// Only slaves that are DefaultBusinessEvent are checked; other slave types add
			// nothing. The cast below expects the event's financial area to be a consolidation
			// area.
			if (slaveCapable instanceof DefaultBusinessEvent) {
				DefaultBusinessEvent event = (DefaultBusinessEvent) slaveCapable;
				ConsolidationArea consoArea = (ConsolidationArea) event.getFinancialArea();
				// Each event is checked against its own time level and month range, with only its
				// valuation level delta's ID. This can flag areas outside the
				// assistantConsoAreaIds filter used above.
				boolean isAuthorized = auditTrailManager.isMonthRangeAuthorized(	event.getTimeLevel(),
																					consoArea,
																					event.getMonthRange(),
																					Set.of(event.getValuationLevelDelta().getObjectID()));
				if (!isAuthorized) {
					relevantConsoAreasWithoutAuditTrails.add(consoArea);
				}

			}
		}

		// Because the result is a set, an area found both by the manager and by an event appears
		// only once.
		return relevantConsoAreasWithoutAuditTrails.stream()
				.<NameData<?>>map(Identifiable::getNameData)
				.collect(Collectors.toSet());
	}

	default ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode getParentConsolidatableStatementNode() {
		return AssistantUtil.getParentConsolidatableStatementNode(getObjectID(), getParent());
	}

	static Group getGroup(Node node) {
		Tree tree = node.getTree();
		// A node in an InnerMultidimensionalTree whose dimension key has a GROUP element returns
		// that Group. A node in any other tree, or in a tree without GROUP, gets an
		// IllegalStateException.
		if (tree instanceof InnerMultidimensionalTree
			&& ((InnerMultidimensionalTree) tree).containsDimension(TreeDimension.GROUP)) {
			return (Group) ((InnerMultidimensionalTree) tree).getDimensionKey()
					.getDimensionElement(TreeDimension.GROUP);
		} else {
			throw new IllegalStateException(
					"Node " + node.getObjectID() + " doesn't belong to a consolidated statement workspace.");
		}
	}

}
