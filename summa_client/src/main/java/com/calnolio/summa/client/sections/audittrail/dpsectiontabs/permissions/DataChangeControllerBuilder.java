/*
 * Collects what a DataChangeController needs through chained setters, then build picks an
 * implementation for a cell kind. The item, month and row controllers receive the container from
 * their supplier when build runs. The select-all-area controller calls its supplier each time
 * changeData runs. Setters do no checks, so each branch of build needs the fields it reads to be
 * set, or a null supplier fails with NullPointerException.
 */
package com.calnolio.summa.client.sections.audittrail.dpsectiontabs.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.client.sections.audittrail.dpsectiontabs.PermissionOnItemsHelper;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailPermissionColumnContainer;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailPermissionSupportContainer;

import java.util.function.Function;
import java.util.function.Supplier;

public class DataChangeControllerBuilder {
    private Supplier<AuditTrailPermissionSupportContainer> supportContainerSupplier;
    private Supplier<AuditTrailPermissionColumnContainer> columnContainerSupplier;
    private PermissionOnItemsHelper itemsHelper;
    private Period period;
    private TreeDataNode root;
    /**
     * Receives the new state about to be written and returns whether the change may go ahead.
     * Every controller built here asks it first.
     */
    private Function<Boolean, Boolean> cellPermissionController;

    private DataChangeControllerBuilder() {}

    /**
     * The constructor is private, so this is the only way to get a builder.
     */
    public static DataChangeControllerBuilder of() {
        return new DataChangeControllerBuilder();
    }

    public DataChangeControllerBuilder supportContainer(final Supplier<AuditTrailPermissionSupportContainer> container) {
        supportContainerSupplier = container;
        return this;
    }

    public DataChangeControllerBuilder columnContainer(final Supplier<AuditTrailPermissionColumnContainer> container) {
        columnContainerSupplier = container;
        return this;
    }

    public DataChangeControllerBuilder itemsHelper(final PermissionOnItemsHelper helper) {
        itemsHelper = helper;
        return this;
    }

    public DataChangeControllerBuilder period(final Period newPeriod) {
        period = newPeriod;
        return this;
    }

    public DataChangeControllerBuilder root(final TreeDataNode node) {
        root = node;
        return this;
    }

    public DataChangeControllerBuilder cellPermissionController(final Function<Boolean, Boolean> controller) {
        cellPermissionController = controller;
        return this;
    }

    /**
     * Item and month cells get a column container, while row and area cells work on the support
     * container.
     */
    public DataChangeController build(AuditTrailPeriodTableItemType cellType) {
        switch (cellType) {
            case SELECT_ITEM:
                return new ItemDataChangeController(
                        columnContainerSupplier.get(),
                        itemsHelper,
                        period,
                        root,
                        cellPermissionController
                );
            case SELECT_COMPLETE_COLUMN:
                return new MonthDataChangeController(
                        columnContainerSupplier.get(),
                        itemsHelper,
                        period,
                        root,
                        cellPermissionController
                );
            case SELECT_COMPLETE_ROW:
                return new PermissionSelectionController(
                        supportContainerSupplier.get(),
                        itemsHelper,
                        period,
                        root,
                        cellPermissionController
                );
            case SELECT_ALL_AREA:
                // The area cell toggles: the new state is the opposite of the stored
                // everything-permitted flag. For example, if everything is permitted, isSelected
                // is false and, once approved, everything is cleared.
                return () -> {
                            final AuditTrailPermissionSupportContainer permissions = supportContainerSupplier.get();
                            boolean isSelected = !permissions.isEverythingPermitted(itemsHelper.node());
                            if (cellPermissionController.apply(isSelected)) {
                                DataChangeController.handleSelectedAll(itemsHelper, isSelected, permissions);
                                return true;
                            }
                            return false;
                        };
            default:
                // UNKNOWN, and any value without a case above, is rejected here.
                throw new IllegalArgumentException("snh: SelectedPeriodTableItem is unknown");
        }
    }

}
