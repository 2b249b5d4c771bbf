package com.calnolio.summa.client.sections.statistic.statisticsmanager;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.summa.client.sections.position.multidim.AbstractMultiDimDataItemSupport;
import com.calnolio.summa.client.sections.position.multidim.AbstractMultiDimNodeSupport;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeHandler;
import com.calnolio.summa.shared.container.StatisticModelAssignment.State;
import com.calnolio.summa.shared.container.StatisticModelAssignmentSet;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.positionelement.TransactionCategoryOwner;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * <p>Handles Statistic Model Assignment data items.
 */
class AssignmentDataItemSupport extends AbstractMultiDimDataItemSupport {

	/** We need the children of every node so we can remove the assignments of a whole subtree. */
	protected final AbstractMultiDimNodeSupport nodeSupport;
	protected final StatisticModelColumnSupport columnSupport;
	protected final DPSectionModel model;
	
	/**
	 * Creates a new AssignmentDataItemSupport
	 * @param nodeSupport - support for getting child nodes
	 * @param columnSupport - support for getting column data
	 * @param model - the DPSectionModel
	 */
	AssignmentDataItemSupport(AbstractMultiDimNodeSupport nodeSupport, StatisticModelColumnSupport columnSupport, DPSectionModel model) {
		this.nodeSupport = nodeSupport;
		this.columnSupport = columnSupport;
		this.model = model;
	}
	
	@Override
	public void activate() {
		// nothing to do
	}

	@Override
	public void deactivate() {
		// nothing to do
	}

	@Override
	public Object getDataItem(MultiDimNode node, int columnIndex) {
		// The set is read from the model on every call, so a replaced set takes effect at once.
		StatisticModelAssignmentSet assignmentSet = (StatisticModelAssignmentSet)model.get("assignmentSet");
		
		// Column 0 carries the node itself rather than a state, and setDataItem refuses edits
		// there.
		if (columnIndex == 0) {
			return node;
		}
		//if it's a real account or position, show the specific TransactionType for the column
		else if (StatisticModelAssignmentUtilities.isRealAccountOrPosition(node)) {
			
			// Every other column maps to one transaction type ID.
			long columnTypeID = columnSupport.getTransactionTypeOID(columnIndex);
			IdentifiableView node0 = StatisticModelAssignmentUtilities.getValueHolderIdentifiableView(node);
			boolean inheritedException = isInheritedException(node, columnTypeID);
			IdentifiableView transactionCategory = StatisticModelAssignmentUtilities.getTransactionCategory(node);
			
			//if a transaction type is not contained in a positionNodes transactionCategory,
			// it is shown non-assign
			if (columnTypeID != -9999 && !TransactionTypeHandler.getInstance().
					containsTransactionType(transactionCategory, TransactionTypeHandler.getInstance().getTransactionType(columnTypeID))) {
				return State.NON_ASSIGN;
			}
			
			//unless an inherited exception or an inherited DONT_CHECK applies to the node, its effective state is shown
			if ((assignmentSet.isAssignedAsException(node0, columnTypeID) || !inheritedException)
					&& (assignmentSet.isAssignedDontCheck(node0, columnTypeID) || !isInheritedDontCheck(node, columnTypeID))) {
				// Reading a cell also toggles its format: enabled when the node's own effective
				// state is shown, disabled when an inherited exception or DONT_CHECK masks it.
				columnSupport.setFormatEnabled(node, columnTypeID, true);
				
				return getEffectiveState(node, columnTypeID);
			}
			//otherwise the inherited exception or DONT_CHECK is shown
			else {
				columnSupport.setFormatEnabled(node, columnTypeID, false);
				// An inherited exception takes precedence and shows as NON_ASSIGN. Otherwise the
				// masking came from an inherited DONT_CHECK.
				return inheritedException ? State.NON_ASSIGN : State.DONT_CHECK;
			}
		}
		//if it is not a real account or position, don't show a data item for this node
		else {
			return null;
		}
	}

	@Override
	public final boolean setDataItem(MultiDimNode node, int columnIndex, Object value) {
		
		// Column 0 holds the node, so there is nothing to assign and no change is reported.
		if (columnIndex == 0) {
			return false;
		}
		
		long singleTypeID = columnSupport.getTransactionTypeOID(columnIndex);
		StatisticModelAssignmentSet assignmentSet = (StatisticModelAssignmentSet)model.get("assignmentSet");
		IdentifiableView node0 = StatisticModelAssignmentUtilities.getValueHolderIdentifiableView(node);
		// This is an identity comparison with the enum constant, so it is true only for a
		// TransactionCategory container.
		boolean position = model.get("configContainerType") == PositionModelType.TransactionCategory;
		
		Set<Long> typeIDSet = new HashSet<>();
		// if we assign a transactionCategory, add assignments for transactionTypes
		if (position && node0 instanceof TransactionCategoryOwner) {
			// For a category owner in a TransactionCategory container, the edit applies to every
			// type from getAllTransactionTypes(true), not just the column's type.
			typeIDSet = TransactionTypeHandler.getInstance().getAllTransactionTypes(true).stream()
					.map(IdentifiableView::getObjectID)
					.collect(Collectors.toSet());
		}
		// This falls back to the column's type when the node is no category owner or no types came
		// back.
		if (typeIDSet.isEmpty()) {
			typeIDSet.add(singleTypeID);
		}

		// oldState and wasOnInheritedPath are computed for the column's type only, then applied to
		// every ID in typeIDSet.
		State oldState = getEffectiveState(node, singleTypeID);
		// A null value clears the cell and counts as NON_ASSIGN.
		State newState = (State)value == null ? State.NON_ASSIGN : (State)value;
		// we actually have a new state
		if (newState != oldState) {
			// The search starts at the parent, so the node's own entry does not count. It stops at
			// the first ancestor entry or at the root.
			boolean wasOnInheritedPath = false;
			MultiDimNode pathNode = node;
			//check whether any ancestor has an assignment for this type
			while (pathNode.getParent() != null && !wasOnInheritedPath) {
				wasOnInheritedPath = assignmentSet.contains(StatisticModelAssignmentUtilities.getValueHolderIdentifiableView(pathNode.getParent()), singleTypeID);
				pathNode = pathNode.getParent();
			}
			
			//if it was directly assigned, it has to be in assignmentSet
			if (assignmentSet.contains(node0, singleTypeID)) {
				//if it wasn't on an inheritedPath, we can just change the state of itself and have to remove all
				// inherited assignments in this subtree
				if (!wasOnInheritedPath) {
					typeIDSet.forEach(id -> {
						removeAssignmentRecursive(assignmentSet, node, id);
						if (!newState.equals(State.NON_ASSIGN)) {
							assignmentSet.putAssignment(node0, id, newState);
						}
					});
				}
				//if it was directly and inherited assigned, we keep the inherited assignment and
				// we can now either remove the direct one or assign it directly as exception
				else {
					typeIDSet.forEach(id -> {
						// The parent is never null here, because wasOnInheritedPath needs an
						// ancestor.
						State parentState = getEffectiveState(node.getParent(), id);
						removeAssignmentRecursive(assignmentSet, node, id);
						
						// if the parents assignment was not a positive or negative assignment,
						// we still have to make an assignment so this node doesn't get its parents assignment
						boolean positiveAssignment = parentState.equals(State.POSITIVE_ASSIGN);
						boolean negativeAssignment = parentState.equals(State.NEGATIVE_ASSIGN);
						
						if (!positiveAssignment && !negativeAssignment) {
							assignmentSet.putAssignment(node0, id, newState);
						}
							//else if its positive or negative assignment,
							// we need to put an exception assignment to not inherit anything anymore
						else if (oldState.equals(State.NON_ASSIGN)) {
							// In this branch newState is not stored. With a positive or negative
							// parent, a NON_ASSIGN node becomes DONT_CHECK, a DONT_CHECK node
							// keeps no own entry and inherits the parent again, and any other node
							// becomes NON_ASSIGN.
							assignmentSet.putAssignment(node0, id, State.DONT_CHECK);
						} else if (!oldState.equals(State.DONT_CHECK)) {
							assignmentSet.putAssignment(node0, id, State.NON_ASSIGN);
						}
					});
				}
			}
			//it was no direct assign, but it was at least inherited assign
			else if (hasInheritedAssignment(node, singleTypeID)){
				//we remove all assignments in this subtree and add a NON_ASSIGN exception if it was a positive or negative assignment
				typeIDSet.forEach(id -> {
					// The subtree is cleared first. Only an inherited positive or negative state
					// gets a NON_ASSIGN exception, and any other inherited state leaves the node
					// without its own entry.
					removeAssignmentRecursive(assignmentSet, node, id);
					if (oldState.equals(State.POSITIVE_ASSIGN)) {
						assignmentSet.putAssignment(node0, id, State.NON_ASSIGN);
					} else if (oldState.equals(State.NEGATIVE_ASSIGN)) {
						assignmentSet.putAssignment(node0, id, State.NON_ASSIGN);
					}
				});
			}
			//it wasn't assigned at all, so just remove everything in this subtree and assign directly
			else {
				// No entry exists on the path, so newState is stored even when it is NON_ASSIGN.
				typeIDSet.forEach(id -> {
					removeAssignmentRecursive(assignmentSet, node, id);
					assignmentSet.putAssignment(node0, id, newState);
				});
			}
			
			// This fires once, after all type IDs have been processed.
			model.firePropertyChange("assignmentSet");
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Removes all assignments for a node and all of its children recursive.
	 * @param node - a MultiDimNode that potentially has children
	 * @param singleTypeID - a Transaction Type ID
	 * @return true, if anything was deleted from the assignment set
	 */
	boolean removeAssignmentRecursive(StatisticModelAssignmentSet assignmentSet, MultiDimNode node, long singleTypeID) {
		// The walk is depth-first, so recursion depth equals the depth of the subtree.
		boolean deleted = false;
		//first: remove the assignment of this node for the Transaction Type
		IdentifiableView node0 = StatisticModelAssignmentUtilities.getValueHolderIdentifiableView(node);
		if (assignmentSet.contains(node0, singleTypeID)) {
			deleted = assignmentSet.removeAssignment(node0, singleTypeID);
		}
		
		//then: iterate through all children
		int childCount = nodeSupport.getChildCount(node);
		for (int i = 0; i < childCount; i++) {
			MultiDimNode childNode = nodeSupport.getChild(node, i);
			boolean rec = removeAssignmentRecursive(assignmentSet, childNode, singleTypeID);
			deleted = rec || deleted;
		}
		
		return deleted;
	}
	
	/**
	 * A node has an inherited assignment, if it or any of its ancestors has an assignment stored in the assignment set.
	 * @param node - a MultiDimNode
	 * @param singleTypeID - a Transaction Type ID
	 * @return true if an assignment was found on the path to the root
	 */
	boolean hasInheritedAssignment(MultiDimNode node, long singleTypeID) {
		// Unlike the ancestor loop in setDataItem, this check includes the node itself.
		StatisticModelAssignmentSet assignmentSet = (StatisticModelAssignmentSet)model.get("assignmentSet");
		//return true if you can find an assignment going up the ancestors
		while (!assignmentSet.contains(StatisticModelAssignmentUtilities.getValueHolderIdentifiableView(node), singleTypeID)) {
			// in the root node there was never an inherited assignment found, so return false
			if (node.getParent() == null) {
				return false;
			}
			//else we use the parent node to check for an assignment
			node = node.getParent();
		}
		
		return true;
	}
	
	/**
	 * @param node - a MultiDimNode
	 * @param singleTypeID - a Transaction Type ID
	 * @return the effective state of a given node for a transactionTypeID
	 */
	State getEffectiveState(MultiDimNode node, long singleTypeID) {
		// The nearest entry wins. For example, a root with POSITIVE_ASSIGN, a parent with
		// DONT_CHECK and a node with no entry gives DONT_CHECK.
		StatisticModelAssignmentSet assignmentSet = (StatisticModelAssignmentSet)model.get("assignmentSet");
		IdentifiableView node0 = StatisticModelAssignmentUtilities.getValueHolderIdentifiableView(node);
		
		//use the first assignment found going up the ancestors
		while (!assignmentSet.contains(node0, singleTypeID)) {
			// in the root node there was never an inherited assignment found, so return NON_ASSIGN
			if (node.getParent() == null) {
				return State.NON_ASSIGN;
			}
			//else we use the parent node to check for an assignment
			node = node.getParent();
			node0 = StatisticModelAssignmentUtilities.getValueHolderIdentifiableView(node);
		}
		
		return assignmentSet.getAssignment(node0, singleTypeID).getAssignState();
	}
	
	/**
	 * A node has an exception inherited, if the first assignment found on the path to the root is an exception assignment.
	 * @param node - a MultiDimNode
	 * @param singleTypeID - a Transaction Type ID
	 * @return true if the nearest assignment up the ancestors is an exception
	 */
	private boolean isInheritedException(MultiDimNode node, long singleTypeID) {
		// The search starts at the node itself, so the node's own entry counts as the nearest one.
		StatisticModelAssignmentSet assignmentSet = (StatisticModelAssignmentSet)model.get("assignmentSet");
		IdentifiableView node0 = StatisticModelAssignmentUtilities.getValueHolderIdentifiableView(node);
		
		// first: find some assignment for the Transaction Type on the path
		while (!assignmentSet.contains(node0, singleTypeID)) {
			// if we reach the root without finding an assignment, return false
			if (node.getParent() == null) {
				return false;
			}
			node = node.getParent();
			node0 = StatisticModelAssignmentUtilities.getValueHolderIdentifiableView(node);
		}
		return assignmentSet.isAssignedAsException(node0, singleTypeID);
	}
	
	/**
	 * A node has DONT_CHECK inherited, if the first assignment found on the path to the root is a DONT_CHECK assignment.
	 * @param node - a MultiDimNode
	 * @param singleTypeID - a Transaction Type ID
	 * @return true if the nearest assignment up the ancestors is DONT_CHECK
	 */
	private boolean isInheritedDontCheck(MultiDimNode node, long singleTypeID) {
		// The search starts at the node itself, so the node's own entry counts as the nearest one.
		StatisticModelAssignmentSet assignmentSet = (StatisticModelAssignmentSet)model.get("assignmentSet");
		IdentifiableView node0 = StatisticModelAssignmentUtilities.getValueHolderIdentifiableView(node);
		
		// first: find some assignment for the Transaction Type on the path
		while (!assignmentSet.contains(node0, singleTypeID)) {
			// if we reach the root without finding an assignment, return false
			if (node.getParent() == null) {
				return false;
			}
			node = node.getParent();
			node0 = StatisticModelAssignmentUtilities.getValueHolderIdentifiableView(node);
		}
		
		return assignmentSet.isAssignedDontCheck(node0, singleTypeID);
	}
}
