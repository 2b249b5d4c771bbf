/*
 * Shows the read-only header of the permissions dialog. It always shows the point in time and the
 * user's name. It adds the user administration role and the database access role only when the
 * store is a UserPermissionStore. The form is built once in the constructor and then made
 * unusable, so it only displays values.
 */
package com.calnolio.summa.client.sections.user.permissions.eventsource;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.permission.UserPermissionStore;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.time.point.UTC;

import org.jetbrains.annotations.Nullable;

class GeneralPermissionsInfoPanel extends FormPanel {

    GeneralPermissionsInfoPanel(IdentifiableView user, PermissionStore permissions, @Nullable UserAdministrationRole administrationRole, UTC date) {
        super((Data) UIText.DE("Allgemein"), true);
        buildContent(user, permissions, administrationRole, date);
    }

    private void buildContent(IdentifiableView user, PermissionStore permissions, @Nullable UserAdministrationRole administrationRole, UTC utc) {
        // Each row puts a caption in column 0 and a value in columns 1 to 3. The point-in-time and
        // name values are filled horizontally.
        add(0, 0, LNLabel.createCaption((Data) UIName.DE("Zeitpunkt:")), FormAlignment.LABEL_WEST);
        add(1, 0, 3, 1, LNLabel.createCaption((Data) utc), FormAlignment.HORIZONTAL_FILL);
        add(0, 1, LNLabel.createCaption((Data) UIName.DE("Name:")), FormAlignment.LABEL_WEST);
        add(1, 1, 3, 1, LNLabel.createCaption(user.getNameData()), FormAlignment.HORIZONTAL_FILL);
        // For any other store type, rows 2 and 3 are never added, so the form ends after the name
        // row.
        if (permissions instanceof UserPermissionStore) {
            UserPermissionStore userPermissionStore = (UserPermissionStore) permissions;
            add(0, 2, LNLabel.createCaption((Data) UIText.DE("Zugriff auf die Benutzerverwaltung:")), FormAlignment.LABEL_WEST);
            // When there is no administration role, the cell shows the German "Unbekannt" text
            // instead of failing on null.
            add(1, 2, 3, 1, LNLabel.createCaption(administrationRole != null ? (Data) administrationRole.getNameForRole() : (Data) UIText.DE("Unbekannt")));
            add(0, 3, LNLabel.createCaption((Data) UIText.DE("Zugriff auf das Datenmodell:")), FormAlignment.LABEL_WEST);
            add(1, 3, 3, 1, LNLabel.createCaption(databaseAccessName(userPermissionStore)));
        }

        // Disabling the whole form after all rows are added keeps every shown value from being
        // edited.
        setUsable(false);
    }


    /**
     * No null check is made here, so this relies on the cascaded store always having a database
     * access role.
     */
    private Data<?> databaseAccessName(UserPermissionStore cascaded) {
        return (Data) cascaded.getDatabaseAccessRole().getNameForRole();
    }
}
