/*
 * Exposes the consolidated statement workspace tree as a REST resource under the Summa root, at
 * the fixed path segment "WQ". Accessors and handlers never hold the tree: each call looks it up
 * again through findWorkspace, so name, skin, read and update follow whatever tree that lookup
 * returns. Reading fills the message from the tree's parent, level, UI name, icon and description.
 * Updating writes those values back, passing the tree's current values as fallbacks.
 * checkLicenseModule ties use of the workspace to the FI_BASIS and FI_CONSOLIDATION_2 license
 * modules.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.workspace;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLWorkspaceElement;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.ConsolidatedStatementRQLUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.workspace._message._ConsolidatedStatementWorkspaceRQLCapable;

import java.util.EnumSet;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Binary;
import ln.base_data.other.Skin;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_locale.BaseLocaleManager;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;

import calnolio.api.rest.DefaultPersistentResource;
import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

public final class ConsolidatedStatementWorkspaceRQLCapable extends DefaultPersistentResource implements LicenseModuleCheckerCapable,
                RQLWorkspaceElement, DefaultObjectGraphMember {

        private static int counter = 0;

        /**
         * The segment is a constant, so the resource address does not depend on any id of the
         * tree.
         */
        public URIPathSegment getPathSegment() {
                return URIPathSegment.valueOf("WQ");
        }

        public Resource getParentResource() {
                return SummaRoot.current();
        }

        @Override
        public Name getName() {
                return findWorkspace().getName();
        }

        public Skin getSkin() {
                return findWorkspace().getSkin();
        }

        @Read
        public void read(_ConsolidatedStatementWorkspaceRQLCapable.Read out) throws ResourceException {
                MultidimensionalTree tree = findWorkspace();
                // Presence is only asserted here, while update checks for a missing workspace
                // explicitly.
                assert tree != null;
                out.setParent((RQLHierarchyElement) tree.getParent());
                out.setLevel(RQLUtil.calculateLevel(tree, false).intValue());

                // One UIName feeds three fields: the plain name is its default value for the
                // current data format context, and AnyName is built from the same object.
                UIName name = SkinUtil.createUIName(tree);
                out.setName(name.getDefaultValue(BaseLocaleManager.getDataFormatContext()));
                out.setUiName(name);
                out.setAnyName(AnyName.valueOf((NameData) name));

                out.setIcon(RQLUtil.getSymbol(tree));
                out.setDescription(RQLUtil.getBinary(tree.getMediaDocument()));

                out.fillRowData();
        }

        @Update
        public void update(_ConsolidatedStatementWorkspaceRQLCapable.Update in) throws ResourceException {
                MultidimensionalTree tree = findWorkspace();
                // A missing workspace is treated as an inconsistent database rather than a user
                // error.
                if (tree == null) {
                        throw new IllegalStateException(
                                        "snh: Your database has an inconsistent state because no consolidated statement workspace was found!");
                }

                // The current parent is passed as the fallback, so a request without a parent
                // keeps the tree where it is.
                tree.setParent((Folder) in.getParent((RQLHierarchyElement) tree.getParent()));
                Symbol icon = in.getIcon(RQLUtil.getSymbol(tree));
                // The helper gets the change as a callback and decides whether setSymbol runs at
                // all.
                RQLParameterUpdateHelper.updateSymbol(icon, () -> {
                        tree.setSymbol(icon);
                });
                // The fallback is null, so a request without a description leaves the stored media
                // document unchanged.
                Binary description = in.getDescription((Binary) null);
                if (description != null) {
                        tree.setDescription(RQLUtil.toMediaDocument(description));
                }

                // Falling back to the tree's current UIName means an omitted UI name writes the
                // existing value back.
                RQLUtil.updateUIName(tree, in.getUiName(SkinUtil.createUIName(tree)));
        }

        public void checkLicenseModule() {
                // The tree is fetched first only to name it in the '%3' parameter of the error
                // text.
                MultidimensionalTree tree = findWorkspace();
                // Both license modules are checked together, and the error message names both of
                // them.
                if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.FI_BASIS, LicenseModule.FI_CONSOLIDATION_2))) {
                        throw new IllegalUserActionException(
                                        UIText.textDE("Ihnen fehlen die Lizenzen '%1' und '%2', um den Arbeitsbereich '%3' verwenden zu können!")
                                                        .param("%1", (Data) LicenseModule.FI_BASIS.getTechnicalName())
                                                        .param("%2",
                                                                        (Data) LicenseModule.FI_CONSOLIDATION_2.getTechnicalName())
                                                        .param("%3", (Data) tree.getName())
                                                        .build());
                }
        }

        /**
         * Nothing is cached, so every caller triggers a fresh lookup.
         */
        private MultidimensionalTree findWorkspace() {
                return ConsolidatedStatementRQLUtil.findConsolidatedStatementWorkspace();
        }
}
