package com.calnolio.summa.client.sections.sectionconfiguration.dialog.builder;

import com.calnolio.lisa.datawrapper.data.DataTypeCellFormatFactory;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.workspace.WorkspaceManagerServlet;
import com.calnolio.summa.client.sections.sectionconfiguration.listeditor.OnlyUppercaseStringListEditorModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the dialog for editing the file type upload whitelist. The builder
 * does not extend the dialog it creates but wires up the things which are
 * needed to show the dialog to the user.
 *
 */
public final class UploadWhitelistDialogBuilder {

  private ListEditor listEditor;
  // The list editor model
  private OnlyUppercaseStringListEditorModel listEditorModel;
  private XOKCancelDialog dialog;

  // The file types edited in the list editor
  private List<String> fileTypes = new ArrayList<>();
  private final LNCellFormat cellFormat = DataTypeCellFormatFactory.STRING_FORMAT_LEFT.cloneFormat();

  private final FormPanel formPanel = new FormPanel(true);

  /**
   * Creates the builder, creates its dialog and shows it only if the whitelist could be read from
   * the server.
   */
  public static void showDialog(final @NotNull UIContext context, final @NotNull Data dialogTitle) {
    UploadWhitelistDialogBuilder uploadWhitelistDialogBuilder = new UploadWhitelistDialogBuilder();

    // For settings the required attributes we make use of the builder pattern
    OKCancelDialogBuilder dialogBuilder = OKCancelDialogBuilder.forOKCancel(context);
    // The dialog is assigned before loadWhitelist runs, so a load error dialog can use it as
    // owner.
    uploadWhitelistDialogBuilder.dialog = dialogBuilder.owner(context).content(uploadWhitelistDialogBuilder.formPanel)
        .title(dialogTitle).onCommit(uploadWhitelistDialogBuilder::commit).create();

    // Do not show the dialog when loading the whitelist does not succeed
    if (uploadWhitelistDialogBuilder.loadWhitelist()) {
      // Only reached after every stored file type has been added to the editor.
      uploadWhitelistDialogBuilder.dialog.show();
    }
  }

  private UploadWhitelistDialogBuilder() {
    // Must run before layoutForm, which adds listEditor to the form and would otherwise add null.
    initListEditor();
    layoutForm();
  }

  /**
   * Function for writing the state of the panel back to the server.
   */
  public void commit(Runnable post) {
    // Write the values from the view to the server
    try {
      ((WorkspaceManagerServlet) ServletAccess.get(WorkspaceManagerServlet.class))
          .updateFileTypeUploadWhitelist(fileTypes);
      // Runs only after a successful server update; on ServerAccessException post is skipped and
      // an error dialog owned by this dialog is shown.
      post.run();
    } catch (ServerAccessException e) {
      LNExceptionDialogCreator.newDialog(null).withOwner(dialog).withTitle(Text.NIL)
          .withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).show();
    }
  }

  private void initListEditor() {
    cellFormat.setCellEditor(new StringField());
    // fileTypes is handed to the model here and is also the list that commit sends to the server.
    listEditorModel = new OnlyUppercaseStringListEditorModel(fileTypes, UIText.DE("Dateiendungen"), cellFormat,
        LNTableCellType.STRING_CELL_TYPE);
    listEditor = new ListEditor(listEditorModel);
    // Repacks the enclosing dialog whenever the list is edited so its size follows the row count;
    // does nothing while formPanel is not yet inside a dialog.
    listEditor.addListViewModelEditorListener(() -> {
      Optional
          .ofNullable(
              LNSwingUtilities.getXDialogAncestorOrNull(formPanel))
          .ifPresent(XWindow::pack);
    });
  }

  private boolean loadWhitelist() {
    try {
      ((WorkspaceManagerServlet) ServletAccess.get(WorkspaceManagerServlet.class)).readFileTypeUploadWhitelist()
          .forEach(listEditorModel::addRow);
    } catch (ServerAccessException e) {
      LNExceptionDialogCreator.newDialog(null).withOwner(dialog).withTitle(Text.NIL)
          .withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).show();
      // False keeps showDialog from showing a dialog with an incomplete list.
      return false;
    }
    return true;
  }

  /**
   * Here the rows and columns of the panel are specified and added.
   */
  private void layoutForm() {
    FormLayout formLayout = formPanel.getFormLayout();
    formLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Die folgenden Dateiformate sind zulässig:")),
        FormLayout.HORIZONTAL_FILL);
    formLayout.add(0, 1, listEditor, FormLayout.HORIZONTAL_FILL);
  }
}
