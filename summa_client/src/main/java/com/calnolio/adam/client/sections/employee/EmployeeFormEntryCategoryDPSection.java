/*
 * Shows the form entries of a category, stored under the model key "formEntries", in a list editor
 * tab, next to a usages tab and with task and change-event title components. The tab's cell editor
 * offers every entry from the entry data model, sorted by name with the locale collator. Below the
 * table, a read-only HTML editor previews the "mediaDocument" of the focused entry. A listener
 * added in activate and removed in deactivate keeps that preview in step with the focus.
 * initDPSection must run before activate, because activate uses the list editor that initDPSection
 * creates.
 */
package com.calnolio.adam.client.sections.employee;

import com.calnolio.adam.shared.communication.datamodel.EmployeeFormEntryDataModelGenerator;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorFocusedRowListener;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.UsagesTab;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.shared.datamodel.ListDataModel;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Detail panel section for an employee form entry category. It is derived from {@link ListEditorDPSection}
 * and shows the editable list of form entries of this category, plus a usages tab.
 */
public class EmployeeFormEntryCategoryDPSection extends ListEditorDPSection {

    public EmployeeFormEntryCategoryDPSection() {
        super(UIText.DE("Bewertungskriterien"), UIText.DE("Kriterium"), "formEntries", true);
    }

    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[] { new TaskableDetailPanelTitleComponent(context, () -> model),
                                                 new ChangeEventDetailPanelTitleComponent(context) };
    }

    @Override
    protected ListEditorDPSectionTab createListEditorTab(@NotNull Data tabTitle, String attachedTask, @NotNull Data newElementName) {
        return new CategoryListEditorTab(tabTitle, attachedTask, newElementName);
    }

    @Override
    protected DPSectionTab[] createAdditionalDPSectionTabs() {
        return new DPSectionTab[] { new UsagesTab() };
    }

    /**
     * Editor tab to display a given list of changeable elements. In addition to the generic {@link ListEditorDPSectionTab} class,
     * this tab shows the characterizing example sentences of the focused entry below the table.
     */
    private static class CategoryListEditorTab extends ListEditorDPSectionTab {

        /**
         * One source serves every row. updatePreview swaps its document instead of building a new
         * editor for each focused entry.
         */
        private final SimpleMediaDocumentSource descriptionSource = new SimpleMediaDocumentSource();

        private LNLabel captionLabel = LNLabel.createCaption(UIText.DE("Charakterisierende Beispielsätze:"));

        // listener that is attached to the table as soon as this tab is activated
        private final ListEditorFocusedRowListener focusedRowListener = this::updatePreview;

        /**
         * Created in initDPSection and null until then, like listEditor.
         */
        private EmbeddedHTMLEditor htmlEditor;

        private ListEditor listEditor;

        private CategoryListEditorTab(@NotNull Data tabTitle, String attachedTask, @NotNull Data newElementName) {
            super(tabTitle, attachedTask, newElementName);
        }

        @Override
        protected void initDPSection(DPSection dpSection) {
            super.initDPSection(dpSection);
            // This list editor uses the base tab's list editor model. It is the component placed
            // in the layout, and its focused row drives the preview.
            this.listEditor = new ListEditor(getListEditorModel());
            this.htmlEditor = new EmbeddedHTMLEditor(dpSection.getDetailPanelContext(), descriptionSource, new ReadOnlyHTMLEditorConfig());
        }

        @Override
        protected void activate() {
            super.activate();
            // Registering the same stored method reference that deactivate removes matters here. A
            // fresh this::updatePreview would be a different object and could not be removed.
            listEditor.addListEditorFocusedRowEditorListener(focusedRowListener);
             // update on activation
            updatePreview(listEditor.getFocusedRowIndex());
        }

        @Override
        protected void deactivate() {
            super.deactivate();
            listEditor.removeListEditorFocusedRowListener(focusedRowListener);
        }

        @Override
        protected void setCellEditor(LNCellFormat cellEditorFormat) {

            // data model for entries
            ListDataModel entryModel = DataModelAccess.get(EmployeeFormEntryDataModelGenerator.class);
            // The list is copied before sorting, so the shared data model's list keeps its order.
            // The sort compares names with the locale collator.
            List<IdentifiableView> entryList = new ArrayList<>(entryModel.getList());
            // sort by name
            entryList.sort((e1, e2) -> UILocaleManager.getTranslationService().getCollator().compare(e1.getName(), e2.getName()));
            cellEditorFormat.setCellEditor(new ListSelectionField(entryList));
        }

        /**
         * Stacks the table, the caption and the preview in rows 0 to 2 of a single column.
         */
        protected void initUI() {
            FormLayout layout = getContentPanelLayout();
            layout.add(0, 0, listEditor);
            layout.add(0, 1, captionLabel);
            layout.add(0, 2, htmlEditor);
        }

        private void updatePreview(int selectedRow) {
            // With no focused row, both the caption and the preview are hidden.
            if (selectedRow == -1) {
                // -1 means there is no focused row
                captionLabel.setVisible(false);
                htmlEditor.setVisible(false);
            } else {
                // get the media document of the selected entry
                IdentifiableView selectedEntry = (IdentifiableView) listEditor.getListEditorModel().getValue(selectedRow, 0);
                MediaDocument description = (MediaDocument) selectedEntry.getUserObject("mediaDocument");

                // An entry with no document or an empty one hides the preview, so the caption
                // never appears above empty content. descriptionSource keeps the previous document
                // while hidden.
                if (description == null || description.isEmpty()) {
                    captionLabel.setVisible(false);
                    htmlEditor.setVisible(false);
                } else {
                    descriptionSource.setMediaDocument(description);
                    captionLabel.setVisible(true);
                    htmlEditor.setVisible(true);
                }
            }
        }
    }
}
