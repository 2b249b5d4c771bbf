/*
 * Supplies the search filters for the account overview section's toolbar. getSearchFilters offers
 * one ShowAllAccountsFilter only when three things hold: the license allows more than one
 * accounting area, the current user has the permission to view not-booked accounts, and the
 * section's view config has account show type 2. In every other case it returns the parent's
 * filters. The filter and the provider read and write the same ClarkAppFrameViewConfig, taken from
 * the owning section's UI context, so applying the filter changes what the provider offers next
 * time.
 */
package com.calnolio.summa.client.sections.accountview;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.widgets.search.SearchFilter;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.view.ViewModelSearchProvider;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.viewconfig.HideElementsConfiguration;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class AccountViewSearchProvider extends ViewModelSearchProvider {

    private class ShowAllAccountsFilter extends SearchFilter {
        private ShowAllAccountsFilter() {
            super((Data) UIText.DE("Alle Konten anzeigen")); //$NON-NLS-1$
        }

        @Override
        public void applyFilter() {
            // A disabled filter leaves the view config untouched.
            if (isEnabled()) {
                ClarkAppFrameViewConfig viewConfig = (ClarkAppFrameViewConfig) AccountViewSearchProvider.this.getSection()
                        .getUIContext().getAppFrameViewConfig();
                // The hide-elements configuration is replaced only while it is active, so an
                // inactive one keeps its current value.
                if (viewConfig.getHideElementsConfiguration().isActive()) {
                    viewConfig
                            .setHideElementsConfiguration(HideElementsConfiguration.ALL_FILTERS_DEACTIVATED);
                }
                // After this the show type is 1, so the show-type-2 check in getSearchFilters
                // fails and later calls return the parent's filters.
                viewConfig.setAccountOverviewAccountShowType((byte) 1);
            }
        }
    }

    public AccountViewSearchProvider(DefaultExplorerDetailSection section) {
        super(section);
    }

    @Override
    protected List<SearchFilter> getSearchFilters() {
        // True only for licenses with two or more accounting areas; a maximum of 1 gives false.
        boolean isMandant = getAccessBridge().getLicense()
                .getMaxAccountingAreas() > 1;
        // Because of the short-circuit, the permission lookup runs only when the license check has
        // passed.
        boolean hasPermission = isMandant && com.calnolio.permission.SecurityManager.current().hasPermission(
                SummaPermissions.AccountPermissions.VIEW_NOT_BOOKED_ACCOUNTS);

        if (isMandant && hasPermission) {
            ClarkAppFrameViewConfig viewConfig = (ClarkAppFrameViewConfig) getSection()
                    .getUIContext().getAppFrameViewConfig();
            if (viewConfig.getAccountOverviewAccountShowType() == 2) {
                // Arrays.asList gives a fixed-size list, so callers cannot add to it; the cast
                // makes its element type SearchFilter.
                return Arrays.asList((SearchFilter) new ShowAllAccountsFilter());
            }
        }

        return super.getSearchFilters();
    }

    /**
     * The bridge singleton is fetched inside doPrivileged, so under a security manager the lookup
     * is checked against this class's permissions and not the callers'.
     */
    private static SarahAccessBridge getAccessBridge() {
        return AccessController
                .doPrivileged(new PrivilegedAction<SarahAccessBridge>() {
                    @Override
                    public SarahAccessBridge run() {
                        return SarahAccessBridge.getInstance();
                    }
                });
    }
}
