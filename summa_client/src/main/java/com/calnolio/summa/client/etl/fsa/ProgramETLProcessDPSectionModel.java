/*
 * Loads the panel data of the current explorer node from the server into the model, adds a few
 * extra entries, and writes every model value back under a lock on commit. loadData must run
 * before commit and before getOIDsToLock, since both use the explorer node it sets. The access
 * mode depends on two permissions, with EDIT taking precedence over SHOW.
 */
package com.calnolio.summa.client.etl.fsa;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.AbstractLockDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;

/**
 * DP Section model for ETL Process Node configuration.
 */
public class ProgramETLProcessDPSectionModel extends AbstractLockDPSectionModel {

  private IdentifiableView explorerNode;

  @Override
  protected boolean doCommitChanges() {
    // Every key's current value is copied, so the whole map is sent, not just changed entries.
    Map<String, Object> values = new HashMap<String, Object>();
    for (String key : getMap().keySet()) {
      values.put(key, get(key));
    }

    // The servlet is fetched with this model's lock; on a server error the message is shown and
    // false is returned, so the commit fails.
    try {
       ((PanelDataServlet) ServletAccess.get(PanelDataServlet.class, getLock(), true))
               .updateByPanelData(explorerNode.getObjectID(), values);
      return true;
    } catch (ServerAccessException e) {
      ServerAccessUIUtil.showErrorMessage(context, e);
      return false;
    }
  }

  @Override
  public void loadData() throws LoadDataException {
      explorerNode =
              (IdentifiableView) context.getCurrentExplorerNode();
      // With no selected explorer node, loading stops, explorerNode stays null and the model keeps
      // its earlier values.
      if (explorerNode == null) {
          return;
      }
      
      
      Map<String, Object> map;
     try {
          map = ((PanelDataServlet) ServletAccess.get(PanelDataServlet.class)).readPanelData(explorerNode.getObjectID());
      } catch (ServerAccessException e) {
          ServerAccessUIUtil.showErrorMessage(context, e);
          // The server error is shown and then thrown as an unchecked IllegalStateException, not
          // as LoadDataException.
          throw new IllegalStateException("snh: Could not retrieve panel data information. Reason: " //$NON-NLS-1$
                  + e.getMessage());
      }
      
      // These entries are added after the server data, so they replace any server values under the
      // same keys.
      map.put("key_type", 
              
              UIText.DE("Datenquelle f\u00fcr das CalnoLio.Financial Warehouse"));
      
      map.put("oid", this.explorerNode.getObjectID());
      map.put("etlProcessNodes", this.explorerNode.getDelegateClass());
      
       for (Map.Entry<String, Object> entry : map.entrySet()) {
           set(entry.getKey(), entry.getValue());
       }

      // Resets the change flag so the values just loaded do not count as user edits.
      propHasChanged().set(false);
  }

  @Override
  public void activate() {
  }

  @Override
  public void deactivate() {
  }

  @Override
  @SuppressWarnings("unchecked")
protected Set<Long> getOIDsToLock() {
    // Locks the explorer node and the blueprints of all program containers.
      Set<Long> locks = new HashSet<Long>();
      // The set holds the node's own id plus the blueprint id of each program container, and
      // duplicates collapse; node 7 with two containers sharing blueprint 12 gives {7, 12}.
      locks.add(explorerNode.getObjectID());
      
      for (AppContainer container : (List<AppContainer>) get("programContainers")) {
          locks.add(container.getBlueprint().getObjectID());
      }
      return locks;
  }
  
  @Override
  public DPSectionModel.DPSectionMode getDPSectionMode() {
      // EDIT is checked first, so a user with both permissions gets write access, and a user with
      // neither gets no access.
      if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ImportFWHPermissions.EDIT)) {
          return DPSectionModel.DPSectionMode.WRITE_ACCESS;
      }
      if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ImportFWHPermissions.SHOW)) {
          return DPSectionModel.DPSectionMode.READ_ACCESS;
      }
      return DPSectionModel.DPSectionMode.NO_ACCESS;
  }

}
