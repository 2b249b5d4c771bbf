/*
 * Serves the collection of valuation level groups as a persistent REST resource manager. Reading
 * walks every group in the current valuation level model and writes a row only for the groups the
 * caller may read. Creating validates the requested parent, builds the group in that group folder
 * and then applies the requested names. Child lookup resolves a path segment through the inherited
 * readResource, and the license check rejects use without the LN_BASIS module.
 */
package com.calnolio.summa.database.model.datalevel.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroupFolder;
import com.calnolio.summa.database.model.datalevel.rql._message._ValuationLevelGroupRQLManager;

import java.util.EnumSet;
import java.util.function.Consumer;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.imdb.Persistent;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

@Persistent
public class ValuationLevelGroupRQLManager extends AbstractDynamicRQLResourceManager<ValuationLevelGroup>
    implements LicenseModuleCheckerCapable, ValuationLevelStructureResource, DefaultObjectGraphMember
{

  /**
   * This holds the class's simple name, which is the same text that getIdentificationName returns.
   */
  public static String ID = ValuationLevelGroupRQLManager.class.getSimpleName();

  private static int counter = 0;

  public ValuationLevelGroupRQLManager()
  {
    super("UO");
  }

  @Read
  public void read(_ValuationLevelGroupRQLManager.Read read)
  {
    SummaRoot.current()
             .getValuationLevelModel()
             .getAllValuationLevelGroups()
             .forEach(groupReader(read));
  }

  @Create
  public ValuationLevelGroup create(_ValuationLevelGroupRQLManager.Create create) throws ResourceException
  {
    final NameAndAttributes nameAndAttributes = create.getNameAndAttributes();
    // The group is created under the global element name, and the validation messages use that
    // same name.
    final Name elementName = nameAndAttributes.getGlobalElementName();
    final ValuationLevelFolderRQLCapable parent = (ValuationLevelFolderRQLCapable) create.getParent();

    // The checks run in this order: missing parent, then the REST root, then a parent that is not
    // a folder, and only then the group-folder rule, so the caller gets the most basic error
    // first.
    ValuationLevelRestUtil.validateValuationLevelNodeParent(elementName, parent);
    ValuationLevelRestUtil.validateValuationLevelNodeParentForGroup(parent);

    // This cast holds because the check above throws for any parent that is not a
    // ValuationLevelGroupFolder. Names and attributes are applied afterwards, to the newly created
    // group.
    final ValuationLevelGroup vlGroup = ValuationLevelGroup.create(elementName, true, (ValuationLevelGroupFolder) parent);
    RQLUtil.updateNameAndAttributes(vlGroup, nameAndAttributes);

    return vlGroup;
  }

  @Child
  public ValuationLevelGroup getChild(URIPathSegment pathSegment) throws OperationException
  {
    return readResource(pathSegment, this);
  }

  public void checkLicenseModule()
  {
    // Throws when the licenses do not match the LN_BASIS module; the message names that module by
    // its technical name.
    if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.LN_BASIS)))
    {
      throw new IllegalUserActionException(
          UIText.textDE("Ihnen fehlt die Lizenz '%1', um Bewertungsebenengruppen verwenden zu können!")
                .param("%1", LicenseModule.LN_BASIS.getTechnicalName())
                .build());
    }
  }

  private Consumer<? super ValuationLevelGroup> groupReader(_ValuationLevelGroupRQLManager.Read read)
  {
    // The same read object is reused for every group. Each group is set first and then written, so
    // each write emits the group just set. Groups without value read access are skipped without
    // any error.
    return group -> {
      if (group.hasValueReadAccess())
      {
        read.setValuationLevelGroupRQLCapable(group);
        read.write();
      }
    };
  }

  public String getIdentificationName()
  {
    return "ValuationLevelGroupRQLManager";
  }

  public ValuationLevelGroupRQLManager(LogConstructorElement element)
  {
    super(element);
  }

  public ValuationLevelGroupRQLManager(InstanceConstructorElement element)
  {
    super(element);
  }

}
