/*
 * Fixed set of help display modes, each identified by a byte code. The static block builds the
 * registry once at class load, and lookups scan that list. Code 0 stands for "no type" and maps to
 * null. Equality and hashing use only the code, and toString turns the code into a German UI
 * label.
 */
package com.calnolio.adam.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.base_data.text.TextData;

import org.jetbrains.annotations.NotNull;

public class HelpShowType implements Serializable {

    /**
     * Codes are not in registration order: 5 is registered third, between 2 and 3.
     */
    public static final byte SHOW_IN_HELP_MENU = 1;
    public static final byte SHOW_IN_HELP_MENU_ONLY_CONSULTANTS = 2;
    public static final byte SHOW_IN_HELP_MENU_ONLY_PREVIEW = 5;
    public static final byte SHOW_AS_TIP_OF_THE_DAY = 3;
    public static final byte HIDDEN = 4;

    private static final List<HelpShowType> registeredTypes = new ArrayList<>();

    //@formatter:off
    static
    {
        register(new HelpShowType(SHOW_IN_HELP_MENU));
        register(new HelpShowType(SHOW_IN_HELP_MENU_ONLY_CONSULTANTS));
        register(new HelpShowType(SHOW_IN_HELP_MENU_ONLY_PREVIEW));
        register(new HelpShowType(SHOW_AS_TIP_OF_THE_DAY));
        register(new HelpShowType(HIDDEN));
    }
    //@formatter:on

    private byte type;

    public static HelpShowType get(byte type) {
        return getCategory(type);
    }

    private HelpShowType(byte type) {
        this.type = type;
    }

    /**
     * Returns the live registry list itself, raw-typed, not a copy.
     */
    public static List getCategories() {
        return registeredTypes;
    }

    /**
     * Linear scan over the registry. For example, 0 gives null, 3 gives the tip-of-the-day
     * instance, and 9 throws IllegalArgumentException.
     */
    public static HelpShowType getCategory(byte type) {
        if (type == 0)
            return null;
        for (int i = 0; i < registeredTypes.size(); i++) {
            HelpShowType cat = registeredTypes.get(i);
            if (cat.getType() == type)
                return cat;
        }
        throw new IllegalArgumentException("wrong type " + type);
    }

    /**
     * Looks up by name in a caller-supplied map of HelpShowType values; a missing name yields 0,
     * which getCategory turns back into null.
     */
    public static byte getType(Map typeMap, String categoryName) {
        HelpShowType cat = (HelpShowType) typeMap.get(categoryName);
        return cat != null ? cat.getType() : 0;
    }

    public byte getType() {
        return type;
    }

    @Override
    public final String toString() {
        return DisplayDataFormatContextManager.toDisplayString((Data) getDisplayText());
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HelpShowType category = (HelpShowType) o;
        return type == category.getType();
    }

    @Override
    public final int hashCode() {
        // Consistent with equals, since both use only the byte code.
        return type;
    }

    protected static void register(HelpShowType type) {
        registeredTypes.add(type);
    }

    @NotNull
    private TextData getDisplayText() throws IllegalArgumentException {
        switch (getType()) {
            case SHOW_IN_HELP_MENU:
                return UIText.DE("Anzeige im Hilfemenü");
            case SHOW_IN_HELP_MENU_ONLY_CONSULTANTS:
                return UIText.DE("Anzeige im Hilfemenü - nur sichtbar für AcmeConsultants");
            case SHOW_IN_HELP_MENU_ONLY_PREVIEW:
                return UIText.DE("Anzeige im Hilfemenü - nur Vorschauversion");
            case SHOW_AS_TIP_OF_THE_DAY:
                return UIText.DE("Tip des Tages");
            case HIDDEN:
                return UIText.DE("versteckt");
            default:
                return Text.valueOf("Unknown # " + getType());
        }
    }
}
