package com.calnolio.summa.client.sections.accountview;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.applicationframe.navigation.NavigationObserver;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.tree.ObjectIDNavigationController;
import com.calnolio.sarah.shared.misc.ClientObjectNavigationPoint;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaPermissions;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Controller for the account view that handles navigation to specific nodes.
 */
public class AccountViewNavigationController extends ObjectIDNavigationController {

    /**
     * Constructor.
     *
     * @param section the section this navigation belongs to
     */
    public AccountViewNavigationController(DefaultExplorerDetailSection section) {
        super(section);
    }

    @Override
    public void navigateTo(InternalNavigationPoint navigationPoint, NavigationObserver callback) {
        // Failures are retried once with all accounts shown. The retry passes the caller's
        // original callback, so a second failure goes straight to the caller.
        NavigationObserver wrappedCallback = new NavigationObserver() {
            @Override
            public void navigationSucceeded() {
                callback.navigationSucceeded();
            }

            @Override
            public void navigationExceptionOccurred(NavigationException exception) {
                // on failure, retry once with the show type set to all accounts, but only if
                boolean fallbackPossible =
                        // the user's license holds more than 1 accounting area
                        getAccessBridge().getLicense().getMaxAccountingAreas() > 1
                        // the user has permission to see not yet booked accounts
                        && com.calnolio.permission.SecurityManager.current().hasPermission(
                                SummaPermissions.AccountPermissions.VIEW_NOT_BOOKED_ACCOUNTS);

                if (fallbackPossible) {
                    ClarkAppFrameViewConfig viewConfig = (ClarkAppFrameViewConfig) getSection().getUIContext().getAppFrameViewConfig();
                    // Show type 1 makes AccountViewModel list all accounts of each position model,
                    // without the consolidatable filter.
                    viewConfig.setAccountOverviewAccountShowType((byte) 1);
                    // Calls super directly so the retry is not wrapped again and cannot loop.
                    AccountViewNavigationController.super.navigateTo(navigationPoint, callback);
                } else {
                    // no fallback possible
                    callback.navigationExceptionOccurred(exception);
                }
            }
        };
        // Only this first attempt uses the wrapped callback that can trigger the fallback.
        super.navigateTo(navigationPoint, wrappedCallback);
    }

    @Override
    protected InternalNavigationPoint createInternalNavigationPoint(final IdentifiableView viewObject) {
        // objects with a negative OID get a client-side navigation point
        if (viewObject.getObjectID() < 0) {
            // Includes ROOT_OID (-1), whose point is built from the section key and not resolved
            // by the base controller.
            return new ClientObjectNavigationPoint(getSection().getKey(), viewObject.getNameData(), viewObject.getObjectID());
        }
        return super.createInternalNavigationPoint(viewObject);
    }

    @Override
    protected boolean isNavigationControllerEnabled(IdentifiableView viewObject) {
        // navigation to ROOT is always enabled
        return viewObject.getObjectID() == AccountViewModel.ROOT_OID || super.isNavigationControllerEnabled(viewObject);
    }

    private static SarahAccessBridge getAccessBridge() {
        // Fetches the bridge inside a privileged action, under the current access control context.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

}
