/*
 * A simple tree selection field rooted at a fixed "Year-To-Date" node, whose popup size is stored
 * in the user's view configuration under its own key.
 */
package com.calnolio.summa.client.sections.biintegration;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.widgets.combobox.SimpleTreeSelectionField;

import ln.base_data.i18n.UIName;

public class YearToDateTreeSelectionField extends SimpleTreeSelectionField {
   
   /**
    * Static, so every instance of this field shares the same root node.
    */
   private static final TreeDataNode YEAR_TO_DATE_NODE = new TreeDataNode(UIName.DE("Year-To-Date"), null);
   
   public YearToDateTreeSelectionField()
   {
      super( null, YEAR_TO_DATE_NODE, false);

      // Make sure the popup size will be saved and restored on next application
      // start
      setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeYearToDate", getUIScaleContext()));
   }
}
