/*
 * Shows the apps licensed in a license revision as a list beside a detail form for the focused
 * app. The list model and the form both bind to the revision's model through the same details-map
 * key. bind must run before activateContent or deactivateContent, because it creates the list
 * model and the form. A link above the list opens a dialog of licensable apps.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.sarah.shared.datamodel.app.AvailableAppInfo;
import com.calnolio.sarah.shared.datamodel.app.AvailableYouniversalAppInfo;

import static com.calnolio.lisa.widgets.layout.FormAlignment.BOTH_FILL;
import static com.calnolio.lisa.widgets.layout.FormAlignment.VERTICAL_FILL;
import static com.calnolio.lisa.widgets.layout.FormLayout.createEmbeddedDefault;
import static ln.base_data.i18n.UIText.DE;

class LicensedAppsPanel extends InnerFormPanel {

    private final LNHyperlink openAppsLink = new LNHyperlink(DE("Lizenzierbare Apps anzeigen"));
    private final ListEditor appsEditor = new ListEditor();
    private LicenseAppListEditorModel appsModel;
    private AppLicenseForm detailsPanel;

    void bind(UIContext uiContext, LicenseRevisionModel revision) {
        appsModel = new LicenseAppListEditorModel(
                revision.getModel(), revision, "LICENSED_APPS", "APP_LICENSE_DETAILS_MAP");

        appsEditor.setModel(appsModel);

        detailsPanel = new AppLicenseForm(revision.getModel(), revision, "APP_LICENSE_DETAILS_MAP");

        // The form receives the focused row's app info only when it is an
        // AvailableYouniversalAppInfo. Any other info, a null lookup or row -1 (no focused row)
        // clears the form.
        appsEditor.addListEditorFocusedRowEditorListener(row -> {
            if (row == -1) {
                detailsPanel.setAppInfo(null);
            }
            else {
                AvailableAppInfo availableAppInfoOrNull = appsModel.getAvailableAppInfoOrNull(row);
                if (availableAppInfoOrNull instanceof AvailableYouniversalAppInfo) {
                    detailsPanel.setAppInfo((AvailableYouniversalAppInfo) availableAppInfoOrNull);
                } else {
                    detailsPanel.setAppInfo(null);
                }
            }
        });

        buildLayout();

        openAppsLink.addActionListener(e -> LicensableAppsDialog.show(uiContext));
    }

    void activateContent() {
        // The list model is activated before the form; deactivateContent keeps the same order.
        appsModel.activate();
        detailsPanel.activateFields();
    }

    void deactivateContent() {
        appsModel.deactivate();
        detailsPanel.deactivateFields();
    }

    private void buildLayout() {
        FormLayout formLayout = createEmbeddedDefault(this);

        // The link and the list share column 0, the form spans both rows of column 1, and only
        // column 1 takes spare width.
        formLayout.add(0, 0, openAppsLink);
        formLayout.add(0, 1, appsEditor, VERTICAL_FILL);
        formLayout.add(1, 0, 1, 2, detailsPanel, BOTH_FILL);
        formLayout.addColumnToFillIfSpaceAvailable(1);
    }
}
