/*
 * Shows, as a two-level tree table, the account frameworks assigned to a position and the number
 * ranges beneath each, read from the section model's "accountFrameworkData" list. Setting the
 * section model attaches a listener to that property, and each change reruns refreshView.
 * refreshView switches between the table and an empty-state label, recalculates column widths,
 * resets the tree and expands it fully. The inner tree model supplies both data and formats,
 * walking a sentinel root whose children are the list entries and whose grandchildren come from
 * each container's own children.
 */
package com.calnolio.summa.client.sections.position.properties;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableFormatViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableRowFormat;
import com.calnolio.lisa.widgets.treetable.NodeHeightContainer;
import com.calnolio.summa.shared.container.accountframework.NumberRangeContainer;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Panel only displaying the account frameworks and number ranges assigned to a position.
 */
class AccountFrameworkRangePanel extends InnerFormPanel {

	private static final UIText frameworkTitle = UIText.DE("Kontenrahmen und Nummernkreis");
	private static final UIText rangeFromTitle = UIText.DE("von (DE:Zahlenwert)");
	private static final UIText rangeToTitle = UIText.DE("bis");

	/**
	 * Source of the range list; stays null until setDPSectionModel is called, and until then the
	 * tree shows no rows.
	 */
	private DPSectionModel model;

	private NumberRangeTreeModel treeModel;
	private LNTreeTable treeTable;
	private LNLabel captionLabel;
	private LNLabel emptyLabel;

	private PropertyChangeListener modelListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			refreshView();
		}
	};

	AccountFrameworkRangePanel() {
		treeModel = new NumberRangeTreeModel();
		treeTable = new LNTreeTable(treeModel, treeModel);
		captionLabel = LNLabel.createCaption(UIText.DE("Folgende Nummernkreise sind dieser Position zugeordnet:"));
		emptyLabel = new LNLabel(UIText.DE("Dieser Position sind keine Nummernkreise zugeordnet."));
		buildLayout();
	}

	void setDPSectionModel(DPSectionModel model) {
		// Detaches from the previous model first so that model's changes no longer refresh this
		// panel.
		if (this.model != null) {
			this.model.getPropertyChangeFacade().removePropertyChangeListener(modelListener);
		}
		this.model = model;
		// The argument must not be null, since its facade is dereferenced here; the immediate
		// refreshView then shows the data already present.
		this.model.getPropertyChangeFacade().addPropertyChangeListener("accountFrameworkData", modelListener);
		refreshView();
	}

	private void buildLayout() {
		// Hiding the sentinel root makes the frameworks appear as top-level rows.
		treeTable.setRootVisible(false);

		FormLayout layout = FormLayout.createEmbeddedDefault(this);
		layout.add(0, 0, captionLabel, FormAlignment.HORIZONTAL_FILL);
		layout.add(0, 1, treeTable, FormAlignment.VERTICAL_FILL);
		// The empty-state label shares the table's cell; refreshView keeps exactly one of the two
		// visible.
		layout.add(0, 1, emptyLabel, FormAlignment.NORTHWEST);
		layout.addColumnToFillIfSpaceAvailable(treeTable);
		layout.addRowToFillIfSpaceAvailable(treeTable);
		layout.setRowToCrunchIfNecessary(treeTable, 50);
	}

	private void refreshView() {
		// Reads the root's child count; with no model or a null list this is 0, so only the empty
		// label shows.
		boolean hasData = treeModel.hasRows();
		treeTable.setVisible(hasData);
		captionLabel.setVisible(hasData);
		emptyLabel.setVisible(!hasData);
		// Widths of all three columns are recalculated so they follow the lengths of the new names
		// and numbers.
		treeTable.calcPreferredColumnWidth(0, false);
		treeTable.calcPreferredColumnWidth(1, false);
		treeTable.calcPreferredColumnWidth(2, false);
		// The full reset makes the table rebuild from the current list, and expandAll afterwards
		// opens every framework so its ranges are visible without clicking.
		treeModel.fireTreeTableTotalReset();
		treeTable.expandAll();
	}

	/**
	 * Never returns null: a missing model or a missing property both yield the shared empty list,
	 * so the tree callbacks can call size, get and indexOf on the result directly.
	 */
	private List getFrameworkRanges() {
		if (model == null) {
			return Collections.EMPTY_LIST;
		}
		List l = (List) model.get("accountFrameworkData");
		if (l == null) {
			return Collections.EMPTY_LIST;
		}
		return l;
	}

	/**
	 * A simple model showing the account frameworks and their number ranges in a treetable.
	 */
	private class NumberRangeTreeModel extends AbstractLNTreeTableFormatViewModel {

		/**
		 * Sentinel root; nodes are compared to it by identity, and getParent returns it for
		 * frameworks whose container has no parent.
		 */
		private static final String ROOT_KEY = "ROOT";

		/**
		 * Unscaled base widths for the name, start and end columns; getColumnWidth scales them for
		 * display and setColumnWidth overwrites entries.
		 */
		private int[] columnWidths = {100, 50, 50};
		private final LNCellFormat nameFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		private final LNCellFormat rangeFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
		private final LNCellFormat centerLabelFormat = LNCellFormatFactory.FORMAT_COLUMN_LABEL_CENTER.cloneFormat();
		private final LNCellFormat leftLabelFormat = LNCellFormatFactory.FORMAT_COLUMN_LABEL_LEFT.cloneFormat();

		public NumberRangeTreeModel() {
			super(ROOT_KEY);
			nameFormat.setBorderStyle(3, LNCellBorderStyle.BLACK);
		}

		@Override
		protected boolean setDataItem(Object node, int column, Object value) {
			// Cells are read-only: every edit is rejected.
			return false;
		}

		@Override
		public Object getParent(Object node) {
			// Only containers have a parent: a top-level framework (null parent) hangs off
			// ROOT_KEY, a range hangs off its framework, and the root itself gets null.
			if (node instanceof NumberRangeContainer.PositionPropertiesContainer) {
				NumberRangeContainer.PositionPropertiesContainer pos = (NumberRangeContainer.PositionPropertiesContainer) node;
				if (pos.getParent() == null) {
					return ROOT_KEY;
				} else {
					return pos.getParent();
				}
			}
			return null;
		}

		@Override
		public Object getChild(Object node, int index) {
			// Root children are the list entries by index; a container's children come from the
			// container itself, and any other node has none.
			if (node == ROOT_KEY) {
				List l = getFrameworkRanges();
				return l.get(index);
			} else if (node instanceof NumberRangeContainer.PositionPropertiesContainer) {
				NumberRangeContainer.PositionPropertiesContainer pos = (NumberRangeContainer.PositionPropertiesContainer) node;
				return pos.getChild(index);
			}
			return null;
		}

		@Override
		public int getChildCount(Object node) {
			if (node == ROOT_KEY) {
				List l = getFrameworkRanges();
				return l.size();
			} else if (node instanceof NumberRangeContainer.PositionPropertiesContainer) {
				NumberRangeContainer.PositionPropertiesContainer container = (NumberRangeContainer.PositionPropertiesContainer) node;
				return container.getChildCount();
			}
			return 0;
		}

		@Override
		public int getIndexOfChild(Object node, Object child) {
			if (node == ROOT_KEY) {
				// Root lookup uses the list's own indexOf; below the root the children are scanned
				// with Util.equals; -1 means not found or an unknown parent.
				return getFrameworkRanges().indexOf(child);
			} else if (node instanceof NumberRangeContainer.PositionPropertiesContainer) {
				NumberRangeContainer.PositionPropertiesContainer pos = (NumberRangeContainer.PositionPropertiesContainer) node;
				for (int i = 0; i < pos.getChildCount(); i++) {
					if (Util.equals(child, pos.getChild(i))) {
						return i;
					}
				}
				return -1;
			}
			return -1;
		}

		@Override
		public boolean isLeaf(Object node) {
			// Leaf status follows the child count, so the root is a leaf while the list is empty.
			return getChildCount(node) == 0;
		}

		@Override
		public Object getDataItem(Object node, int columnIndex) {
			if (node instanceof NumberRangeContainer.PositionPropertiesContainer) {
				NumberRangeContainer.PositionPropertiesContainer container =
						(NumberRangeContainer.PositionPropertiesContainer) node;
				if (columnIndex == 0) {
					return container.getName();
				} else if (columnIndex == 1) {
					// A negative start or end index leaves the cell empty; otherwise it is wrapped
					// for display. For example, a start of 1000 becomes FormattedNumber(1000, 0,
					// true), while -1 gives null.
					long startIndex = container.getStartIndex();
					if (startIndex < 0) {
						return null;
					} else {
						return new FormattedNumber(startIndex, 0, true);
					}
				} else if (columnIndex == 2) {
					long endIndex = container.getEndIndex();
					if (endIndex < 0) {
						return null;
					} else {
						return new FormattedNumber(endIndex, 0, true);
					}
				}
			}
			return null;
		}

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public int getColumnLabelRowCount() {
			// One header row; labels asked for outside columns 0 to 2 are null.
			return 1;
		}

		@Override
		public Object getColumnLabel(int rowIndex, int columnIndex) {
			switch(columnIndex) {
				case 0:
					return frameworkTitle;
				case 1:
					return rangeFromTitle;
				case 2:
					return rangeToTitle;
			}
			return null;
		}

		@NotNull
		@Override
		public Symbol getSymbol(Object node) {
			// Top-level frameworks, those without a parent, get the framework icon and nested
			// ranges the range icon.
			NumberRangeContainer.PositionPropertiesContainer container = (NumberRangeContainer.PositionPropertiesContainer) node;
			if (container.getParent() == null) {
				return Symbol.ACCOUNT_FRAMEWORK_16;
			} else {
				return Symbol.ACCOUNT_RANGE_16;
			}
		}

		@Override
		public int getRowHeight(Object node, boolean expanded, UIScaleContext uiScaleContext) {
			// Row height comes from the same row format that getRowFormat uses, so height and
			// format stay consistent per node.
			return getRowFormatFor(node).getHeight(expanded, uiScaleContext);
		}


		@Override
		public void setRowHeight(Object node, int height) {
			// not adjustable
		}

		@Override
		public void setRowHeight(NodeHeightContainer[] data) {
			// not adjustable
		}

		@Override
		public int getColumnWidth(int columnIndex, UIScaleContext uiScaleContext) {
			// Base widths are scaled for the current UI context, e.g. the name column's 100
			// becomes uiScaleContext.scaleValue(100).
			return uiScaleContext.scaleValue(columnWidths[columnIndex]);
		}

		@Override
		public void setColumnWidth(int columnIndex, int newWidth) {
			// Stores the given width as is and fires a column-width change event.
			columnWidths[columnIndex] = newWidth;
			fireTreeTableColumnWidthChanged();
		}

		@Override
		public void setColumnWidth(ColumnWidthContainer[] data) {
			for (ColumnWidthContainer d : data) {
				// Applies each entry in turn, so one change event fires per entry.
				setColumnWidth(d.getColumn(), d.getWidth());
			}
		}

		@Override
		public double getColumnAdjustingWeight(int column) {
			return 0;
		}

		@Override
		public void setColumnAdjustingWeight(int column, double weight) {
			// not adjustable
		}

		@Override
		public LNCellFormat getCellFormat(Object node, int columnIndex, boolean expanded) {
			// no cell-specific format
			return null;
		}

		@Override
		public LNCellFormat getColumnCellFormat(int columnIndex, boolean expanded) {
			// Column 0 uses the left-aligned name format and the range columns the centred one;
			// the header formats in getColumnLabelFormat follow the same split.
			if (columnIndex == 0) {
				return nameFormat;
			} else {
				return rangeFormat;
			}
		}

		@Override
		public LNCellFormat getRowFormat(Object node, boolean expanded) {
			LNTreeTableRowFormat format = getRowFormatFor(node);
			if (expanded) {
				return format.getExpandedRowFormat();
			} else {
				return format.getRowFormat();
			}
		}

		@Override
		public LNCellFormat getColumnLabelFormat(int row, int column, boolean expanded) {
			if (column == 0) {
				return leftLabelFormat;
			} else {
				return centerLabelFormat;
			}
		}

		@Override
		public int getColumnLabelRowHeight(int row, UIScaleContext uiScaleContext) {
			return 20;
		}

		private LNTreeTableRowFormat getRowFormatFor(Object node) {
			// The root and top-level frameworks share the folder format; nested ranges use the
			// content format.
			if (node == ROOT_KEY) {
				return Resources.getInstance().getRowFormat(Resources.FORMAT_FOLDER_4_STANDARD);
			}

			NumberRangeContainer.PositionPropertiesContainer container =
					(NumberRangeContainer.PositionPropertiesContainer) node;
			if (container.getParent() == null) {
				return Resources.getInstance().getRowFormat(Resources.FORMAT_FOLDER_4_STANDARD);
			} else {
				return Resources.getInstance().getRowFormat(Resources.FORMAT_CONTENT_BLUE);
			}

		}

		private boolean hasRows() {
			// True once the model's list has at least one entry.
			return getChildCount(ROOT_KEY) > 0;
		}
	}
}
