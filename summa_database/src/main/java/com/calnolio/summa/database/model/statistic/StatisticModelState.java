package com.calnolio.summa.database.model.statistic;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.StateType;
import com.calnolio.summa.shared.container.state.StatisticModelStateTreeDataNode;
import com.calnolio.summa.shared.container.state.StatisticModelStateTreeDataNode.AssignmentType;

import java.util.Map;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentLinkedHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.InstanceConstructorElement;

/**
 * The faulty assignments found for one statistic model: per kind of fault, the value holders with
 * the transaction type IDs they were found for.
 */
public class StatisticModelState extends DefaultPersistentObject {

	/** In a limited container, at most this many value holders per fault and model. */
	static final int MAX_VALUE_HOLDERS = 100;
	/** In a limited container, at most this many transaction types per value holder. */
	static final int MAX_TRANSACTION_TYPES = 20;

	private PersistentMap<AssignmentType, PersistentMap<ValueHolder, PersistentMap<Long, Integer>>> assignments;

	public StatisticModelState() {
		assignments = new PersistentLinkedHashMap<>();
	}

	void reset() {
		assignments.clear();
	}

	/** True where no faulty assignment is known. */
	public boolean isOK() {
		return assignments.isEmpty();
	}

	void addExtraPositiveAssignments(ValueHolder holder, long transactionTypeId, int count) {
		add(AssignmentType.Redundant, holder, transactionTypeId, count);
	}

	void addExtraNegativeAssignments(ValueHolder holder, long transactionTypeId, int count) {
		add(AssignmentType.RedundantNegative, holder, transactionTypeId, count);
	}

	void addMissingPositiveAssignment(ValueHolder holder, long transactionTypeId) {
		add(AssignmentType.Missing, holder, transactionTypeId, 1);
	}

	void addMissingNegativeAssignment(ValueHolder holder, long transactionTypeId) {
		add(AssignmentType.MissingNegative, holder, transactionTypeId, 1);
	}

	void addUnexpectedPositiveAssignments(ValueHolder holder, long transactionTypeId, int count) {
		add(AssignmentType.Unnecessary, holder, transactionTypeId, count);
	}

	void addUnexpectedNegativeAssignments(ValueHolder holder, long transactionTypeId, int count) {
		add(AssignmentType.UnnecessaryNegative, holder, transactionTypeId, count);
	}

	void addWrongSignAssignment(ValueHolder holder, long transactionTypeId) {
		add(AssignmentType.InvertSign, holder, transactionTypeId, 1);
	}

	/** Counts are summed per value holder and transaction type; a count below 1 adds nothing. */
	private void add(AssignmentType type, ValueHolder holder, long transactionTypeId, int count) {
		if (count < 1) {
			return;
		}
		PersistentMap<ValueHolder, PersistentMap<Long, Integer>> byHolder = assignments.get(type);
		if (byHolder == null) {
			byHolder = new PersistentLinkedHashMap<>();
			assignments.put(type, byHolder);
		}
		PersistentMap<Long, Integer> byTransactionType = byHolder.get(holder);
		if (byTransactionType == null) {
			byTransactionType = new PersistentLinkedHashMap<>();
			byHolder.put(holder, byTransactionType);
		}
		Integer previous = byTransactionType.get(transactionTypeId);
		byTransactionType.put(transactionTypeId, previous == null ? count : previous + count);
	}

	/**
	 * The faults as a tree node for the statistic model, grouped by the position model of each
	 * value holder. A limited container holds at most MAX_VALUE_HOLDERS holders per fault and
	 * model and MAX_TRANSACTION_TYPES types per holder, and flags where it left some out.
	 */
	public StatisticModelStateTreeDataNode fillContainer(Identifiable statisticModel, boolean limited) {
		StatisticModelStateTreeDataNode node = new StatisticModelStateTreeDataNode(
				statisticModel.createIdentifiableView(), StateType.StatisticModelAssignments);
		for (Map.Entry<AssignmentType, PersistentMap<ValueHolder, PersistentMap<Long, Integer>>> typeEntry : assignments.entrySet()) {
			AssignmentType type = typeEntry.getKey();
			Map<Long, Integer> holdersPerModel = new java.util.HashMap<>();
			for (Map.Entry<ValueHolder, PersistentMap<Long, Integer>> holderEntry : typeEntry.getValue().entrySet()) {
				Identifiable holder = (Identifiable) holderEntry.getKey();
				long modelId = holderEntry.getKey().getPositionModel().getObjectID();
				int holders = holdersPerModel.merge(modelId, 1, Integer::sum);
				if (limited && holders > MAX_VALUE_HOLDERS) {
					node.setValueHolderHasMore(modelId, type);
					continue;
				}
				IdentifiableView view = holder.createIdentifiableView();
				int transactionTypes = 0;
				for (Long transactionTypeId : holderEntry.getValue().keySet()) {
					if (limited && ++transactionTypes > MAX_TRANSACTION_TYPES) {
						node.setTransactionsHasMore(modelId, type, holder.getObjectID());
						break;
					}
					node.addAssignmentToWritable(modelId, type, view, transactionTypeId);
				}
			}
		}
		return node;
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		if (i == 0) {
			return assignments;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int i, Object o) {
		if (i == 0) {
			assignments = (PersistentMap<AssignmentType, PersistentMap<ValueHolder, PersistentMap<Long, Integer>>>) o;
			return;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public int _ln_getFieldCount() {
		return 1;
	}

	@Override
	public String _ln_getFieldName(int i) {
		if (i == 0) {
			return "assignments";
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		if (i == 0) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	public StatisticModelState(LogConstructorElement le) {
		super(le);
	}

	public StatisticModelState(InstanceConstructorElement le) {
		super(le);
	}
}
