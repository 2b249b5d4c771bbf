/*
 * Shows a backlog filter node as a general form for its type, name and filter choice, followed by
 * a single tab with the filtered list. The constructor builds the tab manager and the whole layout
 * before any model exists. initDPSection then binds the widgets to the model key
 * "devBackLogFilter" and the other keys, and fills the filter combo box. activate, deactivate and
 * setUsable are passed on to the tab manager and the combo box; the tab itself switches between an
 * editable list and a read-only report. Commits are validated by DevBackLogDPSectionModel.
 */
package com.calnolio.adam.client.sections.develop;

import com.calnolio.adam.shared.develop.FilterType;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

public class DevBackLogDPSection extends NonScrollingDPSection {

  public DevBackLogDPSection() {
    // Only one tab is registered, and the array of further tabs is empty.
    tabManager = new DPSectionTabManager(new DevBackLogDPSectionTab(), new DPSectionTab[0]);
    // The layout is built here, before a model is available; model binding happens later in
    // initDPSection.
    buildLayout();
  }

  @Override
  public void initDPSection() {
    typeLabel.setModelAndKey(model, "key_type", "oid");
    nameField.setModelAndKey(model, "name");
    // The filter detail panel and the combo box are both bound to the same model key,
    // "devBackLogFilter".
    filterPanel.initForEditor(model, "devBackLogFilter");
    tabManager.initDPSection(this);
    // This runs last, so the combo model is built against the model that was bound just above.
    initFilterSelection();
  }

  @Override
  public void activate() {
    tabManager.activate();
    filterSelection.activate();
  }

  @Override
  public void deactivate() {
    tabManager.deactivate();
    filterSelection.deactivate();
  }

  @Override
  public void setUsableComponents(boolean usable) {
    generalPanel.setUsable(usable);
    // The tab manager receives the flag too; the backlog tab shows its list editor when usable and
    // its report panel otherwise.
    tabManager.setUsable(usable);
    filterSelection.setUsable(usable);
  }

  public Class getDPSectionModelClass() {
    return DevBackLogDPSectionModel.class;
  }

  @Override
  public @NotNull Data getTitle() {
    // The title is always the fixed text "Filter", independent of the node name.
    return UIText.DE("Filter");
  }

  public DetailPanelTitleComponent[] getTitleComponents() {
    return new DetailPanelTitleComponent[]{
        new TaskableDetailPanelTitleComponent(context, () -> model),
        new ChangeEventDetailPanelTitleComponent(context)
    };
  }

  private void buildLayout() {
    // initUI places the tab's widgets; it has to run before getUIComponent is added at the end of
    // this method.
    tabManager.initUI();
    typeLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
    generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
    generalPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.LABEL_WEST);
    // Type and name occupy columns 1 and 2, the combo box sits in column 1 only, and the filter
    // panel below spans both columns.
    generalPanel.add(1, 0, 2, 1, typeLabel, FormPanel.HORIZONTAL_FILL);
    generalPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormPanel.LABEL_WEST);
    generalPanel.add(1, 1, 2, 1, nameField, FormPanel.HORIZONTAL_FILL);
    generalPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Filter:")), FormLayout.WEST);
    generalPanel.add(1, 2, filterSelection);
    generalPanel.add(1, 3, 2, 1, filterPanel, FormPanel.HORIZONTAL_FILL);
    generalPanel.enableToggling("DevBackLogNode_commonPanel");
    generalPanel.addColToFillIfSpaceAvailable(1);
    // The gap before column 2 separates the narrow combo box column from the spanned area to its
    // right.
    generalPanel.setHorizontalGapBefore(2, FormGap.GAP_BETWEEN_COLUMNS);
    generalPanel.getFormLayout().setHideMode(FormLayout.HideMode.REMOVE_NOTHING);
    final VerticalFormFlowLayout uiFlow = VerticalFormFlowLayout.createForDetailPanel(this);
    uiFlow.addRow(generalPanel);
    uiFlow.addRow(tabManager.getUIComponent());
  }

  private void initFilterSelection() {
    // The combo model is tied to the "devBackLogFilter" key and lists every FilterType value.
    PanelComboBoxModel comboModel = new PanelComboBoxModel(model, "devBackLogFilter");
    comboModel.setItemList(FilterType.values());
    filterSelection.setLNComboBoxModel(comboModel);
    // The current model value is selected explicitly so the combo box opens showing the stored
    // filter.
    filterSelection.setSelectedItem(model.get("devBackLogFilter"));
  }

  private final DPSectionTabManager tabManager;
  private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);
  private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
  private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);
  private final SelectionField filterSelection = new ListSelectionField();
  private final DevBackLogFilterPanel filterPanel = new DevBackLogFilterPanel();
}
