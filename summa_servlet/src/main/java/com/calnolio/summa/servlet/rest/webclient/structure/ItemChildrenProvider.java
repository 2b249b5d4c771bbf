package com.calnolio.summa.servlet.rest.webclient.structure;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.PositionAccount;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.position.AbstractManagedNamePosition;
import com.calnolio.summa.servlet.communication.imdb.datamodel.AccountFinancialAreaHelper;
import com.calnolio.summa.servlet.rest.webclient.WebReportUtil;
import com.calnolio.summa.servlet.rest.webclient.content.DimensionConfiguration;

import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Provides child elements for position rows
 * <p>
 */
public class ItemChildrenProvider implements ChildrenProvider {

    /**
     * Ascending by the display name from WebReportUtil.getName.
     */
    private static final Comparator<ValueHolder> nameComparator = Comparator.comparing(WebReportUtil::getName);

    /**
     * Special sorter for position (for alphabetical sorting):
     * If one of the elements beeing compared is a position account, then it is moved all the way to the top.
     */
    private static final Comparator<ValueHolder> positionFirstComparator = (valueHolder, valueHolder1) -> {
        // A position account sorts ahead of any other value holder. Two value holders that are both
        // or neither position accounts are ordered by name.
        if (valueHolder instanceof PositionAccount && !(valueHolder1 instanceof PositionAccount)) {
            return -1;
        } else if (valueHolder1 instanceof PositionAccount && !(valueHolder instanceof PositionAccount)) {
            return 1;
        } else {
            return nameComparator.compare(valueHolder, valueHolder1);
        }
    };

    @Override
    @NotNull
    public Stream<? extends Identifiable> getChildren(@NotNull RowDimensionProvider rowDimensionProvider) {
        // When the row has no value holder yet, the initial drill-down value holder is used as the
        // parent.
        ValueHolder parentValueHolder = resolveValueHolder(rowDimensionProvider);
        // Managed name positions yield child positions and, for financial positions, accounts.
        // Reference positions yield their referenced value holders unsorted. Anything else, such
        // as an account, has no children.
        if (parentValueHolder instanceof AbstractManagedNamePosition) {
            return getPositionChildren((AbstractManagedNamePosition) parentValueHolder, rowDimensionProvider);
        } else if(parentValueHolder instanceof ReferencePosition){
            ReferencePosition referencePosition=(ReferencePosition)parentValueHolder;
            return referencePosition.getReferencedValueHolders().stream();
        }
        return Stream.empty();
    }

    @Override
    public boolean inlineChildren(@NotNull Identifiable child) {
        // Reference positions are shown with their parent's row type instead of getting a
        // drill-down level of their own.
        return child instanceof ReferencePosition;
    }

    @NotNull
    private ValueHolder resolveValueHolder(@NotNull RowDimensionProvider rowDimensionProvider) {
        ValueHolder valueHolder = rowDimensionProvider.getValueHolder();
        return valueHolder != null ? valueHolder : rowDimensionProvider.getInitialDrillDownValueHolder();
    }

    /**
     * Get children of a position (including child-positions and position-accounts)
     * <p>
     * If the parent reference position does not allow drill down, no children are returned.
     *
     * @param parentPosition          The parent position
     * @param currentRowDimensionProvider containing current filter settings
     * @return An ordered stream for all child positions and position accounts
     */
    @NotNull
    private Stream<? extends Identifiable> getPositionChildren(@NotNull AbstractManagedNamePosition parentPosition, @NotNull RowDimensionProvider currentRowDimensionProvider) {

        // Set by ReferencePositionTreeNodeGenerator. When that reference disables drill down,
        // nothing below it is listed, not even child positions.
        ReferencePosition parentReferencePosition=currentRowDimensionProvider.getParentReferencePosition();
        if(parentReferencePosition!=null && !parentReferencePosition.isDrillDownEnabled()){
            return Stream.empty();
        }

        // Children that are not ValueHolders are dropped.
        Stream<ValueHolder> childPositions = parentPosition.getChildren().stream()
                .filter(ValueHolder.class::isInstance)
                .map(ValueHolder.class::cast);

        // Without alphabetical sorting, children keep the order of the position's own child list.
        if (parentPosition.isSortAlphabetically()) {
            childPositions = childPositions.sorted(nameComparator);
        }

        if (parentPosition instanceof FinancialPosition) {
            FinancialPosition financialPosition = (FinancialPosition) parentPosition;

            Stream<Account> childAccounts = getDisplayedAccounts(financialPosition, currentRowDimensionProvider.getDimensionConfiguration());

            if (parentPosition.isSortAlphabetically()) {
                childAccounts = childAccounts.sorted(positionFirstComparator);
            }

            // Child positions always come before accounts, whichever sorting applies to each part.
            return Stream.concat(childPositions, childAccounts);
        } else {
            return childPositions;
        }
    }

    /**
     * Get accounts for the given position, filtered with respect to the current dimension configuration.
     *
     * @param position The position
     * @return A stream of accounts matching the filters
     */
    @NotNull
    private Stream<Account> getDisplayedAccounts(@NotNull FinancialPosition position, @NotNull DimensionConfiguration dimensionConfiguration) {
        // Note that position-accounts are no standard accounts but still also of type Account
        Stream<Account> accounts = position.getAccounts().stream();

        Collection<Long> displayedFinancialAreaOids = dimensionConfiguration.getDisplayedFinancialAreaOids();

        // When only booked accounts are shown, an account is kept if any of its visible financial
        // areas is among the displayed ones. An account with no visible areas, or an empty
        // displayed set, drops every account. Otherwise all accounts pass.
        if (dimensionConfiguration.isShowBookedAccountsOnly()) {
            accounts = accounts.filter(account -> AccountFinancialAreaHelper.getVisibleFinancialAreas(account).stream()
                    .map(Identifiable::getObjectID)
                    .anyMatch(displayedFinancialAreaOids::contains));
        }

        return accounts;
    }

}
