package com.calnolio.summa.database.model.dom;

import com.calnolio.identifiable.database.model.util.modelfile.ModelFile;
import com.calnolio.summa.database.etl.fsa.DOMUserDefinedParameter;
import com.calnolio.summa.database.model.script.ScriptUtil;
import com.calnolio.summa.shared.etl.fsa.ETLProcessContainer;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.other.UUID;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Store for {@link DOMUserDefinedParameter}s.
 * <p>
 * In addition to common user parameters (allUserParameters) this store manages
 * user specific parameters (userDefinedParameters).
 */
@Persistent
public class DOMPreferencesStore extends DefaultPersistentObject implements DefaultObjectGraphMember {

  /**
   * Parameters common to all users, keyed by their variable ID.
   */
  private PersistentMap<String, DOMUserDefinedParameter> allUserParameters;

  /**
   * Mapping from the user by his OID to a map of DOMUserDefinedParameters set by this user.
   */
  private PersistentMap<Long, PersistentMap<String, DOMUserDefinedParameter>> userDefinedParameters;

  /**
   * These indices must match the case numbers in the _ln_ switch methods below: 0 is
   * allUserParameters and 1 is userDefinedParameters.
   */
  private static int ALL_USER_PARAMETERS_INDEX = 0;
  private static int USER_DEFINED_PARAMETERS_INDEX = ALL_USER_PARAMETERS_INDEX + 1;
  /**
   * Equals the number of persistent fields (2) and is returned by _ln_getFieldCount.
   */
  private static int FIELD_COUNT_INDEX = USER_DEFINED_PARAMETERS_INDEX + 1;

  /**
   * Constructor of class <code>DOMPreferencesStore</code>.
   */
  public DOMPreferencesStore() {
    this.allUserParameters = new PersistentHashMap<>();
    this.userDefinedParameters = new PersistentHashMap<>();
  }

  /**
   * Returns the common parameters together with the parameters of the current user.
   * 
   * @return list of user-defined parameters
   * 
   */
  @NotNull
  public List<DOMUserDefinedParameter> getParameterList() {
    // The result is a new list, so changing it does not change the store. Common parameters come
    // first.
    List<DOMUserDefinedParameter> list = new ArrayList<DOMUserDefinedParameter>(allUserParameters.values());
    User user = UserModel.currentUser();
    // Without a current user, or if the user has no map of their own, only the common parameters
    // are returned.
    if (user != null && userDefinedParameters.containsKey(user.getObjectID())) {
      list.addAll(userDefinedParameters.get(user.getObjectID()).values());
    }
    return list;
  }

  /**
   * Removes all common parameters and the parameters of the current user from the {@link DOMPreferencesStore}.
   */
  public void clear() {
    allUserParameters.clear();
    // Only the current user's map is removed. Other users' parameters are kept. A current user
    // must be set.
    userDefinedParameters.remove(UserModel.currentUser().getObjectID());
  }

  /**
   * Adds an user-defined parameter to the common parameters and removes it from all user specific maps.
   * 
   * @param parameter
   *          - {@link DOMUserDefinedParameter} to add
   */
  public void addAllUserParameter(DOMUserDefinedParameter parameter) {
    // Runs through the iterator so that user maps emptied by the removal can be dropped while
    // iterating. Afterwards no user map is empty.
    for (Iterator<Map.Entry<Long, PersistentMap<String, DOMUserDefinedParameter>>> iterator =
        userDefinedParameters.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry<Long, PersistentMap<String, DOMUserDefinedParameter>> entry = iterator.next();
      PersistentMap<String, DOMUserDefinedParameter> userDefinedParameterMap = entry.getValue();
      userDefinedParameterMap.remove(parameter.getVariableID());
      if (entry.getValue().isEmpty()) {
        iterator.remove();
      }
    }
    // Replaces any common parameter with the same variable ID.
    allUserParameters.put(parameter.getVariableID(), parameter);
  }

  /**
   * Adds a list of user-defined parameters.
   * 
   * @param parameterList
   *          - list of {@link DOMUserDefinedParameter}s to add
   */
  public void addAllUserParameter(List<DOMUserDefinedParameter> parameterList) {
    for (final DOMUserDefinedParameter params : parameterList) {
      addAllUserParameter(params);
    }
  }

  /**
   * Adds a list of parameters for the current user and removes them from the common parameters.
   * 
   * @param parameterList
   *          - list of {@link DOMUserDefinedParameter} objects
   */
  public void addUserDefinedParameter(List<DOMUserDefinedParameter> parameterList) {
    // Removing the IDs from the common map first keeps each ID in either the common map or this
    // user's map.
    for (final DOMUserDefinedParameter param : parameterList) {
      if (allUserParameters.containsKey(param.getVariableID())) {
        allUserParameters.remove(param.getVariableID());
      }
    }
    // A current user must be set.
    User user = UserModel.currentUser();
    PersistentMap<String, DOMUserDefinedParameter> userDefinedParameterMap = userDefinedParameters.get(user.getObjectID());
    // The user's map is created on first use.
    if (userDefinedParameterMap == null) {
      userDefinedParameterMap = new PersistentHashMap<>();
      userDefinedParameters.put(user.getObjectID(), userDefinedParameterMap);
    }
    for (final DOMUserDefinedParameter param : parameterList) {
      // For duplicate variable IDs in the list, the last one wins.
      userDefinedParameterMap.put(param.getVariableID(), param);
    }
  }

  /**
   * Writes data of this object into the passed xml element.
   * 
   * @param element
   *          Element to write data to
   */
  public void fillXMLElement(LNElement element) {
    for (DOMUserDefinedParameter values : allUserParameters.values()) {
      element.addChild(values.getXMLElement("Parameter"));
    }
    // Each user map is written as a PreferencesEntry carrying the user's OID, so initByXMLElement
    // can rebuild it.
    for (Map.Entry<Long, PersistentMap<String, DOMUserDefinedParameter>> entry : userDefinedParameters.entrySet()) {
      LNElement preferencesEntryElement = new LNElement("PreferencesEntry");
      preferencesEntryElement.setAttribute("userOID", XMLUtil.toString(entry.getKey()));
      for (DOMUserDefinedParameter parameter : entry.getValue().values()) {
        preferencesEntryElement.addChild(parameter.getXMLElement("Parameter"));
      }
      element.addChild(preferencesEntryElement);
    }
  }

  /**
   * Initializes this DOMPreferencesStore object by data read from xml element.
   * 
   * @param element
   *          Element to read data from
   */
  public void initByXMLElement(LNElement element) {
    for (LNElement parameterElement : element.getChildren("Parameter")) {
      final DOMUserDefinedParameter parameter = new DOMUserDefinedParameter(parameterElement);
      // The first parameter read for a variable ID wins. An entry already in the map is kept and
      // the later one is ignored.
      if (!allUserParameters.containsKey(parameter.getVariableID())) {
        allUserParameters.put(parameter.getVariableID(), parameter);
      }
    }
    for (LNElement preferencesEntryElement : element.getChildren("PreferencesEntry")) {
      Long userOID = XMLUtil.getLong(preferencesEntryElement, "userOID");
      PersistentMap<String, DOMUserDefinedParameter> persistentMap = new PersistentHashMap<>();
      for (LNElement parameterElement : preferencesEntryElement.getChildren("Parameter")) {
        final DOMUserDefinedParameter parameter = new DOMUserDefinedParameter(parameterElement);
        if (!persistentMap.containsKey(parameter.getVariableID())) {
          persistentMap.put(parameter.getVariableID(), parameter);
        }
      }
      // Replaces any map already stored for this user OID. An entry without parameters still adds
      // an empty map.
      userDefinedParameters.put(userOID, persistentMap);
    }
  }

  /**
   * Updates this DOMPreferencesStore with data from {@code other}
   * 
   * @param other
   *          - object from the same type
   */
  public void updateBy(DOMPreferencesStore other) {
    // User parameters
    // 1st. remove all user maps
    userDefinedParameters.clear();

    // 2nd. for each map in other user defined parameters: create a new map in
    // current and add copies of all its parameters; empty maps are skipped.
    for (Map.Entry<Long, PersistentMap<String, DOMUserDefinedParameter>> otherEntry : other.userDefinedParameters
        .entrySet()) {
      // Parameters are copied with the copy constructor, so this store does not share parameter
      // objects with other.
      PersistentMap<String, DOMUserDefinedParameter> persistentMap = new PersistentHashMap<>();
      for (Map.Entry<String, DOMUserDefinedParameter> entry : otherEntry.getValue().entrySet()) {
        persistentMap.put(entry.getKey(), new DOMUserDefinedParameter(entry.getValue()));
      }
      if (!persistentMap.isEmpty()) {
        userDefinedParameters.put(otherEntry.getKey(), persistentMap);
      }
    }

    // Common parameters (allUserParameters)
    // 1st. delete all values from current
    allUserParameters.clear();

    // 2nd. add copies of all from others
    for (Map.Entry<String, DOMUserDefinedParameter> allUserParametersEntry : other.allUserParameters.entrySet()) {
      // Copied the same way, so later changes to other do not reach this store.
      allUserParameters.put(allUserParametersEntry.getKey(),
          new DOMUserDefinedParameter(allUserParametersEntry.getValue()));
    }
  }

  /**
   * Updates the unit/type/defaultValue of all user parameters by means of the data provided by {@code parameter}. All
   * existing values will be converted to the new data type.
   * 
   * @param parameter
   *          - container of settings
   */
  public void updateBy(ETLProcessContainer parameter, long dayNumber, ModelFile sourceFile, boolean changeConunt) {
    // The common map is cleared and refilled with exactly the parameters in the returned list.
    PersistentList<DOMUserDefinedParameter> deleted = ScriptUtil.convertDataTypeAndDeleteEqualDeviantValues(allUserParameters.values(),
        Collections.emptyList(), parameter.getParameterList(), dayNumber, sourceFile, true, changeConunt);

    fillParameterMap(allUserParameters, deleted);

    // Only the contents of each user map are replaced and no keys are added or removed, so
    // iterating entrySet stays valid. User maps that end up empty are kept.
    for (Map.Entry<Long, PersistentMap<String, DOMUserDefinedParameter>> entry : userDefinedParameters.entrySet()) {
      deleted = ScriptUtil.convertDataTypeAndDeleteEqualDeviantValues(entry.getValue().values(), Collections.emptyList(),
          parameter.getParameterList(), dayNumber, sourceFile, true, changeConunt);

      fillParameterMap(entry.getValue(), deleted);
    }
  }

  /**
   * Removes the user defined value of the parameter with the ID {@code variableID} from allUserParameters and from
   * the user specific userDefinedParameters maps, depending on the given flags. User maps that become empty are
   * removed.
   * 
   * @param variableID
   *          - ID of variable which is to delete
   */
  public void deleteValueIfNecessary(UUID variableID, boolean affectAllUserParams, boolean affectUserDefined) {
    String encodedVariableID = variableID.encode();
    if (allUserParameters.containsKey(encodedVariableID)) {
      // The common entry is removed unless affectAllUserParams is true and affectUserDefined is
      // false.
      if (!affectAllUserParams || affectUserDefined) {
        allUserParameters.remove(encodedVariableID);
      }

    }

    for (Iterator<Map.Entry<Long, PersistentMap<String, DOMUserDefinedParameter>>> iterator =
        userDefinedParameters.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry<Long, PersistentMap<String, DOMUserDefinedParameter>> entry = iterator.next();
      Map<String, DOMUserDefinedParameter> userDefinedParameterMap = entry.getValue();
      if (userDefinedParameterMap.containsKey(encodedVariableID)) {
        // User entries are removed unless both flags are true.
        if (!affectAllUserParams || !affectUserDefined) {
          userDefinedParameterMap.remove(encodedVariableID);
        }
      }

      // Empty user maps are dropped even when nothing was removed from them in this call.
      if (entry.getValue().isEmpty()) {
        iterator.remove();
      }
    }
  }

  /**
   * Inserts all elements from list into map.
   * 
   * @param map
   *          - paramter map to fill
   * @param list
   *          - entries to insert into map
   */
  private static void fillParameterMap(Map<String, DOMUserDefinedParameter> map, Iterable<DOMUserDefinedParameter> list) {
    // The map is cleared first, so entries that are not in the list are lost. For duplicate IDs in
    // the list, the first one wins.
    map.clear();
    for (DOMUserDefinedParameter parameter : list) {
      if (!map.containsKey(parameter.getVariableID())) {
        map.put(parameter.getVariableID(), parameter);
      }
    }
  }

  public Object _ln_getFieldValue(int index) {
    switch (index) {
      case 0:
        return allUserParameters;
      case 1:
        return userDefinedParameters;
    }
    throw new IllegalStateException("wrong index: " + index);
  }

  public void _ln_setFieldValue(int index, Object value) {
    switch (index) {
      case 0:
        allUserParameters = (PersistentMap<String, DOMUserDefinedParameter>) value;
        return;
      case 1:
        userDefinedParameters = (PersistentMap<Long, PersistentMap<String, DOMUserDefinedParameter>>) value;
        return;
    }

    throw new IllegalStateException("wrong index: " + index);
  }

  @Override
  public int _ln_getFieldCount() {
    return FIELD_COUNT_INDEX;
  }

  public String _ln_getFieldName(int index) {
    switch (index) {
      case 0:
        return "allUserParameters";
      case 1:
        return "userDefinedParameters";
    }
    throw new IllegalStateException("wrong index: " + index);
  }

  public boolean _ln_isSwappedField(int index) {
    switch (index) {
      case 0:
        return false;
      case 1:
        return false;
    }
    throw new IllegalStateException("wrong index: " + index);
  }

  private Object readField(int index, Transaction tx) {
    return _ln_getChangeManager(tx).getFieldValue(this, index + 0, tx);
  }

  private void writeField(Object value, int index, Transaction tx) {
    _ln_getChangeManager(tx).setFieldValue(this, index + 0, value, tx);
  }

  /**
   * Swap data indices are offset by the superclass field count. Plain field indices are not
   * offset.
   */
  private Object readSwapField(int index, Transaction tx) {
    return tx.readSwapData(this, index + super._ln_getFieldCount());
  }

  private void writeSwapField(Object value, int index, Transaction tx) {
    tx.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
  }

  public DOMPreferencesStore(LogConstructorElement element) {
    super(element);
  }

  public DOMPreferencesStore(InstanceConstructorElement element) {
    super(element);
  }
}
