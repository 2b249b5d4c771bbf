/*
 * Keeps one person's anonymous rating of another employee form as a tree node, with one filled
 * entry per criterion of that form's employee position. The filled entries sit in a persistent map
 * keyed by the criterion's object ID, and syncFilledEntries keeps that map in line with the
 * position's entry categories. Panel data sends the entries under the "teamLeader_" prefix, and
 * only the user held in employee can write them back. Listener callbacks re-sync or drop entries
 * when the position, a category or a criterion changes. A finished rating rejects such changes,
 * and only users with the HR permission can reopen it. XML export writes the references and
 * entries, and import restores them through global finalizers.
 */
package com.calnolio.adam.database.model.employee;

import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.FormularRatingStatistics;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableFinalizer;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableSetter;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserModel;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_util.Util;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class AnonymousRatingForm extends TaskableNode implements TeamMemberForm, KillingVetoer, PersistentListener, PersistentPropertyChangeListener,
        DefaultObjectGraphMember
{
    /**
     * Client section classes that getDPSectionJavaClassNames hands to the node framework.
     */
    private static String [] dpSectionClassNames = new String [] {
            "com.calnolio.adam.client.sections.employee.AnonymousRatingFormDPSection"
    };

    private User employee;

    /**
     * Keyed by the criterion's object ID. The constructor fills it through syncFilledEntries, and
     * after an XML import a finalizer fills it.
     */
    private PersistentMap<Long, FilledFormEntry> teamLeaderFilledFormEntries = new PersistentHashMap<>();

    /**
     * Stays null after the XML constructor until its finalizer runs, which is why register checks
     * for null.
     */
    private AbstractEmployeeForm formToRate;

    /**
     * Lock flag: while true, structural changes fail in ensureNotFinished, and only HR can change
     * it through setFinished.
     */
    private boolean finished;


    /**
     * The entry map starts empty, so syncFilledEntries builds one filled entry for each criterion
     * of the rated form's position.
     */
    public AnonymousRatingForm (User employee, AbstractEmployeeForm formToRate) {
        super();

        this.employee = employee;
        this.formToRate = formToRate;
        this.finished = false;

        setSymbol(NodeMetaInfo.getNodeMetaInfo(NodeIDs.ANONYMOUS_RATING_FORM).getSymbol());

        formToRate.addTeamMemberForm(this);
        AbstractEmployeeForm.syncFilledEntries(formToRate.getEmployeePosition(), teamLeaderFilledFormEntries);
    }


    /**
     * Reads only the employee and the flag here; formToRate and the entries come from finalizers
     * that the global XMLImportFinalizer runs later.
     */
    public AnonymousRatingForm (LNElement element) {
        super(element);

        employee = XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "employeeOID");
        finished = XMLUtil.getBoolean(element, "finished", false);

        addXmlFinalizers(element);
    }


    private void addXmlFinalizers (LNElement element) {
        XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(
                new XMLImportIdentifiableSetter<AnonymousRatingForm, AbstractEmployeeForm>(this, element, "formToRateOID") {
                    @Override
                    protected void set (AnonymousRatingForm self, AbstractEmployeeForm ether) {
                        self.formToRate = ether;
                    }
                }
        );

        // The child list is read now so the finalizer can use it after this constructor has
        // returned.
        final List<LNElement> teamLeaderfilledFormEntryElements = element.getChildren("FilledTeamLeaderFormEntry");

        XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(
                new XMLImportIdentifiableFinalizer<AnonymousRatingForm>(this) {
                    @Override
                    protected void run (AnonymousRatingForm self) {
                        for (LNElement filledFormEntryElement : teamLeaderfilledFormEntryElements) {
                            FilledFormEntry entry = new FilledFormEntry(self, filledFormEntryElement);
                            // Uses the same key as subjectKilled, the criterion's object ID, so an
                            // element that appears twice for one criterion keeps only the last.
                            self.teamLeaderFilledFormEntries.put(entry.getFormEntry().getObjectID(), entry);
                        }
                    }
                }
        );
    }


    /**
     * Always throws, and newInstance calls it, so every copy of this node fails with this message.
     */
    public AnonymousRatingForm (AnonymousRatingForm original) {
        throw new IllegalUserActionException(UIText.DE("Anonyme Bewertungen können nicht kopiert werden!"));
    }


    @Override
    public NodeID getNodeID () {
        return NodeIDs.ANONYMOUS_RATING_FORM;
    }


    @NotNull
    @Override
    public Map<String, Object> getPanelData() {
        // Adds this node's keys to the map that super builds.
        Map<String,Object> panelData = super.getPanelData();

        panelData.put("key_type",NodeMetaInfo.getNodeMetaInfo(NodeIDs.ANONYMOUS_RATING_FORM).getTypeName());
        panelData.put("oid",getObjectID());
        panelData.put("employee",employee.createIdentifiableView());
        panelData.put("teamLeaderEmployeeForm",formToRate.createIdentifiableView());
        panelData.put("role", getCurrentRole());
        panelData.put("ratingFinished", finished);

        EmployeePosition pos = formToRate.getEmployeePosition();

        panelData.put("teamLeaderformEntryCategories",SarahServerUtil.convertToIdentifiableViewArrayList(
                pos.getFormEntryClasses()));

        // For each category, lists the IDs of its criteria; for example, category 7 with entries
        // 11 and 12 gives "teamLeader_formEntryClass_7" mapped to [11, 12].
        for(EmployeeFormEntryCategory category : pos.getFormEntryClasses()) {

            List<Long> categoryEntryList = category.getFormEntries().stream().
                    map(DefaultIdentifiable::getObjectID).collect(Collectors.toList());

            panelData.put("teamLeader_formEntryClass_" + category.getObjectID(),categoryEntryList);
        }

        for (FilledFormEntry entry : teamLeaderFilledFormEntries.values()) {
            entry.fillPanelData("teamLeader_", panelData);
        }

        // No rating statistics are shown in this form's own panel; it always sends the empty
        // instance.
        panelData.put("formular_rating_statistics_", FormularRatingStatistics.EMPTY);

        return panelData;
    }


    @Override
    public void setPanelData(Map<String, Object> panelData) {
        super.setPanelData(panelData);

        // Only the rated employee writes the entries; for any other user, super still applies its
        // part and entry data is ignored without an error.
        if (getCurrentRole() == EmployeeRole.EMPLOYEE) {
            for (FilledFormEntry entry : teamLeaderFilledFormEntries.values()) {
                entry.updateBy(this, "teamLeader_", panelData);
            }
        }
    }


    /**
     * Adds entries under the "employee_" prefix only once the rating is finished, and the return
     * value tells the caller whether anything was added.
     */
    @Override
    public boolean addSuperVisorRatingStatistics (final FormularRatingStatistics formularRatingStatistics) {
        if (finished) {
            for (FilledFormEntry entry : teamLeaderFilledFormEntries.values()) {
                entry.addToStatistics("employee_", formularRatingStatistics);
            }
            return true;
        }

        return false;
    }


    @Override
    public void register (ListenerRegistrationHelper youOughtToHelpMe) {
        // These registrations are what drive subjectKilled, for deleted criteria, and
        // propertyChange, for changes to the position or its categories.
        for (FilledFormEntry filledFormEntry : teamLeaderFilledFormEntries.values()) {
            youOughtToHelpMe.register(filledFormEntry.getFormEntry());
        }

        if (formToRate != null) {
            youOughtToHelpMe.register(formToRate.getEmployeePosition());
            youOughtToHelpMe.registerAll(formToRate.getEmployeePosition().getFormEntryClasses());
        }
    }


    @Override
    public void fillKillingVetos (KillingVetoableSet killingVetos) {
        // Both references are handed to the killing-veto set that this node fills.
        killingVetos.add(formToRate);
        killingVetos.add(employee);
    }

    @Override
    public void subjectKilled (PersistentListenerSubject subject) {
        // Matches are collected first so the map isn't changed while its values are being
        // iterated.
        Set<FilledFormEntry> set = new HashSet<>();

        for (FilledFormEntry entry : teamLeaderFilledFormEntries.values()) {
            if (entry.getFormEntry().equals(subject)) {
                set.add(entry);
            }
        }

        for (FilledFormEntry entry : set) {
            // Clears the entry's stored media documents before dropping it from the map.
            entry.clearPersistentMediaDocuments();
            teamLeaderFilledFormEntries.remove(entry.getFormEntry().getObjectID());
        }
        // When an entry was removed from a finished rating, ensureNotFinished throws after the
        // removal.
        if (!set.isEmpty()) {
            ensureNotFinished();
        }
        // Schedules an edit event on every call, even when no entry matched.
        scheduleModelEditEvent();
    }


    @Override
    public void propertyChange (PersistentNotificationKey notificationKey, PropertyChangeEvent propertyChangeEvent) {
        boolean changed = false;

        // A change to the rated form's position and a change to any entry category are both
        // handled by one re-sync of the map.
        if (Util.equals(formToRate.getEmployeePosition(), propertyChangeEvent.getOwner())) {
            changed = AbstractEmployeeForm.syncFilledEntries(formToRate.getEmployeePosition(), teamLeaderFilledFormEntries);
        } else if (propertyChangeEvent.getOwner() instanceof EmployeeFormEntryCategory) {
            changed = AbstractEmployeeForm.syncFilledEntries(formToRate.getEmployeePosition(), teamLeaderFilledFormEntries);
        }
        // The re-sync reports whether the map changed, and a change on a finished rating throws.
        if (changed) {
            ensureNotFinished();
        }
    }


    /**
     * @param finished true, wenn abgeschlossen werden soll, false, wenn wieder geöffnet werden soll
     */
    public void setFinished (boolean finished) {
        // Once finished, the flag changes only with the HR permission; without it the call does
        // nothing and raises no error.
        if (this.finished) {
            if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION)) {
                this.finished = finished;
                scheduleModelEditEvent();
            }
        } else if (finished){
            // When opening is asked and allEntriesFilled is true, the rating locks, and an empty
            // map counts as filled; a request for false on an open rating does nothing.
            if (allEntriesFilled()) {
                this.finished = true;
                scheduleModelEditEvent();
            } else {
                throw new IllegalUserActionException(UIText.DE("Du musst alle Kriterien bewerten, bevor Du die Bewertung abschließen kannst!"));
            }
        }
    }

    @Override
    public User getEmployee () {
        return this.employee;
    }


    @Override
    @NotNull
    public Symbol getOriginSymbol() {
        // Marks the node's symbol with an OK overlay when finished and a flash overlay while open.
        Symbol stateSymbol = this.finished ? Symbol.SMALL_OK_16 : Symbol.SMALL_FLASH_16;
        return Symbol.createCascadingSymbol(super.getOriginSymbol(), stateSymbol);
    }


    @Override
    protected void doKill (Set<OptionalStructureChangeHint> hints) {
        // Deletion is allowed with the HR permission, or without it when the current user made the
        // last change to this node.
        if (!com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION)) {
            if (!AbstractEmployeeForm.wasLastChangedByCurrentUser(this)) {
                throw new IllegalUserActionException(UIText.DE("Nur TeamHR-Mitarbeiter dürfen anonyme Bewertungen löschen!"));
            }
        }
        super.doKill(hints);
    }


    @Override
    protected AddableChildrenConfig getAddableChildrenConfig() {
        // The node takes no children.
        return AddableChildrenConfig.empty();
    }

    @Override
    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(dpSectionClassNames);
    }


    /**
     * Left empty because newInstance always throws before any configuration could happen.
     */
    @Override
    protected void configureNode(@NotNull CopyContext copyContext, @NotNull Node originalNode) {
    }


    @Override
    protected void fillXMLElement2 (LNElement lnElement) {
        // The attribute names must match what the XML constructor and the formToRate finalizer
        // read back.
        lnElement.setAttribute("employeeOID", XMLUtil.toString(employee.getObjectID()));
        lnElement.setAttribute("formToRateOID", XMLUtil.toString(formToRate.getObjectID()));
        lnElement.setAttribute("finished", XMLUtil.toString(finished));

        for (FilledFormEntry teamLeaderFilledFormEntry : teamLeaderFilledFormEntries.values()) {
            // Child elements use the name that addXmlFinalizers looks up on import.
            lnElement.addChild(teamLeaderFilledFormEntry.toXMLElement("FilledTeamLeaderFormEntry"));
        }
    }


    @Override
    protected HierarchyElement newInstance (CopyContext copyContext) {
        return new AnonymousRatingForm(this);
    }


    /**
     * Gives EMPLOYEE only when the current user is the one in employee, and NONE otherwise;
     * setPanelData relies on this to gate writes.
     */
    private EmployeeRole getCurrentRole () {
        EmployeeRole role;
        User user = UserModel.currentUser();

        if (Util.equals(employee, user)) {
            role = EmployeeRole.EMPLOYEE;
        } else {
            role = EmployeeRole.NONE;
        }
        return role;
    }


    private void ensureNotFinished () {
        if (finished) {
            // The message names this node through getNameData so the user can see which rating is
            // locked.
            throw new IllegalUserActionException(UIText.textDE("Die Änderung kann nicht durchgeführt werden, da die anonyme Bewertung '%1' bereits beendet ist!").param("%1", getNameData()).build());
        }
    }


    /**
     * Returns false at the first entry without employee data; with no entries it returns true.
     */
    private boolean allEntriesFilled () {
        for (FilledFormEntry entry : teamLeaderFilledFormEntries.values()) {
            if (!entry.hasFilledEmployeeData()) {
                return false;
            }
        }
        return true;
    }
}
