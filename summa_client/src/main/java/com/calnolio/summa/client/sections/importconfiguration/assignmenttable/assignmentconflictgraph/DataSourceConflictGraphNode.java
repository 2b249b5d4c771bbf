package com.calnolio.summa.client.sections.importconfiguration.assignmenttable.assignmentconflictgraph;

import com.calnolio.summa.shared.container.AssignmentTableContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** This represents an entire data source in the conflict graph */
public class DataSourceConflictGraphNode {

  private final long dataSourceOid;
  private final Map<Long, AssignmentConflictGraphNode> assignmentNodes;

  public DataSourceConflictGraphNode(long dataSourceOid) {
    this.dataSourceOid = dataSourceOid;
    assignmentNodes = new HashMap<>();
  }

  /**
   * Adds the given assignment information to the assignment node (and source node).
   *
   * @param assignment assignment which is to be added
   * @param companyName name of the company for which the assignment is being evaluated.
   */
  public void addAssignmentWithCompanyName(AssignmentTableContainer.Assignment assignment,
      String companyName) {
    // Assignments are grouped by OID. The first assignment for an OID creates the node, and later
    // ones go through addAssignment, whose OID check therefore always passes here.
    long assignmentOID = assignment.getAssignmentOID();
    if (assignmentNodes.containsKey(assignmentOID)) {
      assignmentNodes.get(assignmentOID).addAssignment(assignment, companyName);
    } else {
      assignmentNodes.put(assignmentOID, new AssignmentConflictGraphNode(assignment, companyName));
    }
  }

  /**
   * A conflict means one OID targets at least two different company names. Several keys under a
   * single company name do not count. A new list is built on every call.
   */
  public List<AssignmentConflictGraphNode> getAssignmentGraphNodesWithConflicts() {
    return assignmentNodes.values().stream()
        .filter(assignment -> assignment.getAssignmentCompanyNameEntries().size() >= 2)
        .collect(Collectors.toList());
  }

  /**
   * This also returns true when no assignment was ever added.
   */
  public boolean isConflictFree() {
    return getAssignmentGraphNodesWithConflicts().isEmpty();
  }

  public long getDataSourceOid() {
    return dataSourceOid;
  }
}
