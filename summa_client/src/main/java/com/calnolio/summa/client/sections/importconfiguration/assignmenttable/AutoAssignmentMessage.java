/*
 * Supplies German user-interface texts about automatic assignment for seven kinds of items:
 * accounts, accounting areas or cost centers, valuation levels, transaction types, data levels,
 * transaction currencies and partners. Each constant builds three messages as Data through UIText.
 * The first is a total count with singular and plural wording. The second is an error saying
 * nothing can be assigned by a given key type, and the third is a heading that introduces the list
 * of items assignable by that key type. Key types are two AssignmentModeDialog constants: the
 * number one matches by number and the account one by equal names.
 */
package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Messages about automatic assignment; key type 11 matches by name, key type
 * 12 by number.
 */
enum AutoAssignmentMessage {

    /**
     * These are the only texts that name the account number for the number key type; the other
     * constants say just "number".
     */
    ACCOUNTS {
        @Override
        @NotNull
        Data getCountMessage(final int count) {
            // The choice depends only on count == 1. Count 1 picks the one-account sentence, while
            // 0 or 5 pick the plural sentence, where %1 takes the count, e.g. 5.
            return (Data) UIText.iif(count == 1).thenDE("Insgesamt kann ein Konto automatisch zugeordnet werden.")
                    .otherwise("Insgesamt können %1 Konten automatisch zugeordnet werden.").param("%1", count)
                    .build();
        }

        @Override
        @NotNull
        Data getKeyTypeErrorMessage(final byte keyType) {
            // Only the two AssignmentModeDialog key types have texts. The switch has no default,
            // so any other byte value falls through to the exception below.
            switch (keyType) {
                case AssignmentModeDialog.KEY_TYPE_NUMBER:
                    return (Data) UIText.DE("Es können keine Konten auf Basis der Kontonummer automatisch zugeordnet werden!");
                case AssignmentModeDialog.KEY_TYPE_ACCOUNT:
                    return (Data) UIText.DE("Es können keine Konten aufgrund von Namensgleichheit automatisch zugeordnet werden!");
            }
            // Any key type other than the two cases ends here, so callers must pass one of the
            // AssignmentModeDialog constants. The exception message contains the rejected value.
            throw new IllegalArgumentException("snh: unexpected keyType " + keyType);
        }

        @Override
        @NotNull
        Data getKeyTypeListMessage(final byte keyType) {
            // Uses the same key-type split as the error text, but gives a heading ending in a
            // colon, meant to precede a list of the matching accounts.
            switch (keyType) {
                case AssignmentModeDialog.KEY_TYPE_NUMBER:
                    return (Data) UIText.DE("Folgende Konten können auf Basis der Kontonummer automatisch zugeordnet werden:");
                case AssignmentModeDialog.KEY_TYPE_ACCOUNT:
                    return (Data) UIText
                            .DE("Folgende Konten können aufgrund von Namensgleichheit automatisch zugeordnet werden:");
            }
            throw new IllegalArgumentException("snh: unexpected keyType " + keyType);
        }

    },
    /**
     * Accounting areas and cost centers are treated as one group, and every message names both.
     */
    ACCOUNTING_AREAS {
        @Override
        @NotNull
        Data getCountMessage(final int count) {
            // The count rule matches ACCOUNTS: exactly 1 gives the singular sentence; 0, 2 or more
            // give the plural sentence with %1 set to the count.
            return (Data) UIText
                    .iif(count == 1)
                    .thenDE("Insgesamt kann ein Buchungskreis oder eine Kostenstelle automatisch zugeordnet werden.")
                    .otherwise(
                            "Insgesamt können %1 Buchungskreise oder Kostenstellen automatisch zugeordnet werden.")
                    .param("%1", count).build();
        }

        @Override
        @NotNull
        Data getKeyTypeErrorMessage(final byte keyType) {
            // This is the error for an unusable key type; an unknown byte throws instead of
            // returning a text.
            switch (keyType) {
                case AssignmentModeDialog.KEY_TYPE_NUMBER:
                    return (Data) UIText
                            .DE("Es können keine Buchungskreise oder Kostenstellen auf Basis der Nummer automatisch zugeordnet werden!");
                case AssignmentModeDialog.KEY_TYPE_ACCOUNT:
                    return (Data) UIText
                            .DE("Es können keine Buchungskreise oder Kostenstellen aufgrund von Namensgleichheit automatisch zugeordnet werden!");
            }
            throw new IllegalArgumentException("snh: unexpected keyType " + keyType);
        }

        @Override
        @NotNull
        Data getKeyTypeListMessage(final byte keyType) {
            switch (keyType) {
                case AssignmentModeDialog.KEY_TYPE_NUMBER:
                    return (Data) UIText
                            .DE("Folgende Buchungskreise oder Kostenstellen können auf Basis der Nummer automatisch zugeordnet werden:");
                case AssignmentModeDialog.KEY_TYPE_ACCOUNT:
                    return (Data) UIText
                            .DE("Folgende Buchungskreise oder Kostenstellen können aufgrund von Namensgleichheit automatisch zugeordnet werden:");
            }
            throw new IllegalArgumentException("snh: unexpected keyType " + keyType);
        }

    },
    /**
     * Follows the same pattern as ACCOUNTS, but uses valuation levels and the generic word for
     * number.
     */
    VALUATION_LEVEL {
        @Override
        @NotNull
        Data getCountMessage(final int count) {
            // For count 3, the plural sentence is built with %1 replaced by 3.
            return (Data) UIText.iif(count == 1)
                    .thenDE("Insgesamt kann eine Bewertungsebene automatisch zugeordnet werden.")
                    .otherwise("Insgesamt können %1 Bewertungsebenen automatisch zugeordnet werden.")
                    .param("%1", count).build();
        }

        @Override
        @NotNull
        Data getKeyTypeErrorMessage(final byte keyType) {
            switch (keyType) {
                case AssignmentModeDialog.KEY_TYPE_NUMBER:
                    return (Data) UIText
                            .DE("Es können keine Bewertungsebenen auf Basis der Nummer automatisch zugeordnet werden!");
                case AssignmentModeDialog.KEY_TYPE_ACCOUNT:
                    return (Data) UIText
                            .DE("Es können keine Bewertungsebenen aufgrund von Namensgleichheit automatisch zugeordnet werden!");
            }
            throw new IllegalArgumentException("snh: unexpected keyType " + keyType);
        }

        @Override
        @NotNull
        Data getKeyTypeListMessage(final byte keyType) {
            switch (keyType) {
                case AssignmentModeDialog.KEY_TYPE_NUMBER:
                    return (Data) UIText
                            .DE("Folgende Bewertungsebenen können auf Basis der Nummer automatisch zugeordnet werden:");
                case AssignmentModeDialog.KEY_TYPE_ACCOUNT:
                    return (Data) UIText
                            .DE("Folgende Bewertungsebenen können aufgrund von Namensgleichheit automatisch zugeordnet werden:");
            }
            throw new IllegalArgumentException("snh: unexpected keyType " + keyType);
        }

    },
    /**
     * Texts speak of transaction types, with the same split between number and name matching.
     */
    TRANSACTION_TYPE {
        @Override
        @NotNull
        Data getCountMessage(final int count) {
            return (Data) UIText
                    .iif(count == 1)
                    .thenDE("Insgesamt kann eine Bewegungsart automatisch zugeordnet werden.")
                    .otherwise("Insgesamt können %1 Bewegungsarten automatisch zugeordnet werden.")
                    .param("%1", count).build();
        }

        @Override
        @NotNull
        Data getKeyTypeErrorMessage(final byte keyType) {
            switch (keyType) {
                case AssignmentModeDialog.KEY_TYPE_NUMBER:
                    return (Data) UIText
                            .DE("Es können keine Bewegungsarten auf Basis der Nummer automatisch zugeordnet werden!");
                case AssignmentModeDialog.KEY_TYPE_ACCOUNT:
                    return (Data) UIText
                            .DE("Es können keine Bewegungsarten aufgrund von Namensgleichheit automatisch zugeordnet werden!");
            }
            throw new IllegalArgumentException("snh: unexpected keyType " + keyType);
        }

        @Override
        @NotNull
        Data getKeyTypeListMessage(final byte keyType) {
            switch (keyType) {
                case AssignmentModeDialog.KEY_TYPE_NUMBER:
                    return (Data) UIText
                            .DE("Folgende Bewegungsarten können auf Basis der Nummer automatisch zugeordnet werden:");
                case AssignmentModeDialog.KEY_TYPE_ACCOUNT:
                    return (Data) UIText
                            .DE("Folgende Bewegungsarten können aufgrund von Namensgleichheit automatisch zugeordnet werden:");
            }
            throw new IllegalArgumentException("snh: unexpected keyType " + keyType);
        }

    },
    /**
     * The texts of this constant speak of data levels.
     */
    TIME_LEVEL {
        @Override
        @NotNull
        Data getCountMessage(final int count) {
            // With count 1 the result is the singular data-level sentence; with any other count,
            // the plural one carrying the count.
            return (Data) UIText
                    .iif(count == 1).thenDE(
                            "Insgesamt kann eine Datenebene automatisch zugeordnet werden.")
                    .otherwise(
                            "Insgesamt können %1 Datenebenen automatisch zugeordnet werden.")
                    .param("%1", count).build();
        }

        @Override
        @NotNull
        Data getKeyTypeErrorMessage(final byte keyType) {
            switch (keyType) {
                case AssignmentModeDialog.KEY_TYPE_NUMBER:
                    return (Data) UIText
                            .DE("Es können keine Datenebenen auf Basis der Nummer automatisch zugeordnet werden!");
                case AssignmentModeDialog.KEY_TYPE_ACCOUNT:
                    return (Data) UIText
                            .DE("Es können keine Datenebenen aufgrund von Namensgleichheit automatisch zugeordnet werden!");
            }
            throw new IllegalArgumentException("snh: unexpected keyType " + keyType);
        }

        @Override
        @NotNull
        Data getKeyTypeListMessage(final byte keyType) {
            switch (keyType) {
                case AssignmentModeDialog.KEY_TYPE_NUMBER:
                    return (Data) UIText
                            .DE("Folgende Datenebenen können auf Basis der Nummer automatisch zugeordnet werden:");
                case AssignmentModeDialog.KEY_TYPE_ACCOUNT:
                    return (Data) UIText
                            .DE("Folgende Datenebenen können aufgrund von Namensgleichheit automatisch zugeordnet werden:");
            }
            throw new IllegalArgumentException("snh: unexpected keyType " + keyType);
        }

    },
    /**
     * Texts speak of transaction currencies.
     */
    TRANSACTION_CURRENCY {
        @Override
        @NotNull
        Data getCountMessage(final int count) {
            // Unlike the other constants, the plural text has no %1 and no param call. So count
            // only chooses between singular and plural wording, and the number itself never
            // appears.
            return (Data) UIText
                    .iif(count == 1)
                    .thenDE("Eine Transaktionswährung kann automatisch zugeordnet werden.")
                    .otherwise("Transaktionswährungen können automatisch zugeordnet werden.").build();
        }

        @Override
        @NotNull
        Data getKeyTypeErrorMessage(final byte keyType) {
            switch (keyType) {
                case AssignmentModeDialog.KEY_TYPE_NUMBER:
                    return (Data) UIText
                            .DE("Es können keine Transaktionswährungen auf Basis der Nummer automatisch zugeordnet werden!");
                case AssignmentModeDialog.KEY_TYPE_ACCOUNT:
                    return (Data) UIText
                            .DE("Es können keine Transaktionswährungen aufgrund von Namensgleichheit automatisch zugeordnet werden!");
            }
            throw new IllegalArgumentException("snh: unexpected keyType " + keyType);
        }

        @Override
        @NotNull
        Data getKeyTypeListMessage(final byte keyType) {
            switch (keyType) {
                case AssignmentModeDialog.KEY_TYPE_NUMBER:
                    return (Data) UIText
                            .DE("Folgende Transaktionswährungen können auf Basis der Nummer automatisch zugeordnet werden:");
                case AssignmentModeDialog.KEY_TYPE_ACCOUNT:
                    return (Data) UIText
                            .DE("Folgende Transaktionswährungen können aufgrund von Namensgleichheit automatisch zugeordnet werden:");
            }
            throw new IllegalArgumentException("snh: unexpected keyType " + keyType);
        }

    },
    /**
     * Texts speak of partners. The noun is the same in singular and plural, so only the article
     * and verb change with count.
     */
    LEGAL_ENTITY {
        @Override
        @NotNull
        Data getCountMessage(final int count) {
            // Count 1 gives the singular sentence; count 4 gives the plural one with %1 set to 4.
            return (Data) UIText
                    .iif(count == 1)
                    .thenDE("Insgesamt kann ein Partner automatisch zugeordnet werden.")
                    .otherwise("Insgesamt können %1 Partner automatisch zugeordnet werden.").param("%1", count)
                    .build();
        }

        @Override
        @NotNull
        Data getKeyTypeErrorMessage(final byte keyType) {
            switch (keyType) {
                case AssignmentModeDialog.KEY_TYPE_NUMBER:
                    return (Data) UIText
                            .DE("Es können keine Partner auf Basis der Nummer automatisch zugeordnet werden!");
                case AssignmentModeDialog.KEY_TYPE_ACCOUNT:
                    return (Data) UIText
                            .DE("Es können keine Partner aufgrund von Namensgleichheit automatisch zugeordnet werden!");
            }
            throw new IllegalArgumentException("snh: unexpected keyType " + keyType);
        }

        @Override
        @NotNull
        Data getKeyTypeListMessage(final byte keyType) {
            switch (keyType) {
                case AssignmentModeDialog.KEY_TYPE_NUMBER:
                    return (Data) UIText
                            .DE("Folgende Partner können auf Basis der Nummer automatisch zugeordnet werden:");
                case AssignmentModeDialog.KEY_TYPE_ACCOUNT:
                    return (Data) UIText
                            .DE("Folgende Partner können aufgrund von Namensgleichheit automatisch zugeordnet werden:");
            }
            throw new IllegalArgumentException("snh: unexpected keyType " + keyType);
        }

    };

    /**
     * Builds the total-count sentence; every constant uses the singular wording only when the
     * count is exactly one.
     */
    @NotNull
    abstract Data getCountMessage(int count);

    /**
     * Builds the text for when no item can be assigned by the given key type. Every constant
     * throws IllegalArgumentException for any byte other than the two AssignmentModeDialog key
     * types.
     */
    @NotNull
    abstract Data getKeyTypeErrorMessage(byte keyType);

    /**
     * Builds the heading placed before a list of items assignable by the given key type, with the
     * same key-type rule as the error text.
     */
    @NotNull
    abstract Data getKeyTypeListMessage(byte keyType);

}
