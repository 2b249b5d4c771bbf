/*
 * REST resource manager for legal entity partners. It checks the partner license, lists every
 * partner from the facade of the current SummaRoot, creates a partner from a name, attributes and
 * parent, and resolves a child path segment to a partner through readResource. Structure access
 * follows the partner permissions from LegalEntityStructurePermissionDependant.
 */
package com.calnolio.summa.database.model.legalEntityPartner.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.legalEntityPartner.rql._message._LegalEntityPartnerRQLManager;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public class LegalEntityPartnerRQLManager
  extends AbstractDynamicRQLResourceManager<LegalEntityPartnerRQLCapable>
  implements LicenseModuleCheckerCapable, LegalEntityStructurePermissionDependant, DefaultObjectGraphMember
{
  public static String ID = "LegalEntityPartnerRQLManager";
  private static int counter = 0;

  /**
   * Default constructor
   */
  public LegalEntityPartnerRQLManager()
  {
    super("F");
  }

  @Override
  public void checkLicenseModule()
  {
    try
    {
      // When the partner dimension is disabled, this throws an IllegalUserActionException,
      // rethrown unchecked so the override needs no throws clause.
      if (!SummaRoot.current().getLegalEntityPartnerFacade().isPartnerDimensionEnabled())
      {

        throw new IllegalUserActionException((Data) UIText.DE("Ihnen fehlt die notwendige Lizenz, um Partner verwenden zu können!"));
      }
    }
    catch (final IllegalUserActionException ex)
    {
      throwUnchecked(ex);
    }
  }

  @Read
  public void read(final _LegalEntityPartnerRQLManager.Read read)
  {
    SummaRoot.current()
      .getLegalEntityPartnerFacade()
      .getAllLegalEntityPartner()
      .forEachRemaining(i -> {
        // One message object is reused: each partner is set and then written, one row per partner;
        // with no partners nothing is written.
        read.setLegalEntityPartnerRQLCapable(i);
        read.write();
      });
  }

  @Create
  public LegalEntityPartnerItem create(final _LegalEntityPartnerRQLManager.Create create) throws ResourceException
  {
    final FolderOrPartnerGroup parent = create.getParent();
    final NameAndAttributes nameAndAttributes = create.getNameAndAttributes();
    try
    {
      // A null value and a NIL value both count as a missing name, and the create is rejected
      // before anything is built.
      if (nameAndAttributes == null || nameAndAttributes.isNIL())
      {
        throw new IllegalUserActionException((Data) UIText.DE("Bitte geben Sie den Namen des Partners an!"));
      }
    }
    catch (final ResourceException ex)
    {
      throwUnchecked(ex);
    }

    // The facade builds the item from the name part alone (the attributes cast to NameData), with
    // true and the given parent; updateNameAndAttributes then applies the full attributes to the
    // new item.
    final LegalEntityPartnerItem item = SummaRoot.current().getLegalEntityPartnerFacade().createLegalEntityPartnerItem(
      (NameData) nameAndAttributes, true, parent);
    RQLUtil.updateNameAndAttributes(item, nameAndAttributes);

    return item;
  }

  @Override
  @Child
  public LegalEntityPartnerRQLCapable getChild(final URIPathSegment pathSegment) throws OperationException
  {
    // The cast requires readResource to return a LegalEntityPartnerRQLCapable for this segment.
    return (LegalEntityPartnerRQLCapable)readResource(pathSegment, this);
  }

  public String getIdentificationName()
  {
    return "LegalEntityPartnerRQLManager";
  }

  /**
   * Constructor from log constructor element
   *
   * @param element Param for instance referencing
   */
  public LegalEntityPartnerRQLManager(final LogConstructorElement element)
  {
    super(element);
  }

  /**
   * Constructor from instance constructor element
   *
   * @param element Param for instance referencing
   */
  public LegalEntityPartnerRQLManager(final InstanceConstructorElement element)
  {
    super(element);
  }

  /**
   * Rethrows the given throwable without requiring it to be declared.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> void throwUnchecked(final Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
