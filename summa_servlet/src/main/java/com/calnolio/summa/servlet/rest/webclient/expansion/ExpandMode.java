/*
 * Names the three row-expansion strategies a view can be shown with.
 */
package com.calnolio.summa.servlet.rest.webclient.expansion;

public enum ExpandMode {
    expand_all_accounts, expand_all_items, expand_stored_view
}
