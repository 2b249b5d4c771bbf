package com.calnolio.summa.client.sections.importwarehouse;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.shared.etl.fsa.ETLProcessType;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

/**
 * This class can build a new dialog by calling
 * {@link NewElementDialogCreator#showDialog(UIContext, Data)} which makes the user
 * enter a name of a new ETL process and also select which type this
 * object will be.
 */
final class NewElementDialogCreator {
  /**
   * Each instance holds the fields of exactly one dialog.
   */
  private final LNPanel contentPanel = new LNPanel();
  private final StringField nameField = new StringField();
  private final ListSelectionField etlProcessTypeField = new ListSelectionField(ETLProcessType.values());

  /**
   * Shows the actual Dialog and returns with the {@link DialogResultKey}
   * after it was closed with performing the contained elements.
   *
   * @param uiContext {@link UIContext} to be passed onto the Dialog
   * @param title title to show in the dialog
   * @return corresponding {@link DialogResultKey DialogResultKeys}
   */
  public static ResultMap<DialogResultKey> showDialog(UIContext uiContext, @NotNull Data title) {
    // A fresh instance is created per call, so no field values carry over from an earlier dialog.
    NewElementDialogCreator dialogCreator = new NewElementDialogCreator(title);
    XOKCancelDialog okCancelDialog = OKCancelDialogBuilder.forOKCancel(uiContext)
                              .owner(uiContext.getXWindow())
                              .title(title)
                              .content(dialogCreator.contentPanel)
                              .onCommit(dialogCallback -> dialogCreator.validateName(title, dialogCallback))
                              .create();
    okCancelDialog.show();
    // done showing the dialog -> on cancel or on normal action do stuff below
    ResultMap<DialogResultKey> resultMap = new ResultMap(okCancelDialog.isCanceled());
    // set the new element name and type in the resultMap
    resultMap.set(DialogResultKey.NEW_ELEMENT_NAME, dialogCreator.getNewElementName());
    resultMap.set(DialogResultKey.ETL_PROCESS_TYPE, dialogCreator.getEtlProcessType());
    // pass the resultMap back into the requesting method
    return resultMap;
  }

  /**
   * Private Constructor of this class which uses {@link #buildLayout(Data)}
   * to construct the actual Layout of the Dialog.
   *
   * @param title title to show in the dialog
   */
  private NewElementDialogCreator(@NotNull Data title) {
    buildLayout(title);
  }

  /**
   * Checks for an empty name field.
   *
   * @param title title which is shown at the top of the dialog window
   * @param dialogCallback code which shall be run
   */
  private void validateName(@NotNull Data title, Runnable dialogCallback) {
    // This checks the trimmed value, so an empty string and input of only spaces are both
    // rejected here, matching what getNewElementName returns.
    if (nameField.getStringValue().trim().isEmpty()) {
      LNOptionPane.showErrorMessage(contentPanel, title, UIText.DE("Bitte geben Sie einen Namen ein!"));
    } else {
      dialogCallback.run();
    }
  }

  /** @return the entered name in the {@link #nameField} */
  public String getNewElementName() {
    // Surrounding whitespace is removed, for example "  Sales  " becomes "Sales".
    return nameField.getStringValue().trim();
  }

  /**
   * Constructs the Layout for the {@link #contentPanel}
   *
   * @param title title which is shown at the top of the dialog window
   */
  private void buildLayout(@NotNull Data title) {
    FormPanel contentForm = new FormPanel(true);
    FormLayout layout = FormLayout.createDefault(contentForm);

    // inject the actual localized title we want to display
    LNLabel currentTypeLabel = LNLabel.createText(title);
    currentTypeLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);

    // 1st row
    layout.add(0, 0,
            LNLabel.createCaption(UIText.DE("Typ:")),
            FormPanel.LABEL_WEST);
    // Arguments are column and row: the title label sits in column 1, row 0, next to its caption.
    layout.add(1, 0,
            currentTypeLabel,
            FormPanel.HORIZONTAL_FILL);

    // 2nd row
    layout.add(0, 1,
            LNLabel.createCaption(UIText.DE("Herkunft der Daten:")),
            FormAlignment.LABEL_WEST);
    layout.add(1, 1,
            etlProcessTypeField,
            FormAlignment.HORIZONTAL_FILL);

    // 3rd row
    layout.add(0, 2,
            LNLabel.createCaption(UIText.DE("Name:")),
            FormPanel.LABEL_WEST);
    // The name field starts at column 1, row 2 and spans two columns and one row.
    layout.add(1, 2, 2, 1,
            nameField,
            FormPanel.HORIZONTAL_FILL);
    // The form is added to contentPanel, the panel that showDialog passes as the dialog content.
    contentPanel.add(contentForm);
  }

  /**
   * Return the {@link ETLProcessType} which is currently selected in the
   * {@link #etlProcessTypeField}
   *
   * @return currently selected {@link ETLProcessType}
   */
  private ETLProcessType getEtlProcessType() {
    return (ETLProcessType) etlProcessTypeField.getSelectedItem();
  }

  /**
   * Enum containing all the keys the {@link ResultMap} returned by
   * {@link NewElementDialogCreator#showDialog(UIContext, Data)} contains.
   */
  enum DialogResultKey {
    /**
     * showDialog sets both keys on every call, whether or not the dialog was canceled.
     */
    NEW_ELEMENT_NAME,
    ETL_PROCESS_TYPE
  }
}
