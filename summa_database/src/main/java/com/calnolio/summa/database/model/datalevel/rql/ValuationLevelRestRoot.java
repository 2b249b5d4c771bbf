/*
 * Default behaviour for the top node of the valuation level REST tree, whose children are the
 * model's two root folders.
 */
package com.calnolio.summa.database.model.datalevel.rql;

import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.AbstractValuationLevelFolder;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

public interface ValuationLevelRestRoot extends ValuationLevelFolderRQLCapable
{

  default List<AbstractValuationLevelFolder> getChildren()
  {
    // Builds a new list on each call, holding the group root first and the delta root second. The
    // capacity of two matches those two entries.
    final List<AbstractValuationLevelFolder> returnArrayList = new ArrayList<>(2);
    returnArrayList.add(SummaRoot.current().getValuationLevelModel().getValuationLevelGroupRoot());
    returnArrayList.add(SummaRoot.current().getValuationLevelModel().getValuationLevelDeltaRoot());
    return returnArrayList;
  }

  default NameData.NameDataType getNameDataType()
  {
    return Name.TYPE;
  }

}
