/*
 * Shows which client types a permission store lets the user log in with, as four checkboxes that
 * mirror grantsPermission results. The constructor creates the boxes, then sets their state from
 * the store, then places them in a single column. Every box and the panel itself are set unusable,
 * so this view cannot change any permission.
 */
package com.calnolio.summa.client.sections.user.permissions.eventsource;

import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.shared.misc.UserPermissions;

import ln.base_data.Data;

class LoginPermissionsPanel extends FormPanel {

    /**
     * Each checkbox stands for one login permission in UserPermissions.LoginPermissions, and each
     * takes that permission's text as its label.
     */
    private final LNCheckBox richClientCheckBox;
    private final LNCheckBox alternativeClientCheckBox;
    private final LNCheckBox restClientCheckBox;
    private final LNCheckBox webClientCheckBox;

    LoginPermissionsPanel(PermissionStore permissionStore) {
        super(true);
        this.richClientCheckBox = new LNCheckBox((Data) UserPermissions.LoginPermissions.LOGIN_RICH_CLIENT_TEXT);
        this.alternativeClientCheckBox = new LNCheckBox((Data) UserPermissions.LoginPermissions.LOGIN_ALTERNATIVE_CLIENT_TEXT);
        this.restClientCheckBox = new LNCheckBox((Data) UserPermissions.LoginPermissions.LOGIN_REST_TEXT);
        this.webClientCheckBox = new LNCheckBox((Data) UserPermissions.LoginPermissions.LOGIN_WEB_SERVICE_CALNOLIO_WEB_CLIENT_TEXT);
        loadPermissions(permissionStore);
        layoutCheckBoxes();
    }

    private void layoutCheckBoxes() {
        FormLayout formLayout = getFormLayout();
        // The boxes are stacked in rows 0 to 3 of column 0, left-aligned, in the same order as the
        // fields.
        formLayout.add(0, 0, richClientCheckBox, FormAlignment.WEST);
        formLayout.add(0, 1, alternativeClientCheckBox, FormAlignment.WEST);
        formLayout.add(0, 2, restClientCheckBox, FormAlignment.WEST);
        formLayout.add(0, 3, webClientCheckBox, FormAlignment.WEST);

        setUsable(false);
    }

    private void loadPermissions(PermissionStore permissionStore) {
        // Each box is disabled on its own, besides the panel-level setUsable call in
        // layoutCheckBoxes.
        richClientCheckBox.setUsable(false);
        alternativeClientCheckBox.setUsable(false);
        restClientCheckBox.setUsable(false);
        webClientCheckBox.setUsable(false);
        // The store is queried only once, at construction. Nothing reloads these boxes, so later
        // changes to the store are not reflected.
        richClientCheckBox.setSelected(permissionStore.grantsPermission(UserPermissions.LoginPermissions.LoginRichClientPermission));
        alternativeClientCheckBox.setSelected(permissionStore.grantsPermission(UserPermissions.LoginPermissions.LoginAlternativeClientPermission));
        restClientCheckBox.setSelected(permissionStore.grantsPermission(UserPermissions.LoginPermissions.LoginRESTClientPermission));
        webClientCheckBox.setSelected(permissionStore.grantsPermission(UserPermissions.LoginPermissions.LoginWebServiceCalnoLioWebClientPermission));
    }
}
