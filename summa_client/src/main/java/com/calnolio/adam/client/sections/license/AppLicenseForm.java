/*
 * Builds the license form for one app. setAppInfo finds that app's AppLicenseDetails in a
 * URI-keyed map, which the panel model holds under detailsKey, and creates the entry if it is
 * missing. It loads those details into a detail model and rebuilds the widgets, each bound to the
 * detail model by a key: an installations field, one checkbox per feature and one amount field per
 * limitable object. Amount fields are kept in a set so activateFields and deactivateFields can
 * switch them all at once. The active flag makes fields built later start in the same state. A
 * null app info hides the form and empties it.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.license.AppLicenseDetails;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.shared.datamodel.app.AvailableYouniversalAppInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Bool;
import ln.base_data.text.Text;
import ln.base_data.uri.URI;

import org.jetbrains.annotations.Nullable;

final class AppLicenseForm extends FormPanel {
    private final DPSectionModel sectionModel;
    private final PanelModel panelModel;
    private final String detailsKey;
    private final AppLicenseDetailPanelModel detailModel;
    /**
     * Holds the amount fields currently on the form; clearContent empties it so fields from an
     * earlier build are no longer switched.
     */
    private final Set<AmountField> amountFields = new HashSet<>();

    @Nullable
    private AvailableYouniversalAppInfo appInfo;
    /**
     * Remembers the last activate or deactivate call, so fields created by a later buildContent
     * start in the matching state.
     */
    private boolean active;

    public AppLicenseForm(DPSectionModel sectionModel, PanelModel panelModel, String detailsKey) {
        this.sectionModel = sectionModel;
        this.panelModel = panelModel;
        this.detailsKey = detailsKey;

        // Every widget built in buildContent is bound to this one model, so it must exist before
        // setAppInfo is called.
        this.detailModel = new AppLicenseDetailPanelModel(sectionModel);
    }

    void setAppInfo(@Nullable AvailableYouniversalAppInfo appInfo) {
        this.appInfo = appInfo;
        this.setVisible(this.appInfo != null);

        if (this.appInfo != null) {
            // The cast assumes the value under detailsKey is a map keyed by app URI; an entry put
            // into it below goes straight into the panel model's data.
            Map<URI, AppLicenseDetails> detailsMap = (Map<URI, AppLicenseDetails>) this.panelModel.getValue(this.detailsKey);
            URI uri = this.appInfo.getURI();

            if (!detailsMap.containsKey(uri)) {
                detailsMap.put(uri, new AppLicenseDetails());
                // Inserting an empty details entry counts as a change, so the section is marked as
                // changed even before the user edits anything.
                this.sectionModel.propHasChanged().set(Bool.TRUE);
            }
            this.detailModel.loadDetails(appInfo, detailsMap.get(uri));

            this.buildContent();
        } else {
            this.clearContent();
        }
    }

    void activateFields() {
        this.active = true;
        this.amountFields.forEach(AmountField::activate);
    }

    void deactivateFields() {
        this.active = false;
        this.amountFields.forEach(AmountField::deactivate);
    }

    private void buildContent() {
        assert this.appInfo != null;
        // Clearing first keeps a rebuild for another app from stacking widgets or leaving old
        // fields in amountFields.
        this.clearContent();

        this.setTitle(Text.safeValueOf(appInfo.getName()));

        AmountField field = AmountField.createRequiredField(this.sectionModel.getContext());
        field.setModelAndKey(this.detailModel, "numberOfInstallations");
        if (this.active) {
            field.activate();
        }
        this.amountFields.add(field);
        this.add(0, 0, LNLabel.createCaption(UIText.DE("Erlaubte Installationen:")), FormAlignment.LABEL_WEST);
        this.add(1, 0, field);

        // Case-insensitive sorting gives a stable order regardless of capitalisation: for example
        // "alpha", "Beta", "gamma".
        List<String> features = this.appInfo.features().stream()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .collect(Collectors.toList());
        if (!features.isEmpty()) {
            this.add(0, 1, LNLabel.createCaption(UIText.DE("Features:")), FormAlignment.LABEL_WEST);
            InnerFormPanel featuresPanel = new InnerFormPanel();
            VerticalFormFlowLayout embeddedLayout = VerticalFormFlowLayout.createEmbeddedDefault(featuresPanel);
            for (int i = 0; i < features.size(); i++) {
                String name = features.get(i);
                PanelCheckBox checkBox = new PanelCheckBox(Text.safeValueOf(name), this.detailModel, name);
                embeddedLayout.addRow(checkBox);
                // The gap goes only between checkboxes, not above the first one.
                if (i > 0) {
                    embeddedLayout.setVerticalGapBefore(checkBox, FormGap.GAP_BETWEEN_TOOL_BAR_BUTTONS);
                }
            }
            this.add(1, 1, featuresPanel, FormAlignment.BOTH_FILL);
        }

        List<String> limitableObjects = this.appInfo.limitableObjects().stream()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .collect(Collectors.toList());
        if (!limitableObjects.isEmpty()) {
            this.add(0, 2, LNLabel.createCaption(UIText.DE("Elemente:")), FormAlignment.LABEL_WEST);
            InnerFormPanel limitableObjectsPanel = new InnerFormPanel();
            FormLayout embeddedLayout = FormLayout.createEmbeddedDefault(limitableObjectsPanel);
            for (int i = 0; i < limitableObjects.size(); i++) {
                String key = limitableObjects.get(i);
                AmountField amountField = AmountField.createCompleteField(this.sectionModel.getContext());
                amountField.setModelAndKey(this.detailModel, key);
                if (this.active) {
                    amountField.activate();
                }
                this.amountFields.add(amountField);
                // Each object gets its own row, i, in the embedded layout, with a caption built
                // from its key.
                embeddedLayout.add(0, i, LNLabel.createCaption(UIText.textDE("Anzahl %1:").param("%1", Text.safeValueOf(key)).build()), FormAlignment.LABEL_WEST);
                embeddedLayout.add(1, i, amountField);
            }
            this.add(1, 2, limitableObjectsPanel, FormAlignment.BOTH_FILL);
        }

        // Reapplies the form's current usable state so the newly added widgets pick it up.
        this.setUsable(this.isUsable());
    }

    private void clearContent() {
        this.removeAll();
        // Fields are deactivated before they are dropped, so removed widgets do not stay active.
        this.amountFields.forEach(AmountField::deactivate);
        this.amountFields.clear();
    }
}
