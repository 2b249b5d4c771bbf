/*
 * Booking project for an order node and one team type. It is bookable only when both the order's
 * production state and this team's state on the order allow work, and its name combines the
 * feature, the order and the team.
 */
package com.calnolio.adam.database.model.project;

import com.calnolio.adam.database.model.develop.DevOrderNode;
import com.calnolio.adam.shared.develop.DevTeamType;
import com.calnolio.adam.shared.develop.ProductionState;
import com.calnolio.adam.shared.develop.TeamState;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class DevOrderProject extends DevProject implements DefaultObjectGraphMember {

    /**
     * Declares no own persistent fields; the object-graph accessors come from DevProject.
     */
    private static int FIELD_COUNT = 0;

    public DevOrderProject(DevOrderNode devNode, DevTeamType devTeamType) {
        super(devNode, devTeamType);
    }

    public DevOrderProject(DevOrderNode devNode, DevTeamType devTeamType, LNElement element) {
        super(devNode, devTeamType, element);
    }

    @Override
    public boolean isBookable() {
        ProductionState ps = getDevNode().getState();
        TeamState ts = getDevNode().getTeamState(getDevTeamType());
        // Both conditions must hold. For example, production state PRODUCING with team state OPEN
        // is bookable, while PROD_READY with a team state other than OPEN or PRODUCING is not.
        return (ps == ProductionState.PROD_READY || ps == ProductionState.PRODUCING)
                && (ts == TeamState.OPEN || ts == TeamState.PRODUCING);
    }

    @Override
    public String getNameAsString() {
        // Gives "<feature name>: <order name> (Team <team type>)".
        return getDevNode().getFeature().getNameAsString() + ": " + getDevNode().getNameAsString()+
                " (Team "+getDevTeamType().toString()+")";
    }

    @NotNull
    @Override
    public NameData getNameData() {
        // Localizable version of getNameAsString: %1 is the feature, %2 is the order, and %3 is
        // the team name.
        return (NameData) UIName.nameDE("%1: %2 (Team %3)")
                .param("%1",getDevNode().getFeature().getNameData())
                .param("%2",getDevNode().getNameData())
                .param("%3",(Data) getDevTeamType().getDevTeamName()).build();
    }

    @NotNull
    @Override
    public UIText getState() {
        // Being bookable requires PROD_READY or PRODUCING, so the node cannot be CLOSED at that
        // point, and this test gives the same answer as isBookable alone.
        if (isBookable() && !isClosed()) {
            return UIText.DE("Auf dem Entwicklungsauftrag können Zeiten erfasst werden.");
        }
        return UIText.DE("Auf dem Entwicklungsauftrag können keine Zeiten erfasst werden.");
    }

    @Override
    public DevOrderNode getDevNode() {
        return (DevOrderNode) super.getDevNode();
    }

    /**
     * Restore constructors delegate to DevProject.
     */
    public DevOrderProject(LogConstructorElement constructorElement) {
        super(constructorElement);
    }

    public DevOrderProject(InstanceConstructorElement snapshotElement) {
        super(snapshotElement);
    }
}
