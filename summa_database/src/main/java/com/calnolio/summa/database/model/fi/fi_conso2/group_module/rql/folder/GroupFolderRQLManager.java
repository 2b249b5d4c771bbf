/*
 * REST manager for group folders in the consolidation area. Before use, it checks that both
 * required licence modules are present. It creates folders from a create request under the parent
 * named there and resolves child path segments back to folders. The two element constructors pass
 * persistence elements to the superclass.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.folder;

import com.calnolio.identifiable.database.model.Identifiable;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.ConsolidationAreaStructurePermissionDependant;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.GroupResourceUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.folder._message._GroupFolderRQLManager;

import java.util.EnumSet;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public class GroupFolderRQLManager extends AbstractDynamicRQLResourceManager<GroupFolderRQLCapable> implements LicenseModuleCheckerCapable, ConsolidationAreaStructurePermissionDependant, DefaultObjectGraphMember {

  public static String ID = "GroupFolderRQLManager";
  
  public GroupFolderRQLManager() {
    // A fixed string is passed to the superclass constructor.
    super("PU");
  }

  @Override
  public void checkLicenseModule() {
    try {
      // Both FI_BASIS and FI_CONSOLIDATION_2 must match; if either is missing, a user action error
      // naming both technical module names is thrown.
      if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.FI_BASIS, LicenseModule.FI_CONSOLIDATION_2))) {
        throw new IllegalUserActionException(
            UIText.textDE("Ihnen fehlen die Lizenzen '%1' und %2', um Ordner im Arbeitsbereich 'Konzerne' verwenden zu können!")
            .param("%1", LicenseModule.FI_BASIS.getTechnicalName())
            .param("%2", LicenseModule.FI_CONSOLIDATION_2.getTechnicalName())
            .build());
      }
    } catch (IllegalUserActionException e) {
        // unwrap returns its argument unchanged, so the same exception is rethrown.
        throw unwrap(e);
    }
  }
  
  @Create
  public ConsolidationAreaFolderRQLCapable create(_GroupFolderRQLManager.Create request) throws ResourceException {
    final NameAndAttributes nameAndAttributes = request.getNameAndAttributes();
    // The folder is created under the parent loaded from the request, which is cast to
    // ConsolidationAreaElement.
    final ConsolidationAreaFolderRQLCapable folder = GroupResourceUtil.createConsolidationFolder(nameAndAttributes, (ConsolidationAreaElement) request.getParent());
    // Name and attributes are written to the created folder through RQLUtil as well, using the
    // same values passed at creation.
    RQLUtil.updateNameAndAttributes((Identifiable) folder, nameAndAttributes);
    return folder;
  }
  
  @Child
  public ConsolidationAreaFolderRQLCapable getChild(URIPathSegment segment) throws OperationException {
    // The segment is resolved by the superclass with this manager as the lookup context.
    return super.readResource(segment, this);
  }
  
  @Override
  public String getIdentificationName() {
    // Returns the same text as the ID field.
    return "GroupFolderRQLManager";
  }

  /**
   * The constructors taking a log or instance constructor element only pass it to the superclass.
   */
  public GroupFolderRQLManager(LogConstructorElement element) {
    super(element);
  }
  
  public GroupFolderRQLManager(InstanceConstructorElement element) {
    super(element);
  }

  private static IllegalUserActionException unwrap(IllegalUserActionException e) {
    return e;
  }
}
