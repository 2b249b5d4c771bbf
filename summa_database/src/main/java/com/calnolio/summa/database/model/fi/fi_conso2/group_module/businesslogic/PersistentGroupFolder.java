/*
 * Models a folder in the consolidation area. The root folder is the one whose object ID is 4601.
 * When loaded from XML, the root gets domain ID 1, and while it has no parent and is not being
 * killed it shows the consolidation-area workspace name. A folder without a parent cannot be
 * deleted. The panel data tells the editor whether general properties and attributes may be
 * changed, depending on whether the folder is the root and what its parent is.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.folder.GroupFolder;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public final class PersistentGroupFolder extends AbstractConsolidatableElement<ConsolidationAreaElement> implements GroupFolder {
   public PersistentGroupFolder(NameData name, boolean isFortschreibungAllowed) {
      super(name, isFortschreibungAllowed);
      this.handleDomainID();
   }

   /**
    * The root's domain ID is assigned before handleDomainID runs, so that call already sees the
    * value 1 for the root.
    */
   public PersistentGroupFolder(LNElement root) {
      super(root);
      this.assignRootDomainID();
      this.handleDomainID();
   }

   /**
    * This constructor passes a creation timestamp and a day offset to the superclass, and it does
    * not assign the root domain ID.
    */
   public PersistentGroupFolder(long creationTimestamp, int daysAgo, NameData name) {
      super(creationTimestamp, daysAgo, name);
      this.handleDomainID();
   }

   public boolean isAttributableUpdatable() {
      // Every folder except the root can have its attributes updated.
      return !this.isRoot();
   }

   @NotNull
   public DefaultChildParentSupport<ConsolidationAreaElement> createChildParentSupport(@NotNull ChildParentSupportHolder<ConsolidationAreaElement> holder) {
      return new DefaultChildParentSupport(holder);
   }

   @NotNull
   public Map<String, Object> getPanelData() {
      // The inherited panel data is extended with a report of the folder's children and two
      // editing flags.
      Map panelData = super.getPanelData();
      panelData.put("folderChildrenReport", this.getChildParentSupport().createFolderElementReport());
      // General properties are editable only for folders that have a parent which is not a group.
      // A parentless folder and a folder placed directly under a group both get false, while a
      // folder nested in another folder gets true.
      boolean isGeneralPropertiesEditable = this.getChildParentSupport().getParent() != null && !(this.getChildParentSupport().getParent() instanceof PersistentGroup);
      panelData.put("isFolderGeneralPropertiesEditable", isGeneralPropertiesEditable);
      panelData.put("isFolderWithDisableAttributes", !this.isAttributableUpdatable());
      return panelData;
   }

   @NotNull
   public ConsolidationAreaElement createCopy(@NotNull ConsolidationAreaElement target, Set<OptionalStructureChangeHint> optionalChangeHints) {
      throw new UnsupportedOperationException("Not supported for " + this.getClass().getName());
   }

   public String getNameAsString() {
      // A parentless folder reports the workspace's global name, except while it is being killed,
      // when its own stored name is returned.
      return this.getChildParentSupport().getParent() == null && !this.isKillingInProgress() ? ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE.getWorkspaceName().getGlobalName().stringValue() : super.getNameAsString();
   }

   @NotNull
   public NameData getNameData() {
      // Uses the same rule as getNameAsString, but returns the workspace name data instead of a
      // string.
      return (NameData)(this.getChildParentSupport().getParent() == null && !this.isKillingInProgress() ? ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE.getWorkspaceName() : super.getNameData());
   }

   public short getChangeEventCategoryID() {
      return 91;
   }

   public ConsolidationAreaElementMetaData getMetaData() {
      return ConsolidationAreaElementMetaData.GROUP_FOLDER;
   }

   // the root group folder has a fixed object ID
   public boolean isRoot() {
      return 4601L == this.getObjectID();
   }

   protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
      // The check is on having no parent, not on isRoot. Any parentless folder is therefore
      // refused deletion with the root-element message, and the inherited checks are skipped.
      if (this.getChildParentSupport().getParent() == null) {
         UIText cannotKillRootElement = (UIText)UIText.textDE("Das Element '%1' kann nicht gelöscht werden, weil es ein Wurzelelement darstellt!").param("%1", this.getModelLocaleName()).build();
         reasons.add(new ParagraphBlock(new TextContent((Data)cannotKillRootElement)));
      } else {
         super.fillWithKillRejectingReasons(reasons);
      }

   }

   protected ConsolidationAreaElementWorkspaceDelegate getAreaWorkspaceDelegate() {
      return ConsolidationAreaElementWorkspaceDelegate.CONSOLIDATION_AREA_ELEMENT_WORKSPACE_DELEGATE;
   }

   private void assignRootDomainID() {
      if (this.isRoot()) {
         // Only the root folder receives domain ID 1, and other folders keep the domain ID they
         // were loaded with.
         this.setDomainID(1);
      }

   }
}
