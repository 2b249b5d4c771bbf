/*
 * Shows the categories assigned to an employee position, stored under the model key
 * "formEntryCategories", in a list editor tab. Unlike the entry category section, it adds no
 * further tabs and no preview below the table. The tab's cell editor offers every category from
 * the category data model, sorted by name with the locale collator.
 */
package com.calnolio.adam.client.sections.employee;

import com.calnolio.adam.shared.communication.datamodel.EmployeeFormEntryCategoryDataModelGenerator;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.shared.datamodel.ListDataModel;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Detail Panel section for displaying the configured form entry categories for an employee position.
 */
public class EmployeePositionDPSection extends ListEditorDPSection {

    public EmployeePositionDPSection() {
        // The last argument is false here, where the entry category section passes true.
        super(UIText.DE("Kategorien"), UIText.DE("Kategorie"), "formEntryCategories", false);
    }

    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[] { new TaskableDetailPanelTitleComponent(context, () -> model),
                                                 new ChangeEventDetailPanelTitleComponent(context) };
    }

    @Override
    protected DPSectionTab[] createAdditionalDPSectionTabs() {
        // Returns an empty array, not null, so the section has no tab besides the list editor.
        return new DPSectionTab[0];
    }

    @Override
    protected ListEditorDPSectionTab createListEditorTab(@NotNull Data tabTitle,
                                                         String attachedChildPropertyKey,
                                                         @NotNull Data newElementName) {
        return new PositionListEditorTab(tabTitle, attachedChildPropertyKey, newElementName);
    }

    private static class PositionListEditorTab extends ListEditorDPSectionTab {

        private PositionListEditorTab(@NotNull Data tabTitle, String attachedChildPropertyKey, @NotNull Data newElementName) {
            super(tabTitle, attachedChildPropertyKey, newElementName);
        }

        @Override
        protected void setCellEditor(LNCellFormat cellEditorFormat) {

            // data model for form entry categories
            ListDataModel formEntryCategoryModel = DataModelAccess.get(EmployeeFormEntryCategoryDataModelGenerator.class);
            // The list is copied before sorting, so the shared category model's list keeps its
            // order. Names are compared with the locale collator.
            List<IdentifiableView> formEntryCategoryList = new ArrayList<>(formEntryCategoryModel.getList());
            // sort by name
            formEntryCategoryList.sort((e1, e2) -> UILocaleManager.getTranslationService().getCollator().compare(e1.getName(), e2.getName()));
            cellEditorFormat.setCellEditor(new ListSelectionField(formEntryCategoryList));
        }

        @Override
        protected void initUI() {
            // The list editor is created inline and not stored, because this tab registers no
            // focus listener that would need it later.
            getContentPanelLayout().add(0, 0, new ListEditor(getListEditorModel()));
        }
    }
}
