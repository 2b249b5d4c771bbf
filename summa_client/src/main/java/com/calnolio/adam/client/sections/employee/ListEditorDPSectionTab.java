/*
 * Base class for a detail-panel tab that edits one list-valued property of the section model
 * through a list editor. initDPSection builds a list-editor model from the section's model, the
 * property name, the label and a cell format held by the tab. Each activation passes that same
 * format to the subclass so it can install its editor. getListEditorModel returns null until
 * initDPSection has run.
 */
package com.calnolio.adam.client.sections.employee;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.listeditor.ListEditorModel;
import com.calnolio.lisa.widgets.listeditor.SimplePanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

abstract class ListEditorDPSectionTab extends DPSectionTab {

    private final Data label;

    private final String fieldName;

    private LNCellFormat cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

    private ListEditorModel listEditorModel;

    protected ListEditorDPSectionTab(@NotNull Data title, String viewPropertyName, @NotNull Data label) {
        super(title);
        this.label = label;
        this.fieldName = viewPropertyName;
    }

    protected abstract void setCellEditor(LNCellFormat cellEditor);

    protected void initDPSection(DPSection dpSection) {
        listEditorModel = new SimplePanelModelListEditorModel(
                dpSection.getDPSectionModel(), fieldName, label, cellFormat
        );
    }

    protected void activate() {
        // The list-editor model was built with this same format object, so the editor is set on
        // the format that model holds.
        setCellEditor(cellFormat);
    }

    protected void deactivate() {
    }

    protected ListEditorModel getListEditorModel() {
        return listEditorModel;
    }
}
