/*
 * Supplies AuditTrailRQLService with the assistant node and the requested deltas. It also supplies
 * values derived from the node's enclosing consolidated financial statement: its time level,
 * group, consolidation areas and months. Each value sits behind a Supplier field, and each derived
 * field starts as a reference to a resolve method. On the first call, that method builds a local
 * supplier class whose field initializer computes the value, stores the supplier in the field and
 * returns the value, so later calls read the cached result. Derived values chain through
 * statementNodeSupplier: time level, group and months need the statement node, and areas need the
 * group.
 */
package com.calnolio.summa.database.model.businessevent.rql;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.database.apps.AssistantNode;
import com.calnolio.summa.database.apps.ScriptProgramNode;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.ConsolidatedFinancialStatementNode;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.Group;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationAreaFolder;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import ln.base_util.IteratorUtil;
import ln.base_util.Tree;

import org.jetbrains.annotations.NotNull;

/**
 * The AuditTrailRQLServiceDataProvider provides complex data sets and enclosing data structures that are derived from
 * a given pair of ScriptProgramNode and intended VLD set.
 *
 * For invariant data sets particular {@link Supplier}s ensure lazy loading on demand. That is, such data sets will be
 * loaded only once on first invocation and be re-used for subsequent accesses. They cannot be re-loaded or interfered
 * after they have been created.
 *
 * <b>No manipulation of the given consolidatedFinancialStatementNode instance!</b>
 */
final class AuditTrailRQLServiceDataProvider {
	private Supplier<ScriptProgramNode> nodeSupplier;
	private Supplier<Set<ValuationLevelDelta>> deltasSupplier;
	private Supplier<ConsolidatedFinancialStatementNode> statementNodeSupplier;
	private Supplier<TimeLevel> timeLevelSupplier;
	private Supplier<Group> groupSupplier;
	private Supplier<Set<ConsolidationArea>> areasSupplier;
	private Supplier<Set<Month>> monthsSupplier;

	/**
	 * Creates a data provider. No data sets are loaded at this stage. Though the given node is validated.
	 *
	 * @param node a node for which to provide data
	 * @param deltas the valuation level deltas that specify the context of audit trail permission checks
	 *
	 * @throws IllegalUserActionException if the given node instance refers to a Smart Accounting workspace
	 */
	AuditTrailRQLServiceDataProvider(@NotNull ScriptProgramNode node,
	                                 @NotNull Set<ValuationLevelDelta> deltas) {
		// Validation is the only work done eagerly; a node the validator rejects throws
		// IllegalUserActionException before any supplier is set.
		AuditTrailRQLServiceValidator.checkNotSmartAccounting(node);
		nodeSupplier = () -> node;
		deltasSupplier = () -> deltas;
		// These method references stand in until first use; each resolve method then swaps in its
		// caching supplier.
		statementNodeSupplier = this::getStatementNode;
		timeLevelSupplier = this::resolveTimeLevel;
		groupSupplier = this::resolveGroup;
		areasSupplier = this::resolveAreas;
		monthsSupplier = this::resolveMonths;
	}

	ScriptProgramNode getNode() {
		return nodeSupplier.get();
	}

	Set<ValuationLevelDelta> getDeltas() {
		return deltasSupplier.get();
	}

	TimeLevel getTimeLevel() {
		return timeLevelSupplier.get();
	}

	Group getGroup() {
		return groupSupplier.get();
	}

	Set<ConsolidationArea> getAreas() {
		return areasSupplier.get();
	}

	Set<Month> getMonths() {
		return monthsSupplier.get();
	}

	@NotNull
	private ConsolidatedFinancialStatementNode getStatementNode() {
		class _1HeavySupplier implements Supplier<ConsolidatedFinancialStatementNode> {
			/**
			 * The field initializer runs while the supplier is constructed, so the parent walk
			 * happens once, just before this supplier replaces the method reference.
			 */
			private final ConsolidatedFinancialStatementNode statementNode = findStatementNode();

			@Override
			public ConsolidatedFinancialStatementNode get() {
				return statementNode;
			}

			@NotNull
			private ConsolidatedFinancialStatementNode findStatementNode() {
				// The node must be an AssistantNode, or the cast throws ClassCastException; the
				// walk starts at its parent, so the node itself is never matched.
				Node node = ((AssistantNode) nodeSupplier.get()).getParent();
				while (node != null) {
					if (node instanceof ConsolidatedFinancialStatementNode) {
						return (ConsolidatedFinancialStatementNode) node;
					}
					node = node.getParent();
				}
				// Reached when the walk climbs past the root without meeting a statement node;
				// nothing is cached in that case, so the next call walks again.
				throw new IllegalStateException("Should not happen: the specified ScriptProgramNode instance " +
						"(consolidation assistant) must have a parent of type ConsolidatedFinancialStatementNode!");
			}
		}
		// After the first call the field already holds the caching supplier, so this guard keeps a
		// repeated call from recomputing the value.
		if (!_1HeavySupplier.class.isInstance(statementNodeSupplier)) {
			statementNodeSupplier = new _1HeavySupplier();
		}
		return statementNodeSupplier.get();
	}

	@NotNull
	private TimeLevel resolveTimeLevel() {
		class _2HeavySupplier implements Supplier<TimeLevel> {
			private final TimeLevel timeLevel = findTimeLevel();

			@Override
			public TimeLevel get() {
				return timeLevel;
			}

			@NotNull
			private TimeLevel findTimeLevel() {
				// Calling statementNodeSupplier.get() first resolves the statement node if it is
				// still unresolved.
				InnerMultidimensionalTree tree = statementNodeSupplier.get().getTree();
				assert tree != null;
				Identifiable timeLevelDimension = tree.getDimensionElement(TreeDimension.TIME_LEVEL);
				// Throws IllegalArgumentException when the tree's time level dimension element is
				// not a TimeLevel, before the cast below is reached.
				AuditTrailRQLServiceValidator.checkTimeLevel(timeLevelDimension);
				return (TimeLevel) timeLevelDimension;
			}
		}
		if (!_2HeavySupplier.class.isInstance(timeLevelSupplier)) {
			timeLevelSupplier = new _2HeavySupplier();
		}
		return timeLevelSupplier.get();
	}

	@NotNull
	private Group resolveGroup() {
		class _3HeavySupplier implements Supplier<Group> {
			private final Group group = findGroup();

			@Override
			public Group get() {
				return group;
			}

			@NotNull
			private Group findGroup() {
				InnerMultidimensionalTree tree = statementNodeSupplier.get().getTree();
				assert tree != null;
				Identifiable groupDimension = tree.getDimensionElement(TreeDimension.GROUP);
				// Throws IllegalArgumentException when the group dimension element is not a Group,
				// before the cast below is reached.
				AuditTrailRQLServiceValidator.checkGroup(groupDimension);
				return (Group) groupDimension;
			}
		}
		if (!_3HeavySupplier.class.isInstance(groupSupplier)) {
			groupSupplier = new _3HeavySupplier();
		}
		return groupSupplier.get();
	}

	private Set<ConsolidationArea> resolveAreas() {
		class _4HeavySupplier implements Supplier<Set<ConsolidationArea>> {
			private final Set<ConsolidationArea> areas = findAreas();

			@Override
			public Set<ConsolidationArea> get() {
				return areas;
			}

			@NotNull
			private Set<ConsolidationArea> findAreas() {
				// Getting the group first resolves the statement node and the group if they are
				// still unresolved; the walk then goes depth first from the group's fix
				// consolidation area folder, taking each element's children from its child
				// iterator.
				ConsolidationAreaFolder root =
						groupSupplier.get().getFixConsolidationAreaFolder();
				Iterator<ConsolidationArea> it = IteratorUtil.getTypeFilterIterator(IteratorUtil.getTreeIterator(
						IteratorUtil.TreeIteratorType.Depth_First,
						new Tree<ConsolidationAreaElement>() {
							@Override
							public ConsolidationAreaElement getRoot() {
								return root;
							}

							@Override
							public Iterator<ConsolidationAreaElement>
							getChildren(ConsolidationAreaElement node) {
								return node.getChildParentSupport().getChildIterator();
							}
						}),
						element -> {
							// Maps each element to itself, cast to ConsolidationArea, when it is
							// one, and to null otherwise.
							if (element instanceof ConsolidationArea) {
								return (ConsolidationArea) element;
							}
							return null;
						});
				return IteratorUtil.buildSet(it);
			}
		}
		if (!_4HeavySupplier.class.isInstance(areasSupplier)) {
			areasSupplier = new _4HeavySupplier();
		}
		return areasSupplier.get();
	}

	@NotNull
	private Set<Month> resolveMonths() {
		class _5HeavySupplier implements Supplier<Set<Month>> {
			private final Set<Month> months = findMonths();

			@Override
			public Set<Month> get() {
				return months;
			}

			private Set<Month> findMonths() {
				MonthRange range = statementNodeSupplier.get().getMonthRange();
				// A LinkedHashSet keeps the range's order; for example, a range with a month count
				// of 3 yields the months at positions 0, 1 and 2, in that order.
				Set<Month> result = new LinkedHashSet<>();
				for (int i = 0; i < range.getMonthCount(); i++) {
					result.add(range.getMonthAt(i));
				}
				return result;
			}
		}
		if (!_5HeavySupplier.class.isInstance(monthsSupplier)) {
			monthsSupplier = new _5HeavySupplier();
		}
		return monthsSupplier.get();
	}
}
