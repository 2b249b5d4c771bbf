/*
 * Default methods that give an assistant node its REST representation. Domain-ID allocation,
 * registration and release, and the parent resource, all go through the assistant manager of the
 * current SummaRoot. The read method pulls name, parent, level, icon, format, description,
 * statement, slaves, children, status and messages from the ScriptProgramNode returned by
 * getCastedInstance into a builder. The update method writes parent, name, description, warnings
 * and icon from a container back onto that same node, in that order. A module manager wrapper can
 * also be created for the assistant.
 */
package com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableFolderNode;
import com.calnolio.sarah.database.model.tree.rql.ExecutionStatus;
import com.calnolio.sarah.database.model.tree.rql.RQLDirectoryElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.apps.AssistantNode;
import com.calnolio.summa.database.apps.ScriptProgramNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.AssistantRQLCapableIF;
import com.calnolio.summa.database.model.fi.FIUtil;
import com.calnolio.summa.database.model.fi.MessageType;
import com.calnolio.summa.database.model.fi.rql.ModuleDependant;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.RQLSmartAccountingStatementWorkspaceElement;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.SmartAccountingStatementRQLUtil;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes._message._SmartAccountingAssistantRQLCapable;

import java.util.Map;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * RQL capable variant of {@link AssistantNode}
 */
public interface SmartAccountingAssistantRQLCapable extends RQLSmartAccountingStatementWorkspaceElement, AssistantRQLCapableIF, ModuleDependant {

    /**
     * Creating, removing and registering the domain ID all delegate to the same manager of the
     * current root, so an assistant's ID is valid only within the manager it was created by.
     */
    @Override
    @SuppressWarnings("WeakerAccess")
    default int createDomainID() {
        return SummaRoot.current().getSmartAccountingAssistantRQLManager().createDomainID(this);
    }

    @Override
    @SuppressWarnings("WeakerAccess")
    default void removeDomainID() {
        SummaRoot.current().getSmartAccountingAssistantRQLManager().removeDomainID(this);
    }

    @Override
    @SuppressWarnings("WeakerAccess")
    default void registerDomainID() {
        SummaRoot.current().getSmartAccountingAssistantRQLManager().registerDomainID(this);
    }

    /**
     * Assistants are addressed as children of the assistant manager, the same object that hands
     * out their domain IDs.
     */
    @Override
    @SuppressWarnings("WeakerAccess")
    default Resource getParentResource() {
        return SummaRoot.current().getSmartAccountingAssistantRQLManager();
    }

    @Read
    default void readSmartAccountingAssistantRQLCapable(_SmartAccountingAssistantRQLCapable.Read builder) throws ResourceException {
        // getCastedInstance must return a ScriptProgramNode, and every value read below comes from
        // that node.
        final ScriptProgramNode castedInstance = getCastedInstance();
        Name name = RQLUtil.getName(castedInstance);
        builder.setName(RQLUtil.getName(castedInstance));
        builder.setAnyName(AnyName.valueOf((NameData) name));
        final Node parent = castedInstance.getParent();
        // A TaskableFolderNode parent is wrapped into its workspace element. Any other parent is
        // cast directly, so it must itself implement RQLSmartAccountingStatementWorkspaceElement
        // or the cast throws ClassCastException.
        builder.setParent(parent instanceof TaskableFolderNode
                          ? SmartAccountingStatementRQLUtil.getWrappedParent(parent)
                          : (RQLSmartAccountingStatementWorkspaceElement)parent);
        builder.setLevel(FIUtil.calculateLevel(castedInstance));
        builder.setIcon(castedInstance.getSymbol());
        builder.setRowFormat(RQLUtil.getRowFormat(castedInstance.getRowFormatID()));
        builder.setDescription(RQLUtil.getBinary(castedInstance.getMediaDocument()));
        builder.setFinancialStatement(SmartAccountingStatementRQLUtil.findSmartAccountingFinancialStatement(castedInstance));
        builder.setSlavesIterator(SummaRoot.current().getMasterSlaveFacade().getSlavesFor(castedInstance).iterator());
        // Only children that are workspace elements are listed, and others are silently skipped.
        // The list is collected eagerly, so the iterator reflects the children at read time.
        builder.setChildrenIterator(castedInstance.getChildren().stream()
                                                  .filter(c->c instanceof RQLSmartAccountingStatementWorkspaceElement)
                                                  .map(c->(RQLSmartAccountingStatementWorkspaceElement)c)
                                                  .collect(Collectors.toList())
                                                  .iterator());
        // The node's execution state is mapped by constant name, so both enums must share names,
        // or valueOf throws IllegalArgumentException.
        builder.setExecutionStatus(ExecutionStatus.valueOf(castedInstance.getCurrentExecutionState().name()));
        builder.setConfigurationStatus(castedInstance.getRQLConfigurationState());
        final Map messages = castedInstance.getMessages();
        // An empty message map yields an empty iterator without conversion. Otherwise the messages
        // are converted into the builder's own warnings-and-hints structure.
        builder.setWarningsAndHintsIterator(messages.isEmpty()?
                IteratorUtil.getEmptyIterator():
                AssistantRQLUtil.toHintIterator(messages, builder.getWarningsAndHints()));
        // Row data is filled only after all fields above are set.
        builder.fillRowData();
    }

    @Update
    default void updateSmartAccountingAssistantRQLCapable(_SmartAccountingAssistantRQLCapable.Update container) throws ResourceException {
        final ScriptProgramNode castedInstance = getCastedInstance();
        // Parent
        RQLHierarchyElement parent = container.getParent(
                SmartAccountingStatementRQLUtil.getWrappedParent(castedInstance.getParent()));
        // The current parent, wrapped, is the default, so a container without a parent keeps it.
        // The chosen element is cast to RQLDirectoryElement and unwrapped back to a tree Node.
        Node p = parent == null ? null : SmartAccountingStatementRQLUtil.getUnwrapParent((RQLDirectoryElement) parent);
        // check whether parent isn't empty
        if (p != null) {
            // Re-adding is skipped when the unwrapped parent equals the current one, so an
            // unchanged parent is a no-op.
            if (!Util.equals(p, castedInstance.getParent())) {
                p.addChild(castedInstance);
            }
        } else {
            // No parent assigned for the selected data.
            throw new IllegalUserActionException(
                    UIText.textDE("Bitte geben Sie ein Elternelement für den Assistenten '%1' an!").param("%1", (Data) castedInstance.getName()).build()
            );
        }
        // Name
        Name name = container.getName(Name.valueOf(castedInstance.getNameAsString()));
        // The name defaults to the node's current name, and updateName decides whether forceName
        // is invoked with it.
        RQLParameterUpdateHelper.updateName(name, () -> castedInstance.forceName((NameData) name));
        // Description
        final Binary d = container.getDescription(null);

        // A missing description defaults to null and leaves the existing media document untouched.
        if (d != null) {
            castedInstance.getDescriptionSupport().setMediaDocument(RQLUtil.toMediaDocument(d));
        }
        // Warnings and Hints
        final _SmartAccountingAssistantRQLCapable.Update.WarningsAndHints warningsAndHints = container.getWarningsAndHintsOrNull();

        // Warnings are replaced only when they are sent, so an update without warnings keeps the
        // existing warnings and hints.
        if (warningsAndHints != null) {
            // Clearing first makes the sent list a full replacement, so a sent but empty list
            // removes all warnings and hints.
            castedInstance.clearWarningsAndHints();
            while (warningsAndHints.next()) {
                // Message types are mapped between enums by constant name.
                castedInstance.addTextForMessageType(warningsAndHints.getText(), MessageType.valueOf(warningsAndHints.getType().name()));
            }
        }

        // The icon defaults to null here, not the current symbol, and updateSymbol decides whether
        // setSymbol is called for it.
        Symbol icon = container.getIcon(null);
        RQLParameterUpdateHelper.updateSymbol(icon, () -> {
            castedInstance.setSymbol(icon);
        });
    }

    /**
     * Each call builds a new manager around this assistant, so nothing held by one returned
     * manager is seen through another.
     */
    default SmartAccountingAssistantIMDBModuleRQLManager getSmartAccountingAssistantIMDBModulesRQLManager() {
        return new SmartAccountingAssistantIMDBModuleRQLManager(this);
    }

}
