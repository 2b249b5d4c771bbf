/*
 * Default methods that make a legal entity partner item a REST resource under the partner resource
 * manager of the current SummaRoot. Domain ID handling and the path segment are handed to that
 * manager. read copies the item's name, place in the hierarchy, icon, description and assigned
 * holders into the message; update writes parent, name, description and holders back; delete goes
 * to delete(). Each handler works on getCastedInstance(), so the implementing object must be
 * castable to LegalEntityPartnerItem. Checked exceptions raised inside the handlers are rethrown
 * unchecked through throwUnchecked.
 */
package com.calnolio.summa.database.model.legalEntityPartner.rql;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.GroupResourceUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.legalEntityPartner.rql._message._LegalEntityPartnerRQLCapable;

import java.util.Collections;
import java.util.Iterator;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Binary;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;
import ln.base_util.IteratorUtil;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

public interface LegalEntityPartnerRQLCapable
  extends PartnerOrPartnerGroup, RQLLegalEntityPartnerWorkspaceNode, Castable<LegalEntityPartnerItem>, DomainIdentifiable
{

  default int createDomainID()
  {
    return SummaRoot.current().getLegalEntityPartnerRestManager().createDomainID(this);
  }

  default void removeDomainID()
  {
    SummaRoot.current().getLegalEntityPartnerRestManager().removeDomainID(this);
  }

  default void registerDomainID()
  {
    SummaRoot.current().getLegalEntityPartnerRestManager().registerDomainID(this);
  }

  @Override
  default Resource getParentResource()
  {
    return SummaRoot.current().getLegalEntityPartnerRestManager();
  }

  @Override
  default URIPathSegment getPathSegment()
  {
    // Uses the domain ID of the cast item, not of this, turned into text by
    // AbstractDynamicRQLResourceManager.encode.
    return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getCastedInstance().getDomainID()));
  }

  @Read
  default void read(final _LegalEntityPartnerRQLCapable.Read read) throws ResourceException
  {
    final LegalEntityPartnerItem item = getCastedInstance();
    read.setName(SkinUtil.getUserDefinedName(item));

    final NameAndAttributes attrs = SkinUtil.createNameAndAttributes(item);
    // The attributes object is cast to NameData for AnyName.valueOf, and the same object is then
    // also set as the full name and attributes.
    read.setAnyName(AnyName.valueOf((NameData) attrs));
    read.setNameAndAttributes(attrs);

    // hierarchy:
    read.setParent((FolderOrPartnerGroup) item.getParent());
    read.setLevel(GroupResourceUtil.getLevelInHierarchy(item));
    read.setIcon(item.getSymbol());

    // content:
    read.setDescription(RQLUtil.getBinary(item.getMediaDocument()));

    // The list's own iterator is wrapped rather than copied, with each holder cast to
    // ConsolidatableElement in the unwrap step.
    read.setAssignedValueHoldersIterator(
      new IteratorUtil.UnwrapIterator<ConsolidatableElement, LegalEntityPartnerHolder>(item.getLegalEntityPartnerHolderList().iterator())
      {
        @Override
        public ConsolidatableElement unwrap(final LegalEntityPartnerHolder item)
        {
          return (ConsolidatableElement) item;
        }
      });

    // Called only after every field has been set on the message.
    read.fillRowData();
  }

  @Update
  default void update(_LegalEntityPartnerRQLCapable.Update update) throws ResourceException
  {
    final LegalEntityPartnerItem item = getCastedInstance();
    // getParent is handed the current parent, as getNameAndAttributes below is handed the current
    // name and attributes; the result is cast to LegalEntityPartnerElement before setParent.
    item.setParent((LegalEntityPartnerElement) update.getParent(
      (FolderOrPartnerGroup) item.getParent()));

    RQLUtil.updateNameAndAttributes(item,
      update.getNameAndAttributes(SkinUtil.createNameAndAttributes(item)));

    final Binary description = update.getDescription(null);
    try
    {
      // A null description leaves the item's media document unchanged.
      if (description != null)
      {
        item.setMediaDocument(RQLUtil.toMediaDocument(description));
      }
    }
    catch (final ResourceException ex)
    {
      throwUnchecked(ex);
    }

    final Iterator<ConsolidatableElement> itAssignedValueHolders =
      (Iterator<ConsolidatableElement>) (Iterator<?>) update.getAssignedValueHoldersIteratorOrNull();
    try
    {
      // Three cases: a null iterator leaves the holder list untouched, an empty one clears it, and
      // any other iterator replaces the list with its elements.
      if (itAssignedValueHolders != null)
      {
        if (itAssignedValueHolders.hasNext())
        {
          // The stream is fully collected before the setter runs, so one wrong element aborts the
          // change and the old list stays; for example, with [A, B, X] where X is not a
          // LegalEntityPartnerHolder, the throw comes at X and nothing is assigned.
          item.setAssignedLegalEntityPartnerHolderList(IteratorUtil.buildStream(itAssignedValueHolders)
                                                         .map(holderO -> {
                                                           try
                                                           {
                                                             if (!(holderO instanceof LegalEntityPartnerHolder))
                                                             {
                                                               // The lambda cannot declare this checked exception,
                                                               // so it is caught at once and rethrown unchecked.
                                                               throw new IllegalUserActionException(
                                                                 (Data) UIText.DE(
                                                                   "Bitte wählen Sie einen Buchungskreis, eine Kostenstelle, eine Kostenstellengruppe, einen Buchungskreis für Konsolidierungsbuchungen oder ein Konsolidierungsdimensionselement!"));
                                                             }
                                                           }
                                                           catch (final IllegalUserActionException ex)
                                                           {
                                                             throwUnchecked(ex);
                                                           }
                                                           return (LegalEntityPartnerHolder) holderO;
                                                         })
                                                         .collect(Collectors.toList()));
        }
        else
        {
          item.setAssignedLegalEntityPartnerHolderList(Collections.emptyList());
        }
      }
    }
    catch (final ResourceException ex)
    {
      throwUnchecked(ex);
    }
  }

  @Delete
  default void deleteResource()
  {
    delete();
  }

  /**
   * Rethrows the given throwable without requiring it to be declared.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> void throwUnchecked(final Throwable thrown) throws T
  {
    // This works because the cast to T is erased at runtime, so the compiler treats the checked
    // throwable as undeclared.
    throw (T) thrown;
  }
}
