/*
 * Resource manager for partner folders. Create validates the name and parent, then builds the
 * folder through the partner facade. Child lookup resolves a path segment to a workspace node, and
 * checkLicenseModule throws while the partner dimension is disabled. Errors are
 * IllegalUserActionException with German UI text; SneakyThrows lets them pass methods that do not
 * declare them.
 */
package com.calnolio.summa.database.model.legalEntityPartner.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerFolder;
import com.calnolio.summa.database.model.legalEntityPartner.rql._message._LegalEntityPartnerFolderRQLManager;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import lombok.SneakyThrows;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public class LegalEntityPartnerFolderRQLManager
    extends AbstractDynamicRQLResourceManager<LegalEntityPartnerFolder>
    implements LicenseModuleCheckerCapable, LegalEntityStructurePermissionDependant, DefaultObjectGraphMember {

  /**
   * Holds the same text that getIdentificationName returns.
   */
  public static String ID = "LegalEntityPartnerFolderRQLManager";

  /**
   * Creates a new instance of this class.
   */
  public LegalEntityPartnerFolderRQLManager() {
    super("QW");
  }

  @Override
  @SneakyThrows
  public void checkLicenseModule() {
    if(!SummaRoot.current().getLegalEntityPartnerFacade().isPartnerDimensionEnabled()) {
      throw new IllegalUserActionException(UIText.DE("Ihnen fehlt die notwendige Lizenz, um Ordner im Arbeitsbereich 'Partner' verwenden zu können!"));
    }
  }

  @Create
  @SneakyThrows
  public LegalEntityPartnerFolder create(_LegalEntityPartnerFolderRQLManager.Create content) throws ResourceException {
    NameAndAttributes nameAndAttributes = content.getNameAndAttributes();
    // A null or NIL name is rejected before anything is created.
    if (nameAndAttributes == null || nameAndAttributes.isNIL()) {
      throw new IllegalUserActionException(UIText.DE("Bitte geben Sie den Namen des Ordners an!"));
    }
    FolderOrPartnerGroup parent = content.getParent();
    // instanceof is false for null, so a missing parent also fails here; a partner group is never
    // accepted as a folder's parent.
    if (!(parent instanceof LegalEntityPartnerFolder)) {
      throw new IllegalUserActionException(UIText.DE("Für Ordner muss das Elternelement ein Ordner sein!"));
    }
    LegalEntityPartnerFolder ret =
        SummaRoot.current().getLegalEntityPartnerFacade().createLegalEntityPartnerFolder(nameAndAttributes, true, parent);
    // Names are written again after creation through the same RQLUtil call that folder update uses
    // for renames.
    RQLUtil.updateNameAndAttributes(ret, nameAndAttributes);
    return ret;
  }

  @Child
  public RQLLegalEntityPartnerWorkspaceNode getLegalEntityPartnerWorkspaceElement(URIPathSegment pathSegment) throws OperationException {
    // The cast throws ClassCastException if the resolved resource is not a workspace node.
    return (RQLLegalEntityPartnerWorkspaceNode) readResource(pathSegment, this);
  }

  @Override
  public String getIdentificationName() {
    return "LegalEntityPartnerFolderRQLManager";
  }
  
  /**
   * Both constructors only pass the persistent-log or snapshot construction element on to the base
   * class.
   */
  public LegalEntityPartnerFolderRQLManager(LogConstructorElement logConstructorElement) {
    super(logConstructorElement);
  }
  
  public LegalEntityPartnerFolderRQLManager(InstanceConstructorElement ice) {
    super(ice);
  }
}
