/*
 * Shows a detail panel for one execution configuration: a general form with type, name, a
 * data-source link and an execute link, above a tab area with an execution tab and a description
 * tab. initDPSection binds the widgets to the section model, wires the listeners and builds the
 * layout. activate and deactivate register and remove a data model listener that refreshes the
 * data-source link. Clicking execute validates the execution parameters, reads the etlProcessNode
 * view from the model and branches on its delegate class. A script process first loads its scripts
 * from the server and then opens the script execution dialog. A program process opens the program
 * execution dialog directly.
 */
package com.calnolio.summa.client.sections.importwarehouse.dpsections;

import static ln.base_data.i18n.UIText.DE;

import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.FormPanel.FormPanelType;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.etl.fsa.ETLProcessExecutionDPSectionTab;
import com.calnolio.summa.client.sections.importwarehouse.dialog.FWHExecutionDialogCreator;
import com.calnolio.summa.client.sections.importwarehouse.dialog.ProgramETLProcessExecutionDialogCreator;
import com.calnolio.summa.client.sections.script.etlprocesses.AbstractScriptETLProcess;
import com.calnolio.summa.shared.communication.datamodel.ImportWarehouseSectionDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;
import com.calnolio.summa.shared.etl.fsa.ExecutionParameter;
import com.calnolio.summa.shared.etl.fsa.ScriptContainer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.exception.LNException;
import ln.base_data.other.UUID;
import ln.base_data.text.Name;

import org.jetbrains.annotations.Nullable;

/**
 * Generic detail panel section with execution tab for display and management of any execution
 * configuration, i.e. a DOMETLProcess or an AppETLProcess.
 * 
 */
public class ExecutionConfigurationDPSection extends NonScrollingDPSection
{
  /**
   * General form that buildLayout fills with four label and value rows: type, name, data source
   * and actions.
   */
  private final FormPanel generalFormPanel =
      new FormPanel(DE("Allgemein"), true);

  private final PanelTypeLabel typeLabel = PanelTypeLabel
      .createForElementConfiguration();

  private final LNHyperlink dataSourceLink = new LNHyperlink();

  /**
   * Assigned in initDPSection, where it is built from the detail panel context, so it is null
   * until then.
   */
  private PanelDataField nameField;

  private final LNHyperlink executeLink = new LNHyperlink(
      DE("Ausführen"));

  /**
   * Created in buildLayout; activate, deactivate and setUsableComponents all dereference it, so
   * they depend on initDPSection having run first.
   */
  private DPSectionTabManager tabManager;


  @Override
  @SuppressWarnings("unchecked")
  public Class getDPSectionModelClass()
  {
    // The loadData of this model class clears etlProcessNode before reloading, so each load
    // fetches a fresh process node view for the links and for execution.
    return ImportWarehouseDPSectionModel.class;
  }


  @Override
  public void initDPSection()
  {
    nameField = new PanelDataField(getDetailPanelContext(), Name.TYPE);

    // The type label reads key_type and oid from the section model, while the name field is bound
    // to the name key.
    typeLabel.setModelAndKey(getDPSectionModel(), "key_type", "oid");
    nameField.setModelAndKey(getDPSectionModel(), "name");

    // The listeners are instance fields initialized at construction, so they already exist here
    // even though they are declared further down.
    executeLink.addActionListener(executeListener);
    dataSourceLink.addActionListener(navigateListener);
    // Sets the link text from the current model before the first activate.
    updateDataSourceLink();

    buildLayout();

    // Must come after buildLayout, which creates tabManager; swapping the two calls would
    // dereference null.
    tabManager.initDPSection(this);
  }


  @Override
  public void activate()
  {
    updateDataSourceLink();
    // Registered on every activate and removed in deactivate, so keep the pair balanced or the
    // listener stays attached after the section is hidden.
    DataModelAccess.addDataModelListener(DataModelAccess
        .get(ImportWarehouseSectionDataModelGenerator.class), dataModelListener);
    tabManager.activate();
  }


  @Override
  public void deactivate()
  {
    DataModelAccess.removeDataModelListener(DataModelAccess
        .get(ImportWarehouseSectionDataModelGenerator.class), dataModelListener);
    tabManager.deactivate();
  }


  @Override
  public void setUsableComponents(final boolean usable)
  {
    generalFormPanel.setUsable(usable);
    tabManager.setUsable(usable);
    // the execute link is usable only while the other components are not
    executeLink.setUsable(!usable);
    // Navigation to the data source stays available in both modes.
    dataSourceLink.setUsable(true);
  }


  @Override
  public DetailPanelTitleComponent[] getTitleComponents()
  {
    return new DetailPanelTitleComponent[] {
        new ChangeEventDetailPanelTitleComponent(context) };
  }


  @Override
  @Nullable
  public HelpID getHelpID()
  {
    return HelpID.create("ExecutionConfigurationDPSection");
  }


  /**
   * Builds a two-column grid with labels in column 0 and values in column 1, using rows 0 to 3 for
   * type, name, data source and actions. It then stacks the form and the tab area vertically. It
   * also creates tabManager, passing the execution tab as its own argument and the description
   * tab, bound to the description and name keys, in the array.
   */
  private void buildLayout()
  {
    generalFormPanel.setFormPanelType(FormPanelType.GENERAL_PANEL);
    generalFormPanel.add(0, 0, LNLabel.createCaption(DE("Typ:")),
        FormAlignment.LABEL_WEST);
    generalFormPanel.add(1, 0, typeLabel, FormAlignment.HORIZONTAL_FILL);
    generalFormPanel.add(0, 1, LNLabel.createCaption(DE("Name:")),
        FormAlignment.LABEL_WEST);
    generalFormPanel.add(1, 1, nameField, FormAlignment.HORIZONTAL_FILL);
    generalFormPanel.add(0, 2, LNLabel.createCaption(DE("Datenquelle:")),
        FormAlignment.LABEL_WEST);
    generalFormPanel.add(1, 2, dataSourceLink);
    generalFormPanel.add(0, 3, LNLabel.createCaption(DE("Aktionen:")));
    generalFormPanel.add(1, 3, executeLink);
    generalFormPanel.addColToFillIfSpaceAvailable(typeLabel);
    generalFormPanel.setFormPanelType(FormPanelType.GENERAL_PANEL);

    generalFormPanel.enableToggling("ExecutionConfigurationGeneralPanel");

    tabManager =
        new DPSectionTabManager(new ETLProcessExecutionDPSectionTab(),
            new DPSectionTab[] {new DescriptionDPSectionTab("description", "name")});
    tabManager.initUI();

    final VerticalFormFlowLayout layout = VerticalFormFlowLayout
        .createForDetailPanel(this);
    layout.addRow(generalFormPanel);
    layout.addRow(tabManager.getUIComponent());
    layout.setCrunchableRow(tabManager.getUIComponent(), 0);
  }

  /**
   * Validation comes before dispatch: an invalid ExecutionParameter shows its own not-valid
   * message and stops, so neither execution path runs.
   */
  private ActionListener executeListener = new ActionListener()
  {

    @Override
    public void actionPerformed(final ActionEvent ev)
    {
      // The model key is spelled executionparamters, and the lookup only matches that exact
      // spelling.
      final ExecutionParameter exparam = (ExecutionParameter)model
          .get("executionparamters");
      if (ev.getSource() == executeLink)
      {
        if (!exparam.isValid())
        {
          LNOptionPane.showErrorMessage(model.getContext().getUiContainer(),
              DE("Jetzt auf dem Client ausführen"),
              exparam.getNotValidMessage());
          return;
        }
        IdentifiableView etlProcessNodeView = (IdentifiableView)getDPSectionModel()
            .get("etlProcessNode");
        // Dispatch uses an exact string match on the delegate class name. DOM process nodes take
        // the script path and App process nodes take the program path. A node of any other class
        // falls through, and the click does nothing.
        if (etlProcessNodeView.getDelegateClass().equals(
            "com.calnolio.summa.database.etl.fsa.DOMETLProcessNode"))
        {
          executeScriptProcess(etlProcessNodeView, exparam);
        }
        if (etlProcessNodeView.getDelegateClass().equals(
            "com.calnolio.summa.database.etl.fsa.AppETLProcessNode"))
        {
          executeProgramProcess(etlProcessNodeView, exparam);
        }
      }
    }
  };

  /**
   * Jumps to the process node in the import warehouse section, identified by its name and object
   * id. The click does nothing while etlProcessNode is unset.
   */
  private ActionListener navigateListener = new ActionListener()
  {

    public void actionPerformed(final ActionEvent ev)
    {
      if (ev.getSource() == dataSourceLink)
      {
        IdentifiableView etlProcessNodeView = (IdentifiableView)model
            .get("etlProcessNode");
        if (etlProcessNodeView != null)
        {
          context.navigateTo(new ObjectIDNavigationPoint(
              "importFinancialWarehouseSection_", etlProcessNodeView
                  .getNameData(), etlProcessNodeView.getObjectID()));
        }
      }
    }
  };

  /**
   * Reacts only to events whose class key matches the import warehouse generator, so changes in
   * other data models leave the link untouched.
   */
  private DataModelListener dataModelListener = new DataModelListener()
  {
    @Override
    public void dataModelChanged(DataModelEvent event)
    {
      if (event.getDataModelGeneratorParameter().getClassKey() == DataModelAccess
          .getClassKey(ImportWarehouseSectionDataModelGenerator.class))
      {
        updateDataSourceLink();
      }
    }
  };


  /**
   * When the model has no process node view, the previous link text stays in place.
   */
  private void updateDataSourceLink()
  {
    IdentifiableView etlProcessNodeView = (IdentifiableView)getDPSectionModel()
        .get("etlProcessNode");
    if (etlProcessNodeView != null)
    {
      dataSourceLink.setText(etlProcessNodeView.getNameData());
    }
  }


  /**
   * Executes script (DOM) import processes.
   * 
   * @param etlProcessNodeView
   *          The view of the FSA process to execute
   * @param exparam
   *          The parameters for this execution
   */
  private void executeScriptProcess(final IdentifiableView etlProcessNodeView,
      final ExecutionParameter exparam)
  {
    // Every script is collected before the dialog opens. A single IOException or LicenseException
    // shows an error and aborts the whole run, so the dialog never starts with a partial script
    // list.
    List<ScriptContainer> scripts;
    try
    {
      // A ServerAccessException from reading the script node list for this process id reaches the
      // outer catch, which shows a dialog titled Ausführen.
      List<TreeDataNode> scriptViewList = ServletAccess.get(
          ScriptNodeServlet.class).readScriptNodeViewList(
          etlProcessNodeView.getObjectID());
      scripts = new ArrayList<ScriptContainer>();
      for (TreeDataNode scriptViewNode : scriptViewList)
      {
        try
        {
          // Each node's script is read through the resource manager with the script resource
          // creator. It is then paired with its node in a ScriptContainer, keeping the order of
          // the server's list.
          Script script = (Script)ResourceManager.getInstance().readResource(
              getDetailPanelContext(), scriptViewNode,
              AbstractScriptETLProcess.SCRIPT_RESOURCE_CREATOR);
          scripts.add(new ScriptContainer(scriptViewNode, script));
        } catch (IOException ex)
        {
          LNExceptionDialogCreator.newDialog(getDetailPanelContext())
              .withTitle(DE("Skripte laden"))
              .withMessage(LNException.getMessageDataFrom(ex))
              .withThrowable(ex).show();
          return;
        } catch (LicenseException e)
        {
          LNOptionPane
              .showErrorMessage(getDetailPanelContext().getUiContainer(),
                  DE("Skripte laden"), LicenseException.ERROR_MESSAGE);
          return;
        }
      }
    } catch (ServerAccessException ex)
    {
      LNExceptionDialogCreator.newDialog(getDetailPanelContext())
          .withTitle(DE("Ausführen"))
          .withMessage(LNException.getMessageDataFrom(ex)).withThrowable(ex)
          .show();
      return;
    }
    // The name passed to the dialog is built from the string form of the currently selected
    // explorer node.
    FWHExecutionDialogCreator.showDialog(executeLink,
        getDetailPanelContext(),
        Name.safeValueOf(getDetailPanelContext().getCurrentExplorerNode()
            .toString()), scripts, etlProcessNodeView, exparam);
  }


  /**
   * Executes program import processes.
   * 
   * @param etlProcessNodeView
   *          ETLProcessNode to execute
   * @param exparam
   *          the execution parameters
   */
  private void executeProgramProcess(final IdentifiableView etlProcessNodeView,
      final ExecutionParameter exparam)
  {
    // Nothing is preloaded on this path; the dialog receives the execution instance id from the
    // model and null as its last argument.
    ProgramETLProcessExecutionDialogCreator
        .showDialog(getDetailPanelContext(), etlProcessNodeView, exparam,
            (UUID)getDPSectionModel().getValue("executionInstanceID"), null);
  }

}
