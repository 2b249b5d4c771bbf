/*
 * Stores one contact filter configuration as a persistent object in the transactional store,
 * copying each setting of a ContactFilterData into an indexed field through the transaction's
 * change manager. getContactFilterData rebuilds a ContactFilterData from those fields, turning
 * stored object IDs back into flag, user and action views, and records an error text for each flag
 * or action that can no longer be found. getXMLElement and readFromXML write and restore the same
 * fields as attributes and child elements, so the two must agree on attribute names. The _ln_
 * methods let the persistence layer get, set and name the raw fields by index, and their switch
 * cases must stay in step with the static index constants.
 */
package com.calnolio.adam.database.model.sales;

import com.calnolio.adam.shared.ContactFilterData;
import com.calnolio.adam.shared.FlagTreeDataNode;
import com.calnolio.adam.shared.MemoType;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.session.SessionManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.time.point.Date;
import ln.base_encode.Encodings;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Flags, memo types and contact actions are kept only as object IDs or type numbers, not as views,
 * so a stored filter outlives the objects it refers to and resolves them again on each read.
 */
@Persistent
public class PersistentContactFilterData extends DefaultPersistentObject implements DefaultObjectGraphMember {
  /**
   * Each field below is read and written through readField and writeField under the current
   * transaction, at the index held by the constant of the same name.
   */
  private boolean filterCompanies;
  private boolean filterSales;
  /**
   * Each from/to pair is stored exactly as given; nothing in this class orders or checks the two
   * bounds.
   */
  private int fromSales;
  private int toSales;
  private boolean filterEmployees;
  private int fromEmployees;
  private int toEmployees;
  private boolean filterZip;
  private int fromZip;
  private int toZip;
  private boolean filterLastCheck;
  /**
   * Both data-building constructors write Date.NIL here before anything else, so these date fields
   * hold either Date.NIL or a real date.
   */
  @NotNull private Date fromLastCheck;
  @NotNull private Date toLastCheck;
  private boolean filterNoCheck;
  private boolean filterFlags;
  private boolean useLogicalAnd;
  private boolean filterMemos;
  private boolean containMemos;
  private boolean filterActions;
  private boolean ignoreMemoTime;
  private boolean allUser;
  /**
   * Object ID of the chosen user; 0 means no user is stored, and getContactFilterData then skips
   * the lookup.
   */
  private long userOID;
  @NotNull private Date fromTime;
  @NotNull private Date toTime;
  /**
   * Key is a flag's object ID; a true value means the flag is negated in the filter, false means
   * it is selected.
   */
  private PersistentMap<Long, Boolean> flagMap;
  /**
   * Memo type numbers from MemoType.getType, in insertion order; duplicates are kept.
   */
  private PersistentList<Integer> memoList;
  /**
   * Object IDs of contact actions; the set drops duplicates.
   */
  private PersistentSet<Long> actionSet;

  /**
   * Field positions passed to readField and writeField; each must equal the case number of the
   * same field in _ln_getFieldValue, _ln_setFieldValue and _ln_getFieldName, or reads and writes
   * would reach the wrong field.
   */
  private static int filterCompaniesIndex = 0;
  private static int filterSalesIndex = 1;
  private static int fromSalesIndex = 2;
  private static int toSalesIndex = 3;
  private static int filterEmployeesIndex = 4;
  private static int fromEmployeesIndex = 5;
  private static int toEmployeesIndex = 6;
  private static int filterZipIndex = 7;
  private static int fromZipIndex = 8;
  private static int toZipIndex = 9;
  private static int filterLastCheckIndex = 10;
  private static int fromLastCheckIndex = 11;
  private static int toLastCheckIndex = 12;
  private static int filterNoCheckIndex = 13;
  private static int filterFlagsIndex = 14;
  private static int useLogicalAndIndex = 15;
  private static int filterMemosIndex = 16;
  private static int containMemosIndex = 17;
  private static int filterActionsIndex = 18;
  private static int ignoreMemoTimeIndex = 19;
  private static int allUserIndex = 20;
  private static int userOIDIndex = 21;
  private static int fromTimeIndex = 22;
  private static int toTimeIndex = 23;
  private static int flagMapIndex = 24;
  private static int memoListIndex = 25;
  private static int actionSetIndex = 26;
  private static int spareIndex = 27;

  /**
   * Copies every setting of filterData into this object within the current transaction;
   * filterData, its user, flag map, memo list and action set must all be non-null, since each is
   * dereferenced.
   */
  public PersistentContactFilterData(ContactFilterData filterData) {
    super();

    Transaction trans = Transaction.current();
    // non-null initial values for the date fields
    writeField(Date.NIL, fromLastCheckIndex, trans);
    writeField(Date.NIL, toLastCheckIndex, trans);
    writeField(Date.NIL, fromTimeIndex, trans);
    writeField(Date.NIL, toTimeIndex, trans);

    // The scalar settings are copied one to one, each to its own index, so these writes do not
    // depend on each other.
    writeField(filterData.isFilterCompanies(), filterCompaniesIndex, trans);
    writeField(filterData.isFilterSales(), filterSalesIndex, trans);
    writeField(filterData.getFromSales(), fromSalesIndex, trans);
    writeField(filterData.getToSales(), toSalesIndex, trans);
    writeField(filterData.isFilterEmployees(), filterEmployeesIndex, trans);
    writeField(filterData.getFromEmployees(), fromEmployeesIndex, trans);
    writeField(filterData.getToEmployees(), toEmployeesIndex, trans);
    writeField(filterData.isFilterZip(), filterZipIndex, trans);
    writeField(filterData.getFromZip(), fromZipIndex, trans);
    writeField(filterData.getToZip(), toZipIndex, trans);
    writeField(filterData.isFilterLastCheck(), filterLastCheckIndex, trans);
    writeField(filterData.getFromLastCheck(), fromLastCheckIndex, trans);
    writeField(filterData.getToLastCheck(), toLastCheckIndex, trans);
    writeField(filterData.isFilterNoCheck(), filterNoCheckIndex, trans);
    writeField(filterData.isFilterFlags(), filterFlagsIndex, trans);

    // The flag map is converted first so that only object IDs and negation values are stored, not
    // the tree nodes.
    writeField(toPersistentFlagMap(filterData.getFlagMap()), flagMapIndex, trans);

    writeField(filterData.isUseLogicalAnd(), useLogicalAndIndex, trans);
    writeField(filterData.isFilterMemos(), filterMemosIndex, trans);
    writeField(filterData.isContainsMemo(), containMemosIndex, trans);
    writeField(filterData.isIgnoreTime(), ignoreMemoTimeIndex, trans);
    writeField(filterData.isAllUsers(), allUserIndex, trans);
    // Only the user's object ID is kept; getContactFilterData resolves it again and falls back to
    // all users if it is gone.
    writeField(filterData.getUser().getObjectID(), userOIDIndex, trans);
    writeField(filterData.getFromTime(), fromTimeIndex, trans);
    writeField(filterData.getToTime(), toTimeIndex, trans);

    writeField(toPersistentMemoList(filterData.getMemoTypeList()), memoListIndex, trans);

    writeField(filterData.isFilterActions(), filterActionsIndex, trans);
    // Actions are stored as a set of object IDs, so two views with the same ID become one entry.
    writeField(toPersistentActionSet(filterData.getContactActionSet()), actionSetIndex, trans);
  }

  /**
   * Creates a new PersistentContactFilterData object with
   * all values read from XML.
   */
  public PersistentContactFilterData(final LNElement element) {
    super();

    final Transaction trans = Transaction.current();
    // initialize non-null mandatory fields to prevent NPE
    writeField(Date.NIL, fromLastCheckIndex, trans);
    writeField(Date.NIL, toLastCheckIndex, trans);
    writeField(Date.NIL, fromTimeIndex, trans);
    writeField(Date.NIL, toTimeIndex, trans);
    // readFromXML overwrites every field, including the four dates just set to Date.NIL, from the
    // element.
    readFromXML(element);
  }

  /**
   * Builds a new ContactFilterData from the stored fields; it needs a current session, whose user
   * supplies the tree data node for the new object, and a current transaction. Missing flags or
   * actions become error texts on the result rather than exceptions, while a missing user also
   * changes the stored state.
   */
  public ContactFilterData getContactFilterData() {
    final Transaction trans = Transaction.current();
    final ContactFilterData filterData =
        new ContactFilterData(SessionManager.currentSession().getSessionUser().createTreeDataNode());

    filterData.setFilterCompanies((Boolean) readField(filterCompaniesIndex, trans));
    filterData.setFilterSales((Boolean) readField(filterSalesIndex, trans));
    filterData.setFromSales((Integer) readField(fromSalesIndex, trans));
    filterData.setToSales((Integer) readField(toSalesIndex, trans));
    filterData.setFilterEmployees((Boolean) readField(filterEmployeesIndex, trans));
    filterData.setFromEmployees((Integer) readField(fromEmployeesIndex, trans));
    filterData.setToEmployees((Integer) readField(toEmployeesIndex, trans));
    filterData.setFilterZip((Boolean) readField(filterZipIndex, trans));
    filterData.setFromZip((Integer) readField(fromZipIndex, trans));
    filterData.setToZip((Integer) readField(toZipIndex, trans));
    filterData.setFilterLastCheck((Boolean) readField(filterLastCheckIndex, trans));
    filterData.setFromLastCheck((Date) readField(fromLastCheckIndex, trans)); // can be nil
    filterData.setToLastCheck((Date) readField(toLastCheckIndex, trans)); // can be nil
    filterData.setFilterNoCheck((Boolean) readField(filterNoCheckIndex, trans));
    filterData.setFilterFlags((Boolean) readField(filterFlagsIndex, trans));

    // applyFlags reads the flag map itself under the current transaction and marks each flag that
    // still exists.
    applyFlags(filterData);

    filterData.setUseLogicalAnd((Boolean) readField(useLogicalAndIndex, trans));
    filterData.setFilterMemos((Boolean) readField(filterMemosIndex, trans));
    filterData.setContainsMemo((Boolean) readField(containMemosIndex, trans));
    filterData.setIgnoreTime((Boolean) readField(ignoreMemoTimeIndex, trans));
    filterData.setAllUsers((Boolean) readField(allUserIndex, trans));

    // A stored ID of 0 skips the lookup, so setUser is not called and only the allUsers value read
    // above applies.
    if ((Long) readField(userOIDIndex, trans) != 0L) {
      try {
        filterData.setUser(IdentifiableManager.current().getIdentifiable((Long) readField(userOIDIndex, trans))
            .createIdentifiableView());
      } catch (IdentifiableNotFoundException ex) {
        // the referenced user is gone: fall back to all users
        writeField(0L, userOIDIndex, trans);
        // Writing back 0 and allUser true turns this read into a write in the current transaction,
        // so later calls skip the failed lookup. Example: stored userOID 17 whose user was deleted
        // becomes userOID 0 with allUser true, and the returned filter has allUsers true.
        writeField(true, allUserIndex, trans);
        filterData.setAllUsers(true);
      }
    }
    filterData.setFromTime((Date) readField(fromTimeIndex, trans));
    filterData.setToTime((Date) readField(toTimeIndex, trans));

    // Memo types are restored as a selection on filterData; see applyMemoTypes.
    applyMemoTypes(filterData);

    filterData.setFilterActions((Boolean) readField(filterActionsIndex, trans));
    applyContactActions(filterData);

    return filterData;
  }

  /**
   * Turns the flag map into object ID to negation pairs; each key must be an IdentifiableView or
   * the cast throws ClassCastException. Two nodes with the same object ID collapse into one entry,
   * the later value winning.
   */
  private PersistentMap<Long, Boolean> toPersistentFlagMap(Map<FlagTreeDataNode, Boolean> flagMap) {
    PersistentMap<Long, Boolean> pFlagMap = new PersistentHashMap<Long, Boolean>();
    for (Map.Entry<FlagTreeDataNode, Boolean> flagEntry : flagMap.entrySet()) {
    pFlagMap.put(((IdentifiableView) flagEntry.getKey()).getObjectID(), flagEntry.getValue());
    }
    return pFlagMap;
  }

  /**
   * Keeps each memo type's number in list order; an empty list gives an empty persistent list.
   */
  private PersistentList<Integer> toPersistentMemoList(List<MemoType> memoList) {
    PersistentList<Integer> pMemoList = new PersistentArrayList<Integer>();
    for (MemoType memoType : memoList) {
    pMemoList.add(memoType.getType());
    }
    return pMemoList;
  }

  /**
   * Keeps only each action's object ID; an empty set gives an empty persistent set.
   */
  private PersistentSet<Long> toPersistentActionSet(Set<IdentifiableView> contactActionSet) {
    PersistentSet<Long> pActionSet = new PersistentHashSet<Long>();
    for (IdentifiableView action : contactActionSet) {
    pActionSet.add(action.getObjectID());
    }
    return pActionSet;
  }

  /**
   * Resolves each stored flag ID through IdentifiableManager and marks it on filterData. Example:
   * a map {5 -> true, 8 -> false} calls setNegated for flag 5 and setSelected for flag 8. The
   * lookup result is cast to Flag, so an ID that names another kind of identifiable throws
   * ClassCastException. A deleted flag adds an error text with its ID and the loop goes on with
   * the next entry.
   */
  private void applyFlags(ContactFilterData filterData) {
    final Transaction trans = Transaction.current();
    for (Map.Entry<Long, Boolean> flagEntry : ((PersistentMap<Long, Boolean>) readField(flagMapIndex, trans)).entrySet()) {
      try {
        Flag flag = (Flag) IdentifiableManager.current().getIdentifiable(flagEntry.getKey());
        if (flagEntry.getValue()) {
          filterData.setNegated((FlagTreeDataNode) flag.createIdentifiableView(), true);
        } else {
          filterData.setSelected((FlagTreeDataNode) flag.createIdentifiableView(), true);
        }
      } catch (IdentifiableNotFoundException ex) {
        filterData.addError(UIText.textDE("Das Flag mit der ObjektID %1 wurde gelöscht.")
            .param("%1", flagEntry.getKey().longValue()).build());
      }
    }
  }

  /**
   * Marks each stored memo type number as selected, turning it back into a MemoType through
   * MemoType.getMemoType.
   */
  private void applyMemoTypes(ContactFilterData filterData) {
    final Transaction trans = Transaction.current();
    for (Integer memoTypeId : (PersistentList<Integer>) readField(memoListIndex, trans)) {
      filterData.setSelectedMemoType(MemoType.getMemoType(memoTypeId), true);
    }
  }

  /**
   * Resolves each stored action ID and adds its view to filterData; a deleted action adds an error
   * text naming its ID instead of stopping the loop.
   */
  private void applyContactActions(ContactFilterData filterData) {
    final Transaction trans = Transaction.current();
    for (Long actionOID : (PersistentSet<Long>) readField(actionSetIndex, trans)) {
      try {
        filterData.addContactAction(IdentifiableManager.current().getIdentifiable(actionOID.longValue())
            .createIdentifiableView());
      } catch (IdentifiableNotFoundException ex) {
        filterData.addError(UIText.textDE("Die ContactAction mit der ObjektID %1 wurde gelöscht.")
            .param("%1", actionOID.longValue()).build());
      }
    }
  }

  /**
   * Writes every scalar field as an attribute of a new element with the given name, then one child
   * element per flag, memo type and action. Dates go to attributes ending in Date through
   * Encodings.encodeToXML, which readFromXML decodes again; the legacy day attributes are never
   * written here.
   */
  @Override
  public LNElement getXMLElement(String name) {
    final Transaction trans = Transaction.current();
    LNElement result = new LNElement(name);

    result.setAttribute("filterCompanies", XMLUtil.toString((Boolean) readField(filterCompaniesIndex, trans)));
    result.setAttribute("filterSales", XMLUtil.toString((Boolean) readField(filterSalesIndex, trans)));
    result.setAttribute("fromSales", XMLUtil.toString((Integer) readField(fromSalesIndex, trans)));
    result.setAttribute("toSales", XMLUtil.toString((Integer) readField(toSalesIndex, trans)));
    result.setAttribute("filterEmployees", XMLUtil.toString((Boolean) readField(filterEmployeesIndex, trans)));
    result.setAttribute("fromEmployees", XMLUtil.toString((Integer) readField(fromEmployeesIndex, trans)));
    result.setAttribute("toEmployees", XMLUtil.toString((Integer) readField(toEmployeesIndex, trans)));
    result.setAttribute("filterZip", XMLUtil.toString((Boolean) readField(filterZipIndex, trans)));
    result.setAttribute("fromZip", XMLUtil.toString((Integer) readField(fromZipIndex, trans)));
    result.setAttribute("toZip", XMLUtil.toString((Integer) readField(toZipIndex, trans)));
    result.setAttribute("filterLastCheck", XMLUtil.toString((Boolean) readField(filterLastCheckIndex, trans)));
    result.setAttribute("fromLastCheckDate", Encodings.encodeToXML((Date) readField(fromLastCheckIndex, trans))); // Can be nil
    result.setAttribute("toLastCheckDate", Encodings.encodeToXML((Date) readField(toLastCheckIndex, trans))); // Can be nil
    result.setAttribute("filterNoCheck", XMLUtil.toString((Boolean) readField(filterNoCheckIndex, trans)));
    result.setAttribute("filterFlags", XMLUtil.toString((Boolean) readField(filterFlagsIndex, trans)));
    result.setAttribute("useLogicalAnd", XMLUtil.toString((Boolean) readField(useLogicalAndIndex, trans)));
    result.setAttribute("filterMemos", XMLUtil.toString((Boolean) readField(filterMemosIndex, trans)));
    result.setAttribute("containMemos", XMLUtil.toString((Boolean) readField(containMemosIndex, trans)));
    result.setAttribute("filterActions", XMLUtil.toString((Boolean) readField(filterActionsIndex, trans)));
    result.setAttribute("ignoreMemoTime", XMLUtil.toString((Boolean) readField(ignoreMemoTimeIndex, trans)));
    result.setAttribute("allUser", XMLUtil.toString((Boolean) readField(allUserIndex, trans)));
    // The raw stored ID is written; readFromXML reads it back through
    // XMLRestoreContext.getObjectID rather than a plain number parse.
    result.setAttribute("userOID", XMLUtil.toString((Long) readField(userOIDIndex, trans)));
    result.setAttribute("fromTimeDate", Encodings.encodeToXML((Date) readField(fromTimeIndex, trans))); // Can be nil
    result.setAttribute("toTimeDate", Encodings.encodeToXML((Date) readField(toTimeIndex, trans))); // Can be nil

    // Example: flagMap {5 -> true} yields a FlagElement child with flagOID 5 and negated true.
    for (Map.Entry<Long, Boolean> flagEntry : ((PersistentMap<Long, Boolean>) readField(flagMapIndex, trans)).entrySet()) {
      LNElement flagChild = new LNElement("FlagElement");
      flagChild.setAttribute("flagOID", XMLUtil.toString(flagEntry.getKey()));
      flagChild.setAttribute("negated", XMLUtil.toString(flagEntry.getValue()));
      result.addChild(flagChild);
    }
    // Memo children are written in list order, so readFromXML rebuilds the list in the same order.
    for (Integer memoType : (PersistentList<Integer>) readField(memoListIndex, trans)) {
      LNElement memoChild = new LNElement("MemoElement");
      memoChild.setAttribute("memoType", XMLUtil.toString(memoType));
      result.addChild(memoChild);
    }
    // Action children follow the set's iteration order, which carries no meaning for the filter.
    for (Long actionOID : (PersistentSet<Long>) readField(actionSetIndex, trans)) {
      LNElement actionChild = new LNElement("ActionElement");
      actionChild.setAttribute("actionOID", XMLUtil.toString(actionOID));
      result.addChild(actionChild);
    }
    return result;
  }

  /**
   * Restores all fields from the given XML element.
   * Legacy day attributes take precedence over the encoded date attributes.
   */
  private void readFromXML(final LNElement element) {
    // A missing boolean attribute takes the default given here: filterCompanies, filterFlags,
    // containMemos, ignoreMemoTime and allUser default to true, every other switch to false. The
    // integer attributes and userOID are read with no default argument.
    final Transaction trans = Transaction.current();
    writeField(XMLUtil.getBoolean(element, "filterCompanies", true), filterCompaniesIndex, trans);
    writeField(XMLUtil.getBoolean(element, "filterSales", false), filterSalesIndex, trans);
    writeField(XMLUtil.getInteger(element, "fromSales"), fromSalesIndex, trans);
    writeField(XMLUtil.getInteger(element, "toSales"), toSalesIndex, trans);
    writeField(XMLUtil.getBoolean(element, "filterEmployees", false), filterEmployeesIndex, trans);
    writeField(XMLUtil.getInteger(element, "fromEmployees"), fromEmployeesIndex, trans);
    writeField(XMLUtil.getInteger(element, "toEmployees"), toEmployeesIndex, trans);
    writeField(XMLUtil.getBoolean(element, "filterZip", false), filterZipIndex, trans);
    writeField(XMLUtil.getInteger(element, "fromZip"), fromZipIndex, trans);
    writeField(XMLUtil.getInteger(element, "toZip"), toZipIndex, trans);
    writeField(XMLUtil.getBoolean(element, "filterLastCheck", false), filterLastCheckIndex, trans);
    writeField(XMLUtil.getBoolean(element, "filterNoCheck", false), filterNoCheckIndex, trans);
    writeField(XMLUtil.getBoolean(element, "filterFlags", true), filterFlagsIndex, trans);
    writeField(XMLUtil.getBoolean(element, "useLogicalAnd", false), useLogicalAndIndex, trans);
    writeField(XMLUtil.getBoolean(element, "filterMemos", false), filterMemosIndex, trans);
    writeField(XMLUtil.getBoolean(element, "containMemos", true), containMemosIndex, trans);
    writeField(XMLUtil.getBoolean(element, "filterActions", false), filterActionsIndex, trans);
    writeField(XMLUtil.getBoolean(element, "ignoreMemoTime", true), ignoreMemoTimeIndex, trans);

    writeField(XMLUtil.getBoolean(element, "allUser", true), allUserIndex, trans);
    writeField(XMLRestoreContext.getObjectID(element, "userOID"), userOIDIndex, trans);

    // For each date the legacy attribute without the Date suffix wins when present and is decoded
    // as a day by LisaTimeLegacyUtil; otherwise the Date-suffixed attribute written by
    // getXMLElement is decoded. Example: an element with both fromLastCheck and fromLastCheckDate
    // takes its value from fromLastCheck.
    if (XMLUtil.containsAttribute(element, "fromLastCheck")) {
      writeField(LisaTimeLegacyUtil.decodeDayToDate(XMLUtil.getString(element, "fromLastCheck")), fromLastCheckIndex, trans);
    } else {
      writeField((Date) Encodings.decodeFromXML(XMLUtil.getString(element, "fromLastCheckDate")), fromLastCheckIndex, trans);
    }

    if (XMLUtil.containsAttribute(element, "toLastCheck")) {
      writeField(LisaTimeLegacyUtil.decodeDayToDate(XMLUtil.getString(element, "toLastCheck")), toLastCheckIndex, trans);
    } else {
      writeField((Date) Encodings.decodeFromXML(XMLUtil.getString(element, "toLastCheckDate")), toLastCheckIndex, trans);
    }

    if (XMLUtil.containsAttribute(element, "fromTime")) {
      writeField(LisaTimeLegacyUtil.decodeDayToDate(XMLUtil.getString(element, "fromTime")), fromTimeIndex, trans);
    } else {
      writeField((Date) Encodings.decodeFromXML(XMLUtil.getString(element, "fromTimeDate")), fromTimeIndex, trans);
    }

    if (XMLUtil.containsAttribute(element, "toTime")) {
      writeField(LisaTimeLegacyUtil.decodeDayToDate(XMLUtil.getString(element, "toTime")), toTimeIndex, trans);
    } else {
      writeField((Date) Encodings.decodeFromXML(XMLUtil.getString(element, "toTimeDate")), toTimeIndex, trans);
    }

    // Each collection is replaced by a fresh empty one before its children are read, so restoring
    // never merges with earlier content; children are then added by reading the field back inside
    // the same transaction.
    writeField(new PersistentHashMap<Long, Boolean>(), flagMapIndex, trans);
    // A repeated flagOID keeps the negated value of its last child; a missing negated attribute
    // counts as false, meaning selected.
    for (LNElement flagChild : (List<LNElement>) (List) element.getChildren("FlagElement")) {
      long objectId = XMLRestoreContext.getObjectID(flagChild, "flagOID");
      boolean negated = XMLUtil.getBoolean(flagChild, "negated", false);
      ((PersistentMap<Long, Boolean>) readField(flagMapIndex, trans)).put(objectId, negated);
    }

    // Memo types keep document order and any duplicates.
    writeField(new PersistentArrayList<Integer>(), memoListIndex, trans);
    for (LNElement memoChild : (List<LNElement>) (List) element.getChildren("MemoElement")) {
      int memoType = XMLUtil.getInteger(memoChild, "memoType");
      ((PersistentList<Integer>) readField(memoListIndex, trans)).add(memoType);
    }

    // Repeated action IDs collapse into one set entry.
    writeField(new PersistentHashSet<Long>(), actionSetIndex, trans);
    for (LNElement actionChild : (List<LNElement>) (List) element.getChildren("ActionElement")) {
      long actionOID = XMLRestoreContext.getObjectID(actionChild, "actionOID");
      ((PersistentSet<Long>) readField(actionSetIndex, trans)).add(actionOID);
    }
  }

  /**
   * Returns the raw Java field for an index, boxing primitives; the case numbers are the same
   * indexes as the static constants, and any index outside 0 to 26 throws IllegalStateException.
   */
  public Object _ln_getFieldValue(int index) {
    switch (index) {
      case 0:
        return filterCompanies;
      case 1:
        return filterSales;
      case 2:
        return fromSales;
      case 3:
        return toSales;
      case 4:
        return filterEmployees;
      case 5:
        return fromEmployees;
      case 6:
        return toEmployees;
      case 7:
        return filterZip;
      case 8:
        return fromZip;
      case 9:
        return toZip;
      case 10:
        return filterLastCheck;
      case 11:
        return fromLastCheck;
      case 12:
        return toLastCheck;
      case 13:
        return filterNoCheck;
      case 14:
        return filterFlags;
      case 15:
        return useLogicalAnd;
      case 16:
        return filterMemos;
      case 17:
        return containMemos;
      case 18:
        return filterActions;
      case 19:
        return ignoreMemoTime;
      case 20:
        return allUser;
      case 21:
        return userOID;
      case 22:
        return fromTime;
      case 23:
        return toTime;
      case 24:
        return flagMap;
      case 25:
        return memoList;
      case 26:
        return actionSet;
      default:
        throw new IllegalStateException("wrong index: " + index);
    }
  }

  /**
   * Stores a raw value by index; the value is cast and unboxed, so null for a boolean, int or long
   * field throws NullPointerException and a value of the wrong type throws ClassCastException.
   */
  public void _ln_setFieldValue(int index, Object value) {
    switch (index) {
      case 0:
        filterCompanies = (Boolean) value;
        return;
      case 1:
        filterSales = (Boolean) value;
        return;
      case 2:
        fromSales = (Integer) value;
        return;
      case 3:
        toSales = (Integer) value;
        return;
      case 4:
        filterEmployees = (Boolean) value;
        return;
      case 5:
        fromEmployees = (Integer) value;
        return;
      case 6:
        toEmployees = (Integer) value;
        return;
      case 7:
        filterZip = (Boolean) value;
        return;
      case 8:
        fromZip = (Integer) value;
        return;
      case 9:
        toZip = (Integer) value;
        return;
      case 10:
        filterLastCheck = (Boolean) value;
        return;
      case 11:
        fromLastCheck = (Date) value;
        return;
      case 12:
        toLastCheck = (Date) value;
        return;
      case 13:
        filterNoCheck = (Boolean) value;
        return;
      case 14:
        filterFlags = (Boolean) value;
        return;
      case 15:
        useLogicalAnd = (Boolean) value;
        return;
      case 16:
        filterMemos = (Boolean) value;
        return;
      case 17:
        containMemos = (Boolean) value;
        return;
      case 18:
        filterActions = (Boolean) value;
        return;
      case 19:
        ignoreMemoTime = (Boolean) value;
        return;
      case 20:
        allUser = (Boolean) value;
        return;
      case 21:
        userOID = (Long) value;
        return;
      case 22:
        fromTime = (Date) value;
        return;
      case 23:
        toTime = (Date) value;
        return;
      case 24:
        flagMap = (PersistentMap<Long, Boolean>) value;
        return;
      case 25:
        memoList = (PersistentList<Integer>) value;
        return;
      case 26:
        actionSet = (PersistentSet<Long>) value;
        return;
      default:
        throw new IllegalStateException("wrong index: " + index);
    }
  }

  @Override
  public int _ln_getFieldCount() {
    // Must equal the number of cases in the switch methods around it: indexes 0 to 26.
    return 27;
  }

  /**
   * Names returned here match the Java field names, not the XML attribute names; the dates differ,
   * e.g. index 11 is fromLastCheck here but fromLastCheckDate in getXMLElement.
   */
  public String _ln_getFieldName(int index) {
    switch (index) {
      case 0:
        return "filterCompanies";
      case 1:
        return "filterSales";
      case 2:
        return "fromSales";
      case 3:
        return "toSales";
      case 4:
        return "filterEmployees";
      case 5:
        return "fromEmployees";
      case 6:
        return "toEmployees";
      case 7:
        return "filterZip";
      case 8:
        return "fromZip";
      case 9:
        return "toZip";
      case 10:
        return "filterLastCheck";
      case 11:
        return "fromLastCheck";
      case 12:
        return "toLastCheck";
      case 13:
        return "filterNoCheck";
      case 14:
        return "filterFlags";
      case 15:
        return "useLogicalAnd";
      case 16:
        return "filterMemos";
      case 17:
        return "containMemos";
      case 18:
        return "filterActions";
      case 19:
        return "ignoreMemoTime";
      case 20:
        return "allUser";
      case 21:
        return "userOID";
      case 22:
        return "fromTime";
      case 23:
        return "toTime";
      case 24:
        return "flagMap";
      case 25:
        return "memoList";
      case 26:
        return "actionSet";
      default:
        throw new IllegalStateException("wrong index: " + index);
    }
  }

  /**
   * Every field index 0 to 26 answers false, so none is stored as swap data; other indexes throw
   * like the other switch methods.
   */
  public boolean _ln_isSwappedField(int index) {
    switch (index) {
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
      case 13:
        return false;
      case 14:
        return false;
      case 15:
        return false;
      case 16:
        return false;
      case 17:
        return false;
      case 18:
        return false;
      case 19:
        return false;
      case 20:
        return false;
      case 21:
        return false;
      case 22:
        return false;
      case 23:
        return false;
      case 24:
        return false;
      case 25:
        return false;
      case 26:
        return false;
      default:
        throw new IllegalStateException("wrong index: " + index);
    }
  }

  /**
   * Reads through the change manager of trans rather than the Java field, so the value returned is
   * the one that transaction sees.
   */
  private Object readField(int index, Transaction trans) {
    return _ln_getChangeManager(trans).getFieldValue(this, index + 0, trans);
  }

  /**
   * Every field change in this class goes through here, under the change manager of the given
   * transaction.
   */
  private void writeField(Object value, int index, Transaction trans) {
    _ln_getChangeManager(trans).setFieldValue(this, index + 0, value, trans);
  }

  /**
   * Returns the value of the swap field with the specified index.
   * @param index the field index
   * @param trans the current transaction
   * @return the swap field value
   */
  private Object readSwapField(int index, Transaction trans) {
    // Swap indexes start after the superclass's fields, so index 0 here maps to position
    // super._ln_getFieldCount().
    return trans.readSwapData(this, index + super._ln_getFieldCount());
  }

  /**
   * Sets the value of the swap field with the specified index.
   * @param value the swap field value to set
   * @param index the field index
   * @param trans the current transaction
   */
  private void writeSwapField(Object value, int index, Transaction trans) {
    // The value is cast to Data before it is stored, so anything else throws ClassCastException.
    trans.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
  }

  /**
   * Rebuilds the object from a log entry through the superclass only; unlike the data and XML
   * constructors it writes no field, Date.NIL included.
   */
  public PersistentContactFilterData(LogConstructorElement element) {
    super(element);
  }

  /**
   * Rebuilds the object from a snapshot instance element through the superclass only, again
   * writing no field here.
   */
  public PersistentContactFilterData(InstanceConstructorElement element) {
    super(element);
  }
}
