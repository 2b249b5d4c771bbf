/*
 * Shows the detail panel for an assignment node, with a collapsible "Allgemein" form for its type
 * and name and a "Beschreibung" form holding an HTML editor for the node's description document.
 * initDPSection binds the widgets to the section model and creates the document source and editor,
 * then lays out both forms. activate and deactivate pass the model to that document source, so
 * they depend on initDPSection having run first. The usable flag is applied to both forms.
 */
package com.calnolio.adam.client.sections.assignment;

import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.doc.editor.EditableHTMLEditor;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.client.tree.DefaultSarahHTMLEditorConfig;
import com.calnolio.sarah.client.tree.PanelModelSarahMediaDocumentSource;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public class AssignmentNodeDPSection extends NonScrollingDPSection {

  /**
   * Returns a Data name unchanged, Text.NIL when there is no name, and otherwise wraps the value's
   * toString; for example, a String "Alpha" becomes Text.valueOf("Alpha").
   */
  @Override
  public @NotNull Data getTitle() {
    Object name = model.get("name");
    return name instanceof Data ? (Data) name : name == null ? Text.NIL : Text.valueOf(name.toString());
  }

  @Override
  public void activate() {
    // mediaDocumentSource is only assigned in initDPSection, so activation must come after it.
    mediaDocumentSource.activate(model);
  }

  @Override
  public void deactivate() {
    mediaDocumentSource.deactivate(model);
  }

  @Override
  public void initDPSection() {
    nameField.setModelAndKey(model, "name");
    // The type label reads the "key_type" and "oid" entries of the model.
    typeLabel.setModelAndKey(model, "key_type", "oid");
    // The source is given the model keys "mediaDocument" and "name", and activate and deactivate
    // hand it the model.
    mediaDocumentSource = new PanelModelSarahMediaDocumentSource("mediaDocument", "name");
    htmlEditor = new EditableHTMLEditor(context, mediaDocumentSource, new DefaultSarahHTMLEditorConfig());
    buildLayout();
  }

  @Override
  public void setUsableComponents(boolean usable) {
    generalPanel.setUsable(usable);
    descriptionPanel.setUsable(usable);
  }

  public Class getDPSectionModelClass() {
    return DefaultDPSectionModel.class;
  }

  public DetailPanelTitleComponent[] getTitleComponents() {
    // Each call builds new title components, and the taskable one reads the current model through
    // the supplier.
    return new DetailPanelTitleComponent[]{
        new TaskableDetailPanelTitleComponent(context, () -> model),
        new ChangeEventDetailPanelTitleComponent(context)
    };
  }

  private void buildLayout() {
    // The toggling state is keyed by this class's simple name.
    generalPanel.enableToggling(AssignmentNodeDPSection.class.getSimpleName());
    // Column 0 holds captions and column 1 holds values: the type is in row 0 and the name is in
    // row 1, where it spans three columns.
    generalPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.LABEL_WEST);
    generalPanel.add(1, 0, typeLabel, FormPanel.HORIZONTAL_FILL);
    generalPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
    generalPanel.add(1, 1, 3, 1, nameField, FormPanel.HORIZONTAL_FILL);
    // Only column 1 and row 1 absorb spare space or shrink, so the captions keep their size.
    generalPanel.addColToFillIfSpaceAvailable(1);
    generalPanel.setColToCrunchIfNecessary(1, 20);
    generalPanel.addRowToFillIfSpaceAvailable(1);
    generalPanel.setRowToCrunchIfNecessary(1, 20);

    // The description form contains only the editor, which grows and shrinks with the available
    // space.
    descriptionPanel.add(0, 0, htmlEditor, FormPanel.BOTH_FILL);
    descriptionPanel.addColToFillIfSpaceAvailable(htmlEditor);
    descriptionPanel.addRowToFillIfSpaceAvailable(htmlEditor);
    descriptionPanel.setRowToCrunchIfNecessary(htmlEditor, 10);

    // The general form is stacked above the description form in the detail panel.
    final VerticalFormFlowLayout uiFlow = VerticalFormFlowLayout.createForDetailPanel(this);
    uiFlow.addRow(generalPanel);
    uiFlow.addRow(descriptionPanel);
  }

  private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);
  private final FormPanel descriptionPanel = new FormPanel(UIText.DE("Beschreibung"), true);
  private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
  /**
   * context is the inherited field, read while this field is initialized during construction.
   */
  private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);
  private PanelModelSarahMediaDocumentSource mediaDocumentSource;
  private EditableHTMLEditor htmlEditor;
}
