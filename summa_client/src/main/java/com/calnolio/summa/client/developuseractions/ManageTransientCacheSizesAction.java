/*
 * Developer actions for the server's transient caches. The outer action opens CacheSizesDialog.
 * The two nested actions each change one cache, chosen by cacheIndex, on the server.
 * ChangeCacheSizeLimitAction asks for a new limit in megabytes, converts it to bytes and sends it;
 * ReduceCacheSizeToHalfAction asks the server to halve the cache. After a successful update each
 * nested action opens CacheSizesDialog again so the user sees fresh figures; on a server error
 * only the error message appears.
 */
package com.calnolio.summa.client.developuseractions;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNOneInputDialogCreator;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;

import java.awt.event.ActionEvent;

import ln.base_data.num.Int64;
import ln.base_data.text.Text;

class ManageTransientCacheSizesAction extends ClientUserAction {
    ManageTransientCacheSizesAction(UIContext uiContext) {
        super(uiContext, Text.valueOf("Manage Transient Cache Sizes"));
    }

    @Override
    protected void doExecute(ActionEvent ae) {
        CacheSizesDialog.showDialog(getUIContext());
    }

    final static class ChangeCacheSizeLimitAction extends ClientUserAction {
        /**
         * Passed unchanged to the server to pick the cache; no range check is made here.
         */
        private final int cacheIndex;
        /**
         * Shown unchanged as the input's start value; unlike the entered value, it is not
         * converted between megabytes and bytes here.
         */
        private final long currentLimit;

        ChangeCacheSizeLimitAction(UIContext uiContext, int cacheIndex, long currentLimit) {
            super(uiContext, Text.valueOf("Change Cache Size Limit"));

            this.cacheIndex = cacheIndex;
            this.currentLimit = currentLimit;
        }

        @Override
        protected void doExecute(ActionEvent ae) {
            LNOneInputDialogCreator.Result result = LNOneInputDialogCreator.showDialog(getUIContext(),
                Text.valueOf("Change Cache Size Limit"),
                Text.valueOf("Please enter new cache size limit in MB:"), Int64.valueOf(currentLimit), -1, -1);
            // Cancel gives null and ends the action without any server call.
            String input = !result.wasDialogCanceled() ? result.getString() : null;

            if (input == null) {
                return;
            }

            // This runs before the try. A parse failure shows its own error message, not the server
            // error message below.
            long newLimitMB;
            try {
                // Any whole number parses, including 0 and negatives, and these are sent on as
                // they are.
                newLimitMB = Long.parseLong(input);
            }
            catch (NumberFormatException e) {
                LNOptionPane.showErrorMessage(getUIContext().getUiContainer(), Text.valueOf("Change Cache Size Limit"),
                    Text.valueOf("Please enter a whole number of megabytes."));
                return;
            }

            try {
                // Converts megabytes to bytes in long arithmetic, so 256 becomes 268435456; an
                // input above about 8.8 trillion wraps around without an error.
                long newLimit = newLimitMB * 1024 * 1024;

                ((DevelopActionsServlet) ServletAccess.get(DevelopActionsServlet.class))
                    .updateCacheLimit(cacheIndex, newLimit);
                // Opening the dialog again after the update shows the new limit; if the update
                // fails, control jumps to the catch and the dialog is not reopened.
                CacheSizesDialog.showDialog(getUIContext());
            }
            catch (ServerAccessException e) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
            }
        }
    }

    static class ReduceCacheSizeToHalfAction extends ClientUserAction {
        private final int cacheIndex;

        ReduceCacheSizeToHalfAction(UIContext uiContext, int cacheIndex) {
            super(uiContext, Text.valueOf("Reduce Cache Size To Half"));

            this.cacheIndex = cacheIndex;
        }

        @Override
        protected void doExecute(ActionEvent ae) {
            try {
                ((DevelopActionsServlet) ServletAccess.get(DevelopActionsServlet.class))
                    .updateReduceCacheSizeToHalf(cacheIndex);
                // Reopened only after the server accepted the halving, so the figures shown
                // include the change.
                CacheSizesDialog.showDialog(getUIContext());
            }
            catch (ServerAccessException e) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
            }
        }
    }
}
