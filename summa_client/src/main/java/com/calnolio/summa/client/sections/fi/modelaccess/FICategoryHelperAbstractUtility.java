package com.calnolio.summa.client.sections.fi.modelaccess;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.swing.tree.DefaultMutableTreeNode;

import ln.base_data.Data;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategory;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;
import calnolio.api.dashboard.fidataaccess.FIDataModelSelectionFieldNode;

/**
 * Utility class, used to collect the base methods of the DataModels whose contained element types differ.
 */
public abstract class FICategoryHelperAbstractUtility {

  /**
   * Creates the map from each {@link FICategory} to its helper.
   */
  public abstract <T extends Data> Map<FICategory, AbstractSummaFICategoryHelper<T>> initFICategoryHelperMap();

  /**
   * Creates the root {@link DefaultMutableTreeNode} of the {@link FICategory} elements.
   */
  public abstract DefaultMutableTreeNode createCategoryRoot();

  /**
   * Get Value from Dashboard generic data.
   */
  public abstract <T extends Data> T getValueFromDataProvider(DataProvider provider, DashboardDataKey key);

  /**
   * Converts the given object to Data of the given category.
   */
  public abstract <T extends Data> T toData(Object object, FICategory category);

  /**
   * This is the value used when no reference value replaces it. Helpers cast it to their own T, so
   * it must fit that helper's data type.
   */
  public abstract <T extends Data> T getDefaultValue();

  /**
   * Applied to each tree node the validator accepts to produce one row. A null result is stored as
   * a null row.
   */
  public abstract <T extends Data> Function<IdentifiableView, T> getFunction();

  public abstract Set<StatisticsUtil.LedgerFinancialPositionModelType> getPositionModelTypes(FICategoryHelper
                                                                                                 fiCategoryHelper);

  public abstract List<StatisticsUtil.AccountDataTypeValidator> getAccountTypeByFIIDEAccountType(FICategoryHelper
                                                                                                     field);

  /**
   * Add FICategory to parent Node, as long as its needed license module is licensed
   */
  protected static void addFICategory(DefaultMutableTreeNode aCategoryNode, FICategory aCategory) {
    // A category with no required module is always added. Otherwise the current license must
    // contain that module. Unlicensed categories are left out silently, so callers must not assume
    // every FICategory appears under aCategoryNode.
    LicenseModule necessaryModule = aCategory.getNecessaryLicenseModule();
    if (necessaryModule == null
           || getSarahAccessBridge().getLicense().getLicenseModules().contains(necessaryModule)) {
      aCategoryNode.add(FIDataModelSelectionFieldNode.createNode(aCategory.getName(), aCategory));
    }
  }

  private static SarahAccessBridge getSarahAccessBridge() {
    // The bridge is fetched inside doPrivileged, so the lookup runs with this class's permissions
    // rather than the callers' when access control is enforced.
    return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
  }


}
