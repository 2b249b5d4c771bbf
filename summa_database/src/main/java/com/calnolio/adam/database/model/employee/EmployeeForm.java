/*
 * Models a persistent employee review form that adds a team leader, an optional four-eyes leader,
 * a phase/state workflow, a blocking flag, leader ratings and satisfaction ratings on top of
 * AbstractEmployeeForm. Creation validates the people involved and the previous form, then seeds
 * the form data, copies what the previous form allows and may block the copied data. Panel reads
 * and writes go through getPanelData and setPanelData, and phase moves go through nextStep,
 * setPhase and signEmployee. Each phase move emits change event 5039 and runs a phase validator.
 * Most state sits behind readField and writeField, which address positions 16 and up of the
 * transaction's change manager. The same positions are served by the _ln_ switch methods, and XML
 * export and restore mirror each other through matching attribute and child names.
 */
package com.calnolio.adam.database.model.employee;

import com.calnolio.adam.database.model.employee.formdata.Development;
import com.calnolio.adam.database.model.employee.formdata.GeneralEmployeeData;
import com.calnolio.adam.database.model.employee.formdata.PerformanceReview;
import com.calnolio.adam.database.model.employee.formdata.SalaryAdjustment;
import com.calnolio.adam.database.model.employee.formdata.Signature;
import com.calnolio.adam.database.model.employee.formdata.TaskDescriptionData;
import com.calnolio.adam.database.model.employee.formdata.XMLAndPanelData;
import com.calnolio.adam.database.model.employee.satisfaction.SatisfactionRating;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.FormularRatingStatistics;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.adam.shared.employee.SatisfactionFactor;
import com.calnolio.adam.shared.employee.SatisfactionRatingContainer;
import com.calnolio.adam.shared.employee.TalkType;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.security.Password;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableFinalizer;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableSetter;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.changeevent.util.parameter.PhaseParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.PhaseStateParameter;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_encode.DecodingException;
import ln.base_util.Util;
import ln.imdb.locking.LockOwner;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.util.LockingException;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Besides holding the form data, it reacts to changes and deletions of the leader's position, its
 * entry categories and the form entries it rates. It also vetoes killing of the users, position
 * and leader form it references.
 */
public class EmployeeForm extends AbstractEmployeeForm<EmployeeForm> implements PersistentPropertyChangeListener,
        KillingVetoer, EmployeeFormRQLCapable, TeamMemberForm, DefaultObjectGraphMember {

    static {
        // The assignment can come before the declaration below because that declaration has no
        // initializer. Adding one at the declaration would overwrite this value after the static
        // block has run.
        dpSectionClassNames = new String[]{"com.calnolio.adam.client.sections.employee.EmployeeFormDPSection"};
    }

    /**
     * Client section class names that getDPSectionJavaClassNames wraps.
     */
    private static String[] dpSectionClassNames;

    /**
     * Each index is an offset that readField and writeField add to 16, and it matches the case
     * with the same number in the _ln_ switch methods. For example, phaseIndex 10 addresses
     * position 26, which _ln_getFieldValue answers with _phase. If an index is renumbered without
     * changing the switches, reads and writes land on a different field.
     */
    private static int talkTypeIndex = 0;
    private static int teamLeaderIndex = 1;
    private static int hrEmployeeIndex = 2;
    private static int filledFormEntriesIndex2 = 3;
    private static int formDatasIndex = 4;
    private static int taskDescriptionDataIndex = 5;
    private static int satisfactionRatingsIndex = 6;
    private static int additionalTeamLeaderIndex = 7;
    private static int teamLeaderFormIndex = 8;
    private static int teamLeaderPositionIndex = 9;
    private static int phaseIndex = 10;
    private static int phaseStateIndex = 11;
    private static int blockedIndex = 12;
    private static int extraIndex = 13;


    /**
     * The fields from here to _satisfactionRatings are assigned directly in the constructors. The
     * leader, position, phase, state and blocked fields below are only accessed through readField
     * and writeField.
     */
    private TalkType _talkType;
    private User _teamLeader;
    private boolean _hrEmployee;
    /**
     * Leader ratings, keyed by the object ID of the rated form entry. subjectKilled removes
     * entries by that key, and the XML restore inserts them by it.
     */
    private PersistentMap<Long, FilledFormEntry> _filledFormEntries;
    /**
     * Always holds the five keys development, generalEmployeeData, performanceReview,
     * salaryAdjustment and signature. The typed getters cast by these keys, and the same keys
     * become the XML child names.
     */
    private PersistentMap<String, XMLAndPanelData> _formData;
    private TaskDescriptionData _taskDescriptionData;
    /**
     * Holds one rating per SatisfactionFactor only for talk types where isRateSuperviserType is
     * true. Otherwise the map stays empty.
     */
    private PersistentMap<SatisfactionFactor, SatisfactionRating> _satisfactionRatings;

    @Nullable
    private User _additionalTeamLeader;
    @Nullable
    private AbstractEmployeeForm _teamLeaderForm;
    @Nullable
    private EmployeePosition _teamLeaderPosition;
    /**
     * The current step is the pair of phase and state. Most methods compare both, for example SIGN
     * with FINISHED means the form is fully signed.
     */
    private Phase _phase;
    private PhaseState _phaseState;
    private boolean _blocked;

    /**
     * Creates a new form and throws IllegalUserActionException when any consistency rule fails.
     * The initial phase depends on the talk type and on whether a previous form exists. The
     * leader's rating entries are created and the form registers itself as a team member form
     * before data from the previous form is copied.
     */
    public EmployeeForm(@NotNull Name employeeFormName, TalkType talkType, User employee,
                        User teamLead, @Nullable AbstractEmployeeForm teamLeaderForm, @Nullable User additionalLead,
                        EmployeePosition position, @Nullable AbstractEmployeeForm previousForm,
                        boolean hrEmployee) {
        super(employeeFormName, employee, position, previousForm);
        Transaction txn = Transaction.current();
        _filledFormEntries = new PersistentHashMap<>();
        _formData = new PersistentHashMap<>();
        _satisfactionRatings = new PersistentHashMap<>();
        writeField(false, blockedIndex, txn);
        // A previous form of another AbstractEmployeeForm subtype skips this check. A previous
        // EmployeeForm must be in phase SIGN with state FINISHED, so a successor can only start
        // from a fully signed predecessor.
        if (previousForm instanceof EmployeeForm) {
            if (!((Phase) ((EmployeeForm) previousForm).readField(phaseIndex, txn) == Phase.SIGN
                    && (PhaseState) ((EmployeeForm) previousForm).readField(phaseStateIndex, txn) == PhaseState.FINISHED)) {
                throw new IllegalUserActionException(UIText.DE("Das Vorgängerformular muss unterschrieben sein!"));
            }
        }

        // Rejects an employee who is also the team leader, and an additional leader equal to the
        // team leader or the employee.
        if (Util.equals(employee, teamLead) || Util.equals(additionalLead, teamLead) || Util.equals(additionalLead, employee)) {
            throw new IllegalUserActionException(UIText.DE("Mitarbeiter, Führungskraft und 4-Augen-Führungskraft müssen verschiedene Personen sein!"));
        }
        // A leader form is optional, but when given it must belong to teamLead. Otherwise the else
        // branch rejects it as not being the leader's form.
        if (teamLeaderForm == null || Util.equals(teamLead, teamLeaderForm.getEmployee())) {
            _talkType = talkType;
            writeField(teamLeaderForm, teamLeaderFormIndex, txn);
            _hrEmployee = hrEmployee;
            // Talk types that rate the supervisor need the leader form, because the rating entries
            // and the team member registration below come from it.
            if (talkType.isRateSuperviserType() && teamLeaderForm == null) {
                throw new IllegalUserActionException(UIText.textDE("Für die Gesprächsart '%1' muss ein Formular für die Führungskraft angegeben werden!").param("%1", talkType.getText()).build());
            }
            _teamLeader = teamLead;
            writeField(additionalLead, additionalTeamLeaderIndex, txn);
            // Stores the leader form's position at creation time. Later rating entries are synced
            // against this stored position, not against the leader form.
            writeField(teamLeaderForm == null ? null : teamLeaderForm.getEmployeePosition(), teamLeaderPositionIndex, txn);
            // Worked example: a trial talk, or any form with a previous form, starts in PREPARE. A
            // first non-trial form starts in INIT. Both start with state PLEASE_START.
            writeField(talkType.isTrialTalk() || previousForm != null ? Phase.PREPARE : Phase.INIT, phaseIndex, txn);
            writeField(PhaseState.PLEASE_START, phaseStateIndex, txn);

            _formData.put("development", new Development(getObjectID()));
            _formData.put("generalEmployeeData", new GeneralEmployeeData(getObjectID()));
            // PerformanceReview receives the form itself, while the other sections receive only
            // its object ID.
            _formData.put("performanceReview", new PerformanceReview(this));
            _formData.put("salaryAdjustment", new SalaryAdjustment(getObjectID()));
            _formData.put("signature", new Signature(getObjectID()));
            _taskDescriptionData = new TaskDescriptionData(getObjectID());

            // The assert is reached only with a non-null teamLeaderForm, because of the check
            // above. syncFilledEntries fills _filledFormEntries from the stored leader position,
            // and addTeamMemberForm then links this form into the leader form.
            if (talkType.isRateSuperviserType()) {
                assert readField(teamLeaderPositionIndex, txn) != null;
                syncFilledEntries((EmployeePosition) readField(teamLeaderPositionIndex, txn), _filledFormEntries);
                teamLeaderForm.addTeamMemberForm(this);
            }

            // Creates one empty rating per factor. setPanelData and getSatisfactionRating expect
            // each factor to be present for these talk types.
            if (talkType.isRateSuperviserType()) {
                for (SatisfactionFactor factor : SatisfactionFactor.values()) {
                    _satisfactionRatings.put(factor, new SatisfactionRating(factor));
                }
            }

            setSymbol(NodeMetaInfo.getNodeMetaInfo(NodeIDs.EMPLOYEE_FORM).getSymbol());
            // This must run after the entries are synced. copyPreviousFormData only updates
            // entries that already exist in _filledFormEntries, and it may also set the blocked
            // flag.
            copyPreviousFormData();
            handleDomainID();
        } else {
            throw new IllegalUserActionException(UIText.DE("Das gewählte Formular ist kein Formular für die Führungskraft!"));
        }
    }

    /**
     * Rebuilds a form from its XML export. _talkType is read before restoreFromXML because that
     * method checks isRateSuperviserType to decide whether to restore satisfaction ratings.
     */
    public EmployeeForm(LNElement elementToRestore) throws DecodingException {
        super(elementToRestore);
        Transaction txn = Transaction.current();
        _filledFormEntries = new PersistentHashMap<>();
        _formData = new PersistentHashMap<>();
        _satisfactionRatings = new PersistentHashMap<>();
        // This false is a default. restoreFromXML overwrites it with the isFormBlocked attribute,
        // or with false when the attribute is absent.
        writeField(false, blockedIndex, txn);
        _talkType = TalkType.valueOf(XMLUtil.getString(elementToRestore, "talkType"));
        _teamLeader = (User) XMLRestoreContext.getIdentifiableThrowRuntimeException(elementToRestore,
                "teamLeaderOID");
        // The four-eyes leader is optional: without the attribute the field is written as null.
        writeField(XMLUtil.containsAttribute(elementToRestore, "additionalTeamLeaderOID")
                ? (User) XMLRestoreContext.getIdentifiableThrowRuntimeException(elementToRestore, "additionalTeamLeaderOID")
                : null, additionalTeamLeaderIndex, txn);
        // Phase and state are restored by enum name. A name unknown to the enum makes valueOf
        // throw IllegalArgumentException.
        writeField(Phase.valueOf(XMLUtil.getString(elementToRestore, "phase")), phaseIndex, txn);
        writeField(PhaseState.valueOf(XMLUtil.getString(elementToRestore, "phaseState")), phaseStateIndex, txn);
        // Exports that lack the attribute are read as a non-HR form.
        _hrEmployee = XMLUtil.getBoolean(elementToRestore, "isHREmployee", false);

        // When the export has no TaskDescriptionData child, an empty one is created, the same as
        // for a new form.
        LNElement taskElement = elementToRestore.getChild("TaskDescriptionData");
        if (taskElement == null) {
            _taskDescriptionData = new TaskDescriptionData(getObjectID());
        } else {
            _taskDescriptionData = new TaskDescriptionData(taskElement, getObjectID());
        }

        restoreFromXML(elementToRestore);
        handleDomainID();
    }


    // copying is not supported by this entity
    public EmployeeForm(EmployeeForm other) {
        super(other);
        Transaction txn = Transaction.current();
        _filledFormEntries = new PersistentHashMap<>();
        _formData = new PersistentHashMap<>();
        _satisfactionRatings = new PersistentHashMap<>();
        writeField(false, blockedIndex, txn);
        // newInstance calls this constructor, so every copy attempt fails with this message after
        // the superclass copy has already run.
        throw new IllegalUserActionException(UIText.DE("Gesprächsformulare können nicht kopiert werden!"));
    }

    @Override
    public NodeID getNodeID() {
        return NodeIDs.EMPLOYEE_FORM;
    }

    /**
     * Besides the superclass subjects, it registers the form entry of each leader rating, plus the
     * stored leader position and its entry categories when a position exists. These are the
     * subjects that subjectKilled and propertyChange handle.
     */
    @Override
    public void register(ListenerRegistrationHelper registrationHelper) {
        Transaction txn = Transaction.current();
        super.register(registrationHelper);
        for (FilledFormEntry entry : _filledFormEntries.values()) {
            registrationHelper.register(entry.getFormEntry());
        }
        if (readField(teamLeaderPositionIndex, txn) != null) {
            registrationHelper.register((EmployeePosition) readField(teamLeaderPositionIndex, txn));
            registrationHelper.registerAll(((EmployeePosition) readField(teamLeaderPositionIndex, txn)).getFormEntryClasses());
        }
    }

    /**
     * Adds the leader position, leader form, leader, four-eyes leader and any signer who signed on
     * behalf of the leader. Killing any of these is then vetoed while this form refers to it.
     */
    @Override
    public void fillKillingVetos(KillingVetoableSet vetoableSet) {
        Transaction txn = Transaction.current();
        super.fillKillingVetos(vetoableSet);
        vetoableSet.add((EmployeePosition) readField(teamLeaderPositionIndex, txn));
        vetoableSet.add((AbstractEmployeeForm) readField(teamLeaderFormIndex, txn));
        vetoableSet.add(_teamLeader);
        vetoableSet.add((User) readField(additionalTeamLeaderIndex, txn));
        getSignature().addOnBehalfOfTeamLeaderSignerTo(vetoableSet);
    }

    /**
     * When a rated form entry is killed, its leader rating is removed along with its media
     * documents. If anything was removed, checkFormEntryChangeOK can throw once the form has
     * advanced too far, which stops the deletion.
     */
    @Override
    public void subjectKilled(PersistentListenerSubject customizable) {
        super.subjectKilled(customizable);
        // Matches are collected first and removed in a second loop, so the map is not changed
        // while its values are being iterated.
        Set<FilledFormEntry> toRemove = new HashSet<>();
        for (FilledFormEntry entry : _filledFormEntries.values()) {
            if (entry.getFormEntry().equals(customizable)) {
                toRemove.add(entry);
            }
        }
        for (FilledFormEntry entry : toRemove) {
            entry.clearPersistentMediaDocuments();
            _filledFormEntries.remove(entry.getFormEntry().getObjectID());
        }
        if (!toRemove.isEmpty()) {
            checkFormEntryChangeOK();
        }
        // An edit event is scheduled even when no rating matched the killed subject.
        scheduleModelEditEvent();
    }

    /**
     * A change to the stored leader position, or to any EmployeeFormEntryCategory, resyncs the
     * leader rating entries. If the sync reports a change, checkFormEntryChangeOK throws once the
     * form is past the point where entries may change, and the exception leaves this listener.
     */
    @Override
    public void propertyChange(PersistentNotificationKey notificationKey, PropertyChangeEvent propertyChangeEvent) {
        Transaction txn = Transaction.current();
        super.propertyChange(notificationKey, propertyChangeEvent);
        boolean formEntryUpdated = false;
        if (Util.equals((EmployeePosition) readField(teamLeaderPositionIndex, txn), propertyChangeEvent.getOwner())) {
            formEntryUpdated = syncFilledEntries((EmployeePosition) readField(teamLeaderPositionIndex, txn), _filledFormEntries);
        } else if (propertyChangeEvent.getOwner() instanceof EmployeeFormEntryCategory) {
            formEntryUpdated = syncFilledEntries((EmployeePosition) readField(teamLeaderPositionIndex, txn), _filledFormEntries);
        }

        if (formEntryUpdated) {
            checkFormEntryChangeOK();
        }
    }

    /**
     * Builds the map sent to the client by extending the superclass map with the leader, phase,
     * role, blocking, rating and section keys. Rating values use the prefix teamLeader_, while
     * addSuperVisorRatingStatistics uses employee_.
     */
    @Override
    public @NotNull Map<String, Object> getPanelData() {
        Transaction txn = Transaction.current();
        Map<String, Object> data = super.getPanelData();
        data.put("key_type", NodeMetaInfo.getNodeMetaInfo(NodeIDs.EMPLOYEE_FORM).getTypeName());
        data.put("oid", getObjectID());
        data.put("talkType", _talkType);
        data.put("teamLeader", _teamLeader.createIdentifiableView());
        data.put("additionalTeamLeader", readField(additionalTeamLeaderIndex, txn) == null ? null
                : ((User) readField(additionalTeamLeaderIndex, txn)).createIdentifiableView());
        data.put("teamLeaderEmployeeForm", readField(teamLeaderFormIndex, txn) == null ? null
                : ((AbstractEmployeeForm) readField(teamLeaderFormIndex, txn)).createIdentifiableView());
        data.put("role", computeRole());
        data.put("phase", (Phase) readField(phaseIndex, txn));
        data.put("phaseState", (PhaseState) readField(phaseStateIndex, txn));
        data.put("isHREmployee", _hrEmployee);

        // The leader's entry categories are listed only when a position is stored and the talk
        // type rates the supervisor. Otherwise an empty list is sent.
        List<?> idViewEntryList = readField(teamLeaderPositionIndex, txn) != null && _talkType.isRateSuperviserType()
                ? SarahServerUtil.convertToIdentifiableViewArrayList(((EmployeePosition) readField(teamLeaderPositionIndex, txn)).getFormEntryClasses())
                : Collections.emptyList();

        data.put("teamLeaderformEntryCategories", idViewEntryList);
        if (readField(teamLeaderPositionIndex, txn) != null && _talkType.isRateSuperviserType()) {
            for (EmployeeFormEntryCategory category : ((EmployeePosition) readField(teamLeaderPositionIndex, txn)).getFormEntryClasses()) {
                List<Long> entryOidList = category.getFormEntries().stream()
                        .map(DefaultIdentifiable::getObjectID)
                        .collect(Collectors.toList());
                // Each category gets its own key with the OIDs of its entries. For example,
                // category 42 yields teamLeader_formEntryClass_42.
                data.put("teamLeader_formEntryClass_" + category.getObjectID(), entryOidList);
            }
        }

        for (FilledFormEntry filledFormEntry : _filledFormEntries.values()) {
            filledFormEntry.fillPanelData("teamLeader_", data);
        }

        data.put("isFormBlocked", (Boolean) readField(blockedIndex, txn));
        data.put("isUnblockingAllowed", canUnblock());

        User previousTeamLeader = getPreviousTeamLeader();
        // When there is no previous EmployeeForm, Name.NIL is sent.
        data.put("previousTeamLead", previousTeamLeader == null ? Name.NIL : previousTeamLeader.getName());
        // A blocked form withholds all five sections, including the data copied from the previous
        // form. Task description and satisfaction ratings are still sent.
        if (!(Boolean) readField(blockedIndex, txn)) {
            for (XMLAndPanelData xmlAndPanelData : _formData.values()) {
                xmlAndPanelData.fillPanelData(data);
            }
        }
        _taskDescriptionData.fillPanelData(data);
        Map<SatisfactionFactor, SatisfactionRatingContainer> ratingMap = new HashMap<>();
        for (Map.Entry<SatisfactionFactor, SatisfactionRating> entry : _satisfactionRatings.entrySet()) {
            ratingMap.put(entry.getKey(), entry.getValue().createContainer());
        }
        data.put("satisfactionRatings", ratingMap);
        return data;
    }

    /**
     * Applies client edits in this order: leader ratings (employee only), then the sections and
     * task description, then an HR change of the four-eyes leader, then the automatic state step,
     * and finally satisfaction ratings.
     */
    @Override
    public void setPanelData(Map<String, Object> panelData) {
        Transaction txn = Transaction.current();
        super.setPanelData(panelData);
        // Only the employee's own edits update the leader ratings. Entries that updateByAndCheck
        // reports as incomplete are passed together to checkRatingComments.
        if (computeRole() == EmployeeRole.EMPLOYEE) {
            List<FilledFormEntry> unfilledEntries = new ArrayList<>();
            for (FilledFormEntry filledFormEntry : _filledFormEntries.values()) {
                if (!filledFormEntry.updateByAndCheck(this, EmployeeRole.EMPLOYEE, getPhase(), "teamLeader_", panelData)) {
                    unfilledEntries.add(filledFormEntry);
                }
            }
            checkRatingComments(unfilledEntries, UIText.DE("Bewertung Führungskraft"));
        }
        // The sections are updated even while the form is blocked.
        for (XMLAndPanelData xmlAndPanelData : _formData.values()) {
            xmlAndPanelData.updateByPanelData(panelData);
        }

        _taskDescriptionData.updateByPanelData(panelData);
        // HR may change the four-eyes leader only while the phase lies between INIT and EMPLOYEE.
        if (SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION)
                && ((Phase) readField(phaseIndex, txn)).between(Phase.INIT, Phase.EMPLOYEE)) {
            User additionalTeamLeader = (User) panelData.get("additionalTeamLeader");
            // For a trial talk a missing value is accepted, but nothing is written, so any stored
            // four-eyes leader is kept.
            if (additionalTeamLeader == null) {
                if (_talkType.isTrialTalk()) {
                    // trial talks need no four-eyes supervisor
                } else {
                    throw new IllegalUserActionException(UIText.textDE("Für die Gesprächsart '%1' muss eine 4-Augen-Führungskraft existieren!").param("%1", _talkType.getText()).build());
                }
            } else if (additionalTeamLeader.equals(getEmployee()) || additionalTeamLeader.equals(_teamLeader)) {
                throw new IllegalUserActionException(UIText.DE("Mitarbeiter, Führungskraft und 4-Augen-Führungskraft müssen verschiedene Personen sein!"));
            } else if (!additionalTeamLeader.equals((User) readField(additionalTeamLeaderIndex, txn))) {
                writeField(additionalTeamLeader, additionalTeamLeaderIndex, txn);
                fireVetoerModified();
            }
        }

        // A save in SIGN finishes the form once the signature is complete. Any other save of a
        // form in state PLEASE_START moves it to WORK_IN_PROGRESS, so the first edit starts the
        // step.
        if (readField(phaseIndex, txn) == Phase.SIGN && readField(phaseStateIndex, txn) != PhaseState.FINISHED
                && getSignature().isSigned()) {
            writeField(PhaseState.FINISHED, phaseStateIndex, txn);
            ChangeEventService.get().create(this, this, 5039, new ChangeEventParameter[]{
                    new PhaseParameter((Phase) readField(phaseIndex, txn)),
                    new PhaseStateParameter((PhaseState) readField(phaseStateIndex, txn))});
        } else if (readField(phaseStateIndex, txn) == PhaseState.PLEASE_START) {
            writeField(PhaseState.WORK_IN_PROGRESS, phaseStateIndex, txn);
            ChangeEventService.get().create(this, this, 5039, new ChangeEventParameter[]{
                    new PhaseParameter((Phase) readField(phaseIndex, txn)),
                    new PhaseStateParameter((PhaseState) readField(phaseStateIndex, txn))});
        }


        // The client must send satisfactionRatings. Each key it contains is looked up in
        // _satisfactionRatings and updated there.
        Map<SatisfactionFactor, SatisfactionRatingContainer> ratings = (Map<SatisfactionFactor, SatisfactionRatingContainer>)
                panelData.get("satisfactionRatings");
        for (Map.Entry<SatisfactionFactor, SatisfactionRatingContainer> ratingEntry : ratings.entrySet()) {
            _satisfactionRatings.get(ratingEntry.getKey()).updateBy(this, ratingEntry.getValue());
        }

    }

    /**
     * The node symbol depends on both phase and state.
     */
    @Override
    public @NotNull Symbol getOriginSymbol() {
        Transaction txn = Transaction.current();
        return ((Phase) readField(phaseIndex, txn)).getSymbol((PhaseState) readField(phaseStateIndex, txn));
    }

    /**
     * Advances the workflow only if the form is still in the step the caller saw, so a stale
     * request does nothing. Worked example: from TALK/WORK_IN_PROGRESS the state becomes FINISHED,
     * and then the phase moves to TALK's next phase with PLEASE_START, emitting two events. From a
     * FINISHED step, only HR or the supervisor move on, and nothing moves past SIGN.
     */
    public void nextStep(Phase phase, PhaseState phaseState) throws LockingException {
        Transaction txn = Transaction.current();
        if ((Phase) readField(phaseIndex, txn) != phase || (PhaseState) readField(phaseStateIndex, txn) != phaseState) {
            // the form is not in the given step, nothing to do
            return;
        }
        // The lock check comes after the step comparison, so a stale request returns without
        // checking locks.
        checkNotLocked();
        if (readField(phaseStateIndex, txn) != PhaseState.FINISHED) {
            writeField(PhaseState.FINISHED, phaseStateIndex, txn);
            ChangeEventService.get().create(this, this, 5039, new ChangeEventParameter[]{
                    new PhaseParameter((Phase) readField(phaseIndex, txn)),
                    new PhaseStateParameter((PhaseState) readField(phaseStateIndex, txn))});
            // TALK and every trial-talk phase move on at once after finishing. Trial talks
            // validate the finished step first, so an invalid form throws before the phase
            // changes.
            if (readField(phaseIndex, txn) == Phase.TALK || _talkType.isTrialTalk()) {
                if (_talkType.isTrialTalk()) {
                    PhaseValidatorFactory.createValidator((Phase) readField(phaseIndex, txn))
                            .validateThrowIllegalUserActionException((PhaseState) readField(phaseStateIndex, txn), this);
                }
                writeField(((Phase) readField(phaseIndex, txn)).getNextPhase(), phaseIndex, txn);
                writeField(PhaseState.PLEASE_START, phaseStateIndex, txn);
                ChangeEventService.get().create(this, this, 5039, new ChangeEventParameter[]{
                        new PhaseParameter((Phase) readField(phaseIndex, txn)),
                        new PhaseStateParameter((PhaseState) readField(phaseStateIndex, txn))});
            }
            scheduleModelEditEvent();
        } else if (readField(phaseIndex, txn) == Phase.SIGN
                || !(SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION)
                || computeRole() == EmployeeRole.SUPERVISOR)) {
            // nothing to do
        } else {
            // Entering PREPARE goes straight to WORK_IN_PROGRESS, while any other phase starts at
            // PLEASE_START.
            writeField(((Phase) readField(phaseIndex, txn)).getNextPhase(), phaseIndex, txn);
            writeField(readField(phaseIndex, txn) == Phase.PREPARE ? PhaseState.WORK_IN_PROGRESS : PhaseState.PLEASE_START,
                    phaseStateIndex, txn);
            scheduleModelEditEvent();
            ChangeEventService.get().create(this, this, 5039, new ChangeEventParameter[]{
                    new PhaseParameter((Phase) readField(phaseIndex, txn)),
                    new PhaseStateParameter((PhaseState) readField(phaseStateIndex, txn))});
        }

        // The step reached is always validated, including when nothing changed, and a failure
        // throws IllegalUserActionException.
        PhaseValidatorFactory.createValidator((Phase) readField(phaseIndex, txn))
                .validateThrowIllegalUserActionException((PhaseState) readField(phaseStateIndex, txn), this);
    }

    /**
     * Lets HR move the form back to an earlier step. Callers without HR permission change nothing,
     * but their requested step is still validated.
     */
    public void setPhase(Phase phase, PhaseState phaseState) throws LockingException {
        Transaction txn = Transaction.current();
        checkNotLocked();
        if (SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION)) {
            // Rejected when the target phase is a later one, or is the current one and the target
            // state's ordinal is not below the current state's. A target in an earlier phase always
            // passes this check.
            if (((Phase) readField(phaseIndex, txn)).ordinal() < phase.ordinal() || (readField(phaseIndex, txn) == phase
                    && ((PhaseState) readField(phaseStateIndex, txn)).ordinal() <= phaseState.ordinal())) {
                throw new IllegalUserActionException(UIText.DE("Phase und Status können nur zurückgesetzt werden!"));
            }
            // A reset that starts in SIGN clears the signature, so a form moved back must be
            // signed again.
            if (readField(phaseIndex, txn) == Phase.SIGN) {
                getSignature().clear();
            }
            writeField(phase, phaseIndex, txn);
            writeField(phaseState, phaseStateIndex, txn);
            ChangeEventService.get().create(this, this, 5039, new ChangeEventParameter[]{
                    new PhaseParameter(phase), new PhaseStateParameter(phaseState)});
            scheduleModelEditEvent();
        }
        PhaseValidatorFactory.createValidator(phase).validateThrowIllegalUserActionException(phaseState, this);
    }


    /**
     * Records the employee's signature after checking their password. This happens only while the
     * form is in SIGN and not yet finished; otherwise the method returns silently.
     */
    public void signEmployee(Password password) throws LNAuthenticateException, LockingException {
        Transaction txn = Transaction.current();
        checkNotLocked();
        if (readField(phaseIndex, txn) != Phase.SIGN || readField(phaseStateIndex, txn) == PhaseState.FINISHED) {
            return;
        }
        // Users who authenticate externally have no password to check here and are rejected.
        if (getEmployee().getAuthenticationDelegate().isExternalAuthenticationUser()) {
            throw new LNAuthenticateException(LNAuthenticateException.ErrorType.INVALID_AUTHENTICATION_METHOD);
        }
        // checkPassword runs before signEmployee, so a wrong password throws before any signature
        // is stored.
        getEmployee().getAuthenticationDelegate().checkPassword(password);
        getSignature().signEmployee();
        // The state becomes FINISHED only when getSignature().isSigned() reports the signature as
        // complete. Otherwise only the employee's part is stored and the step stays open.
        if (getSignature().isSigned()) {
            writeField(PhaseState.FINISHED, phaseStateIndex, txn);
            ChangeEventService.get().create(this, this, 5039, new ChangeEventParameter[]{
                    new PhaseParameter((Phase) readField(phaseIndex, txn)),
                    new PhaseStateParameter((PhaseState) readField(phaseStateIndex, txn))});
        }
        scheduleModelEditEvent();
    }

    public User getTeamLeader() {
        return _teamLeader;
    }

    /**
     * Returns false and adds nothing until the form reaches TEAM_L. From then on, every leader
     * rating contributes under the prefix employee_.
     */
    @Override
    public boolean addSuperVisorRatingStatistics(FormularRatingStatistics statistics) {
        Transaction txn = Transaction.current();
        if (!((Phase) readField(phaseIndex, txn)).isEqualOrLater(Phase.TEAM_L)) {
            return false;
        }

        for (FilledFormEntry filledFormEntry : _filledFormEntries.values()) {
            filledFormEntry.addToStatistics("employee_", statistics);
        }
        return true;
    }

    /**
     * The assert requires a blocked form. A caller allowed by canUnblock clears the flag, which
     * lets getPanelData send the sections again.
     */
    public void unblock() {
        Transaction txn = Transaction.current();
        assert (Boolean) readField(blockedIndex, txn);
        if (!canUnblock()) {
            throw new IllegalStateException("Employee forms may only be unblocked by members of HR or the previous team lead!");
        }
        writeField(false, blockedIndex, txn);
        scheduleModelEditEvent();
    }

    /**
     * Returns null for talk types that do not rate the supervisor, because the map stays empty for
     * them.
     */
    SatisfactionRating getSatisfactionRating(SatisfactionFactor key) {
        return _satisfactionRatings.get(key);
    }

    @Nullable
    User getAdditionalTeamLeader() {
        Transaction txn = Transaction.current();
        return (User) readField(additionalTeamLeaderIndex, txn);
    }

    /**
     * Change events are suppressed while the form is in PREPARE, even if the superclass would log
     * them.
     */
    @Override
    protected boolean logChangeEvents() {
        Transaction txn = Transaction.current();
        if (!super.logChangeEvents()) {
            return false;
        }
        if (readField(phaseIndex, txn) == Phase.PREPARE) {
            return false; // no change events are logged while preparing
        }
        return true;
    }

    @Override
    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(dpSectionClassNames);
    }

    /**
     * The form node accepts no child nodes.
     */
    @Override
    protected AddableChildrenConfig getAddableChildrenConfig() {
        return AddableChildrenConfig.empty();
    }

    @Override
    protected void configureNode(@NotNull CopyContext copyContext, @NotNull Node newNode) {
    }

    /**
     * Writes the attributes and children that the restore constructor and restoreFromXML read
     * back. The optional OIDs are written only when set, which matches the containsAttribute
     * checks there.
     */
    @Override
    protected void fillXMLElement2(LNElement element) {
        Transaction txn = Transaction.current();
        super.fillXMLElement2(element);
        element.setAttribute("talkType", XMLUtil.toString(_talkType.name()));
        element.setAttribute("teamLeaderOID", XMLUtil.toString(_teamLeader.getObjectID()));
        element.setAttribute("isHREmployee", XMLUtil.toString(_hrEmployee));
        if (readField(additionalTeamLeaderIndex, txn) != null) {
            element.setAttribute("additionalTeamLeaderOID",
                    XMLUtil.toString(((User) readField(additionalTeamLeaderIndex, txn)).getObjectID()));
        }
        if (readField(teamLeaderPositionIndex, txn) != null) {
            element.setAttribute("teamLeaderPositionOID",
                    XMLUtil.toString(((EmployeePosition) readField(teamLeaderPositionIndex, txn)).getObjectID()));
        }
        if (readField(teamLeaderFormIndex, txn) != null) {
            element.setAttribute("teamLeaderFormOID",
                    XMLUtil.toString(((AbstractEmployeeForm) readField(teamLeaderFormIndex, txn)).getObjectID()));
        }
        element.setAttribute("phase", XMLUtil.toString(((Phase) readField(phaseIndex, txn)).name()));
        element.setAttribute("phaseState", XMLUtil.toString(((PhaseState) readField(phaseStateIndex, txn)).name()));
        // Leader ratings use the child name FilledTeamLeaderFormEntry, each section uses its
        // _formData key, and ratings use SatisfactionRating.
        for (FilledFormEntry entry : _filledFormEntries.values()) {
            element.addChild(entry.toXMLElement("FilledTeamLeaderFormEntry"));
        }
        for (Map.Entry<String, XMLAndPanelData> entry : _formData.entrySet()) {
            element.addChild(entry.getValue().getXMLElement(entry.getKey()));
        }
        element.addChild(_taskDescriptionData.getXMLElement("TaskDescriptionData"));
        for (SatisfactionRating rating : _satisfactionRatings.values()) {
            element.addChild(rating.createXMLElement("SatisfactionRating"));
        }
        element.setAttribute("isFormBlocked", XMLUtil.toString(((Boolean) readField(blockedIndex, txn)).booleanValue()));

    }

    @Override
    protected HierarchyElement newInstance(CopyContext copyContext) {
        return new EmployeeForm(this);
    }

    SalaryAdjustment getSalaryAdjustment() {
        return (SalaryAdjustment) _formData.get("salaryAdjustment");
    }

    PerformanceReview getPerformanceReview() {
        return (PerformanceReview) _formData.get("performanceReview");
    }

    Development getDevelopment() {
        return (Development) _formData.get("development");
    }

    /**
     * Without a leader form it returns true. It checks each leader rating only when the leader
     * form has more than one team member form. For example, with a single member form it returns
     * true even if entries are empty.
     */
    boolean hasFilledEmployeeData() {
        Transaction txn = Transaction.current();
        if (readField(teamLeaderFormIndex, txn) == null) {
            return true;
        }
        if (((AbstractEmployeeForm) readField(teamLeaderFormIndex, txn)).getTeamMemberFormCount() > 1) {
            for (FilledFormEntry entry : _filledFormEntries.values()) {
                if (!entry.hasFilledEmployeeData()) {
                    return false;
                }
            }
        }
        return true;
    }

    TalkType getTalkType() {
        return _talkType;
    }

    /**
     * After the superclass check, it forbids rating entry changes once the phase is TEAM_L or
     * later, or once EMPLOYEE is FINISHED. The message names the form and its current phase.
     */
    @Override
    protected void checkFormEntryChangeOK() {
        Transaction txn = Transaction.current();
        super.checkFormEntryChangeOK();
        if (((Phase) readField(phaseIndex, txn)).isEqualOrLater(Phase.TEAM_L) ||
                (readField(phaseIndex, txn) == Phase.EMPLOYEE && readField(phaseStateIndex, txn) == PhaseState.FINISHED)) {
            throw new IllegalUserActionException(UIText.textDE("Die Änderung kann nicht durchgeführt werden, da das Gesprächsformular '%1' bereits in Phase '%2' ist!")
                    .param("%1", getName()).param("%2", ((Phase) readField(phaseIndex, txn)).getText()).build());
        }
    }

    @Override
    protected boolean hasTeamL() {
        return true;
    }

    /**
     * Checks are made in this order: employee, leader, four-eyes leader. A user matching more than
     * one of these gets the first role. The constructor's distinctness check keeps these roles
     * apart for new forms.
     */
    @Override
    protected EmployeeRole computeRole() {
        Transaction txn = Transaction.current();
        User currentUser = UserModel.currentUser();
        if (Util.equals(getEmployee(), currentUser)) {
            return EmployeeRole.EMPLOYEE;
        }
        if (Util.equals(_teamLeader, currentUser)) {
            return EmployeeRole.SUPERVISOR;
        }
        if (Util.equals((User) readField(additionalTeamLeaderIndex, txn), currentUser)) {
            return EmployeeRole.FOUR_EYES_SUPERVISOR;
        }
        return EmployeeRole.NONE;
    }

    @Override
    protected Phase getPhase() {
        Transaction txn = Transaction.current();
        return (Phase) readField(phaseIndex, txn);
    }

    /**
     * Restores the parts that need other imported objects through finalizers of the global import
     * finalizer, and restores the self-contained parts immediately. The position, leader form and
     * leader ratings are set only when the import is finalized, so they are still absent right
     * after construction.
     */
    private void restoreFromXML(LNElement elementToRestore) throws DecodingException {
        Transaction txn = Transaction.current();

        if (XMLUtil.containsAttribute(elementToRestore, "teamLeaderPositionOID")) {
            // Sets the leader position in a finalizer using the OID stored in the
            // teamLeaderPositionOID attribute.
            XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new XMLImportIdentifiableSetter<EmployeeForm, EmployeePosition>(this, elementToRestore, "teamLeaderPositionOID") {
                @Override
                protected void set(EmployeeForm employeeForm, EmployeePosition teamLeaderPosition) {
                    Transaction txn = Transaction.current();
                    employeeForm.writeField(teamLeaderPosition, teamLeaderPositionIndex, txn);
                }
            });
        }

        if (XMLUtil.containsAttribute(elementToRestore, "teamLeaderFormOID")) {
            XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new XMLImportIdentifiableSetter<EmployeeForm, AbstractEmployeeForm>(this, elementToRestore, "teamLeaderFormOID") {
                @Override
                protected void set(EmployeeForm employeeForm, AbstractEmployeeForm teamLeaderForm) {
                    Transaction txn = Transaction.current();
                    employeeForm.writeField(teamLeaderForm, teamLeaderFormIndex, txn);
                }
            });
        }

        // The elements are captured now, because the finalizer builds the FilledFormEntry objects
        // only when the import is finalized.
        final List<LNElement> teamLeaderfilledFormEntryElements = elementToRestore.getChildren("FilledTeamLeaderFormEntry");

        XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new XMLImportIdentifiableFinalizer<EmployeeForm>(this) {
            @Override
            protected void run(EmployeeForm employeeForm) {
                Transaction txn = Transaction.current();
                for (LNElement filledFormEntryElement : teamLeaderfilledFormEntryElements) {
                    FilledFormEntry filledFormEntry = new FilledFormEntry(employeeForm, filledFormEntryElement);
                    // The map is read through filledFormEntriesIndex2, which addresses the same
                    // position as _filledFormEntries. Each entry is keyed by its form entry OID,
                    // as in the constructor.
                    PersistentMap<Long, FilledFormEntry> teamLeaderFilledFormEntries =
                            (PersistentMap<Long, FilledFormEntry>) employeeForm.readField(filledFormEntriesIndex2, txn);
                    teamLeaderFilledFormEntries.put(filledFormEntry.getFormEntry().getObjectID(), filledFormEntry);
                }

            }
        });

        _formData.put("development", new Development(elementToRestore.getChild("development"), getObjectID()));
        _formData.put("generalEmployeeData", new GeneralEmployeeData(elementToRestore.getChild("generalEmployeeData"), getObjectID()));
        _formData.put("performanceReview", new PerformanceReview(elementToRestore.getChild("performanceReview"), getObjectID()));
        _formData.put("salaryAdjustment", new SalaryAdjustment(elementToRestore.getChild("salaryAdjustment"), getObjectID()));
        _formData.put("signature", new Signature(elementToRestore.getChild("signature"), getObjectID()));
        if (_talkType.isRateSuperviserType()) {
            // Ratings from the XML replace the defaults. Any factor missing from the export gets a
            // fresh rating, so every factor is present afterwards.
            Set<SatisfactionFactor> ratingsLeft = new HashSet<>(Arrays.asList(SatisfactionFactor.values()));
            for (LNElement element : elementToRestore.getChildren("SatisfactionRating")) {
                SatisfactionRating rating = new SatisfactionRating(this, element);
                SatisfactionFactor key = rating.getSatisfactionFactor();
                _satisfactionRatings.put(key, rating);
                ratingsLeft.remove(key);
            }
            for (SatisfactionFactor factor : ratingsLeft) {
                _satisfactionRatings.put(factor, new SatisfactionRating(factor));
            }
        }
        // Overwrites the false written by the restore constructor. Exports without isFormBlocked
        // restore as unblocked.
        writeField(XMLUtil.getBoolean(elementToRestore, "isFormBlocked", false), blockedIndex, txn);

    }

    private Signature getSignature() {
        return (Signature) _formData.get("signature");
    }

    private GeneralEmployeeData getGeneralEmployeeData() {
        return (GeneralEmployeeData) _formData.get("generalEmployeeData");
    }


    /**
     * Throws whenever any lock owner holds this form, including a lock held by the current
     * transaction.
     */
    private void checkNotLocked() throws LockingException {
        LockOwner lockOwner = Transaction.current().getIMDB().getLockManager().getLockOwner(this);
        if (lockOwner != null) {
            throw createLockingException(lockOwner);
        }
    }

    /**
     * Only a previous EmployeeForm is used. With the same leader, each rating present in both
     * forms is copied by form entry OID. With a different leader, the flag is set to blocked
     * unless the current user may see the old data: for HR-employee forms only a master editor
     * with all permissions, for other forms anyone with HR permission. General data, development
     * and task description are always carried over.
     */
    private void copyPreviousFormData() {
        Transaction txn = Transaction.current();
        AbstractEmployeeForm previousForm = getPreviousForm();
        if (previousForm instanceof EmployeeForm) {
            EmployeeForm facadePreviousForm = (EmployeeForm) previousForm;
            if (Util.equals(facadePreviousForm.getTeamLeader(), getTeamLeader())) {
                for (Map.Entry<Long, FilledFormEntry> entry : facadePreviousForm._filledFormEntries.entrySet()) {
                    FilledFormEntry currentEntry = _filledFormEntries.get(entry.getKey());
                    if (currentEntry != null) {
                        currentEntry.copyFrom(this, entry.getValue(), false);
                    }
                }
            } else if (_hrEmployee) {
                User user = UserModel.currentUser();
                boolean blocked = (user == null || !user.isMasterAndEditorWithAllPermissions());
                writeField(blocked, blockedIndex, txn);
            } else {
                boolean isBlocked = !SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION);
                writeField(isBlocked, blockedIndex, txn);
            }
            getGeneralEmployeeData().updateByPreviousFormData(facadePreviousForm.getDevelopment(), facadePreviousForm.getGeneralEmployeeData());
            _taskDescriptionData.updateByPreviousFormData(facadePreviousForm._taskDescriptionData);
        }
    }

    /**
     * Only a blocked form can be unblocked. HR permission is enough for forms not marked as
     * HR-employee forms. Otherwise the user must be logged in and be either a master editor with
     * all permissions or the previous form's leader.
     */
    private boolean canUnblock() {
        Transaction txn = Transaction.current();
        if (!(Boolean) readField(blockedIndex, txn)) {
            return false;
        }
        if (!_hrEmployee && SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION)) {
            return true;
        }
        User currentUser = UserModel.currentUser();
        if (currentUser == null) {
            return false;
        }
        if (currentUser.isMasterAndEditorWithAllPermissions()) {
            return true;
        }
        User previousTeamLeader = getPreviousTeamLeader();

        return currentUser.equals(previousTeamLeader);
    }

    /**
     * Returns null when the previous form is missing or is not an EmployeeForm.
     */
    @Nullable
    private User getPreviousTeamLeader() {
        AbstractEmployeeForm previousForm = getPreviousForm();
        return previousForm instanceof EmployeeForm ? ((EmployeeForm) previousForm)._teamLeader : null;

    }

    /**
     * Positions 0 to 15 belong to the superclass. Positions 16 to 28 map to this class's fields,
     * in the same order as the index constants. Any higher position throws.
     */
    @SuppressWarnings({"unchecked", "ForLoopThatDoesntUseLoopVariable", "WhileLoopReplaceableByForEach", "EnhancedSwitchMigration", "SwitchStatementWithTooFewBranches"})
    @Override
    public Object _ln_getFieldValue(int position) {
        if (position < 16) { // fields of the superclass
            return super._ln_getFieldValue(position);
        }
        switch (position - 16) {
            case 0:
                return _talkType;
            case 1:
                return _teamLeader;
            case 2:
                return _hrEmployee;
            case 3:
                return _filledFormEntries;
            case 4:
                return _formData;
            case 5:
                return _taskDescriptionData;
            case 6:
                return _satisfactionRatings;
            case 7:
                return _additionalTeamLeader;
            case 8:
                return _teamLeaderForm;
            case 9:
                return _teamLeaderPosition;
            case 10:
                return _phase;
            case 11:
                return _phaseState;
            case 12:
                return _blocked;
            default: {
                throw new IllegalStateException("wrong index: " + position);
            }
        }
    }

    /**
     * Stores a value for the same position mapping used by _ln_getFieldValue. The casts throw
     * ClassCastException on a value of the wrong type.
     */
    @SuppressWarnings({"ForLoopThatDoesntUseLoopVariable", "WhileLoopReplaceableByForEach", "EnhancedSwitchMigration", "SwitchStatementWithTooFewBranches"})
    @Override
    public void _ln_setFieldValue(int position, Object value) {
        if (position < 16) { // fields of the superclass
            super._ln_setFieldValue(position, value);
            return;
        }
        switch (position - 16) {
            case 0:
                this._talkType = (TalkType) value;
                return;
            case 1:
                this._teamLeader = (User) value;
                return;
            case 2:
                this._hrEmployee = (Boolean) value;
                return;
            case 3:
                this._filledFormEntries = (PersistentMap<Long, FilledFormEntry>) value;
                return;
            case 4:
                this._formData = (PersistentMap<String, XMLAndPanelData>) value;
                return;
            case 5:
                this._taskDescriptionData = (TaskDescriptionData) value;
                return;
            case 6:
                this._satisfactionRatings = (PersistentMap<SatisfactionFactor, SatisfactionRating>) value;
                return;
            case 7:
                this._additionalTeamLeader = (User) value;
                return;
            case 8:
                this._teamLeaderForm = (AbstractEmployeeForm) value;
                return;
            case 9:
                this._teamLeaderPosition = (EmployeePosition) value;
                return;
            case 10:
                this._phase = (Phase) value;
                return;
            case 11:
                this._phaseState = (PhaseState) value;
                return;
            case 12:
                this._blocked = (Boolean) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + position);
        }
    }

    /**
     * The count is 16 superclass positions plus 13 fields of this class.
     */
    @Override
    public int _ln_getFieldCount() {
        return 16 + 13;
    }

    /**
     * These are the persistent field names, which differ in part from both the Java names and the
     * XML attribute names, for example teamLeaderFilledFormEntries and isBlocked.
     */
    @Override
    public String _ln_getFieldName(int position) {
        if (position < 16) { // fields of the superclass
            return super._ln_getFieldName(position);
        }
        switch (position - 16) {
            case 0:
                return "talkType";
            case 1:
                return "teamLeader";
            case 2:
                return "isHREmployee";
            case 3:
                return "teamLeaderFilledFormEntries";
            case 4:
                return "formDatas";
            case 5:
                return "taskDescriptionData";
            case 6:
                return "satisfactionRatings";
            case 7:
                return "additionalTeamLeader";
            case 8:
                return "teamLeaderForm";
            case 9:
                return "teamLeaderPosition";
            case 10:
                return "phase";
            case 11:
                return "phaseState";
            case 12:
                return "isBlocked";
            default: {
                throw new IllegalStateException("wrong index: " + position);
            }
        }
    }

    /**
     * None of the 13 fields of this class is a swapped field.
     */
    @Override
    public boolean _ln_isSwappedField(int position) {
        if (position < 16) { // fields of the superclass
            return super._ln_isSwappedField(position);
        }
        switch (position - 16) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            case 4:
                return false;
            case 5:
                return false;
            case 6:
                return false;
            case 7:
                return false;
            case 8:
                return false;
            case 9:
                return false;
            case 10:
                return false;
            case 11:
                return false;
            case 12:
                return false;
            default: {
                throw new IllegalStateException("wrong index: " + position);
            }
        }
    }

    /**
     * Reads through the current transaction's change manager at position 16 plus the index. The
     * caller casts the result to the field's type.
     */
    private Object readField(int index, Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, 16 + index, txn);
    }

    /**
     * Writes through the change manager at the same position scheme. Values written here are
     * returned by later readField calls.
     */
    private void writeField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, 16 + index, value, txn);
    }

    private Object readSwapField2(int index, Transaction txn) {
        return txn.readSwapData(this, super._ln_getFieldCount() + index);
    }

    private void writeSwapField2(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, super._ln_getFieldCount() + index, (Data) value);
    }

    /**
     * Only the superclass constructor runs here, and no field of this class is set.
     */
    public EmployeeForm(LogConstructorElement element) {
        super(element);
    }

    /**
     * Only the superclass constructor runs here, and no field of this class is set.
     */
    public EmployeeForm(InstanceConstructorElement element) {
        super(element);
    }

}
