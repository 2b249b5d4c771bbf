/*
 * Builds the detail panel section that edits a feature node: type, URI, title, release, tags,
 * state, references, participants and tickets, plus abstract, tickets and internationalization
 * tabs. getDPSectionModelClass selects ConditionedCommitDPSectionModel, so initDPSection can
 * register vetoes that block a commit without a title or a release. initDPSection binds each
 * widget to a model key and lays the widgets out. activate, deactivate and setUsableComponents
 * then pass each call on to the tab manager, the release field, the state model and the tables.
 */
package com.calnolio.adam.client.sections.feature;

import com.calnolio.adam.client.sections.rfc.InformativeReferencesListEditorModel;
import com.calnolio.adam.client.sections.rfc.NormativeReferencesListEditorModel;
import com.calnolio.adam.client.sections.rfc.ParticipantsOverviewTable;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelStringArea;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.sheet.ColumnWidthController;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.summa.client.widgets.SimpleCategorySelectionField;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;

public class FeatureNodeDPSection extends NonScrollingDPSection {
    private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);
    /**
     * Both tables hand their column width controller to applyColumnWidths, which installs it on
     * both sheets, so the two tables end up with the same controller.
     */
    private final ParticipantsOverviewTable participantsTable =
            ParticipantsOverviewTable.createForFeature(
                    (sheet, controller) -> applyColumnWidths(controller));
    private final TicketTimeSheetTable ticketsTable =
            new TicketTimeSheetTable(this::applyColumnWidths, false);
    private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
    private final PanelStringField uriField = new PanelStringField();
    private final PanelStringField titleField = new PanelStringField();
    private SimpleCategorySelectionField releaseField;
    private final PanelStringArea tagsArea = new PanelStringArea();
    private final ListSelectionField stateField = new ListSelectionField();
    private final ListEditor normativeReferencesEditor = new ListEditor();
    private final ListEditor informativeReferencesEditor = new ListEditor();
    /**
     * The abstract tab reads the model keys descriptionMediaDocument and name, and the tickets and
     * internationalization tabs follow it.
     */
    private final DPSectionTabManager tabManager = new DPSectionTabManager(
            new DescriptionDPSectionTab(UIText.DE("Abstract"), "descriptionMediaDocument", "name", () -> true),
            new DPSectionTab[] {
                    new TicketsTab(UIText.DE("Tickets")),
                    new InternationalizationTab(UIText.DE("Internationalisierung"))
            }
    );

    /**
     * Created in initDPSection and refilled with the available states on each activate.
     */
    private PanelComboBoxModel stateModel;

    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[] {
                new TaskableDetailPanelTitleComponent(context, () -> model),
                new ChangeEventDetailPanelTitleComponent(context)
        };
    }

    @Override
    public void initDPSection() {
        // The casts hold only because getDPSectionModelClass returns
        // ConditionedCommitDPSectionModel. Another model class would make them throw
        // ClassCastException. The veto keys are the keys titleField and releaseField are bound to,
        // and at commit the title is checked before the release.
        super.initDPSection();
        ((ConditionedCommitDPSectionModel) model)
                .addVetoCondition("featureTitle", StringUtil::isEmpty, UIText.DE("Bitte geben Sie einen Titel ein!"));
        ((ConditionedCommitDPSectionModel) model)
                .addVetoCondition("release", Objects::isNull, UIText.DE("Bitte wählen Sie ein Release/Facelift!"));
        tabManager.initDPSection(this);

        // Created here rather than as a field, before any binding or layout uses it. activate,
        // deactivate and setUsableComponents dereference it, so they rely on initDPSection having
        // run first.
        releaseField = SimpleCategorySelectionField.createForDPSection(SimpleCategories.RELEASE, context, false);

        typeLabel.setModelAndKey(model, "key_type", "oid");
        titleField.setModelAndKey(model, "featureTitle");
        uriField.setModelAndKey(model, "featureURI");
        releaseField.setModelAndKey(model, "release");
        tagsArea.setModelAndKey(model, "featureTags");

        // The state combo box reads and writes featureState through this model.
        stateModel = new PanelComboBoxModel(model, "featureState");
        stateField.setLNComboBoxModel(stateModel);

        normativeReferencesEditor.setModel(
                new NormativeReferencesListEditorModel(model, context,
                        Arrays.<Data>asList(UIText.DE("RFC"), UIText.DE("RFC-Revision"), UIText.DE("Feature")),
                        UIText.DE("Ein Feature kann keine Referenz auf sich selbst haben.")));
        normativeReferencesEditor.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(context));

        informativeReferencesEditor.setModel(
                new InformativeReferencesListEditorModel(model, context,
                        UIText.DE("Ein Feature kann keine Referenz auf sich selbst haben.")));
        informativeReferencesEditor.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(context));

        participantsTable.initForEditor(model);
        ticketsTable.bindModel(model);

        buildLayout();
    }

    @Override
    public Class getDPSectionModelClass() {
        return ConditionedCommitDPSectionModel.class;
    }

    @Override
    public void activate() {
        super.activate();
        tabManager.activate();
        releaseField.activate();
        // The state list is read again from availableFeatureStates on every activation, before the
        // state model is activated, so changes to that list between activations are picked up.
        stateModel.setItemList((List) model.get("availableFeatureStates"));
        stateModel.activate();
        participantsTable.activate();
        ticketsTable.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        tabManager.deactivate();
        releaseField.deactivate();
        stateModel.deactivate();
        participantsTable.deactivate();
        ticketsTable.deactivate();
    }

    @Override
    public void setUsableComponents(boolean usable) {
        super.setUsableComponents(usable);
        tabManager.setUsable(usable);

        generalPanel.setUsable(usable);
        // The URI stays read-only whatever the value of usable.
        uriField.setUsable(false);
        titleField.setUsable(usable);
        releaseField.setUsable(usable);
        tagsArea.setUsable(usable);
        stateField.setUsable(usable);
        participantsTable.setUsable(usable);
    }

    private void buildLayout() {
        typeLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        titleField.setFont(LookAndFeel.FONT_STANDARD);
        stateField.setFont(LookAndFeel.FONT_STANDARD_BOLD);

        // y counts grid rows: Typ 0, URI 1, Titel 2, Release 3, normative references 4,
        // informative references 5, Schlagworte 6, Status 7.
        int y = 0;
        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);

        generalPanel.add(0, y, LNLabel.createCaption(UIText.DE("Typ:")), FormAlignment.LABEL_WEST);
        generalPanel.add(1, y, 2, 1, typeLabel, FormAlignment.HORIZONTAL_FILL);
        y++;
        generalPanel.add(0, y, LNLabel.createCaption(UIText.DE("URI:")), FormAlignment.LABEL_WEST);
        generalPanel.add(1, y, uriField, FormAlignment.HORIZONTAL_FILL);
        // The participants table sits in column 2 and spans four rows, 1 to 4, from the URI row
        // down to the normative references.
        generalPanel.add(2, y, 1, 4, participantsTable, FormAlignment.NORTHEAST);
        generalPanel.setHorizontalGapBefore(participantsTable, FormGap.GAP_BETWEEN_COLUMNS);
        y++;
        generalPanel.add(0, y, LNLabel.createCaption(UIText.DE("Titel:")), FormAlignment.LABEL_WEST);
        generalPanel.add(1, y, titleField, FormAlignment.HORIZONTAL_FILL);
        y++;
        generalPanel.add(0, y, LNLabel.createCaption(UIText.DE("Release/Facelift:")), FormAlignment.LABEL_WEST);
        generalPanel.add(1, y, releaseField);
        y++;
        generalPanel.add(0, y, LNLabel.createCaption(UIText.DE("Referenzen:")), FormAlignment.LABEL_WEST);
        generalPanel.add(1, y, normativeReferencesEditor, FormAlignment.NORTH_FILL);
        y++;
        // The informative editor has no caption of its own and sits under the Referenzen label of
        // the row above.
        generalPanel.add(1, y, informativeReferencesEditor, FormAlignment.NORTH_FILL);
        // The tickets table spans rows 5 and 6, beside the informative references and the tags.
        generalPanel.add(2, y, 1, 2, ticketsTable, FormAlignment.NORTHEAST);
        y++;
        generalPanel.add(0, y, LNLabel.createCaption(UIText.DE("Schlagworte:")), FormAlignment.LABEL_WEST);
        generalPanel.add(1, y, tagsArea, FormAlignment.HORIZONTAL_FILL);
        y++;
        generalPanel.add(0, y, LNLabel.createCaption(UIText.DE("Status:")), FormAlignment.LABEL_WEST);
        generalPanel.add(1, y, stateField);

        generalPanel.addColToFillIfSpaceAvailable(typeLabel);
        // The crunch width is computed on each call as the wider of the release and state fields'
        // preferred widths; for example, 180 and 140 give 180.
        generalPanel.setColToCrunchIfNecessary(typeLabel,
                () -> Math.max(releaseField.getPreferredSize().width, stateField.getPreferredSize().width));
        generalPanel.enableToggling("FeatureNode_generalPanel");

        // initUI must run before getUIComponent supplies the tab area that fills the layout's
        // second row.
        tabManager.initUI();

        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        layout.addRow(generalPanel);
        layout.addRow(tabManager.getUIComponent(), VerticalFormFlowLayout.BOTH_FILL);
    }

    private void applyColumnWidths(ColumnWidthController colWidthController) {
        // Whichever table supplies the controller, both sheets receive the same one.
        participantsTable.getSheet().setColumnWidthController(colWidthController);
        ticketsTable.getSheet().setColumnWidthController(colWidthController);
    }
}
