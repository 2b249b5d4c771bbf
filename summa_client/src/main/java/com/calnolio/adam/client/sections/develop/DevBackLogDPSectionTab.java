/*
 * Provides the one "Filter" tab of the backlog section, which shows a list editor and a read-only
 * report panel in the same grid cell. updateVisibility shows exactly one of them: the editor when
 * the tab is usable and the report otherwise. Because usable starts false, the report is shown
 * until setUsable(true) is called. initDPSection must run before activate, because activate uses
 * the stored section model. While active, a change to "devBackLogColumnIdentifiers" refreshes both
 * panels.
 */
package com.calnolio.adam.client.sections.develop;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;

public class DevBackLogDPSectionTab extends DPSectionTab {

  public DevBackLogDPSectionTab() {
    super(UIText.DE("Filter"));
  }

  @Override
  public void setUsable(boolean usable) {
    super.setUsable(usable);
    // The flag is kept here so that initDPSection can also apply the current state later.
    this.usable = usable;
    updateVisibility();
  }

  protected void initDPSection(DPSection dpSection) {
    sectionModel = dpSection.getDPSectionModel();
    // Both panels are bound to the same section model.
    listEditor.initForEditor(sectionModel);
    reportPanel.bindModel(sectionModel);
    updateVisibility();
  }

  protected void activate() {
    listEditor.activate();
    // The listener is registered on activate and removed on deactivate, so refreshes happen only
    // while the tab is active.
    sectionModel.getPropertyChangeFacade().addPropertyChangeListener(
        "devBackLogColumnIdentifiers", propertyListener);
  }

  protected void deactivate() {
    listEditor.deactivate();
    sectionModel.getPropertyChangeFacade().removePropertyChangeListener(
        "devBackLogColumnIdentifiers", propertyListener);
  }

  protected void initUI() {
    FormLayout formLayout = getFormLayout();
    formLayout.add(0, 0, listEditor, FormPanel.BOTH_FILL);
    // The report panel shares cell (0,0) with the list editor; updateVisibility keeps only one of
    // them visible at a time.
    formLayout.add(0, 0, reportPanel, FormPanel.BOTH_FILL);
    formLayout.addColumnToFillIfSpaceAvailable(0);
    formLayout.addRowToFillIfSpaceAvailable(0);
    formLayout.setColumnToCrunchIfNecessary(0, 40);
  }

  private void updateVisibility() {
    listEditor.setVisible(usable);
    reportPanel.setVisible(!usable);
  }

  private DPSectionModel sectionModel;
  private DevListEditorPanel listEditor = DevListEditorPanel.createSortedBacklogPanel();
  private DevSimpleTableReportPanel reportPanel = DevSimpleTableReportPanel.createForBackLog();
  private boolean usable = false;

  private PropertyChangeListener propertyListener = new PropertyChangeListener() {
    @Override
    public void propertyChange(PropertyChangeEvent event) {
      // Both panels are refreshed, including the hidden one, so switching usability shows current
      // columns.
      listEditor.refresh();
      reportPanel.refresh();
    }
  };
}
