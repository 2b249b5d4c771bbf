/*
 * Exports project-like tree nodes (project, feature, dev-feature, dev-order and ticket nodes) as
 * rows of a structure output. Each row can carry up to three optional column blocks: working
 * hours, expenses and project info. Elements come from five class indexes chained in
 * getAllIdentifiables and are checked to be one of those node kinds; each is then turned into an
 * output container plus a list of column writers. The requested blocks, read from the inherited
 * additionalColumnsForOutput set or the wildcard flag, decide both which columns
 * addSpecificColumnsForOutput registers and which writers createElementColumnWriters builds, so
 * the two must stay in step. Each writer keeps its own cursor over the node's data and writes
 * values by column name into a RowOutputHandler.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.adam.database.model.develop.DevFeatureNode;
import com.calnolio.adam.database.model.develop.DevOrderNode;
import com.calnolio.adam.database.model.develop.FeatureNode;
import com.calnolio.adam.database.model.feature.TicketNode;
import com.calnolio.adam.database.model.project.DefaultProject;
import com.calnolio.adam.database.model.project.DevProject;
import com.calnolio.adam.database.model.project.ExpenseReport;
import com.calnolio.adam.database.model.project.FeatureProject;
import com.calnolio.adam.database.model.project.Project;
import com.calnolio.adam.database.model.project.ProjectNode;
import com.calnolio.adam.database.model.project.TimeReportProjectAssignment;
import com.calnolio.adam.shared.ExpenseCategoryDataContainer;
import com.calnolio.adam.shared.ExpenseReportRowContainer;
import com.calnolio.adam.shared.timereport.TimeReportProjectAssignmentContainer;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.lisa.datawrapper.data.DataTypes;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.servlet.model.structureio.read.RowOutputHandler;
import com.calnolio.summa.servlet.web.action.LNActionException;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserContactDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.period.formats.TimeFormats;
import ln.base_data.time.point.Date;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Handles elements of the "Project" category for structure output. Every element is reported under
 * the ADAM licence module, and attributables are not supported.
 */
public class ProjectFeatureNodeElementHandler extends ElementHandler<Node> {
    /**
     * Category string for this handler; getCategory and createOutputElement use the literal
     * "Project" with the same value, so changing one without the others splits them apart.
     */
    static final String PROJECT_TYPE_NAME = "Project";
    /**
     * Block keys looked up in additionalColumnsForOutput; WORKING_HOURS_BLOCK and the
     * WORKING_HOURS column share the value "WorkingHours".
     */
    private static final String PROJECT_INFO_BLOCK = "ProjectInfo";
    private static final String EXPENSES_BLOCK = "Expenses";
    private static final String WORKING_HOURS_BLOCK = "WorkingHours";
    /**
     * Column keys. The methods below use string literals with the same values, so renaming a
     * column means editing the literal in addSpecificColumnsForOutput and in the matching writer's
     * clearColumnValues and processNextColumnBlock together.
     */
    private static final String WORKING_HOURS_DATE = "WorkingHoursDate";
    private static final String WORKING_HOURS_YEAR = "WorkingHoursYear";
    private static final String EXPENSES_DATE = "ExpensesDate";
    private static final String WORKING_HOURS_EMPLOYEE = "WorkingHoursEmployee";
    private static final String EXPENSES_EMPLOYEE = "ExpensesEmployee";
    private static final String WORKING_HOURS = "WorkingHours";
    private static final String WORKING_HOURS_FAKT = "WorkingHoursFakt";
    private static final String HOURLY_RATE = "HourlyRate";
    private static final String TRAVEL_TYPE = "TravelType";
    private static final String TRAVEL_COUNTRY = "TravelCountry";
    private static final String SELECTED_TRAVEL_RATE = "SelectedTravelRate";
    private static final String TRAVEL_RATE_24 = "TravelRate24";
    private static final String TRAVEL_RATE_CUTBACK = "TravelRateCutback";
    private static final String OFFICIAL_TRAVEL_KM = "OfficialTravelKm";
    private static final String PRIVATE_TRAVEL_KM = "PrivateTravelKm";
    private static final String TRAVEL_FAKT_KM = "TravelFaktKm";
    private static final String MEAL_ALLOWANCE = "MealAllowance";
    private static final String WORKING_HOURS_DESCRIPTION = "WorkingHoursDescription";
    private static final String EXPENSES_DESCRIPTION = "ExpensesDescription";
    private static final String TYPE_OF_EXPENSES = "TypeOfExpenses";
    private static final String WORKING_FOLDER = "WorkingFolder";
    private static final String PROJECT_CATEGORY = "ProjectCategory";
    private static final String VALUE = "Value";
    private static final String VALUE_GROSS = "ValueGross";
    private static final String VALUE_FAKT = "ValueFakt";
    private static final String TYPE_OF_PAYMENT = "TypeOfPayment";
    private static final String PROJECT_OID = "ProjectOID";
    private static final String PROJECT_JAVA_CLASS_NAME = "ProjectJavaClassName";
    private static final String STATUS = "Status";
    private static final String COMPONENT = "Component";
    private static final String TEAM = "Team";
    private static final String RELEASE = "Release";
    private static final String FEATURE = "Feature";
    private static final String SPRINT = "Sprint";
    private static final String PLANNED_HOURS = "PlannedHours";
    private static final String TRANSACTION_CURRENCY = "TransactionCurrency";
    private static final String PROJECT_LEAD_EMAIL = "ProjectLeadEMail";
    private static final String PROJECT_LEAD_FIRST_NAME = "ProjectLeadFirstName";
    private static final String PROJECT_LEAD_LAST_NAME = "ProjectLeadLastName";
    private static final String PROJECT_MEMBER = "ProjectMember";

    /**
     * headerFilter is passed unchanged to ElementHandler.
     */
    ProjectFeatureNodeElementHandler(Set<String> headerFilter) {
        super(headerFilter);
    }

    @Override
    public long getWorkspaceOID() {
        throw new UnsupportedOperationException("snh - not implemented yet: getWorkspaceOID");
    }

    @Override
    @NotNull
    public Data getWorkspaceName() {
        throw new UnsupportedOperationException("snh - not implemented yet: getWorkspaceName");
    }

    @Override
    public String getCategory() {
        return "Project";
    }

    @Override
    protected ElementHandler.ElementType getElementType() {
        throw new UnsupportedOperationException("snh - not implemented yet: getElementType");
    }

    /**
     * Accepts exactly the five node kinds listed in isProjectOrFeatureNode and returns the
     * argument cast to Node. checkForUpdateAccess is not consulted here; read rights are decided
     * separately in getReadPermission.
     */
    @Override
    protected Node checkAccessibility(Identifiable node, boolean checkForUpdateAccess) throws LNActionException {
        if(!this.isProjectOrFeatureNode(node)) {
            throw LNActionException.createInternalError(UIText.DE("Das Element \'%1\' ist kein Projektknoten oder Featureknoten!"));
        } else {
            return (Node)node;
        }
    }

    /**
     * Paired with supportsAttributables returning false, so no dimension type is offered for these
     * nodes.
     */
    @Override
    protected AttributableDimensionType getAttributableDimensionType() {
        return null;
    }

    @Override
    protected boolean supportsAttributables() {
        return false;
    }

    /**
     * Chains the class indexes in a fixed order (project nodes, feature nodes, dev-feature nodes,
     * dev-order nodes, tickets), so the iterator yields all elements of one kind before the next.
     * These are the same five kinds isProjectOrFeatureNode accepts. Adding a node kind means
     * extending this list, isProjectOrFeatureNode, projectOf and timeReportAssignments together.
     */
    @Override
    protected Iterator<? extends Identifiable> getAllIdentifiables() {
        IteratorUtil.MultipleIterator iter = new IteratorUtil.MultipleIterator();
        iter.addIterator(SummaIndexManager.current().getProjectNodeClassIndex().getAllElements());
        iter.addIterator(SummaIndexManager.current().getFeatureNodeClassIndex().getAllElements());
        iter.addIterator(SummaIndexManager.current().getDevFeatureNodeClassIndex().getAllElements());
        iter.addIterator(SummaIndexManager.current().getDevOrderNodeClassIndex().getAllElements());
        iter.addIterator(SummaIndexManager.current().getTicketClassIndex().getAllElements());
        return iter;
    }

    @Override
    protected boolean structureColumnMatchesType(@NotNull String categoryName, @NotNull String identifiableTypeName) {
        throw new UnsupportedOperationException("snh - not implemented yet: structureColumnMatchesType");
    }

    /**
     * Adds only the node itself and does not descend into its children, so each node becomes its
     * own output element.
     */
    @Override
    protected void fillDeepIdentifiableList(List<Node> list, Node node) throws LNActionException {
        list.add(node);
    }

    @Override
    protected Node doCreateElement(String typeOID, @NotNull Name elementName, String primarySymbol, String secondarySymbol, int rowFormatId, @NotNull StructureColumnHandler childElementColumnHandler, @NotNull RowContext rowContext) throws LNActionException {
        throw new UnsupportedOperationException("snh - not implemented yet: doCreateElement");
    }

    @Override
    protected void moveElement(String identifiableOID, String newParentOID, final int index, @NotNull RowContext rowContext) throws LNActionException {
        throw new UnsupportedOperationException("snh - not implemented yet: moveElement");
    }

    /**
     * Every element, whatever its node kind, is reported under LicenseModule.ADAM.
     */
    @Override
    public LicenseModule getLicenseModule(Identifiable identifiable) {
        return LicenseModule.ADAM;
    }

    @Override
    protected Permission getModifyPermission() {
        throw new UnsupportedOperationException("snh - not implemented yet: getModifyPermissionByElement");
    }

    /**
     * A user holding READ_ALL_PROJECTS gets that permission back for any node, and the node's tree
     * is not consulted. Otherwise the permission of the tree the node belongs to is returned, with
     * false passed to getPermission.
     */
    @Override
    protected Permission getReadPermission(Node identifiable) throws LNActionException {
        if(com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.READ_ALL_PROJECTS)) {
            return SarahPermissions.READ_ALL_PROJECTS;
        } else {
            // These asserts run only when assertions are enabled; without them a null node or tree
            // shows up as a NullPointerException on the next call.
            assert identifiable != null;

            Tree tree = identifiable.getTree();
            assert tree != null;

            return tree.getPermission(false);
        }
    }

    @Override
    protected void setRowFormatID(int rowFormatID) throws LNActionException {
        throw new UnsupportedOperationException("snh - not implemented yet: setRowFormatID");
    }

    @Override
    protected void setSymbol(Symbol symbol) throws LNActionException {
        throw new UnsupportedOperationException("snh - not implemented yet: setSymbol");
    }

    /**
     * Registers column names and types for each requested block. A block is on when its key is in
     * additionalColumnsForOutput or wildcard output is requested. The keys here must match those
     * used by the writer that createElementColumnWriters builds for the same block.
     */
    @Override
    protected void addSpecificColumnsForOutput(Map<String, DataType> columnsMap) {
        if(this.hasWorkingHoursColumns()) {
            // WorkingHours and WorkingHoursFakt are TIME columns; the writer fills them with
            // formatted time strings, or an empty string for a NIL time.
            columnsMap.put("WorkingHoursDate", DataTypes.DATE);
            columnsMap.put("WorkingHoursEmployee", DataTypes.VARCHAR_UNLIMITED);
            columnsMap.put("WorkingHours", DataTypes.TIME);
            columnsMap.put("WorkingHoursFakt", DataTypes.TIME);
            columnsMap.put("HourlyRate", DataTypes.INT);
            columnsMap.put("TravelType", DataTypes.INT);
            columnsMap.put("TravelCountry", DataTypes.VARCHAR_UNLIMITED);
            columnsMap.put("SelectedTravelRate", DataTypes.INT);
            columnsMap.put("TravelRate24", DataTypes.INT);
            columnsMap.put("TravelRateCutback", DataTypes.INT);
            columnsMap.put("OfficialTravelKm", DataTypes.INT);
            columnsMap.put("PrivateTravelKm", DataTypes.INT);
            // TravelFaktKm and MealAllowance are DOUBLE because the writer emits them as the
            // double value of a FormattedNumber.
            columnsMap.put("TravelFaktKm", DataTypes.DOUBLE);
            columnsMap.put("MealAllowance", DataTypes.DOUBLE);
            columnsMap.put("WorkingHoursDescription", DataTypes.VARCHAR_UNLIMITED);
        }

        // ProjectOID is LONG and written with Long.toString. PlannedHours is text because it may
        // hold a FormattedNumber string, another object's toString, "-"-free null, or nothing at
        // all, depending on node kind.
        if(this.hasProjectInfoColumns()) {
            columnsMap.put("WorkingFolder", DataTypes.VARCHAR_UNLIMITED);
            columnsMap.put("ProjectCategory", DataTypes.VARCHAR_UNLIMITED);
            columnsMap.put("Status", DataTypes.VARCHAR_UNLIMITED);
            columnsMap.put("Release", DataTypes.VARCHAR_UNLIMITED);
            columnsMap.put("ProjectOID", DataTypes.LONG);
            columnsMap.put("ProjectJavaClassName", DataTypes.VARCHAR_UNLIMITED);
            columnsMap.put("Component", DataTypes.VARCHAR_UNLIMITED);
            columnsMap.put("Team", DataTypes.VARCHAR_UNLIMITED);
            columnsMap.put("Feature", DataTypes.VARCHAR_UNLIMITED);
            columnsMap.put("Sprint", DataTypes.VARCHAR_UNLIMITED);
            columnsMap.put("PlannedHours", DataTypes.VARCHAR_UNLIMITED);
            columnsMap.put("ProjectLeadEMail", DataTypes.VARCHAR_UNLIMITED);
            columnsMap.put("ProjectLeadFirstName", DataTypes.VARCHAR_UNLIMITED);
            columnsMap.put("ProjectLeadLastName", DataTypes.VARCHAR_UNLIMITED);
        }

        // Value, ValueGross and ValueFakt are DOUBLE to hold the decimal amounts
        // ExpensesColumnWriter writes.
        if(this.hasExpenseColumns()) {
            columnsMap.put("ExpensesDate", DataTypes.DATE);
            columnsMap.put("ExpensesEmployee", DataTypes.VARCHAR_UNLIMITED);
            columnsMap.put("Value", DataTypes.DOUBLE);
            columnsMap.put("ValueGross", DataTypes.DOUBLE);
            columnsMap.put("ValueFakt", DataTypes.DOUBLE);
            columnsMap.put("TypeOfPayment", DataTypes.VARCHAR_UNLIMITED);
            columnsMap.put("ExpensesDescription", DataTypes.VARCHAR_UNLIMITED);
            columnsMap.put("TypeOfExpenses", DataTypes.VARCHAR_UNLIMITED);
        }

        // WorkingHoursYear belongs to the working-hours block and is set next to WorkingHoursDate
        // by the same writer; it is registered in a second check after the other blocks.
        if(this.hasWorkingHoursColumns()) {
            columnsMap.put("WorkingHoursYear", DataTypes.INT);
        }

        // TransactionCurrency is filled by ProjectInfoColumnWriter and ProjectMember by
        // ProjectMemberColumnWriter. ProjectMember is registered for every node kind, although
        // only project nodes get a writer for it.
        if(this.hasProjectInfoColumns()) {
            columnsMap.put("TransactionCurrency", DataTypes.VARCHAR_UNLIMITED);
            columnsMap.put("ProjectMember", DataTypes.VARCHAR_UNLIMITED);
        }

    }

    /**
     * Describes the node's place in the tree: its parent, the parent's sortable children as its
     * sibling list, its runtime class simple name as type name (for example "TicketNode"), and the
     * fixed category "Project".
     */
    @Override
    @NotNull
    protected ElementHandler.OutputElementContainer createOutputElement(@NotNull Node node) {
        Node parent = node.getParent();
        String typeName = node.getClass().getSimpleName();
        java.util.List children;
        if(parent != null) {
            children = parent.getSortableChildren();
        } else {
            children = Collections.emptyList();
        }

        return ElementHandler.OutputElementContainer.create(node, parent, children, typeName, "Project", null, null);
    }

    /**
     * Builds one writer per requested block, in the order working hours, expenses, project info,
     * then project members. Each writer has its own cursor over the node's data.
     */
    @Override
    protected List<ElementColumnWriter<?>> createElementColumnWriters(Node node) {
        List columnWriters = new ArrayList();
        // The working folder is the name of the topmost ancestor. It is computed even when no
        // project-info block is requested.
        String workingFolder = rootNodeName(node);
        if(this.hasWorkingHoursColumns()) {
            columnWriters.add(new WorkingHoursColumnWriter(node));
        }

        if(this.hasExpenseColumns()) {
            columnWriters.add(new ExpensesColumnWriter(node));
        }

        if(this.hasProjectInfoColumns()) {
            columnWriters.add(new ProjectInfoColumnWriter(node, workingFolder));
            // Member blocks are produced only for project nodes; for other kinds no writer fills
            // the ProjectMember column.
            if(node instanceof ProjectNode) {
                columnWriters.add(new ProjectMemberColumnWriter(node));
            }
        }

        return columnWriters;
    }

    /**
     * Climbs from the parent until it reaches a node without a parent, then returns that node's
     * name. For node N under A under root R, root starts at A, moves to R because A has a parent,
     * and stops because R has none, giving R's name. The node must have a parent, since the walk
     * begins by dereferencing node.getParent().
     */
    private static String rootNodeName(final Node node) {
        Node root;
        for(root = node.getParent(); root.getParent() != null; root = root.getParent()) {
            ;
        }

        return root.getNameAsString();
    }

    /**
     * Maps null to "-" for the ticket columns Release, Team and Sprint, so those show a dash when
     * the value is absent.
     */
    private static String orDash(String value) {
        return value != null?value:"-";
    }

    /**
     * True for the five supported node kinds; the nested conditionals amount to an or over the
     * instanceof checks, and null yields false.
     */
    private boolean isProjectOrFeatureNode(Identifiable identifiable) {
        return identifiable instanceof ProjectNode?true:(identifiable instanceof FeatureNode?true:(identifiable instanceof DevFeatureNode?true:(identifiable instanceof DevOrderNode?true:identifiable instanceof TicketNode)));
    }

    /**
     * Each block check is true when its key was requested or wildcard output is on. The result is
     * recomputed on every call, so column registration and writer creation agree only while the
     * request stays the same between them.
     */
    private boolean hasWorkingHoursColumns() {
        return this.additionalColumnsForOutput.contains("WorkingHours") || this.hasWildcardOutputColumns();
    }

    private boolean hasProjectInfoColumns() {
        return this.additionalColumnsForOutput.contains("ProjectInfo") || this.hasWildcardOutputColumns();
    }

    private boolean hasExpenseColumns() {
        return this.additionalColumnsForOutput.contains("Expenses") || this.hasWildcardOutputColumns();
    }

    /**
     * Picks the one project a node reports against. A dev-feature node uses its product design
     * project, and a dev-order node goes through its feature to that feature's software
     * development project. Any other node kind throws IllegalStateException; nodes admitted by
     * checkAccessibility do not reach that branch.
     */
    @NotNull
    private static Project projectOf(@NotNull Node node) {
        if(node instanceof ProjectNode) {
            return ((ProjectNode)node).getProject();
        } else if(node instanceof FeatureNode) {
            return ((FeatureNode)node).getProject();
        } else if(node instanceof DevFeatureNode) {
            return ((DevFeatureNode)node).getProductDesignProject();
        } else if(node instanceof DevOrderNode) {
            return ((DevOrderNode)node).getFeature().getSoftwareDevelopmentProject();
        } else if(node instanceof TicketNode) {
            return ((TicketNode)node).getProject();
        } else {
            throw new IllegalStateException("Unhandled node type: " + node.getClass() + "!");
        }
    }

    /**
     * Yields one column block per time report assignment of the node's project or projects.
     */
    private static class WorkingHoursColumnWriter extends ElementColumnWriter<Node> {
        /**
         * Obtained once in the constructor, so the assignment collection is fetched when the
         * writer is built, not when rows are written.
         */
        private final Iterator<TimeReportProjectAssignment> assignments;

        private WorkingHoursColumnWriter(Node node) {
            super(node);
            this.assignments = timeReportAssignments(node).iterator();
        }

        /**
         * Project, feature and ticket nodes use their single project. Dev-feature and dev-order
         * nodes concatenate the assignments of four projects in the order product design, software
         * development, quality assurance, documentation. This differs from projectOf, which picks
         * one of those projects, so for dev nodes the working-hours rows cover more projects than
         * the expense and info columns.
         */
        private static Collection<TimeReportProjectAssignment> timeReportAssignments(Node node) {
            if(node instanceof ProjectNode) {
                return ((ProjectNode)node).getProject().getTimeReportProjectAssignments();
            } else if(node instanceof FeatureNode) {
                return ((FeatureNode)node).getProject().getTimeReportProjectAssignments();
            } else if(node instanceof DevFeatureNode) {
                DevFeatureNode devFeatureNode = (DevFeatureNode)node;
                java.util.List timeReportProjectAssignments = new ArrayList();
                timeReportProjectAssignments.addAll(devFeatureNode.getProductDesignProject().getTimeReportProjectAssignments());
                timeReportProjectAssignments.addAll(devFeatureNode.getSoftwareDevelopmentProject().getTimeReportProjectAssignments());
                timeReportProjectAssignments.addAll(devFeatureNode.getQualityAssuranceProject().getTimeReportProjectAssignments());
                timeReportProjectAssignments.addAll(devFeatureNode.getDocumentationProject().getTimeReportProjectAssignments());
                return timeReportProjectAssignments;
            } else if(node instanceof DevOrderNode) {
                DevOrderNode devOrderNode = (DevOrderNode)node;
                java.util.List timeReportProjectAssignments = new ArrayList();
                timeReportProjectAssignments.addAll(devOrderNode.getProductDesignProject().getTimeReportProjectAssignments());
                timeReportProjectAssignments.addAll(devOrderNode.getSoftwareDevelopmentProject().getTimeReportProjectAssignments());
                timeReportProjectAssignments.addAll(devOrderNode.getQualityAssuranceProject().getTimeReportProjectAssignments());
                timeReportProjectAssignments.addAll(devOrderNode.getDocumentationProject().getTimeReportProjectAssignments());
                return timeReportProjectAssignments;
            } else if(node instanceof TicketNode) {
                return ((TicketNode)node).getProject().getTimeReportProjectAssignments();
            } else {
                throw new IllegalStateException("Unhandled node type: " + node.getClass() + "!");
            }
        }

        /**
         * Reports more blocks while assignments remain; processNextColumnBlock repeats this check
         * before advancing.
         */
        @Override
        protected boolean hasNextColumnBlock() {
            return this.assignments.hasNext();
        }

        /**
         * Clears every working-hours key, including WorkingHoursYear, which processNextColumnBlock
         * also sets.
         */
        @Override
        protected void clearColumnValues(RowOutputHandler handler) {
            handler.clearValue("WorkingHoursDate");
            handler.clearValue("WorkingHoursYear");
            handler.clearValue("WorkingHoursEmployee");
            handler.clearValue("WorkingHours");
            handler.clearValue("WorkingHoursFakt");
            handler.clearValue("HourlyRate");
            handler.clearValue("TravelType");
            handler.clearValue("TravelCountry");
            handler.clearValue("SelectedTravelRate");
            handler.clearValue("TravelRate24");
            handler.clearValue("TravelRateCutback");
            handler.clearValue("OfficialTravelKm");
            handler.clearValue("PrivateTravelKm");
            handler.clearValue("TravelFaktKm");
            handler.clearValue("MealAllowance");
            handler.clearValue("WorkingHoursDescription");
        }

        /**
         * Writes one assignment. Day, times, hourly rate, kilometres, allowances and text come
         * from a freshly created container, while employee and travel fields come from the
         * assignment itself. Calling past the end throws NoSuchElementException instead of
         * returning quietly.
         */
        @Override
        protected void processNextColumnBlock(RowOutputHandler handler) throws RowOutputHandler.OutputRowFilteredException {
            if(!this.hasNextColumnBlock()) {
                throw new NoSuchElementException("snh: iterator has no elements.");
            } else {
                TimeReportProjectAssignment assignment = this.assignments.next();
                TimeReportProjectAssignmentContainer timeReport = assignment.createContainer();
                Date day = timeReport.getDay();
                // The day is converted to java.sql.Date, whose toString gives the year-month-day
                // form; the year is also written separately as a number string.
                handler.setValue("WorkingHoursDate", TimeUtil.createSQLDate(day).toString());
                handler.setValue("WorkingHoursYear", String.valueOf(day.getYear()));
                // The employee is the user name of the time report that owns the assignment.
                handler.setValue("WorkingHoursEmployee", assignment.getOwner().getTimeReport().getUserName().stringValue());
                // A NIL working or billable time becomes an empty string rather than a formatted
                // value.
                handler.setValue("WorkingHours", timeReport.getTimeOfDay().isNIL()?"":TimeFormats.HH_MM_SS_and_mmm_or_nano.format(timeReport.getTimeOfDay()).stringValue());
                handler.setValue("WorkingHoursFakt", timeReport.getBillableTime().isNIL()?"":TimeFormats.HH_MM_SS_and_mmm_or_nano.format(timeReport.getBillableTime()).stringValue());
                handler.setValue("HourlyRate", String.valueOf(timeReport.getHourlyRate()));
                handler.setValue("TravelType", String.valueOf(assignment.getTravelType()));
                handler.setValue("TravelCountry", assignment.getTravelCountryName());
                handler.setValue("SelectedTravelRate", String.valueOf(assignment.getSelectedTravelRate()));
                handler.setValue("TravelRate24", String.valueOf(assignment.getTravelRate24()));
                handler.setValue("TravelRateCutback", String.valueOf(assignment.getTravelRateCutback()));
                handler.setValue("OfficialTravelKm", String.valueOf(timeReport.getKmWithCompanyCar()));
                handler.setValue("PrivateTravelKm", String.valueOf(timeReport.getKmWithPrivateCar()));
                // The allowances are written as the double value of a FormattedNumber, matching
                // the DOUBLE type registered for these columns.
                handler.setValue("TravelFaktKm", String.valueOf((new FormattedNumber(timeReport.getBillableKmAllowance(), 2, false)).doubleValue()));
                handler.setValue("MealAllowance", String.valueOf((new FormattedNumber(timeReport.getBillableMealAllowance(), 2, false)).doubleValue()));
                handler.setValue("WorkingHoursDescription", String.valueOf(timeReport.getText()));
            }
        }
    }

    /**
     * Yields one block per user assigned to the node's project, each filling only ProjectMember
     * with the user's name. A project with no assigned users yields no blocks.
     */
    private static class ProjectMemberColumnWriter extends ElementColumnWriter<Node> {
        private final Iterator<User> members;

        private ProjectMemberColumnWriter(Node node) {
            super(node);
            this.members = projectOf(node).getAssignedUsers().iterator();
        }

        @Override
        protected boolean hasNextColumnBlock() {
            return this.members.hasNext();
        }

        @Override
        protected void clearColumnValues(RowOutputHandler handler) {
            handler.clearValue("ProjectMember");
        }

        @Override
        protected void processNextColumnBlock(RowOutputHandler handler) throws RowOutputHandler.OutputRowFilteredException {
            // There is no hasNext check here, so the caller must consult hasNextColumnBlock first;
            // past the end, Iterator.next throws NoSuchElementException.
            handler.setValue("ProjectMember", this.members.next().getName().stringValue());
        }
    }

    /**
     * Yields exactly one block per node: pending starts true and the first processNextColumnBlock
     * turns it off.
     */
    private static class ProjectInfoColumnWriter extends ElementColumnWriter<Node> {
        private final String workingFolder;
        /**
         * True until the single info block has been written.
         */
        private boolean pending = true;

        private ProjectInfoColumnWriter(Node node, String workingFolder) {
            super(node);
            this.workingFolder = workingFolder;
        }

        @Override
        protected boolean hasNextColumnBlock() {
            return this.pending;
        }

        /**
         * Clears every info key. processNextColumnBlock sets only the keys that apply to the
         * project type, so the rest keep their cleared state.
         */
        @Override
        protected void clearColumnValues(RowOutputHandler handler) {
            handler.clearValue("WorkingFolder");
            handler.clearValue("ProjectCategory");
            handler.clearValue("Status");
            handler.clearValue("Release");
            handler.clearValue("Component");
            handler.clearValue("Team");
            handler.clearValue("Feature");
            handler.clearValue("Sprint");
            handler.clearValue("PlannedHours");
            handler.clearValue("ProjectOID");
            handler.clearValue("ProjectJavaClassName");
            handler.clearValue("TransactionCurrency");
            handler.clearValue("ProjectLeadEMail");
            handler.clearValue("ProjectLeadFirstName");
            handler.clearValue("ProjectLeadLastName");
        }

        /**
         * Fills fields by project type, testing DefaultProject, FeatureProject and DevProject in
         * that order, and falls back to the ticket branch only when the project is none of those.
         * Category, OID and project class name are written for every type.
         */
        @Override
        protected void processNextColumnBlock(RowOutputHandler handler) throws RowOutputHandler.OutputRowFilteredException {
            this.pending = false;
            handler.setValue("WorkingFolder", this.workingFolder);
            Node node = this.getElement();
            Project project = projectOf(node);
            // A project without a category gets an empty string.
            handler.setValue("ProjectCategory", project.getCategory() == null?"":project.getCategory().getNameAsString());
            handler.setValue("ProjectOID", Long.toString(project.getObjectID()));
            handler.setValue("ProjectJavaClassName", project.getClass().getSimpleName());
            if(project instanceof DefaultProject) {
                DefaultProject defaultProject = (DefaultProject)project;
                // Status is "beendet" when the project is closed and "offen" otherwise; Release is
                // blank for these projects.
                handler.setValue("Status", defaultProject.isClosed()?"beendet":"offen");
                handler.setValue("Release", "");
                handler.setValue("TransactionCurrency", defaultProject.getTransactionCurrency().getName().stringValue());
                UserContactDetails contactDetails = defaultProject.getProjectLeadContactDetails();
                // Lead contact columns are set only when contact details exist; otherwise they
                // stay cleared.
                if(contactDetails != null) {
                    handler.setValue("ProjectLeadEMail", contactDetails.getEMail());
                    handler.setValue("ProjectLeadFirstName", contactDetails.getFirstName());
                    handler.setValue("ProjectLeadLastName", contactDetails.getLastName());
                }
            } else if(project instanceof FeatureProject) {
                // Status and Release come from the feature node that owns the project and are
                // blank when missing; Component and Team come from its assignment and team names.
                FeatureNode featureNode = ((FeatureProject)project).getFeatureNode();
                handler.setValue("Status", featureNode.getState() == null?"":featureNode.getState().getNameAsString());
                handler.setValue("Release", featureNode.getRelease() == null?"":featureNode.getRelease().getNameAsString());
                handler.setValue("Component", featureNode.getAssignmentName());
                handler.setValue("Team", featureNode.getSDTeamName());
            } else if(project instanceof DevProject) {
                DevProject devProject = (DevProject)project;
                // The status is the display string of the dev project's state. Release, component
                // and team come from a dev feature: the node itself, or for a dev-order node the
                // feature it belongs to.
                handler.setValue("Status", DisplayDataFormatContextManager.toDisplayString(devProject.getState()));
                if(node instanceof DevFeatureNode) {
                    DevFeatureNode devFeatureNode = (DevFeatureNode)node;
                    handler.setValue("Release", devFeatureNode.getReleaseString());
                    handler.setValue("Component", devFeatureNode.getAssignmentName());
                    handler.setValue("Team", devFeatureNode.getSDTeamName());
                } else if(node instanceof DevOrderNode) {
                    DevOrderNode devOrderNode = (DevOrderNode)node;
                    DevFeatureNode devFeatureNode = devOrderNode.getFeature();
                    handler.setValue("Release", devFeatureNode.getReleaseString());
                    handler.setValue("Component", devFeatureNode.getAssignmentName());
                    handler.setValue("Team", devFeatureNode.getSDTeamName());
                    // Only dev-order nodes add Feature, Sprint and PlannedHours. A missing sprint
                    // shows "-", and a missing total plan time passes null.
                    handler.setValue("Feature", devFeatureNode.getNameAsString());
                    handler.setValue("Sprint", devOrderNode.getSprint() == null?"-":devOrderNode.getSprint().getNameAsString());
                    handler.setValue("PlannedHours", devOrderNode.getTotalPlanTime() == null?null:devOrderNode.getTotalPlanTime().toString());
                }
            } else if(node instanceof TicketNode) {
                TicketNode ticketNode = (TicketNode)node;
                // Ticket status is the project state translated with the current data format
                // context. Release, Team and Sprint show "-" when absent, and PlannedHours is the
                // project's plan time rendered through FormattedNumber with arguments 2 and true.
                handler.setValue("Status", ticketNode.getProject().getProjectState().translate(BaseLocaleManager.getDataFormatContext()).stringValue());
                handler.setValue("Release", ProjectFeatureNodeElementHandler.orDash(ticketNode.getFeatureNode().getReleaseName()));
                handler.setValue("Team", ProjectFeatureNodeElementHandler.orDash(ticketNode.getSDTeam()));
                handler.setValue("Feature", ticketNode.getFeatureNode().getNameAsString());
                handler.setValue("Sprint", ProjectFeatureNodeElementHandler.orDash(ticketNode.getSprint()));
                handler.setValue("PlannedHours", (new FormattedNumber(ticketNode.getProject().getPlanTime(), 2, true)).toString());
            }

        }
    }

    /**
     * Yields one block per expense row booked on the node's project across all expense reports.
     */
    private static class ExpensesColumnWriter extends ElementColumnWriter<Node> {
        private final Iterator<ExpenseReportRowContainer> rows;

        private ExpensesColumnWriter(Node node) {
            super(node);
            this.rows = expenseRowsFor(projectOf(node));
        }

        /**
         * Scans every expense report in the index and asks each for its rows for this project and
         * that report's own user, chaining the row iterators in index order. The work grows with
         * the total number of expense reports, not with the project's rows, and every row
         * collection is fetched when the writer is built.
         */
        private static Iterator<ExpenseReportRowContainer> expenseRowsFor(final Project project) {
            IteratorUtil.MultipleIterator iterator = new IteratorUtil.MultipleIterator();
            Iterator expenseReports = SummaIndexManager.current().getExpenseReportClassIndex().getAllElements();

            while(expenseReports.hasNext()) {
                ExpenseReport expenseReport = (ExpenseReport)expenseReports.next();
                Collection rows = expenseReport.getExpenseReportRowContainers(project, expenseReport.getUserName().stringValue());
                iterator.addIterator(rows.iterator());
            }

            return iterator;
        }

        @Override
        protected boolean hasNextColumnBlock() {
            return this.rows.hasNext();
        }

        @Override
        protected void clearColumnValues(RowOutputHandler handler) {
            handler.clearValue("ExpensesDate");
            handler.clearValue("ExpensesEmployee");
            handler.clearValue("Value");
            handler.clearValue("ValueGross");
            handler.clearValue("ValueFakt");
            handler.clearValue("TypeOfPayment");
            handler.clearValue("ExpensesDescription");
            handler.clearValue("TypeOfExpenses");
        }

        /**
         * Writes one expense row; calling past the end throws NoSuchElementException.
         */
        @Override
        protected void processNextColumnBlock(RowOutputHandler handler) throws RowOutputHandler.OutputRowFilteredException {
            if(!this.hasNextColumnBlock()) {
                throw new NoSuchElementException("snh: iterator has no elements.");
            } else {
                ExpenseReportRowContainer row = this.rows.next();
                // The date is built from the first day of the row's month and the row's day in
                // that month, then rendered through toSQLDate.
                handler.setValue("ExpensesDate", row.getMonth().getFirstDay().createPeriod(row.getDayInMonth()).toSQLDate().toString());
                handler.setValue("ExpensesEmployee", row.getUserName());
                // Value is the net amount from amountFor and ValueGross the stored amount; both go
                // through FormattedNumber to a double.
                handler.setValue("Value", String.valueOf((new FormattedNumber(amountFor(row, false), 2, false)).doubleValue()));
                handler.setValue("ValueGross", String.valueOf((new FormattedNumber(amountFor(row, true), 2, false)).doubleValue()));
                handler.setValue("ValueFakt", String.valueOf((new FormattedNumber(row.getFaktValue(), 2, false)).doubleValue()));
                handler.setValue("TypeOfPayment", row.getTypeOfPayment().toString());
                handler.setValue("ExpensesDescription", DisplayDataFormatContextManager.toDisplayString(row.getName()));
                // A row without a category gets an empty TypeOfExpenses.
                handler.setValue("TypeOfExpenses", row.getExpenseCategory() == null?"":row.getExpenseCategory().getName());
            }
        }

        // The net amount takes the category's percentage out of the stored gross value.
        private static long amountFor(ExpenseReportRowContainer row, boolean grossAmount) {
            // The category is read once and used both to fetch the stored value and, when present,
            // to net it.
            ExpenseCategoryDataContainer expenseCategory = row.getExpenseCategory();
            long value = row.getValue(expenseCategory);
            // When gross is requested or there is no category, the stored value is returned
            // unchanged. Example: stored 11900 with percentage 19 gives round(100 × 11900 / 119) =
            // 10000.
            return grossAmount || expenseCategory == null?value:Math.round(100.0D * (double)value / (100.0D + (double)expenseCategory.getPercentage()));
        }
    }
}
