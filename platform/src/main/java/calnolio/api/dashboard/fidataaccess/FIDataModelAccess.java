/*
 * Declares the access that ExternalAccessManager.getFIDataModelAccess hands out for each
 * IdentifierFieldDataType, with T as the Data type that identifies elements. The field, editor and
 * list methods take a DataProvider for the values and an FICategoryHelper that fixes the category
 * and the allowed element kinds. Most of them also take a DashboardDataKey where a stored value is
 * bound.
 */
package calnolio.api.dashboard.fidataaccess;

import com.calnolio.lisa.datawrapper.data.ScriptTable;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.table.LNCellEditor;
import com.calnolio.lisa.widgets.treetable.DefaultLNTreeTableModel;
import com.calnolio.lisa.widgets.util.LocalizedTooltipJComponent;

import java.util.List;

import calnolio.api.dashboard.context.ActivatableContext;
import calnolio.api.dashboard.data.DashboardDataKey;

import ln.base_data.Data;
import ln.ui_node._impl.ActivatableUINode;
import ln.ui_visual.Visual;

import org.jetbrains.annotations.NotNull;

/**
 * How dashboards and scripts reach the model data: fields and choosers for model elements,
 * conversion between the identifying values (of type T) and the elements, and validation.
 */
public interface FIDataModelAccess<T extends Data> {

	/**
	 * The input-field variants take an ActivatableContext, whose addActivatableComponent lets
	 * created parts follow the element's life; the table-column and cell variants below take a
	 * plain UIContext instead.
	 */
	LocalizedTooltipJComponent createSelectionFieldForInputFieldElement(ActivatableContext context, DataProvider data,
			DashboardDataKey nodeKey, FICategoryHelper fiCategoryHelper);

	Visual createVisualForInputFieldElement(ActivatableContext context, DataProvider data, DashboardDataKey nodeKey,
			FICategoryHelper fiCategoryHelper);

	LNCellEditor createSelectionFieldForTableColumn(UIContext uiContext, DataProvider data, DashboardDataKey nodeKey,
			FICategoryHelper fiCategoryHelper);

	ActivatableUINode createSelectionUINodeForCell(UIContext uiContext, DataProvider data, FICategoryHelper fiCategoryHelper);

	List<Data> getDataListForFICategory(DataProvider data, FICategoryHelper fiCategoryHelper);

	/**
	 * Takes a raw model object and the category it belongs to, and yields the identifying value of
	 * type T.
	 */
	T toData(Object dataModelObject, @NotNull FICategory fiCategory);

	Object toDisplayValue(FICategoryHelper fiCategoryHelper, T dataModelElement);

	Object toDisplayableTableValue(FICategoryHelper fiCategoryHelper, T dataModelElement);

	DefaultLNTreeTableModel createLNTreeTableModel();

	ScriptTable validateTable(DataProvider data, ScriptTable dataTable, FICategoryHelper fiCategoryHelper);

	/** The value if it is valid for the field, else null. */
	Data validateValue(DataProvider dataProvider, Data value, FICategoryHelper fiCategoryHelper);

	/**
	 * Listeners are registered per category, so deregistering takes the same pair of category and
	 * listener.
	 */
	void registerFIDataModelListener(@NotNull FICategory fiCategory, @NotNull FIDataModelListener listener);

	void deregisterFIDataModelListener(@NotNull FICategory fiCategory, @NotNull FIDataModelListener listener);

	SubModelAccessProviderService.FIDataSubModelAccess getSubModelAccess(String key);

	TimeLevelDataModelAccessor<T> getTimeLevelDataModelAccessor();
}
