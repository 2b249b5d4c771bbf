/*
 * Groups three client user actions that create new elements under a target IdentifiableView
 * through ETLProcessPanelServlet. These are an ETL process with a chosen type, a data
 * transformation with a chosen rule, and an execution configuration that links a chosen data
 * source. Each action shows a dialog, returns early if it was cancelled, and then calls the
 * servlet with the target view's object ID. A ServerAccessException from that servlet call is
 * shown to the user as an error message and is not propagated. The private dialog creator holds
 * back commit until a data source is selected.
 */
package com.calnolio.summa.client.sections.importwarehouse;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.client.sections.attribute.DialogLocalizableNameModel;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.widgets.ETLProcessSelectionField;
import com.calnolio.summa.shared.communication.servlet.imdb.ETLProcessPanelServlet;
import com.calnolio.summa.shared.etl.fsa.ETLProcessType;
import com.calnolio.summa.shared.etl.fsa.transformation.TransformationConfigType;

import java.awt.event.ActionEvent;
import java.util.Objects;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_util.StringUtil;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

/**
 * Container class for the "create new" actions of import warehouse section.
 */
public class ImportWarehouseUserActions {

  public static class CreateNewETLProcess extends ClientUserAction {
    private final IdentifiableView targetView;

    public CreateNewETLProcess(UIContext uiContext, IdentifiableView targetView) {
      super(uiContext, UIText.DE("Datenquelle"), Symbol.SUSAPARSER_16);
      this.targetView = targetView;
    }

    @Override
    protected void doExecute(ActionEvent e) {
      // The returned map always carries the name and the type, even after a cancel, so the cancel
      // flag has to be checked before either is used.
      ResultMap<NewElementDialogCreator.DialogResultKey> dialogResultKeyResultMap =
              NewElementDialogCreator.showDialog(getUIContext(), UIText.DE("Datenquelle für das Examplia.Financial Warehouse"));
      try {
        if (dialogResultKeyResultMap.wasDialogCanceled()) {
          return;
        }
      } catch (ServerAccessException ex) {
        throw ex;
      }
      // A name that trimToNull reduces to null ends the action without any server call.
      String newElementName = (String) dialogResultKeyResultMap.get(NewElementDialogCreator.DialogResultKey.NEW_ELEMENT_NAME);
      try {
        if (StringUtil.trimToNull(newElementName) == null) {
          return;
        }
      } catch (ServerAccessException ex) {
        throw ex;
      }
      // Switching on a null type throws NullPointerException. A type outside the two handled cases
      // throws IllegalArgumentException. Neither is caught by the ServerAccessException handler.
      ETLProcessType processType = (ETLProcessType) dialogResultKeyResultMap.get(NewElementDialogCreator.DialogResultKey.ETL_PROCESS_TYPE);
      try {
        switch (processType) {
          case DOM_ETL_IMPORT_PROCESS:
            // The entered name goes through Name.safeValueOf and is sent along with the target
            // view's object ID.
            ServletAccess.get(ETLProcessPanelServlet.class).createDOMETLProcess(Name.safeValueOf(newElementName), targetView.getObjectID());
            break;
          case PROGRAM_ETL_IMPORT_PROCESS:
            ServletAccess.get(ETLProcessPanelServlet.class).createAppETLProcess(Name.safeValueOf(newElementName), targetView.getObjectID());
            break;
          default:
            throw new IllegalArgumentException("snh: ETL Process not recognized!");
        }
      } catch (ServerAccessException ex) {
        // A server failure is reported to the user, and the action then ends normally.
        ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
      }
    }
  }

  public static class CreateNewDataTransformation extends ClientUserAction {
    private final IdentifiableView targetView;

    public CreateNewDataTransformation(UIContext uiContext, IdentifiableView targetView) {
      super(uiContext, UIText.DE("Datentransformation"), Symbol.DATATRANSFORMATION_16);
      this.targetView = targetView;
    }

    @Override
    protected void doExecute(ActionEvent e) {
      AbstractNewElementOKCancelDialogCreator okCancelDialogCreator =
              new AbstractNewElementOKCancelDialogCreator.Builder()
                      .setUiContext(getUIContext())
                      .setTypeText(UIText.DE("Datentransformation während der Aktualisierung des Examplia.Financial Warehouse"))
                      .setAttributableDimensionType(AttributableDimensionType.UITYPE_INTERN)
                      .setHelpIDDelegate(() -> HelpID.create("CreateDataTransformationDialog"))
                      .create();
      // The list offers every TransformationConfigType constant. Its selection is read only after
      // the dialog returns without a cancel.
      ListSelectionField listSelectionField = new ListSelectionField(TransformationConfigType.values());
      // adds a row for selecting the transformation rule
      okCancelDialogCreator.addLabelWithComponentRow(UIText.DE("Transformationsregel"),
              listSelectionField, FormAlignment.HORIZONTAL_FILL, true);
      ResultMap resultMap = AbstractNewElementOKCancelDialogCreator.showDialog(getUIContext(), okCancelDialogCreator);
      try {
        if (resultMap.wasDialogCanceled()) {
          return;
        }
      } catch (ServerAccessException ex) {
        throw ex;
      }
      try {
        TransformationConfigType selectedTransformationRule = (TransformationConfigType) listSelectionField.getSelectedItem();
        // The element name comes from the dialog creator, not from the result map.
        ServletAccess.get(ETLProcessPanelServlet.class).createDataTransformation(okCancelDialogCreator.getNewElementName(),
                targetView.getObjectID(), selectedTransformationRule);
      } catch (ServerAccessException ex) {
        ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
      }
    }
  }

  public static class CreateExecutionConfiguration extends ClientUserAction {
    private final IdentifiableView targetView;

    public CreateExecutionConfiguration(UIContext uiContext, IdentifiableView targetView) {
      super(uiContext, UIText.DE("Ausführungskonfiguration"), Symbol.EXECUTIONCONFIGURATION_16);
      this.targetView = targetView;
    }

    @Override
    protected void doExecute(ActionEvent e) {
      ExecutionConfigurationDialogCreator okCancelDialog = new ExecutionConfigurationDialogCreator(getUIContext(),
              UIText.DE("Ausführungskonfiguration für die Aktualisierung des Examplia.Financial Warehouse"), AttributableDimensionType.UITYPE_INTERN);
      ResultMap resultMap = AbstractNewElementOKCancelDialogCreator.showDialog(getUIContext(), okCancelDialog);
      try {
        if (resultMap.wasDialogCanceled()) {
          return;
        }
      } catch (ServerAccessException ex) {
        throw ex;
      }
      try {
        // The source view is passed first and the target view second. requireNonNull turns a
        // missing selection into a NullPointerException, which the ServerAccessException handler
        // does not catch. onCommit only commits with a selection, so a dialog that was not
        // cancelled is expected to provide one.
        ServletAccess.get(ETLProcessPanelServlet.class).createExecutionConfiguration(okCancelDialog.getNewElementName(),
                Objects.requireNonNull(okCancelDialog.getSelectedSourceView()).getObjectID(),
                targetView.getObjectID());
      } catch (ServerAccessException ex) {
        ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
      }
    }
  }

  /**
   * dialog for creating an execution configuration
   */
  static private class ExecutionConfigurationDialogCreator extends AbstractNewElementOKCancelDialogCreator {

    /**
     * The field is created with the instance but is only usable after the constructor has
     * initialised and activated it.
     */
    private final ETLProcessSelectionField etlProcessField = new ETLProcessSelectionField();

    private ExecutionConfigurationDialogCreator(UIContext uiContext,
                                                @NotNull Data dialogTitlePrefixed,
                                                AttributableDimensionType ATType) {
      super(uiContext, dialogTitlePrefixed, Symbol.NIL, new DialogLocalizableNameModel(ATType),
              () -> HelpID.create("ExecutionConfigurationDPSection"));

      // The field is initialised and activated before addSourceRow places it in the form, so the
      // row shows a working field.
      etlProcessField.initSelectionField();
      etlProcessField.activate();
      addSourceRow();
    }

    @Override
    public void onCommit(Runnable dialogCommand) {
      // Without a selected data source, super.onCommit is never reached, so dialogCommand does not
      // run and only the error popup is shown.
      if (etlProcessField.getSelectedItem() != null) {
        super.onCommit(dialogCommand);
      } else {
        // display popup explaining that user did not make a selection
        LNOptionPane.showErrorMessage(getMainPanel(), UIText.DE("Element anlegen"),
                UIText.DE("Bitte wählen Sie eine Datenquelle!"));
      }
    }

    private void addSourceRow() {
      addLabelWithComponentRow(UIText.DE("Datenquelle"),
              etlProcessField, FormAlignment.HORIZONTAL_FILL, true);
    }

    /**
     * retrieves the selected data source
     *
     * @return selected {@link IdentifiableView} or null if nothing is selected
     */
    private IdentifiableView getSelectedSourceView() {
      // The cast assumes the field yields a TreeSelectionFieldTreePath. The last component of its
      // tree path is cast to the IdentifiableView that names the data source.
      TreeSelectionFieldTreePath selectedItem = (TreeSelectionFieldTreePath) etlProcessField.getSelectedItem();
      if (selectedItem == null) {
        return null;
      }
      return (IdentifiableView) selectedItem.getTreePath().getLastPathComponent();
    }
  }
}
