/*
 * Adapts a user-and-user-groups workspace element so the RQL resource layer can read and edit it,
 * while all identity, naming and skin data still come from the wrapped element. The resource hangs
 * under the current SummaRoot at a fixed path segment. The read handler gathers the level, names,
 * parent, icon and description into a response row. The update handler writes the parent, icon and
 * UI name back to the element and refuses any description.
 */
package com.calnolio.adam.database.model.user;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.elements.UserAndUserGroupsWorkspaceElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLWorkspaceElement;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.user._message._UserWorkspaceRQLWrapper;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Skin;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_data.uri.URI;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.Castable;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;

import calnolio.api.rest.Resource;
import calnolio.api.rest.Skinnable;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

import org.jetbrains.annotations.NotNull;

/**
 * Wrapper of {@link UserAndUserGroupsWorkspaceElement}, so that it can be read and updated
 * as an RQL workspace element.
 *
 */
public class UserWorkspaceRQLWrapper extends DefaultPersistentObject implements RQLWorkspaceElement, Skinnable, Castable<UserAndUserGroupsWorkspaceElement>, DefaultObjectGraphMember {

    /**
     * The single wrapped element; every getter and both handlers act on it directly, so changes
     * made through update show up on the element at once.
     */
    @NotNull
    private UserAndUserGroupsWorkspaceElement userAndUserGroupsWorkspaceElement;

    public UserWorkspaceRQLWrapper(@NotNull UserAndUserGroupsWorkspaceElement userAndUserGroupsWorkspaceElement){
        super();
        this.userAndUserGroupsWorkspaceElement=userAndUserGroupsWorkspaceElement;
    }

    @NotNull
    @Override
    public UserAndUserGroupsWorkspaceElement getCastedInstance() {
        return userAndUserGroupsWorkspaceElement;
    }

    @Override
    public URIPathSegment getPathSegment() {
        // A constant segment, so every wrapper instance resolves to the same path below the root
        // resource.
        return URIPathSegment.valueOf("HPP");
    }

    @Override
    public Resource getParentResource() {
        return SummaRoot.current();
    }

    @Read
    public void read(_UserWorkspaceRQLWrapper.Read read) throws ResourceException {
        // The level is computed from the element's place in the workspace hierarchy; the boolean
        // passed here is false.
        read.setLevel(RQLUtil.calculateLevel(userAndUserGroupsWorkspaceElement, false));

        UIName name = SkinUtil.createUIName(userAndUserGroupsWorkspaceElement);
        // The plain name is the UI name resolved in the data-format locale context, so it follows
        // that context rather than a per-request locale.
        read.setName(name.getDefaultValue(BaseLocaleManager.getDataFormatContext()));
        read.setUiName(name);
        // The same UI name is also exposed as an AnyName, which needs it to be usable as NameData.
        read.setAnyName(AnyName.valueOf((NameData) name));
        // The element's parent must be an RQLHierarchyElement for this cast to succeed.
        read.setParent((RQLHierarchyElement) userAndUserGroupsWorkspaceElement.getParent());

        read.setIcon(RQLUtil.getSymbol(userAndUserGroupsWorkspaceElement));
        // The description comes from the element's section class, not from the element itself,
        // which is one reason update cannot change it.
        read.setDescription(RQLUtil.getBinary(userAndUserGroupsWorkspaceElement.getSectionClass().getDescription()));
        // Runs after every field setter, so the row is filled from the values set above.
        read.fillRowData();
    }

    @Update
    public void update(_UserWorkspaceRQLWrapper.Update update) throws ResourceException {
        // The current parent is passed as the default, so a request without a parent keeps it; a
        // supplied parent must be a Folder or the cast fails.
        Folder parent = (Folder) update.getParent((RQLHierarchyElement) userAndUserGroupsWorkspaceElement.getParent());
        userAndUserGroupsWorkspaceElement.setParent(parent);

        // The current symbol is the default here, and the helper decides whether the setter
        // callback actually runs.
        Symbol iconSymbol = update.getIcon(RQLUtil.getSymbol(userAndUserGroupsWorkspaceElement));
        RQLParameterUpdateHelper.updateSymbol(iconSymbol, () -> {
            userAndUserGroupsWorkspaceElement.setSymbol(iconSymbol);
        });

        if (update.getDescription(null) != null) {
            // the description of this workspace is read-only, so any given description is rejected
            throw new IllegalUserActionException(UIText.DE("Die Beschreibung des Arbeitsbereichs 'Benutzer und Benutzergruppen' kann nicht bearbeitet werden!"));
        }

        // The current UI name is the default, so when no name is given the same name is written
        // back.
        UIName uiName = update.getUiName(SkinUtil.createUIName(userAndUserGroupsWorkspaceElement));
        RQLUtil.updateUIName(userAndUserGroupsWorkspaceElement, uiName);
    }

    @Override
    public URI getIdentifier() {
        return userAndUserGroupsWorkspaceElement.getIdentifier();
    }

    @Override
    public Skin getSkin() {
        return userAndUserGroupsWorkspaceElement.getSkin();
    }

    @Override
    public Name getName() {
        return userAndUserGroupsWorkspaceElement.getName();
    }

    @Override
    public NameData.NameDataType getNameDataType() {
        return userAndUserGroupsWorkspaceElement.getNameDataType();
    }
}
