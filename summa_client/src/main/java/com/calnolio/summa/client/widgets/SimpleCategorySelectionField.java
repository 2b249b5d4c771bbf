/*
 * Combo box field listing the members of one simple category, read from the shared simple category
 * data model, with archived members optionally filtered out. Each constructor fills the item list
 * at once. While the field is active, a data model listener rebuilds the list on every change and
 * clears the selection if the selected member is gone. When a UI context is given and the user has
 * the edit permission, a link below the popup opens the category management dialog. The
 * createForDPSection factories use a PanelComboBoxModel, which must then be bound with
 * setModelAndKey; the createForDialog factories use a plain DefaultLNComboBoxModel.
 */
package com.calnolio.summa.client.widgets;

import com.calnolio.adam.shared.communication.datamodel.SimpleCategoryDataModelGenerator;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.adam.shared.develop.SimpleCategoryMemberIdentifiableView;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.combobox.MutableLNComboBoxModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.ListMapDataModel;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.ui_data.geom.Size;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"EmptyMethod", "WeakerAccess"})
public class SimpleCategorySelectionField extends ListSelectionField
{
    // This is the same instance passed to super. It is kept as a MutableLNComboBoxModel so the
    // item list can be replaced on each refresh.
    private final MutableLNComboBoxModel categoryComboModel;

    private ListMapDataModel categoryDataModel = DataModelAccess.get(SimpleCategoryDataModelGenerator.class);
    // Any data model event triggers a full refresh, meaning a rebuilt item list followed by a
    // selection check.
    private DataModelListener categoryDataModelListener = event -> refresh();
    // Both constructors overwrite this default with their argument.
    private boolean includeArchived = true;
    protected SimpleCategories category;

    /**
     * Creates a new {@link SimpleCategorySelectionField} for a simpleCategory
     *
     * @param simpleCategory the category
     * @param context        the context
     * @return the {@link SimpleCategorySelectionField}
     */
    @SuppressWarnings("SameParameterValue")
    public static SimpleCategorySelectionField createForDPSection(SimpleCategories simpleCategory, UIContext context, boolean includeArchived)
    {
        // The panel combo model is not yet bound; call setModelAndKey before the field is used.
        return new SimpleCategorySelectionField(new PanelComboBoxModel(), simpleCategory, context, includeArchived);
    }

    /**
     * Creates a new {@link SimpleCategorySelectionField} for a simpleCategory without contex (manage category will not appear)
     *
     * @param simpleCategory the category
     * @return the {@link SimpleCategorySelectionField}
     */
    public static SimpleCategorySelectionField createForDPSection(SimpleCategories simpleCategory, boolean includeArchived)
    {
        return new SimpleCategorySelectionField(new PanelComboBoxModel(), simpleCategory, includeArchived);
    }

    /**
     * Creates a new {@link SimpleCategorySelectionField} for a simpleCategory
     *
     * @param simpleCategory the category
     * @param context        the context
     * @return the {@link SimpleCategorySelectionField}
     */
    public static SimpleCategorySelectionField createForDialog(SimpleCategories simpleCategory, UIContext context, boolean includeArchived)
    {
        // With this model, setModelAndKey throws an IllegalStateException.
        return new SimpleCategorySelectionField(new DefaultLNComboBoxModel(), simpleCategory, context, includeArchived);
    }

    /**
     * Creates a new {@link SimpleCategorySelectionField} for a simpleCategory without contex (manage category will not appear)
     *
     * @param simpleCategory the category
     * @return the {@link SimpleCategorySelectionField}
     */
    public static SimpleCategorySelectionField createForDialog(SimpleCategories simpleCategory, boolean includeArchived)
    {
        return new SimpleCategorySelectionField(new DefaultLNComboBoxModel(), simpleCategory, includeArchived);
    }

    /**
     * Creates a new {@link SimpleCategorySelectionField} for a simpleCategory
     *
     * @param category the category
     * @param context  the context
     * @param comboBoxModel the combo box model
     */
    protected SimpleCategorySelectionField(MutableLNComboBoxModel comboBoxModel, SimpleCategories category, UIContext context, boolean includeArchived)
    {
        super(comboBoxModel);

        this.categoryComboModel = comboBoxModel;
        this.includeArchived = includeArchived;
        this.category = category;
        // The list is filled here so the field shows entries even before activate; activate
        // refreshes it again.
        updateItemList();

        // Only this constructor adds the manage link. Fields built without a context can get it
        // later through initContext.
        addManageLink(context);
    }

    /**
     * Creates the simple category selection field without a context
     *
     * @param category         the simple category
     */
    private SimpleCategorySelectionField(MutableLNComboBoxModel comboBoxModel, SimpleCategories category, boolean includeArchived)
    {
        super(comboBoxModel);

        this.categoryComboModel = comboBoxModel;
        this.includeArchived = includeArchived;
        this.category = category;
        updateItemList();
    }

    // Adds the manage link to a field created without a context, under the same permission check.
    public void initContext(UIContext context)
    {
        addManageLink(context);
    }

    @Override
    public void activate()
    {
        // The listener is registered only while the field is active. The refresh at the end picks
        // up any category changes made while it was inactive.
        super.activate();
        categoryComboModel.activate();
        DataModelAccess.addDataModelListener(categoryDataModel, categoryDataModelListener);
        refresh();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        categoryComboModel.deactivate();
        // After this call, data model changes are ignored until the next activate, which refreshes
        // anyway.
        DataModelAccess.removeDataModelListener(categoryDataModel, categoryDataModelListener);
    }

    public void setModelAndKey(PanelModel panelModel, String fieldID)
    {
        // Only a PanelComboBoxModel can be bound to a panel field, which means only fields from
        // the createForDPSection factories.
        if (categoryComboModel instanceof PanelComboBoxModel)
        {
            ((PanelComboBoxModel)categoryComboModel).setModelAndKey(panelModel, fieldID);
        }
        else
        {
            throw new IllegalStateException("Don't call this method without supplying a PanelModel to this SelectionField first! Did you choose the correct create method?");
        }
    }

    private void addManageLink(@NotNull UIContext context)
    {
        // Without the edit permission no link is added, and the popup has no bottom component.
        if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.EDIT_SIMPLE_CATEGORIES_PERMISSION))
        {
            LNHyperlink manageLink = new LNHyperlink(UIText.DE("Kategorien verwalten"));
            // The dialog edits the same category this field lists and has a minimum size of 700 by
            // 300.
            manageLink.addActionListener(e -> SimpleCategoryDialogCreator.showDialog(context, category, Size.valueOf(700, 300)));
            setPopupBottomComponent(manageLink);
        }
    }

    // Returns a new list, never the data model's own list. Example: members A (archived) and B
    // give [B] when includeArchived is false and [A, B] when it is true.
    private List<SimpleCategoryMemberIdentifiableView> buildItemList()
    {
        List<SimpleCategoryMemberIdentifiableView> newList = new ArrayList<>();
        List<SimpleCategoryMemberIdentifiableView> oldList = getCategoryMembers();

        if (!includeArchived) {
            for (SimpleCategoryMemberIdentifiableView element : oldList) {
                if (!element.isArchived())
                    newList.add(element);
            }
        }
        else {
            newList.addAll(oldList);
        }

        return newList;
    }

    private void refresh()
    {
        updateItemList();
        updateSelection();
    }

    private void updateItemList()
    {
        categoryComboModel.setItemList(buildItemList());
    }

    // Membership is checked against all category members, including archived ones that may have
    // been filtered from the item list. A selection that no longer belongs to the category is
    // reset to null.
    private void updateSelection()
    {
        Object selectedInList = getSelectedItem();
        if (getCategoryMembers().contains(selectedInList))
        {
            // The member still exists, so the combo model's selected item is set again after the
            // item list was replaced.
            setSelectedItem(getModel().getSelectedItem());
        }
        else
        {
            setSelectedItem(null);
        }
    }

    @NotNull
    private List<SimpleCategoryMemberIdentifiableView> getCategoryMembers()
    {
        // Reads the current member list for this field's category from the data model on every
        // call; it is declared @NotNull.
        return ((ListMapDataModel)DataModelAccess.get(SimpleCategoryDataModelGenerator.class)).getList(category);
    }
}
