package com.calnolio.summa.client.sections.counterbooking;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.widgets.search.SearchFilter;
import com.calnolio.sarah.client.view.ViewModelSearchProvider;
import com.calnolio.summa.client.sections.position.ShowAccountsFilter;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Extends ViewModelSearchProvider to offer an additional search filter for the counter-booking explorer.
 *
 */
public class CounterBookingSearchProvider extends ViewModelSearchProvider {

    /**
     * Creates an instance of this search provider.
     */
    public CounterBookingSearchProvider(DefaultExplorerDetailSection section) {
        super(section);
    }

    /**
     * Offers the accounts filter if the current account show type is 2 or 5. The filter is only
     * available when the current user is at least allowed to view non-booked accounts.
     */
    @Override
    protected List<SearchFilter> getSearchFilters() {
        ClarkAppFrameViewConfig viewConfig =
            (ClarkAppFrameViewConfig) getSection().getUIContext().getAppFrameViewConfig();

        // Without the permission to view non-booked accounts no filter is offered, whatever the
        // show type.
        boolean hasPermission = com.calnolio.permission.SecurityManager.current().hasPermission(
                SummaPermissions.AccountPermissions.VIEW_NOT_BOOKED_ACCOUNTS);

        // Only account show types 2 and 5 get the filter. Any other value gives an empty list.
        if (hasPermission &&
            (viewConfig.getAccountShowType() == 2 ||
                viewConfig.getAccountShowType() == 5)) {

            // The cast sets the list's element type to SearchFilter. The list has a fixed size.
            return Arrays.asList((SearchFilter) new ShowAccountsFilter(viewConfig));

        } else {
            // Immutable empty list; callers must not add to it.
            return Collections.emptyList();
        }
    }
}
