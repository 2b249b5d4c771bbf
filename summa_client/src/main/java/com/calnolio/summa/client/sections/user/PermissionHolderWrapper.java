/*
 * Pairs a user or user group view with an interval during which it holds permissions.
 * fromObjectIntervals turns a map from object ID to intervals into wrappers by looking each ID up
 * in the user data model tree. mergeOverlapping combines overlapping intervals of the same holder,
 * and groupIntervalsByObject turns wrappers back into the map form. Equality depends on the view
 * and the interval.
 */
package com.calnolio.summa.client.sections.user;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.communication.datamodel.UserDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;
import ln.base_util.EqualsAndHashCodeUtil;

import org.jetbrains.annotations.NotNull;

public class PermissionHolderWrapper {

    @NotNull
    private IdentifiableView identifiableView;

    @NotNull
    private UTC_Interval interval;

    /**
     * Computed once in the constructor and never updated.
     */
    private boolean userGroup;

    PermissionHolderWrapper(@NotNull IdentifiableView identifiableNode, @NotNull UTC_Interval interval, boolean existingData) {
        this.identifiableView = identifiableNode;
        this.interval = interval;
        // True only when the delegate class name is exactly the user group model class.
        this.userGroup = EqualsAndHashCodeUtil.equals(identifiableNode.getDelegateClass(), "com.calnolio.user.database.model.UserGroup");
    }

    @NotNull
    static List<PermissionHolderWrapper> fromObjectIntervals(@NotNull Map<Long, List<UTC_Interval>> objectIntervals) {
        List<PermissionHolderWrapper> permissionHolderWrappers = new ArrayList<>();
        TreeDataModel dataModel = DataModelAccess.get(UserDataModelGenerator.class);
        for (Map.Entry<Long, List<UTC_Interval>> objectIntervalsEntry : objectIntervals.entrySet()) {
            for (UTC_Interval interval : objectIntervalsEntry.getValue()) {
                TreeDataNode identifiableNode = dataModel.getRoot().searchFirstRepresentantThrowIllegalStateException(objectIntervalsEntry.getKey());
                permissionHolderWrappers.add(new PermissionHolderWrapper(identifiableNode, interval, true));
            }
        }
        return permissionHolderWrappers;
    }

    @NotNull
    static List<PermissionHolderWrapper> mergeOverlapping(@NotNull List<PermissionHolderWrapper> permissionHolderWrappers) {
        List<PermissionHolderWrapper> combinedPermissions = new ArrayList<>();
        for (PermissionHolderWrapper permissionHolderWrapper : permissionHolderWrappers) {
            Iterator<PermissionHolderWrapper> it = combinedPermissions.iterator();
            while (it.hasNext()) {
                PermissionHolderWrapper listedWrapper = it.next();
                if (listedWrapper.getIdentifiableView().equals(permissionHolderWrapper.getIdentifiableView()) &&
                    permissionHolderWrapper.getInterval().overlaps(listedWrapper.getInterval())) {
                    UTC start = permissionHolderWrapper.getInterval().getStart().isBefore(listedWrapper.getInterval().getStart()) ?
                        permissionHolderWrapper.getInterval().getStart() : listedWrapper.getInterval().getStart();
                    UTC end = permissionHolderWrapper.getInterval().getEnd().isAfter(listedWrapper.getInterval().getEnd()) ?
                        permissionHolderWrapper.getInterval().getEnd() : listedWrapper.getInterval().getEnd();
                    // Removing through the iterator avoids a ConcurrentModificationException
                    // during the scan.
                    it.remove();
                    permissionHolderWrapper.setInterval(UTC_Interval.valueOf(start, end));
                }
            }
            combinedPermissions.add(permissionHolderWrapper);
        }
        return combinedPermissions;
    }

    /**
     * A LinkedHashMap keeps the object IDs in the order they first appear, and each ID's intervals
     * stay in list order.
     */
    static Map<Long, List<UTC_Interval>> groupIntervalsByObject(List<PermissionHolderWrapper> userGroups) {
        return userGroups.stream().collect(Collectors.groupingBy(permissionHolder -> permissionHolder.identifiableView.getObjectID(),
            LinkedHashMap::new, Collectors.mapping(permissionHolder -> permissionHolder.interval, Collectors.toCollection(ArrayList::new))));
    }

    boolean isUserGroup() {
        return userGroup;
    }

    @NotNull
    public IdentifiableView getIdentifiableView() {
        return identifiableView;
    }

    @NotNull
    UTC_Interval getInterval() {
        return interval;
    }

    /**
     * Returns false and changes nothing when the new interval equals the current one.
     */
    boolean setInterval(@NotNull UTC_Interval interval) {
        if (this.interval.equals(interval)) {
            return false;
        }
        this.interval = interval;
        return true;
    }

    /**
     * userGroup is not compared; it is derived from the view anyway.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PermissionHolderWrapper that = (PermissionHolderWrapper) o;
        return identifiableView.equals(that.identifiableView) && interval.equals(that.interval);
    }

    /**
     * Combines the same two fields as equals, so equal wrappers hash alike.
     */
    @Override
    public int hashCode() {
        int result = identifiableView.hashCode();
        result = 31 * result + interval.hashCode();
        return result;
    }
}
