/*
 * Holds the data for the valuation level and valuation level group sections. loadData copies the
 * panel data of the selected explorer node into the model map and clears the changed flag.
 * doCommitChanges sends a copy of the whole map back through PanelDataServlet under the lock for
 * that node's object id. currentView is set by loadData and read by locking, saving and the save
 * message, so a node must be loaded before a commit. If the server reports the name as taken, the
 * user can retry with renaming allowed.
 */
package com.calnolio.summa.client.sections.valuationlevel.dpsections;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.AbstractLockDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.shared.SummaPermissions;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_util.EqualsAndHashCodeUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * DetailPanel model for valuation levels and valuation level groups.
 */
@SuppressWarnings("serial")
public class ValuationLevelDPSectionModel extends AbstractLockDPSectionModel {
  
  @Override
  public void activate() {
    // NOP
  }

  @Override
  public void deactivate() {
    // NOP
  }

  public void loadData() throws LoadDataException {
    // When nothing is selected, the method returns early and the map keeps its earlier values.
    currentView = (IdentifiableView)context.getCurrentExplorerNode();
    if (currentView == null) {
      // nothing selected
      return;
    }
     
    currentView = currentView.strip();
    // Fetched through a bridge obtained in a privileged block; each returned entry overwrites the
    // key of the same name.
    Map<String, Object> myUIViewProperties = bridge().getPanelData(context, currentView);
    for (Map.Entry<String, Object> entry : myUIViewProperties.entrySet()) {
      set(entry.getKey(), entry.getValue());
    }
    
    // Without this reset, copying the loaded values would count as unsaved edits.
    propHasChanged().set(false); // just loaded a view
  }

  @Override
  public DPSectionModel.DPSectionMode getDPSectionMode() {
    // The modify permission is checked first, so it wins over show, and a user with neither gets
    // NO_ACCESS.
    if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ValuationLevelPermissions.MODIFY_VALUATION_LEVELS)) {
      return DPSectionModel.DPSectionMode.WRITE_ACCESS;
    }
    if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ValuationLevelPermissions.SHOW_VALUATION_LEVELS)) {
      return DPSectionModel.DPSectionMode.READ_ACCESS;
    }
    return DPSectionModel.DPSectionMode.NO_ACCESS;
  }

  protected Set<Long> getOIDsToLock() {
    // Only the single object being edited is locked.
    return Collections.singleton(currentView.getObjectID());
  }

  protected boolean doCommitChanges() {
    return saveChanges(false);
  }

  private boolean saveChanges(final boolean withRename) {
    // Takes a snapshot of the map before the server call, so the lambda sends the values as they
    // were at commit time.
    HashMap<String, Object> uiViewProperties = new HashMap<String, Object>(getMap());
    
    ServerAccessCall call = () -> {
      // Uses the lock held for this object, and the withRename flag is forwarded unchanged.
      PanelDataServlet panelDataServlet = ServletAccess.get(PanelDataServlet.class, getLock(), true);
      panelDataServlet.updateByPanelDataIncludingIdentifiableName(currentView.getObjectID(), uiViewProperties, withRename);
      return true;
    };
    
    try {
      // saveMessage is evaluated first, so an unknown delegate class throws before any server
      // call.
      return (Boolean) ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(context, saveMessage(), call);
    }
    catch (ServerAccessException e) {
      // For "NameAlreadyInUse", a yes answer repeats the save with withRename true, and a no
      // answer falls through to false. Any other error is shown to the user and also yields false.
      if (Util.equals(e.getErrorCode(), "NameAlreadyInUse")) {
        boolean rename = LNOptionPane.showYesNoDialog(context.getUiContainer(), UIText.DE("Änderungen speichern"), LNException.getMessageDataFrom(e));
        if (rename) {
          return saveChanges(true);
        } 
      } else {
        ServerAccessUIUtil.showErrorMessage(context, e);       
      }
    }
    return false;
  }

  @NotNull
  private UIText saveMessage() {
    final UIText message;
    if (EqualsAndHashCodeUtil.equals(currentView.getDelegateClass(), "com.calnolio.summa.database.model.datalevel.ValuationLevelDelta")) {
      message = UIText.DE("Bewertungsebene wird gespeichert...");
    } else if (EqualsAndHashCodeUtil.equals(currentView.getDelegateClass(), "com.calnolio.summa.database.model.datalevel.ValuationLevelGroup")) {
      message = UIText.DE("Bewertungsebenengruppe wird gespeichert...");
    } else {
      throw new IllegalArgumentException("snh: unknown delegate class!");
    }
    return message;
  }

  private IdentifiableView currentView;

  private static SarahAccessBridge bridge() {
    // Fetches the SarahAccessBridge instance inside AccessController.doPrivileged.
    return AccessController.doPrivileged(new PrivilegedAction<SarahAccessBridge>() {
      @Override
      public SarahAccessBridge run() {
        return SarahAccessBridge.getInstance();
      }
    });
  }
}
