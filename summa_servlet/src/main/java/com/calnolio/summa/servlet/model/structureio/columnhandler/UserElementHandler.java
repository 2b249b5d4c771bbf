/*
 * Adapts the generic element handling to user objects. Users are listed from the current root's
 * user model and rejected unless they are User instances. Access is guarded by workspace-level
 * rights that are read from the current security manager on each call. Most other element
 * operations, such as creation, moving, column setup and output, throw
 * UnsupportedOperationException when called.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.servlet.web.action.LNActionException;
import com.calnolio.user.database.model.User;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

public class UserElementHandler extends ElementHandler<User>
{


    /**
     * Created once per handler. Both getModifyPermission and getReadPermission return it when the
     * security manager refuses, so a read denial and a write denial report the same permission.
     */
    private final Permission deniedPermission = Permission.createPermission(
        true, "WRITE_NOT_SUPPORTED", "UserPermissions");

    public UserElementHandler(Set<String> set) {
        // The header column set is passed unchanged to ElementHandler.
        super(set);
    }

    @Override
    public long getWorkspaceOID() {
        throw new UnsupportedOperationException("snh - not implemented yet: getWorkspaceOID");
    }

    @NotNull
    @Override
    public UIName getWorkspaceName() {
        // A fixed German display name that does not depend on any user.
        return UIName.DE("Benutzer und Benutzergruppen");
    }

    @Override
    public LicenseModule getLicenseModule(Identifiable referenceObject) {
        // The same license module is returned for every call; the reference object is not
        // examined.
        return LicenseModule.FI_BASIS;
    }

    @Override
    public String getCategory() {
        throw new UnsupportedOperationException("snh - not implemented yet: getCategory");
    }

    @Override
    protected ElementType getElementType() {
        throw new UnsupportedOperationException("snh - not implemented yet: getElementType");
    }

    @Override
    protected void addSpecificColumnsForOutput(Map<String, DataType> map) {
        throw new UnsupportedOperationException(
            "snh - not implemented yet: addAdditionalColumnsForOutput");
    }

    @Override
    protected User checkAccessibility(
        Identifiable identifiable, boolean checkNotFullyAccessible)
        throws LNActionException {
        // Any identifiable that is not a User is rejected with an internal error naming its object
        // ID, so the cast below always succeeds. checkNotFullyAccessible is ignored, so no
        // per-user restriction is applied here.
        if(!(identifiable instanceof User)) {
            throw LNActionException.createInternalError(
                (Data) UIText.textDE("Das Objekt mit der oid '%1' ist kein Benutzerobjekt!")
                    .param("%1", identifiable.getObjectID()).build());
        }
        return (User) identifiable;
    }

    @Override
    protected AttributableDimensionType getAttributableDimensionType() {
        throw new UnsupportedOperationException(
            "snh - not implemented yet: getAttributableDimensionType");
    }

    @Override
    protected boolean supportsAttributables() {
        return false;
    }

    @Override
    protected Iterator<? extends Identifiable> getAllIdentifiables() {
        // Reads through the root of the current context at call time, so the iterator reflects the
        // user model at that moment.
        return SummaRoot.current().getUserModel().getUserIterator();
    }

    @Override
    protected boolean structureColumnMatchesType(
        @NotNull String columnName, @NotNull String elementName) {
        throw new UnsupportedOperationException(
            "snh - not implemented yet: structureColumnMatchesType");
    }

    @Override
    protected void fillDeepIdentifiableList(
        List<User> referenceIdentifiables, User referenceObject) {
        throw new UnsupportedOperationException(
            "snh - not implemented yet: fillDeepIdentifiableList");
    }

    @Override
    protected User doCreateElement(
        String identifier, @NotNull Name elementName, String category, String elementType,
        int rowFormatID, @NotNull StructureColumnHandler structureColumnHandler,
        @NotNull RowContext<ElementHandler<?>> rowContext) throws LNActionException {
        throw new UnsupportedOperationException(
            "snh - not implemented yet: doCreateElement");
    }

    @Override
    protected void moveElement(
        String oid, String insertBeforeOID, int depth,
        @NotNull RowContext<ElementHandler<?>> rowContext) throws LNActionException {
        throw new UnsupportedOperationException("snh - not implemented yet: moveElement");
    }

    @Override
    protected Permission getModifyPermission() {
        // Returns Permission.NIL, the value used here for the granted case, only when the current
        // security manager allows editing of the user and user-group workspace. Otherwise the
        // shared denial is returned.
        return com.calnolio.permission.SecurityManager.current().canEditUserAndUserGroupsWorkspace()
            ? Permission.NIL
            : deniedPermission;
    }

    @Override
    protected Permission getReadPermission(User obj) {
        // Read access checks the observe right instead of the edit right and ignores obj, so every
        // user gets the same answer.
        return com.calnolio.permission.SecurityManager.current().canObserveUserAndUserGroupsWorkspace()
            ? Permission.NIL
            : deniedPermission;
    }

    @Override
    protected void setRowFormatID(int rowFormatID) throws LNActionException {
        throw new UnsupportedOperationException("snh - not implemented yet: setRowFormatID");
    }

    @Override
    protected void setSymbol(Symbol symbol) throws LNActionException {
        throw new UnsupportedOperationException("snh - not implemented yet: setSymbol");
    }

    @NotNull
    @Override
    protected OutputElementContainer createOutputElement(
        @NotNull User outputObject) {
        throw new UnsupportedOperationException(
            "snh - not implemented yet: createOutputElement");
    }

    @Override
    protected List<ElementColumnWriter<?>> createElementColumnWriters(
        User user) {
        throw new UnsupportedOperationException(
            "snh - not implemented yet: createElementColumnWriters");
    }
}
