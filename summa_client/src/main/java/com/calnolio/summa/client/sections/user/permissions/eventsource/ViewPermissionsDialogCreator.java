/*
 * Builds and opens a non-modal dialog that shows one user's permissions at a given time.
 * showDialog creates an instance, and its constructor builds a general info header and a tabbed
 * pane. The tabs are event source permissions in a scroll pane, login permissions, and the tree of
 * deleted objects. The header sits above the tabs, which fill the remaining height. When the
 * dialog closes, the permissions tab is deactivated through the onClose callback.
 */
package com.calnolio.summa.client.sections.user.permissions.eventsource;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.user.shared.datamodel.PermissionStoreSnapshot;

import java.awt.Color;

import javax.swing.BorderFactory;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.time.point.DateTime;
import ln.base_data.time.point.UTC;
import ln.ui_data.ColorStore;
import ln.ui_x.XComponent;
import ln.ui_x.dialog.DialogBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Builds and shows dialog for viewing permissions of an {@link IdentifiableView user object}.
 */
public final class ViewPermissionsDialogCreator {

    /**
     * The content panel handed to the dialog builder. layoutContent fills it with the header and
     * the tabs.
     */
    private final LNPanel panel = new LNPanel();
    private final GeneralPermissionsInfoPanel infoPanel;
    private final LNTabbedPane tabbedPane;
    /**
     * Kept as a field because showDialog registers its deactivateTab method as the dialog's close
     * callback.
     */
    private final EventSourcePermissionsTab permissionsTab;

    public static void showDialog(@NotNull XComponent parent, @NotNull UIContext context, PermissionStoreSnapshot permissions,
                                  IdentifiableView user, UTC date) {

        // The instance must be built first, because both the dialog content and the onClose
        // callback read its fields.
        ViewPermissionsDialogCreator dialogCreator = new ViewPermissionsDialogCreator(context, permissions, user, date);
        DialogBuilder.forSimple(context)
                .owner(parent.getXWindow())
                .notModal()
                .content(dialogCreator.panel)
                .title(buildTitle(user, date))
                .background(ColorStore.ALICE_BLUE)
                .onClose(dialogCreator.permissionsTab::deactivateTab)
                .create()
                .show();
    }

    private ViewPermissionsDialogCreator(UIContext context, PermissionStoreSnapshot permissions,
                                         IdentifiableView user, UTC date) {
        // The header, the event source tab and the login tab all read the same store from the
        // snapshot, so they show a consistent state.
        this.infoPanel = new GeneralPermissionsInfoPanel(user, permissions.getPermissionStore(),
                permissions.getUserAdministrationRole(), date);

        DefaultLNTabbedPaneModel tabbedPaneModel = new DefaultLNTabbedPaneModel();

        permissionsTab = EventSourcePermissionsTab.createEventSourcePermissionTab(context, permissions.getPermissionStore());
        LNScrollPane permissionScrollPane = LNScrollPane.create(permissionsTab);
        // Removes the viewport border so the scroll pane adds no border of its own around the
        // permissions tab.
        permissionScrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
        tabbedPaneModel.addTab(permissionScrollPane, UIName.DE("Berechtigungen"));
        tabbedPaneModel.addTab(new LoginPermissionsPanel(permissions.getPermissionStore()), UIName.DE("Zugriff"));
        // The deleted-elements tab takes the whole snapshot, because its tree is built from the
        // snapshot's missing objects.
        tabbedPaneModel.addTab(new PermissionTreePanel(permissions), UIName.DE("Gelöschte Elemente"));
        this.tabbedPane = LNTabbedPane.createEmbedded(tabbedPaneModel, 1);

        layoutContent();
    }

    private void layoutContent() {
        VerticalFormFlowLayout panelLayout = VerticalFormFlowLayout.createDefault(panel);
        panelLayout.addRow(infoPanel);
        // The color uses the ALICE_BLUE RGB value, so the panel matches the background set on the
        // dialog in showDialog.
        panel.setBackground(new Color(ColorStore.ALICE_BLUE.getRGB()));

        // add tabs
        panelLayout.addFillableRow(tabbedPane);
    }

    private static Data<?> buildTitle(IdentifiableView user, UTC date) {
        // The UTC point is converted to local time first and then split into a date for %2 and a
        // time of day for %3 in the title text.
        DateTime dateTime = date.toLocalDateTime();
        return UIText.textDE("Berechtigungen von '%1' am %2 um %3 Uhr")
                .param("%1", user.getNameData())
                .param("%2", dateTime.getDate())
                .param("%3", dateTime.getTimeOfDay())
                .build();
    }
}
