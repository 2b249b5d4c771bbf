/*
 * Single shared resource placed under the current SummaRoot that reads the whole partner tree as
 * workspace nodes. Its license check rejects users for whom the partner dimension is disabled, and
 * its permissions come from LegalEntityStructurePermissionDependant.
 */
package com.calnolio.summa.database.model.legalEntityPartner.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.legalEntityPartner.rql._message._LegalEntityWorkspaceRQLManager;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.IteratorUtil;

import calnolio.api.rest.AbstractResource;
import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

public class LegalEntityWorkspaceRQLManager
  extends AbstractResource
  implements LicenseModuleCheckerCapable, LegalEntityStructurePermissionDependant
{

  /**
   * Created eagerly when the class loads; with the constructor private, getInstance is the only
   * way to reach it.
   */
  private static final LegalEntityWorkspaceRQLManager instance = new LegalEntityWorkspaceRQLManager();

  /**
   * Default constructor
   */
  private LegalEntityWorkspaceRQLManager()
  {
    super("OU");
  }

  @Override
  public void checkLicenseModule()
  {
    try
    {
      if (!SummaRoot.current().getLegalEntityPartnerFacade().isPartnerDimensionEnabled())
      {

        throw new IllegalUserActionException((Data) UIText.DE("Ihnen fehlt die notwendige Lizenz, um Partner anzuzeigen!"));
      }
    }
    catch (final IllegalUserActionException ex)
    {
      throwUnchecked(ex);
    }
  }

  public static LegalEntityWorkspaceRQLManager getInstance()
  {
    return instance;
  }

  @Override
  public Resource getParentResource()
  {
    // Looks up the SummaRoot current at call time, not one fixed when the singleton was created.
    return SummaRoot.current();
  }

  @Read
  public void read(final _LegalEntityWorkspaceRQLManager.Read read)
    throws ResourceException
  {
    // The facade itself is passed as the root to IteratorUtil.getTreeIterator, and fillRowData
    // runs only after the iterator is set.
    read.setPartnerWorkspaceNodesIterator(IteratorUtil.getTreeIterator(SummaRoot.current().getLegalEntityPartnerFacade()));

    read.fillRowData();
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
