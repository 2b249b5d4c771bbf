/*
 * Keeps, for each simple category, an ordered persistent list of members in categoryMap, keyed by
 * the name() of the SimpleCategories constant. Members arrive one at a time through
 * getOrAddCategoryMemberByName and addMember, or a whole list is replaced by update. Each change
 * schedules IdentifiableRemoveEvent and IdentifiableInsertEvent notifications that carry list
 * indices, so a receiver can replay the change in order. As a PersistentListener the model
 * registers all members and drops any that is killed in subjectKilled. initLegacy seeds default
 * lists, and exportXML and importXML move the lists to and from XML under version "1.0".
 */
package com.calnolio.adam.database.model.develop;

import com.calnolio.adam.database.model.project.TravelCountrySimpleCategoryMember;
import com.calnolio.adam.database.model.rfc.RFCCategorySimpleCategoryMember;
import com.calnolio.adam.database.model.rfc.RFCLanguageSimpleCategoryMember;
import com.calnolio.adam.shared.develop.RFCCategorySimpleCategoryMemberIdentifiableView;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.adam.shared.develop.SimpleCategoryMemberIdentifiableView;
import com.calnolio.adam.shared.develop.StateSimpleCategoryMemberIdentifiableView;
import com.calnolio.adam.shared.develop.TravelCountryCategoryMemberIdentifiableView;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.notification.SimpleCategoryNotificationKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.VarChar;
import ln.base_data.uri.URI;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the simple categories and their members. Can import and export them as XML and create initial entries.
 */
public class SimpleCategoryModel extends DefaultIdentifiable
		implements PersistentListener, DefaultObjectGraphMember {
	/**
	 * exportXML writes this version, and importXML accepts only a file whose version equals it
	 * exactly. Any other version throws.
	 */
	private static String versionId = "1.0";
	/**
	 * A single immutable set returned by getWriteAccessPermissions for every instance.
	 */
	private static Set<Permission> writeAccessPermissions = Set.of(SummaPermissions.EDIT_SIMPLE_CATEGORIES_PERMISSION);

	/**
	 * A category with no entry reads as empty. addMember creates a missing list and puts it here,
	 * initLegacy and importXML replace whole lists, and subjectKilled and update change lists in
	 * place.
	 */
	private PersistentMap<String, PersistentList<SimpleCategoryMember>> categoryMap;

	/**
	 * Only this constructor assigns categoryMap, and it starts with no categories.
	 */
	public SimpleCategoryModel(long objectId) {
		super(objectId, Name.valueOf("simpleCategoryModel"));

		categoryMap = new PersistentHashMap<String, PersistentList<SimpleCategoryMember>>();
	}

	public SimpleCategoryModel(LogConstructorElement element) {
		super(element);
	}

	public SimpleCategoryModel(InstanceConstructorElement element) {
		super(element);
	}

	/**
	 * The list is wrapped read-only, so callers cannot change order or content except through
	 * update and addMember. A null category, or one with no list, gives an empty list rather than
	 * null.
	 */
	public List<SimpleCategoryMember> getCategory(SimpleCategories simpleCategory) {
		if (simpleCategory != null && categoryMap.get(simpleCategory.name()) != null) {
			return Collections.unmodifiableList(categoryMap.get(simpleCategory.name()));
		}

		return Collections.emptyList();
	}

	/**
	 * Linear search through the category's list in order. The first member whose name string
	 * matches by Util.equals wins, so with duplicate names the earliest one is returned. Returns
	 * null for a null category, a category with no list, or no match.
	 */
	public SimpleCategoryMember getCategoryMemberByName(SimpleCategories simpleCategory, String name) {
		if (simpleCategory != null && categoryMap.get(simpleCategory.name()) != null) {
			PersistentList<SimpleCategoryMember> list = categoryMap.get(simpleCategory.name());
			for (SimpleCategoryMember simpleCategoryMember : list) {
				if (Util.equals(simpleCategoryMember.getNameAsString(), name)) {
					return simpleCategoryMember;
				}
			}
		}

		return null;
	}

	/**
	 * The member of the name, as getCategoryMemberByName; where the category holds none, one of that name is added, as
	 * Kategorien verwalten adds it. So an RFC, a translation, a training or a video (its category and language) or a feature
	 * (its release) read back keeps what it names where the categories were not read back with it: they are written and
	 * read only under the CRM licence.
	 */
	public SimpleCategoryMember getOrAddCategoryMemberByName(SimpleCategories simpleCategory, String name) {
		SimpleCategoryMember member = getCategoryMemberByName(simpleCategory, name);
		// A null name never creates a member, so the result can still be null.
		if (member == null && name != null) {
			// addMember casts the view to RFCCategorySimpleCategoryMemberIdentifiableView for
			// these three categories, so they need that view type here. The -1L id marks a view
			// with no persistent member yet, the same marker that update tests for.
			SimpleCategoryMemberIdentifiableView view = simpleCategory == SimpleCategories.RFC_CATEGORY || simpleCategory == SimpleCategories.VIDEO_CATEGORY
					|| simpleCategory == SimpleCategories.TRAINING_CATEGORY
					? new RFCCategorySimpleCategoryMemberIdentifiableView(-1L) : new SimpleCategoryMemberIdentifiableView(-1L);
			view.setNameData((NameData) Name.valueOf(name));
			// For STANDARD_APPS, addMember throws IllegalUserActionException when the name does
			// not convert to a valid URI. The insert event and the modification notice come from
			// addMember.
			member = addMember(simpleCategory, view);
		}
		return member;
	}

	/**
	 * Replaces the whole member list of one category with the order given by updateList. First it
	 * schedules a remove for every current entry and clears the list. Then it reinserts or creates
	 * each view in order, scheduling an insert at its new index, and finally kills the members
	 * that did not come back.
	 */
	public void update(SimpleCategories project, List<IdentifiableView> updateList) {
		PersistentList<SimpleCategoryMember> list = categoryMap.get(project.name());

		if (list == null) {
			list = new PersistentArrayList<>();
		}

		// This copy is taken before clear(). Members found again in updateList are taken out of
		// it, and whatever is left is killed at the end.
		List<SimpleCategoryMember> killList = new ArrayList<>(list);

		// notify about all removes
		for (int i = list.size() - 1; i >= 0; i--) {
			NotificationHandler.current().schedule(
					new IdentifiableRemoveEvent(
							new SimpleCategoryNotificationKey(project),
							this,
							list.get(i),
							i));
		}

		// Clearing only after scheduling means list.get(i) above still saw the old entries.
		list.clear();

		// reinsert all entries according to the update list and notify about inserts
		for (int i = 0; i < updateList.size(); i++) {
			IdentifiableView view = updateList.get(i);

			// id -1 marks a view without a persistent member yet, so a new member is created
			if (view.getObjectID() == -1) {
				addMember(project, view);
			} else {
				// An existing member is looked up by the view's object id and cast to
				// SimpleCategoryMember, so the id must belong to a member of this kind.
				SimpleCategoryMember simpleCategoryModel = (SimpleCategoryMember)IdentifiableManager
						.current().getIdentifiableThrowRuntimeException(view.getObjectID());
				// Adding in updateList order makes the member's list position match i, the index
				// its insert event carries.
				list.add(simpleCategoryModel);
				// The member takes its new state from the view after it has been placed back in
				// the list.
				simpleCategoryModel.updateBy(view);
				// Taking the member out of killList keeps it alive, since only members left in
				// killList are killed below.
				killList.remove(simpleCategoryModel);

				NotificationHandler.current().schedule(
						new IdentifiableInsertEvent(
								new SimpleCategoryNotificationKey(project),
								this,
								simpleCategoryModel,
								i));
			}
		}
		
		// Kills happen after the list is rebuilt, so by then the killed members are no longer in
		// this category's list.
		for (SimpleCategoryMember killSCM : killList) {
			killSCM.kill();
		}

		// Sends one modification notice for the whole update, in addition to any sent by addMember
		// for new views.
		this.fireListenerModified();
	}

	@Override
	public void register(ListenerRegistrationHelper helper) {
		// Registers the members of every category list, so this model is notified through
		// subjectKilled when one of them is killed.
		for (PersistentList<SimpleCategoryMember> list : categoryMap.values()) {
			helper.registerAll(list);
		}
	}

	/**
	 * Removes a killed member from every category list that holds it and schedules a remove event
	 * for each. The event's key comes from the map key turned back into a SimpleCategories
	 * constant. Any subject that is not a SimpleCategoryMember throws IllegalStateException.
	 */
	public void subjectKilled(PersistentListenerSubject subject) {
		if (subject instanceof SimpleCategoryMember) {
			SimpleCategoryMember simpleCategory = (SimpleCategoryMember)subject;
			for (Map.Entry<String, PersistentList<SimpleCategoryMember>> categoryEntry : categoryMap.entrySet()) {
				PersistentList<SimpleCategoryMember> categoryList = categoryEntry.getValue();
				if (categoryList.contains(simpleCategory)) {
					// The index is read before remove(), because after removal indexOf would
					// return -1 and the event needs the member's former position.
					int index = categoryList.indexOf(simpleCategory);
					categoryList.remove(simpleCategory);

					NotificationHandler.current().schedule(
							new IdentifiableRemoveEvent(
									new SimpleCategoryNotificationKey(SimpleCategories.valueOf(categoryEntry.getKey())),
									this,
									simpleCategory,
									index));
				}
			}
		} else {
			throw new IllegalStateException("snh - unhandled condition: subject is of type " +
					subject.getClass().getName());
		}
	}

	/**
	 * Seeds the default lists. The project list is always set, and the release, developer,
	 * designer and state lists are set only when the license check isAdam() is true. Each put
	 * replaces any existing list for that key, and no events or modification notices are sent.
	 */
	public void initLegacy() {
		addProjectMembers();
		
        if (LicenseController.getInstance().getLicense().isAdam()) {
            addReleaseMembers();
            addExecutiveDeveloperMembers();
            addProductDesignerMembers();
            addStateMembers();
        }
	}	
	
	@NotNull
	@Override
	public Set<Permission> getWriteAccessPermissions() {
		return writeAccessPermissions;
	}	
	
	/**
	 * Adds no reasons, so this model puts nothing in the way of being killed.
	 */
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> description) {
	}

	@SuppressWarnings("unchecked")
	private SimpleCategoryMember addMember(SimpleCategories project, IdentifiableView simpleCategoryMemberDTO) {
		PersistentList<SimpleCategoryMember> list = categoryMap.get(project.name());
		
		if (list == null) {
			list = new PersistentArrayList<>();
			categoryMap.put(project.name(), list);
		}
		SimpleCategoryMember member;

        if (project == SimpleCategories.STATE) {
            member = new StateSimpleCategoryMember((StateSimpleCategoryMemberIdentifiableView)simpleCategoryMemberDTO);
        } else if (project == SimpleCategories.TRAVEL_COUNTRIES) {
        	member = new TravelCountrySimpleCategoryMember((TravelCountryCategoryMemberIdentifiableView)simpleCategoryMemberDTO);
        } else if (project == SimpleCategories.STANDARD_APPS) {
        	// STANDARD_APPS names must be URIs. A name that converts to the NIL URI is rejected
        	// with IllegalUserActionException before any member is built, though the list created
        	// above stays in the map.
        	URI uri = (URI)URI.TYPE.convert(VarChar.valueOf(simpleCategoryMemberDTO.getName()));
        	if (uri.isNIL()) {
        		throw new IllegalUserActionException(UIText.DE("Die angegebene URI ist ung\u00fcltig!"));
        	}
        	member = new SimpleCategoryMember((SimpleCategoryMemberIdentifiableView)simpleCategoryMemberDTO);
        } else if (project == SimpleCategories.RFC_LANGUAGE) {
        	member = new RFCLanguageSimpleCategoryMember((SimpleCategoryMemberIdentifiableView)simpleCategoryMemberDTO);
        } else if (project == SimpleCategories.RFC_CATEGORY ||
        		   project == SimpleCategories.VIDEO_CATEGORY ||
        		   project == SimpleCategories.TRAINING_CATEGORY) {
        	member = new RFCCategorySimpleCategoryMember((RFCCategorySimpleCategoryMemberIdentifiableView)simpleCategoryMemberDTO);
        } else {
            member = new SimpleCategoryMember((SimpleCategoryMemberIdentifiableView)simpleCategoryMemberDTO);
        }

		list.add(member);

		// The insert index is the position just appended. For example, a list that held four
		// members now holds five, so the event carries index 4.
		NotificationHandler.current().schedule(
				new IdentifiableInsertEvent(
						new SimpleCategoryNotificationKey(project),
						this,
						member,
						list.size() - 1));

		this.fireListenerModified();

        return member;
	}

    /**
     * Builds the state list in a fixed order, from "1a Idee" through "3 Fertig". Each entry gets
     * two symbols and a flag, and only the last entry has the flag false.
     */
    private void addStateMembers() {
        PersistentList<SimpleCategoryMember> list;
        list = new PersistentArrayList<>();

        list.add(new StateSimpleCategoryMember(Name.valueOf("1a Idee"),
                Symbol.INFORMATION_16, Symbol.NIL, true));

        list.add(new StateSimpleCategoryMember(Name.valueOf("1b Design erstellt"),
                Symbol.INFORMATION_16, Symbol.SMALL_OK_16, true));

        list.add(new StateSimpleCategoryMember(Name.valueOf("2a Bitte programmieren"),
                Symbol.FLAG_RED_16, Symbol.SMALL_INFORMATION_16, true));

        list.add(new StateSimpleCategoryMember(Name.valueOf("2b Programmierung in Arbeit"),
                Symbol.FLAG_RED_16, Symbol.SMALL_FLASH_16, true));

        list.add(new StateSimpleCategoryMember(Name.valueOf("2c Programmierung beendet"),
                Symbol.FLAG_RED_16, Symbol.SMALL_OK_16, true));

        list.add(new StateSimpleCategoryMember(Name.valueOf("3 Fertig"),
                Symbol.TASK_CLOSED_16, Symbol.NIL, false));

        // put replaces any existing STATE list, and no events are scheduled.
        categoryMap.put(SimpleCategories.STATE.name(), list);
    }

    /**
     * Builds a fixed list of five members for RESPONSIBLE_PRODUCT_DESIGNER, replacing any earlier
     * list.
     */
    private void addProductDesignerMembers() {
        PersistentList<SimpleCategoryMember> list;
        list = new PersistentArrayList<>();

        list.add(new SimpleCategoryMember(Name.valueOf("ABE")));
        list.add(new SimpleCategoryMember(Name.valueOf("BCE")));
        list.add(new SimpleCategoryMember(Name.valueOf("MaxM")));
        list.add(new SimpleCategoryMember(Name.valueOf("CDF")));
        list.add(new SimpleCategoryMember(Name.valueOf("DEG")));

        categoryMap.put(SimpleCategories.RESPONSIBLE_PRODUCT_DESIGNER.name(), list);
    }

    /**
     * Builds a fixed list of five members for RESPONSIBLE_EXECUTIVE_DEVELOPER. One name also
     * appears in the designer list, but they are separate member objects in separate lists.
     */
    private void addExecutiveDeveloperMembers() {
        PersistentList<SimpleCategoryMember> list;
        list = new PersistentArrayList<>();

        list.add(new SimpleCategoryMember(Name.valueOf("EFH")));
        list.add(new SimpleCategoryMember(Name.valueOf("MaxM")));
        list.add(new SimpleCategoryMember(Name.valueOf("FGI")));
        list.add(new SimpleCategoryMember(Name.valueOf("GHJ")));
        list.add(new SimpleCategoryMember(Name.valueOf("HIK")));

        categoryMap.put(SimpleCategories.RESPONSIBLE_EXECUTIVE_DEVELOPER.name(), list);
    }

    /**
     * The release list starts with a "-" entry, followed by release names in ascending order. It
     * replaces any earlier RELEASE list.
     */
    private void addReleaseMembers() {
        PersistentList<SimpleCategoryMember> list;
        list = new PersistentArrayList<>();

        list.add(new SimpleCategoryMember(Name.valueOf("-")));
        list.add(new SimpleCategoryMember(Name.valueOf("Release 5.1")));
        list.add(new SimpleCategoryMember(Name.valueOf("Release 5.2")));
        list.add(new SimpleCategoryMember(Name.valueOf("Release 6.0")));
        list.add(new SimpleCategoryMember(Name.valueOf("Release 6.1")));
        list.add(new SimpleCategoryMember(Name.valueOf("Release 7.0")));
        list.add(new SimpleCategoryMember(Name.valueOf("Release 7.1")));
        list.add(new SimpleCategoryMember(Name.valueOf("Release 7.2")));
        list.add(new SimpleCategoryMember(Name.valueOf("Release 8.0")));
        list.add(new SimpleCategoryMember(Name.valueOf("Release 8.1")));
        list.add(new SimpleCategoryMember(Name.valueOf("Release 8.2")));
        list.add(new SimpleCategoryMember(Name.valueOf("Release 8.3")));
        list.add(new SimpleCategoryMember(Name.valueOf("Release 9.0")));
        list.add(new SimpleCategoryMember(Name.valueOf("Release 9.1")));
        list.add(new SimpleCategoryMember(Name.valueOf("Release 10.0")));

        categoryMap.put(SimpleCategories.RELEASE.name(), list);
    }

	/**
	 * The project list always holds "Sonstiges" first. The consulting, organisation and
	 * development entries are added after it only when the license check is true.
	 */
	private void addProjectMembers() {
		PersistentList<SimpleCategoryMember> list;
		list = new PersistentArrayList<>();

        list.add(new SimpleCategoryMember(Name.valueOf("Sonstiges")));

        if (LicenseController.getInstance().getLicense().isAdam()) {
            // Consulting Projekte
            list.add(new SimpleCategoryMember(Name.valueOf("Consulting - Neukunden")));
            list.add(new SimpleCategoryMember(Name.valueOf("Consulting - Bestandskunden")));
            list.add(new SimpleCategoryMember(Name.valueOf("Consulting - Fachlicher Support")));
            list.add(new SimpleCategoryMember(Name.valueOf("Consulting - Sonstiges")));
            list.add(new SimpleCategoryMember(Name.valueOf("Consulting - Konverter")));
            list.add(new SimpleCategoryMember(Name.valueOf("Consulting - ungenutzte Reisezeit")));

            // Org Projekte
            list.add(new SimpleCategoryMember(Name.valueOf("Marketing - Sonstiges")));
            list.add(new SimpleCategoryMember(Name.valueOf("Vertrieb - Sonstiges")));
            list.add(new SimpleCategoryMember(Name.valueOf("Human Resources - Sonstiges")));
            list.add(new SimpleCategoryMember(Name.valueOf("Organisation - Sonstiges")));

            // Dev Projekte
            list.add(new SimpleCategoryMember(Name.valueOf("Entwicklung - Bugfixing")));
            list.add(new SimpleCategoryMember(Name.valueOf("Entwicklung - IT-Administration")));
            list.add(new SimpleCategoryMember(Name.valueOf("Entwicklung - Helpdesk")));
            list.add(new SimpleCategoryMember(Name.valueOf("Entwicklung - Technischer Support")));
            list.add(new SimpleCategoryMember(Name.valueOf("Entwicklung - Sonstiges")));
            list.add(new SimpleCategoryMember(Name.valueOf("Entwicklung - minicontrol")));
            list.add(new SimpleCategoryMember(Name.valueOf("Entwicklung - \u00dcbersetzung")));
            list.add(new SimpleCategoryMember(Name.valueOf("Entwicklung - Dokumentation")));
            list.add(new SimpleCategoryMember(Name.valueOf("Entwicklung - Qualit\u00e4tssicherung")));
        }

		categoryMap.put(SimpleCategories.PROJECT.name(), list);
	}

	/**
	 * Writes one SimpleCategory element per map entry, in the map's iteration order. Each element
	 * carries the enum class name and the category key, and has one child per member in list
	 * order, taken from getLNXMLElement. importXML reads the same element name, the categoryName
	 * attribute and the member elements back.
	 */
	public void exportXML(XMLFileWriter xmlFileWriter) {
		xmlFileWriter.setVersionID(versionId);

		LNElement rootElement = xmlFileWriter.getLNRootElement();

		for (Map.Entry<String, PersistentList<SimpleCategoryMember>> categoryEntry : categoryMap.entrySet()) {
			LNElement categoryElement = new LNElement("SimpleCategory");

			categoryElement.setAttribute("className",
					XMLUtil.toString(SimpleCategories.class.getName()));

			categoryElement.setAttribute("categoryName",
					XMLUtil.toString(categoryEntry.getKey()));

			PersistentList<SimpleCategoryMember> list = categoryEntry.getValue();

			for (SimpleCategoryMember member : list) {
				categoryElement.addChild(member.getLNXMLElement());
			}

			rootElement.addChild(categoryElement);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" }) 
	public void importXML(XMLFileReader xmlFileReader) {
		// Only an exact match of the version id is accepted, and anything else reaches the
		// IllegalArgumentException at the end.
		if (xmlFileReader.getVersionID().equals(versionId)) {
			LNElement rootElement = xmlFileReader.getRootLNElement();

			// Each SimpleCategory element builds a fresh list that replaces the map entry for its
			// category. Categories missing from the file keep the lists they already have.
			for (LNElement oldCategoryElement : (List<LNElement>)rootElement.getChildren("SimpleCategory")) {
				PersistentList<SimpleCategoryMember> list = new PersistentArrayList<>();

				// valueOf throws IllegalArgumentException for a categoryName that is not a
				// SimpleCategories constant, which stops the import partway through.
				switch (SimpleCategories.valueOf(XMLUtil.getString(oldCategoryElement, "categoryName"))) {
                case STATE:
                    // Children are selected by the simple class name of the member type, which
                    // matches the element names used when members are exported. Children with
                    // other names are skipped.
                    for (LNElement oldChild : (List<LNElement>)
                            oldCategoryElement.getChildren(StateSimpleCategoryMember.class.getSimpleName())) {
                        list.add(new StateSimpleCategoryMember(oldChild));
                    }
                    break;
                case TRAVEL_COUNTRIES:
                	for (LNElement oldChild : (List<LNElement>)
                            oldCategoryElement.getChildren(TravelCountrySimpleCategoryMember.class.getSimpleName())) {
                        list.add(new TravelCountrySimpleCategoryMember(oldChild));
                    }
                    break;
				case RFC_LANGUAGE:
                	for (LNElement oldChild : (List<LNElement>)
                            oldCategoryElement.getChildren(RFCLanguageSimpleCategoryMember.class.getSimpleName())) {
                        list.add(new RFCLanguageSimpleCategoryMember(oldChild));
                    }
                    break;
				case RFC_CATEGORY:
                case VIDEO_CATEGORY:
                case TRAINING_CATEGORY:
					// If no RFCCategorySimpleCategoryMember children exist, the plain
					// SimpleCategoryMember children are read as RFC category members instead. This
					// lets category lists stored with plain member elements load into the RFC
					// member type.
					if(oldCategoryElement.getChildren(RFCCategorySimpleCategoryMember.class.getSimpleName()).isEmpty()) {
						for (LNElement oldChild : (List<LNElement>)
								oldCategoryElement.getChildren(SimpleCategoryMember.class.getSimpleName())) {
							list.add(new RFCCategorySimpleCategoryMember(oldChild));
						}
					} else {
						for (LNElement oldChild : (List<LNElement>)
								oldCategoryElement.getChildren(RFCCategorySimpleCategoryMember.class.getSimpleName())) {
							list.add(new RFCCategorySimpleCategoryMember(oldChild));
						}	
					}										
                    break;
                default:
					// Every other category reads plain SimpleCategoryMember children.
					for (LNElement oldChild : (List<LNElement>)
							oldCategoryElement.getChildren(SimpleCategoryMember.class.getSimpleName())) {
						list.add(new SimpleCategoryMember(oldChild));
					}
					break;
                }

				// The key is the enum name again, so it matches the keys that getCategory and
				// addMember look up.
				categoryMap.put(SimpleCategories.valueOf(XMLUtil.getString(oldCategoryElement, "categoryName")).name(), list);
			}
		} else {
			throw new IllegalArgumentException("unsupported versionID = " + xmlFileReader.getVersionID());
		}
	}
}
