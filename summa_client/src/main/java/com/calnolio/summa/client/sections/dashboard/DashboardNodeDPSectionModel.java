/*
 * Model for the dashboard section that loads panel data for the current explorer node. It
 * intercepts "navigationURL" instead of storing it: set keeps the URL aside as pending and fires a
 * property change when the URL targets the shown node. The section later collects the URL once
 * through takePendingNavigationURL. okEnterEditMode mirrors the section's design mode.
 */
package com.calnolio.summa.client.sections.dashboard;

import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;

import java.util.Map;

import ln.base_util.Util;

import org.jetbrains.annotations.Nullable;

public class DashboardNodeDPSectionModel
    extends DefaultDPSectionModel {

  /** The preferences store key */
  static final String DASHBOARD_PREFERENCES_KEY = "dashboardPreferencesStoreValues";

  private boolean okEnterEditMode;

  private InternalURL pendingNavigationURL;

  @Override
  public void loadData()
      throws LoadDataException {
    node = getCurrentExplorerNode();
    // Fetches all panel values for the current node as one map through the access bridge.
    Map<String, Object> data = getSarahAccessBridge().getPanelData(context, node);

    String lastUpdateUserKey = "lastUpdateUserOID";// $NON-NLS$
    set(lastUpdateUserKey, data.get(lastUpdateUserKey));

    for (Map.Entry<String, Object> entry : data.entrySet()) {
      String key = entry.getKey();
      if (Util.equals(key, lastUpdateUserKey)) {
        continue;
      }
      set(key, entry.getValue());
    }

    // Freshly loaded values count as unchanged.
    propHasChanged().set(false);
  }

  @Override
  public void set(String key, @Nullable Object value) {
    if (key.equals("navigationURL")) {
      pendingNavigationURL = (InternalURL) value;
      // Fires only when the URL points at the node that is currently shown; otherwise the URL just
      // stays pending.
      if (node.getObjectID() == pendingNavigationURL.getObjectID()) {
        firePropertyChange("navigationURL");
        // A navigation does not mark the model as modified.
        propHasChanged().set(false);
      }
    } else {
      super.set(key, value);
    }
  }

  public boolean isOKEnterEditMode() {
    return okEnterEditMode;
  }

  void setOKEnterEditMode(boolean okEnterEditMode) {
    this.okEnterEditMode = okEnterEditMode;
  }

  InternalURL takePendingNavigationURL() {
    // Take-and-clear: a second call returns null until set stores a new URL.
    InternalURL result = pendingNavigationURL;
    pendingNavigationURL = null;
    return result;
  }

}
