/*
 * Creates new elements of the consolidation area tree on the server, with one constant for each
 * kind of element. Each constant's createElement looks up the parent by object id in the current
 * IdentifiableManager and casts it to the parent type that kind expects. It then reads its inputs
 * from the string-keyed value map and passes them to the matching GroupModuleFactory method.
 * getClassName returns the fully qualified name of that kind's persistent class. The map's keys
 * and value types differ per constant, so callers must fill it for the constant they call, and
 * createElement declares no checked exceptions.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.fi.fi_conso2.group_module;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.attribute.AttributeValueModel;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.GroupModuleFactory;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroupFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimension;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionElementFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.util.List;
import java.util.Map;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * Represents a type of consolidation area element which can be created in the consolidation area element tree.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public enum ConsolidationAreaElementType {
  // The parent must be a PersistentGroupFolder, and "name" must hold a single NameData.
  GROUP_FOLDER {
    @Override
    void createElement(long parentId, Map<String, Object> valueMap, boolean isCopy) {
      // If parentId refers to an object of another type, this cast throws ClassCastException
      // before anything is created.
      PersistentGroupFolder parentFolder =
          (PersistentGroupFolder) IdentifiableManager.current().getIdentifiableThrowRuntimeException(parentId);
      GroupModuleFactory.createGroupFolder((NameData) valueMap.get("name"), parentFolder, isCopy);
    }



    @Override
    public String getClassName() {
      return PersistentGroupFolder.class.getName();
    }

  },
  CONSOLIDATION_DIMENSION_FOLDER {
    @Override
    void createElement(long parentId, Map<String, Object> valueMap, boolean isCopy) {
      // Any ConsolidationAreaElement is accepted as the parent here, not only a folder type.
      ConsolidationAreaElement parent = (ConsolidationAreaElement) IdentifiableManager.current()
          .getIdentifiableThrowRuntimeException(parentId);
      GroupModuleFactory.createConsolidationDimensionFolder((NameData) valueMap.get("name"), parent,
          isCopy);
    }

    @Override
    public String getClassName() {
      return PersistentConsolidationDimensionFolder.class.getName();
    }
  },
  GROUP {
    @Override
    void createElement(long parentId, Map<String, Object> valueMap, boolean isCopy) {
      // Groups need the same parent type as group folders, so both are created under a
      // PersistentGroupFolder.
      PersistentGroupFolder parent = (PersistentGroupFolder) IdentifiableManager.current().getIdentifiableThrowRuntimeException(parentId);
      GroupModuleFactory.createGroup((NameData) valueMap.get("name"), parent, isCopy);
    }


    @Override
    public String getClassName() {
      return PersistentGroup.class.getName();
    }
  },
  CONSOLIDATION_DIMENSION {
    @Override
    void createElement(long parentId, Map<String, Object> valueMap, boolean isCopy) {
      ConsolidationAreaElement parent = (ConsolidationAreaElement) IdentifiableManager.current()
          .getIdentifiableThrowRuntimeException(parentId);
      // Unlike the single-name kinds, "name" holds a List of raw strings. One dimension is created
      // per entry, so three strings create three dimensions under the same parent with the same
      // isCopy flag. An empty list creates none, and a missing entry throws NullPointerException
      // at the loop.
      List<String> names = (List<String>) valueMap.get("name");
      for (String name : names) {
        // Name.safeValueOf converts each raw string into a name object, which is cast to NameData
        // for the factory.
        GroupModuleFactory.createConsolidationDimension((NameData) Name.safeValueOf(name), parent, isCopy);
      }
    }


    @Override
    public String getClassName() {
      return PersistentConsolidationDimension.class.getName();
    }
  },
  CONSOLIDATION_AREA {
    @Override
    void createElement(long parentId, Map<String, Object> valueMap, boolean isCopy) {
      // This is the one kind whose parent must be a PersistentConsolidationAreaFolder.
      PersistentConsolidationAreaFolder parent =
          (PersistentConsolidationAreaFolder) IdentifiableManager.current().getIdentifiableThrowRuntimeException(parentId);
      // The currency arrives as a view under the key "DefaultTransactionCurrency", which is
      // capitalised unlike the other keys. It is resolved back to the server object before it is
      // passed on.
      final TransactionCurrency defaultTransactionCurrency =
          (TransactionCurrency) SarahServerUtil.getIdentifiableOrNull((IdentifiableView) valueMap.get("DefaultTransactionCurrency"));
      DeviantYear deviantYear = (DeviantYear) valueMap.get("firstMonthOfFinancialYear");
      // Only the int month taken from the DeviantYear is handed to the factory. If
      // "firstMonthOfFinancialYear" is absent, deviantYear is null and this call throws
      // NullPointerException.
      final int calenderYear = deviantYear.getFirstMonthOfCalenderYear();

      GeneralLedger generalLedger = (GeneralLedger) SarahServerUtil.getIdentifiableOrNull((FinancialPositionModelTreeDataNode) valueMap.get("generalLedger"));

      // The general ledger and the dimension element also arrive as tree data nodes under their
      // own keys and are resolved in the same way.
      PersistentConsolidationDimensionElement consolidationDimensionElement = (PersistentConsolidationDimensionElement) SarahServerUtil.getIdentifiableOrNull((TreeDataNode) valueMap.get("consolidationDimensionElement"));
      GroupModuleFactory.createConsolidationArea((NameData) valueMap.get("name"), parent, isCopy,
          calenderYear, defaultTransactionCurrency,
          generalLedger,
          consolidationDimensionElement);
    }



    @Override
    public String getClassName() {
      return PersistentConsolidationArea.class.getName();
    }
  },
  CONSOLIDATION_UNIT {
    @Override
    void createElement(long parentId, Map<String, Object> valueMap, boolean isCopy) {
      ConsolidationAreaElement parent = (ConsolidationAreaElement) IdentifiableManager.current()
          .getIdentifiableThrowRuntimeException(parentId);
      // Here "name" holds TreeDataNodes rather than names. Each node's object id selects an
      // existing PersistentConsolidationDimensionElement.
      List<TreeDataNode> names = (List<TreeDataNode>) valueMap.get("name");
      for (TreeDataNode name : names) {
        PersistentConsolidationDimensionElement consolidationDimensionElement = (PersistentConsolidationDimensionElement) IdentifiableManager.current()
            .getIdentifiableThrowRuntimeException(name.getObjectID());
        // The new unit takes its name from the dimension element, and that element is also passed
        // along with it.
        GroupModuleFactory.createConsolidationUnit(consolidationDimensionElement.getNameData(), parent, consolidationDimensionElement);
      }
    }

@Override
public String getClassName() {
  return PersistentConsolidationUnit.class.getName();
}
  },
  CONSOLIDATION_UNIT_GROUP {
    @Override
    void createElement(long parentId, Map<String, Object> valueMap, boolean isCopy) {
      ConsolidationAreaElement parent = (ConsolidationAreaElement) IdentifiableManager.current()
          .getIdentifiableThrowRuntimeException(parentId);
      // As with CONSOLIDATION_DIMENSION, "name" is a list of raw strings, and one unit group is
      // created per entry.
      List<String> names = (List<String>) valueMap.get("name");
      for (String name : names) {
        GroupModuleFactory.createConsolidationUnitGroup((NameData) Name.safeValueOf(name), parent, isCopy);
      }
    }


    @Override
    public String getClassName() {
      return PersistentConsolidationUnitGroup.class.getName();
    }
  },
  CONSOLIDATION_DIMENSION_ELEMENT_FOLDER {
    @Override
    void createElement(long parentId, Map<String, Object> valueMap, boolean isCopy) {
      ConsolidationAreaElement parent = (ConsolidationAreaElement) IdentifiableManager.current()
          .getIdentifiableThrowRuntimeException(parentId);
      GroupModuleFactory.createConsolidationDimensionElementFolder((NameData) valueMap.get("name"), parent, isCopy);
    }



    @Override
    public String getClassName() {
      return PersistentConsolidationDimensionElementFolder.class.getName();
    }
  },
  CONSOLIDATION_DIMENSION_ELEMENT {
    @Override
    void createElement(long parentId, Map<String, Object> valueMap, boolean isCopy) {
      ConsolidationAreaElement parent = (ConsolidationAreaElement) IdentifiableManager.current()
          .getIdentifiableThrowRuntimeException(parentId);
      // Unboxing the Boolean throws NullPointerException if "shouldAssignLegalEntityPartner" is
      // missing. The one flag applies to every element created in the loop.
      boolean shouldAssignLegalEntityPartner = (Boolean) valueMap.get("shouldAssignLegalEntityPartner");
      List<IdentifiableView> names = (List<IdentifiableView>) valueMap.get("name");
      for (IdentifiableView name : names) {
        // A ConsolidatableElementTreeDataNode is passed whole to the tree-node factory overload.
        // Any other view contributes only its NameData. A list with one tree node and one plain
        // view therefore creates two elements through the two different overloads.
        if (name instanceof ConsolidatableElementTreeDataNode){
          ConsolidatableElementTreeDataNode treeNode = (ConsolidatableElementTreeDataNode) name;
          GroupModuleFactory.createConsolidationDimensionElement(treeNode, parent, shouldAssignLegalEntityPartner, isCopy);
        }else {
          GroupModuleFactory.createConsolidationDimensionElement(name.getNameData(), parent, shouldAssignLegalEntityPartner, isCopy);
        }
      }
    }

    @Override
    public String getClassName() {
      return PersistentConsolidationDimensionElement.class.getName();
    }
  },
  CONSOLIDATION_AREA_FOLDER {
    @Override
    void createElement(long parentId, Map<String, Object> valueMap, boolean isCopy) {
      ConsolidationAreaElement parent = (ConsolidationAreaElement) IdentifiableManager.current()
          .getIdentifiableThrowRuntimeException(parentId);
      GroupModuleFactory.createConsolidationAreaFolder((NameData) valueMap.get("name"), parent, isCopy);
    }

    @Override
    public String getClassName() {
      return PersistentConsolidationAreaFolder.class.getName();
    }
  },
  CONSOLIDATION_UNIT_SUBTOTAL {
    @Override
    void createElement(long parentId, Map<String, Object> valueMap, boolean isCopy) {
      ConsolidationAreaElement parent = (ConsolidationAreaElement) IdentifiableManager.current()
          .getIdentifiableThrowRuntimeException(parentId);
      NameData data = (NameData) valueMap.get("name");
      // The attribute value model is fetched by the fixed object id 3802.
      AttributeValueModel attributeValueModel = (AttributeValueModel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(3802L);
      NameAndAttributes nameAndAttributes;
      // Name is wrapped directly, and UIName is first translated to a Name. Anything else is cast
      // straight to NameAndAttributes, which throws ClassCastException for other NameData types. A
      // null "name" fails both instanceof checks and casts to null.
      if (data instanceof Name) {
        nameAndAttributes = NameAndAttributes.valueOf((Name) data);
      } else if (data instanceof UIName) {
        nameAndAttributes = NameAndAttributes.valueOf(data.translateToName());
      } else {
        nameAndAttributes = (NameAndAttributes) data;
      }

      // The subtotal is created first, and the element it returns is passed to
      // updateAttributeValues together with the raw "attributeValueMap" map.
      attributeValueModel.updateAttributeValues(
          GroupModuleFactory.createConsolidationUnitSubTotal(nameAndAttributes, parent, Boolean.valueOf(isCopy)),
          (Map) valueMap.get("attributeValueMap"));
    }

    @Override
    public String getClassName() {
      return PersistentConsolidationUnitSubTotal.class.getName();
    }
  };

  // This method is package-private, so only code in this package can create elements through the
  // enum. Every constant overrides it.
  abstract void createElement(long parentId, Map<String, Object> valueMap, boolean isCopy);

  public abstract String getClassName();
}
