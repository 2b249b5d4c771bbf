/*
 * Decides whether a contact node passes a set of criteria taken from a ContactFilterData, and
 * wraps an iterator so that it yields only passing contacts. The constructor reads each criterion
 * switch and its bounds once; bounds whose switch is off are never read and keep their default
 * values. isValid runs the checks in a fixed order (type, the owning company's values, flags, then
 * memos) and stops at the first failure. Flag and memo checks look at the contact itself and, for
 * a non-person contact, also at its direct Person children.
 */
package com.calnolio.adam.servlet.communication.imdb.servlet;

import com.calnolio.adam.database.model.sales.Company;
import com.calnolio.adam.database.model.sales.Contact;
import com.calnolio.adam.database.model.sales.ContactActionMemoProperties;
import com.calnolio.adam.database.model.sales.Flag;
import com.calnolio.adam.database.model.sales.Memo;
import com.calnolio.adam.database.model.sales.MemoProperties;
import com.calnolio.adam.database.model.sales.Person;
import com.calnolio.adam.shared.ContactFilterData;
import com.calnolio.adam.shared.FlagTreeDataNode;
import com.calnolio.adam.shared.MemoType;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.NodeFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import ln.base_data.time.point.Date;
import ln.base_util.StringUtil;

public class ContactFilter implements NodeFilter {

	/**
	 * Derived by negating the filter data's include switches, so true means contacts of that kind
	 * are rejected outright in matchesType.
	 */
	private boolean excludeCompanies;
	private boolean excludePersons;

	private boolean filterSales;
	private boolean filterEmployees;
	private boolean filterZip;
	private boolean filterCountry;
	private boolean filterLastCheck;
	private boolean filterNoCheck;

	/**
	 * Each from/to pair is an inclusive range checked in matchesCompany and is read only when its
	 * switch is on; e.g. from 10 to 20 accepts 10 and 20 but rejects 21.
	 */
	private int salesFrom;
	private int salesTo;

	private int employeesFrom;
	private int employeesTo;

	private int zipFrom;
	private int zipTo;

	private Date lastCheckFrom;
	private Date lastCheckTo;

	private String country;

	private boolean filterFlags;
	/**
	 * When true every flag must meet its paired value; when false one found flag is enough.
	 */
	private boolean useLogicalAnd;
	/**
	 * Parallel arrays filled from the same map, so index i of one belongs to index i of the other;
	 * both stay null unless filterFlags is set.
	 */
	private Flag[] flags;
	private boolean[] flagValues;

	private boolean filterMemos;
	/**
	 * Chooses whether a matching memo keeps the contact (true) or excludes it (false).
	 */
	private boolean containsMemo;
	private List<MemoType> memoTypes;
	private boolean filterActions;
	/**
	 * Object IDs of the selected contact actions, compared against a memo's contact action OID in
	 * matchesContactAction.
	 */
	private List contactActionOids;
	private boolean filterUser;
	private long userOid;
	/**
	 * When true, timeFrom and timeTo are never read and memo dates are not compared.
	 */
	private boolean ignoreTime;
	private Date timeFrom;
	private Date timeTo;

	/**
	 * Memo criteria (types, actions, time, user) are read only when filterMemos is on, and the
	 * user OID only when not all users are selected; otherwise those fields keep their default
	 * values.
	 */
	public ContactFilter(ContactFilterData filterData) {
		excludeCompanies = !filterData.isFilterCompanies();
		excludePersons = !filterData.isFilterPersons();

		filterSales = filterData.isFilterSales();
		filterEmployees = filterData.isFilterEmployees();
		filterZip = filterData.isFilterZip();
		filterCountry = filterData.isFilterCountry();
		filterLastCheck = filterData.isFilterLastCheck();
		filterNoCheck = filterData.isFilterNoCheck();

		if (filterSales) {
			salesFrom = filterData.getFromSales();
			salesTo = filterData.getToSales();
		}

		if (filterEmployees) {
			employeesFrom = filterData.getFromEmployees();
			employeesTo = filterData.getToEmployees();
		}

		if (filterZip) {
			zipFrom = filterData.getFromZip();
			zipTo = filterData.getToZip();
		}

		if (filterCountry) {
			country = filterData.getFilteredCountry();
		}

		if (filterLastCheck) {
			lastCheckFrom = filterData.getFromLastCheck();
			lastCheckTo = filterData.getToLastCheck();
		}

		filterFlags = filterData.isFilterFlags();
		useLogicalAnd = filterData.isUseLogicalAnd();

		if (filterFlags) {
			flags = toFlagArray(filterData.getFlagMap());
			flagValues = toFlagValueArray(filterData.getFlagMap());
		}

		filterMemos = filterData.isFilterMemos();
		containsMemo = filterData.isContainsMemo();

		if (filterMemos) {
			memoTypes = filterData.getMemoTypeList();
			filterActions = filterData.isFilterActions();
			contactActionOids = toOidList(filterData.getContactActionSet());
			ignoreTime = filterData.isIgnoreTime();

			if (!ignoreTime) {
				timeFrom = filterData.getFromTime();
				timeTo = filterData.getToTime();
			}

			filterUser = !filterData.isAllUsers();

			if (filterUser) {
				userOid = filterData.getUser().getObjectID();
			}
		}
	}

	/**
	 * hasNext advances the source until an element passes isValid and parks it in next; next hands
	 * that element out and clears the slot, so repeated hasNext calls without next do not skip
	 * elements. A null element from the source fails isValid and is passed over, which keeps null
	 * usable as the empty-slot marker.
	 */
	public <E extends Contact> Iterator<E> getIterator(Iterator<E> iterator) {
		return new Iterator<E>() {
			E next;

			@Override
			public boolean hasNext() {
				if (next != null) {
					return true;
				}
				while (iterator.hasNext()) {
					E smth = iterator.next();

					if (isValid(smth)) {
						next = smth;
						return true;
					}
				}
				return false;
			}

			@Override
			public E next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}

				E result = next;
				next = null;
				return result;
			}

			@Override
			public void remove() {
				iterator.remove();
			}
		};
	}

	/**
	 * Returns false for any node that is not a Contact, then applies the checks below, returning
	 * at the first one that fails.
	 */
	public boolean isValid(Node node) {
		if (!(node instanceof Contact)) {
			return false;
		}

		Contact contact = (Contact)node;

		// do the check types succeed?
		if (!matchesType(contact)) {
			return false;
		}

		// get the current company
		Company company = null;
		Node parent = contact.getParent();

		// Persons were already rejected by matchesType, so the contact itself is cast to Company;
		// otherwise the company is the parent when that parent is a Company, and null if not, in
		// which case every enabled company criterion rejects the contact.
		if (excludePersons) {
			company = (Company)contact;
		} else if (parent instanceof Company) {
			company = (Company)parent;
		}

		// do the check of values in the company node succeed?
		if (!matchesCompany(company)) {
			return false;
		}

		// do the check of contained flags succeed?
		if (!matchesFlags(contact, company)) {
			return false;
		}

		// do the check of contained memos succeed?
		if (!matchesMemos(contact)) {
			return false;
		}

		return true;
	}

	private boolean matchesType(Contact contact) {
		if (excludeCompanies && contact instanceof Company) {
			return false;
		}

		if (excludePersons && contact instanceof Person) {
			return false;
		}

		return true;
	}

	/**
	 * Each enabled criterion rejects a null company and then requires the company's value to lie
	 * in its inclusive range; disabled criteria are skipped.
	 */
	private boolean matchesCompany(Company company) {
		if (filterSales) {
			if (company == null) {
				return false;
			}

			int sales = company.getSales();

			if (sales < salesFrom || sales > salesTo) {
				return false;
			}
		}

		if (filterEmployees) {
			if (company == null) {
				return false;
			}

			int empl = company.getEmployees();

			if (empl < employeesFrom || empl > employeesTo) {
				return false;
			}
		}

		if (filterZip) {
			if (company == null) {
				return false;
			}

			int zip = company.getZip();

			if (zip < zipFrom || zip > zipTo) {
				return false;
			}
		}

		if (filterCountry) {
			if (company == null) {
				return false;
			}

			// The stored country is normalised by StringUtil.trimToZeroLength and then compared
			// ignoring case.
			String countryName = StringUtil.trimToZeroLength(company.getCountry());

			if (!country.equalsIgnoreCase(countryName)) {
				return false;
			}
		}

		if (filterLastCheck) {
			if (company == null) {
				return false;
			}

			Date lastCheck = company.getLastChecked().getDate();

			if (lastCheck.isBefore(lastCheckFrom) || lastCheck.isAfter(lastCheckTo)) {
				return false;
			}
		} else if (filterNoCheck) {
			if (company == null) {
				return false;
			}

			if (!company.getLastChecked().isNIL()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * A flag counts as found if it is on the contact, on its company, or on a direct Person child.
	 * In OR mode the first found flag accepts the contact and the paired values are not consulted,
	 * so finding none, including with an empty flag list, rejects it. In AND mode a found flag
	 * contributes the negation of its value and a missing one contributes its value; e.g. values
	 * {false, true} pass only when the first flag is found and the second is not. An empty list in
	 * AND mode accepts.
	 */
	private boolean matchesFlags(Contact contact, Company company) {
		if (!filterFlags) {
			return true;
		}

		boolean result = true;

		for (int i = 0; i < flags.length; i++) {
			Flag flag = flags[i];

			if (contact.containsFlag(flag) || (company != null && company.containsFlag(flag)) || hasPersonWithFlag(contact, flag)) {
				if (!useLogicalAnd) {
					return true;
				}

				result = result & !flagValues[i];
			} else if (useLogicalAnd) {
				result = result & flagValues[i];
			}
		}

		return useLogicalAnd ? result: false;
	}

	/**
	 * If any listed memo type is found on the contact or its direct Person children the result is
	 * containsMemo, otherwise its inverse; so with containsMemo false only contacts lacking all
	 * listed types pass, and an empty type list accepts exactly when containsMemo is false.
	 */
	private boolean matchesMemos(Contact contact) {
		if (!filterMemos) {
			return true;
		}

		for (MemoType memoType : memoTypes) {
			if (hasMatchingMemo(contact, memoType) || hasPersonWithMemo(contact, memoType)) {
				return containsMemo;
			}
		}

		return !containsMemo;
	}

	// check if the company contains a person
	// which has a flag equal to the given flag
	private boolean hasPersonWithFlag(Contact contact, Flag flag) {
		// A Person contact yields false straight away, so only children of non-person contacts are
		// looked at.
		if (contact instanceof Person) {
			return false;
		}

		for (int i = 0; i < contact.getChildCount(); i++) {
			if (contact.getChild(i) instanceof Person
					&& ((Person)contact.getChild(i)).containsFlag(flag)) {
				return true;
			}
		}

		return false;
	}

	// step through the direct children of the contact and check
	// if a person has a memo of the given memo type
	private boolean hasPersonWithMemo(Contact contact, MemoType memoType) {
		if (contact instanceof Person) {
			return false;
		}

		for (int i = 0; i < contact.getChildCount(); i++) {
			if (contact.getChild(i) instanceof Person) {
				if (hasMatchingMemo((Contact)contact.getChild(i), memoType)) {
					return true;
				}
			}
		}

		return false;
	}

	// loop through the memos of the contact and check if a memo with the given memo type exists,
	// contact actions must match if required
	private boolean hasMatchingMemo(Contact contact, MemoType memoType) {
		// A memo qualifies when its type equals memoType, its user has userOid if a user is
		// filtered (a memo with no user then fails), its date lies between timeFrom and timeTo
		// unless ignoreTime is set, and, if actions are filtered, its contact action is selected.
		for (int i = 0; i < contact.getMemoList().size(); i++) {
			Memo memo = contact.getMemoList().get(i);

			if (memo.getMemoType().equals(memoType)) {
				if (!filterUser || memo.getUser() != null && memo.getUser().getObjectID() == userOid) {
					if (ignoreTime) {
						if (!filterActions || matchesContactAction(memo)) {
							return true;
						}
					} else {
						Date date = memo.getDateTime().getDate();

						// Both bounds are inclusive: a memo dated exactly timeFrom or timeTo
						// passes.
						if (!date.isBefore(timeFrom) && !date.isAfter(timeTo)) {
							if (!filterActions || matchesContactAction(memo)) {
								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}

	// returns true if the directly associated contact action is one of the contact actions selected
	private boolean matchesContactAction(Memo memo) {
		MemoProperties memoProperties = memo.getMemoProperties();

		// Memos whose properties are not contact-action properties never match a selected action.
		if (memoProperties instanceof ContactActionMemoProperties) {
			long contactActionOid = ((ContactActionMemoProperties)memoProperties).getContactActionOID();
			return contactActionOids.contains(contactActionOid);
		}

		return false;
	}

	/**
	 * Resolves each flag key to its Flag through its object ID; the array follows the map's key
	 * iteration order, which toFlagValueArray must share.
	 */
	private Flag[] toFlagArray(Map<FlagTreeDataNode, Boolean> flagMap) {
		Flag[] result = new Flag[flagMap.size()];
		Set<FlagTreeDataNode> keySet = flagMap.keySet();

		int i = 0;

		for (FlagTreeDataNode flagNode : keySet) {
			result[i++] = (Flag)IdentifiableManager.current().getIdentifiableThrowRuntimeException(flagNode.getObjectID());
		}

		return result;
	}

	/**
	 * Unboxes each Boolean value; a null value would throw NullPointerException.
	 */
	private boolean[] toFlagValueArray(Map<FlagTreeDataNode, Boolean> flagMap) {
		boolean[] result = new boolean[flagMap.size()];
		Set<Map.Entry<FlagTreeDataNode, Boolean>> entrySet = flagMap.entrySet();

		int i = 0;

		for (Map.Entry<FlagTreeDataNode, Boolean> entry : entrySet) {
			result[i++] = entry.getValue();
		}

		return result;
	}

	/**
	 * Collects the object ID of each selected contact action into the list consulted by
	 * matchesContactAction.
	 */
	private List toOidList(Set<IdentifiableView> contactActionSet) {
		List result = new ArrayList(contactActionSet.size());

		for (IdentifiableView identifiableView : contactActionSet) {
			result.add(identifiableView.getObjectID());
		}

		return result;
	}
}
