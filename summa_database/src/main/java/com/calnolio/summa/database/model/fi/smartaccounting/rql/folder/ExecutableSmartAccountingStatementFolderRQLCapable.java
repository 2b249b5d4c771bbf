/*
 * Exposes a multidimensional taskable folder as an RQL resource nested under the executable folder
 * manager, which resolves it by an encoded domain ID. read reports the folder's name, parent,
 * level, icon, row format, description, execution status and children. update moves the folder
 * under a requested parent, then applies name, icon, description and continue-on-failure changes,
 * each falling back to the current value when the request omits it. Parents pass through
 * SmartAccountingStatementRQLUtil's wrap and unwrap helpers, so a parentless root folder is seen
 * by clients as a root wrapper rather than as the raw node.
 */
package com.calnolio.summa.database.model.fi.smartaccounting.rql.folder;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.rql.ExecutionStatus;
import com.calnolio.sarah.database.model.tree.rql.RQLDirectoryElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.MultidimensionalTaskableFolderNode;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.RQLSmartAccountingStatementWorkspaceElement;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.SmartAccountingStatementRQLUtil;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.folder._message._ExecutableSmartAccountingStatementFolderRQLCapable;

import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Binary;
import ln.base_data.other.Bool;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * Provides RQL methods for {@link TaskableFolderNode taskable folders}.
 */
public interface ExecutableSmartAccountingStatementFolderRQLCapable extends RQLSmartAccountingStatementWorkspaceElement, Castable<MultidimensionalTaskableFolderNode> {

    /**
     * @see calnolio.api.rest.Resource#getPathSegment()
     */
    @Override
    default URIPathSegment getPathSegment() {
        // The segment is the encoded domain ID; the manager's getChild decodes it back into an
        // index to look the folder up, so both sides must use the same
        // AbstractDynamicRQLResourceManager encoding.
        return URIPathSegment.valueOf(
                AbstractDynamicRQLResourceManager.encode(this.getCastedInstance().getDomainID()));
    }

    @Override
    default Resource getParentResource() {
        return SummaRoot.current().getExecutableSmartAccountingStatementFolderRestManager();
    }

    @Read
    default void read(_ExecutableSmartAccountingStatementFolderRQLCapable.Read read) throws ResourceException {
        final MultidimensionalTaskableFolderNode thisInstance = this.getCastedInstance();
        // A folder without a parent is the tree root, whose display name comes from SkinUtil
        // instead of RQLUtil.getName.
        if (thisInstance.getParent() == null) {
            // for the root element, return a translated name for display
            read.setName(SkinUtil.getUIName(thisInstance));
            read.setAnyName(AnyName.valueOf((NameData) SkinUtil.createUIName((Attributable) thisInstance)));
        } else {
            Name name = RQLUtil.getName(thisInstance);
            read.setName(name);
            read.setAnyName(AnyName.valueOf((NameData) name));
        }
        // getWrappedParent returns the root wrapper when the parent itself has no parent, so
        // clients see the same parent object that getChild and create work with.
        read.setParent(SmartAccountingStatementRQLUtil.getWrappedParent(thisInstance.getParent()));
        read.setLevel(RQLUtil.calculateLevel(thisInstance, false));
        read.setIcon(thisInstance.getSymbol());
        read.setRowFormat(RQLUtil.getRowFormat(thisInstance.getRowFormatID()));
        read.setDescription(RQLUtil.getBinary(thisInstance.getMediaDocument()));
        // Children that are not RQLSmartAccountingStatementWorkspaceElement are left out, which
        // hides proxy nodes; the filtered list is collected before the iterator is taken.
        read.setChildrenIterator(thisInstance.getChildren().stream()
                .filter(child -> child instanceof RQLSmartAccountingStatementWorkspaceElement)
                .map(child -> (RQLSmartAccountingStatementWorkspaceElement) child)
                .collect(Collectors.toList()).iterator());
        // The execution state is mapped by constant name, so the two enums must share constant
        // names or valueOf throws IllegalArgumentException.
        read.setExecutionStatus(ExecutionStatus.valueOf(thisInstance.getCurrentExecutionState().name()));
        read.setContinueIfFailure(thisInstance.isContinueExecutionOnError());
        read.fillRowData();
    }

    @Update
    default void update(_ExecutableSmartAccountingStatementFolderRQLCapable.Update update) throws ResourceException {
        final MultidimensionalTaskableFolderNode thisInstance = this.getCastedInstance();
        // The current wrapped parent is passed as the fallback value, so the null check below
        // fails only when the request yields no parent at all.
        RQLHierarchyElement newParent = update.getParent(SmartAccountingStatementRQLUtil.getWrappedParent(thisInstance.getParent()));
        if (newParent == null) {
            throw new IllegalUserActionException(
                    UIText.textDE("Bitte geben Sie ein Elternelement für den Ordner '%1' an!")
                            .param("%1", (Data) thisInstance.getName()).build());
        }
        // Unwrapping turns the root wrapper back into its root node and returns null for any
        // directory kind it does not handle, which is reported as a missing parent.
        Node newParentUnwrapped = SmartAccountingStatementRQLUtil.getUnwrapParent((RQLDirectoryElement) newParent);
        if (newParentUnwrapped == null) {
            throw new IllegalUserActionException(
                    UIText.textDE("Bitte geben Sie ein Elternelement für den Ordner '%1' an!")
                            .param("%1", (Data) thisInstance.getName()).build());
        }
        // A new parent needs STRUCTURE_WRITE, as on create. addChild runs on every update,
        // including when the parent did not change.
        if (newParentUnwrapped != thisInstance.getParent()) {
            newParent.checkAccess(Resource.AccessType.STRUCTURE_WRITE);
        }
        newParentUnwrapped.addChild(thisInstance);

        // Each getter below receives the current value as its fallback, so fields the request
        // omits keep their current values.
        Name newName = update.getName((Name) thisInstance.getNameData());
        RQLParameterUpdateHelper.updateName(newName, () -> thisInstance.forceName((NameData) newName));

        Symbol newIcon = update.getIcon(thisInstance.getSymbol());
        RQLParameterUpdateHelper.updateSymbol(newIcon, () -> thisInstance.setSymbol(newIcon));

        // The fallback is null, so the media document is replaced only when the request carries a
        // description and stays unchanged otherwise.
        Binary newDescription = update.getDescription((Binary) null);
        try {
            if (newDescription != null) {
                thisInstance.getDescriptionSupport().setMediaDocument(RQLUtil.toMediaDocument(newDescription));
            }
        } catch (ResourceException e) {
            // passResourceException returns its argument, so the caught exception is rethrown as
            // is.
            throw passResourceException(e);
        }
        thisInstance.setContinueExecutionOnError(update.getContinueIfFailure(Bool.valueOf(thisInstance.isContinueExecutionOnError()))
                .booleanValue());
    }

    @Delete
    default void deleteResource() {
        // Delegates to the inherited delete().
        this.delete();
    }

    private static ResourceException passResourceException(ResourceException ex) {
        return ex;
    }
}
