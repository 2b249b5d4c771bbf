/*
 * Booking project for a feature node and one team type. Its assigned users are pooled from the
 * order nodes under the feature, it is bookable unless the feature is CLOSED, and its names add
 * the team to the feature name.
 */
package com.calnolio.adam.database.model.project;

import com.calnolio.adam.database.model.develop.DevFeatureNode;
import com.calnolio.adam.database.model.develop.DevNode;
import com.calnolio.adam.shared.develop.DevTeamType;
import com.calnolio.adam.shared.develop.ProductionState;
import com.calnolio.user.database.model.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class DevFeatureProject extends DevProject implements DefaultObjectGraphMember {

    /**
     * Declares no own persistent fields; the object-graph accessors come from DevProject.
     */
    private static int FIELD_COUNT = 0;

    public DevFeatureProject(DevFeatureNode devNode, DevTeamType devTeamType) {
        super(devNode, devTeamType);
    }

    public DevFeatureProject(DevFeatureNode devNode, DevTeamType devTeamType, LNElement element) {
        super(devNode, devTeamType, element);
    }

    @Override
    public List<User> getAssignedUsers() {
        // The set removes duplicates, so a user assigned to this team on two order nodes appears
        // once. The returned list has no defined order.
        Set<User> users = new HashSet<User>();
        List<? extends DevNode> nodes = getDevNode().getOrderNodes();
        for (DevNode node : nodes) {
            users.addAll(node.getAssignedUsers(getDevTeamType()));
        }
        return new ArrayList<User>(users);
    }

    @Override
    public boolean isBookable() {
        ProductionState state = getDevNode().getState();
        // Any production state except CLOSED counts as bookable.
        return state != ProductionState.CLOSED;
    }

    @Override
    @NotNull
    public UIText getState() {
        // With isBookable defined as above, DevProject.isClosed reduces to the feature state being
        // CLOSED.
        if (isClosed()) {
            return UIText.DE("Auf dem Projekt können keine Zeiten erfasst werden.");
        }
        return UIText.DE("Auf dem Projekt können Zeiten erfasst werden.");
    }

    @Override
    public DevFeatureNode getDevNode() {
        return (DevFeatureNode) super.getDevNode();
    }

    @Override
    public String getNameAsString() {
        // Gives "<feature name> (Team <team type>)".
        return getDevNode().getNameAsString() + " (Team " + getDevTeamType().toString() + ")";
    }

    @NotNull
    @Override
    public NameData getNameData() {
        // Same text as getNameAsString, but as localizable name data: %1 is the node's name data
        // and %2 is the team name.
        return (NameData) UIName.nameDE("%1 (Team %2)")
                .param("%1", getDevNode().getNameData())
                .param("%2", (Data) getDevTeamType().getDevTeamName()).build();
    }

    /**
     * Restore constructors delegate to DevProject.
     */
    public DevFeatureProject(LogConstructorElement constructorElement) {
        super(constructorElement);
    }

    public DevFeatureProject(InstanceConstructorElement snapshotElement) {
        super(snapshotElement);
    }
}
