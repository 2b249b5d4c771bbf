/*
 * Resolves the dimension values chosen for the financial view into dimension tree nodes. Each
 * method takes the identifiable from the config context when one is given, otherwise the first
 * enabled entry of the view configuration. It returns null when both arguments are null or no
 * value is set. The object ID found is then looked up in a DimensionAccess data model or, for
 * currencies, through CurrencyClientUtil.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.datamodel.DimObject;

import org.jetbrains.annotations.Nullable;

/**
 * Utility for the financial view concerning the selected dimension values.
 */
public final class FinancialViewSelectedDimensionUtil {

    /**
     * Throws so the class cannot be instantiated even through reflection, since every member is
     * static.
     */
    private FinancialViewSelectedDimensionUtil() {
        throw new UnsupportedOperationException("snh");
    }

    @Nullable
    public static DimObject getLegalEntityPartner(@Nullable FinancialViewConfigContext context, @Nullable ClarkAppFrameViewConfig viewConfig) {
        IdentifiableView identifiable = null;
        if (context != null) {
            identifiable = context.getLegalEntityPartner();
        } else if (viewConfig != null) {
            identifiable = viewConfig.getFirstEnabledLegalEntityPartner();
        }
        // Looks the object ID up in the partner data model and casts the node, so that model must
        // hold DimObject nodes.
        return (identifiable != null) ? (DimObject) DimensionAccess.getInstance().getLegalEntityPartnerDataModel().getTreeDataNodeForOID(identifiable.getObjectID()) : null;
    }

    @Nullable
    public static DimObject getDisplayCurrency(@Nullable FinancialViewConfigContext context, @Nullable ClarkAppFrameViewConfig viewConfig) {
        IdentifiableView identifiable = null;
        if (context != null) {
            identifiable = context.getDisplayCurrency();
        } else if (viewConfig != null) {
            identifiable = viewConfig.getFirstEnabledDisplayCurrency();
        }
        return (identifiable != null) ? CurrencyClientUtil.findDisplayCurrency(identifiable.getObjectID()) : null;
    }

    @Nullable
    public static DimObject getTransactionCurrency(@Nullable FinancialViewConfigContext context, @Nullable ClarkAppFrameViewConfig viewConfig) {
        IdentifiableView identifiable = null;
        if (context != null) {
            identifiable = context.getTransactionCurrency();
        } else if (viewConfig != null) {
            identifiable = viewConfig.getFirstEnabledTransactionCurrency();
        }
        return (identifiable != null) ? CurrencyClientUtil.findTransactionCurrency(identifiable.getObjectID()) : null;
    }

    @Nullable
    public static DimObject getValuationLevel(@Nullable FinancialViewConfigContext context, @Nullable ClarkAppFrameViewConfig viewConfig) {
        IdentifiableView identifiable = null;
        if (context != null) {
            identifiable = context.getValuationLevel();
        } else if (viewConfig != null) {
            identifiable = viewConfig.getFirstEnabledValuationLevel();
        }
        return (identifiable != null) ? (DimObject) DimensionAccess.getInstance().getValuationLevelTreeDataModel().getTreeDataNodeForOID(identifiable.getObjectID()) : null;
    }

    @Nullable
    public static DimObject getOrganisationElement(@Nullable FinancialViewConfigContext context, @Nullable ClarkAppFrameViewConfig viewConfig) {
        IdentifiableView identifiable = null;
        if (context != null) {
            identifiable = context.getOrganisationElement();
        } else if (viewConfig != null) {
            identifiable = viewConfig.getFirstEnabledConsolidatable();
        }
        return (identifiable != null) ? DimensionAccess.getInstance().getFilteredOrganisationElementDataModel().getTreeDataNodeForOID(identifiable.getObjectID()) : null;
    }

    @Nullable
    public static DimObject getTimeLevel(@Nullable FinancialViewConfigContext context, @Nullable ClarkAppFrameViewConfig viewConfig) {
        IdentifiableView identifiable = null;
        if (context != null) {
            identifiable = context.getTimeLevel();
        } else if (viewConfig != null) {
            identifiable = viewConfig.getFirstEnabledTimeLevel();
        }
        return (identifiable != null) ? (DimObject) DimensionAccess.getInstance().getTimeLevelDataModel().getTreeDataNodeForOID(identifiable.getObjectID()) : null;
    }

}
