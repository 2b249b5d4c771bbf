/*
 * Builds a table of booked time over every project in the project class index, totalled per
 * employee, month and project category, and hands it to the panel under the key table. Each time
 * report assignment becomes a QueryContainer whose equality ignores time, so matching entries
 * merge by adding their time. The node has no persistent fields of its own, so copying and XML
 * writing do nothing.
 */
package com.calnolio.adam.database.model.project;

import com.calnolio.adam.database.model.develop.SimpleCategoryMember;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.timereport.TimeReportProjectAssignmentContainer;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.point.TimeOfDay;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class ProjectQueryNode extends TaskableNode implements DefaultObjectGraphMember {

    private static String[] dpSectionClassNames =
            {
                "com.calnolio.adam.client.sections.project.ProjectQueryNodeDPSection"
            };

    // This node has no persistent fields of its own
    private static int OWN_FIELD_COUNT = 0;

    public ProjectQueryNode() {
    }

    public ProjectQueryNode(LNElement el) {
        super(el);
    }

    public NodeID getNodeID() {
        return NodeIDs.PROJECT_QUERY;
    }

    @NotNull
    @Override
    public Map<String, Object> getPanelData() {
        Map panelData = super.getPanelData();
        // The report is rebuilt from the index on every call, so it reflects project data at the
        // time of the call.
        panelData.put("table", this.buildReport());
        return panelData;
    }

    @Override
    @NotNull
    public Symbol getOriginSymbol() {
        return Symbol.FILTER_16;
    }

    @Override
    protected HierarchyElement newInstance(CopyContext cc) {
        return new ProjectQueryNode();
    }

    protected AddableChildrenConfig getAddableChildrenConfig() {
        return AddableChildrenConfig.empty();
    }

    /**
     * Nothing to copy, because the report is derived and not stored.
     */
    protected void configureNode(@NotNull CopyContext cc, @NotNull Node copy) {
    }

    protected void fillXMLElement2(LNElement el) {
    }

    @SuppressWarnings("java:S2129")
    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(dpSectionClassNames);
    }

    private SimpleTableReport buildReport() {
        List<Project> projects = this.loadProjects();
        // Uses a list rather than a map, so rows appear in the order their key first occurs.
        List<QueryContainer> queryContainers = new ArrayList<QueryContainer>();
        for (Project<?> project : projects) {
            for (TimeReportProjectAssignment assignment : project.getTimeReportProjectAssignments()) {
                TimeReportProjectAssignmentContainer assignmentContainer = assignment.createContainer();
                SimpleCategoryMember category = project.getCategory();
                // The key is the user name, the month of the assignment day and the category name,
                // which is null when the project has none; the assignment's time is the starting
                // total.
                QueryContainer entry = new QueryContainer(assignment.getOwner().getTimeReport().getUserName().stringValue(),
                        LisaTimeUtil.dateToLisaDay(assignmentContainer.getDay()).toMonth(),
                        category != null ? category.getNameAsString() : null,
                        assignment.getTime());
                // contains and indexOf use QueryContainer.equals, which ignores time; for example,
                // two assignments for the same user, month and category of 3 and 5 hours give one
                // entry of 8 hours.
                if (!queryContainers.contains(entry)) {
                    queryContainers.add(entry);
                } else {
                    queryContainers.get(queryContainers.indexOf(entry)).addTime(assignment.getTime());
                }
            }
        }

        SimpleTableReport simpleTableReport = new SimpleTableReport();
        // Column order must match the order of the addValue calls below: month, category,
        // employee, days.
        simpleTableReport.addColumn((byte) 1, new Data[]{UIText.DE("Monat")}, false);
        simpleTableReport.addColumn((byte) 1, new Data[]{UIText.DE("Kategorie")}, false);
        simpleTableReport.addColumn((byte) 1, new Data[]{UIText.DE("Mitarbeiter")}, false);
        simpleTableReport.addColumn((byte) 3, new Data[]{UIText.DE("Tage")}, false);
        for (QueryContainer container : queryContainers) {
            SimpleTableReport.Row row = simpleTableReport.addRow();
            row.addValue(container.month);
            row.addValue(container.category);
            row.addValue(container.user);
            // Days are shown with two decimals; for example, 8 hours gives 1.00 and 12 hours gives
            // 1.50.
            row.addValue(new FormattedNumber(this.toDayFraction(container.time), 2, true));
        }

        simpleTableReport.addSumRow();
        return simpleTableReport;
    }

    private List<Project> loadProjects() {
        // Copies every element of the project class index into a new list.
        return IteratorUtil.buildList(SummaIndexManager.current().getProjectClassIndex().getAllElements(), new ArrayList());
    }

    // Converts a time into working days of eight hours
    private double toDayFraction(TimeOfDay time) {
        // 28,800 seconds is eight hours, so 4 hours (14,400 seconds) gives 0.5.
        return (double) TimeUtil.getTotalSeconds(time) / 28_800;
    }

    public ProjectQueryNode(LogConstructorElement element) {
        super(element);
    }

    public ProjectQueryNode(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Key for one report row plus its running total; only user, month and category count for
     * equality.
     */
    public static class QueryContainer {
        private String user;
        private Month month;
        private String category;
        private TimeOfDay time;

        QueryContainer(String user, Month month, String category, TimeOfDay time) {

            this.user = user;
            this.month = month;
            this.category = category;
            this.time = time;
        }

        void addTime(TimeOfDay timeAdded) {
            // Adds the two values as total seconds and converts back, so time holds the sum of
            // every merged assignment.
            this.time = TimeUtil.getTimeOfDayByTotalSeconds(TimeUtil.getTotalSeconds(this.time) + TimeUtil.getTotalSeconds(timeAdded));
        }

        public String getUser() {
            return user;
        }

        public Month getMonth() {
            return month;
        }

        public String getCategory() {
            return category;
        }

        public TimeOfDay getTime() {
            return time;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            QueryContainer that = (QueryContainer) o;

            // A null category equals only another null category; month and user are dereferenced,
            // so both must be non-null.
            if (category != null ? !category.equals(that.category) : that.category != null) {
                return false;
            }
            if (!month.equals(that.month)) {
                return false;
            }
            if (!user.equals(that.user)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields as equals and leaves time out, so adding time never
            // changes the hash.
            int result = user.hashCode();
            result = 31 * result + month.hashCode();
            result = 31 * result + (category != null ? category.hashCode() : 0);
            return result;
        }
    }
}
