/*
 * Represents the valuation level management workspace. It builds the client section with two
 * flags: an accessibility flag from the SHOW_VALUATION_LEVELS permission and an action flag from
 * the FI basis license. It also rejects use when the FI_BASIS license module does not match. REST
 * read and update behaviour comes from the ValuationLevelWorkspaceElementRQLCapable default
 * methods. All four constructors only delegate to the superclass (name data, XML, log element or
 * snapshot element).
 */
package com.calnolio.summa.database.model.workspace;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.applicationframe.section.ModelLocaleAdminSectionClass;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.workspace.elements.AbstractPermissionDependentWorkspace;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.shared.misc.PermissionUtil;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.EnumSet;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * This workspace shows the management of valuation levels.
 */
public class ValuationLevelWorkspaceElement extends AbstractPermissionDependentWorkspace
      implements ValuationLevelWorkspaceElementRQLCapable, LicenseModuleCheckerCapable, DefaultObjectGraphMember {

   /**
    * German section description shared by all instances; it reaches clients through the section
    * class, where the RQL read exposes it, and it cannot be changed through an RQL update.
    */
   private static Data description = (Data) UITextBlock.DE(
         "Zeigt die Verwaltung der Bewertungsebenen an." + "\n"
               + "Dieser Arbeitsbereich sollte nur im Rahmen des Customizing benutzt werden.");

   /**
    * Constructs a new ValuationLevelWorkspaceElement.
    *
    * @param p_nameData name data
    */
   public ValuationLevelWorkspaceElement(NameData p_nameData) {
      super(p_nameData);
   }

   /**
    * Constructs a ValuationLevelWorkspaceElement out of an LNElement.
    *
    * @param p_XML The LNElement representing the WorkspaceElement.
    */
   public ValuationLevelWorkspaceElement(LNElement p_XML) {
      super(p_XML);
   }

   /* (non-Javadoc)
    * @see com.calnolio.sarah.database.model.workspace.elements.AbstractWorkspaceElement#getLegacyName()
    */
   @Override
   public @NotNull UIName getLegacyName() {
      // The import's name-update finalizer resets the element's name and language attributes from
      // this value.
      return UIName.DE("Bewertungsebenen");
   }

   @Override
   public SectionClass getSectionClass() {
      // Actions in the section are enabled only with the FI basis license, while visibility
      // depends on the permission below; the two are checked independently.
      boolean enableActions = LicenseController.getInstance().getLicense().isFIBasis();
      // When this flag is false, relocateInaccessibleWorkspaces moves the workspace directly under
      // the workspace root folder during import.
      boolean accesable = com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ValuationLevelPermissions.SHOW_VALUATION_LEVELS);
      // A new section class is built on every call, so permission and license are re-evaluated
      // each time rather than cached.
      return new ModelLocaleAdminSectionClass(
            "valuationLevelSection_",
            getNameData(), description, getSymbol(),
            "com.calnolio.summa.client.sections.valuationlevel.sectiongenerator.ValuationLevelSectionGenerator",
            accesable, enableActions, getObjectID());
   }

   @Override
   public byte getWorkspaceType() {
      return 39;
   }

   @Override
   public @NotNull Permission getPermission(boolean isRead) {
      // The same permission set serves reads and writes; isRead selects which of the two workspace
      // permissions is returned.
      return PermissionUtil.getWorkspacePermissionFor(new SummaPermissions.ValuationLevelPermissions(), isRead);
   }

   @Override
   public void checkLicenseModule() {
      LicenseModule license = LicenseModule.FI_BASIS;
      // The license must match for the single module FI_BASIS; otherwise the user gets a German
      // message naming the license and the workspace.
      if (!SarahServerUtil.allLicensesMatch(EnumSet.of(license))) {
         final UIText message = UIText.textDE("Ihnen fehlt die Lizenz '%1', um den Arbeitsbereich '%2' verwenden zu können!")
               .param("%1", (Data) LicenseModule.FI_BASIS.getTechnicalName())
               .param("%2", getCastedInstance().getWorkspaceName())
               .build();
         throw new IllegalUserActionException(message);
      }
   }

   public ValuationLevelWorkspaceElement(LogConstructorElement p_element) {
      super(p_element);
   }

   public ValuationLevelWorkspaceElement(InstanceConstructorElement p_element) {
      super(p_element);
   }
}
