/*
 * Translates legacy byte identifiers used in statistics filtering into category constants and
 * display strings through three static lookups that share no state. A category id from 3 to 7
 * selects one of five SimpleCategories. getCategoryName turns that constant into its enum name,
 * and getCategoryMemberName resolves a member id within the category to a hard-coded label.
 * Unknown ids never throw: getCategory returns null for them and the two name methods return an
 * empty string.
 */
package com.calnolio.adam.shared.develop;

/**
 * Categories, which shall be filtered during Filtering Statistics.
 */
public class LegacyFilterableCategory {
    /**
     * Ids 3 to 7 are the only recognised categories, and any other byte value has no mapping.
     */
    public static final byte STATE = 3;
    public static final byte RELEASE = 4;
    public static final byte RESPONSIBLE_EXECUTIVE_DEVELOPER = 5;
    public static final byte RESPONSIBLE_PRODUCT_DESIGNER = 6;
    public static final byte SD_TEAM = 7;

    /**
     * Returns null for any id outside 3 to 7, for example 8, so callers must check the result
     * before dereferencing it.
     */
    public static SimpleCategories getCategory(byte categoryId) {
        switch (categoryId) {
            case STATE: return SimpleCategories.STATE;
            case RELEASE: return SimpleCategories.RELEASE;
            case RESPONSIBLE_EXECUTIVE_DEVELOPER: return SimpleCategories.RESPONSIBLE_EXECUTIVE_DEVELOPER;
            case RESPONSIBLE_PRODUCT_DESIGNER: return SimpleCategories.RESPONSIBLE_PRODUCT_DESIGNER;
            case SD_TEAM: return SimpleCategories.SD_TEAM;
        }
        return null;
    }

    /**
     * Yields the enum constant name, not the localized display name: id 7 gives "SD_TEAM", and an
     * unknown id gives "".
     */
    public static String getCategoryName(byte categoryId) {
        if (getCategory(categoryId) != null) {
            return getCategory(categoryId).name();
        }
        return "";
    }

    /**
     * Selects the category first, then the member. An unknown category or an unmapped member
     * leaves name at "", so "" means no match.
     */
    public static String getCategoryMemberName(byte categoryId, byte categoryMemberId) {
        String name = "";
        switch(categoryId) {
            case(STATE):
                switch(categoryMemberId) {
                    // Status member ids are not contiguous: 5, 7, 8 and 9 have no label. The
                    // numeric order also differs from the label order, for example id 4 is "1b
                    // Design erstellt".
                    case 1:
                        name = "1a Idee";
                        break;
                    case 2:
                        name = "2a Bitte programmieren";
                        break;
                    case 3:
                        name = "2c Programmierung beendet";
                        break;
                    case 4:
                        name = "1b Design erstellt";
                        break;
                    case 6:
                        name = "2b Programmierung in Arbeit";
                        break;
                    case 10:
                        name = "3 Fertig";
                        break;
                }
                break;
            case(RELEASE):
                // Several member ids share one label, such as 2 and 36 for "Release 6.0" and 3, 6,
                // 41 and 42 for "-", so a label cannot be mapped back to a single id.
                switch(categoryMemberId) {
                    case 1: name = "Release 5.1"; break;
                    case 2:
                    case 36: name = "Release 6.0"; break;
                    case 3:
                    case 6:
                    case 41:
                    case 42: name = "-"; break;
                    case 4:
                    case 38: name = "Release 7.0"; break;
                    case 5:
                    case 39: name = "Release 7.1"; break;
                    case 27: name = "Release 5.2"; break;
                    case 29:
                    case 37: name = "Release 6.1"; break;
                    case 31:
                    case 40: name = "Release 7.2"; break;
                    case 44: name = "Release 8.0"; break;
                    case 45: name = "Release 8.1"; break;
                    case 46:
                    case 49: name = "Release 9.0"; break;
                    case 50:
                    case 51: name = "Release 9.1"; break;
                    case 52:
                    case 53: name = "Release 10.0"; break;
                    case 54: name = "Release 8.2"; break;
                    case 55: name = "Release 8.3"; break;
                    default: break;
                }
                break;
            // Member ids 1 to 5 are mapped for this category and the next two; any other id
            // returns "".
            case(RESPONSIBLE_EXECUTIVE_DEVELOPER):
                switch(categoryMemberId) {
                    case 1: name = "XAB"; break;
                    case 2: name = "XCD"; break;
                    case 3: name = "XEF"; break;
                    case 4: name = "XGH"; break;
                    case 5: name = "UserA"; break;
                }
                break;
            case(RESPONSIBLE_PRODUCT_DESIGNER):
                switch(categoryMemberId) {
                    case 1: name = "XIJ"; break;
                    case 2: name = "UserA"; break;
                    case 3: name = "XKL"; break;
                    case 4: name = "XMN"; break;
                    case 5: name = "XOP"; break;
                }
                break;
            case(SD_TEAM):
                switch(categoryMemberId) {
                    case 1: name = "Team Back End"; break;
                    case 2: name = "Team Integration"; break;
                    case 3: name = "Team Front End"; break;
                    case 4: name = "Team Business Logic"; break;
                    case 5: name = "Team ETL"; break;
                }
                break;
        }
        return name;
    }
}
