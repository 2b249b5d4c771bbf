/*
 * Defines the persistent workspace that owns the accounting-area tree. It is a tree of
 * AccountingAreaElement rooted at a folder, and it is the factory for each element kind. Lookups
 * return iterators over plain areas, consolidation areas, both, or the areas using a given
 * currency conversion. Each creation method takes a name, a flag for filling in attributes and
 * defaults, and a parent or area, so nested elements need their container created first.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api;

import com.calnolio.sarah.database.model.attribute.AttributableWorkspace;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;

import java.util.Iterator;
import java.util.List;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.text.NameData;
import ln.base_util.Tree;
import ln.imdb.Persistent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Persistent
public interface AccountingAreaFacade
extends AttributableWorkspace, Tree<AccountingAreaElement> {
    /**
     * The children of the root folder in their present order.
     */
    List<AccountingAreaElement> getSortableChildren();

    /**
     * This excludes consolidation areas; getAccountingAreasAndConsolidationAccountingAreas returns
     * both kinds.
     */
    @NotNull
    Iterator<AccountingArea> getAccountingAreasWithoutConsolidationAreas();
    
    @NotNull
    Iterator<ConsolidationAccountingArea> getConsolidationAccountingAreas();

    @NotNull
    Iterator<AccountingArea> getAccountingAreasAndConsolidationAccountingAreas();

    /**
     * The result holds only areas that use the given conversion, which must not be null.
     */
    Iterator<AccountingArea> getAreasUsingCurrencyConversion(@NotNull CurrencyConversion currencyConversion);

    void checkLicensed();

    /**
     * The parent folder may be null, while the name, reference currency and ledger are required.
     */
    @NotNull
    AccountingArea createAccountingArea(@NotNull NameData name, boolean fillWithAttrsAndAllDefaultInformation,
            @Nullable AccountingAreaFolder parent, @NotNull TransactionCurrency refCur, @NotNull GeneralLedger ledger,
            int lastConsolIdentifier);

    /**
     * It takes the same parameters as createAccountingArea but yields the consolidation variant.
     */
    @NotNull
    ConsolidationAccountingArea createConsolidationAccountingArea(@NotNull NameData name,
            boolean fillWithAttrsAndAllDefaultInformation, @Nullable AccountingAreaFolder parent,
            @NotNull TransactionCurrency refCur, @NotNull GeneralLedger ledger,
            int lastConsolIdentifier);

    @NotNull
    AccountingAreaFolder
    createAccountingAreaFolder(@NotNull NameData name, boolean fillWithAttrsAndAllDefaultInformation,
            @Nullable AccountingAreaFolder parent);

    /**
     * The owning area is required, but parentInArea may be null.
     */
    @NotNull
    BusinessUnit createBusinessUnit(@NotNull NameData name, boolean fillWithAttrsAndAllDefaultInformation,
                                    @NotNull AccountingArea accountingArea,
                                    @Nullable AccountingAreaElement parentInArea);

    /**
     * It follows createBusinessUnit: the area is required and the parent inside it is optional.
     */
    @NotNull
    BusinessUnitGroup createBusinessUnitGroup(@NotNull NameData name, boolean fillWithAttrsAndAllDefaultInformation,
                                 @NotNull AccountingArea accountingArea, @Nullable AccountingAreaElement parentInArea);

    /**
     * It takes NameAndAttributes instead of NameData and needs a non-null parent element.
     */
    @NotNull
    BusinessUnitSubTotal createBusinessUnitSubTotal(@NotNull NameAndAttributes nameAndAttributes,
                                                    boolean fillWithAttrsAndAllDefaultInformation,
                                                    @NotNull AccountingAreaElement parent);

    @NotNull NameData getWorkspaceName();

    /**
     * This narrows Tree's root to AccountingAreaFolder, so the tree starts at a folder.
     */
    @Override
    @NotNull AccountingAreaFolder getRoot();
}
