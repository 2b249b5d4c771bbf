package com.calnolio.summa.client.sections.importconfiguration.assignmenttable.assignmentconflictgraph;

import com.calnolio.summa.shared.AssignmentKey;
import com.calnolio.summa.shared.container.AssignmentTableContainer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects the keys of all assignments sharing one assignment OID, grouped by the company name they target.
 */
public class AssignmentConflictGraphNode {

  /** {@link AssignmentTableContainer.Assignment#getAssignmentOID() assignmentOID} */
  private final long assignmentOid;
  /** map from company name to the set of conflicting assignment AKs **/
  private final Map<String, Set<AssignmentKey>> companyNameToKeys = new HashMap<>();

  /**
   * The OID seen here becomes the fixed OID of this node, and every later addAssignment must match
   * it. The node never exists with an empty map, because the first company name and key are
   * recorded at creation.
   */
  AssignmentConflictGraphNode(AssignmentTableContainer.Assignment assignment, String companyName) {
    assignmentOid = assignment.getAssignmentOID();
    // The values are sets, so adding the same key twice under one company name keeps a single
    // entry.
    companyNameToKeys.computeIfAbsent(companyName, ignored -> new HashSet<>())
        .add(assignment.getKey());
  }

  /** @return the entries mapping each company name found in the assignments to its keys */
  public Set<Map.Entry<String, Set<AssignmentKey>>> getAssignmentCompanyNameEntries() {
    // This is the map's live entry set, so changes made through it alter this node.
    return companyNameToKeys.entrySet();
  }

  /**
   * This method adds the key of the given assignment.
   * 
   * @param assignment given assignments which must have the same
   *        {@link AssignmentTableContainer.Assignment#getAssignmentOID() assignmentOID}
   * @param companyName the name of the company this assignment is targetting
   * @throws IllegalArgumentException if the given assignment has a different
   *           {@link AssignmentTableContainer.Assignment#getAssignmentOID() assignmentOID}
   */
  void addAssignment(AssignmentTableContainer.Assignment assignment, String companyName)
      throws IllegalArgumentException {
    try {
      if (assignment.getAssignmentOID() != assignmentOid) {
        throw new IllegalArgumentException(
            String.format("Given assignment has the OID %d but this object tracks assignments with OID %d!",
                assignment.getAssignmentOID(), assignmentOid));
      }
    } catch (IllegalArgumentException passedThrough) {
      throw passedThrough;
    }
    // This line is reached only when the OIDs match. A company name not seen before adds a new map
    // entry, and two or more entries make this node a conflict for DataSourceConflictGraphNode.
    companyNameToKeys.computeIfAbsent(companyName, ignored -> new HashSet<>())
        .add(assignment.getKey());
  }

  public long getAssignmentOid() {
    return assignmentOid;
  }

}
