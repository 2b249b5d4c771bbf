/*
 * Section model for an Excel report node that takes its placeholder map from the model value
 * KEY_EXCEL_REPORTING_PLACEHOLDER_MAP and bases its permission checks on it. The three
 * access-missing overrides each scan the keys of one type (1, 2 or 4) and, for keys whose
 * constraint fixes a specific object, ask the current SecurityManager for read access; any refusal
 * reports access as missing at once. Otherwise the inherited check decides, except that time-level
 * keys can settle the answer themselves. Node permissions also come from the map, and write access
 * from the parent model is lowered to read access.
 */
package com.calnolio.summa.client.sections.excel.reporting;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.sarah.shared.misc.NodePermissionContainer;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.client.sections.report.ReportPermissionDPSectionModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderConstraint;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.List;

import ln.base_data.permission.Permission;

public class ExcelReportingDPSectionModel extends ReportPermissionDPSectionModel {

    /**
     * Checks the ConfigureConstraint permission on the tree.
     */
    public boolean hasConfigureConstraintPermission() {
        // check centerTree permission
        long treeId = getTreeOID();
        // A negative tree ID passes without asking the SecurityManager; e.g. -1 gives true, while
        // 42 gives the result of the tree permission check.
        return treeId < 0 || com.calnolio.permission.SecurityManager.current()
            .hasPermission(SarahPermissions.TreePermissions.create(treeId, true));
    }

    /**
     * Indicates if read access to the time level filter is missing
     */
    @Override
    protected boolean isTimeLevelAccessMissing(boolean relevant) {
        // Missing starts unset, so the inherited check decides when time levels or type 1 keys
        // are absent, unless a constraint sets it.
        if (false == relevant) {
            // When not relevant, access never counts as missing and no lookups run.
            return false;
        }

        Boolean missing = null;
        final List<TimeLevelTreeDataNode> allTimeLevels = DimensionAccess.getInstance().getTimeLevelList(false);

        // With no time levels at all the keys are not scanned, so the inherited check decides.
        if (false == allTimeLevels.isEmpty()) {
            final ExcelReportingPlaceholderMap placeholderMap = getPlaceholderMap();
            final List<ExcelReportingPlaceholderKey> placeholders = placeholderMap.getPlaceholders();

            for (int i = 0; i < placeholders.size(); i++) {
                ExcelReportingPlaceholderKey placeholderKey = placeholders.get(i);
                // For each type 1 key, a fixed time level without read permission returns true at
                // once, a permitted one sets missing to false, and a Special constraint sets it to
                // the filter result. Later keys overwrite earlier ones. Example: a permitted fixed
                // key, then a Special 21 key when no plan time level exists, gives true.
                if (placeholderKey.getType() == 1) {
                    final ExcelReportingPlaceholderConstraint constraint = placeholderMap.getConstraint(placeholderKey);
                    if (constraint instanceof ExcelReportingPlaceholderConstraint.FixedIdentifiableView) {
                        final Permission permission = SummaPermissions.createTimeLevelAccessPermission(
                            ((ExcelReportingPlaceholderConstraint.FixedIdentifiableView) constraint).getIdentifiableView()
                                .getObjectID(),
                            false);
                        if (false == com.calnolio.permission.SecurityManager.current().hasPermission(permission)) {
                            return true;
                        }
                        missing = false;
                    }
                    if (constraint instanceof ExcelReportingPlaceholderConstraint.Special) {
                        missing = matchesTimeLevelFilter(allTimeLevels, ((ExcelReportingPlaceholderConstraint.Special) constraint).getType());
                    }
                }
            }
        }

        // Null means no type 1 key had a fixed or Special constraint.
        return missing != null ? missing : super.isTimeLevelAccessMissing(relevant);
    }

    /**
     * Indicates if read access to the valuation level filter is missing
     */
    @Override
    protected boolean isValuationLevelAccessMissing(boolean relevant) {
        if(false == relevant){
            return false;
        }

        final ExcelReportingPlaceholderMap placeholderMap = getPlaceholderMap();
        final List<ExcelReportingPlaceholderKey> placeholders = placeholderMap.getPlaceholders();

        for (ExcelReportingPlaceholderKey placeholderKey : placeholders) {
            // Type 2 keys are checked with the identifiable view itself, whereas the other two
            // checks pass its object ID.
            if (placeholderKey.getType() == 2) {
                final ExcelReportingPlaceholderConstraint constraint = getPlaceholderMap().getConstraint(placeholderKey);
                if (constraint instanceof ExcelReportingPlaceholderConstraint.FixedIdentifiableView) {
                    final Permission permission = SummaPermissions.createValuationLevelAccessPermission(
                        ((ExcelReportingPlaceholderConstraint.FixedIdentifiableView) constraint).getIdentifiableView(),
                        false);
                    if (false == com.calnolio.permission.SecurityManager.current().hasPermission(permission)) {
                        return true;
                    }
                }
            }
        }

        // Permitted keys do not settle the answer here; when none is refused, the inherited result
        // is returned.
        return super.isValuationLevelAccessMissing(relevant);
    }

    /**
     * Indicates if read access to the consolidatable filter is missing
     */
    @Override
    protected boolean isConsolidatableAccessMissing(boolean relevant) {
        if (false == relevant) {
            return false;
        }

        final ExcelReportingPlaceholderMap placeholderMap = getPlaceholderMap();
        final List<ExcelReportingPlaceholderKey> placeholders = placeholderMap.getPlaceholders();

        for (ExcelReportingPlaceholderKey placeholderKey : placeholders) {
            // Type 4 keys are checked as organization elements by object ID.
            if (placeholderKey.getType() == 4) {
                final ExcelReportingPlaceholderConstraint constraint = getPlaceholderMap().getConstraint(placeholderKey);
                if (constraint instanceof ExcelReportingPlaceholderConstraint.FixedIdentifiableView) {
                    final Permission permission = SummaPermissions.createOrganizationElementAccessPermission(
                        ((ExcelReportingPlaceholderConstraint.FixedIdentifiableView) constraint).getIdentifiableView().getObjectID(),
                        false);
                    if (false == com.calnolio.permission.SecurityManager.current().hasPermission(permission)) {
                        return true;
                    }
                }
            }
        }

        return super.isConsolidatableAccessMissing(relevant);
    }

    @Override
    protected NodePermissionContainer getNodePermissionContainer() {
        // Node permissions are read from the placeholder map, so the map must be present in the
        // model.
        return getPlaceholderMap().getNodePermissionContainer();
    }

    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        DPSectionModel.DPSectionMode superMode = super.getDPSectionMode();
        // Caps the mode at read access: WRITE_ACCESS becomes READ_ACCESS, and every other mode
        // passes through unchanged.
        if (superMode == DPSectionModel.DPSectionMode.WRITE_ACCESS) {
            return DPSectionModel.DPSectionMode.READ_ACCESS;
        }
        return superMode;
    }

    // true if the special filter requires plan time levels and none of the time levels is accepted by that filter
    private boolean matchesTimeLevelFilter(final List<TimeLevelTreeDataNode> allTimeLevels, final byte specialFilter) {
        final boolean matches;

        // Only special filter 21 is evaluated, and every other value gives false. With 21 the
        // result is true when no time level passes ACCEPT_PLAN_TIME_LEVELS_FILTER; noneMatch also
        // gives true for an empty list.
        if (specialFilter == 21) {
            ExcelReportingObjectFilter dimensionFilter = ExcelReportingObjectFilter.ACCEPT_PLAN_TIME_LEVELS_FILTER;
            matches = allTimeLevels.stream().noneMatch(dimensionFilter::acceptNode);
        } else {
            matches = false;
        }

        return matches;
    }

    private ExcelReportingPlaceholderMap getPlaceholderMap() {
        // The model value is cast to the map type, so a value of any other type throws
        // ClassCastException.
        return (ExcelReportingPlaceholderMap) get("KEY_EXCEL_REPORTING_PLACEHOLDER_MAP");
    }

}
