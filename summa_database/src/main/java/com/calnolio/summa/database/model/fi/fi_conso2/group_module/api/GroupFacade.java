/*
 * Declares the persistent entry point for building and querying the consolidation structure, which
 * is itself a Tree of ConsolidationAreaElement. Factory methods create folders, groups,
 * dimensions, areas, units, unit groups, subtotals and dimension elements, each under a given
 * parent. Query methods return iterators over areas, dimensions, elements, groups and units,
 * filtered by group, dimension or currency conversion.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.api;

import com.calnolio.sarah.database.model.attribute.AttributableWorkspace;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimension;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionElementFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.folder.GroupFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;

import java.util.Iterator;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.text.NameData;
import ln.base_util.Tree;
import ln.imdb.Persistent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Persistent
public interface GroupFacade extends AttributableWorkspace, Tree<ConsolidationAreaElement> {

    /**
     * The parent folder may be null, which is one of only two factories that allow this.
     */
    @NotNull
    GroupFolder createGroupFolder( @NotNull NameData name, @Nullable GroupFolder parentFolder, boolean active );

    @NotNull
    ConsolidationDimensionFolder createConsolidationDimensionFolder( @NotNull NameData name,
        @NotNull ConsolidationAreaElement parent,
        boolean active );

    /**
     * Like group folders, a group may be created with a null parent folder; every other factory
     * requires a non-null parent.
     */
    @NotNull
    Group createGroup( @NotNull NameData name, @Nullable GroupFolder parent, boolean active );

    @NotNull
    ConsolidationDimension createConsolidationDimension( @NotNull NameData name, @NotNull ConsolidationAreaElement parent,
        boolean active );

    /**
     * The factory with the most inputs: beside name, parent and active flag, an area needs an int
     * rate, a target currency, a general ledger and a dimension element, all of which must be
     * non-null.
     */
    @NotNull
    ConsolidationArea createConsolidationArea( @NotNull NameData name, @NotNull ConsolidationAreaFolder parent,
        boolean active, int rate, @NotNull TransactionCurrency targetCurrency,
        @NotNull GeneralLedger generalLedger, @NotNull ConsolidationDimensionElement consolidationDimensionElement );

    @NotNull
    ConsolidationUnit createConsolidationUnit( @NotNull NameData name, @NotNull ConsolidationAreaElement parent,
        @NotNull ConsolidationDimensionElement representedElement );

    @NotNull
    ConsolidationUnitGroup createConsolidationUnitGroup( @NotNull NameData name, @NotNull ConsolidationAreaElement parent,
        boolean active );

    /**
     * Takes NameAndAttributes rather than NameData, unlike the other factories.
     */
    @NotNull
    ConsolidationUnitSubTotal createConsolidationUnitSubTotal( @NotNull NameAndAttributes name, @NotNull ConsolidationAreaElement parent, boolean active);

    @NotNull
    ConsolidationDimensionElementFolder createConsolidationDimensionElementFolder( @NotNull NameData name, @NotNull ConsolidationAreaElement parent,
        boolean active );

    @NotNull
    ConsolidationAreaFolder createConsolidationAreaFolder( @NotNull NameData name, @NotNull ConsolidationAreaElement parent, boolean active);

    /**
     * Has an extra selectable flag besides active.
     */
    @NotNull
    ConsolidationDimensionElement createConsolidationDimensionElement( @NotNull NameData name, @NotNull ConsolidationAreaElement parent,
        boolean active, boolean selectable );

    /**
     * Three overloads return areas: all of them, those of one group, or those of one dimension.
     */
    @NotNull
    Iterator<ConsolidationArea> getConsolidationAreas();

    @NotNull
    Iterator<ConsolidationArea> getConsolidationAreas( @NotNull Group group );

    @NotNull
    Iterator<ConsolidationDimension> getConsolidationDimensions( @NotNull Group group );

    @NotNull
    Iterator<ConsolidationArea> getConsolidationAreas( @NotNull ConsolidationDimension consolidationDimension );

    @NotNull
    Iterator<ConsolidationDimensionElement> getConsolidationDimensionElements(
        @NotNull ConsolidationDimension parentDimension );

    /**
     * These four queries carry no nullness annotations on their parameters or results, unlike the
     * annotated ones above.
     */
    Iterator<ConsolidationArea> getConsolidationAreasUsingCurrencyConversion(CurrencyConversion currencyConversion);

    Iterator<ConsolidationAreaElement> getAllConsolidationAreaElements();

    Iterator<Group> getGroups();

    /**
     * Returns the consolidation units of the given consolidation area
     */
    Iterator<ConsolidationUnit> getConsolidationUnits(@NotNull ConsolidationArea consolidationArea);
}
