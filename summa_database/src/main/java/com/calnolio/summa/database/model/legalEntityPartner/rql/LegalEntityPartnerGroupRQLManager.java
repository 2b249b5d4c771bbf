/*
 * REST manager for partner groups. Read streams every group from the partner facade into the
 * response, create builds a group under the requested parent, and child lookup resolves a path
 * segment to a group resource. checkLicenseModule throws while the partner dimension is disabled.
 * Unlike the folder manager, the type parameter is the RQL interface itself, so lookups need no
 * cast, and create does not limit which FolderOrPartnerGroup may be the parent.
 */
package com.calnolio.summa.database.model.legalEntityPartner.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerGroup;
import com.calnolio.summa.database.model.legalEntityPartner.rql._message._LegalEntityPartnerGroupRQLManager;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import lombok.SneakyThrows;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public class LegalEntityPartnerGroupRQLManager
    extends AbstractDynamicRQLResourceManager<LegalEntityPartnerGroupRQLCapable>
    implements LicenseModuleCheckerCapable, LegalEntityStructurePermissionDependant, DefaultObjectGraphMember {

  /**
   * Holds the same text that getIdentificationName returns.
   */
  public static String ID = "LegalEntityPartnerGroupRQLManager";

  /**
   * Creates a new instance of this class.
   */
  public LegalEntityPartnerGroupRQLManager() {
    super("XOP");
  }
  
  @Override
  @SneakyThrows
  public void checkLicenseModule() {
    if(!SummaRoot.current().getLegalEntityPartnerFacade().isPartnerDimensionEnabled()) {
      throw new IllegalUserActionException(UIText.DE("Ihnen fehlt die notwendige Lizenz, um Partnergruppen verwenden zu können!"));
    }    
  }

  @Read
  public void read(_LegalEntityPartnerGroupRQLManager.Read content) {
    SummaRoot.current().getLegalEntityPartnerFacade().getAllLegalEntityPartnerGroups()
        .forEachRemaining(d -> {
          content.setLegalEntityPartnerGroupRQLCapable(d);
          content.write();
        });
  }

  @Create
  @SneakyThrows
  public FolderOrPartnerGroup create(_LegalEntityPartnerGroupRQLManager.Create content) throws ResourceException {
    // The parent is not checked here: a null parent goes to the facade unchanged, whereas the
    // folder manager rejects anything but a folder.
    FolderOrPartnerGroup parent = content.getParent();
    NameAndAttributes nameAndAttributes = content.getNameAndAttributes();
    // A null or NIL name stops creation before the facade is called.
    if (nameAndAttributes == null || nameAndAttributes.isNIL()) {
      throw new IllegalUserActionException(UIText.DE("Bitte geben Sie den Namen der Partnergruppe an!"));
    }
    LegalEntityPartnerGroup ret =
        SummaRoot.current().getLegalEntityPartnerFacade().createLegalEntityPartnerGroup(nameAndAttributes, true, parent);
    // Names are written again after creation, as in the folder manager.
    RQLUtil.updateNameAndAttributes(ret, nameAndAttributes);
    return ret;
  }

  @Child
  public LegalEntityPartnerGroupRQLCapable getChild(URIPathSegment pathSegment)
      throws OperationException {
    // The result is returned as is, since the base class is typed on
    // LegalEntityPartnerGroupRQLCapable.
    return readResource(pathSegment, this);
  }

  @Override
  public String getIdentificationName() {
    return "LegalEntityPartnerGroupRQLManager";
  }

  /**
   * Both constructors pass the persistent-log or snapshot construction element straight on to the
   * base class.
   */
  public LegalEntityPartnerGroupRQLManager(LogConstructorElement logConstructorElement) {
    super(logConstructorElement);
  }

  public LegalEntityPartnerGroupRQLManager(InstanceConstructorElement ice) {
    super(ice);
  }
}
