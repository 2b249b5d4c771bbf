/*
 * Makes a ticket bookable as a time-report project: closed state, assigned users and names come
 * from the owning TicketNode, and a plan time is kept as a persistent field. The project counts as
 * closed once its ticket is finished. Changes to time assignments and to the plan time are
 * reported to the ticket's feature through timeReportsChanged and planTimeChanged. Booked time is
 * turned into eight-hour days for the panel. The two own fields sit at persistent slots 7 and 8,
 * after the superclass slots, and the plan time is read and written through the transaction's
 * change manager.
 */
package com.calnolio.adam.database.model.feature;

import com.calnolio.adam.database.model.project.Project;
import com.calnolio.adam.database.model.project.TimeReportProjectAssignment;
import com.calnolio.adam.shared.feature.TicketState;
import com.calnolio.user.database.model.User;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.point.TimeOfDay;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class TicketProject extends Project<TicketNode> implements DefaultObjectGraphMember {
    /**
     * Seconds in one eight-hour workday, the divisor that turns booked seconds into days.
     */
    private static int WORKDAY_SECONDS = 28800; // hours * min * s = 8 * 60 * 60

    /**
     * Backing storage for slot 7, the owning ticket.
     */
    private TicketNode ticketNode;

    /**
     * Backing storage for slot 8, the plan time.
     */
    private double planTime;

    /**
     * Local indices; getOwnFieldValue adds 7, giving slot 7 for the ticket node and slot 8 for the
     * plan time.
     */
    private static int ticketNodeIndex = 0;
    private static int planTimeIndex = 1;
    private static int spareIndex = 2;


    TicketProject(LNElement LNXMLElement, TicketNode ticketNode) {
        super(ticketNode, LNXMLElement);
        Transaction txn = Transaction.current();
        // Plan time starts at 0.0 and is then replaced by the ticketPlanTime attribute in
        // initByXML.
        setOwnFieldValue(0.0, planTimeIndex, txn);
        this.ticketNode = ticketNode;
        initByXML(LNXMLElement);
    }

    TicketProject(TicketNode ticketNode) {
        super(ticketNode);
        Transaction txn = Transaction.current();
        // New projects start with a plan time of 0.0.
        setOwnFieldValue(0.0, planTimeIndex, txn);
        this.ticketNode = ticketNode;
    }

    @Override
    public boolean isClosed() {
        // Closed exactly when the ticket's state is FINISHED.
        return ticketNode.getState() == TicketState.FINISHED;
    }

    @Override
    public List<User> getAssignedUsers() {
        return ticketNode.getAssignees();
    }

    @Override
    public void fillPanelData(Map<String, Object> data) {
        Transaction txn = Transaction.current();
        // Adds ticket data for the panel: state text, assigned users as identifiable views, the
        // limited time report, booked days and plan time.
        super.fillPanelData(data);
        data.put("isDevProject", true);
        data.put("status", getProjectState());
        data.put("assignedUsers", getAssignedUsers().stream().map(User::createIdentifiableView).collect(Collectors.toList()));
        data.put("limitedTimeReport", getLimitedTimeReport());
        data.put("ticketActualTime", getActualDays());
        data.put("ticketPlanTime", (double)getOwnFieldValue(planTimeIndex, txn));
    }

    @Override
    public void setPanelData(Map<String, Object> data) {
        super.setPanelData(data);
        // Reads ticketPlanTime back as a double and applies it through setPlanTime, which notifies
        // the feature only on a change.
        Double ticketPlanTime = (double)data.get("ticketPlanTime");
        setPlanTime(ticketPlanTime);
    }


    @Override
    public String getNameAsString() {
        // Format is feature name, colon, ticket name, then the category in parentheses.
        return ticketNode.getFeatureNode().getNameAsString() + ": " + ticketNode.getNameAsString() + " (" + ticketNode.getCategory() + ")";
    }

    @Override
    public NameData getNameData() {
        // Same format as getNameAsString, built as localisable name data that uses the category's
        // display name.
        return (NameData) UIName.nameGlobal("%1: %2 (%3)")
                .param("%1", ticketNode.getFeatureNode().getNameData())
                .param("%2", ticketNode.getNameData())
                .param("%3", (Data) ticketNode.getCategory().getDisplayName())
                .build();
    }

    @Override
    public void removeTimeReportProjectAssignment(TimeReportProjectAssignment assignment) {
        super.removeTimeReportProjectAssignment(assignment);
        // After the superclass removes the assignment, the feature is told its time reports
        // changed.
        ticketNode.getFeatureNode().timeReportsChanged();
    }

    @NotNull
    public UIText getProjectState() {
        // German status text saying whether times can be recorded; a closed project says they
        // cannot.
        if (isClosed()) {
            return UIText.DE("Auf dem Projekt können keine Zeiten erfasst werden.");
        }
        return UIText.DE("Auf dem Projekt können Zeiten erfasst werden.");
    }

    public double getPlanTime() {
        Transaction txn = Transaction.current();
        return (double)getOwnFieldValue(planTimeIndex, txn);
    }

    @Override
    protected LNElement getLNXMLElement(String elementName) {
        Transaction txn = Transaction.current();
        LNElement LNXMLElement = super.getLNXMLElement(elementName);
        // Exports the plan time as attribute ticketPlanTime, the one initByXML reads.
        LNXMLElement.setAttribute("ticketPlanTime", XMLUtil.toString((double)getOwnFieldValue(planTimeIndex, txn)));
        return LNXMLElement;
    }

    @Override
    protected void assignmentChanged(TimeReportProjectAssignment assignment) {
        super.assignmentChanged(assignment);
        ticketNode.getFeatureNode().timeReportsChanged();
    }

    double getActualDays() {
        // Sums the booked time of all assignments in seconds and divides by 28800, e.g. 4 h and 12
        // h give 57600 s, which is 2.0 days; no assignments give 0.0.
        double sum = 0.0;
        for (TimeReportProjectAssignment assignment : getTimeReportProjectAssignments()) {
            sum += TimeUtil.getTotalSeconds(assignment.getTime());
        }
        return sum / WORKDAY_SECONDS;
    }

    void setPlanTime(double planTime) {
        Transaction txn = Transaction.current();
        // Writes the value and calls the feature's planTimeChanged only when it differs, so
        // setting the same plan time again triggers nothing.
        if ((double)getOwnFieldValue(planTimeIndex, txn) != planTime) {
            setOwnFieldValue(planTime, planTimeIndex, txn);
            ticketNode.getFeatureNode().planTimeChanged();
        }
    }

    boolean hasLoggedTime() {
        // True when any assignment has booked time above zero; assignments with zero time do not
        // count.
        return getTimeReportProjectAssignments().stream().map(TimeReportProjectAssignment::getTime).anyMatch(day -> day.compareTo(TimeOfDay.ZERO) > 0);
    }

    private void initByXML(LNElement LNXMLElement) {
        Transaction txn = Transaction.current();
        setOwnFieldValue(XMLUtil.getDouble(LNXMLElement, "ticketPlanTime"), planTimeIndex, txn);
    }

    // Fields of the superclasses occupy the indices 0 to 6
    @Override
    public Object _ln_getFieldValue(int index) {
        // Slots 0 to 6 are the superclasses'; 7 is the ticket node and 8 the plan time. Any other
        // index throws.
        if (index < 7) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 7) {
            case 0:
                return ticketNode;
            case 1:
                return planTime;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        // Same slot layout as _ln_getFieldValue; the plan time is unboxed from a Double.
        if (index < 7) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 7) {
            case 0:
                ticketNode = (TicketNode) value;
                return;
            case 1:
                planTime = (Double) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // 7 superclass slots plus ticketNode and planTime.
        return 9;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 7) {
            return super._ln_getFieldName(index);
        }
        switch (index - 7) {
            case 0:
                return "ticketNode";
            case 1:
                return "planTime";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // Neither own field is swapped.
        if (index < 7) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 7) {
            case 0:
                return false;
            case 1:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    private Object getOwnFieldValue(int index, Transaction txn) {
        // Shifts a local index past the 7 superclass slots and reads it through the transaction's
        // change manager.
        return _ln_getChangeManager(txn).getFieldValue(this, index + 7, txn);
    }

    private void setOwnFieldValue(Object value, int index, Transaction txn) {
        // Writes through the change manager with the same 7-slot shift.
        _ln_getChangeManager(txn).setFieldValue(this, index + 7, value, txn);
    }

    private Object readSwapFieldValue(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapFieldValue(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Constructors for the persistence layer; they hand the element to the superclass and set no
     * fields here.
     */
    public TicketProject(LogConstructorElement el) {
        super(el);
    }
    public TicketProject(InstanceConstructorElement el) {
        super(el);
    }

}
