/*
 * Default methods that let a consolidation assistant node act as an RQL resource, with domain-ID
 * handling and the parent resource delegated to the ConsolidationAssistantRQLManager of the
 * current SummaRoot. A read casts the implementing instance to ScriptProgramNode and AssistantNode
 * and copies name, parent, level, icon, description, group statement, slaves, children, status and
 * messages into the container. An update moves the node to the requested parent, then sets name,
 * description, warnings and hints, and icon from whatever the container supplies. The IMDB module
 * list is served by a new ConsolidationAssistantIMDBModuleRQLManager on each call.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes;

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
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.ConsolidatedStatementRQLUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.RQLConsolidatedStatementWorkspace;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes._message._ConsolidationAssistantRQLCapable;
import com.calnolio.summa.database.model.fi.rql.ModuleDependant;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.IteratorUtil;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * RQL-Capable für Konsolidierungsassistenten: liest und aktualisiert deren Eigenschaften.
 *
 */
public interface ConsolidationAssistantRQLCapable
    extends RQLConsolidatedStatementWorkspace
    , AssistantRQLCapableIF
    , ModuleDependant
{

    /**
     * Domain IDs are kept by the shared manager, so creating, registering and removing them all
     * pass this instance to the same object.
     */
    @Override
    default int createDomainID() {
        return SummaRoot.current().getConsolidationAssistantRQLManager().createDomainID(this);
    }

    @Override
    default void removeDomainID() {
        SummaRoot.current().getConsolidationAssistantRQLManager().removeDomainID(this);
    }

    @Override
    default void registerDomainID() {
        SummaRoot.current().getConsolidationAssistantRQLManager().registerDomainID(this);
    }

    @Override
    default  Resource getParentResource() {
        return SummaRoot.current().getConsolidationAssistantRQLManager();
    }

    @Read
    @SuppressWarnings({"unused"})
    default void readConsolidationAssistantRQLCapable(_ConsolidationAssistantRQLCapable.Read container) throws ResourceException {
        // getCastedInstance must yield a ScriptProgramNode that is also an AssistantNode;
        // otherwise the casts in this method throw ClassCastException.
        ScriptProgramNode castedThis = (ScriptProgramNode) getCastedInstance();
        Name name = RQLUtil.getName(castedThis);
        container.setName(RQLUtil.getName(castedThis));
        // The same Name, cast to NameData, also fills the AnyName field.
        container.setAnyName(AnyName.valueOf((NameData) name));
        Node parentNode = ((AssistantNode) castedThis).getParent();
        // A TaskableFolderNode parent is wrapped via ConsolidatedStatementRQLUtil; any other
        // parent must already be a RQLConsolidatedStatementWorkspace, or the cast fails.
        container.setParent(parentNode instanceof TaskableFolderNode
            ? ConsolidatedStatementRQLUtil.getWrappedParent(parentNode)
            : (RQLConsolidatedStatementWorkspace) parentNode
        );
        container.setLevel(FIUtil.calculateLevel(castedThis));
        container.setIcon(castedThis.getSymbol());
        container.setRowFormat(RQLUtil.getRowFormat(castedThis.getRowFormatID()));
        container.setDescription(RQLUtil.getBinary(castedThis.getMediaDocument()));
        container.setGroupStatement(ConsolidatedStatementRQLUtil.findConsolidatedFinancialStatement(castedThis));
        container.setSlavesIterator(SummaRoot.current().getMasterSlaveFacade().getSlavesFor(castedThis).iterator());
        // Only children that are RQLConsolidatedStatementWorkspace elements are listed, and other
        // child nodes are dropped. The list is built eagerly before its iterator is handed over.
        container.setChildrenIterator(castedThis.getChildren()
            .stream()
            .filter(element -> element instanceof RQLConsolidatedStatementWorkspace)
            .map(element -> (RQLConsolidatedStatementWorkspace) element).collect(Collectors.toList())
            .iterator()
        );
        // Execution state is mapped by enum constant name, so ExecutionStatus needs a constant for
        // every state name or valueOf throws IllegalArgumentException.
        container.setExecutionStatus(ExecutionStatus.valueOf(castedThis.getCurrentExecutionState().name()));
        container.setConfigurationStatus(castedThis.getRQLConfigurationState());

        Map<MessageType, List<Text>> messages = castedThis.getMessages();
        // With no messages, an empty iterator is set and row data is filled at once, skipping the
        // local class and the adapter below.
        if (messages.isEmpty()) {
            container.setWarningsAndHintsIterator(IteratorUtil.getEmptyIterator());
            container.fillRowData();
            return;
        }

        // Pairs a message type with one of its texts, because the map holds a list of texts per
        // type.
        final class WarningOrHint {
            private final MessageType type;
            private final Text text;

            private  WarningOrHint (MessageType type, Text text) {
                this.type = type;
                this.text = text;
            }

            private MessageType type() {
                return type;
            }

            private Text text() {
                return text;
            }
        }

        // Flattens the map into one pair per text. For example, a type with two texts and another
        // with one give three pairs, in the order the map iterates.
        Iterator<WarningOrHint> warningOrHintIterator = messages.entrySet().stream()
            .flatMap(entry -> entry.getValue().stream().map(text -> new WarningOrHint(entry.getKey(), text)))
            .iterator();

        // Lazy adapter: each next() pulls one pair and writes its type and text into the object
        // returned by container.getWarningsAndHints().
        container.setWarningsAndHintsIterator(new Iterator<_ConsolidationAssistantRQLCapable.Read.WarningsAndHints>() {
            @Override
            public boolean hasNext() {
                return warningOrHintIterator.hasNext();
            }

            @Override
            public _ConsolidationAssistantRQLCapable.Read.WarningsAndHints next() {
                _ConsolidationAssistantRQLCapable.Read.WarningsAndHints warningsAndHints = container.getWarningsAndHints();
                WarningOrHint next = warningOrHintIterator.next();
                warningsAndHints.setType(next.type());
                warningsAndHints.setText(next.text());
                return warningsAndHints;
            }
        });
        container.fillRowData();
    }

    @SuppressWarnings({"unused"})
    @Update
    default void updateConsolidationAssistantRQLCapable(_ConsolidationAssistantRQLCapable.Update container) throws ResourceException {
        ScriptProgramNode castedNode = (ScriptProgramNode) getCastedInstance();

        // The current parent, wrapped, is the default, so an update without a parent keeps the
        // assistant in place; only a null result leads to the error below.
        RQLHierarchyElement parent = container.getParent(ConsolidatedStatementRQLUtil.getWrappedParent(((AssistantNode) castedNode).getParent()));
        if (parent != null) {
            Node parentNode = ConsolidatedStatementRQLUtil.getUnwrapParent((RQLDirectoryElement) parent);
            try {
                // addChild runs only when the requested parent differs, so resending the current
                // parent does not re-add the node.
                if (!parentNode.equals(((AssistantNode) castedNode).getParent())) {
                    parentNode.addChild(castedNode);
                }
            } catch (ResourceException e) {
                // passThroughResourceException returns e itself, so the original exception is
                // rethrown unchanged.
                throw passThroughResourceException(e);
            }
        } else {
            // Raised when the container yields no parent; the message carries the assistant's name
            // as %1.
            throw new IllegalUserActionException(UIText.textDE("Bitte geben Sie ein Elternelement für den Assistenten '%1' an!").param("%1", (Data) castedNode.getName()).build());
        }

        // also set name
        Name name = container.getName(castedNode.getNameData().getGlobalName());
        // The name defaults to the node's current global name and is handed, with forceName as a
        // callback, to RQLParameterUpdateHelper.updateName.
        RQLParameterUpdateHelper.updateName(name, () -> castedNode.forceName((NameData) name));

        // also set description
        Binary description = container.getDescription(null);
        try {
            // A missing description (null default) leaves the existing media document untouched.
            if (description != null) {
                castedNode.getDescriptionSupport().setMediaDocument(RQLUtil.toMediaDocument(description));
            }
        } catch (ResourceException e) {
            throw passThroughResourceException(e);
        }

        // also set any warnings or hints
        _ConsolidationAssistantRQLCapable.Update.WarningsAndHints warningsAndHints = container.getWarningsAndHintsOrNull();
        try {
            // Existing warnings and hints are replaced only when the list is sent. An update
            // without the list keeps them.
            if (warningsAndHints != null) {
                castedNode.clearWarningsAndHints();
                while (warningsAndHints.next()) {
                    // Each row's type is mapped to MessageType by enum constant name, so an
                    // unknown name makes valueOf throw IllegalArgumentException after the old
                    // messages are already cleared. An empty list leaves no messages.
                    castedNode.addTextForMessageType(warningsAndHints.getText(), MessageType.valueOf(warningsAndHints.getType().name()));
                }
            }
        } catch (ResourceException e) {
            throw passThroughResourceException(e);
        }

        // also set icon
        Symbol icon = container.getIcon(null);
        // The icon defaults to null, and setSymbol is handed to
        // RQLParameterUpdateHelper.updateSymbol as a callback.
        RQLParameterUpdateHelper.updateSymbol(icon, () -> castedNode.setSymbol(icon));
    }

    /**
     * Liefert einen {@link ConsolidationAssistantIMDBModuleRQLManager} für diesen Konsolidierungsassistenten.
     *
     * @return ein neues Objekt von {@link ConsolidationAssistantIMDBModuleRQLManager} für diesen Assistenten.
     */
    @SuppressWarnings({"unused"})
    default ConsolidationAssistantIMDBModuleRQLManager getConsolidationAssistantIMDBModulesRQLManager() {
        return new ConsolidationAssistantIMDBModuleRQLManager(this);
    }

    /**
     * Leitet die übergebene {@link ResourceException} unverändert weiter.
     *
     * @param restResourceException die weiterzuleitende Exception
     * @return das übergebene Objekt selbst
     */
    private static ResourceException passThroughResourceException(ResourceException restResourceException) {
        return restResourceException;
    }
}
