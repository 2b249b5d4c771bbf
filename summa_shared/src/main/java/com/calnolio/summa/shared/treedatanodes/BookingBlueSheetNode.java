package com.calnolio.summa.shared.treedatanodes;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.lisa.time.DayRange;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Period;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Node of the booking blue sheet. It represents a position, an account, an entry or a carried forward account.
 */
public class BookingBlueSheetNode extends TreeDataNode {

	/**
	 * The Constant POSITION_TYPE. Used if the node represents a Position Element.
	 */
	public static final int POSITION_TYPE = 1;

	/**
	 * The Constant ACCOUNT_TYPE. Used if the node represents an Account Position Element.
	 */
	public static final int ACCOUNT_TYPE = 2;

	/**
	 * The Constant ENTRY_TYPE. Used if the node represents a Entry.
	 */
	public static final int ENTRY_TYPE = 3;

	/**
	 * The carried forward account type.
	 */
	public static final int CARRIED_FORWARD_ACCOUNT_TYPE = 4;

	/**
	 * The node type.
	 */
	private int nodeType;

	/**
	 * The value of the node.
	 */
	private long value;

	/**
	 * The entry id.
	 */
	private long entryId;

	/**
	 * The children cached by Period.
	 */
	private Map<Period, List<BookingBlueSheetNode>> childrenByPeriod = new HashMap<Period, List<BookingBlueSheetNode>>();

	/**
	 * The value cached by Period.
	 */
	private Map<Period, Long> valueByPeriod = new HashMap<Period, Long>();

	/**
	 * The valid range.
	 */
	private Period validPeriod;

	/**
	 * Instantiates a new Blue-Sheet node.
	 * 
	 * @param objectID
	 *            the object id
	 * @param name
	 *            the name
	 * @param delegateClass
	 *            the delegate class
	 * @param nodeType
	 *            the node type
	 * @param uriPath
	 *            the uri path
	 */
	public BookingBlueSheetNode(long objectID, @NotNull NameData name, String delegateClass, int nodeType, URIPath uriPath) {
		super(objectID, name, delegateClass, uriPath);
		// This constructor builds only position or account nodes. Entry and carried forward nodes
		// need the dated constructor, and any other type throws.
		if (nodeType != POSITION_TYPE && nodeType != ACCOUNT_TYPE) {
			throw new IllegalArgumentException("Invalid Type: " + nodeType);
		}
		this.nodeType = nodeType;
	}

	/**
	 * Instantiates a new systeminternal Blue-Sheet node.
	 * 
	 * @param entryID
	 *            the entry id
	 * @param objectID
	 *            the object id
	 * @param name
	 *            the name
	 * @param delegateClass
	 *            the delegate class
	 * @param validDate
	 *            the valid date
	 * @param value
	 *            the value
	 * @param uriPath
	 *            the uri path
	 */
	public BookingBlueSheetNode(long entryID, long objectID, @NotNull NameData name, String delegateClass,
			@NotNull Date validDate, long value, URIPath uriPath) {
		super(objectID, name, delegateClass, uriPath);
		// Only when both ids are -1 is the node a carried forward account. Every other combination
		// becomes an entry node, even if just one id is -1.
		if (entryID == -1 && objectID == -1) {
			nodeType = CARRIED_FORWARD_ACCOUNT_TYPE;
		} else {
			nodeType = ENTRY_TYPE;
		}
		// The valid date becomes a one-day period, which is used for period filtering, the name
		// prefix and sorting.
		this.validPeriod = LisaTimeUtil.dateToLisaDay(validDate);
		this.value = value;
		this.entryId = entryID;
	}

	/**
	 * Checks if this is an entry type node.
	 * 
	 * @return true, if is entry type
	 */
	public boolean isEntryType() {
		return nodeType == ENTRY_TYPE;
	}

	/**
	 * Returns the entry id. Throws {@link IllegalArgumentException} if this is not an entry type node.
	 * 
	 * @return the entry id
	 */
	public long getEntryID() {
		if (!isEntryType()) {
			// Thrown, with an empty message, for position, account and carried forward nodes.
			throw new IllegalArgumentException("");
		}
		return entryId;
	}

	/**
	 * Gets the child count.
	 * 
	 * @param period
	 *            the period
	 * @return the child count
	 */
	public int getChildCount(Period period) {
		// Counts only the children whose valid range meets the period. A null period gives 0.
		return childrenInPeriod(period).size();
	}

	/**
	 * Gets the child.
	 * 
	 * @param period
	 *            the period
	 * @param index
	 *            the index
	 * @return the child
	 */
	public BookingBlueSheetNode getChild(Period period, int index) {
		List<BookingBlueSheetNode> list = childrenInPeriod(period);
		{
			// The index refers to the period-filtered list, not to the full child list.
			return list.get(index);
		}
	}

	/**
	 * Gets the index of child.
	 * 
	 * @param period
	 *            the period
	 * @param child
	 *            the child
	 * @return the index of child
	 */
	public int getIndexOfChild(Period period, TreeDataNode child) {
		List<BookingBlueSheetNode> list = childrenInPeriod(period);
		return list.indexOf(child);
	}

	/**
	 * Gets the valid range.
	 * 
	 * @return the valid range
	 */
	public Period getValidPeriodRange() {
		// For position and account nodes the range is the join of all child ranges, computed once
		// and then cached. Later child changes are not seen. Without children it stays null and is
		// recomputed on every call.
		if (validPeriod == null) {
			for (int i = 0; i < getChildCount(); i++) {
				BookingBlueSheetNode node = (BookingBlueSheetNode) getChild(i);
				if (validPeriod == null) {
					validPeriod = node.getValidPeriodRange();
				} else {
					validPeriod = validPeriod.getJoin(node.getValidPeriodRange());
				}
			}
		}
		return validPeriod;
	}

	/**
	 * Gets the value.
	 * 
	 * @param period
	 *            the period
	 * @return the value
	 */
	public long getValue(Period period) {
		// Entry and carried forward nodes return their own value for any period, so the period is
		// ignored. Other nodes need a non-null period.
		if (isEntryType() || isCarriedForwardAccount()) {
			return value;
		}
		// Cached by day range, so periods covering the same days share one entry. For example,
		// visible children worth 100 and -40 give 60, which is stored and then returned on later
		// calls.
		DayRange range = period.toDayRange();
		Long periodValue = valueByPeriod.get(range);
		if (periodValue == null) {
			long sum = 0;
			int count = getChildCount(range);
			for (int i = 0; i < count; i++) {
				BookingBlueSheetNode entryNode = getChild(range, i);
				sum += entryNode.getValue(range);
			}
			valueByPeriod.put(range, periodValue = sum);
		}
		return periodValue;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calnolio.identifiable.shared.datamodel.TreeDataNode#updateBy(com.calnolio.identifiable.shared.datamodel
	 * .Updatable)
	 */
	@Override
	public void updateBy(Updatable object) {
		// Type, value and entry id are taken over. The valid period and the per-period caches keep
		// their earlier contents.
		super.updateBy(object);
		if (object instanceof BookingBlueSheetNode) {
			BookingBlueSheetNode node = (BookingBlueSheetNode) object;
			this.nodeType = node.nodeType;
			this.value = node.value;
			this.entryId = node.entryId;
		} else {
			Logger.fatal((Data) Text.safeValueOf("I was updated by an Item of Class: " + object.getClass().getName()));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calnolio.identifiable.shared.datamodel.TreeDataNode#toString()
	 */
	@Override
	public String toString() {
		return DisplayDataFormatContextManager.toDisplayString(getNameData());
	}

	@NotNull
	public Data toData() {
		return getNameData();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calnolio.identifiable.shared.datamodel.TreeDataNode#getNameData()
	 */
	@NotNull
	@Override
	public NameData getNameData() {
		if (isEntryType() || isCarriedForwardAccount()) {
			// Dated nodes are named "<first day>: <base name>".
			return (NameData) UIName.nameGlobal("%1: %2").param("%1", validPeriod.getFirstPeriod().getFirstDay().toData())
					.param("%2", super.getNameData()).build();
		} else {
			return super.getNameData();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calnolio.identifiable.shared.datamodel.TreeDataNode#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(@Nullable Object obj) {
		// Superclass equality must hold first. After that, carried forward accounts compare by
		// display string, entries by entry id, and position and account nodes accept the
		// superclass result.
		boolean equal = super.equals(obj);
		if (!equal) {
			return false;
		}
		if (isCarriedForwardAccount()) {
			return (toString().equals(obj.toString()));
		}
		if (!isEntryType()) {
			return true;
		} else {
			return ((BookingBlueSheetNode) obj).getEntryID() == getEntryID();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calnolio.identifiable.shared.datamodel.TreeDataNode#hashCode()
	 */
	@Override
	public int hashCode() {
		// Kept as the superclass hash: the extra checks in equals only narrow equality, so equal
		// nodes still hash alike.
		return super.hashCode();
	}

	/**
	 * Checks if is carried forward account.
	 * 
	 * @return true, if is carried forward account
	 */
	private boolean isCarriedForwardAccount() {
		return nodeType == CARRIED_FORWARD_ACCOUNT_TYPE;
	}

	/**
	 * Children in period.
	 * 
	 * @param period
	 *            the period
	 * @return the list
	 */
	private List childrenInPeriod(Period period) {
		if (period == null) {
			// A null period yields the shared empty list.
			return Collections.EMPTY_LIST;
		}
		DayRange range = period.toDayRange();
		List<BookingBlueSheetNode> list = childrenByPeriod.get(range);
		if (list == null) {
			list = new ArrayList<BookingBlueSheetNode>();
			for (int i = 0; i < getChildCount(); i++) {
				BookingBlueSheetNode node = (BookingBlueSheetNode) getChild(i);
				// A child is kept when its valid range intersects the period. The result is cached
				// per day range and is not rebuilt if children change later.
				if (node.getValidPeriodRange().getInterSection(range) != null) {
					list.add(node);
				}
			}
			childrenByPeriod.put(range, list);
		}
		return list;
	}

	/**
	 * The Comparator used to sort the children.
	 */
	public static Comparator myComparator = (o, o1) -> {
        BookingBlueSheetNode n1 = (BookingBlueSheetNode) o;
        BookingBlueSheetNode n2 = (BookingBlueSheetNode) o1;
        if (n1.isEntryType() || n1.isCarriedForwardAccount()) {
            if (n2.isEntryType() || n2.isCarriedForwardAccount()) {
                Date d1 = LisaTimeUtil.toDate(n1.getValidPeriodRange().getFirstPeriod().getFirstDay());
                Date d2 = LisaTimeUtil.toDate(n2.getValidPeriodRange().getFirstPeriod().getFirstDay());
                int result = d1.compareTo(d2);
                if (result != 0) {
                    return result;
                }
                return n1.getName().compareTo(n2.getName());
            }
        }
        return n1.toString().compareTo(n2.toString());
    };
}
