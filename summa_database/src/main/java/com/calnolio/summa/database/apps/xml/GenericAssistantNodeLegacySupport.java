/*
 * Holds a fixed, read-only table that maps integer node ids to app URL strings. It is filled once
 * when the class loads and read only through getAppId.
 */
package com.calnolio.summa.database.apps.xml;

import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.IMapBuilder;

public final class GenericAssistantNodeLegacySupport {

    /**
     * The private constructor prevents instances, so the class is used only through its static
     * lookup.
     */
    private GenericAssistantNodeLegacySupport() {

    }

    /**
     * Seven id-to-URL entries are built once in static initialization. Callers only read them and
     * never add to them.
     */
    private final static IMap<Integer, String> appUrlsById = IMapBuilder.<Integer, String>of()
        .inject(4518, "lnapp://apps.calnolio.com/fi_app/inex")
        .inject(5326, "lnapp://apps.calnolio.com/fi_app/shift")
        .inject(5337, "lnapp://apps.calnolio.com/fi_app/profitlossca")
        .inject(5335, "lnapp://apps.calnolio.com/fi_app/investincomeelim")
        .inject(5271, "lnapp://apps.calnolio.com/fi_app/reclass")
        .inject(5185, "lnapp://apps.calnolio.com/fi_app/debt")
        .inject(5402, "lnapp://apps.calnolio.com/fi_app/datatransferprop")
        .build();

    public static String getAppId(int node) {
        return appUrlsById.get(node);
    }
}
