/*
 * Maps a Ref to a NamedRef carrying a display name, an icon and a row format. It first resolves
 * the ref to an oid and loads the element from the current IdentifiableManager. It then checks the
 * current SecurityManager with rules chosen by the element's type. When a check fails or the
 * element is missing, it returns a placeholder with a warning or error icon instead of the real
 * name. The class keeps no state between calls apart from the two constant texts.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.namedref;

import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.currency.ReportingCurrencyRef;
import com.calnolio.fi_api.currency.TransactionCurrencyRef;
import com.calnolio.fi_api.partner.PartnerRef;
import com.calnolio.fi_api.transaction_type.TransactionTypeCategoryRef;
import com.calnolio.fi_api.transaction_type.TransactionTypeRef;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.servlet.communication.imdb.datamodel.AccountFinancialAreaHelper;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.currencies.CurrencyConverter;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.partner.PartnerConverter;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.transactiontype.TransactionTypeConverter;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared._internal.DocumentSugar;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

/**
 * Implements mapping of supported {@link Ref} types to {@link NamedRef} for NamedRefApi.
 */
public final class NamedRefHandler
{
    /**
     * German placeholder texts shown as the name in place of the real one: the first when a
     * permission check fails, the second when no element exists for the oid.
     */
    static final UIText noPermissionText = UIText.DE("Keine Berechtigung");
    static final UIText notFoundText = UIText.DE("Element nicht vorhanden");

    /**
     * Static members only, so the class is never instantiated.
     */
    private NamedRefHandler()
    {
    }

    /**
     * Always returns a NamedRef that carries the same ref it was given, so callers can match
     * results to inputs. Only IdentifiableNotFoundException is turned into a placeholder, and any
     * other exception propagates.
     */
    public static NamedRef convertToNamedRef(Ref ref)
    {
        try
        {
            // Typed refs such as currency, partner and transaction type refs must be mapped to an
            // oid before lookup, since they are not read through their oid field.
            long oid = resolveOid(ref);
            Identifiable identifiable = IdentifiableManager.current().getIdentifiable(oid);

            com.calnolio.permission.SecurityManager securityManager = com.calnolio.permission.SecurityManager.current();

            // Accounts are only checked once section access to the value holder is granted
            if(identifiable instanceof ValueHolder)
            {
                // Section access is checked against the value holder's workspace oid. Without it
                // the element is hidden before any account-specific rule runs.
                if(!securityManager.hasPermission(
                        SummaPermissions.HierarchyPermissions.createSectionAccessPermission(
                                ((ValueHolder)identifiable).getWorkspaceOID())))
                {
                    return namedRefNoPermission(ref);
                }
                // An account is denied only when all three conditions hold. For example, a user
                // who lacks VIEW_NOT_BOOKED_ACCOUNTS but can see one financial area of the account
                // still gets its real name.
                if(identifiable instanceof Account && !securityManager.hasPermission(
                        SummaPermissions.AccountPermissions.VIEW_NOT_BOOKED_ACCOUNTS) &&
                        AccountFinancialAreaHelper.getVisibleFinancialAreas((Account)identifiable).isEmpty())
                {
                    return namedRefNoPermission(ref);
                }
            }

            // This else-if chain is separate from the value-holder block, so an element matching
            // both faces both sets of checks. Within the chain, only the first matching type is
            // checked.
            if(identifiable instanceof TimeLevel)
            {
                // Access is denied only when all three are missing: the general show permission,
                // the permission for all time levels, and the permission for this oid. Holding any
                // one of them is enough.
                if(!securityManager.hasPermission(
                    SummaPermissions.TimeLevelPermissions.SHOW_TIME_LEVELS) && !securityManager.hasPermission(
                        SummaPermissions.createAllTimeLevelAccessPermission(false)) && !securityManager.hasPermission(
                                SummaPermissions.createTimeLevelAccessPermission(oid, false)))
                {
                    return namedRefNoPermission(ref);
                }
            }
            else if(identifiable instanceof ValuationLevelGroup)
            {
                // Valuation level groups have only two alternatives, the general show permission
                // or the one for this oid, with no all-elements permission.
                if(!securityManager.hasPermission(
                        SummaPermissions.ValuationLevelPermissions.SHOW_VALUATION_LEVELS) && !securityManager.hasPermission(
                            SummaPermissions.createValuationLevelGroupAccessPermission(oid, false)))
                {
                    return namedRefNoPermission(ref);
                }
            }
            else if(identifiable instanceof ValuationLevelDelta)
            {
                // Same two-way rule as for groups, using the delta-specific permission for this
                // oid.
                if(!securityManager.hasPermission(
                        SummaPermissions.ValuationLevelPermissions.SHOW_VALUATION_LEVELS) && !securityManager.hasPermission(
                            SummaPermissions.createValuationLevelDeltaAccessPermission(oid, false)))
                {
                    return namedRefNoPermission(ref);
                }
            }
            else if(identifiable instanceof AccountingAreaElement)
            {
                // Same three-way rule as for time levels: general consolidation permission, all
                // accounting areas, or this oid.
                if(!securityManager.hasPermission(
                        SummaPermissions.LegalEntityPermissions.SHOW_CONSOLIDATION) && !securityManager.hasPermission(
                            SummaPermissions.createAllAccountingAreaAccessPermission(false)) && !securityManager.hasPermission(
                                SummaPermissions.createAccountingAreaAccessPermission(oid, false)))
                {
                    return namedRefNoPermission(ref);
                }
            }
            else if(identifiable instanceof OrganisationElement)
            {
                // Same three-way rule. Here the all-elements permission is built without an
                // argument.
                if(!securityManager.hasPermission(
                        SummaPermissions.ConsolidationHierarchyPermissions.SHOW_CONSOLIDATION_HIERARCHY) &&
                        !securityManager.hasPermission(
                                SummaPermissions.createAllOrganizationElementAccessPermission()) &&
                                !securityManager.hasPermission(
                                        SummaPermissions.createOrganizationElementAccessPermission(oid, false)))
                {
                    return namedRefNoPermission(ref);
                }
            }
            else if(identifiable instanceof ConsolidationAreaElement)
            {
                // Same three-way rule for consolidation areas.
                if(!securityManager.hasPermission(
                        SummaPermissions.ConsolidatonAreaPermissions.SHOW_CONSOLIDATION_AREA) &&
                        !securityManager.hasPermission(
                                SummaPermissions.createAllConsolidationAreaAccessPermission(false)) &&
                                !securityManager.hasPermission(
                                        SummaPermissions.createConsolidationAreaAccessPermission(oid, false)))
                {
                    return namedRefNoPermission(ref);
                }
            }

            // Reached when no check denied access, including for element types that have no check.
            // The name comes from the element's name data, while the icon and row format come from
            // its view.
            IdentifiableView view = identifiable.createIdentifiableView();
            return NamedRef.of(
                    ref,
                    DisplayDataFormatContextManager.toDisplayString(identifiable.getNameData()),
                    DocumentSugar.createIconSource(view.getSymbol()),
                    view.getRowFormatID());
        }
        catch(IdentifiableNotFoundException e)
        {
            // A ref whose oid has no element yields the not-found placeholder rather than an
            // error.
            return namedRefNotFound(ref);
        }
    }

    /**
     * The typed ref classes are tested in turn, and the first match decides which converter
     * supplies the oid. Any other ref uses its own oid field directly.
     */
    private static long resolveOid(Ref ref)
    {
        if(ref instanceof TransactionCurrencyRef)
            return CurrencyConverter.toOid((TransactionCurrencyRef)ref);
        else if(ref instanceof ReportingCurrencyRef)
            return CurrencyConverter.toOid((ReportingCurrencyRef)ref);
        else if(ref instanceof TransactionTypeCategoryRef)
            return TransactionTypeConverter.toOid((TransactionTypeCategoryRef)ref);
        else if(ref instanceof TransactionTypeRef)
            return TransactionTypeConverter.toOid((TransactionTypeRef)ref);
        else if(ref instanceof PartnerRef)
            return PartnerConverter.toOid((PartnerRef)ref);
        else
            return ref.oid;
    }

    /**
     * Placeholder for a denied element: the no-permission text with a warning icon and black
     * content format.
     */
    private static NamedRef namedRefNoPermission(Ref ref)
    {
        return NamedRef.of(
                ref,
                DisplayDataFormatContextManager.toDisplayString((Data)noPermissionText),
                DocumentSugar.createIconSource(Symbol.WARNING_16),
                Resources.FORMAT_CONTENT_BLACK);
    }

    /**
     * Placeholder for a missing element: the not-found text with an error icon and red content
     * format.
     */
    private static NamedRef namedRefNotFound(Ref ref)
    {
        return NamedRef.of(
                ref,
                DisplayDataFormatContextManager.toDisplayString((Data)notFoundText),
                DocumentSugar.createIconSource(Symbol.ERROR_16),
                Resources.FORMAT_CONTENT_RED);
    }
}
