/*
 * Adds an execute link to a folder detail panel. Clicking it asks the server for the folder's
 * execution context and runs its executables in a process logger dialog titled with the folder
 * name. The link is usable only outside the usable state of the other components, and only while
 * the selected explorer node has at least one child.
 */
package com.calnolio.summa.client.sections.importwarehouse.dpsections;

import static ln.base_data.i18n.UIText.DE;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.processlogger.ui.ProcessLoggerDialogCreator;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.folder.RowFormatableFolderDPSection;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.importwarehouse.executiontasks.FWHFolderExecutionTask;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import ln.base_data.text.NameData;

/**
 * Shows the general properties of a folder that contains execution configuration objects. Has
 * functionality to execute the elements in this folder.
 * 
 */

public class ExecutionConfigurationFolderDPSection extends RowFormatableFolderDPSection implements ActionListener
{
  private final LNHyperlink executeLink = new LNHyperlink(DE("Ausführen"));

  @Override
  public void initDPSection()
  {
    // The superclass sets up the general panel first, so the actions row can be appended to it.
    super.initDPSection();
    addGeneralPanelRow(DE("Aktionen:"), executeLink, FormAlignment.WEST);

    executeLink.addActionListener(this);
  }

  /**
   * Executes the executables of this folder's execution context.
   * 
   * @param ev
   *          the event that triggered the action
   */
  @Override
  public void actionPerformed(final ActionEvent ev)
  {
    // Both oid and name come from the folder's own model, and oid is unboxed to a long, so it must
    // be set when the link is clicked.
    long nodeObjID = (Long)model.get("oid");
    NameData executionTaskTitle = (NameData)model.get("name");
    try
    {
      ScriptNodeServlet scriptNodeServlet = ServletAccess.get(ScriptNodeServlet.class);
      // The executables come from the server's execution context for this folder id, not from the
      // tree children.
      List executables = scriptNodeServlet.readExecutionFolderContext(nodeObjID).getExecutables();
      // Runs an FWHFolderExecutionTask over those executables with the INFO.LN_FWH key, passing
      // false and a null task argument as they stand.
      ProcessLoggerDialogCreator.showDialog(this,
                                            getDetailPanelContext(),
                                            DE("Ausführen"),
                                            new FWHFolderExecutionTask(executables, null),
                                            "INFO.LN_FWH",
                                            false,
                                            executionTaskTitle);
    }
    catch (ServerAccessException ex1)
    {
      // Server errors are reported through the shared UI helper, and no dialog opens.
      ServerAccessUIUtil.showErrorMessage(getDetailPanelContext(), ex1);
    }
  }


  @Override
  public void setUsableComponents(final boolean usable)
  {
    super.setUsableComponents(usable);
    Object currentlySelected = context.getCurrentExplorerNode();
    // All three conditions must hold. For example, an empty folder keeps the link disabled even
    // when the other components are not usable. The selection is cast to TreeDataNode to read its
    // child count.
    executeLink.setUsable(!usable && currentlySelected != null
        && ((TreeDataNode)currentlySelected).getChildCount() > 0);
  }

}
