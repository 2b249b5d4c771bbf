/*
 * A group's child-parent support, which holds a reference to the group that owns it. It kills all
 * of that group's children on request, visiting them by index.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;

import java.util.Set;

public class GroupChildParentSupport extends DefaultChildParentSupport<ConsolidationAreaElement> {
   PersistentGroup group;

   GroupChildParentSupport(PersistentGroup element, ChildParentSupportHolder holder) {
      super(holder);
      this.group = element;
   }

   public void killAllChildren(Set<OptionalStructureChangeHint> hints) {
      // children are killed from the last to the first
      for(int i = this.getChildCount() - 1; i >= 0; --i) {
         // Each child is fetched by its current index on every pass. If a kill takes the child out
         // of this list, walking downward leaves the indices still to visit unchanged.
         this.getChild(i).kill();
      }

   }
}
