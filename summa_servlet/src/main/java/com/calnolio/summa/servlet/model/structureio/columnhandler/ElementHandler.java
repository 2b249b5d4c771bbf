package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.lisa.datawrapper.data.DataTypes;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.PersistentAttribute;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.servlet.model.structureio.read.RowOutputHandler;
import com.calnolio.summa.servlet.web.action.LNActionException;
import com.calnolio.summa.shared.SummaPermissions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ElementHandler<T extends Identifiable> extends ObjectHandler<T> {
  /**
   * Column name used to request the attribute columns in the output. Fixed column name "Attributes".
   */
  protected static final String PARAM_ATTRIBUTES = "Attributes";
  protected static final String PARAM_EXCHANGE_RATE_TABLE = "ExchangeRateTables";
  protected static final String PARAM_ACCOUNTING_AREA_OID = "AccountingAreaOID";

  protected static final String ROOT = "[ROOT]";

  static final String GENERAL_LEDGER_ID_COLUMN = "GeneralLedgerID";
  static final String ACCOUNTING_AREA_OID_COLUMN = "AccountingAreaOID";
  static final String TRANSACTION_CURRENCY_COLUMN = "TransactionCurrency";
  static final String TRANSACTION_CURRENCY_ID_COLUMN = "TransactionCurrencyID";
  static final String DISPLAY_CURRENCY_COLUMN = "DisplayCurrency";
  static final String DISPLAY_CURRENCY_ID_COLUMN = "DisplayCurrencyID";
  static final String SOURCE_ID_COLUMN = "SourceID";
  static final String SOURCE_ID_ATTRIBUTE_COLUMN = "SourceID_Attribute";
  static final String FIRST_PERIOD_OF_FISCAL_YEAR_COLUMN = "FirstPeriodOfFiscalYear";

  static final String FOLDER_CATEGORY = "Folder";
  static final String GROUP_CATEGORY = "Group";

  protected ElementHandler(Set<String> additionalColumnsForOutput) {
    super(additionalColumnsForOutput);
  }

  /**
   * Returns true if output columns contains wildcard, meaning that all columns are to be loaded.
   */
  boolean hasWildcardOutputColumns() {
    return additionalColumnsForOutput.contains("*");
  }

  /**
   * Since the name of a structure element is not a unique identifier, we currently don't allow setting a blank name
   * while creating a new element.
   */
  protected void checkNameNotEmpty(@NotNull NameData nameData) throws LNActionException {
    if (nameData.isNIL()) {
      throw LNActionException.createInternalError(UIText.textDE(
          "Für die Neuanlage eines Elementes der Kategorie" + " '%1' muss die Spalte '%2' gefüllt sein!").param("%1",
          Text.safeValueOf(getCategory())).param("%2", Text.valueOf("Name")).build());
    }
  }

  @Override
  protected T checkAccessibility(Identifiable identifiable, PermissionCheckType permissionCheckType)
      throws LNActionException {
    if (identifiable == null) {
      return null;
    }

    // check module license
    checkModuleLicense(identifiable);

    // Only ACCESS passes internalOK = true. READ and WRITE add their own permission checks after
    // the base check, and ACCESS gets no further check.
    boolean internalOK = permissionCheckType == PermissionCheckType.ACCESS;
    T result = checkAccessibility(identifiable, internalOK);

    // apply additional, specific checks
    switch (permissionCheckType) {
      case READ:
        checkReadAccess(result);
        break;
      case WRITE:
        checkWriteAccess(result);
        break;
    }
    return result;
  }

  protected boolean categoryMatches(String category) {
    return true;
  }

  /**
   * Without hierarchicalCheck the result is an immutable single-element list. With it, the
   * subclass decides which elements the list holds.
   */
  final List<T> searchIdentifiables(String attribute, String value, PermissionCheckType permissionCheckType,
      AttributableCache attributableCache, boolean hierarchicalCheck) throws LNActionException {
    T element = searchIdentifiableThrowException(attribute, value, permissionCheckType, attributableCache);
    if (hierarchicalCheck) {
      List<T> structureList = new ArrayList<>();
      fillDeepIdentifiableList(structureList, element);
      return structureList;
    }
    return Collections.singletonList(element);
  }

  protected abstract ElementType getElementType();

  /**
   * Asks the implementing element handler if structure changes are allowed.
   *
   * @param elementOperation to be checked for its allowance, e.g. moving or deleting an element.
   * @throws LNActionException
   */
  void checkStructureChangeAllowed(ElementOperation elementOperation) throws LNActionException {
    // Only ROOT_CHANGEABLE elements are blocked from moving and deleting. Every other type returns
    // without a check here.
    if (getElementType() != ElementType.ROOT_CHANGEABLE) {
      return;
    }
    switch (elementOperation) {
      case MOVE:
        throw LNActionException.createInternalError(UIText.textDE(
            "Das Objekt '%1' kann nicht verschoben werden!").param("%1", getElement().getName()).build());
      case DELETE:
        throw LNActionException.createInternalError(UIText.textDE(
            "Das Objekt '%1' kann nicht gelöscht werden!").param("%1", getElement().getName()).build());
    }
  }

  @Override
  public void loadIdentifiable(String column, String value, PermissionCheckType type,
      AttributableCache cache, boolean wantChildren) throws LNActionException {
    super.loadIdentifiable(column, value, type, cache, wantChildren);

    switch (getElementType()) {
      case ROOT_NON_CHANGEABLE:
        throw LNActionException
            .createInternalError(UIText.textDE("Das Wurzelelement '%1' kann nicht editiert werden!")
                .param("%1", getElement().getName()).build());
      case AUTO_GENERATED_FOLDER_NON_CHANGEABLE:
        throw LNActionException
            .createInternalError(UIText.textDE("Der automatisch erzeugte Ordner '%1' kann nicht bearbeitet werden!")
                .param("%1", getElement().getName()).build());
    }
  }

  @Override
  protected abstract Iterator<? extends Identifiable> getAllIdentifiables();

  protected abstract boolean structureColumnMatchesType(@NotNull String column, @NotNull String type);

  protected abstract void fillDeepIdentifiableList(List<T> result, T parent) throws LNActionException;

  void throwWorkspaceEditDenied() throws LNActionException {
    throw LNActionException.createInternalError(UIText.textDE(
        "Sie haben nicht die Berechtigung Objekte für den "
            + "Arbeitsbereich '%1' zu bearbeiten!").param("%1", getWorkspaceName()).build());
  }

  void throwReadDenied(T identifiable) throws LNActionException {
    throw LNActionException.createInternalError(UIText.textDE(
        "Sie haben nicht die Berechtigung das Objekt '%1' zu sehen!").param("%1", identifiable.getObjectID()).build());
  }

  /**
   * Creates a new element in the model as a child of the given parent by delegating to doCreateElement, after
   * checking the write access for the parent. Also sets the attribute value given in the ID columns.
   * @throws LNActionException
   */
  final void createElement(String type, @NotNull Name name, String parentAttribute, String parentValue,
      int childIndex, @NotNull StructureColumnHandler columnHandler, @NotNull RowContext<ElementHandler<?>> context)
      throws LNActionException {

    // Without a parent value the parent is null, and the write check below then applies to the
    // root. A given parent is resolved with a WRITE check, and a missing one throws.
    Identifiable parent =
        parentValue != null ? searchIdentifiableThrowException(parentAttribute, parentValue, PermissionCheckType.WRITE,
            context.getAttributableCache()) : null;

    // access check for retrieved parent. if parent == null, root will be accessed.
    checkWriteAccess((T) parent);

    // delegate to sub class for concrete model operation
    setElement(doCreateElement(type, name, parentAttribute, parentValue, childIndex, columnHandler, context));

    // this will handle the given attribute column entries. If the nested element does not
    // support attributes, the method will be aborted.
    // If a wrong attribute key is given, an error will be thrown.
    setAttributeValue(columnHandler.getStringValueFor("ID_Attribute", context),
        columnHandler.getStringValueFor("ID", context), context);
  }

  protected abstract T doCreateElement(String type, @NotNull Name name, String parentAttribute, String parentValue,
      int childIndex, @NotNull StructureColumnHandler columnHandler, @NotNull RowContext<ElementHandler<?>> context)
      throws LNActionException;

  void beforeDelete() throws LNActionException {
  }

  final void deleteElement() throws LNActionException {
    if (!hasElement()) {
      return;
    }

    // beforeDelete runs even when the kill is rejected afterwards.
    beforeDelete();

    Optional<List<UIText>> killRejectingReasons = getElement().getKillRejectingReasons();

    if (!killRejectingReasons.isPresent()) {
      getElement().kill();
      // Clearing the element makes a repeated deleteElement a no-op.
      setElement(null);
    } else {
      throw LNActionException.createInternalError(MediaDocument.createMediaDocument(killRejectingReasons.get())
          .getTextBlock());
    }
  }

  /**
   * Delegates move operation to sub class.
   *
   * @param parentAttribute optional argument
   * @param parentValue optional argument, if not null expected to contain OID (String) of new parent.
   * @param childIndex new index
   * @throws LNActionException
   */
  protected abstract void moveElement(String parentAttribute, String parentValue, int childIndex,
      @NotNull RowContext<ElementHandler<?>> context) throws LNActionException;

  /**
   * Checks the global and the element specific modify permission.
   * @throws LNActionException
   */
  final void checkWriteAccess(@Nullable T identifiable) throws LNActionException {
    // check global permission, i.e. as soon as one of the root nodes is selected.
    // global permission can be NIL, in which case it is not evaluated.
    Permission global = getModifyPermission();
    Permission indi = getModifyPermissionByElement(identifiable);

    // A NIL permission counts as granted. Both the global and the element-specific permission must
    // hold, and a null identifiable is passed through to getModifyPermissionByElement.
    boolean hasGlobal = global.isNIL() || SecurityManager.current().hasPermission(global);
    boolean hasIndi = indi.isNIL() || SecurityManager.current().hasPermission(indi);

    if (!hasIndi || !hasGlobal) {
      throwWorkspaceEditDenied();
    }

  }

  final void checkModifyAccess() throws LNActionException {
    checkWriteAccess(getElement());
  }

  void checkReadAccess(T identifiable) throws LNActionException {
    Permission pr = getReadPermission(identifiable);

    // A NIL read permission means no read check is made.
    if (!pr.isNIL()) {
      if (!SecurityManager.current().hasPermission(pr)) {
        throwReadDenied(identifiable);
      }
    }
  }

  protected void checkModuleLicense(Identifiable id) throws LNActionException {
    LicenseModule licenseModule = getLicenseModule(id);
    // Every identifiable is checked against the modules of the current license.
    if (!LicenseController.getInstance().getLicense().getLicenseModules().contains(licenseModule)) {
      throw LNActionException.createInternalError(UIText.textDE(
          "Ihnen fehlt die Lizenz '%1', um den Arbeitsbereich '%2' verwenden zu können!").param("%1",
          licenseModule.getTechnicalName()).param("%2", getWorkspaceName()).build());
    }
  }

  public abstract LicenseModule getLicenseModule(Identifiable identifiable);

  /**
   * Optional element specific modify permission, Permission.NIL by default.
   */
  @NotNull
  protected Permission getModifyPermissionByElement(T t) {
    return Permission.NIL;
  }

  @NotNull
  protected abstract Permission getModifyPermission();

  protected abstract Permission getReadPermission(T identifiable) throws LNActionException;

  final void setAttributeValue(String columnAttribute, String columnValue, RowContext<ElementHandler<?>> context)
      throws LNActionException {

    // ensure that the nested model element does actually support attributes.

    if (!(getElement() instanceof Attributable)) {
      return;
    }

    // operation is issued on own Element, but child nodes can not be attached
    // if no write permission is given.
    checkWriteAccess(getElement());

    // search for given attribute by attribute key.
    // null is returned if column entry is empty
    // but it can also signal a not existing key.
    PersistentAttribute attribute = getPersistentAttribute(columnAttribute);

    // If the attribute is not resolved properly, the import is stopped and an error is given.
    if (attribute == null && !"name".equals(columnAttribute) && !StringUtil.isEmpty(columnAttribute)) {
      // The attribute key is validated before the value. An unknown key throws unless the key is
      // empty or exactly "name". In those cases only the value check below applies and nothing is
      // stored.
      throw LNActionException.createInternalError(UIText.textDE(
          "Für das Element '%1' konnte das Attribut '%2' nicht gefunden werden!").param("%1", getElement().getName())
          .param("%2", Name.safeValueOf(columnAttribute)).build());
    }

    // Runs for every Attributable element, so the ID value is required even when no attribute key
    // is given.
    if (StringUtil.isEmpty(columnValue)) {
      throw LNActionException.createInternalError(UIText.textDE(
          "Für das Element '%1' wurde für das Attribut '%2' keine ID gesetzt!").param("%1", getElement().getName())
          .param("%2", Text.safeValueOf(columnAttribute)).build());
    }

    if (attribute != null) {

      // retrieve values map as a copy first
      Map<String, Object> updatedAttributes =
          new HashMap<>(ModelRoot.current().getAttributeValueModel()
              .getAttributeValueMap((Attributable) getElement()));

      // parse entry to avoid parsing errors while setting the value.
      Object parsedValue = ColumnValueParser.parseValue(attribute, columnValue);
      updatedAttributes.put(attribute.getKey(), parsedValue);
      ModelRoot.current().getAttributeValueModel()
          .updateAttributeValues(getElement().getObjectID(), updatedAttributes);

      // build attribute cache to use for further imports
      switch (attribute.getType()) {
        // Only types 1 and 2 are registered in the AttributableCache. The cache is built for the
        // workspace before the new element is added under the column's key and value.
        case 1:
        case 2:
          context.getAttributableCache().buildCache(getWorkspaceOID(), attribute, getAllIdentifiables());
          context.getAttributableCache().addAttributable(getWorkspaceOID(), columnAttribute, columnValue,
              (Attributable) getElement());
      }
    }
  }

  final void removeAttributeValue(String columnAttribute, RowContext<ElementHandler<?>> context)
      throws LNActionException {
    // ensure that the nested model element does
    // actually support attributables.
    if (!(getElement() instanceof Attributable)) {
      return;
    }

    checkWriteAccess(getElement());

    // An empty or unknown attribute key reaches the else branch and throws.
    PersistentAttribute attribute = getPersistentAttribute(columnAttribute);

    if (attribute != null) {
      // retrieve values map as a copy first
      Map<String, Object> updatedAttributes =
          new HashMap<>(ModelRoot.current().getAttributeValueModel()
              .getAttributeValueMap((Attributable) getElement()));
      Object oldValue = updatedAttributes.remove(attribute.getKey());

      if (oldValue != null) {
        // The cache entry is found by the old value's string form. A key with no stored value is
        // still written back without a cache change.
        context.getAttributableCache().removeAttributable(getWorkspaceOID(), columnAttribute, oldValue.toString());
      }

      ModelRoot.current().getAttributeValueModel()
          .updateAttributeValues(getElement().getObjectID(), updatedAttributes);
    } else {
      throw LNActionException.createInternalError(UIText.textDE(
          "Das zu löschende Attribute '%1' konnte nicht gefunden werden!").param("%1", Name.safeValueOf(columnAttribute))
          .build());
    }
  }

  void renameElement(Name name) throws LNActionException {
    checkWriteAccess(getElement());
    ((DefaultIdentifiable) getElement()).forceName(name);
  }

  /** Renames the element (see renameElement). */
  void setName(@NotNull Name name) throws LNActionException {
    renameElement(name);
  }

  /** Checks, before the row format or symbol is changed, that the element may be changed. */
  void prepareFormatChange() throws LNActionException {
    checkWriteAccess(getElement());
  }

  protected abstract void setRowFormatID(int rowFormatID) throws LNActionException;

  protected abstract void setSymbol(Symbol symbol) throws LNActionException;

  /**
   * Creates map mapping the additional, specific column names to their field types.
   */
  final Map<String, DataType> getOutputColumnTypes() {
    // A LinkedHashMap keeps insertion order, which fixes the column order of the output. Subclass
    // columns always come last.
    Map<String, DataType> result = new LinkedHashMap<>();

    result.put("Category", DataTypes.VARCHAR_UNLIMITED);
    result.put("ID_Attribute", DataTypes.VARCHAR_UNLIMITED);
    result.put("ID", DataTypes.VARCHAR_UNLIMITED);
    result.put("Type", DataTypes.VARCHAR_UNLIMITED);
    result.put("ParentID_Attribute", DataTypes.VARCHAR_UNLIMITED);
    result.put("ParentID", DataTypes.VARCHAR_UNLIMITED);
    result.put("ChildIndex", DataTypes.INT);
    result.put("Name", DataTypes.VARCHAR_UNLIMITED);
    // Attribute columns appear only when the element type supports attributes and "Attributes" or
    // "*" was requested.
    if (supportsAttributables() && hasAttributeColumns()) {
      result.put("AttributeKey", DataTypes.VARCHAR_UNLIMITED);
      result.put("AttributeValue", DataTypes.VARCHAR_UNLIMITED);
    }
    addSpecificColumnsForOutput(result);

    return result;
  }

  /**
   * Called by getOutputColumnTypes to add additional, specific columns for this sub class.
   */
  protected abstract void addSpecificColumnsForOutput(Map<String, DataType> columns);

  /**
   * Creates a small helper for writing output rows for the subclass.
   */
  @NotNull
  protected abstract OutputElementContainer createOutputElement(@NotNull T t)
      throws RowOutputHandler.OutputRowFilteredException;

  protected abstract List<ElementColumnWriter<?>> createElementColumnWriters(T t);

  /**
   * This method creates an OutputElementContainer for this known identifiable and creates the new row at the
   * RowOutputHandler. ID_Attribute and ParentID_Attribute are not filled here, the IDs are written as OIDs.
   */
  protected void createRowsFor(Identifiable identifiable, RowOutputHandler rowOutputHandler) throws IOException {
    try {
      // READ runs the license check and the read permission check. Either can throw
      // LNActionException, which is caught below and skips the element without writing a row.
      // Passing null returns null before any check.
      T t = checkAccessibility(identifiable, PermissionCheckType.READ);
      OutputElementContainer helper = createOutputElement(t);

      rowOutputHandler.setValue("Category", helper.getCategory());
      // IDs are written as OIDs, so the attribute columns stay empty.
      rowOutputHandler.setValue("ID_Attribute", (String) null);
      rowOutputHandler.setValue("ID", helper.getId());
      rowOutputHandler.setValue("Name", helper.getNameData().getGlobalName().stringValue());
      rowOutputHandler.setValue("Type", helper.getType());
      rowOutputHandler.setValue("ParentID_Attribute", (String) null);
      rowOutputHandler.setValue("ParentID", helper.getParentId());
      rowOutputHandler.setValue("ChildIndex", helper.getChildIndex());
      rowOutputHandler.setValue("RowFormatID", helper.getRowFormatId());
      rowOutputHandler.setValue("IconID", helper.getIconId());

      // The subclass list is copied so the attribute writer can be added without changing the list
      // the subclass returned.
      List<ElementColumnWriter<?>> columnWriters = new ArrayList<>(createElementColumnWriters(t));
      if (hasAttributeColumns()) {
        columnWriters.add(createAttributeColumnWriter(t));
      }

      boolean headerWritten = false;
      // The first pass always writes one row, even when no column writer produces output, so every
      // readable element gets at least its base row. Each later pass writes another row only while
      // handleColumnWriters reports output. handleColumnWriters runs before the first writeRow, so
      // the writers' first blocks share the row with the base columns.
      while (handleColumnWriters(rowOutputHandler, columnWriters) || !headerWritten) {
        if (!headerWritten) {
          headerWritten = true;
        }
        rowOutputHandler.writeRow();
      }
    } catch (LNActionException e) {
      // just to break the cycle and not write a line.
    } catch (RowOutputHandler.OutputRowFilteredException e) {
      // A filtered row leaves values behind in the handler. Clearing them stops them from leaking
      // into the next element's row.
      rowOutputHandler.clearValues();
    }
  }

  /**
   * Returns the position of the first sibling with the same OID. Order follows the given list. An
   * element that is not among the siblings throws IllegalArgumentException.
   */
  static int indexOfChild(long elementOID, List<?> siblings) {
    int result = 0;
    for (Object sibling : siblings) {
      if (((Identifiable) sibling).getObjectID() == elementOID) {
        return result;
      }
      ++result;
    }
    throw new IllegalArgumentException("snh: elementOID is not child of the parent.");
  }

  /**
   * Returns expected index for currently iterated child element.
   * @param element currently handled child during forEach mapping
   * @param elementIndex element index within parent's list of children
   * @param expectedList actual list where the columnHandler based list is mapped to for further processing.
   * @return the index to insert at, or -1 if the element keeps its position
   */
  protected static int calcInsertChildIndex(Identifiable element, int elementIndex,
      List<? extends Identifiable> expectedList) {

    // if the list contains the element during "-1" - we do not expect a moving operation
    // so we will directly insert the element into the list by appending it at its current position within the list.
    if (elementIndex == -1 && expectedList.contains(element)) {
      // An index of -1 for an element already in the list means it keeps its place, so no move
      // happens.
      return -1;
    }

    // if a column index was set, we override the currently iterated index with the given column index.
    int requestedIndex = elementIndex > -1 && elementIndex < expectedList.size() ? elementIndex : expectedList.size()
        - 1;

    // Returns -1 when the requested index equals the current position. With [A,B,C,D] and element
    // C, index 1 gives 1 and index 2 gives -1. Index 7 is out of range and falls back to 3. If the
    // list is empty and the index is -1, size - 1 and indexOf are both -1, so the result is -1.
    return requestedIndex == expectedList.indexOf(element) ? -1 : requestedIndex;
  }

  protected enum ElementType {
    NON_ROOT, AUTO_GENERATED_FOLDER_NON_CHANGEABLE, ROOT_CHANGEABLE, ROOT_NON_CHANGEABLE;
  }

  enum ElementOperation {
    MOVE, DELETE
  }

  /**
   * Helper class for OutputElement rows. Since the OID based referencing does not allow a one-by-one, iterative
   * approach due to values not being known yet, we need a generic container delivering information about elements.
   */
  protected static class OutputElementContainer {
    /**
     * Holds everything needed for one output row. References are kept as objects and turned into
     * OID strings only when read.
     */
    private final Identifiable element;
    private final NameData nameData;
    private final Identifiable parentElement;
    private final int childIndex;
    private final String type;
    private final String category;
    private final Integer iconId;
    private final Integer rowFormatId;

    public static OutputElementContainer createForRootElement(Identifiable rootElement, String category, String type) {
      // A root element has no parent and child index -1, so ParentID and ChildIndex are written as
      // empty strings.
      return create(rootElement, null, -1, type, category, null, null);
    }

    public static OutputElementContainer createForRootElement(Identifiable rootElement, String category, String type,
        @Nullable Integer iconId, @Nullable Integer rowFormatId) {
      return create(rootElement, null, -1, type, category, iconId, rowFormatId);
    }

    public static OutputElementContainer create(Identifiable element, Identifiable parent,
        List<?> siblings, String type, String category, @Nullable Integer iconId,
        @Nullable Integer rowFormatId) {
      return create(element, element.getNameData(), parent, siblings, type, category, iconId, rowFormatId);
    }

    public static OutputElementContainer create(Identifiable element, @Nullable Identifiable parent, int childIndex,
        String type, String category, @Nullable Integer iconId, @Nullable Integer rowFormatId) {
      return create(element, element.getNameData(), parent, childIndex, type, category, iconId, rowFormatId);
    }

    public static OutputElementContainer create(Identifiable element, @NotNull NameData data,
        @Nullable Identifiable parent, List<?> siblings, String type, String category,
        @Nullable Integer iconId, @Nullable Integer rowFormatId) {
      // Throws IllegalArgumentException when the element is not among the siblings.
      int childIndex = indexOfChild(element.getObjectID(), siblings);
      return create(element, data, parent, childIndex, type, category, iconId, rowFormatId);
    }

    public static OutputElementContainer create(Identifiable element, @NotNull NameData data,
        @Nullable Identifiable parent, int childIndex, String type, String category, @Nullable Integer iconId,
        @Nullable Integer rowFormatId) {
      return new OutputElementContainer(element, data, parent, childIndex, type, category, iconId, rowFormatId);
    }

    private OutputElementContainer(Identifiable element, @NotNull NameData nameData, Identifiable parent,
        int childIndex, String type, String category, Integer iconId, Integer rowFormatId) {
      this.element = element;
      this.nameData = nameData;
      this.parentElement = parent;
      this.childIndex = childIndex;
      this.type = type;
      this.category = category;
      this.iconId = iconId;
      this.rowFormatId = rowFormatId;
    }

    String getId() {
      return Long.toString(element.getObjectID());
    }

    @NotNull
    NameData getNameData() {
      return nameData;
    }

    String getParentId() {
      return parentElement == null ? "" : Long.toString(parentElement.getObjectID());
    }

    String getChildIndex() {
      // -1 marks "no index" and is written as an empty string.
      return childIndex == -1 ? "" : Integer.toString(childIndex);
    }

    String getIconId() {
      return iconId == null ? "" : Integer.toString(iconId);
    }

    String getRowFormatId() {
      return rowFormatId == null ? "" : Integer.toString(rowFormatId);
    }

    String getType() {
      return type == null ? "" : type;
    }

    protected String getCategory() {
      return category;
    }
  }

  /**
   * Iterates over all attributes of an element and creates a row for each attribute.
   */
  private class AttributeColumnWriter extends ElementColumnWriter<Attributable> {
    private final Iterator<PersistentAttribute> attributeIterator;

    AttributeColumnWriter(Attributable element) {
      super(element);
      // Each writer gets its own iterator over the attributes of this handler's dimension. Every
      // attribute is one column block and so one row.
      attributeIterator =
          SummaRoot.current().getAttributeModel()
              .getAllAttributesAssignedToAttributableDimension(ElementHandler.this.getAttributableDimensionType())
              .iterator();
    }

    @Override
    protected boolean hasNextColumnBlock() {
      return attributeIterator.hasNext();
    }

    @Override
    protected void fillStaticValuesOnce(RowOutputHandler rowOutputHandler) {
    }

    @Override
    protected void processNextColumnBlock(RowOutputHandler rowOutputHandler)
        throws RowOutputHandler.OutputRowFilteredException {
      if (!hasNextColumnBlock()) {
        throw new NoSuchElementException("snh: iterator has no elements.");
      }
      PersistentAttribute persistentAttribute = attributeIterator.next();
      rowOutputHandler.setValue("AttributeKey", persistentAttribute.getKey());
      // The value is passed as a supplier and is read from the attribute model only when the
      // handler asks for it.
      rowOutputHandler.setValue("AttributeValue", () -> {
        Object value =
            SummaRoot.current().getAttributeValueModel()
                .getAttributeValue(getElement(), persistentAttribute.getKey());
        if (value == null) {
          return defaultValueForType(persistentAttribute.getType());
        } else {
          return value.toString();
        }
      });
    }

    @Override
    protected void clearColumnValues(RowOutputHandler rowOutputHandler) {
      for (String column : Arrays.asList("AttributeKey", "AttributeValue")) {
        rowOutputHandler.clearValue(column);
      }
    }

    /**
     * Types 1 to 4 default to an empty string and type 5 defaults to "false". Any other type
     * throws IllegalArgumentException when a null value is written.
     */
    private String defaultValueForType(byte type) {
      switch (type) {
        case 1:
        case 2:
        case 3:
        case 4:
          return "";
        case 5:
          return Boolean.FALSE.toString();
        default:
          throw new IllegalArgumentException("unknown attribute type: " + type);
      }
    }
  }

  /**
   * Writes all entries of its map as a single column block, so it yields exactly one row's worth
   * of values.
   */
  private abstract static class EntryColumnWriter<T> extends ElementColumnWriter<T> {
    private boolean pending = true;

    private EntryColumnWriter(T t) {
      super(t);
    }

    abstract Map<String, String> entries();

    @Override
    protected boolean hasNextColumnBlock() {
      return pending;
    }

    @Override
    protected void clearColumnValues(RowOutputHandler rowOutputHandler) {
      for (String key : entries().keySet()) {
        rowOutputHandler.clearValue(key);
      }
    }

    @Override
    protected void processNextColumnBlock(RowOutputHandler rowOutputHandler)
        throws RowOutputHandler.OutputRowFilteredException {
      // Cleared before writing, so the block counts as consumed even if setValue throws.
      pending = false;
      for (Map.Entry<String, String> stringStringEntry : entries().entrySet()) {
        rowOutputHandler.setValue(stringStringEntry.getKey(), stringStringEntry.getValue());
      }
    }
  }

  static <T> ElementColumnWriter<T> createEntryColumnWriter(T element, Function<T, Map<String, String>> entriesForElement) {
    return new EntryColumnWriter<T>(element) {
      @Override
      public Map<String, String> entries() {
        // The function is applied on every call, and both clearColumnValues and
        // processNextColumnBlock call entries().
        return entriesForElement.apply(element);
      }
    };
  }

  private boolean hasAttributeColumns() {
    return additionalColumnsForOutput.contains(PARAM_ATTRIBUTES) || hasWildcardOutputColumns();
  }

  protected static boolean handleColumnWriters(RowOutputHandler rowOutputHandler,
      List<ElementColumnWriter<?>> columnWriters) {
    boolean outputHappened = false;
    for (ElementColumnWriter<?> writer : columnWriters) {
      // The |= keeps the result true once any writer in this pass produced output.
      outputHappened |= writer.writeRow(rowOutputHandler);
      // When a writer still has a pending block after writing, every writer's columns and all
      // handler values are cleared. False is returned, which ends the caller's row loop.
      if (writer.hasPendingColumnBlock()) {
        // Reset columns and break off.
        clearAllColumnWriters(columnWriters, rowOutputHandler);
        outputHappened = false;
        break;
      }
    }

    return outputHappened;
  }

  private static void clearAllColumnWriters(List<ElementColumnWriter<?>> columnWriters, RowOutputHandler rowOutputHandler) {
    for (ElementColumnWriter<?> elementColumnWriter : columnWriters) {
      elementColumnWriter.clearColumnValues(rowOutputHandler);
    }
    // Each writer's own columns are cleared first, then every remaining handler value.
    rowOutputHandler.clearValues();
  }

  private ElementColumnWriter<?> createAttributeColumnWriter(Identifiable identifiable) {
    if (supportsAttributables()) {
      return new AttributeColumnWriter((Attributable) identifiable);
    } else {
      // Elements without attribute support get an empty writer, so the writer list can be handled
      // the same way in both cases.
      return ElementColumnWriter.EMPTY_WRITER;
    }
  }

  /**
   * Searches for the GeneralLedger based on the GeneralLedgerID column and the
   * objectID/Mnemonic/GSMnemonic.
   *
   * @param columnHandler handler instance to interact with
   * @param context for import
   *
   * @return GeneralLedger object matching input column
   * @throws LNActionException if no applicable reference was found.
   */
  @NotNull
  protected static <T extends ElementHandler<?>> GeneralLedger findAndValidateGeneralLedger(
      @NotNull AbstractColumnHandler<T> columnHandler, @NotNull RowContext<T> context) throws LNActionException {
    String generalLedgerId = columnHandler.getStringValueFor(ElementHandler.GENERAL_LEDGER_ID_COLUMN, context);

    Identifiable generalLedger = null;

    try {
      // This LNActionException is not caught by the catch blocks below and goes straight to the
      // caller.
      if (StringUtil.trimToNull(generalLedgerId) == null) {
        throw LNActionException.createInternalError(UIText.textDE(
            "Die Spalte '%1' wurde nicht gefunden oder ist nicht gefüllt!").param("%1",
            Text.valueOf(ElementHandler.GENERAL_LEDGER_ID_COLUMN)).build());
      }

      // Parse general ledger id as long value - we assume it is an OID
      long uid = Long.parseLong(generalLedgerId);

      // Receive general ledger based on OID
      generalLedger = IdentifiableManager.current().getIdentifiable(uid);
    } catch (NumberFormatException nfe) {
      // retrieve general ledger by mnemonic
      for (GeneralLedger gl : SummaRoot.current().getWorkspaceManager().getAllWorkspaces(GeneralLedger.class)) {
        // Reached only for non-numeric IDs, so a purely numeric mnemonic is always treated as an
        // OID. The first workspace whose Mnemonic or GsMnemonic matches wins.
        if (Util.equals(gl.getMnemonic(), generalLedgerId) || Util.equals(gl.getGsMnemonic(), generalLedgerId)) {
          generalLedger = gl;
          break;
        }
      }

      if (generalLedger == null) {
        throw LNActionException.createInternalError(UIText.textDE(
            "Für die ID '%1' konnte kein Element gefunden werden!").param("%1", Text.valueOf(generalLedgerId)).build());
      }
    } catch (IdentifiableNotFoundException e) {
      throw LNActionException.createInternalError(UIText.textDE(
          "Für die ID '%1' konnte kein Element gefunden werden!").param("%1", Text.valueOf(generalLedgerId)).build(), e
          .getCause());
    }

    // An OID lookup can return any identifiable, so the type is checked here.
    if (!(generalLedger instanceof GeneralLedger)) {
      throw LNActionException.createBadRequestError(UIText.textDE("Das Element '%1' ist kein Hauptbuch!").param("%1",
          generalLedger.getName()).build());
    }
    // The user also needs section access to the resolved general ledger.
    if (!SecurityManager.current().hasPermission(
        SummaPermissions.HierarchyPermissions.createSectionAccessPermission(generalLedger.getObjectID()))) {
      throw LNActionException.createInternalError(UIText.textDE(
          "Sie haben nicht die Berechtigung das Element '%1' zu sehen!").param("%1", generalLedger.getName())
          .build());
    }
    return (GeneralLedger) generalLedger;
  }
}
