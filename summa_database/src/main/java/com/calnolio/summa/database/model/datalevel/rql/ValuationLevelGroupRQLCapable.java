/*
 * Gives a valuation level group its REST behaviour through default methods that work on the group
 * returned by getCastedInstance. Domain ID creation, removal and registration all go to the
 * current SummaRoot's valuation level group manager, and so does the parent resource. The path
 * segment is the encoded domain ID. The read handler copies the group's names, parent, level,
 * icon, description and assigned levels into the response. The update handler changes only the
 * fields the request supplies.
 */
package com.calnolio.summa.database.model.datalevel.rql;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.rest.DefaultIdentifableBasedResource;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroupFolder;
import com.calnolio.summa.database.model.datalevel.rql._message._ValuationLevelGroupRQLCapable;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Iterator;
import java.util.stream.Collectors;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;
import ln.base_util.IteratorUtil;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.api.rest.exceptions.UpdateException;

public interface ValuationLevelGroupRQLCapable
    extends Castable<ValuationLevelGroup>, DomainIdentifiable, DefaultIdentifableBasedResource,
    ValuationLevelStructureResource
{
  default public int createDomainID()
  {
    return SummaRoot.current().getValuationLevelGroupManager().createDomainID(this.getCastedInstance());
  }

  default public void removeDomainID()
  {
    SummaRoot.current().getValuationLevelGroupManager().removeDomainID(this.getCastedInstance());
  }

  default public void registerDomainID()
  {
    SummaRoot.current().getValuationLevelGroupManager().registerDomainID(this.getCastedInstance());
  }

  default public Resource getParentResource()
  {
    return SummaRoot.current().getValuationLevelGroupManager();
  }

  default public URIPathSegment getPathSegment()
  {
    // Encoding goes through AbstractDynamicRQLResourceManager, which is the superclass of the
    // group manager that getParentResource returns.
    return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getCastedInstance().getDomainID()));
  }

  @Read
  default public void read(_ValuationLevelGroupRQLCapable.Read read) throws ResourceException
  {
    final ValuationLevelGroup thisVLGroup = getCastedInstance();
    read.setName(SkinUtil.getUserDefinedName(thisVLGroup));
    // One NameAndAttributes value feeds both the AnyName and the NameAndAttributes fields, so the
    // two always describe the same naming.
    NameAndAttributes namedRow = SkinUtil.createNameAndAttributes(thisVLGroup);
    read.setAnyName(AnyName.valueOf(namedRow));
    read.setNameAndAttributes(namedRow);
    read.setParent(thisVLGroup.getParent());
    read.setLevel(ValuationLevelRestUtil.calculateLevel(thisVLGroup));
    read.setIcon(RQLUtil.getSymbol(thisVLGroup));
    read.setDescription(RQLUtil.getBinary(thisVLGroup.getMediaDocument()));
    read.setAdjustmentLevelsIterator(thisVLGroup.getAssignedValuationLevels().iterator());
    read.setContainsConsolidationAdjustmentLevels(thisVLGroup.containsConsolidationValuationLevelDeltas());
    read.fillRowData();
  }

  @Update
  default public void update(_ValuationLevelGroupRQLCapable.Update update) throws ResourceException
  {
    final ValuationLevelGroup valuationLevelGroup = getCastedInstance();
    // A null default means the request gave no icon. Any icon in the request rejects the whole
    // update before anything on the group has changed.
    final Symbol icon = update.getIcon(null);

    if (icon != null)
    {
      throw new UpdateException(
          UIText.DE("Das Symbol der Bewertungsebenen und Bewertungsebenengruppen kann nicht bearbeitet werden!"));
    }

    // When the request names no parent, the current parent is used, so the group-folder check
    // below runs on every update, including updates that do not move the group.
    final ValuationLevelFolderRQLCapable parent = (ValuationLevelFolderRQLCapable) update.getParent(valuationLevelGroup.getParent());
    ValuationLevelRestUtil.validateValuationLevelNodeParentForGroup(parent);
    // This cast holds because the check above throws for any parent that is not a
    // ValuationLevelGroupFolder.
    valuationLevelGroup.setParent((ValuationLevelGroupFolder) parent);

    // Names and attributes default to the group's current ones, so an update without them writes
    // back the existing values.
    RQLUtil.updateNameAndAttributes(valuationLevelGroup,
                                    update.getNameAndAttributes(SkinUtil.createNameAndAttributes(valuationLevelGroup)));

    // The description is replaced only when one is supplied; a null value cannot clear it here.
    final Binary desc = update.getDescription(null);

    if (desc != null)
    {
      valuationLevelGroup.setDescriptionMediaDocument(RQLUtil.toMediaDocument(desc));
    }

    // A null iterator leaves the assigned levels untouched. Otherwise the whole list is replaced
    // by the supplied levels in iteration order, so an empty iterator passes an empty list. Each
    // element is cast to ValuationLevelDelta, and that cast runs after the parent, names and
    // description have already been set.
    final Iterator<ValuationLevelDelta> levelDeltasIterator = (Iterator<ValuationLevelDelta>) (Iterator<?>) update.getAdjustmentLevelsIteratorOrNull();

    if (levelDeltasIterator != null)
    {
      valuationLevelGroup.setAssignedValuationLevels(IteratorUtil.buildStream(levelDeltasIterator)
                                                                 .map(child -> (ValuationLevelDelta) child)
                                                                 .collect(Collectors.toList()));
    }
  }

  @Delete
  default public void deleteResource()
  {
    delete();
  }

  @Override
  default public boolean hasValueReadAccess()
  {
    // Read and write access check the same per-group permission, built from the object ID. Only
    // the boolean argument differs: false here and true for write.
    return SecurityManager.current()
                          .hasPermission(SummaPermissions.createValuationLevelGroupAccessPermission(getObjectID(),
                                                                                                    false));
  }

  @Override
  default public boolean hasValueWriteAccess()
  {
    return SecurityManager.current()
                          .hasPermission(SummaPermissions.createValuationLevelGroupAccessPermission(getObjectID(),
                                                                                                    true));
  }

}
