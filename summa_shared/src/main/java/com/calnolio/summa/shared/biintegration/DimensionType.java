/*
 * Lists the kinds of dimension a BI subset can cover. Each kind has a German display name and
 * builds its own help topic ID in createHelpID. FinancialDimensionSubsetContainer switches on
 * these constants to pick an empty slice container. PERIOD gets a PeriodSliceElementContainer, and
 * every other constant gets an IdentifiableSliceElementContainer. A new constant therefore also
 * needs a case in that switch, or that method throws IllegalStateException.
 */
package com.calnolio.summa.shared.biintegration;

import com.calnolio.lisa.help.HelpID;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Class describing the different types of dimension subsets.
 */
public enum DimensionType {



    PERIOD(UIText.DE("Zeit")) {
        @Override
        public HelpID createHelpID() {
            return HelpID.create("BIPeriodSubset");
        }
    },
    ACCOUNT(UIText.DE("Konten")) {
        @Override
        public HelpID createHelpID() {
            return HelpID.create("BIAccountSubset");
        }
    },
    DATALEVEL(UIText.DE("Datenebenen")) {
        @Override
        public HelpID createHelpID() {
            return HelpID.create("BIDatalevelSubset");
        }
    },
    ADJUSTMENTLEVEL(UIText.DE("Bewertungsebenen")) {
        @Override
        public HelpID createHelpID() {
            return HelpID.create("BIAdjustmentlevelSubset");
        }
    },
    CONSOLIDATIONUNIT(UIText.DE("Organisationselemente")) {
        @Override
        public HelpID createHelpID() {
            return HelpID.create("BIConsolidationUnitSubset");
        }
    },
    LEGALENTITYPARTNER(UIText.DE("Partner (DE:MZ)")) {
        @Override
        public HelpID createHelpID() {
            // Unlike the other constants, this help ID has no BI prefix.
            return HelpID.create("LegalEntityPartnerSubset");
        }
    },
    DISPLAYCURRENCY(UIText.DE("Anzeigewährungen")) {
        @Override
        public HelpID createHelpID() {
            return HelpID.create("BICurrencySubset");
        }

    },
    TRANSACTIONTYPE(UIText.DE("Bewegungsarten")) {
        @Override
        public HelpID createHelpID() {
            return HelpID.create("BITransactionTypeSubset");
        }
    },

    YEARTODATE(UIText.DE("Year-To-Date")) {
        @Override
        public HelpID createHelpID() {
            return HelpID.create("BIYearToDateSubset");
        }
    };




    private final UIText typeName;

    DimensionType(@NotNull UIText typeName) {
        this.typeName = typeName;
    }


    @NotNull
    public UIText getTypeName() {
        return typeName;
    }

    /**
     * Every constant overrides this method, so a constant added without its own body fails to
     * compile.
     */
    public abstract HelpID createHelpID();
}
