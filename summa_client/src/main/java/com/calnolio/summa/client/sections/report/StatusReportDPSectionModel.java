/*
 * Panel data model for the status report configuration. loadData reads the field map of the
 * current explorer node from the panel data servlet and hides any time level or valuation level
 * the user may not access. It records each hidden value in a PermissionCheckedValue.
 * doCommitChanges sends every field back, restoring those originals where the field is still
 * empty, and then reloads so values derived on the server reach the panel. restoreValue relies on
 * the records made during loading, so loadData has to run before a commit.
 */
package com.calnolio.summa.client.sections.report;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.HashMap;
import java.util.Map;

public class StatusReportDPSectionModel extends ReportPermissionDPSectionModel {

    /**
     * Set by filterValue for the timelevel field: holds the value from the server and whether
     * access to it was denied.
     */
    private PermissionCheckedValue timeLevelPermission;

    /**
     * Same record for the valuationlevel field.
     */
    private PermissionCheckedValue valuationLevelPermission;


    @Override
    public void loadData() throws LoadDataException {
        // The node is kept in the field because doCommitChanges uses its object ID for the update.
        node = getCurrentExplorerNode();

        try {
            Map data = ((PanelDataServlet)ServletAccess.get(PanelDataServlet.class)).readPanelData(node.getObjectID());
            for (Object o : data.entrySet()) {
                Map.Entry<String, Object> entry = (Map.Entry<String, Object>)o;
                String fieldName = entry.getKey();
                Object value = entry.getValue();
                set(fieldName, filterValue(fieldName, value));
            }
            // The values just loaded match the server, so the changed flag set by the set calls
            // above is cleared.
            propHasChanged().set(false);
            
        } catch(ServerAccessException e) {
            // Server failures surface to the caller as LoadDataException.
            throw new LoadDataException(e);
        }
    }

    @Override
    protected boolean doCommitChanges() {
        Map newData = new HashMap();
        for (Object o : getMap().entrySet()) {
            Map.Entry<String, Object> entry = (Map.Entry<String, Object>)o;
            String fieldName = entry.getKey();
            Object value = entry.getValue();
            // E.g. a denied time level shows as null; if the user leaves it empty, the original
            // value is sent back, while a value the user chose is sent unchanged.
            newData.put(fieldName, restoreValue(fieldName, value));
        }

        try {
            ((PanelDataServlet)ServletAccess.get(PanelDataServlet.class, getLock(), true)).updateByPanelData(node.getObjectID(), newData);
            // What the server derives from the saved configuration (e.g. whether the circle chosen has a Konzernmutter,
            // circleHasParentConsolidationUnit) is read back, so the report checks the circle just saved.
            try {
                loadData();
            } catch (LoadDataException e) {
                // the values are saved; the panel keeps the values as they were entered
            }
            return true;
        } catch (ServerAccessException e) {
            // The error is shown in the panel's context and false reports the commit as failed.
            ServerAccessUIUtil.showErrorMessage(context, e);
            return false;
        }
    }

    /**
     * A value counts as denied only if it is an IdentifiableView and the permission check fails;
     * null and other values pass through and are recorded as not denied. Denied values are
     * replaced by null so the panel does not show them.
     */
    private Object filterValue(String fieldName, Object value) {
        if (fieldName.equals("timelevel")) {
            boolean permissionDenied =
                    (value instanceof IdentifiableView) &&
                    !com.calnolio.permission.SecurityManager.current().hasPermission(
                            SummaPermissions.createTimeLevelAccessPermission(((IdentifiableView)value).getObjectID(), false));
            timeLevelPermission = new PermissionCheckedValue(value, permissionDenied);
            return permissionDenied ? null : value;

        } else if (fieldName.equals("valuationlevel")) {
            boolean permissionDenied =
                    (value instanceof IdentifiableView) &&
                    !SummaPermissions.isValuationLevelAccessPermissionGranted((IdentifiableView)value, false);

            valuationLevelPermission = new PermissionCheckedValue(value, permissionDenied);
            return permissionDenied ? null : value;

        } else {
            return value;
        }
    }

    private Object restoreValue(String fieldName, Object value) {
        // Restores the original only when the field is still null, so a selection made by the user
        // takes precedence.
        if (fieldName.equals("timelevel") && value == null && timeLevelPermission.isPermissionDenied()) {
            return timeLevelPermission.getOriginalValue();
        } else if (fieldName.equals("valuationlevel") && value == null && valuationLevelPermission.isPermissionDenied()) {
            return valuationLevelPermission.getOriginalValue();
        } else {
            return value;
        }
    }

    /**
     * Immutable pair of a loaded value and the permission result for it.
     */
    private static class PermissionCheckedValue {
        private final Object originalValue;
        private final boolean permissionDenied;

        private PermissionCheckedValue(Object originalValue, boolean permissionDenied) {
            this.originalValue = originalValue;
            this.permissionDenied = permissionDenied;
        }

        public Object getOriginalValue() { return originalValue; }
        public boolean isPermissionDenied() { return permissionDenied; }
    }
}
