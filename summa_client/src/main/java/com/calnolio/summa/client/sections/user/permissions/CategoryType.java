/*
 * Lists the permission categories, each with a German display name and a symbol.
 * ACCOUNTING_HIERARCHY's name serves as the dimension name of the accounting hierarchy handler.
 * OTHER and APP_PERMISSION use the same symbol, so only their names tell them apart.
 */
package com.calnolio.summa.client.sections.user.permissions;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;

public enum CategoryType {

    TIME_LEVEL(UIName.DE("Datenebenen"), Symbol.TIMELEVEL_16),
    CONSOLIDATABLE(UIName.DE("Buchungskreise"), Symbol.RING_BLUE_16),
    CONSOLIDATION_AREA(UIName.DE("Konsolidierungskreise"), Symbol.CONSOLIDATIONCIRCLE_16),
    CONSOLIDATABLE_HIERARCHY(UIName.DE("Organisationselemente"), Symbol.EARTH_16),
    VALUATION_LEVEL(UIName.DE("Bewertungsebenen"), Symbol.VALUATIONLEVEL_16),
    VIRTUAL_DATABASE(UIName.DE("Virtuelle Datenbanken"), Symbol.BII_SERVER),
    ACCOUNTING_HIERARCHY(UIName.DE("Kontenhierarchie"), Symbol.VIEW_ALL_ACCOUNTS_16),
    OTHER(UIName.DE("Sonstige Berechtigungen"), Symbol.FOLDER_GREEN_16),
    APP_PERMISSION(UIName.DE("App-Berechtigungen"), Symbol.FOLDER_GREEN_16);

    /**
     * Both fields are set once by the constructor and only read through the getters.
     */
    private final UIName nodeName;
    private final Symbol symbol;

    CategoryType(UIName nodeName, Symbol symbol) {
        this.nodeName = nodeName;
        this.symbol = symbol;
    }

    public UIName getNodeName() {
        return nodeName;
    }

    public Symbol getSymbol() {
        return symbol;
    }
}
