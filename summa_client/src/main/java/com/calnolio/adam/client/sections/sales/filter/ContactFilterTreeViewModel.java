/*
 * Supplies the explorer tree table with a flat list of contacts hung under one synthetic root
 * node, fetched from ContactFilterServlet for the current filter data. Each reload, triggered by
 * section selection, refresh or a new filter, replaces the list, sorts it and fires a full table
 * reset. Sorting uses one of two comparators picked by sortColumn, and sortReversed flips their
 * order. Both fields are shared with the header labels, which show the matching sort symbol. Nodes
 * below the root answer the tree questions themselves as TreeDataNode objects, and two columns are
 * shown: the node and its last check time.
 */
package com.calnolio.adam.client.sections.sales.filter;

import com.calnolio.adam.shared.ContactFilterData;
import com.calnolio.adam.shared.ContactTreeDataNode;
import com.calnolio.adam.shared.communication.servlet.imdb.ContactFilterServlet;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.applicationframe.section.explorer.AbstractExplorerViewModel;
import com.calnolio.lisa.widgets.FormattedObject;
import com.calnolio.lisa.widgets.table.LNCellImage;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_data.time.period.formats.TimeFormats;
import ln.base_data.time.point.DateTime;
import ln.base_data.time.point.UTC;
import ln.base_locale.BaseLocaleManager;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

public class ContactFilterTreeViewModel extends AbstractExplorerViewModel
{
	/** sort by names */
	public static final int SORT_NAMES = 0;
	/** sort by date */
	public static final int SORT_DATE = 1;

	/** debug this class? */
	private final static boolean debugMode = false;

	/** root node */
	public final static TreeDataNode ROOT_NODE = new TreeDataNode(UIName.DE("Alle Kontakte"), null);

	/** the current contact nodes */
	private List<ContactTreeDataNode> contactNodes = Collections.emptyList();

	/** the contact filter data */
	private ContactFilterData filterData;

	/** data model */
	private TreeDataModel treeDataModel;
	
	/** the current sort column */
	private int sortColumn = SORT_NAMES;
	/** sort reverse? */
	private boolean sortReversed = false;
	
	/** all the comparators */
	private Comparator<Object>[] comparators = new Comparator[2];
	
	/** the column labels */
	private Object[] columnLabels = new Object[2];
	
	/**
	 * Create a new explorer node data tree table view model.
	 */
	public ContactFilterTreeViewModel(final ExplorerContext explorerContext, final Class<? extends DataModelGenerator> dataModelGeneratorClass, final ObjectDataModelGeneratorParameter dataModelParameter)
	{
		// ROOT_NODE is static and shared by every instance; the tree methods recognise it by
		// reference.
		super(ROOT_NODE, explorerContext);
		treeDataModel = (TreeDataModel) DataModelAccess.get(dataModelGeneratorClass, dataModelParameter);
		
		// create comparators
		comparators[SORT_NAMES] = (o1, o2) -> {
			// The same reference gives 0, and a null sorts before any value. The locale string
			// comparison is negated when reversed, so if it puts Adler before Bauer, reversing
			// puts Bauer first.
			if(o1 == o2) return 0;
			if(o1 == null) return -1;
			if(o2 == null) return 1;
			final int result = BaseLocaleManager.compareStrings(o1.toString(), o2.toString());
			return (sortReversed ? result * -1 : result);
		};
		comparators[SORT_DATE] = (o1, o2) -> {
			if(o1 == null) return -1;
			if(o2 == null) return 1;
			int result = 0;
			if(o1 instanceof ContactTreeDataNode && o2 instanceof ContactTreeDataNode)
			{
				// Last-check dates are compared only when both objects are contact nodes; for
				// other objects the result stays 0.
				result = ((ContactTreeDataNode)o1).getLastCheck().compareTo(((ContactTreeDataNode)o2).getLastCheck());
			}
			// fallback
			if(result == 0)
			{
				// Equal or uncompared dates fall back to the locale comparison of the names.
				return BaseLocaleManager.compareStrings(o1.toString(), o2.toString());
			}
			else
			{
				return (sortReversed ? result * -1 : result);
			}
		};

		// create column labels
		columnLabels[0] = new SortHeaderLabel(SORT_NAMES, DisplayDataFormatContextManager.toDisplayString(UIText.DE("Kontakte")));
		columnLabels[1] = new SortHeaderLabel(SORT_DATE, DisplayDataFormatContextManager.toDisplayString(UIText.DE("zuletzt geprüft")));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sectionSelected()
	{
		// Selecting the section fetches the list again from the server.
		reloadContacts();
	}

	@Override
	public void sectionDeselected()
	{
		// do nothing
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getParent(final Object node)
	{
		// The root has no parent; every other node is asked for its own parent.
		if (node == ROOT_NODE)
		{
			return null;
		}
		return ((TreeDataNode) node).getParent();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getChild(final Object parent, final int childIndex)
	{
		if (parent == ROOT_NODE)
		{
			// Root children come from the filtered list in its current sort order, so index i is
			// the i-th contact after sorting.
			return contactNodes.get(childIndex);
		}
		return ((TreeDataNode) parent).getChild(childIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getChildCount(final Object parent)
	{
		if (parent == ROOT_NODE)
		{
			return contactNodes.size();
		}
		return ((TreeDataNode) parent).getChildCount();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getIndexOfChild(final Object parent, final Object child)
	{
		if (parent == ROOT_NODE)
		{
			// List.indexOf gives -1 for a node that is not in the current list.
			return contactNodes.indexOf(child);
		}
		return ((TreeDataNode) parent).getIndexOfChild((TreeDataNode) child);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isLeaf(final Object node)
	{
		if (node == ROOT_NODE)
		{
			// The root is a leaf only when the filter matched no contacts.
			return contactNodes.isEmpty();
		}
		return ((TreeDataNode) node).getChildCount() == 0;
	}

	// /////////////////////////////
	// ABSTRACT EXPLORER NODE VIEW MODEL
	// /////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getDataItem(final Object node, final int column)
	{
		switch (column)
		{
		case 0: /* Name */
			// Column 0 returns the node itself for the name cell.
			return node;
		case 1: /* Last Check */
		{
			if (node instanceof ContactTreeDataNode)
			{
				final UTC lastCheck = ((ContactTreeDataNode) node).getLastCheck();
				// A NIL last check is shown as a dash.
				if (lastCheck.isNIL())
				{
					return "-";
				}
				final DateTime lastCheckTime = lastCheck.toLocalDateTime();
				// The value is shown in local time as the date in the locale data format, followed
				// by hour and minute in parentheses.
				return lastCheckTime.getDate().format(BaseLocaleManager.getDataFormatContext()).stringValue() + " ("+TimeFormats.HH_MM.format(lastCheckTime.getTimeOfDay()).stringValue()+")";
			}
			// Nodes that are not contacts get an empty date cell.
			return "";
		}
		}
		// Only columns 0 and 1 exist; any other index throws.
		throw new IllegalArgumentException("unsupported coordinates: column=" + column);
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean setDataItem(final Object node, final int column, final Object value)
	{
		// The cells are read-only, and any attempt to edit one throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getColumnCount()
	{
		return 2;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getColumnLabelRowCount()
	{
		return 1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getColumnLabel(final int row, final int column)
	{
		// Only label row -1 with a column inside the label array is accepted; any other pair
		// throws.
		if (row == -1 && column >= 0 && column < columnLabels.length)
		{
			return columnLabels[column];
		}
		throw new IllegalArgumentException("unsupported coordinates: row=" + row + " column=" + column);
	}

	/**
	 * Set the contact filter data
	 */
	public void setContactFilterData(final ContactFilterData filterData)
	{
		this.filterData = filterData;
		// Each new filter triggers an immediate reload from the server.
		reloadContacts();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void refresh()
	{
		reloadContacts();
	}

	/**
	 * Sets the sort method.
	 */
	public void setSortMethod(final int sortMethod)
	{
		// Sort methods that are out of range or have no comparator are logged and ignored, and the
		// order stays unchanged.
		if(sortMethod >= comparators.length || sortMethod < 0 || comparators[sortMethod] == null)
		{
			Logger.warning(Text.safeValueOf("No Comparator for "+sortMethod));
			return;
		}
		// Choosing the current column toggles the direction, while a new column starts ascending.
		// For example, from names ascending, a click on the date column gives dates ascending, and
		// a second click gives dates descending.
		if(sortColumn == sortMethod)
		{
			sortReversed = !sortReversed;
		}
		else
		{
			sortColumn = sortMethod;
			sortReversed = false; // change sort order to default
		}
		sortContacts();
		// A full reset is fired because any row may have moved and the header symbols change as
		// well.
		fireTreeTableTotalReset();
	}

	// /////////////////////////////
	// PRIVATE MEMBERS
	// /////////////////////////////

	/** the data model listener */
	private DataModelListener dataModelListener = event -> reloadContacts();

	/**
	 * Reload the Nodes
	 */
	private void reloadContacts()
	{
		List nodes;
		try
		{
			// The server does the filtering; the client only sorts the result.
			nodes = ServletAccess.get(ContactFilterServlet.class).readFilteredIdentifiableViews(filterData);
		}
		catch (final ServerAccessException e)
		{
			ServerAccessUIUtil.showErrorMessage(getContext(), e);
			// On failure the error is shown and the table falls back to no contacts rather than
			// keeping the old list.
			nodes = Collections.emptyList();
		}
		
		contactNodes = nodes;
		
		// sort the list in the desired order
		sortContacts();
		// Sorting before the reset lets the table draw the new list in the chosen order at once.
		fireTreeTableTotalReset();
	}

	/**
	 * Convert to representants
	 */
	private List<ContactTreeDataNode> toRepresentants(final List<Long> viewIds)
	{
		final List result = new ArrayList(viewIds.size());
		for (final Long viewId : viewIds)
		{
			// Each view id is mapped to the first representant found below the data model root.
			result.add(treeDataModel.getRoot().searchFirstRepresentant(viewId));
		}
		return result;
	}
	
	/**
	 * Sort Contacts.
	 */
	private void sortContacts()
	{
		// The list is sorted in place with the comparator of the current sort column.
		contactNodes.sort(comparators[sortColumn]);
	}
	
	/**
	 * A sort label that toggles sorting.
	 */
	private class SortHeaderLabel implements FormattedObject
	{
		private int sortIndex;
		private String title;
		
		public SortHeaderLabel(final int sortIndex, final String title)
		{
			this.sortIndex = sortIndex;
			this.title = title;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString()
		{
			return title;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@NotNull
		public Symbol getSymbol()
		{
			// Reads the outer model's sort state, so only the active column shows a symbol: A to Z
			// when ascending, Z to A when reversed.
			if(sortColumn == sortIndex)
			{
				return (sortReversed ? Symbol.SORT_Z_TO_A_16 : Symbol.SORT_A_TO_Z_16);
			}
			return Symbol.NIL;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public LNCellImage getImage()
		{
			// There is no cell image; the sort state is shown only through getSymbol.
			return null;
		}
		
	}
	
}
