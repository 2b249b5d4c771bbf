/*
 * Toolbar for the sales tax section, with a toggle that mirrors the view config's journal
 * synchronization flag and a link that runs the transfer action. While the toolbar is active, a
 * property listener keeps the toggle in step with the flag. Clicking the toggle writes its new
 * state back to the view config. buildToolBar runs in the constructor and also sets the toggle's
 * first state.
 */
package com.calnolio.summa.client.sections.salestax;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSectionToolBar;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNToggleButton;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_util.Util;

public final class SalesTaxToolbar extends ExplorerDetailSectionToolBar {

  private final ClarkAppFrameViewConfig viewConfig;

  private final ActionListener transferAction;
  private final LNToggleButton synchronizeToggle;
  private final LNHyperlink transferLink;



  /**
   * Registered only under "journalSynchronization", so any other property name means a wrong
   * registration and is rejected.
   */
  private final PropertyChangeListener journalSyncListener = event -> {
    if (Util.equals(event.getPropertyName(), "journalSynchronization")) {
      refreshSyncToggle();
    } else {
      throw new IllegalArgumentException("snh: unsupported property " + event.getPropertyName());
    }
  };

  public SalesTaxToolbar(final SalesTaxSection section, final AppFrameViewConfig appFrameViewConfig) {
    super(section);

    this.viewConfig = (ClarkAppFrameViewConfig) appFrameViewConfig;
    transferAction = SalesTaxConfigsTransferAction.createFromSection(section, getUiContext());
    transferLink = new LNHyperlink(UIText.DE("Umsatz-/Vorsteuerkonfigurationen in andere Journale übernehmen"));

    UIText synchToggleTT = UIText.DE("Synchronisation von Datenebene und Buchungskreis mit Bilanz/GuV");
    synchronizeToggle =LNToggleButton.createToolbarToggleButton(Text.NIL,
        Symbol.SYNCHRONIZE_24, synchToggleTT);

    buildToolBar();
  }

  @Override
  public void activate() {
    // Refreshes after registering, so changes made while the toolbar was inactive show up.
    viewConfig.getPropertyChangeFacade().addPropertyChangeListener("journalSynchronization", journalSyncListener);
    refreshSyncToggle();
  }

  @Override
  public void deactivate() {
    // Pairs with activate; without it the listener would stay on the shared facade.
    viewConfig.getPropertyChangeFacade().removePropertyChangeListener("journalSynchronization", journalSyncListener);
  }

  private void refreshSyncToggle() {
    synchronizeToggle.setSelected(viewConfig.isJournalPropertiesSynchronized());
  }

  private void buildToolBar() {
    final ToolBarGroup group = this.newGroup("salesTaxToolbar");

    group.add(synchronizeToggle);
    group.add(transferLink);

    // toggleActionListener is declared further down, but as a field initializer it runs before the
    // constructor body, so it is already set here.
    synchronizeToggle.addActionListener(toggleActionListener);
    transferLink.addActionListener(transferAction);

    refreshSyncToggle();
  }

  private final ActionListener toggleActionListener = new ActionListener() {

    @Override
    public void actionPerformed(final ActionEvent e0) {
      // The selected state is read inside the deferred task, and the flag is written after the
      // current click event has been handled.
      SwingUtilities.invokeLater(() -> viewConfig.setJournalPropertiesSynchronized(synchronizeToggle.isSelected()));
    }
  };
}
