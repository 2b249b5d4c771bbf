/*
 * Offers three static license operations: set the lock state, reset the hardware ID, and upgrade.
 * Each one wraps a single LicenseServlet call in a runnable, runs it behind a please-wait dialog,
 * and shows any ServerAccessException instead of throwing it. resolveTarget picks the object the
 * server call is about.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.adam.shared.communication.servlet.imdb.LicenseServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.LinkTreeDataNode;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;

import org.jetbrains.annotations.NotNull;

// Utility funktions. All contained methods are static.
class LicenseActions {

    /**
     * doLock is passed to the server unchanged as the requested lock state, together with the
     * description. The wait-dialog title stays the same for both values.
     */
    static void setLicenseLocked(UIContext uiContext, IdentifiableView licenseView, boolean doLock,
                                 @NotNull UITextBlock beschreibung) {
        try {
            ServerAccessRunnable runnable = () -> {
                LicenseServlet licenseServlet = ServletAccess.get(LicenseServlet.class);
                // resolveTarget runs inside the runnable, so the target is resolved only when the
                // helper executes it.
                licenseServlet.updateLicenseLockState(resolveTarget(licenseView).getObjectID(), doLock, beschreibung);
            };
            ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(uiContext,
                    UIText.DE("Lizenz sperren"), runnable);
        } catch (ServerAccessException ex) {
            ServerAccessUIUtil.showErrorMessage(uiContext, ex);
        }
    }

    static void resetHardwareId(UIContext uiContext, IdentifiableView licenseView, @NotNull UITextBlock beschreibung) {
        try {
            ServerAccessRunnable runnable = () -> {
                LicenseServlet licenseServlet = ServletAccess.get(LicenseServlet.class);
                // The description text is sent along with the reset request.
                licenseServlet.updateLicenseResetHardwareID(resolveTarget(licenseView).getObjectID(), beschreibung);
            };
            ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(uiContext,
                    UIText.DE("Hardware-ID zurücksetzen"), runnable);
        } catch (ServerAccessException ex) {
            ServerAccessUIUtil.showErrorMessage(uiContext, ex);
        }
    }

    static void upgradeLicense(UIContext uiContext, IdentifiableView licenseView) {
        try {
            ServerAccessRunnable runnable = () -> {
                LicenseServlet licenseServlet = ServletAccess.get(LicenseServlet.class);
                // No description is sent here, unlike the other two operations.
                licenseServlet.updateLicense(resolveTarget(licenseView).getObjectID());
            };
            ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(uiContext,
                    UIText.DE("Upgrade auf nächsthöhere Version durchführen"), runnable);
        } catch (ServerAccessException ex) {
            ServerAccessUIUtil.showErrorMessage(uiContext, ex);
        }
    }


    /**
     * For a link tree node, the call goes to the node's owner and not to the link. Any other view
     * is used itself. In both cases, strip() is applied before the object ID is read.
     */
    private static IdentifiableView resolveTarget(IdentifiableView node) {
        if (node instanceof LinkTreeDataNode) {
            return ((LinkTreeDataNode) node).getOwner().strip();
        } else {
            return node.strip();
        }
    }

}
