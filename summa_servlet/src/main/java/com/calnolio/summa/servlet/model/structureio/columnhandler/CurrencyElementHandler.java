/*
 * Handles the currency category of the structure import and export, covering display and
 * transaction currencies and the folders that hold them. On import, doCreateElement resolves the
 * parent row and hands off to createElement or createFolder, and moveElement re-parents an
 * existing element. Every path ends in insertElement, which applies the requested sibling
 * position. On export, createOutputElement classifies each element through getTypeKey, and
 * createElementColumnWriters adds a single DecimalDigits value for each currency. The element
 * being processed comes from getElement() in the base class, and the currency facade is fetched
 * from SummaRoot.current() on every use.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.lisa.datawrapper.data.DataTypes;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyFacade;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrencyFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrencyFolder;
import com.calnolio.summa.servlet.model.structureio.read.RowOutputHandler;
import com.calnolio.summa.servlet.web.action.LNActionException;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Handles elements typed as DefaultIdentifiable, so every accepted object is cast to that type in
 * checkAccessibility and fillDeepIdentifiableList.
 */
public class CurrencyElementHandler extends ElementHandler<DefaultIdentifiable> {
  
  /**
   * Serves as the category key and is also accepted as a row type by structureColumnMatchesType.
   */
  public static final String CATEGORY_CURRENCY = "Currency";
  
  /**
   * Type keys written to output rows. Only the two currency types and "Folder" are accepted for
   * creation; the three query keys are produced solely by getTypeKey.
   */
  private static final String DISPLAY_CURRENCY_TYPE = "DisplayCurrency";
  private static final String TRANSACTION_CURRENCY_TYPE = "TransactionCurrency";
  private static final String QUERY_DEFAULT_DISPLAY_CURRENCY = "QueryDefaultDisplayCurrency";
  private static final String QUERY_DEFAULT_TRANSACTION_CURRENCY = "QueryDefaultTransactionCurrency";
  private static final String QUERY_ALL_TRANSACTION_CURRENCIES = "QueryAllTransactionCurrencies";
  
  /**
   * DecimalDigits is the only column specific to this category. It is declared in
   * addSpecificColumnsForOutput, written by the column writer and read in createElement.
   */
  static final String DECIMAL_DIGITS = "DecimalDigits";

  public CurrencyElementHandler(Set<String> recordsToProcess) {
    super(recordsToProcess);
  }

  @Override
  protected boolean structureColumnMatchesType(@NotNull String type, @NotNull String structureColumn) {
    // The column matches only for the category and the two currency types. A row of type "Folder"
    // with a DecimalDigits column therefore gives false.
    return Util.equals(structureColumn, DECIMAL_DIGITS) && (//
        Util.equals(type, CATEGORY_CURRENCY) || //
        Util.equals(type, DISPLAY_CURRENCY_TYPE) || //
        Util.equals(type, TRANSACTION_CURRENCY_TYPE));
  }

  @Override
  public String getCategory() {
    return CATEGORY_CURRENCY;
  }

  @Override
  protected DefaultIdentifiable checkAccessibility(Identifiable attr, boolean modify)
      throws LNActionException {
    // Currencies and currency folders of either kind pass unchanged. For a null attr both
    // instanceof tests fail and attr.getClass() throws NullPointerException.
    if (attr instanceof TransactionCurrency || attr instanceof DisplayCurrency) {
      return (DefaultIdentifiable) attr;
    } else if (attr instanceof TransactionCurrencyFolder || attr instanceof DisplayCurrencyFolder) {
      return (DefaultIdentifiable) attr;
    }
    throw LNActionException.createInternalError(UIText.textDE( //
        "Das Objekt vom Typ '%1' ist für die Kategorie 'CurrencyElementHandler' nicht zugelassen!") //
        .param("%1", Text.valueOf(attr.getClass().toString())).build());
  }

  @Override
  protected AttributableDimensionType getAttributableDimensionType() {
    return AttributableDimensionType.CURRENCY;
  }

  @Override
  public long getWorkspaceOID() {
    return 1302L;
  }

  @NotNull
  @Override
  public UIName getWorkspaceName() {
    return UIName.DE("Währungsumrechnung");
  }

  @Override
  protected boolean supportsAttributables() {
    return true;
  }

  @Override
  protected void fillDeepIdentifiableList(List<DefaultIdentifiable> objects, DefaultIdentifiable attr) {
    // Builds a pre-order depth-first list in which a folder comes before its children. For
    // example, folder F holding currencies A and B yields [F, A, B]. Each child is cast to
    // DefaultIdentifiable.
    objects.add(attr);
    if (attr instanceof Folder) {
      for (FolderElement element : ((Folder) attr).getChildren()) {
        fillDeepIdentifiableList(objects, (DefaultIdentifiable) element);
      }
    }
  }

  @Override
  protected ElementType getElementType() {
    // Uses reference comparison, so only the exact conversion-root instance is reported as a root
    // that cannot be changed.
    return getElement() == getCurrencyFacade().getCurrencyConversionRoot() ? ElementType.ROOT_NON_CHANGEABLE : ElementType.NON_ROOT;
  }

  @Override
  protected Iterator<? extends Attributable> getAllIdentifiables() {
    return getCurrencyFacade().getAllAttributables();
  }
  
  @Override
  protected DefaultIdentifiable doCreateElement(String type, @NotNull Name name, String parentType,
      String parentName, int idx, @NotNull StructureColumnHandler schc,
      @NotNull RowContext<ElementHandler<?>> context) throws LNActionException {
    
    AbstractFolder parent = null;
    DefaultIdentifiable parentElem;
    // An empty parent name or the literal "[ROOT]" means no parent. Currency creation accepts this
    // and lets the facade choose the parent, but folder creation rejects it.
    if (StringUtil.isEmpty(parentName) || Util.equals(parentName, "[ROOT]")) {
      parentElem = null;
    } else {
      // Resolving the parent requires WRITE permission and throws if no element matches.
      parentElem = searchIdentifiableThrowException(parentType, parentName, ObjectHandler.PermissionCheckType.WRITE,
          context.getAttributableCache());
    }

    // The parent check runs before checkNameNotEmpty. A row with both a bad parent and an empty
    // name is therefore reported for the parent.
    if (parentElem != null && !(parentElem instanceof Folder)) {
      throw LNActionException.createInternalError(UIText.textDE( //
          "Das Element '%1' ist nicht als Parent im Arbeitsbereich 'Währungsumrechnung' geeignet!") //
          .param("%1", parentElem.getName()).build());
    }
    
    checkNameNotEmpty(name);
    
    parent = (AbstractFolder) parentElem;

    // Only the two currency type keys create currencies. The category name "Currency" is not
    // creatable and falls through to the unknown-type error.
    if (Util.equals(type, TRANSACTION_CURRENCY_TYPE) || Util.equals(type, DISPLAY_CURRENCY_TYPE)) {
      return (DefaultIdentifiable) createElement(type, parent, name, idx, schc, context);

    } else if (Util.equals(type, "Folder")) {
      if (parent == null) {
        throw LNActionException.createInternalError(UIText.textDE( //
            "Ein Ordner im Arbeitsbereich 'Währungsumrechnung' benötigt ein Parent-Element!").build());
      }
      // createFolder derives the folder's kind from the parent, so the row type only has to be
      // "Folder".
      return createFolder(name, idx, parent);
      
    } else {
      throw LNActionException.createInternalError(UIText.textDE( //
          "Für die Kategorie '%1' wurde der unbekannte Typ '%2' für die Neuanlage angegeben!") //
          .param("%1", Text.valueOf(CATEGORY_CURRENCY)).param("%2", Text.valueOf(type)).build());
    }
  }

  @Override
  protected void moveElement(String parentType, String parentName, int position,
      @NotNull RowContext<ElementHandler<?>> context) throws LNActionException {
    
    Identifiable parent;
    // The && binds tighter than ||, so the target is root when both values are empty or when the
    // name is "[ROOT]" whatever the type. An empty name combined with type "Folder" is not treated
    // as root and goes to the search.
    boolean targetIsRoot = StringUtil.isEmpty(parentName) && StringUtil.isEmpty(parentType)
        || Util.equals(parentName, "[ROOT]");
    
    if (targetIsRoot) {
      // A root target resolves to the root folder of the element's kind: the display currency
      // root for display currencies and their folders, else the transaction currency root.
      parent = getElement() instanceof DisplayCurrency || getElement() instanceof DisplayCurrencyFolder
          ? getCurrencyFacade().getDisplayCurrencyRoot() : getCurrencyFacade().getTransactionCurrencyRoot();
    } else {
      parent = searchIdentifiableThrowException(parentType, parentName, ObjectHandler.PermissionCheckType.WRITE,
          context.getAttributableCache());
    }
    if (!(parent instanceof Folder)) {
      throw LNActionException.createInternalError(UIText.textDE( //
          "Das Element '%1' ist nicht als Parent im Arbeitsbereich 'Währungsumrechnung' geeignet!") //
          .param("%1", parent.getName()).build());
    }

    FolderElement currency = (FolderElement) getElement();
    // setParent is called only when the parent actually changes. insertElement then sets the
    // position in both cases, so a move within the same folder is just a reorder.
    if (!Util.equals(currency.getParent(), parent)) {
      currency.setParent((AbstractFolder) parent);
    }
    insertElement(position, (AbstractFolder) parent, currency);
  }

  @Override
  public LicenseModule getLicenseModule(Identifiable element) {
    return LicenseModule.FI_BASIS;
  }

  @NotNull
  @Override
  protected Permission getModifyPermission() {
    return SummaPermissions.CurrencyPermissions.CONFIGURE_CURRENCIES;
  }

  @Override
  protected Permission getReadPermission(DefaultIdentifiable element) {
    return SummaPermissions.CurrencyPermissions.SHOW_CURRENCY;
  }
  
  @Override
  protected void setRowFormatID(int rowFormatID) throws LNActionException {
    // Currency elements carry no row format; any import row that sets one fails here.
    throw LNActionException.createInternalError(UIText.textDE(
        "Für das Element '%1' kann die RowFormatID nicht gesetzt werden!").param("%1", getElement().getName()).build());
  }

  @Override
  protected void setSymbol(Symbol symbol) throws LNActionException {
    // Symbols cannot be set on currency elements either; any such row raises an internal error.
    throw LNActionException.createInternalError(UIText.textDE(
        "Für das Element '%1' kann das Icon nicht gesetzt werden!").param("%1", getElement().getName()).build());
  }

  @Override
  protected List<ElementColumnWriter<?>> createElementColumnWriters(DefaultIdentifiable element) {

    // Folders get no writer and therefore emit no DecimalDigits value.
    if (!(element instanceof DisplayCurrency || element instanceof TransactionCurrency)) {
      return Collections.<ElementColumnWriter<?>> emptyList();
    }

    return Collections.<ElementColumnWriter<?>> singletonList( //
        new ElementColumnWriter<DefaultIdentifiable>(element) {
          // One-shot flag: each currency yields exactly one column block, because
          // processNextColumnBlock clears it before hasNextColumnBlock is asked again.
          private boolean hasPendingBlock = true;

          @Override
          protected boolean hasNextColumnBlock() {
            return hasPendingBlock;
          }

          @Override
          protected void clearColumnValues(RowOutputHandler out) {
            // Only DecimalDigits is cleared because it is the only column this writer sets.
            out.clearValue(DECIMAL_DIGITS);
          }

          @Override
          protected void processNextColumnBlock(RowOutputHandler out)
              throws RowOutputHandler.OutputRowFilteredException {
            hasPendingBlock = false;
            // The check at the start of the method guarantees that element is one of the two
            // currency types, so the cast in the else branch holds. A value of 2 is written as the
            // string "2".
            int decimalDigits = element instanceof DisplayCurrency //
                ? ((DisplayCurrency) element).getDecimalDigits() //
                : ((TransactionCurrency) element).getDecimalDigits();
            out.setValue(DECIMAL_DIGITS, Integer.toString(decimalDigits));
          }
        });
  }

  @NotNull
  @Override
  protected OutputElementContainer createOutputElement(@NotNull DefaultIdentifiable element) {
    // The cast runs before the branches, so every element passed here must be a FolderElement,
    // including the two fixed-ID roots.
    FolderElement currency = (FolderElement) element;
    // fixed object IDs of the predefined root folders
    if (element.getObjectID() == 1350L) {
      return OutputElementContainer.createForRootElement(element, CATEGORY_CURRENCY, "Folder");
    } else if (element.getObjectID() == 1351L) {
      return OutputElementContainer.createForRootElement(element, CATEGORY_CURRENCY, "Folder");
    } else {
      // Non-root elements are output with their parent and that parent's children as the sibling
      // list. The type key comes from getTypeKey.
      return OutputElementContainer.create(
          /* object */element,
          /* parentElement */currency.getParent(),
          /* children */currency.getParent().getChildren(),
          /* elementType */getTypeKey(currency),
          /* category */CATEGORY_CURRENCY,
          /* columnsByGroupNameMap */null,
          /* specialValuesByOutputColumn */null);
    }
  }
  
  @Override
  protected void addSpecificColumnsForOutput(Map<String, DataType> specificColumnsByOutputColumn) {
    // Declares the column as INT, matching the integer string the writer produces and the integer
    // createElement parses.
    specificColumnsByOutputColumn.put(DECIMAL_DIGITS, DataTypes.INT);
  }

  private static CurrencyFacade getCurrencyFacade() {
    // The facade is looked up on each call and not stored, so the handler keeps no facade state
    // between rows.
    return SummaRoot.current().getCurrencyFacade();
  }
  
  @SuppressWarnings("null")
  private FolderElement createElement(String type, AbstractFolder parent, Name name,
      int position, StructureColumnHandler schc, RowContext<ElementHandler<?>> context)
      throws LNActionException {

    // Decimal digits are read from the row before the currency is created, because both facade
    // calls take them as their first argument.
    int decimalDigits = AbstractColumnHandler.getIntValueFor(schc.getStringValueFor(DECIMAL_DIGITS, context));

    FolderElement currency = null;
    CurrencyFacade currencyFacade = getCurrencyFacade();

    // doCreateElement passes only the two currency keys, so the default branch is reached only by
    // other callers.
    switch (type) {
      case DISPLAY_CURRENCY_TYPE:
        // The parent is cast to the matching folder kind, so a transaction folder given as the
        // parent of a display currency fails with ClassCastException. A null parent passes the
        // cast unchanged.
        currency = currencyFacade.createDisplayCurrency(decimalDigits,
            (DisplayCurrencyFolder) parent, (NameData) NameAndAttributes.valueOf(name), false);
        break;
      case TRANSACTION_CURRENCY_TYPE:
        currency = currencyFacade.createTransactionCurrency(decimalDigits,
            (TransactionCurrencyFolder) parent, (NameData) NameAndAttributes.valueOf(name), false);
        break;
      default:
        throw new IllegalArgumentException("invalid currency-type: " + type);
    }

    // When no parent was given, the facade placed the currency. Its parent is read back so
    // insertElement can still apply the requested position.
    if (parent == null) {
      parent = (AbstractFolder) currency.getParent();
    }
    insertElement(position, parent, currency);

    return currency;
  }

  private DefaultIdentifiable createFolder(@NotNull Name name, int position, @NotNull AbstractFolder parent) {
    Folder folder;
    // The new folder takes its parent's kind, so subfolders stay in the display or the transaction
    // tree. Any other parent type throws IllegalArgumentException.
    if (parent instanceof DisplayCurrencyFolder) {
      folder = (Folder) getCurrencyFacade().createDisplayCurrencyFolder((DisplayCurrencyFolder) parent, (NameData) NameAndAttributes.valueOf(name));
    } else if (parent instanceof TransactionCurrencyFolder ) {
      folder = (Folder) getCurrencyFacade().createTransactionCurrencyFolder((TransactionCurrencyFolder) parent, (NameData) NameAndAttributes.valueOf(name));
    } else {
      throw new IllegalArgumentException("unknown parent type: " + parent.getClass());
    }
    insertElement(position, parent, (FolderElement) folder);
    return (DefaultIdentifiable) folder;
  }
  
  private void insertElement(int targetPosition, AbstractFolder parent, FolderElement currency) {
    // A result of -1 skips the move and leaves the child where creation or setParent placed it.
    // Any other index moves it there within the parent's children.
    int targetIndex = calcInsertChildIndex(currency, targetPosition, parent.getChildren());
    if (targetIndex != -1) {
      parent.moveChildToIndex(currency, targetIndex);
    }
  }
  
  private static String getTypeKey(FolderElement currency) {
    // predefined query elements are recognized by their fixed object IDs
    if (currency.getObjectID() == 1320L) {
      return QUERY_DEFAULT_DISPLAY_CURRENCY;
    } else if (currency.getObjectID() == 1356L) {
      return QUERY_DEFAULT_TRANSACTION_CURRENCY;
    } else if (currency.getObjectID() == 1355L) {
      return QUERY_ALL_TRANSACTION_CURRENCIES;
    } else if (currency instanceof DisplayCurrency) {
      return DISPLAY_CURRENCY_TYPE;
    } else if (currency instanceof TransactionCurrency) {
      return TRANSACTION_CURRENCY_TYPE;
    } else if (currency instanceof DisplayCurrencyFolder || currency instanceof TransactionCurrencyFolder) {
      return "Folder";
    } else {
      throw new ClassCastException("unknown CurrencyElement: " + currency.getClass().getName());
    }
  }
  
}
