/*
 * Exposes a partner group as a REST resource, parallel to the folder interface. It delegates ID
 * bookkeeping and the parent resource to the group RQL manager and passes this rather than the
 * cast instance. Read always reports the user-defined name and name attributes, with no branch for
 * a missing parent, and lists only partner and group children. Update may change parent, name,
 * description, icon and row format, and leaves each one as it is when the request gives no value.
 */
package com.calnolio.summa.database.model.legalEntityPartner.rql;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.GroupResourceUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerGroup;
import com.calnolio.summa.database.model.legalEntityPartner.rql._message._LegalEntityPartnerGroupRQLCapable;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Binary;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;
import ln.base_util.IteratorUtil;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

public interface LegalEntityPartnerGroupRQLCapable extends PartnerOrPartnerGroup, FolderOrPartnerGroup,
    Castable<LegalEntityPartnerGroup>, DomainIdentifiable {

  /**
   * The manager is parameterized with LegalEntityPartnerGroupRQLCapable, so this is passed
   * directly, without getCastedInstance.
   */
  public default int createDomainID() {
    return SummaRoot.current().getLegalEntityPartnerGroupRQLManager().createDomainID(this);
  }

  @Override
  public default void removeDomainID() {
    SummaRoot.current().getLegalEntityPartnerGroupRQLManager().removeDomainID(this);
  }

  @Override
  public default void registerDomainID() {
    SummaRoot.current().getLegalEntityPartnerGroupRQLManager().registerDomainID(this);
  }

  @Override
  public default Resource getParentResource() {
    return SummaRoot.current().getLegalEntityPartnerGroupRQLManager();
  }

  @Override
  public default URIPathSegment getPathSegment() {
    return URIPathSegment.valueOf(
        AbstractDynamicRQLResourceManager.encode(getCastedInstance().getDomainID()));
  }

  @Read
  public default void read(_LegalEntityPartnerGroupRQLCapable.Read content) throws ResourceException {
    LegalEntityPartnerGroup instance = getCastedInstance();
    content.setName(SkinUtil.getUserDefinedName(instance));
    NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(instance);
    content.setAnyName(AnyName.valueOf(nameAndAttributes));
    content.setNameAndAttributes(nameAndAttributes);
    content.setParent((FolderOrPartnerGroup) instance.getParent());
    content.setLevel(GroupResourceUtil.getLevelInHierarchy(instance));
    content.setIcon(instance.getSymbol());
    content.setRowFormat(RQLUtil.getRowFormat(instance.getRowFormatID()));
    content.setDescription(RQLUtil.getBinary(instance.getMediaDocument()));
    // The mapper returns the cast child for partners and groups and null for any other child type.
    content.setChildrenIterator(IteratorUtil.getTypeFilterIterator(instance.getChildren().iterator(),
            c -> c instanceof PartnerOrPartnerGroup ? (PartnerOrPartnerGroup) c : null));
    content.fillRowData();
  }

  @Update
  public default void update(_LegalEntityPartnerGroupRQLCapable.Update content) throws ResourceException {
    LegalEntityPartnerGroup instance = getCastedInstance();
    instance.setParent(content.getParent((FolderOrPartnerGroup) instance.getParent()));
    // Unlike a folder, a group is renamed without a change check or a parent test; the current
    // names serve as the fallback value.
    RQLUtil.updateNameAndAttributes(instance,
        content.getNameAndAttributes(SkinUtil.createNameAndAttributes(instance)));
    Binary description = content.getDescription(null);
    if (description != null) {
      instance.setMediaDocument(RQLUtil.toMediaDocument(description));
    }
    Symbol icon = content.getIcon(null);
    // A NIL icon is ignored just like a missing one, so update cannot clear an icon.
    if (icon != null && !icon.isNIL()) {
      RQLParameterUpdateHelper.updateSymbol(icon, () -> {
        // The lambda can capture icon because the local is effectively final.
        instance.setSymbol(icon);
      });
    }
    RowFormat rowFormat = content.getRowFormat(null);
    if (rowFormat != null) {
      // Comparing IDs first avoids writing back an unchanged row format ID.
      if (rowFormat.getRowFormatID() != instance.getRowFormatID()) {
        instance.setRowFormatID(rowFormat.getRowFormatID());
      }
    }
  }

  @Delete
  public default void deleteResource() {
    delete();
  }
}
