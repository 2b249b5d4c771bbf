/*
 * Shows an OK/Cancel dialog for the settings of the delayed-execution job while a lock on that
 * job's object is held. showDialog takes the lock, builds this creator, which copies the server
 * data model's map into a local panel model and lays out check boxes and a seconds field bound to
 * its keys, and then opens the dialog. Opening registers listeners, OK sends the panel model's
 * properties to the server through the lock, Cancel releases the lock, and closing removes the
 * data-model listener. updateVisibility keeps the panels, the warning and the OK button in step
 * with the current values.
 */
package com.calnolio.summa.client.sections.user;

import com.calnolio.lisa.panelwidgets.DefaultPanelModel;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelNaturalFormattedNumberField;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.field.LNFormattedTextField;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.Lock;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.datamodel.DelayedExecutionConfigDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.MapDataModel;

import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;
import ln.imdb.util.LockingException;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;

import org.jetbrains.annotations.NotNull;

public class DelayedExecutionConfigurationDialogCreator
{
  /**
   * Passed to the transaction time field together with 1.0; the label beside that field gives the
   * unit as seconds.
   */
  private static final int MAX_TRANSACTION_TIME = 100_000;


  /**
   * Local copy of the configuration; the check boxes and the time field are bound to its keys, and
   * OK sends its properties to the server.
   */
  private final DefaultPanelModel panelModel = new DefaultPanelModel();

  private final LNPanel contentPanel = new LNPanel();
  private final UIContext uiContext;

  private final PanelCheckBox delayedExecutionCheckBox;
  private final PanelCheckBox noUsersLoggedInCheckBox;
  private final PanelCheckBox autoCancelCheckBox;
  private final PanelNaturalFormattedNumberField maxTransactionTimeField;

  /**
   * Set by showDialog right after the dialog is built; updateVisibility dereferences it, so that
   * method must not run before this field is set.
   */
  private XOKCancelDialog dialog = null;

  private final FormPanel mainForm;
  private final FormPanel warningForm;
  private final InnerFormPanel delayedExecutionPanel;
  private final InnerFormPanel autoCancelTimePanel;

  private LNLabel warningLabel;

  /**
   * Acquired in showDialog before this object exists and passed to the servlet on OK; Cancel
   * unlocks all of its objects.
   */
  private final Lock lock;

  private MapDataModel<String, Object> dataModel;
  private DataModelListener dataModelListener;



  public static void showDialog(UIContext uiContext)
    throws LockingException
  {
    // Lock the delayed execution job while the dialog is open
    Lock lock = new Lock();
    // Object ID of the DelayedExecution job
    lock.lockObject(3807L);

    // A LockingException from lockObject has already left this method by this point, so the
    // creator and the dialog are built only after the lock was obtained.
    DelayedExecutionConfigurationDialogCreator creator = new DelayedExecutionConfigurationDialogCreator(uiContext, lock);

    final XOKCancelDialog dialog = OKCancelDialogBuilder.forOKCancel(uiContext)
                                                        .owner(uiContext.getXWindow())
                                                        .content(creator.contentPanel)
                                                        .title( UIText.DE("Länger dauernde Aktionen") )
                                                        .onShow(creator::startListeningAndThen)
                                                        .onClose(creator::stopListening)
                                                        .onCommit(creator::saveAndThen)
                                                        .onCancel(creator::unlockAndThen)
                                                        .minimumSize(689,200)
                                                        .create();
    // The dialog must be stored before updateVisibility, which reads its OK button and packs it;
    // this first call sets panels, warning and OK state from the loaded values.
    creator.dialog = dialog;
    creator.updateVisibility();
    dialog.show();
    dialog.pack();
  }



  private DelayedExecutionConfigurationDialogCreator(UIContext uiContext, Lock lock)
  {
    this.delayedExecutionCheckBox = new PanelCheckBox(UIText.DE("Die Ausführung geplanter Aktionen im Rahmen der Job-Steuerung erlauben"), panelModel, "delayedExecutionEnabled");
    this.noUsersLoggedInCheckBox = new PanelCheckBox(UIText.DE("Geplante Aktionen werden nur ausgeführt, wenn kein Benutzer angemeldet ist."), panelModel, "noUsersLoggedInOptionEnabled");
    this.autoCancelCheckBox = new PanelCheckBox(UIText.DE("Sofort ausgeführte Aktionen automatisch abbrechen."), panelModel, "dialogAutomaticCancelOptionEnabled");
    this.maxTransactionTimeField = new PanelNaturalFormattedNumberField(LNFormattedTextField.WIDTH_SMALL_TIME_FIELD, 1.0, MAX_TRANSACTION_TIME);

    this.mainForm = new FormPanel(true);
    this.warningForm = new FormPanel(true);
    this.delayedExecutionPanel = new InnerFormPanel();
    this.autoCancelTimePanel = new InnerFormPanel();
    this.warningLabel = LNLabel.createCaption(UIText.DE("Im ExampleCorp.Server Administrator ist der Job für die Ausführung geplanter Aktionen nicht vorhanden, deaktiviert oder fehlerhaft konfiguriert!"));


    this.uiContext = uiContext;
    this.lock = lock;

    this.dataModel = (MapDataModel) DataModelAccess.get(DelayedExecutionConfigDataModelGenerator.class);
    // Whenever the server data model changes, its map is copied into the panel model again and
    // visibility is recomputed.
    this.dataModelListener = (evt) -> {
      panelModel.setAll(dataModel.getMap());
      updateVisibility();
    };
    // The panel model must hold these keys before updateVisibility reads them as booleans.
    panelModel.setAll(dataModel.getMap());

    buildLayout();
  }


  /** Commit handler of the OK button */
  private void saveAndThen(@NotNull Runnable afterSaveAction)
  {
    try
    {
      // The servlet is obtained with this dialog's lock, so the update is sent under it.
      PanelDataServlet pds = (PanelDataServlet)ServletAccess.get(PanelDataServlet.class, lock, true);
      // Object ID of the DelayedExecution job
      pds.updateByPanelData(3807L,panelModel.copyPropertiesMap());
      // The continuation runs only after a successful update; on a ServerAccessException an error
      // is shown and the continuation is skipped.
      afterSaveAction.run();
    }
    catch (ServerAccessException e)
    {
      ServerAccessUIUtil.showErrorMessage(uiContext, e);
    }
  }


  /** Handler of the Cancel button */
  private void unlockAndThen(@NotNull Runnable afterUnlockAction)
  {
    // Releases every object held by the lock before the dialog's own cancel handling continues.
    lock.unlockAllObjects();
    afterUnlockAction.run();
  }

  /** Handler of dialog opening */
  private void startListeningAndThen(@NotNull Runnable afterOpenAction)
  {
    startListening();
    afterOpenAction.run();
  }



  private void stopListening()
  {
    removeModelListener();
  }


  private void startListening()
  {
    // One listener serves both check boxes whose values decide which panels are visible.
    final PropertyChangeListener changeListener = evt -> updateVisibility();

    panelModel.getPropertyChangeFacade().addPropertyChangeListener("delayedExecutionEnabled", changeListener);
    panelModel.getPropertyChangeFacade().addPropertyChangeListener("dialogAutomaticCancelOptionEnabled", changeListener);

    // The time field is bound to its key only when the dialog opens.
    maxTransactionTimeField.setModelAndKey(panelModel, "dialogMaxTransactionTime");

    // Server-side changes reach this dialog from here on, until stopListening removes the
    // listener.
    DataModelAccess.addDataModelListener(this.dataModel, this.dataModelListener);
  }


  private void removeModelListener()
  {
    DataModelAccess.removeDataModelListener(this.dataModel, this.dataModelListener);
  }


  private void buildLayout()
  {
    // The no-users check box is placed in delayedExecutionPanel, which is shown only while delayed
    // execution is enabled.
    FormLayout innerFormLayout = FormLayout.createEmbeddedDefault(delayedExecutionPanel);

    InnerFormPanel noUsersLoggedinPanel = new InnerFormPanel();
    InnerFormPanel noUsersLoggedinInnerPanel = new InnerFormPanel();

    noUsersLoggedinInnerPanel.add(noUsersLoggedInCheckBox);
    noUsersLoggedinPanel.add(noUsersLoggedinInnerPanel);
    innerFormLayout.add(0, 1, noUsersLoggedInCheckBox);
    // First column has block gap before
    innerFormLayout.setHorizontalGapBefore(0, FormGap.BLOCK_GAP);

    FormLayout autoCancelTimeFormLayout = FormLayout.createEmbeddedDefault(autoCancelTimePanel);

    autoCancelTimeFormLayout.add(0, 0, LNLabel.createText(UIText.DE("Sofort ausgeführte Aktionen abbrechen nach:")));
    autoCancelTimeFormLayout.add(1, 0, maxTransactionTimeField);
    autoCancelTimeFormLayout.add(2, 0, LNLabel.createText(UIText.DE("Sekunden")));
    // First column has block gap before
    autoCancelTimeFormLayout.setHorizontalGapBefore(0, FormGap.BLOCK_GAP);

    InnerFormPanel automaticCancelPanel = new InnerFormPanel();

    FormLayout autoCancelFormLayout = FormLayout.createEmbeddedDefault(automaticCancelPanel);

    autoCancelFormLayout.add(0, 0, autoCancelCheckBox);
    autoCancelFormLayout.add(0, 1, autoCancelTimePanel);


    mainForm.add(0, 0, delayedExecutionCheckBox);
    mainForm.add(0, 1, delayedExecutionPanel);
    mainForm.add(0, 2, automaticCancelPanel);
    mainForm.setVerticalGapBefore(automaticCancelPanel, FormGap.GAP_BETWEEN_ROWS);


    warningForm.add(0, 0, warningLabel);
    // Hidden at first; updateVisibility shows it when the job is not usable.
    warningForm.setVisible(false);
    warningLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
    warningLabel.setFocusable(false);

    VerticalFormFlowLayout layout = VerticalFormFlowLayout.createEmbeddedDefault(contentPanel);

    layout.addFillableRow( mainForm );
    layout.addRow( warningForm );
  }


  private void updateVisibility()
  {
    // The values are unboxed to boolean, so the panel model must hold Boolean values for
    // delayedExecutionEnabled, dialogAutomaticCancelOptionEnabled and jobActivated.
    final boolean delayedExecutionEnabled = (boolean)panelModel.get("delayedExecutionEnabled");

    delayedExecutionPanel.setVisible(delayedExecutionEnabled);
    autoCancelTimePanel.setVisible((boolean)panelModel.get("dialogAutomaticCancelOptionEnabled"));

    // Job is activated or delayed execution is disabled
    final boolean jobOK = ((boolean)panelModel.get("jobActivated"))||(!delayedExecutionEnabled);

    // For example, delayed execution enabled with jobActivated false gives jobOK false, so the
    // warning appears and OK is disabled; with delayed execution disabled, OK stays usable
    // whatever jobActivated holds.
    warningForm.setVisible(!jobOK);

    dialog.getOkButton().setUsable(jobOK);

    // Packing resizes the dialog after panels have been shown or hidden.
    dialog.pack();
  }

}
