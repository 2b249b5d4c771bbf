/*
 * Holds the values a StateReportPanel shows, in a map under the package-level keys, together with
 * the state node they were built for. setStateNode clears the map, picks a filler for the state
 * type, lets it store headline, document and link, adds a table of the node's children and then
 * notifies every registered listener. The map is reset to a NIL headline both at construction and
 * before each fill.
 */
package com.calnolio.summa.client.sections.state.report;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.report.ColumnValue;
import com.calnolio.lisa.report.ColumnValueHandler;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.shared.SarahKeys;
import com.calnolio.sarah.shared.state.IdentifiableStateTreeDataNode;
import com.calnolio.sarah.shared.state.StateTypeInterface;
import com.calnolio.summa.shared.StateType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class StateReportPanelModel {
    static final String HEADLINE_KEY = "keyHeadLine";
    static final String MEDIA_DOCUMENT_KEY = "keyMediaDocument";
    static final String PRINTABLE_MEDIA_DOCUMENT_KEY = "keyPrintableMediaDocument";
    static final String CHILDREN_REPORT_KEY = "keyChildrenReport";
    static final String HYPERLINK_KEY = "keyHyperlink";

    private final List<StateChangeListener> listeners = new ArrayList<StateChangeListener>();
    /**
     * Keys absent from the map read as null, which the panel treats as nothing to show; only the
     * headline is always set by reset.
     */
    private final Map<String, Object> values = new HashMap<String, Object>();

    private final UIContext context;
    private IdentifiableStateTreeDataNode stateNode;

    public StateReportPanelModel(UIContext context) {
        super();
        this.context = context;
        reset();
    }

    public void setStateNode(StateTypeInterface statetype, IdentifiableStateTreeDataNode statenode){
        stateNode = statenode;

        // Clearing before the fill keeps values of the previous node from leaking: after a journal
        // value node with its revalidate link, an invalid-configuration value node stores no link,
        // so the link disappears.
        reset();
        ReportPanelFiller filler = getStateBuilder(statetype);
        filler.fillReportPanelModel(this, context, statenode);
        // Runs after the filler, so this value replaces any children report a filler might have
        // stored.
        putValue(CHILDREN_REPORT_KEY, buildChildrenReport(statenode));
        // Checked only with assertions enabled; the panel prefers the plain document, so a second
        // document would not be shown.
        assert getValue(MEDIA_DOCUMENT_KEY) == null || getValue(PRINTABLE_MEDIA_DOCUMENT_KEY) == null
                : "StateReportPanel can show only one MediaDocument";

        notifyListeners();
    }

    void putValue(String key, Object value) {
        values.put(key, value);
    }

    Object getValue(String key) {
        return values.get(key);
    }

    IdentifiableStateTreeDataNode getStateNode(){
        return stateNode;
    }

    /**
     * No duplicate check: a listener added twice is notified twice, and remove takes out one
     * occurrence.
     */
    void addListener(StateChangeListener listener) {
        listeners.add(listener);
    }

    void removeListener(StateChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Maps each supported state type to its singleton filler; both state enums are accepted, and
     * any other value, including null, throws RuntimeException.
     */
    private ReportPanelFiller getStateBuilder(StateTypeInterface stateType) {
        if (stateType instanceof StateType) {
            switch ((StateType) stateType) {
            case StatisticModelAssignments:
                return StatisticErrorReportFiller.INSTANCE;
            case TimeLevelUnsynchronized:
                return UnsynchronizedReportFiller.INSTANCE;
            case TimeLevelOpenMonths:
                return OpenPeriodsReportFiller.INSTANCE;
            case JournalRecalculationNecessary:
                return JournalRecalculationNecessaryState.INSTANCE;
            case JournalRecalculationFailed:
                return FailedRevalidationReportFiller.INSTANCE;
            case BusinessEventConfigurationInvalid:
                return InvalidBusinessEventConfigState.INSTANCE;
            default:
                throw new RuntimeException("Unknown state " + stateType);
            }
        } else if (stateType instanceof com.calnolio.sarah.shared.SarahKeys.Constants.StateType) {
            switch ((com.calnolio.sarah.shared.SarahKeys.Constants.StateType) stateType) {
            case ScheduledTasks:
                return ScheduledTaskReportBuilder.INSTANCE;
            default:
                throw new RuntimeException("Unknown state " + stateType);
            }
        } else {
            throw new RuntimeException("Unknown state " + stateType);
        }
    }

    /**
     * Returns null for a node without children so the panel hides the table. Otherwise each child
     * becomes one row in a single Name column with its symbol and its object ID as a string, the
     * number the panel's table link handler parses to find the child again.
     */
    private SimpleTableReport buildChildrenReport(IdentifiableStateTreeDataNode statenode) {
        if (statenode.getChildCount() == 0) {
            return null;
        }

        ColumnValueHandler valueHandler = new ColumnValueHandler();
        UIText nameText = UIText.DE("Name");
        for (int i = 0; i < statenode.getChildCount(); i++)
        {
            TreeDataNode child = statenode.getChild(i);
            ColumnValue value = new ColumnValue((byte) 1, (Data) nameText, child,
                child.getSymbol(), String.valueOf(child.getObjectID()));
            valueHandler.addColumnValues(new ColumnValue[]{
                value
            });
        }

        SimpleTableReport report = new SimpleTableReport();
        valueHandler.fill(report, true);
        return report;
    }

    void notifyListeners() {
        for (StateChangeListener listener : listeners) {
            listener.stateChanged();
        }
    }

    private void reset() {
        values.clear();
        putValue(HEADLINE_KEY, UIText.NIL);
    }

    interface StateChangeListener{
        public void stateChanged();
    }
}
