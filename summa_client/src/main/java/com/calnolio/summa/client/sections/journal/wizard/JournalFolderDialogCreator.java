/*
 * Extends the default business event dialog with a journal folder picker and a path preview. Its
 * result is a DefaultBEDialogResult that also carries the month range and the chosen folder. The
 * folder is stored in the shared dialog model under journalFolder: the selection field writes it,
 * a property listener refreshes the path labels, and syncFolderFromParent copies the
 * businessEventParent value into it. onShow registers the listener, activates the field and
 * registers with JournalDataModelManager, and onClose undoes all three. The OK button's usable
 * state starts from whether the folder model has loaded, and the first journalChanged call
 * re-syncs the folder and enables the button.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.EDSContext;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.summa.client.sections.journal.JournalDataModelManager;
import com.calnolio.summa.client.sections.journal.JournalFolderSelectionField;

import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog wizard step that allows the creation of a business event directly in the Journal.
 */
class JournalFolderDialogCreator extends NewDefaultBEDialogCreator implements JournalDataModelManager.Listener {
  private final PanelLabel parentPathLabel = new PanelLabel();    // the parents path, ex: Parent1 -> Parent2 -> ...
  private final PanelLabel folderNameLabel = new PanelLabel();      // the parent itself, ex: 09_2019
  private final JournalFolderSelectionField folderSelectionField = new JournalFolderSelectionField();
  /**
   * Cleared by the first journalChanged call, so later journal changes do not reset the folder the
   * user picked.
   */
  private boolean needsInitialSelection = true;

  /**
   * Refreshes both path labels whenever the model's journalFolder property changes.
   */
  private final PropertyChangeListener journalFolderListener = e -> {
    if (e.getPropertyName().equals("journalFolder")) {
      updatePathLabels();
    }
  };

  private JournalFolderDialogCreator(BusinessEventCreationContext businessEventCreationContext) {
    super(businessEventCreationContext);
  }

  /**
   * The dialog is opened with the context's UI context, so a context without one fails with
   * IllegalStateException here.
   */
  static ResultMap<String> showJournalFolderDialog(BusinessEventCreationContext context) {
    JournalFolderDialogCreator journalFolderDialogCreator = new JournalFolderDialogCreator(context);
    return AbstractNewElementOKCancelDialogCreator.showDialog(context.getUIContext(), journalFolderDialogCreator);
  }

  @Override
  public void onShow(@NotNull Runnable runAfterwards) {
    // The field is bound to the journalFolder key before the parent's folder is written into the
    // model.
    initFolderSelection();
    syncFolderFromParent();
    ((XOKCancelDialog) LNSwingUtilities.getXDialogAncestor(getMainPanel())).getOkButton()
        .setUsable(folderSelectionField.isModelLoaded());

    /* listen for updates to the journalFolder */
    getModel().getPropertyChangeFacade().addPropertyChangeListener("journalFolder", journalFolderListener);
    // Activation is paired with the deactivate call in onClose.
    folderSelectionField.activate();
    // The manager is a shared instance, so the listener registered here must be removed in
    // onClose.
    JournalDataModelManager.getInstance().addListener(this);

    // Firing once makes the labels show the folder that is already set, because the listener was
    // added after the value was written.
    getModel().firePropertyChange("journalFolder");

    // The superclass's onShow runs after this dialog's own setup is done.
    super.onShow(runAfterwards);
  }

  /**
   * This must undo every registration made in onShow; otherwise the listener and the manager
   * registration outlive the dialog.
   */
  protected void onClose() {
    getModel().getPropertyChangeFacade().removePropertyChangeListener("journalFolder", journalFolderListener);
    folderSelectionField.deactivate();
    JournalDataModelManager.getInstance().removeListener(this);
  }

  @Nullable
  private TreeDataNode getJournalFolder() {
    // Null while no folder is set in the model.
    return (TreeDataNode) getModel().get("journalFolder");
  }

  @Override
  public void journalChanged(@Nullable DataModelEvent evt) {
    /* on the first journal change, select the parent's folder and enable the OK button */
    if (needsInitialSelection) {
      syncFolderFromParent();
      needsInitialSelection = false;

      XOKCancelDialog xDialog = (XOKCancelDialog) LNSwingUtilities.getXDialogAncestor(getMainPanel());
      // Enabling the OK button is deferred through invokeLater.
      LNSwingUtilities.invokeLater(() -> xDialog.getOkButton().setUsable(true));
    }
  }

  @Override
  void layoutDialog() {
    // The rows appear in this order: folder, path preview, then the period range.
    addLabelWithComponentRow(UIText.DE("Ordner:"), folderSelectionField, FormAlignment.WEST, true);
    addLabelWithComponentRow(UIText.DE("Pfad:"), createPathPanel(), FormAlignment.WEST, true);
    addPeriodRangeRow();
  }

  @Override
  DefaultBEDialogResult createResult() {
    // The month range and folder are passed in, which the default dialog's three-argument result
    // leaves out.
    return new DefaultBEDialogResult(getBookingName(), getSelectedValuationLevel(), getTransactionCurrency(), getSelectedMonthRange(), getJournalFolder());
  }

  private InnerFormPanel createPathPanel() {
    InnerFormPanel pathFormPanel = new InnerFormPanel();
    FormLayout layout = FormLayout.createEmbeddedDefault(pathFormPanel);

    layout.add(0, 0, parentPathLabel, FormAlignment.WEST);
    layout.add(1, 0, folderNameLabel, FormAlignment.WEST);

    return pathFormPanel;
  }

  private void initFolderSelection() {
    folderSelectionField.initSelectionField((EDSContext) getUIContext(), getModel(), "journalFolder");
    // An empty selection is rejected with a SelectionException instead of being accepted.
    folderSelectionField.setSelectionValidator( selectedPath -> {
      if (selectedPath.isEmpty()) {
        throw new SelectionException(UIText.DE("Bitte wählen Sie einen Ordner!"));
      }
    });
  }

  private void syncFolderFromParent() {
    /* set the folder field to the same place as the parent's folder */
    TreeDataNode parent = getBusinessEventParent();
    // When there is no parent, the model keeps whatever folder it already had.
    if (parent != null) {
      getModel().set("journalFolder", parent);
    }
  }

  @Nullable
  private TreeDataNode getBusinessEventParent() {
    /* get the business event's parent */
    return (TreeDataNode) getModel().get("businessEventParent");
  }

  /* PATH METHODS - included in dialog for preview purposes */
  private void updatePathLabels() {
    // The parent path is set first, and the folder name is set only when a folder exists.
    setPathLabel(getFolderPathText());

    TreeDataNode folder = getJournalFolder();
    if (folder != null) {
      folderNameLabel.setText(folder.toData());
    }
  }

  @NotNull
  private String getFolderPathText() {
    TreeDataNode folder = getJournalFolder();
    // A null folder or a root folder yields an empty string, which hides the path label. Otherwise
    // the path runs from the root down to the folder's parent.
    return folder != null && !folder.isRoot() ? joinNodeNames(" -> ", folder.getParent().getPathToRoot()) : "";
  }

  private String joinNodeNames(String separator, TreeDataNode[] nodes) {
    StringBuilder busParentPath = new StringBuilder();

    // Nodes whose string form is empty are skipped, and a separator follows every kept name. For
    // example, nodes "", "A" and "B" give "A -> B -> ", with a trailing arrow that leads into the
    // folder name label.
    for (TreeDataNode parent : nodes) {
      if (!(parent.toString().isEmpty())) {
        busParentPath.append(parent.toString());
        busParentPath.append(separator);
      }
    }

    return busParentPath.toString();
  }

  private void setPathLabel(String folderPathText) {
    // An empty path hides the label instead of showing blank text.
    if (folderPathText.isEmpty()) {
      parentPathLabel.setVisible(false);
    } else {
      parentPathLabel.setVisible(true);

      parentPathLabel.setText(Text.safeValueOf(folderPathText));
    }

  }
}
