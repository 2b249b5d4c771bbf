/*
 * Turns a row-filling command's parameter tokens from an Excel cell into up to five parameter
 * slots: type, level, workspace, condition and output. It then checks how they may combine and
 * expands the type's value into a list of strings for subclasses to write into the sheet. The
 * constructor sorts each token into a slot by its parameter type code, and doValidate rejects slot
 * combinations the chosen type does not allow. collectFillValues walks the object tree below each
 * type value through getChildrenOf, keeps the nodes acceptValue picks for the level, and renders
 * each one as a display name or an internal URL. resolveCachedValues memoizes that list per
 * command for the current transaction.
 */
package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.excel.columnrowhandler.ColumnRowHandlerManager;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.CategorizedQueryTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.NonCategorizedQueryTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevelFolder;
import com.calnolio.summa.database.model.datalevel.ValuationLevelTreeElement;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingParser;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidationContext;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.database.model.excel.reporting.format.ExcelReportingDataLocaleFormatter;
import com.calnolio.summa.database.model.excel.reporting.format.ExcelReportingFormatter;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.AbstractLegalEntityPartnerElement;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.model.statistic.EmptyPosition;
import com.calnolio.summa.shared.SummaTokens;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.imdb.txn.Transaction;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

/**
 * Subclasses supply modifySheet, which uses the fill values to change the sheet; this base class
 * owns parsing, validation, value collection, equality and hashing.
 */
public abstract class AbstractExcelReportingFillCommand extends ExcelReportingCommand {

  /**
   * Sentinel level values that stand in for a tree depth: ACCOUNT_LEVEL collects Account objects,
   * and POSITION_LEVEL collects FinancialPositions without children.
   */
  static final int ACCOUNT_LEVEL = -10;
  static final int POSITION_LEVEL = -11;
  private static final int DEFAULT_LEVEL = 1;
  /**
   * Holds the same literal that doGetValue returns.
   */
  static final String VALIDATION_VALUE = "FillCommandValidationValue";
  // Orders descending by row, then by column, then by sheet name
  public static final Comparator<AbstractExcelReportingFillCommand> COMPARATOR = (command, otherCommand) -> {
    ExcelCell cell = command.getCell();
    ExcelCell otherCell = otherCommand.getCell();
    // Example: this cell on row 3 and the other on row 5 give 5 - 3 = 2, which is positive, so the
    // row-5 command is ordered first.
    int result = otherCell.getRowIndex() - cell.getRowIndex();
    if (result == 0) {
      result = otherCell.getColumnIndex() - cell.getColumnIndex();
      // Sheet names only break the tie when both cells have a sheet; if either sheet is null, two
      // cells at the same row and column compare as equal.
      if (result == 0 && otherCell.getSheet() != null && cell.getSheet() != null) {
        result = otherCell.getSheet().getName().compareTo(cell.getSheet().getName());
      }
    }
    return result;
  };
  private ExcelReportingParameter typeParameter;
  private ExcelReportingParameter levelParameter;
  private ExcelReportingParameter workspaceParameter;
  private ExcelReportingParameter conditionParameter;
  private ExcelReportingParameter outputParameter;

  // Caches the fill values per command within the current transaction
  static List resolveCachedValues(AbstractExcelReportingFillCommand command, ExcelReportingValueContext context) throws ExcelException {
    // The map lives in the transaction context under this class and key, so every call inside one
    // transaction shares it. Its weak keys let an entry disappear once its command is no longer
    // referenced.
    WeakHashMap map = (WeakHashMap) Transaction.current().computeContextIfAbsent(AbstractExcelReportingFillCommand.class, "AbstractExcelReportingFillCommandCache", WeakHashMap::new);
    // The lookup uses equals and hashCode, so two commands from different cells with equal
    // parameters get the same cached list instance.
    List list = (List) map.get(command);
    if (list == null) {
      list = command.collectFillValues(context);
      map.put(command, list);
    }
    return list;
  }

  /**
   * Reads the tokens in order, validates each one and files it into its slot; an unknown parameter
   * type throws before it is stored.
   */
  AbstractExcelReportingFillCommand(ExcelCell excelCell, StringTokenizer parameters, String header) throws ExcelException {
    super(excelCell, header);
    while (parameters.hasMoreTokens()) {
      ExcelReportingParameter parameter = ExcelReportingParser.createReportingParameter(excelCell, parameters.nextToken());
      validateParameterType(parameter);
      // Types 10 and 11 and the placeholder keys for valuation level, organisation element, time
      // level and legal entity partner all compete for the single type slot. The other codes fill
      // the level, workspace, condition or output slots as the cases show.
      switch (parameter.getParameterType()) {
        case 31:
          levelParameter = selectParameter(levelParameter, parameter);
          break;
        case 21:
          workspaceParameter = selectParameter(workspaceParameter, parameter);
          break;
        case 11:
        case ExcelReportingPlaceholderKey.TYPE_VALUATION_LEVEL:
        case ExcelReportingPlaceholderKey.TYPE_ORGANISATION_ELEMENT:
        case ExcelReportingPlaceholderKey.TYPE_TIME_LEVEL:
        case 10:
        case ExcelReportingPlaceholderKey.TYPE_LEGAL_ENTITY_PARTNER:
          typeParameter = selectParameter(typeParameter, parameter);
          break;
        case 41:
          conditionParameter = selectParameter(conditionParameter, parameter);
          break;
        case 50:
        case 51:
          outputParameter = selectParameter(outputParameter, parameter);
      }
    }
    // A workspace is passed to the type parameter only when that parameter is a variable, and this
    // happens after all tokens are read, so token order does not matter.
    if (workspaceParameter != null && typeParameter instanceof ExcelReportingVariable) {
      ((ExcelReportingVariable) typeParameter).setReferencedParameter(workspaceParameter);
    }
  }

  /**
   * Throws only when the slot already holds a parameter with the same type code. A different code
   * in the same slot, such as 50 after 51, silently replaces the earlier one.
   */
  private ExcelReportingParameter selectParameter(ExcelReportingParameter oldParameter, ExcelReportingParameter newParameter) throws ExcelException {
    if (oldParameter == null || newParameter == null || oldParameter.getParameterType() != newParameter.getParameterType()) {
      return newParameter;
    } else {
      throw ExcelUtil.buildException(this.getCell(), UIText.textDE("Der Parameter '%1' wurde mehr als einmal angegeben!").param("%1", (Data) Text.safeValueOf(newParameter.toString())).build());
    }
  }

  public abstract void modifySheet(ExcelReportingValueContext context, ColumnRowHandlerManager columnRowHandlerManager) throws ExcelException;

  final boolean hasConditionParameter() {
    return this.conditionParameter != null;
  }

  @Override
  public void doFillPlaceholderMap(ExcelReportingValueContext context, ExcelReportingPlaceholderMap placeholderMap) throws ExcelException {
    // Only a placeholder type parameter contributes entries; other parameter kinds leave the map
    // unchanged.
    if (this.typeParameter instanceof ExcelReportingPlaceholder) {
      ((ExcelReportingPlaceholder) this.typeParameter).fillPlaceholderMap(context, placeholderMap);
    }
  }

  @Override
  protected void doValidate(ExcelReportingValueContext context, ExcelReportingValidationContext validationContext) throws ExcelException {
    // Organisation element and partner types forbid a workspace, and their level must not be one
    // of the two sentinels. Valuation level, time level and type 11 forbid both workspace and
    // level. Type 10 gets no extra checks here.
    if (this.typeParameter == null) {
      throw ExcelUtil.buildException(this.getCell(), UITextBlock.DE("Es ist kein Typ angegeben, mit dem die Zeilen gefüllt werden sollen.\nBitte geben Sie ein Organisationselement oder eine Position an!"));
    } else if (this.typeParameter.getParameterType() == ExcelReportingPlaceholderKey.TYPE_ORGANISATION_ELEMENT) {
      if (this.workspaceParameter != null) {
        throw ExcelUtil.buildException(this.getCell(), UIText.DE("Für den Typ 'Organisationselement' darf kein Arbeitsbereich angegeben werden!"));
      } else if (this.levelParameter != null) {
        // The level value is unboxed as an Integer, so a level parameter yielding any other type
        // fails with a ClassCastException.
        int value = (Integer) this.levelParameter.getValue(context);
        if (value == ACCOUNT_LEVEL) {
          throw ExcelUtil.buildException(this.getCell(), UIText.DE("Für den Typ 'Organisationselement' ist die Ebene 'Konto' nicht gültig!"));
        } else if (value == POSITION_LEVEL) {
          throw ExcelUtil.buildException(this.getCell(), UIText.DE("Für den Typ 'Organisationselement' ist die Ebene 'Position' nicht gültig!"));
        }
      }
    } else if (this.typeParameter.getParameterType() == ExcelReportingPlaceholderKey.TYPE_LEGAL_ENTITY_PARTNER) {
      if (this.workspaceParameter != null) {
        throw ExcelUtil.buildException(this.getCell(), UIText.DE("Für den Typ 'Partner' darf kein Arbeitsbereich angegeben werden!"));
      } else if (this.levelParameter != null) {
        int value = (Integer) this.levelParameter.getValue(context);
        if (value == ACCOUNT_LEVEL) {
          throw ExcelUtil.buildException(this.getCell(), UIText.DE("Für den Typ 'Partner' ist die Ebene 'Konto' nicht gültig!"));
        } else if (value == POSITION_LEVEL) {
          throw ExcelUtil.buildException(this.getCell(), UIText.DE("Für den Typ 'Partner' ist die Ebene 'Position' nicht gültig!"));
        }
      }
    } else if (this.typeParameter.getParameterType() == ExcelReportingPlaceholderKey.TYPE_VALUATION_LEVEL) {
      if (this.workspaceParameter != null) {
        throw ExcelUtil.buildException(this.getCell(), UIText.DE("Für den Typ 'Bewertungsebene' darf kein Arbeitsbereich angegeben werden!"));
      } else if (this.levelParameter != null) {
        throw ExcelUtil.buildException(this.getCell(), UIText.DE("Für den Typ 'Bewertungsebene' darf keine Ebene angegeben werden!"));
      }
    } else if (this.typeParameter.getParameterType() == ExcelReportingPlaceholderKey.TYPE_TIME_LEVEL) {
      if (this.workspaceParameter != null) {
        throw ExcelUtil.buildException(this.getCell(), UIText.DE("Für den Typ 'Datenebene' darf kein Arbeitsbereich angegeben werden!"));
      } else if (this.levelParameter != null) {
        throw ExcelUtil.buildException(this.getCell(), UIText.DE("Für den Typ 'Datenebene' darf keine Ebene angegeben werden!"));
      }
    } else if (this.typeParameter.getParameterType() == 11) {
      if (this.workspaceParameter != null) {
        throw ExcelUtil.buildException(this.getCell(), UIText.DE("Für den Typ 'Bewegungsart' darf kein Arbeitsbereich angegeben werden!"));
      } else if (this.levelParameter != null) {
        throw ExcelUtil.buildException(this.getCell(), UIText.DE("Für den Typ 'Bewegungsart' darf keine Ebene angegeben werden!"));
      }
    }
  }

  @Override
  protected Object doGetValue(ExcelReportingValueContext context) throws ExcelException {
    // Every fill command yields this fixed marker instead of a cell value.
    return "FillCommandValidationValue";
  }

  @Override
  protected ExcelReportingFormatter getFormatter(String format) throws ExcelException {
    return new ExcelReportingDataLocaleFormatter(format);
  }

  /**
   * Needs typeParameter to be set, which doValidate enforces. Any type outside the six listed
   * cases throws IllegalArgumentException.
   */
  private List collectFillValues(ExcelReportingValueContext context) throws ExcelException {
    int type = this.typeParameter.getParameterType();
    switch (type) {
      case ExcelReportingPlaceholderKey.TYPE_TIME_LEVEL:
      case ExcelReportingPlaceholderKey.TYPE_VALUATION_LEVEL:
      case ExcelReportingPlaceholderKey.TYPE_ORGANISATION_ELEMENT:
      case 10:
      case 11:
      case ExcelReportingPlaceholderKey.TYPE_LEGAL_ENTITY_PARTNER:
        Object value = this.typeParameter.getValue(context);
        List values;
        // A list value supplies several roots; any other value, including null, is wrapped as a
        // single root.
        if (value instanceof List) {
          values = (List) value;
        } else {
          values = Collections.singletonList(value);
        }
        List result = new ArrayList();
        for (Object o : values) {
          // Each root starts at depth 0 with the same level, and the root itself is never added,
          // only its descendants.
          this.collectValues(o, result, 0, this.getLevel(context));
        }
        return result;
    }
    throw new IllegalArgumentException("Unknown filltype: " + this.typeParameter.getParameterType());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (!(o instanceof AbstractExcelReportingFillCommand)) {
      return false;
    } else {
      AbstractExcelReportingFillCommand command = (AbstractExcelReportingFillCommand) o;
      if (this.conditionParameter != null) {
        if (!this.conditionParameter.equals(command.conditionParameter)) {
          return false;
        }
      } else if (command.conditionParameter != null) {
        return false;
      }

      if (this.typeParameter != null) {
        if (!this.typeParameter.equals(command.typeParameter)) {
          return false;
        }
      } else if (command.typeParameter != null) {
        return false;
      }

      if (this.levelParameter != null) {
        if (!this.levelParameter.equals(command.levelParameter)) {
          return false;
        }
      } else if (command.levelParameter != null) {
        return false;
      }

      if (this.workspaceParameter != null) {
        if (!this.workspaceParameter.equals(command.workspaceParameter)) {
          return false;
        }
      } else if (command.workspaceParameter != null) {
        return false;
      }

      if (this.outputParameter != null) {
        if (!this.outputParameter.equals(command.outputParameter)) {
          return false;
        }
      } else if (command.outputParameter != null) {
        return false;
      }

      return true;
    }
  }

  @Override
  public int hashCode() {
    // Combines the same five slots as equals with the usual 31 multiplier, keeping hashing
    // consistent with equality for the cache map.
    int result = this.typeParameter != null ? this.typeParameter.hashCode() : 0;
    result = 31 * result + (this.levelParameter != null ? this.levelParameter.hashCode() : 0);
    result = 31 * result + (this.workspaceParameter != null ? this.workspaceParameter.hashCode() : 0);
    result = 31 * result + (this.conditionParameter != null ? this.conditionParameter.hashCode() : 0);
    result = 31 * result + (this.outputParameter != null ? this.outputParameter.hashCode() : 0);
    return result;
  }

  /**
   * Admits the same type codes the constructor's switch handles; everything else raises an error
   * naming the parameter and the fill-rows command.
   */
  private void validateParameterType(ExcelReportingParameter parameter) throws ExcelException {
    int type = parameter.getParameterType();
    switch (type) {
      case ExcelReportingPlaceholderKey.TYPE_TIME_LEVEL:
      case ExcelReportingPlaceholderKey.TYPE_VALUATION_LEVEL:
      case ExcelReportingPlaceholderKey.TYPE_ORGANISATION_ELEMENT:
      case 10:
      case 11:
      case ExcelReportingPlaceholderKey.TYPE_LEGAL_ENTITY_PARTNER:
      case 21:
      case 31:
      case 41:
      case 50:
      case 51:
        return;
      default:
        throw ExcelUtil.buildException(this.getCell(), UITextBlock.textDE("Der Parameter '%1' ist kein gültiger Parameter für die Funktion '%2'!").param("%1", (Data) Text.safeValueOf(parameter.toString())).param("%2", (Data) TextBlock.safeValueOf(SummaTokens.Commands.FILLROWS.toString())).build());
    }
  }

  /**
   * Does a depth-first walk in child order, testing each child against the level and then always
   * recursing into it, even when the child was rejected.
   */
  private void collectValues(Object valueHolder, List<String> values, int level, int strategy) throws ExcelException {
    List children = this.getChildrenOf(valueHolder);
    for (Object child : children) {
      if (this.acceptValue(child, level, strategy)) {
        this.addValueString(values, child);
        // For the account and position sentinels the whole list is re-sorted with the UI collator
        // after each addition, so the result ends up sorted by locale rather than in tree order.
        if (strategy == ACCOUNT_LEVEL || strategy == POSITION_LEVEL) {
          values.sort(UILocaleManager.getTranslationService().getCollator());
        }
      }
      this.collectValues(child, values, level + 1, strategy);
    }
  }

  private void addValueString(List<String> values, Object child) throws ExcelException {
    // When no output parameter is given, display names are used, the same as type 50; type 51
    // produces internal URLs.
    if (this.outputParameter == null || this.outputParameter.getParameterType() == 50) {
      values.add(this.getDisplayName(child));
    } else if (this.outputParameter.getParameterType() == 51) {
      values.add(this.buildReferenceUrl(child));
    } else {
      throw ExcelUtil.buildException(this.getCell(), UIText.DE("Der Parameter '%1' ist nicht gültig!"));
    }
  }

  private boolean acceptValue(Object obj, int level, int strategy) {
    if (strategy == ACCOUNT_LEVEL) {
      return obj instanceof Account;
    } else if (strategy != POSITION_LEVEL) {
      // With a numeric level, EmptyPositions, Folders and LegalEntityPartnerFolders are never
      // emitted, though collectValues still descends through them.
      if (!(obj instanceof EmptyPosition || obj instanceof Folder || obj instanceof LegalEntityPartnerFolder)) {
        // Depth is zero-based and the level is one-based. Example with level 2: a child at depth 0
        // (0 + 1 = 1) is kept only if it is a leaf, depth 1 (1 + 1 = 2) is always kept, and depth
        // 2 is rejected.
        if (level + 1 > strategy) {
          return false;
        } else if (level + 1 == strategy) {
          return true;
        } else {
          return this.getChildrenOf(obj).isEmpty();
        }
      } else {
        return false;
      }
    } else {
      // The position sentinel keeps only FinancialPositions whose plain children list is empty.
      return obj instanceof FinancialPosition ? ((FinancialPosition) obj).getChildren().isEmpty() : false;
    }
  }

  /**
   * A container is unwrapped to its value holder before the type checks, and unknown types give an
   * empty list, which ends the recursion.
   */
  private List getChildrenOf(Object valueHolder) {
    if (valueHolder instanceof ExcelReportingValueHolderContainer) {
      valueHolder = ((ExcelReportingValueHolderContainer) valueHolder).getValueHolder();
    }

    // The checks run in order, so an object matching several types takes the first branch. For
    // example, EmptyPosition returns no children before the Position branch is reached.
    if (valueHolder instanceof FinancialPosition) {
      return ((FinancialPosition) valueHolder).getPositionAndAccountChildren();
    } else if (valueHolder instanceof EmptyPosition) {
      return Collections.EMPTY_LIST;
    } else if (valueHolder instanceof Position) {
      return ((Position) valueHolder).getChildren();
    } else if (valueHolder instanceof OrganisationElement) {
      return ((OrganisationElement) valueHolder).getChildren();
    } else if (valueHolder instanceof AbstractLegalEntityPartnerElement) {
      return ((AbstractLegalEntityPartnerElement) valueHolder).getChildren();
    } else if (valueHolder instanceof ValuationLevelTreeElement) {
      return ((ValuationLevelTreeElement) valueHolder).getChildren();
    } else if (valueHolder instanceof TimeLevelFolder) {
      return ((TimeLevelFolder) valueHolder).getChildren();
    } else if (valueHolder instanceof TransactionCategory) {
      return this.collectTransactionTypes(((TransactionCategory) valueHolder).getTransactionGroups());
    } else {
      return valueHolder instanceof TransactionGroup ? this.collectTransactionTypes(Collections.singleton((TransactionGroup) valueHolder)) : Collections.EMPTY_LIST;
    }
  }

  private List<TransactionType> collectTransactionTypes(Collection<TransactionGroup> groups) {
    // Flattens the transaction types of all groups in order and drops both the non-categorized and
    // the categorized query transaction types.
    return (List) groups.stream().flatMap((transactionGroup) -> transactionGroup.getTransactionTypes().stream()).filter((transactionType) -> transactionType instanceof NonCategorizedQueryTransactionType ? false : !(transactionType instanceof CategorizedQueryTransactionType)).collect(Collectors.toList());
  }

  private String getDisplayName(Object element) {
    if (element instanceof ReferencePosition) {
      // A reference position is shown under the name of the value holder it points to, not under
      // its own name.
      return ((ReferencePosition) element).getValueHolder().getNameAsString();
    } else if (element instanceof Identifiable) {
      return ((Identifiable) element).getNameAsString();
    } else {
      // Non-identifiable values fall back to toString, and null becomes an empty string.
      return element != null ? element.toString() : "";
    }
  }

  private String buildReferenceUrl(Object element) {
    // Only Identifiable elements can be turned into URLs; anything else throws
    // IllegalArgumentException.
    if (!(element instanceof Identifiable)) {
      String exception = "Expected class was: " + Identifiable.class.getName() + ", found class is: " + Object.class.getName();
      throw new IllegalArgumentException(exception);
    } else {
      InternalURL url;
      if (element instanceof ReferencePosition) {
        ReferencePosition referencePosition = (ReferencePosition) element;
        url = InternalURL.createIncludingDB(referencePosition.getObjectID());
        // The URL carries the reference position's own object ID, with the referenced value
        // holder's ID added under the key "ref".
        url.put("ref", referencePosition.getValueHolder().getObjectID());
        return url.toString();
      } else {
        url = InternalURL.createIncludingDB(((Identifiable) element).getObjectID());
        return url.toString();
      }
    }
  }

  private int getLevel(ExcelReportingValueContext context) throws ExcelException {
    // Without a level parameter the depth defaults to 1, so only direct children of each root,
    // plus leaves, are collected.
    return this.levelParameter == null ? 1 : (Integer) this.levelParameter.getValue(context);
  }

}
