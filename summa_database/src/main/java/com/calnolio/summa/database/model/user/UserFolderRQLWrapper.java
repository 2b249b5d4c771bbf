/*
 * Adapts one AbstractUserFolder to REST. The path segment is derived from the folder's domain ID.
 * A read reports the folder's data, an update applies parent, name and icon changes, and a delete
 * kills the folder. Parent changes go through validateAndSetParent, which keeps user folders and
 * user group folders in separate hierarchies. Identity, name and skin queries are passed straight
 * to the wrapped folder.
 */
package com.calnolio.summa.database.model.user;

import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.user._message._UserFolderRQLWrapper;
import com.calnolio.user.database.model.AbstractUserFolder;
import com.calnolio.user.database.model.UserElement;
import com.calnolio.user.database.model.UserFolder;
import com.calnolio.user.database.model.UserGroupFolder;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Skin;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_data.uri.URI;
import ln.base_util.Castable;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;

import calnolio.api.rest.Resource;
import calnolio.api.rest.Skinnable;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

import org.jetbrains.annotations.NotNull;

public class UserFolderRQLWrapper extends DefaultPersistentObject
        implements RQLUserElement, UserStructureResource, Skinnable, Castable<AbstractUserFolder>, DefaultObjectGraphMember {

    /**
     * The wrapper's only state. It is set by the constructor and not reassigned in this class;
     * every method reads or changes this folder.
     */
    private AbstractUserFolder abstractUserFolder;

    public UserFolderRQLWrapper(@NotNull AbstractUserFolder abstractUserFolder) {
        this.abstractUserFolder = abstractUserFolder;
    }

    @Override
    public @NotNull AbstractUserFolder getCastedInstance() {
        return abstractUserFolder;
    }

    @Override
    public URIPathSegment getPathSegment() {
        // UserFolderRQLManager.getChild decodes segments built this way back into folders, so this
        // encoding must stay compatible with AbstractDynamicRQLResourceManager.decode.
        return URIPathSegment.valueOf(
                AbstractDynamicRQLResourceManager.encode(abstractUserFolder.getDomainID())
        );
    }

    @Override
    public Resource getParentResource() {
        return SummaRoot.current().getUserFolderRQLManager();
    }

    @Read
    public void read(_UserFolderRQLWrapper.Read read) throws ResourceException {
        // Name and AnyName both come from the folder. The level comes from RQLUtil.calculateLevel
        // with its flag set to false, and the children are wrapped through UserRQLUtil.
        read.setName(Name.valueOf(abstractUserFolder.getNameAsString()));
        read.setAnyName(AnyName.valueOf((NameData) RQLUtil.getName(abstractUserFolder)));
        read.setParent(UserRQLUtil.wrapUserElement((UserElement) abstractUserFolder.getParent()));
        read.setLevel(RQLUtil.calculateLevel(abstractUserFolder, false));
        read.setIcon(RQLUtil.getSymbol(abstractUserFolder));
        read.setChildrenIterator(UserRQLUtil.wrapChildElements(abstractUserFolder));
        // fillRowData is called last, after every field has been set.
        read.fillRowData();
    }

    @Update
    public void update(_UserFolderRQLWrapper.Update update) throws ResourceException {

        // The current parent, wrapped, is passed as the default value. Whatever comes back goes
        // through validateAndSetParent, so the validation and setParent run on every update.
        validateAndSetParent(update.getParent(
                UserRQLUtil.wrapUserElement((UserElement) abstractUserFolder.getParent())
        ));

        // Name and icon follow the same pattern: the current value is passed as the default, and
        // the helper gets the resulting value plus a lambda that writes it through forceName or
        // setSymbol.
        Name name = update.getName((Name) abstractUserFolder.getNameData());
        RQLParameterUpdateHelper.updateName(name, () -> abstractUserFolder.forceName((NameData) name));

        Symbol symbol = update.getIcon(RQLUtil.getSymbol(abstractUserFolder));
        RQLParameterUpdateHelper.updateSymbol(symbol, () -> abstractUserFolder.setSymbol(symbol));
    }

    @Override
    public URI getIdentifier() {
        return abstractUserFolder.getIdentifier();
    }

    @Override
    @Delete
    public void delete() {
        // Only the wrapped folder is killed; this wrapper object is not changed.
        abstractUserFolder.kill();
    }

    @Override
    public AbstractUserFolder getIdentifiable() {
        return abstractUserFolder;
    }

    @Override
    public NameData.NameDataType getNameDataType() {
        return Name.TYPE;
    }

    @Override
    public Skin getSkin() {
        return abstractUserFolder.getSkin();
    }

    @Override
    public Name getName() {
        return abstractUserFolder.getName();
    }

    /**
     * The argument must be a UserFolderRQLWrapper; any other element type is rejected with a
     * message naming both classes.
     */
    private void validateAndSetParent(RQLHierarchyElement rqlUserElement) {

        if (!(rqlUserElement instanceof UserFolderRQLWrapper)) {
            throw new IllegalArgumentException("snh: Wrong class -> expected class was: "
                    + UserFolderRQLWrapper.class.getName()
                    + ", found class is: "
                    + rqlUserElement.getClass().getName()
                    + "!"
            );
        }

        AbstractUserFolder newParent = ((UserFolderRQLWrapper) rqlUserElement).getIdentifiable();

        // user folders and user group folders must not be mixed in one hierarchy
        if (newParent instanceof UserFolder && this.abstractUserFolder instanceof UserGroupFolder) {
            throw new IllegalArgumentException(
                    DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Das Elternelement eines Ordners für Benutzergruppen muss vom Typ 'UserGroupFolder' sein!"))
            );
        }

        // Example: moving a UserFolder under a UserGroupFolder throws here, and the previous check
        // covers the reverse move. Only these two concrete subclasses are tested, so any other
        // AbstractUserFolder subclass passes both checks.
        if (newParent instanceof UserGroupFolder && this.abstractUserFolder instanceof UserFolder) {
            throw new IllegalArgumentException(
                    DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Das Elternelement eines Ordners für Benutzer muss vom Typ 'UserFolder' sein!"))
            );
        }

        // Reached only after both type checks pass.
        this.abstractUserFolder.setParent(newParent);
    }

}
