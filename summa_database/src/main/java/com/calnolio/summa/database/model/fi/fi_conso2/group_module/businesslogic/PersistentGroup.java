/*
 * Models a group in the consolidation area. Its child-parent support is a GroupChildParentSupport,
 * and its two fixed folders are read by position: child 0 and child 1. Before deletion, it scans
 * the consolidated-statement workspace trees for trees whose group dimension is this group. Each
 * matching tree whose journal has assistants contributes its time level to a rejection message
 * with hyperlinks, and that message replaces the inherited checks. Copying a group always throws.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.Utils;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.Group;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionFolder;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public final class PersistentGroup extends AbstractConsolidatableElement<ConsolidationAreaElement> implements Group {
   /**
    * The domain ID is handled only after the superclass has set up the name and the Fortschreibung
    * flag.
    */
   public PersistentGroup(NameData name, boolean isFortschreibungAllowed) {
      super(name, isFortschreibungAllowed);
      this.handleDomainID();
   }

   /**
    * Builds the group from its stored XML element, then handles the domain ID the same way as the
    * name-based constructor.
    */
   public PersistentGroup(LNElement root) {
      super(root);
      this.handleDomainID();
   }

   /**
    * The while/do loop walks every tree from the iterator and collects usages from matching trees
    * until the iterator is exhausted. Example: three trees point at this group, and only one of
    * them has an assistant. The result is one bullet, and the superclass reasons are never added.
    */
   protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
      List usages = new ArrayList();
      Iterator treeIterator = Utils.getConsolidatedStatementWorkspaceInnerMultidimensionalTreeIterator();

      while(true) {
         InnerMultidimensionalTree tree;
         do {
            if (!treeIterator.hasNext()) {
               // When at least one time level blocks deletion, the method returns after adding the
               // paragraph and the list. The inherited checks are skipped in that case.
               if (!usages.isEmpty()) {
                  ListBlock list = new ListBlock(false);
                  Iterator usageIterator = usages.iterator();

                  while(usageIterator.hasNext()) {
                     TimeLevel timeLevel = (TimeLevel)usageIterator.next();
                     // Each bullet links to the time level through an internal URL built from its
                     // object ID. The bullet shows the time level's name data as the link text.
                     HyperlinkContent link = new HyperlinkContent(timeLevel.getNameData(), InternalURL.create(timeLevel.getObjectID()).toString());
                     list.addBullet(new ListBulletBlock(new ParagraphBlock(link)));
                  }

                  // In the message, %1 takes this element's model-locale name, and %2 takes the
                  // name of the consolidated-statements workspace.
                  TextContent content = new TextContent(UIText.textDE("Das Element '%1' kann nicht gelöscht werden, da im Arbeitsbereich '%2' für das Journal der folgenden Datenebenen Assistenten angelegt sind:").param("%1", this.getModelLocaleName()).param("%2", (Data)UIText.DE("Konzernabschlüsse")).build());
                  reasons.add(new ParagraphBlock(content));
                  reasons.add(list);
                  return;
               }

               super.fillWithKillRejectingReasons(reasons);
               return;
            }

            // Trees whose GROUP dimension element is not this group are skipped by the do-while
            // condition, so only this group's trees reach the assistant check.
            tree = (InnerMultidimensionalTree)var3Next(treeIterator);
         } while(!Util.equals(this, tree.getDimensionElement(TreeDimension.GROUP)));

         // only time levels whose journal of this group has assistants block the deletion
         if (Utils.getAssistantIterator(tree).hasNext()) {
            usages.add((TimeLevel)tree.getDimensionElement(TreeDimension.TIME_LEVEL));
         }
      }
   }

   /**
    * Only advances the given iterator and returns the element, which the caller casts to a tree.
    */
   private static Object var3Next(Iterator iterator) {
      return iterator.next();
   }

   public final short getChangeEventCategoryID() {
      return 82;
   }

   @NotNull
   public ConsolidationAreaElement createCopy(@NotNull ConsolidationAreaElement target, Set<OptionalStructureChangeHint> optionalChangeHints) {
      // A group cannot be copied into any target. The call throws whatever the arguments are.
      throw new UnsupportedOperationException("Not supported for " + this.getClass().getName());
   }

   public ConsolidationAreaElementMetaData getMetaData() {
      return ConsolidationAreaElementMetaData.GROUP;
   }

   public int getDefaultRowFormatID() {
      return Resources.FORMAT_CONTENT_BLUE_LINE;
   }

   @NotNull
   public PersistentConsolidationDimensionFolder getFixConsolidationDimensionFolder() {
      // Relies on the dimension folder being child 0. Any other child type there makes the cast
      // throw ClassCastException.
      return (PersistentConsolidationDimensionFolder)this.getChildParentSupport().getChild(0);
   }

   @NotNull
   public PersistentConsolidationAreaFolder getFixConsolidationAreaFolder() {
      // Relies on the area folder being child 1, right after the dimension folder.
      return (PersistentConsolidationAreaFolder)this.getChildParentSupport().getChild(1);
   }

   @NotNull
   public DefaultChildParentSupport<ConsolidationAreaElement> createChildParentSupport(@NotNull ChildParentSupportHolder<ConsolidationAreaElement> holder) {
      // Uses the group-specific support, so that killing all children goes from the last index to
      // the first.
      return new GroupChildParentSupport(this, holder);
   }

   /**
    * Returns the same shared consolidation-area delegate that PersistentGroupFolder uses.
    */
   protected ConsolidationAreaElementWorkspaceDelegate getAreaWorkspaceDelegate() {
      return ConsolidationAreaElementWorkspaceDelegate.CONSOLIDATION_AREA_ELEMENT_WORKSPACE_DELEGATE;
   }
}
