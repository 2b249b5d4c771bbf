/*
 * A search filter that, when enabled, makes the view show accounts. It first switches off any
 * active hide-elements configuration, then sets the account show type on the shared view
 * configuration.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.lisa.widgets.search.SearchFilter;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.viewconfig.HideElementsConfiguration;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class ShowAccountsFilter extends SearchFilter
{
    private final ClarkAppFrameViewConfig viewConfig;

    public ShowAccountsFilter(final ClarkAppFrameViewConfig viewConfig)
    {
        // The filter label comes from a localized UI text.
        super((Data) UIText.DE("Alle Konten anzeigen"));
        this.viewConfig = viewConfig;
    }

    public void applyFilter()
    {
        // A disabled filter leaves the view configuration untouched.
        if (isEnabled())
        {
            if (viewConfig.getHideElementsConfiguration().isActive())
            {
                // Replaced only when active, so hidden elements cannot stay filtered out while
                // accounts are being shown.
                viewConfig.setHideElementsConfiguration(HideElementsConfiguration.ALL_FILTERS_DEACTIVATED);
            }
            viewConfig.setAccountShowType((byte) 1);
        }
    }
}
