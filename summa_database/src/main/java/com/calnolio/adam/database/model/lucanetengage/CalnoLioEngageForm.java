/*
 * Stores one talk form for an employee, their team leader and an optional department head as a
 * tree node whose 17 own fields live in the transaction's change manager. Those fields are reached
 * through readField and writeField by their index plus 11. A form may be chained to a signed
 * predecessor for the same employee; it can then start blocked, and its feedback, measures and
 * expectations are copied from the predecessor either at construction or later in unblock.
 * getPanelData and setPanelData move the form to and from the editing panel, hiding content from
 * users without a role or permission. XML export and import mirror each other attribute by
 * attribute, while the index hooks keep the class index and its notifications in step.
 */
package com.calnolio.adam.database.model.lucanetengage;

import com.calnolio.adam.database.model.employee.generators.GenericEditEvent;
import com.calnolio.adam.database.model.employee.generators.GenericInsertEvent;
import com.calnolio.adam.database.model.employee.generators.GenericRemoveEvent;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.lucanetengage.DevelopmentMeasure;
import com.calnolio.adam.shared.lucanetengage.ExpectationContainer;
import com.calnolio.adam.shared.lucanetengage.CalnoLioEngageRole;
import com.calnolio.adam.shared.lucanetengage.CalnoLioEngageTalkType;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableSetter;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserModel;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.misc.SessionUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.UTC;
import ln.base_encode.DecodingException;
import ln.base_util.Util;
import ln.imdb.DatabaseAccess;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CalnoLioEngageForm extends TaskableNode implements KillingVetoer, DefaultObjectGraphMember {

    /**
     * Client section class names handed out by getDPSectionJavaClassNames, which wraps this array
     * on each call.
     */
    private static String[] dpSectionClassNames = new String[]{"com.calnolio.adam.client.sections.lucanetengage.CalnoLioEngageFormDPSection"};
    /**
     * Class-level notification key shared by the insert, edit and remove events scheduled in
     * addToIndex, scheduleModelEditEvent and removeFromIndex, so listeners on this class hear
     * about every form.
     */
    public static NotificationKey CALNOLIO_ENGAGE_FORM_CLASS_KEY = new ClassNotificationKey(CalnoLioEngageForm.class.getName());

    /**
     * Backing slots for the own persistent fields; their order must match the FIELD_ constants and
     * the switch cases in the _ln_ accessors, so adding a field means updating all of them
     * together.
     */
    private CalnoLioEngageTalkType talkType;
    private User employee;
    private boolean isHREmployee;
    private User teamLeader;
    /**
     * Stays null when the form has no department head; getPanelData, fillXMLElement2 and the XML
     * constructor each treat null as absent.
     */
    @Nullable
    private User deptHead;
    private PersistentMediaDocument feedbackEmployee;
    private PersistentMediaDocument feedbackTeamLeader;
    private PersistentList<Expectation> expectations;
    private PersistentList<PersistentDevelopmentMeasure> developmentMeasures;
    private PersistentList<User> participants;
    private Date date;
    private boolean employeeSigned;
    private UTC employeeTimestamp;
    private boolean teamLeaderSigned;
    private UTC teamLeaderTimestamp;
    private boolean isBlocked;
    /**
     * Signed predecessor for the same employee, or null; it drives the blocking decision and is
     * the source for copyFromPreviousForm.
     */
    private CalnoLioEngageForm previousForm;

    // Indices of the own persistent fields, relative to the fields of the superclass
    private static int FIELD_TALK_TYPE = 0;
    private static int FIELD_EMPLOYEE = 1;
    private static int FIELD_IS_HR_EMPLOYEE = 2;
    private static int FIELD_TEAM_LEADER = 3;
    private static int FIELD_DEPT_HEAD = 4;
    private static int FIELD_FEEDBACK_EMPLOYEE = 5;
    private static int FIELD_FEEDBACK_TEAM_LEADER = 6;
    private static int FIELD_EXPECTATIONS = 7;
    private static int FIELD_DEVELOPMENT_MEASURES = 8;
    private static int FIELD_PARTICIPANTS = 9;
    private static int FIELD_DATE = 10;
    private static int FIELD_EMPLOYEE_SIGNED = 11;
    private static int FIELD_EMPLOYEE_TIMESTAMP = 12;
    private static int FIELD_TEAM_LEADER_SIGNED = 13;
    private static int FIELD_TEAM_LEADER_TIMESTAMP = 14;
    private static int FIELD_IS_BLOCKED = 15;
    private static int FIELD_PREVIOUS_FORM = 16;
    /**
     * Together with the 11 superclass fields this gives the 28 returned by _ln_getFieldCount; for
     * example FIELD_DATE 10 becomes absolute index 21, which _ln_getFieldValue maps back through
     * case 10.
     */
    private static int OWN_FIELD_COUNT = 17;

    /**
     * Creates a new form, starting with the employee and team leader as the first two
     * participants. With a predecessor, it checks that the predecessor has the same employee and
     * is fully signed, then decides whether the new form is blocked. Without a predecessor, it
     * seeds three empty expectations. Any failed check throws IllegalUserActionException before
     * the constructor returns.
     */
    public CalnoLioEngageForm(@NotNull Name name, @NotNull CalnoLioEngageTalkType talkType, @NotNull User employee, @NotNull User teamLeader, @Nullable User deptHead, boolean isHREmployee, @Nullable CalnoLioEngageForm previousForm) {
        final Transaction txn = Transaction.current();

        // The three lists are created before any field write so that the participant and
        // expectation adds below have a list to go into.
        expectations = new PersistentArrayList<>();
        developmentMeasures = new PersistentArrayList<>();
        participants = new PersistentArrayList<>();

        this.talkType = talkType;
        this.employee = employee;

        writeField(teamLeader, FIELD_TEAM_LEADER, txn);
        writeField(deptHead, FIELD_DEPT_HEAD, txn);
        this.isHREmployee = isHREmployee;
        setNameWithoutFiring((NameData) name);
        // Date and both signature timestamps start as NIL rather than null, so that getPanelData
        // and fillXMLElement2 can read and encode them without null checks.
        writeField(Date.NIL, FIELD_DATE, txn);
        writeField(UTC.NIL, FIELD_EMPLOYEE_TIMESTAMP, txn);
        writeField(UTC.NIL, FIELD_TEAM_LEADER_TIMESTAMP, txn);
        participants.add(employee);
        participants.add(teamLeader);

        if(previousForm != null) {

            // The predecessor is recorded before the two checks below; copyFromPreviousForm reads
            // it back through this field.
            writeField(previousForm, FIELD_PREVIOUS_FORM, txn);

            if(!previousForm.employee.equals(employee))
                throw new IllegalUserActionException(UIText.DE("Der Mitarbeiter und der Mitarbeiter des Vorg\u00e4ngerformulars m\u00fcssen \u00fcbereinstimmen!"));

            if(!previousForm.isSigned())
                throw new IllegalUserActionException(UIText.DE("Das Vorg\u00e4ngerformular muss unterschrieben sein!"));

            // The blocking decision goes like this. The same team leader as on the predecessor
            // means not blocked. Otherwise, for an HR employee the form is blocked unless the
            // current user exists and is a master editor with all permissions. For anyone else it
            // is blocked unless the security manager grants the human-resource form permission.
            if(Util.equals((User) previousForm.readField(FIELD_TEAM_LEADER, txn), teamLeader)) {
                writeField(false, FIELD_IS_BLOCKED, txn);
            }
            else if(isHREmployee) {
                User currentUser = UserModel.currentUser();
                writeField(currentUser == null || !currentUser.isMasterAndEditorWithAllPermissions(), FIELD_IS_BLOCKED, txn);
            }
            else {
                writeField(!SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION), FIELD_IS_BLOCKED, txn);
            }

            // Only an unblocked form copies the predecessor's content now; a blocked one stays
            // empty until unblock performs the same copy.
            if (!(Boolean) readField(FIELD_IS_BLOCKED, txn))
                copyFromPreviousForm();
        }
        else {
            // A single all-NIL container serves as the template for the three starting
            // expectations of a form that has no predecessor.
            ExpectationContainer emptyContainer = new ExpectationContainer(TextBlock.NIL, TextBlock.NIL, TextBlock.NIL, Date.NIL, Text.NIL);

            for(int i = 0; i < 3; ++i) {
                expectations.add(new Expectation(emptyContainer));
            }
        }
    }

    /**
     * Restores a form from an XML element written by fillXMLElement2, reading the same attribute
     * and child names. Missing boolean attributes default to false. The department head uses the
     * or-null lookup because its attribute is written only when one is set.
     */
    public CalnoLioEngageForm(LNElement element) {
        super(element);
        final Transaction txn = Transaction.current();
        expectations = new PersistentArrayList<>();
        developmentMeasures = new PersistentArrayList<>();
        participants = new PersistentArrayList<>();
        // valueOf requires the stored talkType string to match an enum constant name exactly, as
        // written by talkType.name() on export.
        this.talkType = CalnoLioEngageTalkType.valueOf(XMLUtil.getString(element, "talkType"));
        writeField((User) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "teamLeaderOID"), FIELD_TEAM_LEADER, txn);
        this.employee = XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "employeeOID");
        writeField((User) XMLRestoreContext.getIdentifiableOrNullThrowRuntimeException(element, "deptHeadOID"), FIELD_DEPT_HEAD, txn);
        this.isHREmployee = XMLUtil.getBoolean(element, "isHREmployee", false);
        writeField(PersistentMediaDocument.fromXMLElement(element, "feedbackEmployee", null, getObjectID()), FIELD_FEEDBACK_EMPLOYEE, txn);
        writeField(PersistentMediaDocument.fromXMLElement(element, "feedbackTeamLeader", null, getObjectID()), FIELD_FEEDBACK_TEAM_LEADER, txn);

        // The predecessor reference is not resolved here. It is registered with the global import
        // finalizer, whose setter writes it into FIELD_PREVIOUS_FORM of this form when the
        // finalizer runs.
        if (XMLUtil.containsAttribute(element, "previousFormOID")) {
            XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new XMLImportIdentifiableSetter<CalnoLioEngageForm, CalnoLioEngageForm>(this, element, "previousFormOID") {
                @Override
                protected void set(CalnoLioEngageForm t, CalnoLioEngageForm identifiable) {
                    Transaction txn = Transaction.current();
                    t.writeField(identifiable, FIELD_PREVIOUS_FORM, txn);
                }
            });
        }

        // Child elements are appended in document order, so the restored measures, expectations
        // and participants keep the order in which fillXMLElement2 wrote them.
        for (LNElement developmentMeasureElem : (List<LNElement>) element.getChildren("DevelopmentMeasure")){
            developmentMeasures.add(new PersistentDevelopmentMeasure(developmentMeasureElem));
        }
        for (LNElement expectationsElem : (List<LNElement>) element.getChildren("Expectation")){
            expectations.add(new Expectation(expectationsElem));
        }
        // Date and timestamps are decoded from the encode() strings written on export; a malformed
        // value is rethrown as IllegalStateException, aborting the restore.
        try {
            writeField((Date) Date.TYPE.decode(XMLUtil.getString(element, "date")), FIELD_DATE, txn);
            writeField((UTC) UTC.TYPE.decode(XMLUtil.getString(element, "employeeTimestamp")), FIELD_EMPLOYEE_TIMESTAMP, txn);
            writeField((UTC) UTC.TYPE.decode(XMLUtil.getString(element, "teamLeaderTimestamp")), FIELD_TEAM_LEADER_TIMESTAMP, txn);

        } catch (DecodingException e) {
            throw new IllegalStateException(e);
        }
        writeField(XMLUtil.getBoolean(element, "employeeSigned", false), FIELD_EMPLOYEE_SIGNED, txn);
        writeField(XMLUtil.getBoolean(element, "teamLeaderSigned", false), FIELD_TEAM_LEADER_SIGNED, txn);
        for (LNElement participantElem : (List<LNElement>) element.getChildren("Participant")){
            this.participants.add(XMLRestoreContext.getIdentifiableThrowRuntimeException(participantElem, "participantOID"));
        }
        writeField(XMLUtil.getBoolean(element, "isFormBlocked", false), FIELD_IS_BLOCKED, txn);
    }

    /**
     * Constructor used by the persistence layer to rebuild the object from its log; the field
     * values arrive through _ln_setFieldValue.
     */
    public CalnoLioEngageForm(LogConstructorElement element) {
        super(element);
    }

    /**
     * Constructor used when rebuilding the instance from a snapshot; the fields are filled through
     * _ln_setFieldValue as well.
     */
    public CalnoLioEngageForm(InstanceConstructorElement element) {
        super(element);
    }

    @Override
    public NodeID getNodeID() {
        return NodeIDs.CALNOLIO_ENGAGE_NODE;
    }

    /**
     * Adds a class-level edit event on top of the superclass behaviour, except for forms created
     * in the current transaction and forms whose deletion is in progress; those get no edit event
     * from here.
     */
    @Override
    public void scheduleModelEditEvent() {
        super.scheduleModelEditEvent();
        if (DatabaseAccess.current().isNewCreated(this)) {
            return;
        }
        if (isKillingInProgress()) {
            return;
        }

        // The event carries the class notification key and the form class index, the same pair
        // used by the insert and remove events.
        NotificationHandler.current().schedule(new GenericEditEvent(CALNOLIO_ENGAGE_FORM_CLASS_KEY, SummaIndexManager.current().getCalnoLioEngageFormClassIndex(), this));
    }

    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        final Transaction txn = Transaction.current();
        Map<String, Object> result = super.getPanelData();
        result.put("key_type", NodeMetaInfo.getNodeMetaInfo(NodeIDs.CALNOLIO_ENGAGE_NODE).getTypeName());
        result.put("oid", this.getObjectID());
        result.put("lnEngageTalkType", this.talkType);
        result.put("lnEngageEmployee", this.employee.createIdentifiableView());
        result.put("lnEngageTeamLeader", ((User) readField(FIELD_TEAM_LEADER, txn)).createIdentifiableView());
        // The department head is optional, so a null field is passed through as null instead of a
        // view.
        result.put("lnEngageDeptHead", readField(FIELD_DEPT_HEAD, txn) == null ? null : ((User) readField(FIELD_DEPT_HEAD, txn)).createIdentifiableView());
        result.put("lnEngageIsHREmployee", this.isHREmployee);
        result.put("lnEngageIsFinished", this.isSigned());
        final CalnoLioEngageRole role = getRole();
        result.put("lnEngageRole", role);
        result.put("lnEngageisFormBlocked", (Boolean) readField(FIELD_IS_BLOCKED, txn));
        result.put("lnEngageisUnblockingAllowed", isUnblockingAllowed());
        result.put("lnEngagePreviousForm", readField(FIELD_PREVIOUS_FORM, txn) == null ? null : ((CalnoLioEngageForm) readField(FIELD_PREVIOUS_FORM, txn)).createIdentifiableView());
        // Without a predecessor the previous team lead is reported as Name.NIL; otherwise it is
        // the name of the predecessor's team leader.
        result.put("lnEngagePreviousTeamLead", readField(FIELD_PREVIOUS_FORM, txn) == null ? Name.NIL : ((User) ((CalnoLioEngageForm) readField(FIELD_PREVIOUS_FORM, txn)).readField(FIELD_TEAM_LEADER, txn)).getName());

        // Example: a department head opening a blocked form gets role DEPT_HEAD, but the blocked
        // flag fails the second test, so unless they hold the permission they see only the empty
        // branch.
        if(SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION) || (role != CalnoLioEngageRole.NONE && !(Boolean) readField(FIELD_IS_BLOCKED, txn))) {
            result.put("lnEngageFeedbackEmployee", PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) readField(FIELD_FEEDBACK_EMPLOYEE, txn)));
            result.put("lnEngageFeedbackTeamLeader", PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) readField(FIELD_FEEDBACK_TEAM_LEADER, txn)));
            result.put("lnEngageDevelopmentMeasures", developmentMeasures.stream().map(PersistentDevelopmentMeasure::toDevelopmentMeasure).collect(Collectors.toCollection(ArrayList::new)));
            result.put("lnEngageExpectations", expectations.stream().map(Expectation::createContainer).collect(Collectors.toCollection(ArrayList::new)));
            result.put("lnEngageParticipants", SarahServerUtil.convertToIdentifiableViewArrayList(participants));
            result.put("lnEngageTalkDate", (Date) readField(FIELD_DATE, txn));
        }
        else {
            result.put("lnEngageFeedbackEmployee", new MediaDocument());
            result.put("lnEngageFeedbackTeamLeader", new MediaDocument());
            // One empty list instance is shared by all three list keys in this branch.
            ArrayList<Object> emptyList = new ArrayList<>();
            result.put("lnEngageDevelopmentMeasures", emptyList);
            result.put("lnEngageExpectations", emptyList);
            result.put("lnEngageParticipants", emptyList);
            result.put("lnEngageTalkDate", Date.NIL);
        }

        // Signature flags and timestamps sit outside the visibility check, so every viewer can see
        // whether and when each side signed.
        result.put("lnEngageEmployeeSigned", (Boolean) readField(FIELD_EMPLOYEE_SIGNED, txn));
        result.put("lnEngageTeamLeaderSigned", (Boolean) readField(FIELD_TEAM_LEADER_SIGNED, txn));
        result.put("lnEngageEmployeeSignedTimeStamp", (UTC) readField(FIELD_EMPLOYEE_TIMESTAMP, txn));
        result.put("lnEngageTeamLeaderSignedTimeStamp", (UTC) readField(FIELD_TEAM_LEADER_TIMESTAMP, txn));

        return result;
    }

    /**
     * Writes the panel map back into the form. Only while the form is not fully signed may a
     * holder of the human-resource form permission change the team leader and department head.
     * Every caller replaces feedback, expectations, measures, date, signature data and
     * participants wholesale from the map. The map must hold every key read below; the two signed
     * flags are unboxed, so a missing one throws.
     */
    @Override
    public void setPanelData(Map<String, Object> values) {
        final Transaction txn = Transaction.current();
        super.setPanelData(values);

        if(SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION) && !isSigned()) {
            User teamLead = (User) values.get("lnEngageTeamLeader");
            // A form must always have a team leader who is not the employee; either failure stops
            // the update before anything below is written.
            if(teamLead == null) {
                throw new IllegalUserActionException(UIText.DE("Ein Gespr\u00e4chsformular muss eine F\u00fchrungskraft haben!"));
            }
            if(teamLead.equals(this.employee)) {
                throw new IllegalUserActionException(UIText.DE("Mitarbeiter und F\u00fchrungskraft m\u00fcssen verschiedene Personen sein!"));
            }
            // The team leader is written and the vetoer change signalled only when it actually
            // differs, since it is one of the objects returned by fillKillingVetos.
            if(!teamLead.equals((User) readField(FIELD_TEAM_LEADER, txn))) {
                writeField(teamLead, FIELD_TEAM_LEADER, txn);
                fireVetoerModified();
            }

            // A null department head is allowed and clears the field. A non-null one must differ
            // from the employee and from the team leader, and that team leader check reads the
            // value possibly just written above.
            User deptHead = (User) values.get("lnEngageDeptHead");
            if(deptHead != null) {
                if(deptHead.equals(this.employee)) {
                    throw new IllegalUserActionException(UIText.DE("Mitarbeiter und Abteilungsleiter m\u00fcssen verschiedene Personen sein!"));
                }
                if(deptHead.equals((User) readField(FIELD_TEAM_LEADER, txn))) {
                    throw new IllegalUserActionException(UIText.DE("F\u00fchrungskraft und Abteilungsleiter m\u00fcssen verschiedene Personen sein!"));
                }
            }
            // Objects.equals treats two nulls as equal, so clearing an already empty department
            // head writes nothing.
            if(!Objects.equals(deptHead, (User) readField(FIELD_DEPT_HEAD, txn))) {
                writeField(deptHead, FIELD_DEPT_HEAD, txn);
                fireVetoerModified();
            }
        }

        // Each feedback document is updated from the panel's MediaDocument through updateBy, with
        // this form's object ID passed along as the owner.
        writeField(PersistentMediaDocument.updateBy((PersistentMediaDocument) readField(FIELD_FEEDBACK_EMPLOYEE, txn), (MediaDocument) values.get("lnEngageFeedbackEmployee"), getObjectID()), FIELD_FEEDBACK_EMPLOYEE, txn);
        writeField(PersistentMediaDocument.updateBy((PersistentMediaDocument) readField(FIELD_FEEDBACK_TEAM_LEADER, txn), (MediaDocument) values.get("lnEngageFeedbackTeamLeader"), getObjectID()), FIELD_FEEDBACK_TEAM_LEADER, txn);

        List<ExpectationContainer> transferExpectations = (List<ExpectationContainer>) values.get("lnEngageExpectations");
        // Expectations and measures are cleared and rebuilt from the transfer objects, so their
        // order and count follow the panel exactly; an empty list empties the form.
        expectations.clear();
        for(ExpectationContainer transferExpectation : transferExpectations) {
            expectations.add(new Expectation(transferExpectation));
        }

        List<DevelopmentMeasure> transferDevMeasures = (List<DevelopmentMeasure>) values.get("lnEngageDevelopmentMeasures");
        developmentMeasures.clear();
        for(DevelopmentMeasure transferDevMeasure : transferDevMeasures) {
            developmentMeasures.add(new PersistentDevelopmentMeasure(transferDevMeasure));
        }

        writeField((Date) values.get("lnEngageTalkDate"), FIELD_DATE, txn);

        writeField(((Boolean) values.get("lnEngageEmployeeSigned")).booleanValue(), FIELD_EMPLOYEE_SIGNED, txn);
        writeField(((Boolean) values.get("lnEngageTeamLeaderSigned")).booleanValue(), FIELD_TEAM_LEADER_SIGNED, txn);

        writeField((UTC) values.get("lnEngageEmployeeSignedTimeStamp"), FIELD_EMPLOYEE_TIMESTAMP, txn);
        writeField((UTC) values.get("lnEngageTeamLeaderSignedTimeStamp"), FIELD_TEAM_LEADER_TIMESTAMP, txn);
        // Participants are replaced as a whole too, which can drop the employee or team leader
        // that the constructor added.
        participants.clear();
        participants.addAll((List<User>) values.get("lnEngageParticipants"));

        // Signalled unconditionally because participants, which are killing vetos, may have
        // changed.
        fireVetoerModified();
    }

    /**
     * Lists the objects that this form vetoes from being killed: employee, team leader, department
     * head, every participant and the predecessor form. The department head and predecessor are
     * added even when their fields are null.
     */
    @Override
    public void fillKillingVetos(KillingVetoableSet killingVetos) {
        final Transaction txn = Transaction.current();
        killingVetos.add(employee);
        killingVetos.add((User) readField(FIELD_TEAM_LEADER, txn));
        killingVetos.add((User) readField(FIELD_DEPT_HEAD, txn));
        killingVetos.addAll(participants);
        killingVetos.add((CalnoLioEngageForm) readField(FIELD_PREVIOUS_FORM, txn));
    }

    /**
     * Clears both signatures of a fully signed form and records a change event followed by a class
     * edit event. It throws IllegalUserActionException when the form is not fully signed or when
     * isNotTeamHrMember rejects the current user.
     */
    public void resetSignatures() {
        final Transaction txn = Transaction.current();

        if(!isSigned()) {
            throw new IllegalUserActionException(UIText.DE("Unterschriften k\u00f6nnen nur f\u00fcr bereits unterschriebene Formulare " +
                    "zur\u00fcckgesetzt werden!"));
        }

        if(isNotTeamHrMember()) {
            throw new IllegalUserActionException(UIText.DE("Nur TeamHR-Mitarbeiter d\u00fcrfen Unterschriften zur\u00fcckgesetzen!"));
        }

        writeField(false, FIELD_EMPLOYEE_SIGNED, txn);
        writeField(UTC.NIL, FIELD_EMPLOYEE_TIMESTAMP, txn);
        writeField(false, FIELD_TEAM_LEADER_SIGNED, txn);
        writeField(UTC.NIL, FIELD_TEAM_LEADER_TIMESTAMP, txn);

        // Records a change event with the form as both subject and target, passing the code 5047.
        ChangeEventService.get().create(this, this, 5047);

        scheduleModelEditEvent();
    }

    /**
     * Adds at most one own rejection reason, a signed form taking precedence over a missing
     * permission, and then appends whatever the superclass adds.
     */
    @Override
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> messages) {
        if(isSigned()) {
            messages.add(createMessageBlock(UIText.DE("Unterschriebene CalnoLio.<c_strong>Engage</c_strong>-Formulare " +
                    "k\u00f6nnen nicht gel\u00f6scht werden!")));
        }
        else if(isNotTeamHrMember()) {
            messages.add(createMessageBlock(UIText.DE("Nur TeamHR-Mitarbeiter d\u00fcrfen CalnoLio.<c_strong>Engage</c_strong>-Formulare l\u00f6schen!")));
        }
        super.fillWithKillRejectingReasons(messages);
    }

    /**
     * Forms accept no child nodes in the tree.
     */
    @Override
    protected AddableChildrenConfig getAddableChildrenConfig() {
        return AddableChildrenConfig.empty();
    }

    /**
     * Copying never gets here with data to transfer, because newInstance always throws; the body
     * is therefore empty.
     */
    @Override
    protected void configureNode(@NotNull CopyContext context, @NotNull Node oldNode) {

    }

    /**
     * Writes every own field as attributes and child elements that the XML constructor reads back.
     * The department head and predecessor attributes are written only when those fields are set,
     * matching the optional lookups on import. Date and timestamps use their encode() form.
     */
    @Override
    protected void fillXMLElement2(LNElement element) {
        final Transaction txn = Transaction.current();
        element.setAttribute("talkType", XMLUtil.toString(talkType.name()));
        element.setAttribute("teamLeaderOID", XMLUtil.toString(((User) readField(FIELD_TEAM_LEADER, txn)).getObjectID()));
        element.setAttribute("employeeOID", XMLUtil.toString(employee.getObjectID()));
        if(readField(FIELD_DEPT_HEAD, txn) != null) {
            element.setAttribute("deptHeadOID", XMLUtil.toString(((User) readField(FIELD_DEPT_HEAD, txn)).getObjectID()));
        }
        element.setAttribute("isHREmployee", XMLUtil.toString(isHREmployee));
        PersistentMediaDocument.fillXMLElement(element, (PersistentMediaDocument) readField(FIELD_FEEDBACK_EMPLOYEE, txn), "feedbackEmployee");
        PersistentMediaDocument.fillXMLElement(element, (PersistentMediaDocument) readField(FIELD_FEEDBACK_TEAM_LEADER, txn), "feedbackTeamLeader");
        if(readField(FIELD_PREVIOUS_FORM, txn) != null) {
            element.setAttribute("previousFormOID", XMLUtil.toString(((CalnoLioEngageForm) readField(FIELD_PREVIOUS_FORM, txn)).getObjectID()));
        }
        for (PersistentDevelopmentMeasure developmentMeasure : developmentMeasures){
            element.addChild(developmentMeasure.toElement("DevelopmentMeasure"));
        }
        for (Expectation expectationNode : expectations){
            element.addChild(expectationNode.toElement("Expectation"));
        }
        element.setAttribute("date", XMLUtil.toString(((Date) readField(FIELD_DATE, txn)).encode()));
        element.setAttribute("employeeSigned", XMLUtil.toString(((Boolean) readField(FIELD_EMPLOYEE_SIGNED, txn)).booleanValue()));
        element.setAttribute("teamLeaderSigned", XMLUtil.toString(((Boolean) readField(FIELD_TEAM_LEADER_SIGNED, txn)).booleanValue()));
        element.setAttribute("employeeTimestamp", XMLUtil.toString(((UTC) readField(FIELD_EMPLOYEE_TIMESTAMP, txn)).encode()));
        element.setAttribute("teamLeaderTimestamp", XMLUtil.toString(((UTC) readField(FIELD_TEAM_LEADER_TIMESTAMP, txn)).encode()));
        for(User participant : participants) {
            LNElement participantElement = new LNElement("Participant");
            participantElement.setAttribute("participantOID", XMLUtil.toString(participant.getObjectID()));
            element.addChild(participantElement);
        }
        element.setAttribute("isFormBlocked", XMLUtil.toString(((Boolean) readField(FIELD_IS_BLOCKED, txn)).booleanValue()));
    }

    /**
     * Registers the form in the class index before scheduling the insert event, so the event is
     * queued once the form is in the index it names.
     */
    @Override
    protected void addToIndex() {
        super.addToIndex();
        SummaIndexManager.current().getCalnoLioEngageFormClassIndex().getOrAdd(this);
        NotificationHandler.current().schedule(new GenericInsertEvent(CALNOLIO_ENGAGE_FORM_CLASS_KEY, SummaIndexManager.current().getCalnoLioEngageFormClassIndex(), this));
    }

    /**
     * Schedules the remove event first and only then takes the form out of the class index, the
     * reverse of the order in addToIndex.
     */
    @Override
    protected void removeFromIndex() {
        super.removeFromIndex();
        NotificationHandler.current().schedule(new GenericRemoveEvent(CALNOLIO_ENGAGE_FORM_CLASS_KEY, SummaIndexManager.current().getCalnoLioEngageFormClassIndex(), this));
        SummaIndexManager.current().getCalnoLioEngageFormClassIndex().remove(this);
    }

    /**
     * Extends the tree node with the employee view and talk type, so the tree can show both
     * without loading the panel data.
     */
    @Override
    protected TreeDataNode doCreateTreeDataNode() {
        TreeDataNode node = super.doCreateTreeDataNode();
        node.setUserObject("lnEngageEmployee", employee.createIdentifiableView());
        node.setUserObject("lnEngageTalkType", talkType);
        return node;
    }

    @Override
    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(dpSectionClassNames);
    }


    /**
     * Forms cannot be duplicated; any copy attempt throws IllegalUserActionException with a
     * user-facing message.
     */
    @Override
    protected HierarchyElement newInstance(CopyContext context) {
        throw new IllegalUserActionException(UIText.DE("Gespr\u00e4chsformulare k\u00f6nnen nicht kopiert werden!"));
    }

    /**
     * Lifts the block on a chained form and only then copies the predecessor's content. The assert
     * checks that the form is blocked only when assertions are enabled. isUnblockingAllowed itself
     * returns false for an unblocked form, so calling this on one throws IllegalStateException.
     */
    public void unblock() {
        final Transaction txn = Transaction.current();

        assert (Boolean) readField(FIELD_IS_BLOCKED, txn);

        if(!isUnblockingAllowed()) {
            throw new IllegalStateException("CalnoLioEngage forms forms may only be unblocked by members of HR or the previous team lead!");
        }

        // The flag is cleared before the copy, so the form no longer counts as blocked while its
        // content is filled.
        writeField(false, FIELD_IS_BLOCKED, txn);

        copyFromPreviousForm();

        scheduleModelEditEvent();
    }

    /**
     * Requires a predecessor, since the field is dereferenced without a null check. Both feedback
     * documents are copied with this form's object ID as owner. The predecessor's measures and
     * expectations are appended one by one as new copies, so they add to any entries already
     * present rather than replacing them.
     */
    private void copyFromPreviousForm() {
        final Transaction txn = Transaction.current();
        writeField(PersistentMediaDocument.createCopy((PersistentMediaDocument) ((CalnoLioEngageForm) readField(FIELD_PREVIOUS_FORM, txn)).readField(FIELD_FEEDBACK_EMPLOYEE, txn), this.getObjectID()), FIELD_FEEDBACK_EMPLOYEE, txn);
        writeField(PersistentMediaDocument.createCopy((PersistentMediaDocument) ((CalnoLioEngageForm) readField(FIELD_PREVIOUS_FORM, txn)).readField(FIELD_FEEDBACK_TEAM_LEADER, txn), this.getObjectID()), FIELD_FEEDBACK_TEAM_LEADER, txn);


        for(PersistentDevelopmentMeasure measure : ((CalnoLioEngageForm) readField(FIELD_PREVIOUS_FORM, txn)).developmentMeasures) {
            this.developmentMeasures.add(new PersistentDevelopmentMeasure(measure));
        }

        for(Expectation expectation : ((CalnoLioEngageForm) readField(FIELD_PREVIOUS_FORM, txn)).expectations) {
            this.expectations.add(new Expectation(expectation));
        }
    }

    /**
     * Returns false, meaning allowed, for a session user who is MASTER in user administration,
     * EDITOR in database access and holds all permissions. For anyone else it returns true when
     * the form is for an HR employee, or when the human-resource form permission is missing.
     * Example: a permission holder who is not master is rejected on an HR employee's form but
     * accepted on another employee's.
     */
    private boolean isNotTeamHrMember() {
        final SessionUser sessionUser = SessionManager.currentSession().getSessionUser();
        final boolean isHrTeamMember = (sessionUser.getUserAdministrationRole() == UserAdministrationRole.MASTER && sessionUser.getDatabaseAccessRole() == DatabaseAccessRole.EDITOR && sessionUser.getPermissionStore().hasAllPermissions());
        return !isHrTeamMember && (isHREmployee || !SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION));
    }

    @NotNull
    private ParagraphBlock createMessageBlock(UIText messageKey) {
        final ParagraphBlock message = new ParagraphBlock("p_list_paragraph");

        final String text = DisplayDataFormatContextManager.toDisplayString(messageKey);

        message.fill(new PhraseTokenizer(text, null));
        return message;
    }

    /**
     * Resolves the current user's role by checking employee, then team leader, then department
     * head; the first match wins. NONE is returned when none match.
     */
    private CalnoLioEngageRole getRole() {
        final Transaction txn = Transaction.current();
        final User currentUser = UserModel.currentUser();
        if(Util.equals(employee, currentUser)) return CalnoLioEngageRole.EMPLOYEE;
        if(Util.equals((User) readField(FIELD_TEAM_LEADER, txn), currentUser)) return CalnoLioEngageRole.TEAM_LEADER;
        if(Util.equals((User) readField(FIELD_DEPT_HEAD, txn), currentUser)) return CalnoLioEngageRole.DEPT_HEAD;

        return CalnoLioEngageRole.NONE;
    }

    /**
     * A form counts as signed only when both the employee and the team leader have signed; one
     * signature alone is not enough.
     */
    private boolean isSigned() {
        final Transaction txn = Transaction.current();
        return (Boolean) readField(FIELD_EMPLOYEE_SIGNED, txn) && (Boolean) readField(FIELD_TEAM_LEADER_SIGNED, txn);
    }

    /**
     * Unblocking needs a blocked form. It is then allowed for a permission holder when the form is
     * not for an HR employee, for a master editor with all permissions, or for the user who was
     * team leader on the predecessor. Without a current user, or without a predecessor, the last
     * check yields false.
     */
    private boolean isUnblockingAllowed() {
        final Transaction txn = Transaction.current();
        if(!(Boolean) readField(FIELD_IS_BLOCKED, txn)) return false;
        if(!isHREmployee && SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION)) return true;

        User currentUser = UserModel.currentUser();
        if(currentUser == null) return false;
        if(currentUser.isMasterAndEditorWithAllPermissions()) return true;

        return currentUser.equals(readField(FIELD_PREVIOUS_FORM, txn) == null ? null : (User) ((CalnoLioEngageForm) readField(FIELD_PREVIOUS_FORM, txn)).readField(FIELD_TEAM_LEADER, txn));
    }

    /**
     * Persistence accessor by absolute index. Indices below 11 belong to the superclass; the rest
     * are shifted down by 11 to the own field order, so index 27 returns previousForm. Indices
     * outside the cases throw IllegalStateException.
     */
    @Override
    public Object _ln_getFieldValue(int i) {
        if (i < 11) {
            return super._ln_getFieldValue(i);
        }
        switch (i - 11) {
            case 0:
                return talkType;
            case 1:
                return employee;
            case 2:
                return isHREmployee;
            case 3:
                return teamLeader;
            case 4:
                return deptHead;
            case 5:
                return feedbackEmployee;
            case 6:
                return feedbackTeamLeader;
            case 7:
                return expectations;
            case 8:
                return developmentMeasures;
            case 9:
                return participants;
            case 10:
                return date;
            case 11:
                return employeeSigned;
            case 12:
                return employeeTimestamp;
            case 13:
                return teamLeaderSigned;
            case 14:
                return teamLeaderTimestamp;
            case 15:
                return isBlocked;
            case 16:
                return previousForm;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    /**
     * Counterpart of _ln_getFieldValue that sets a field by absolute index, casting the value to
     * that field's type. It relies on the same offset of 11 and the same case order.
     */
    @Override
    public void _ln_setFieldValue(int i, Object o) {
        if (i < 11) {
            super._ln_setFieldValue(i, o);
            return;
        }
        switch (i - 11) {
            case 0:
                talkType = (CalnoLioEngageTalkType) o;
                return;
            case 1:
                employee = (User) o;
                return;
            case 2:
                isHREmployee = (Boolean) o;
                return;
            case 3:
                teamLeader = (User) o;
                return;
            case 4:
                deptHead = (User) o;
                return;
            case 5:
                feedbackEmployee = (PersistentMediaDocument) o;
                return;
            case 6:
                feedbackTeamLeader = (PersistentMediaDocument) o;
                return;
            case 7:
                expectations = (PersistentList<Expectation>) o;
                return;
            case 8:
                developmentMeasures = (PersistentList<PersistentDevelopmentMeasure>) o;
                return;
            case 9:
                participants = (PersistentList<User>) o;
                return;
            case 10:
                date = (Date) o;
                return;
            case 11:
                employeeSigned = (Boolean) o;
                return;
            case 12:
                employeeTimestamp = (UTC) o;
                return;
            case 13:
                teamLeaderSigned = (Boolean) o;
                return;
            case 14:
                teamLeaderTimestamp = (UTC) o;
                return;
            case 15:
                isBlocked = (Boolean) o;
                return;
            case 16:
                previousForm = (CalnoLioEngageForm) o;
                return;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    /**
     * 11 superclass fields plus the 17 own fields counted by OWN_FIELD_COUNT.
     */
    @Override
    public int _ln_getFieldCount() {
        return 28;
    }

    /**
     * Returns the persistent name of each own field by the same shifted index; these names match
     * the Java field names.
     */
    @Override
    public String _ln_getFieldName(int i) {
        if (i < 11) {
            return super._ln_getFieldName(i);
        }
        switch (i - 11) {
            case 0:
                return "talkType";
            case 1:
                return "employee";
            case 2:
                return "isHREmployee";
            case 3:
                return "teamLeader";
            case 4:
                return "deptHead";
            case 5:
                return "feedbackEmployee";
            case 6:
                return "feedbackTeamLeader";
            case 7:
                return "expectations";
            case 8:
                return "developmentMeasures";
            case 9:
                return "participants";
            case 10:
                return "date";
            case 11:
                return "employeeSigned";
            case 12:
                return "employeeTimestamp";
            case 13:
                return "teamLeaderSigned";
            case 14:
                return "teamLeaderTimestamp";
            case 15:
                return "isBlocked";
            case 16:
                return "previousForm";
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    /**
     * None of the 17 own fields is swapped, so all of them are read and written through the change
     * manager rather than the swap store.
     */
    @Override
    public boolean _ln_isSwappedField(int i) {
        if (i < 11) {
            return super._ln_isSwappedField(i);
        }
        switch (i - 11) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    // Own fields follow the 11 fields of the superclass
    private Object readField(int index, Transaction txn) {
        // The FIELD_ constants are relative, so 11 is added here; reads go through the
        // transaction's change manager, which returns the value as seen by that transaction.
        return _ln_getChangeManager(txn).getFieldValue(this, index + 11, txn);
    }

    private void writeField(Object value, int index, Transaction txn) {
        // Writes go through the change manager as well, so a value written in a transaction is
        // what readField returns for that same transaction.
        _ln_getChangeManager(txn).setFieldValue(this, index + 11, value, txn);
    }

    private Object readSwapField(int index, Transaction txn) {
        // Swap data is addressed with the superclass's reported field count as the offset, not the
        // constant 11.
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction txn) {
        // The value must be a Data instance, since it is cast before being stored as swap data.
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }
}
