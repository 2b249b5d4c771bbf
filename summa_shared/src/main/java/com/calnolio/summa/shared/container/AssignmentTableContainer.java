package com.calnolio.summa.shared.container;

import com.calnolio.summa.shared.AssignmentKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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

	/** Takes over all assignments of the other table (as copies, so later changes of either stay apart). */
	public void updateBy(@NotNull AssignmentTableContainer other) {
		accountAssignments.updateBy(other.accountAssignments);
		accountingAreaAssignments.updateBy(other.accountingAreaAssignments);
		legalEntityPartnerAssignments.updateBy(other.legalEntityPartnerAssignments);
		timeLevelAssignments.updateBy(other.timeLevelAssignments);
		transactionTypeAssignments.updateBy(other.transactionTypeAssignments);
		valuationLevelAssignments.updateBy(other.valuationLevelAssignments);
		transactionCurrencyAssignments.updateBy(other.transactionCurrencyAssignments);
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
				created.copyTargetFrom(existing);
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

		/** The assignments of the keys of the account type (null: the keys without one). */
		@NotNull
		public Collection<Assignment> values(@Nullable String accountType) {
			List<Assignment> result = new ArrayList<>();
			for (Assignment assignment : assignments.values()) {
				if (Objects.equals(assignment.getKey().getAccountType(), accountType)) {
					result.add(assignment);
				}
			}
			return result;
		}

		/** Whether no key of the account type (null: none without one) is in the map. */
		public boolean isEmpty(@Nullable String accountType) {
			return values(accountType).isEmpty();
		}

		/** The assignments without a target. */
		@NotNull
		public Collection<Assignment> extractNotAssigned() {
			List<Assignment> result = new ArrayList<>();
			for (Assignment assignment : assignments.values()) {
				if (!assignment.isAssigned()) {
					result.add(assignment);
				}
			}
			return result;
		}

		/** The assignments of the account type (null: the keys without one) that have no target. */
		@NotNull
		public Collection<Assignment> extractNotAssigned(@Nullable String accountType) {
			List<Assignment> result = new ArrayList<>();
			for (Assignment assignment : values(accountType)) {
				if (!assignment.isAssigned()) {
					result.add(assignment);
				}
			}
			return result;
		}

		@NotNull
		public Iterator<Assignment> getAssignmentIterator() {
			return values().iterator();
		}

		/** The keys with their assignments; the map can't be changed through it. */
		@NotNull
		public Iterator<Map.Entry<AssignmentKey, Assignment>> getAssignmentEntryIterator() {
			return Collections.unmodifiableMap(assignments).entrySet().iterator();
		}

		/** Replaces the assignments by copies of those of the other map. */
		public void updateBy(@NotNull AssignmentMap other) {
			assignments.clear();
			for (Assignment assignment : other.assignments.values()) {
				assignments.put(assignment.getKey(), assignment.copy());
			}
		}

		/** Removes the assignment of the key; returns it, null if there was none. */
		@Nullable
		public Assignment removeAssignment(@NotNull AssignmentKey key) {
			return assignments.remove(key);
		}
	}

	/**
	 * A name found in the imported data and the OID of the object it is assigned to.
	 */
	public static class Assignment implements Serializable {

		private final AssignmentKey key;
		private long assignmentOID = NOT_ASSIGNED;
		@Nullable
		private com.calnolio.identifiable.shared.datamodel.IdentifiableView target;
		private boolean targetReadPermission = true;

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

		/**
		 * Assigns the key to the target (null: to none).
		 *
		 * @param targetReadPermission whether the user may see the target
		 * @return whether the assignment changed
		 */
		public boolean setAssignment(@Nullable com.calnolio.identifiable.shared.datamodel.IdentifiableView target, boolean targetReadPermission) {
			long newOID = target == null ? NOT_ASSIGNED : target.getObjectID();
			boolean changed = newOID != assignmentOID || this.targetReadPermission != targetReadPermission;
			this.assignmentOID = newOID;
			this.target = target;
			this.targetReadPermission = targetReadPermission;
			return changed;
		}

		/** The target as it was assigned (null when not known here, e.g. assigned elsewhere, or not assigned). */
		@Nullable
		public com.calnolio.identifiable.shared.datamodel.IdentifiableView getTarget() {
			return target;
		}

		/** A copy that can be changed on its own. */
		@NotNull
		Assignment copy() {
			Assignment copy = new Assignment(key);
			copy.copyTargetFrom(this);
			return copy;
		}

		void copyTargetFrom(@NotNull Assignment other) {
			this.assignmentOID = other.assignmentOID;
			this.target = other.target;
			this.targetReadPermission = other.targetReadPermission;
		}

		/** Whether the user may see the target of the assignment. */
		public boolean hasTargetReadPermission() {
			return targetReadPermission;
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

		@NotNull
		@Override
		Assignment copy() {
			TechnicalConfigAssignment copy = new TechnicalConfigAssignment(getKey());
			copy.copyTargetFrom(this);
			copy.technicalConfigs.putAll(technicalConfigs);
			return copy;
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

		/** The data sources (business events) that carry a technical configuration, ascending. */
		public long[] getAllDataSourceOIDsWithTechnicalConfigs() {
			return technicalConfigs.keySet().stream().mapToLong(Long::longValue).sorted().toArray();
		}

		/** The technical configurations as XML: one element per data source holding its configuration. */
		public ln.xml.LNElement buildXML() {
			ln.xml.LNElement root = new ln.xml.LNElement("TechnicalConfigs");
			for (long oid : getAllDataSourceOIDsWithTechnicalConfigs()) {
				ln.xml.LNElement source = new ln.xml.LNElement("DataSource");
				source.setAttribute("oid", String.valueOf(oid));
				source.addChild(technicalConfigs.get(oid).getElement());
				root.addChild(source);
			}
			return root;
		}
	}
}
