/*
 * A persistent, transaction-aware form about one employee. It keeps one FilledFormEntry for each
 * form entry in the categories of the employee's position, and it resyncs that map when the
 * position or a category changes or a form entry is killed. It can link to a previous form, whose
 * filled data are copied into matching entries when the form is created. It also holds a list of
 * team member forms that rate it, and rating statistics come from those forms. Persistent fields
 * are read and written through the transaction's change manager at local index plus 11, and the
 * form is exported to XML and restored from it.
 */
package com.calnolio.adam.database.model.employee;

import com.calnolio.adam.database.model.employee.generators.GenericEditEvent;
import com.calnolio.adam.database.model.employee.generators.GenericInsertEvent;
import com.calnolio.adam.database.model.employee.generators.GenericRemoveEvent;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.FormularRatingStatistics;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.changeevent.database.model.ChangeEvent;
import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableFinalizer;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableSetter;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.imdb.DatabaseAccess;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for employee forms.
 */
public abstract class AbstractEmployeeForm<T extends AbstractEmployeeForm> extends TaskableNode
		implements
			PersistentPropertyChangeListener,
			PersistentListenerSubject,
			KillingVetoer,
			InterviewFormRQLCapable<T>,
			DefaultObjectGraphMember
{
	/**
	 * Shared class key under which every insert, edit and remove event for these forms is
	 * scheduled, always together with the employee form class index.
	 */
	public static NotificationKey EMPLOYEE_FORM_CLASS_KEY			= new ClassNotificationKey(AbstractEmployeeForm.class.getName());

	/** The employee this form is about */
	private User employee;
	
	/** The filled form entries of this form, indexed by the object id of their form entry */
	private PersistentMap<Long, FilledFormEntry> filledFormEntries;
	
	/** The employee position of this form */
	private EmployeePosition employeePosition;

	/** A reference to a previous form, may be null
	 *  Its filled entries are copied into a new form 
	 * */
	@Nullable
	private AbstractEmployeeForm<?> previousEmployeeForm;
	
	/** The forms of the team members that rate this form */
	private PersistentList<TeamMemberForm> teamMemberForms;
	
	/**
	 * Local indices of this class's persistent fields. getField and setField add 11, so local
	 * index 0 becomes overall field 11, which is case 0 in the _ln_ switches. The indices and
	 * those switches must change together.
	 */
	private static int employeeIndex				= 0;
	private static int filledFormEntriesIndex		= 1;
	private static int employeePositionIndex		= 2;
	private static int previousFormIndex			= 3;
	private static int teamMemberFormsIndex			= 4;
	private static int reservedIndex				= 5;

	/** Creates a new form */
	protected AbstractEmployeeForm(@NotNull Name name, User employee, EmployeePosition employeePosition, @Nullable AbstractEmployeeForm previousForm)
	{
		super();
		Transaction txn = Transaction.current();
		filledFormEntries = new PersistentHashMap();
		// The team member list is installed before anything else, so later code can read it
		// through getField without a null check.
		setField(new PersistentArrayList(), teamMemberFormsIndex, txn);
		
		// The employee must be the same as the employee of the previous form
		if(previousForm != null)
			if(!employee.equals(previousForm.getEmployee()))
				throw new IllegalUserActionException((Data)UIText.DE("Der Mitarbeiter und der Mitarbeiter des Vorgängerformulars müssen übereinstimmen!"));
		
		// The employee is kept in the plain field rather than through setField, unlike the
		// position and the previous form.
		this.employee = employee;
		setField(employeePosition, employeePositionIndex, txn);
		setField(previousForm, previousFormIndex, txn);
		setNameWithoutFiring((NameData)name);
		// Creates a blank FilledFormEntry for each form entry of the position, keyed by the
		// entry's object id. This must run before inheritFilledEntries, which only copies into
		// entries that already exist under the same key.
		syncFilledEntries(employeePosition, filledFormEntries);
		// Inherit the filled entries from the previous form
		inheritFilledEntries();
	}

	/** Constructor for restoring a form from XML */
	protected AbstractEmployeeForm(LNElement xml)
	{
		// Restores a form from its XML element. Only the employee is resolved at once. The
		// position, the previous form, the filled entries and the team member forms are set by
		// finalizers registered with the global import finalizer.
		super(xml);
		Transaction txn = Transaction.current();
		filledFormEntries = new PersistentHashMap();
		setField(new PersistentArrayList(), teamMemberFormsIndex, txn);

		employee = XMLRestoreContext.getIdentifiableThrowRuntimeException(xml, "employeeOID");
		
		XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new XMLImportIdentifiableSetter<AbstractEmployeeForm, EmployeePosition>(this, xml, "employeePositionOID")
		{
			@Override
			protected void set(AbstractEmployeeForm target, EmployeePosition arg)
			{
				Transaction txn = Transaction.current();
				target.setField(arg, employeePositionIndex, txn);
			}
		});
		
		// fillXMLElement2 writes previousFormOID only when a previous form exists, so the
		// finalizer is registered only when the attribute is present.
		if(XMLUtil.containsAttribute(xml, "previousFormOID"))
			XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new XMLImportIdentifiableSetter<AbstractEmployeeForm, AbstractEmployeeForm>(this, xml, "previousFormOID")
			{
				@Override
				protected void set(AbstractEmployeeForm target, AbstractEmployeeForm arg)
				{
					Transaction txn = Transaction.current();
					target.setField(arg, previousFormIndex, txn);
				}
			});

		// The child elements are captured here and turned into FilledFormEntry objects inside the
		// finalizer. Each is keyed by its form entry's object id, the same key that
		// syncFilledEntries uses.
		List<LNElement> filledFormEntryElements = xml.getChildren("FilledFormEntry");
		XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new XMLImportIdentifiableFinalizer<AbstractEmployeeForm<?>>(this)
		{
			@Override
			protected void run(AbstractEmployeeForm<?> newForm)
			{
				Transaction txn = Transaction.current();
				for(LNElement filledFormEntryElement : filledFormEntryElements)
				{
					FilledFormEntry filledEntry = new FilledFormEntry(newForm, filledFormEntryElement);
					((PersistentMap)newForm.getField(filledFormEntriesIndex, txn)).put(filledEntry.getFormEntry().getObjectID(), filledEntry);
				}
			}
		});
		
		// Team member forms are resolved by their teamMemberFormOID attribute and appended in the
		// order the children appear in the XML.
		List<LNElement> teamMemberFormElements = xml.getChildren("TeamMemberForm");
		XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new XMLImportIdentifiableFinalizer<AbstractEmployeeForm<?>>(this)
		{
			@Override
			protected void run(AbstractEmployeeForm<?> newForm)
			{
				Transaction txn = Transaction.current();
				for(LNElement teamMemberFormElement : teamMemberFormElements)
				{
					TeamMemberForm teamMemberForm = XMLRestoreContext.getIdentifiableThrowRuntimeException(teamMemberFormElement, "teamMemberFormOID");
					((PersistentList<TeamMemberForm>)newForm.getField(teamMemberFormsIndex, txn)).add(teamMemberForm);
				}
			}
		});
	}

	/** Creates a form for the employee and position of the given form, which becomes its previous form */
	protected AbstractEmployeeForm(@NotNull AbstractEmployeeForm templateForm)
	{
		// Takes the employee and position from templateForm and records templateForm as the
		// previous form. setEmployeePosition creates blank filled entries. This constructor does
		// not call inheritFilledEntries and does not repeat the employee check of the first
		// constructor.
		super();
		Transaction txn = Transaction.current();
		filledFormEntries = new PersistentHashMap();
		setField(new PersistentArrayList(), teamMemberFormsIndex, txn);
		
		this.employee = templateForm.employee;
		setEmployeePosition((EmployeePosition)templateForm.getField(employeePositionIndex, txn));
		setField(templateForm, previousFormIndex, txn);
	}
	
	/**
	 * Registers the form with each filled entry's form entry, with its position and the position's
	 * categories, and with each team member form. This is how propertyChange and subjectKilled get
	 * called for those objects.
	 */
	@Override
	public void register(ListenerRegistrationHelper helper)
	{
		Transaction txn = Transaction.current();
		for(FilledFormEntry filledEntry : filledFormEntries.values())
			helper.register(filledEntry.getFormEntry());
		if(getField(employeePositionIndex, txn) != null)
		{
			helper.register((EmployeePosition)getField(employeePositionIndex, txn));
			helper.registerAll(((EmployeePosition)getField(employeePositionIndex, txn)).getFormEntryClasses());
		}
		helper.registerAll((PersistentList<TeamMemberForm>)getField(teamMemberFormsIndex, txn));
	}

	/**
	 * Adds the position, the previous form and the employee to the given vetoable set.
	 */
	public void fillKillingVetos(KillingVetoableSet set)
	{
		Transaction txn = Transaction.current();
		set.add((EmployeePosition)getField(employeePositionIndex, txn));
		set.add((AbstractEmployeeForm)getField(previousFormIndex, txn));
		set.add(employee);
	}

	/**
	 * When a team member form is killed, it is removed and the remaining forms are shuffled again.
	 * When an EmployeeFormEntry is killed, the matching filled entries are first collected into a
	 * separate set, so the map is not changed while it is being iterated. Each is then cleared of
	 * media documents and removed. The checkFormEntryChangeOK hook runs only if something was
	 * removed. An edit event is scheduled in every case.
	 */
	public void subjectKilled(PersistentListenerSubject subject)
	{
		Transaction txn = Transaction.current();
		if(subject instanceof TeamMemberForm)
		{
			((PersistentList<TeamMemberForm>)getField(teamMemberFormsIndex, txn)).remove(subject);
			Collections.shuffle((PersistentList<TeamMemberForm>)getField(teamMemberFormsIndex, txn));
		}
		if(subject instanceof EmployeeFormEntry)
		{
			Set<FilledFormEntry> entriesToKill = new HashSet<>();
			for(FilledFormEntry filledEntry : filledFormEntries.values())
				if(filledEntry.getFormEntry().equals(subject))
					entriesToKill.add(filledEntry);
			for(FilledFormEntry killFilledEntry : entriesToKill)
			{
				killFilledEntry.clearPersistentMediaDocuments();
				filledFormEntries.remove(killFilledEntry.getFormEntry().getObjectID());
			}
			if(!entriesToKill.isEmpty())
				checkFormEntryChangeOK();
		}
		scheduleModelEditEvent();
	}

	/**
	 * Reacts only when the event's owner is this form's position or is any
	 * EmployeeFormEntryCategory. The hook runs only when syncFilledEntries reports that entries
	 * were added or removed.
	 */
	public void propertyChange(PersistentNotificationKey key, PropertyChangeEvent data)
	{
		Transaction txn = Transaction.current();
		
		// Only changes of our position or of a form entry category are relevant
		if(!Util.equals((EmployeePosition)getField(employeePositionIndex, txn), data.getOwner()) && !(data.getOwner() instanceof EmployeeFormEntryCategory))
			return;

		if(!syncFilledEntries((EmployeePosition)getField(employeePositionIndex, txn), filledFormEntries))
			return;
		
		checkFormEntryChangeOK();
	}
	
	/**
	 * Adds the form's references for the client. For each category of the position it puts a list
	 * of that category's form entry ids under "employee_formEntryClass_" plus the category id; for
	 * example, category 42 gives "employee_formEntryClass_42". Each filled entry then adds its own
	 * data under the "employee_" prefix.
	 */
	@Override
	public @NotNull Map<String, Object> getPanelData()
	{
		Transaction txn = Transaction.current();
		Map<String, Object> result = super.getPanelData();
		result.put("oid", getObjectID());
		result.put("employee", employee.createIdentifiableView());
		result.put("employeePosition", ((EmployeePosition)getField(employeePositionIndex, txn)).createIdentifiableView());
		result.put("previousForm", getField(previousFormIndex, txn) == null ? null : ((AbstractEmployeeForm)getField(previousFormIndex, txn)).createIdentifiableView());
		result.put("formEntryCategories", SarahServerUtil.convertToIdentifiableViewArrayList(((EmployeePosition)getField(employeePositionIndex, txn)).getFormEntryClasses()));
		for(EmployeeFormEntryCategory category : ((EmployeePosition)getField(employeePositionIndex, txn)).getFormEntryClasses())
			result.put("employee_formEntryClass_" + category.getObjectID(), category.getFormEntries().stream().map(DefaultIdentifiable::getObjectID).collect(Collectors.toList()));
		for(FilledFormEntry filledFormEntry : filledFormEntries.values())
			filledFormEntry.fillPanelData("employee_", result);
		result.put("formular_rating_statistics_", getFormularRatingStatistics());
		return result;
	}
	
	/**
	 * Every filled entry is updated from panelData using the current role and phase, and each
	 * entry whose update check fails is collected. The exception from checkRatingComments is
	 * thrown only after all entries were processed, so its message lists every failing entry at
	 * once.
	 */
	@Override
	public void setPanelData(Map<String, Object> panelData)
	{
		super.setPanelData(panelData);
		List<FilledFormEntry> entriesNotBeingRated = new ArrayList<>();
		for(FilledFormEntry filledFormEntry : filledFormEntries.values())
		{
			if(!filledFormEntry.updateByAndCheck(this, computeRole(), getPhase(), "employee_", panelData))
			{
				entriesNotBeingRated.add(filledFormEntry);
			}
		}
		checkRatingComments(entriesNotBeingRated, (Data)UIText.DE("Bewertung"));
	}
	
	/**
	 * The inherited edit handling always runs. The class-level edit event is skipped for a form
	 * created in the current database access, which addToIndex has already announced with an
	 * insert event, and for a form that is being killed.
	 */
	@Override
	public void scheduleModelEditEvent()
	{
		super.scheduleModelEditEvent();
		
		// Newly created forms are announced by addToIndex.
		if(DatabaseAccess.current().isNewCreated(this))
			return;
		
		// No edit notification while the form is being killed.
		if(isKillingInProgress())
			return;
		
		NotificationHandler.current().schedule(new GenericEditEvent(EMPLOYEE_FORM_CLASS_KEY, SummaIndexManager.current().getEmployeeFormClassIndex(), this));
	}

	public User getEmployee()
	{
		return employee;
	}
	
	/**
	 * An empty list returns without effect. Otherwise it builds a media document with two
	 * explanatory paragraphs, a bullet list of the entries' form entry names, and a paragraph with
	 * tabName substituted for %1. That document is thrown inside an IllegalUserActionException,
	 * together with its text form.
	 */
	static void checkRatingComments(List<FilledFormEntry> entriesNotBeingRated, Data tabName)
	{
		// Reject the change and list the entries that lack a comment
		if (!entriesNotBeingRated.isEmpty())
		{
			MediaDocument doc = new MediaDocument();
			doc.addBlock(new ParagraphBlock(new TextContent((Data)UIText.DE("Die Änderung kann nicht gespeichert werden. Für eine oder mehrere Bewertungen, die vom Erwartungswert (EW) abweichen, wurde kein Kommentar hinterlegt."))));
			doc.addBlock(new ParagraphBlock(new TextContent((Data)UIText.DE("Bitte prüfe folgende Bewertungskriterien:"))));
			ListBlock list = new ListBlock(false);
			for(FilledFormEntry entry : entriesNotBeingRated)
				list.addBullet(new ListBulletBlock(entry.getFormEntry().getNameData()));
			doc.addBlock(list);
			UIText text = (UIText)UIText.textDE("(auf dem Reiter <c_strong>%1</c_strong>)").param("%1", tabName).build();
			doc.addBlock(new PhraseTokenizer((Data)text).createParagraphBlock());
			throw new IllegalUserActionException((Data)doc.getTextBlock(), null, doc);
		}
	}

	/**
	 * Iterates the persistent team member list itself, not a copy, so it follows the current
	 * shuffled order.
	 */
	Iterator<TeamMemberForm> getTeamMemberFormIterator()
	{
		Transaction txn = Transaction.current();
		return ((PersistentList<TeamMemberForm>)getField(teamMemberFormsIndex, txn)).iterator();
	}
	
	/**
	 * Statistics are reported only when there are at least two team member forms and every one of
	 * them adds its data. For example, with three forms where the second returns false, the loop
	 * stops and a new empty FormularRatingStatistics is returned rather than the partly filled
	 * one.
	 */
	FormularRatingStatistics getFormularRatingStatistics()
	{
		Transaction txn = Transaction.current();
		FormularRatingStatistics ratingStatistics = new FormularRatingStatistics();
		boolean reportRatingStatistics = ((PersistentList<TeamMemberForm>)getField(teamMemberFormsIndex, txn)).size() >= 2; // If only 1 or none, we have no interest in statistics
		// Now make sure all elements are actually rated
		if(reportRatingStatistics)
		{
			for(TeamMemberForm teamMemberForm : (PersistentList<TeamMemberForm>)getField(teamMemberFormsIndex, txn))
			{
				reportRatingStatistics = teamMemberForm.addSuperVisorRatingStatistics(ratingStatistics);
				if(!reportRatingStatistics)
					break;
			}
		}
		return reportRatingStatistics ? ratingStatistics : new FormularRatingStatistics();
	}
		
	/**
	 * A form must have a name; the check is delegated to IdentifiableUtil.
	 */
	protected void validateName(@NotNull NameData name)
	{
		IdentifiableUtil.validateNamePresence(name);
	}
	
	/**
	 * Deletion needs the human resource permission, unless wasLastChangedByCurrentUser holds for
	 * this form. Otherwise the user gets an IllegalUserActionException and nothing is killed.
	 */
	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints)
	{
		if(!com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION) 
				&& !wasLastChangedByCurrentUser(this))
			throw new IllegalUserActionException((Data)UIText.DE("Nur TeamHR-Mitarbeiter dürfen Gesprächsformulare löschen!"));
		super.doKill(hints);
	}
	
	/**
	 * Callers get a read-only view of the live map, so they see later changes but cannot add or
	 * remove entries.
	 */
	Map<Long, FilledFormEntry> getFilledFormEntries()
	{
		return Collections.unmodifiableMap(filledFormEntries);
	}
	
	EmployeePosition getEmployeePosition()
	{
		Transaction txn = Transaction.current();
		return (EmployeePosition)getField(employeePositionIndex, txn);
	}
	
	/**
	 * Rejects a form whose employee already rates this form. For example, with forms by users A
	 * and B present, a second form by A throws. Otherwise the form is appended and the list
	 * shuffled. Listeners are notified before the edit event is scheduled.
	 */
	void addTeamMemberForm(TeamMemberForm form)
	{
		Transaction txn = Transaction.current();
		Set<User> userIds = ((PersistentList<TeamMemberForm>)getField(teamMemberFormsIndex, txn)).stream().map(TeamMemberForm::getEmployee).collect(Collectors.toSet());
		if(userIds.contains(form.getEmployee()))
			throw new IllegalUserActionException(UIText.textDE("Der Mitarbeiter '%1' bewertet das Formular '%2' bereits!").param("%1", form.getEmployee().getNameData()).param("%2", getNameData()).build());
		((PersistentList<TeamMemberForm>)getField(teamMemberFormsIndex, txn)).add(form);
		Collections.shuffle((PersistentList<TeamMemberForm>)getField(teamMemberFormsIndex, txn));
		// First add, then schedule the change event
		fireListenerModified();
		scheduleModelEditEvent();
	}

	/**
	 * Number of team member forms; getFormularRatingStatistics needs at least 2 before it reports
	 * anything.
	 */
	int getTeamMemberFormCount()
	{
		Transaction txn = Transaction.current();
		return ((PersistentList<TeamMemberForm>)getField(teamMemberFormsIndex, txn)).size();
	}

	
	/** Registers the form in the employee form index */
	@Override
	protected void addToIndex()
	{
		// The form is put into the employee form class index before the insert event that refers
		// to that index is scheduled.
		super.addToIndex();
		SummaIndexManager.current().getEmployeeFormClassIndex().getOrAdd(this);
		NotificationHandler.current().schedule(new GenericInsertEvent(EMPLOYEE_FORM_CLASS_KEY, SummaIndexManager.current().getEmployeeFormClassIndex(), this));
	}
	
	@Override
	protected void removeFromIndex()
	{
		// The remove event is scheduled before the form leaves the class index.
		super.removeFromIndex();
		NotificationHandler.current().schedule(new GenericRemoveEvent(EMPLOYEE_FORM_CLASS_KEY, SummaIndexManager.current().getEmployeeFormClassIndex(), this));
		SummaIndexManager.current().getEmployeeFormClassIndex().remove(this);
	}
	
	/**
	 * Writes the attributes and child elements that the XML constructor reads back: employeeOID,
	 * employeePositionOID, the optional previousFormOID, FilledFormEntry children, and
	 * TeamMemberForm children carrying teamMemberFormOID.
	 */
	protected void fillXMLElement2(LNElement xml)
	{
		Transaction txn = Transaction.current();
		xml.setAttribute("employeeOID", XMLUtil.toString(employee.getObjectID()));
		xml.setAttribute("employeePositionOID", XMLUtil.toString(((EmployeePosition)getField(employeePositionIndex, txn)).getObjectID()));
		if(getField(previousFormIndex, txn) != null)
			xml.setAttribute("previousFormOID", XMLUtil.toString(((AbstractEmployeeForm)getField(previousFormIndex, txn)).getObjectID()));
		for(FilledFormEntry filledEntry : filledFormEntries.values())
			xml.addChild(filledEntry.toXMLElement("FilledFormEntry"));
		for(TeamMemberForm teamMemberForm : (PersistentList<TeamMemberForm>)getField(teamMemberFormsIndex, txn))
		{
			LNElement entry = new LNElement("TeamMemberForm");
			entry.setAttribute("teamMemberFormOID", XMLUtil.toString(teamMemberForm.getObjectID()));
			xml.addChild(entry);
		}
	}
	
	/**
	 * Starts with every existing key marked as unfound. Each form entry of the position's
	 * categories clears its own mark and, if missing, gets a new blank FilledFormEntry. Keys still
	 * unfound are cleared of media documents and removed. For example, keys {1,2,3} and position
	 * entries {2,3,4} add 4, drop 1 and return true. A null position removes every entry. It
	 * returns false when nothing was added or removed.
	 */
	static boolean syncFilledEntries(EmployeePosition employeePosition, Map<Long, FilledFormEntry> filledEntries)
	{
		boolean entriesModified = false;
		
		Set<Long> unfoundIDs = new HashSet<Long>(filledEntries.keySet());
		// Check for added
		if(employeePosition != null)
			for(EmployeeFormEntryCategory category : employeePosition.getFormEntryClasses())
				for(Node node : category.getFormEntries())
				{
					// Assumes every node in a category's form entries is an EmployeeFormEntry;
					// another node type would throw a ClassCastException here.
					EmployeeFormEntry entry = (EmployeeFormEntry)node;
					unfoundIDs.remove(entry.getObjectID());
					if(!filledEntries.containsKey(entry.getObjectID()))
					{
						FilledFormEntry filledFormEntry = new FilledFormEntry(entry);
						filledEntries.put(entry.getObjectID(), filledFormEntry);
						entriesModified = true;
					}
				}
		
		// Check for removed
		for(Long unFoundID : unfoundIDs)
		{
			if(filledEntries.containsKey(unFoundID))
				filledEntries.get(unFoundID).clearPersistentMediaDocuments();
			if(filledEntries.remove(unFoundID) != null)
				entriesModified = true;
		}
		return entriesModified;
	}
	
	/** Returns true if all entries have been filled by the employee, else false */
	boolean allEntriesFilled()
	{
		// Returns true for an empty map. Otherwise it returns false at the first entry without
		// employee data.
		for(FilledFormEntry filledFormEntry : filledFormEntries.values())
			if(!filledFormEntry.hasFilledEmployeeData())
				return false;
		return true;
	}
	
	@Nullable
	AbstractEmployeeForm getPreviousForm()
	{
		Transaction txn = Transaction.current();
		return (AbstractEmployeeForm)getField(previousFormIndex, txn);
	}
	
	/** To be overriden, if this method is not overriden, we wont try to check that the filled form entry change is correct */
	protected void checkFormEntryChangeOK()
	{
	}

	/**
	 * Passed to FilledFormEntry.copyFrom when entries are inherited from the previous form.
	 */
	protected abstract boolean hasTeamL();
	/**
	 * computeRole and getPhase are evaluated once for each filled entry in setPanelData and decide
	 * how that entry's update is checked.
	 */
	protected abstract EmployeeRole computeRole();
	protected abstract Phase getPhase();
	

	/**
	 * The tree node also carries the employee's identifiable view under "employee".
	 */
	@Override
	protected TreeDataNode doCreateTreeDataNode()
	{
		TreeDataNode treeDataNode = super.doCreateTreeDataNode();
		treeDataNode.setUserObject("employee", getEmployee().createIdentifiableView());
		return treeDataNode;
	}
	
	/**
	 * True only when a first change event exists, it was made by the current user, and the first
	 * and last recorded events are the same object. For example, a form created by user 7 whose
	 * last recorded event is still that creation event returns true for user 7. Once another event
	 * is recorded last, it returns false for everyone.
	 */
	static boolean wasLastChangedByCurrentUser(ChangeEventOwner owner)
	{
		Map<ChangeEventOwner, ChangeEvent[]> firstsAndLastsMap = SummaRoot.current().getChangeEventManager().getFirstAndLastChangeEvents(Collections.singleton(owner));
		ChangeEvent[] firstAndLast = firstsAndLastsMap.get(owner);
		if(firstAndLast == null || firstAndLast[0] == null)
			return false;
		long creationUserId = firstAndLast[0].getUserOID();
		User currentUser = UserModel.currentUser();
		return currentUser != null && currentUser.getObjectID() == creationUserId && firstAndLast[0] == firstAndLast[1];
	}
	
	/**
	 * Setting the same position does nothing. Setting null clears every filled entry; any other
	 * position resyncs the entries against it.
	 */
	private void setEmployeePosition(@Nullable EmployeePosition employeePosition)
	{
		Transaction txn = Transaction.current();
		if(Util.equals((EmployeePosition)getField(employeePositionIndex, txn), employeePosition))
			return;
		setField(employeePosition, employeePositionIndex, txn);
		if(getField(employeePositionIndex, txn) == null)
			filledFormEntries.clear();
		else
			syncFilledEntries(employeePosition, filledFormEntries);
	}
	
	/**
	 * Copies only entries whose key exists in both forms. For example, previous keys {1,5} and own
	 * keys {1,2} copy entry 1 only; 5 is ignored and 2 stays blank.
	 */
	private void inheritFilledEntries()
	{
		Transaction txn = Transaction.current();
		// Copy the filled entries from the previous form
		if(getField(previousFormIndex, txn) != null) 
			for(Map.Entry<Long, FilledFormEntry> previousFormEntry : ((AbstractEmployeeForm<?>)getField(previousFormIndex, txn)).filledFormEntries.entrySet())
			{
				FilledFormEntry ffe = filledFormEntries.get(previousFormEntry.getKey());
				if(ffe != null)
					ffe.copyFrom(this, previousFormEntry.getValue(), hasTeamL());
			}
	}

	// Persistent field access by index; the first 11 fields belong to the super class

	@Override
	public Object _ln_getFieldValue(int index)
	{
		// Overall indices below 11 belong to the super class. Indices 11 to 15 map to the five
		// fields of this class, and any other index throws.
		if(index < 11)
			return super._ln_getFieldValue(index);
		switch(index - 11)
		{
			case 0:
				return employee;
			case 1:
				return filledFormEntries;
			case 2:
				return employeePosition;
			case 3:
				return previousEmployeeForm;
			case 4:
				return teamMemberForms;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public void _ln_setFieldValue(int index, Object value)
	{
		// Mirrors _ln_getFieldValue: values below 11 go to the super class, and 11 to 15 are cast
		// to the type of the matching field.
		if(index < 11)
		{
			super._ln_setFieldValue(index, value);
			return;
		}
		switch(index - 11)
		{
			case 0:
				employee = (User)value;
				return;
			case 1:
				filledFormEntries = (PersistentMap)value;
				return;
			case 2:
				employeePosition = (EmployeePosition)value;
				return;
			case 3:
				previousEmployeeForm = (AbstractEmployeeForm)value;
				return;
			case 4:
				teamMemberForms = (PersistentList)value;
				return;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public int _ln_getFieldCount()
	{
		// 11 inherited fields plus the five declared here.
		return 16;
	}

	@Override
	public String _ln_getFieldName(int index)
	{
		// Names match the Java field names of indices 11 to 15.
		if(index < 11)
			return super._ln_getFieldName(index);
		switch(index - 11)
		{
			case 0:
				return "employee";
			case 1:
				return "filledFormEntries";
			case 2:
				return "employeePosition";
			case 3:
				return "previousEmployeeForm";
			case 4:
				return "teamMemberForms";
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index)
	{
		// None of the five fields of this class is stored as swap data.
		if(index < 11)
			return super._ln_isSwappedField(index);
		switch(index - 11)
		{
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
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	private Object getField(int localIndex, Transaction txn)
	{
		// Reads the field as the change manager of txn reports it, at overall index localIndex
		// plus 11.
		return _ln_getChangeManager(txn).getFieldValue(this, localIndex+11, txn);
	}
	
	private void setField(Object value, int localIndex, Transaction txn)
	{
		// Writes go through the change manager of txn, using the same plus-11 offset as getField.
		_ln_getChangeManager(txn).setFieldValue(this, localIndex+11, value, txn);
	}
	
	private Object readSwapField(int localIndex, Transaction txn)
	{
		return txn.readSwapData(this, localIndex+super._ln_getFieldCount());
	}
	
	private void writeSwapField(Object value, int localIndex, Transaction txn)
	{
		txn.writeSwapData(this, localIndex+super._ln_getFieldCount(), (Data)value);
	}

	public AbstractEmployeeForm(LogConstructorElement element)
	{
		// Only passes the element on to the super class.
		super(element);
	}

	public AbstractEmployeeForm(InstanceConstructorElement element)
	{
		// Only passes the element on to the super class.
		super(element);
	}
	
}
