/*
 * Builds a selectable list of account matches from an account framework and applies the ticked
 * ones. doInit reads the framework's panel data through the server bridge and flattens its nested
 * number ranges into one list sorted by start. For each assignment whose source name yields a
 * number, it finds the position of the covering range, then searches the target tree below that
 * position for an account whose name yields the same number. The resulting matches feed both the
 * table model and the count label. applyAssignments later writes the ticked matches and reports
 * the framework through the callback stored by doInit, so doInit must run first.
 */
package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.summa.shared.container.AssignmentTableContainer.Assignment;
import com.calnolio.summa.shared.container.accountframework.NumberRangeContainer;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Auto-assignment of accounts by an account framework: the number in a source name is looked up
 * in the framework's number ranges, and the account of that number below the position of the
 * deepest matching range becomes the target.
 */
final class FrameworkAssignmentPanel extends AutoAssignDialog.AutoAssignPanel {

	/**
	 * May be null; doInit then finds no matches, the headline says none can be assigned, and
	 * applyAssignments still passes null to the callback.
	 */
	private final IdentifiableView framework;
	/**
	 * Only returned by isReadyToApply; matching ignores it.
	 */
	private final boolean renameToSource;
	private final LNLabel headerLabel = LNLabel.createEmptyText();
	private final LNLabel countLabel = LNLabel.createEmptyText();
	/**
	 * Table rows map to this list by index, so it is only rebuilt in doInit, which fires
	 * fireTableDataChanged afterwards.
	 */
	private final List<Match> matches = new ArrayList<>();
	private final MatchTableModel tableModel = new MatchTableModel();
	/**
	 * Stored by doInit; applyAssignments and findAccount call it, so calling them before doInit
	 * throws a NullPointerException.
	 */
	private AutoAssignDialog.AutoAssignCallback callback;

	FrameworkAssignmentPanel(@Nullable IdentifiableView framework, boolean renameToSource) {
		this.framework = framework;
		this.renameToSource = renameToSource;
		FormLayout layout = FormLayout.createEmbeddedDefault(this);
		JTable table = new JTable(tableModel);
		// Keeps the checkbox column at most 80 pixels wide, so the two name columns share the
		// rest.
		table.getColumnModel().getColumn(0).setMaxWidth(80);
		JScrollPane scrollPane = new JScrollPane(table);
		layout.add(0, 0, headerLabel);
		layout.add(0, 1, scrollPane, FormAlignment.BOTH_FILL);
		layout.add(0, 2, countLabel);
		// Only the scroll pane grows with the panel, so the header and count labels keep their
		// natural height.
		layout.addColumnToFillIfSpaceAvailable(scrollPane);
		layout.addRowToFillIfSpaceAvailable(scrollPane);
	}

	@Override
	void applyAssignments() {
		// Only ticked matches are written; an unticked match leaves its assignment untouched.
		for (Match match : matches) {
			if (match.selected) {
				match.assignment.setAssignment(match.target, true);
			}
		}
		// the framework assigned by becomes the table's Kontenrahmen, which Speichern keeps
		callback.assignmentComplete(AssignmentTableDPSectionModel.ACCOUNT_FRAMEWORK_KEY, framework);
	}

	@Override
	@NotNull
	Data getOkButtonText() {
		return UIText.DE("Zuordnen");
	}

	@Override
	@NotNull
	Data getHeadline() {
		if (matches.isEmpty()) {
			return UIText.DE("Es können keine Konten gemäß Kontenrahmen automatisch zugeordnet werden!");
		}
		return UIText.DE("Folgende Konten können gemäß Kontenrahmen automatisch zugeordnet werden:");
	}

	@Override
	boolean isReadyToApply() {
		return renameToSource;
	}

	@Override
	protected boolean doInit(DetailPanelContext context, AutoAssignDialog.AutoAssignCallback assignCallback,
			Collection<Assignment> assignments) {
		this.callback = assignCallback;
		// Clearing first makes doInit repeatable: a second call replaces the earlier matches
		// instead of appending to them.
		matches.clear();
		if (framework != null) {
			Map<String, Object> data = SarahAccessBridge.getInstance().getPanelData(context, framework);
			List<NumberRangeContainer> ranges = new ArrayList<>();
			// Ranges arrive nested; collect flattens them depth-first, parent before children, so
			// the sort below orders ranges of every depth together.
			collect(data.get("keyAssignedNumberRanges"), ranges);
			// List.sort is stable, so a child range starting at the same index as its parent stays
			// after it and wins in findPosition. The sorted order lets findPosition stop early:
			// with starts 1000, 1200 and 2000 and the number 1250, it checks two ranges and breaks
			// at 2000.
			ranges.sort(Comparator.comparingLong(NumberRangeContainer::getFirstRangeIndex));
			// A missing or non-numeric last index falls back to Long.MAX_VALUE, so no upper bound
			// applies.
			long last = toLong(data.get("keyLastRangeIndex"), Long.MAX_VALUE);
			Map<String, IdentifiableView> accounts = callback.buildKeyToTargetNodeMap(AssignmentModeDialog.KEY_TYPE_NUMBER);
			for (Assignment assignment : assignments) {
				// Names that yield no number key are skipped. Keys that don't parse as a long,
				// including those beyond the long range, are skipped as well.
				String key = AssignmentModeDialog.normalizeKey(assignment.getSourceName(), AssignmentModeDialog.KEY_TYPE_NUMBER);
				if (key == null) {
					continue;
				}
				long number;
				try {
					number = Long.parseLong(key);
				} catch (NumberFormatException e) {
					continue;
				}
				// a range holds a position: the target is the account of the same number below it
				PositionTreeDataNode position = findPosition(ranges, number, last);
				// No match is recorded unless both a position and an account below it are found.
				IdentifiableView target = position == null ? null : findAccount(accounts.values(), position, key);
				if (target != null) {
					matches.add(new Match(assignment, target));
				}
			}
		}
		// Table rows, headline and count are refreshed together after the rebuild.
		tableModel.fireTableDataChanged();
		headerLabel.setText(getHeadline());
		updateCount();
		// False when nothing matched, which includes a null framework.
		return !matches.isEmpty();
	}

	/** The account of the number below the position, in the target tree of the table's accounts. */
	@Nullable
	private IdentifiableView findAccount(Collection<IdentifiableView> accounts, PositionTreeDataNode position, String key) {
		// The first account whose tree contains the position decides the result, found or not;
		// later accounts are not searched.
		for (IdentifiableView account : accounts) {
			// Accounts that aren't tree nodes have no root and are passed over.
			TreeDataNode root = account instanceof TreeDataNode ? (TreeDataNode) account : null;
			while (root != null && root.getParent() != null) {
				root = root.getParent();
			}
			TreeDataNode below = root == null ? null : root.searchFirstRepresentant(position.getObjectID());
			if (below != null) {
				// Walks the subtree under the position. The first node whose name normalizes to
				// the same key and which validateTargetNode returns non-null for is the target.
				Iterator<TreeDataNode> nodes = TreeDataNode.createTreeIterator(below);
				while (nodes.hasNext()) {
					TreeDataNode node = nodes.next();
					IdentifiableView target = key.equals(AssignmentModeDialog.normalizeKey(node.getName(), AssignmentModeDialog.KEY_TYPE_NUMBER))
							? callback.validateTargetNode(node, false) : null;
					if (target != null) {
						return target;
					}
				}
				return null;
			}
		}
		return null;
	}

	/** The position of the last range starting at or below the number; ranges are sorted by start. */
	@Nullable
	private static PositionTreeDataNode findPosition(List<NumberRangeContainer> ranges, long number, long last) {
		// A number past the last range index has no position at all, even if some range starts
		// below it.
		if (number > last) {
			return null;
		}
		PositionTreeDataNode found = null;
		for (NumberRangeContainer range : ranges) {
			// Range ends are not checked. With starts 100 (position A), 150 (no position) and 200
			// (position B), the number 170 yields A.
			if (range.getFirstRangeIndex() > number) {
				break;
			}
			// a later (deeper or following) range without position does not hide an outer one
			if (range.getAssignedPosition() != null) {
				found = range.getAssignedPosition();
			}
		}
		return found;
	}

	/**
	 * Accepts a range, a collection, or collections nested in collections; anything else, null
	 * included, adds nothing.
	 */
	private static void collect(Object node, List<NumberRangeContainer> result) {
		if (node instanceof NumberRangeContainer) {
			NumberRangeContainer range = (NumberRangeContainer) node;
			result.add(range);
			for (int i = 0; i < range.getChildCount(); i++) {
				collect(range.getChild(i), result);
			}
		} else if (node instanceof Collection) {
			for (Object child : (Collection<?>) node) {
				collect(child, result);
			}
		}
	}

	private static long toLong(Object value, long fallback) {
		// Null or a non-Number value gives the fallback.
		return value instanceof Number ? ((Number) value).longValue() : fallback;
	}

	/**
	 * Runs after doInit and after each checkbox change, so the label always shows the ticked
	 * count.
	 */
	private void updateCount() {
		int count = 0;
		for (Match match : matches) {
			if (match.selected) {
				count++;
			}
		}
		countLabel.setText(AutoAssignmentMessage.ACCOUNTS.getCountMessage(count));
	}

	/**
	 * One table row: an assignment with the target found for it; every match starts ticked.
	 */
	private static final class Match {
		final Assignment assignment;
		final IdentifiableView target;
		boolean selected = true;

		Match(Assignment assignment, IdentifiableView target) {
			this.assignment = assignment;
			this.target = target;
		}
	}

	private final class MatchTableModel extends AbstractTableModel {
		@Override
		public int getRowCount() {
			return matches.size();
		}

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
				case 0:
					return DisplayDataFormatContextManager.toDisplayString(UIText.DE("Zuordnen"));
				case 1:
					return DisplayDataFormatContextManager.toDisplayString(UIText.DE("Bezeichnung in der Datenquelle"));
				default:
					return DisplayDataFormatContextManager.toDisplayString(UIText.DE("Konto in der Datenbank"));
			}
		}

		@Override
		public Class<?> getColumnClass(int column) {
			// Declaring Boolean makes JTable render and edit column 0 as a checkbox.
			return column == 0 ? Boolean.class : String.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Only the checkbox can be edited; source and target names are read-only.
			return column == 0;
		}

		@Override
		public Object getValueAt(int row, int column) {
			Match match = matches.get(row);
			switch (column) {
				case 0:
					return match.selected;
				case 1:
					return match.assignment.getSourceName();
				default:
					// The target's name is converted for display on every call, so it is never
					// cached.
					return DisplayDataFormatContextManager.toDisplayString(match.target.getNameData());
			}
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			if (column == 0) {
				// Any value other than Boolean.TRUE unticks the row.
				matches.get(row).selected = Boolean.TRUE.equals(value);
				updateCount();
			}
		}
	}
}
