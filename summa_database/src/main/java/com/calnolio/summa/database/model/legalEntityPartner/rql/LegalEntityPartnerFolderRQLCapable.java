/*
 * Exposes a partner folder as a REST resource. The default methods cast the implementing object to
 * LegalEntityPartnerFolder and pass it to the folder manager of the current SummaRoot, which also
 * serves as the parent resource. The URI path segment is the encoded domain ID. Read fills the
 * response message with names, hierarchy level, display data and children. Update changes the
 * parent, the name (refused for a folder without parent) and the description.
 */
package com.calnolio.summa.database.model.legalEntityPartner.rql;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.GroupResourceUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerFolder;
import com.calnolio.summa.database.model.legalEntityPartner.rql._message._LegalEntityPartnerFolderRQLCapable;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Binary;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

public interface LegalEntityPartnerFolderRQLCapable extends RQLLegalEntityPartnerWorkspaceNode, FolderOrPartnerGroup,
    Castable<LegalEntityPartnerFolder>, DomainIdentifiable {

  /**
   * Unlike the group interface, which passes this, each ID call hands the cast folder to the
   * manager.
   */
  public default int createDomainID() {
    return SummaRoot.current().getLegalEntityPartnerFolderManager()
        .createDomainID(getCastedInstance());
  }

  @Override
  public default void removeDomainID() {
    SummaRoot.current().getLegalEntityPartnerFolderManager().removeDomainID(getCastedInstance());
  }

  @Override
  public default void registerDomainID() {
    SummaRoot.current().getLegalEntityPartnerFolderManager().registerDomainID(getCastedInstance());
  }

  @Override
  public default Resource getParentResource() {
    return SummaRoot.current().getLegalEntityPartnerFolderManager();
  }

  @Override
  public default URIPathSegment getPathSegment() {
    return URIPathSegment
        .valueOf(AbstractDynamicRQLResourceManager.encode(getCastedInstance().getDomainID()));
  }

  @Read
  public default void read(_LegalEntityPartnerFolderRQLCapable.Read content) throws ResourceException {
    LegalEntityPartnerFolder instance = getCastedInstance();
    // A folder without parent shows the skin's UI name and sends no NameAndAttributes, which
    // matches update refusing to rename such a folder.
    if (instance.getParent() == null) {
      content.setName(SkinUtil.getUIName(instance));
      content.setAnyName(AnyName.valueOf(SkinUtil.createUIName(instance)));
    } else {
      content.setName(SkinUtil.getUserDefinedName(instance));
      NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(instance);
      content.setAnyName(AnyName.valueOf(nameAndAttributes));
      content.setNameAndAttributes(nameAndAttributes);
    }
    // A null parent passes the cast unchanged; a parent that is not a FolderOrPartnerGroup raises
    // ClassCastException.
    content.setParent((FolderOrPartnerGroup) instance.getParent());
    content.setLevel(GroupResourceUtil.getLevelInHierarchy(instance));
    content.setIcon(instance.getSymbol());
    content.setRowFormat(RQLUtil.getRowFormat(instance.getRowFormatID()));
    content.setDescription(RQLUtil.getBinary(instance.getMediaDocument()));
    // Children are passed unfiltered, unlike the group read, which keeps only partners and groups.
    content.setChildrenIterator(instance.getChildren().iterator());
    content.fillRowData();
  }

  @Update
  public default void update(_LegalEntityPartnerFolderRQLCapable.Update content) throws ResourceException {
    LegalEntityPartnerFolder instance = getCastedInstance();
    // The current parent is the fallback value for getParent. It is set before the name check, so
    // the parent test below sees the new parent: moving a parentless folder under another lets it
    // be renamed in the same request.
    instance.setParent(content.getParent((FolderOrPartnerGroup) instance.getParent()));
    NameAndAttributes oldNameAndAttributes = SkinUtil.createNameAndAttributes(instance);
    NameAndAttributes nameAndAttributes =
        content.getNameAndAttributes(oldNameAndAttributes);
    // Only a real change reaches the rename check, so resending the unchanged name of a parentless
    // folder does not fail.
    if (!nameAndAttributes.equals(oldNameAndAttributes)) {
      if (instance.getParent() == null) {
        RQLUtil.throwFolderRenameException();
      } else {
        RQLUtil.updateNameAndAttributes(instance, nameAndAttributes);
      }
    }
    // With null as fallback, a request without a description leaves the stored media document as
    // it is.
    Binary description = content.getDescription(null);
    if (description != null) {
      instance.setMediaDocument(RQLUtil.toMediaDocument(description));
    }
  }

  @Delete
  public default void deleteResource() {
    delete();
  }
}
