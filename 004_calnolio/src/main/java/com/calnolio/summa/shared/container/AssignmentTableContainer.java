package com.calnolio.summa.shared.container;

import com.calnolio.summa.shared.AssignmentKey;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An assignment table of an import: for every kind of name found in the imported data (accounts,
 * accounting areas, time levels, ...) which object each name is assigned to.
 */
public class AssignmentTableContainer implements Serializable {

	/** The OID of an assignment without a target. */
	public static final long NOT_ASSIGNED = -1;

	private final String tableName;
	private final AssignmentMap accountAssignments = new AssignmentMap();
	private final AssignmentMap accountingAreaAssignments = new AssignmentMap();
	private final AssignmentMap legalEntityPartnerAssignments = new AssignmentMap();
	private final AssignmentMap timeLevelAssignments = new AssignmentMap();
	private final AssignmentMap transactionTypeAssignments = new AssignmentMap();
	private final AssignmentMap valuationLevelAssignments = new AssignmentMap();
	private final AssignmentMap transactionCurrencyAssignments = new AssignmentMap();

	public AssignmentTableContainer(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public AssignmentMap getAccountAssignments() {
		return accountAssignments;
	}

	public AssignmentMap getAccountingAreaAssignments() {
		return accountingAreaAssignments;
	}

	public AssignmentMap getLegalEntityPartnerAssignments() {
		return legalEntityPartnerAssignments;
	}

	public AssignmentMap getTimeLevelAssignments() {
		return timeLevelAssignments;
	}

	public AssignmentMap getTransactionTypeAssignments() {
		return transactionTypeAssignments;
	}

	public AssignmentMap getValuationLevelAssignments() {
		return valuationLevelAssignments;
	}

	public AssignmentMap getTransactionCurrencyAssignments() {
		return transactionCurrencyAssignments;
	}

	/**
	 * The assignments of one kind of name, in the order the names were first found.
	 */
	public static class AssignmentMap implements Serializable, Iterable<Assignment> {

		private final Map<AssignmentKey, Assignment> assignments = new LinkedHashMap<>();

		/**
		 * The assignment of the key; a new, unassigned one when there is none yet. An existing
		 * assignment without a technical config is replaced by one with it when asked for.
		 */
		@NotNull
		public Assignment getOrCreateAssignment(@NotNull AssignmentKey key, boolean withTechnicalConfig) {
			Assignment existing = assignments.get(key);
			if (existing != null && (!withTechnicalConfig || existing instanceof TechnicalConfigAssignment)) {
				return existing;
			}
			Assignment created = withTechnicalConfig ? new TechnicalConfigAssignment(key) : new Assignment(key);
			if (existing != null) {
				created.setAssignmentOID(existing.getAssignmentOID());
			}
			assignments.put(key, created);
			return created;
		}

		@Nullable
		public Assignment getAssignment(@NotNull AssignmentKey key) {
			return assignments.get(key);
		}

		/** Whether the key has an assignment with a target. */
		public boolean isAssigned(@NotNull AssignmentKey key) {
			Assignment assignment = assignments.get(key);
			return assignment != null && assignment.isAssigned();
		}

		public Collection<Assignment> values() {
			return Collections.unmodifiableCollection(assignments.values());
		}

		@NotNull
		@Override
		public Iterator<Assignment> iterator() {
			return values().iterator();
		}

		public int size() {
			return assignments.size();
		}
	}

	/**
	 * A name found in the imported data and the OID of the object it is assigned to.
	 */
	public static class Assignment implements Serializable {

		private final AssignmentKey key;
		private long assignmentOID = NOT_ASSIGNED;

		public Assignment(@NotNull AssignmentKey key) {
			this.key = key;
		}

		@NotNull
		public AssignmentKey getKey() {
			return key;
		}

		@NotNull
		public String getName() {
			return key.getName();
		}

		/** The name the assigned element has in the imported source (the name of the key). */
		@NotNull
		public String getSourceName() {
			return key.getName();
		}

		/** The OID of the target, or {@link #NOT_ASSIGNED}. */
		public long getAssignmentOID() {
			return assignmentOID;
		}

		public void setAssignmentOID(long assignmentOID) {
			this.assignmentOID = assignmentOID;
		}

		public boolean isAssigned() {
			return assignmentOID != NOT_ASSIGNED;
		}

		// identity by key, so an assignment stays one map key while its target changes
		@Override
		public boolean equals(Object o) {
			return o instanceof Assignment && ((Assignment) o).key.equals(key);
		}

		@Override
		public int hashCode() {
			return key.hashCode();
		}

		@Override
		public String toString() {
			return key + " -> " + (isAssigned() ? Long.toString(assignmentOID) : "-");
		}
	}

	/**
	 * An assignment whose name comes with the technical config of the data source, per business
	 * event the name was found in.
	 */
	public static class TechnicalConfigAssignment extends Assignment {

		private final Map<Long, TechnicalConfig> technicalConfigs = new HashMap<>();

		public TechnicalConfigAssignment(@NotNull AssignmentKey key) {
			super(key);
		}

		public void setTechnicalConfig(long businessEventId, @NotNull TechnicalConfig technicalConfig) {
			technicalConfigs.put(businessEventId, technicalConfig);
		}

		@Nullable
		public TechnicalConfig getTechnicalConfig(long businessEventId) {
			return technicalConfigs.get(businessEventId);
		}

		public Map<Long, TechnicalConfig> getTechnicalConfigs() {
			return Collections.unmodifiableMap(technicalConfigs);
		}
	}
}
