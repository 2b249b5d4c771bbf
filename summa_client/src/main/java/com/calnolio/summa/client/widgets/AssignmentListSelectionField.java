package com.calnolio.summa.client.widgets;

import com.calnolio.adam.shared.communication.datamodel.AssignmentNodeDataModelGenerator;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.ListDataModel;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Combo box that lists assignment nodes from a shared list data model, sorted by name, and allows
 * an empty choice. activate registers a listener and refreshes the list. Each data model change
 * after that re-sorts the list and pushes it into the combo box model. deactivate removes the
 * listener again.
 */
public class AssignmentListSelectionField extends ListSelectionField
{
	private final ListDataModel assignmentDataModel = (ListDataModel) DataModelAccess.get(AssignmentNodeDataModelGenerator.class);
	/**
	 * Filled with the list in its unsorted order until the first activate or refresh.
	 */
	private final DefaultLNComboBoxModel comboBoxModel = new DefaultLNComboBoxModel(assignmentDataModel.getList());

	private final DataModelListener dataModelListener = new DataModelListener()
	{
		@Override
		public void dataModelChanged(DataModelEvent e)
		{
			refreshItemList();
		}
	};

	public AssignmentListSelectionField()
	{
		setLNComboBoxModel(comboBoxModel);
		setNullAllowed(true);
	}

	@Override
	public void activate()
	{
		DataModelAccess.addDataModelListener(assignmentDataModel, dataModelListener);
		// Refreshes right away so that changes made while the field was inactive show up.
		refreshItemList();
	}

	@Override
	public void deactivate()
	{
		DataModelAccess.removeDataModelListener(assignmentDataModel, dataModelListener);
	}

	private void refreshItemList()
	{
		// Sorts the list returned by getList in place.
		List<IdentifiableView> list = (List<IdentifiableView>) assignmentDataModel.getList();
		Collections.sort(list, new Comparator<IdentifiableView>()
		{
			@Override
			public int compare(IdentifiableView o1, IdentifiableView o2)
			{
				// String.compareTo is case-sensitive, so uppercase names sort before lowercase
				// ones, and a null name throws NullPointerException.
				return o1.getName().compareTo(o2.getName());
			}
		});
		comboBoxModel.setItemList(list);
	}
}
