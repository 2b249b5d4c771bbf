package com.calnolio.summa.client.sections;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationValueAggregationHelper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.IconService;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract super class for DP sections displaying business events.
 *
 */
public abstract class AbstractBEDPSection
    extends NonScrollingDPSection
    implements Usable.Callback
{
  /**
   * Created once per instance in the constructor, so it is never null, unlike tabManager.
   */
  private final BEGeneralPanel       generalPanel;
  /**
   * Stays null until initUI runs, so only setUsableComponents checks for null.
   */
  private DPSectionTabManager tabManager;

  /**
   * Creates a new instance.
   */
  protected AbstractBEDPSection()
  {
    super();
    generalPanel = BEGeneralPanel.createForDPSection();
  }

  /**
   * Creates a new instance.
   *
   * @param isNewlyCreated new instance or existing one.
   */
  protected AbstractBEDPSection(boolean isNewlyCreated)
  {
    super();
    generalPanel = BEGeneralPanel.createForDPSection(isNewlyCreated);
  }

  /**
   * The tooltip always shows the same text as the title.
   */
  @NotNull
  public Data getTooltip()
  {
    return getTitle();
  }

  @Override
  public void setUsableComponents(boolean usable)
  {
    generalPanel.setUsable(usable);
    if (tabManager != null)
    {
      tabManager.setUsable(usable);
    }
  }

  @Override
  public boolean shouldSetUsable(Usable uc, boolean usable)
  {
    // The answer depends only on the requested state, never on which component asks.
    return usable;
  }

  @Override
  public void initDPSection()
  {
    // Needs initUI to have created the tab manager first, otherwise this call fails with a
    // NullPointerException.
    tabManager.initDPSection(this);
    // Each call registers another listener, so calling this twice refreshes twice per state
    // change.
    model.getPropertyChangeFacade().addPropertyChangeListener(new BusinessEventStateListener());
    generalPanel.setContext(context);
  }

  @Override
  public void activate()
  {
    tabManager.activate();
    generalPanel.activate();
    // The type text is refreshed from the title on every activation, not only once.
    generalPanel.setTypeText(getTitle());
    updateTypeIcon();
  }

  @Override
  public void deactivate()
  {
    tabManager.deactivate();
    generalPanel.deactivate();
  }

  public DetailPanelTitleComponent[] getTitleComponents()
  {
    Object currentNode = context.getCurrentExplorerNode();
    // Taskable nodes get a task component in front of the change-event component; all other nodes
    // get the change-event component only.
    if (currentNode instanceof TreeDataNode && ((TreeDataNode) currentNode).isTaskable())
    {
      TaskableDetailPanelTitleComponent taskable =
          new TaskableDetailPanelTitleComponent(context, () -> model);
      // The icon update is queued onto the Swing event thread, whatever thread reports the task
      // change.
      taskable.addTaskListener(() -> SwingUtilities.invokeLater(this::updateTypeIcon));
      return new DetailPanelTitleComponent[] { taskable, new ChangeEventDetailPanelTitleComponent(context) };
    }
    else
    {
      return new DetailPanelTitleComponent[] { new ChangeEventDetailPanelTitleComponent(context) };
    }

  }

  public DPSectionModel getModel()
  {
    return model;
  }

  public final ClarkAppFrameViewConfig getViewConfig()
  {
    return ((ClarkAppFrameViewConfig) context.getAppFrameViewConfig());
  }

  public final DetailPanelContext getContext()
  {
    return context;
  }

  /**
   * Updates the name in the model by replacing the suffix after the last " - " with the aggregated business
   * event periods.
   */
  protected void updateName()
  {
    // Only the part after the last " - " is replaced. For "A - B - C", "A - B - " is kept and the
    // range name is appended.
    String name = ((NameData) model.get("name")).translateToName().stringValue();
    int idx = name.lastIndexOf(" - ");
    // Names without " - " are left unchanged and no range is computed.
    if (idx != -1)
    {
      Period range = LegalConsolidationValueAggregationHelper.createAggregatedMonthRange(getPeriods());
      // idx + 3 keeps the separator itself, so "X - old" becomes "X - " plus the range name.
      model.set("name", Name.valueOf(name.substring(0, idx + 3) + range.getName()));
    }

  }

  /**
   * Provides the periods of the business event stored in the model.
   *
   * @return the periods of the business event.
   */
  protected Period[] getPeriods()
  {
    // The model value must be a Period[]; a null value is passed through as null.
    return ((Period[]) model.get("periods"));
  }

  /**
   * Create DPSectionTabManager of the specific business event to be added to the generic business event DPSection.
   *
   * @return specific business event TabManager.
   */
  protected abstract DPSectionTabManager createDPSectionTabManager();

  /**
   * Fills the FormLayout for adding fields in the south part of the general panel.
   *
   * Subclasses should override this method if they want to add some fields to the general panel.
   *
   * @param formLayout The managed FormLayout.
   */
  protected void fillGeneralPanelSouthFormLayout(FormLayout formLayout)
  {
    // Empty
  }

  /**
   * Fills the FormLayout for adding fields in the north part of the general panel.
   *
   * Subclasses should override this method if they want to add some fields to the general panel.
   *
   * @param formLayout The managed FormLayout.
   */
  protected void fillGeneralPanelNorthFormLayout(FormLayout formLayout)
  {
    // Empty
  }

  /**
   * Get the generic business event general panel.
   *
   * @return the generic business event general panel.
   */
  protected final BEGeneralPanel getGeneralPanel()
  {
    return generalPanel;
  }

  /**
   * Get the generic business event tab manager.
   *
   * @return the generic business event tab manager.
   */
  protected DPSectionTabManager getDPSectionTabManager()
  {
    return tabManager;
  }

  // in this section, a TabManager for the DP models is in place:
  protected void initUI()
  {
    // layout for tabbed pane GUI:
    tabManager = createDPSectionTabManager();
    // The tab manager must exist before the main layout below adds its component.
    tabManager.initUI();

    // layout for generalPanel:
    fillGeneralPanelNorthFormLayout(generalPanel.getNorthLayout());
    // Both form layouts are filled before generalPanel.initUI, so subclass fields are present when
    // the panel is built.
    fillGeneralPanelSouthFormLayout(generalPanel.getSouthLayout());
    generalPanel.initUI();

    // layout for main section:
    VerticalFormFlowLayout mainSectionLayout = VerticalFormFlowLayout.createForDetailPanel(this);
    mainSectionLayout.addRow(generalPanel);
    mainSectionLayout.addRow(tabManager.getUIComponent());
    // Only the tab area row is marked crunchable; the general panel row is not.
    mainSectionLayout.setCrunchableRow(tabManager.getUIComponent(), 30);
  }

  private void updateTypeIcon()
  {
    // The current explorer node must be an IdentifiableView, or the cast fails.
    Symbol type = ((IdentifiableView) context.getCurrentExplorerNode()).getSymbol();
    generalPanel.setTypeIcon(IconService.get().createIcon(type));
  }

  /**
   * Refreshes the general panel when the business event state changes.
   */
  private final class BusinessEventStateListener
      implements PropertyChangeListener
  {
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
      // Other model properties are ignored; only this state change refreshes the link and the
      // icon.
      if (evt.getPropertyName().equals("businessEventState"))
      {
        generalPanel.updateStateLink();
        updateTypeIcon();
      }
    }
  }
}
