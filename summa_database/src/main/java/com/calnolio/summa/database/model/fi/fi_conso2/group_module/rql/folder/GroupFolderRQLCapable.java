/*
 * Gives group folders their REST behaviour as interface default methods. Domain ID handling and
 * the parent resource are delegated to the group folder manager held by the current SummaRoot, and
 * the path segment is built from the domain ID. Read copies the folder's names, parent, level,
 * icon, row format, description and children into the response before writing it. Update changes
 * the parent first, then the name, icon and description. Every method works on the instance
 * returned by getCastedInstance.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.folder;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.GroupResourceUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.folder._message._GroupFolderRQLCapable;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

public interface GroupFolderRQLCapable extends ConsolidationAreaFolderRQLCapable, Castable<GroupFolderRQLCapable>, DomainIdentifiable, ConsolidationAreaElement {
  
  @Override
  default int createDomainID() {
      // Each domain ID method forwards to the manager from SummaRoot.current(), so these work only
      // while a current root is available.
      return SummaRoot.current().getGroupFolderRestManager().createDomainID((GroupFolderRQLCapable) getCastedInstance());
    }

  @Override
  default void removeDomainID() {
    SummaRoot.current().getGroupFolderRestManager().removeDomainID((GroupFolderRQLCapable) getCastedInstance());
  }

  @Override
  default void registerDomainID() {
    SummaRoot.current().getGroupFolderRestManager().registerDomainID((GroupFolderRQLCapable) getCastedInstance());
  }

  @Override
  default URIPathSegment getPathSegment() {
    // The segment is the encoded domain ID, which the manager's getChild later resolves back to
    // this folder.
    return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getDomainID()));
  }

  @Override
  default Resource getParentResource() {
    return SummaRoot.current().getGroupFolderRestManager();
  }
  
  @Read
  default void read(_GroupFolderRQLCapable.Read response) throws ResourceException {
    ConsolidationAreaElement self = (ConsolidationAreaElement) getCastedInstance();
    // A folder without a parent gets its name from the UI name and has no nameAndAttributes set;
    // any other folder uses its user-defined name and sends nameAndAttributes as well.
    if(self.getChildParentSupport().getParent() == null) {
      response.setName(SkinUtil.getUIName(self));
      response.setAnyName(AnyName.valueOf((NameData) SkinUtil.createUIName(self)));
    } else {
      response.setName(SkinUtil.getUserDefinedName(self));
      final NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(self);
      response.setAnyName(AnyName.valueOf((NameData) nameAndAttributes));
      response.setNameAndAttributes(nameAndAttributes);
    }
    // A null parent is passed on as is for a top-level folder.
    response.setParent((RQLHierarchyElement)self.getChildParentSupport().getParent());
    response.setLevel(GroupResourceUtil.getLevelInHierarchy(self));
    response.setIcon(self.getSymbol());
    response.setRowFormat(RQLUtil.getRowFormat(self.getRowFormatID()));
    response.setDescription(self.getDescriptionSupport().toBinary());
    response.setChildrenIterator(self.getChildParentSupport().getChildIterator());
    // fillRowData comes last so every field set above, including the children iterator, is in
    // place before the rows are written.
    response.fillRowData();
  }

  @Update
  default void update(_GroupFolderRQLCapable.Update request) throws ResourceException {
    ConsolidationAreaElement self = (ConsolidationAreaElement) getCastedInstance();
    
    // The current parent is given as the fallback value, so a request without a parent resolves to
    // the existing one.
    ConsolidationAreaElement parentDO = (ConsolidationAreaElement)request.getParent((RQLHierarchyElement)self.getChildParentSupport().getParent());
    // The parent is applied before the name check below, so the parent as just set decides which
    // branch runs.
    RQLParameterUpdateHelper.updateParent(parentDO, () -> self.getChildParentSupport().setParent(parentDO), self.getNameAsString());
    
    // A folder that ends up without a parent cannot be renamed, and
    // RQLUtil.throwFolderRenameException is called instead of updating the name.
    if(self.getChildParentSupport().getParent() == null) {
      RQLUtil.throwFolderRenameException();
    } else {
      RQLUtil.updateNameAndAttributes(self, request.getNameAndAttributes(SkinUtil.createNameAndAttributes(self)));
    }

    // A missing icon reads as null and is handed to updateSymbol together with the setter that
    // would apply it.
    final Symbol icon = request.getIcon(null);
    RQLParameterUpdateHelper.updateSymbol(icon, () -> self.setSymbol(icon));
  
    final Binary description = request.getDescription(null);
    // The description is replaced only when the request carries one; otherwise the stored document
    // stays unchanged.
    if(description != null) {
      self.getDescriptionSupport().setMediaDocument(RQLUtil.toMediaDocument(description));
    } 
  }

  @Delete
  default void deleteResource() {
    // The REST delete delegates to the element's own delete.
    this.delete();
  }
}
