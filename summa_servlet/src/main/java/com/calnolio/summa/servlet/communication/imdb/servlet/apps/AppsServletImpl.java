/*
 * Handles app requests: each endpoint looks up a model object by id through
 * IdentifiableManager.current(), casts it to the type it expects and delegates to it. Most
 * endpoints turn IdentifiableNotFoundException into ServerAccessException; a wrong object type
 * surfaces as ClassCastException. Program creation first builds a NewProgramSpec from the
 * blueprint folder's header, which yields the program type, the blueprint and the name
 * translations. The program type then picks createAppPair, createScriptPair or an inline
 * AppFactory.create call. Created or copied nodes are reported as ProgramNodeExecutionContainers,
 * each flagged by isConsolidationProgram, which checks the node's type and whether it has a
 * ConsolidatedFinancialStatementNode ancestor.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.apps;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.common.ide.RevisionContainer;
import com.calnolio.common.ide.RevisionID;
import com.calnolio.common.ide.io.IDECheckout;
import com.calnolio.common.ide.nodes.mainclasses.ProgramType;
import com.calnolio.common.ide.nodes.util.ObjectContainer;
import com.calnolio.common.ide.util.Pair;
import com.calnolio.document.locale.TranslatableString;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.sarah.database.apps.AppFactory;
import com.calnolio.sarah.database.apps.AppProvider;
import com.calnolio.sarah.database.apps.Blueprint;
import com.calnolio.sarah.database.apps.BlueprintFolder;
import com.calnolio.sarah.database.apps.DefaultBlueprint;
import com.calnolio.sarah.database.apps.ExecutableSource;
import com.calnolio.sarah.database.apps.ModuleOwner;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.tree.FolderNode;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.server.model.util.SequenceExecuteException;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.AppsServlet;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.sarah.shared.container.AppCopyContainer;
import com.calnolio.sarah.shared.container.ProgramNodeExecutionContainer;
import com.calnolio.sarah.shared.container.excel.ReportExportContainer;
import com.calnolio.summa.database.apps.AppNode;
import com.calnolio.summa.database.apps.AppWorkspace;
import com.calnolio.summa.database.apps.AssistantNode;
import com.calnolio.summa.database.apps.AssistantReportNode;
import com.calnolio.summa.database.apps.ProgramNode;
import com.calnolio.summa.database.apps.ScriptAppWorkspace;
import com.calnolio.summa.database.apps.ScriptProgramNode;
import com.calnolio.summa.database.apps.YouniversalAppAssistantNode;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.fi.MessageType;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.ConsolidatedFinancialStatementNode;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.MultidimensionalTaskableFolderNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.FinancialStatementServletImpl;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import ln.base_data.DataContainer;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.LanguageTag;
import ln.base_data.other.UUID;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Method prefix "create" -- new PersistentObject is persisted to the model data,
 * Method prefix "read" -- creates internal information
 * Method prefix "do" -- acts like read but also writes
 * Method prefix "update" -- updates existing information
 *
 * program node -- instance of the program inside Summa diagrams (tree)
 * workspace -- frame for middleware specific classes
 */
public class AppsServletImpl extends AbstractIMDBServlet implements AppsServlet {
    @Override
    public void createProgramWorkspace(@NotNull IdentifiableView parentFolder, @NotNull IdentifiableView blueprintFolder, final String name) {
        // The AppProvider returned by doCreateProgramWorkspace is discarded, so the caller gets no
        // handle to the new node.
        doCreateProgramWorkspace(parentFolder, blueprintFolder, name);
    }

    @Override
    public ProgramNodeExecutionContainer createProgramTreeNode(@NotNull IdentifiableView parentView, @NotNull IdentifiableView blueprintFolder, String name) {
        Pair<AppProvider, IdentifiableView> pair = doCreateProgramTreeNode(parentView, blueprintFolder, name);

        // The provider is cast to Identifiable only to pass it to isConsolidationProgram, which
        // answers false for anything that is not a ProgramNode. The view may be null if the helper
        // produced no node.
        return new ProgramNodeExecutionContainer(pair.getSecond(), isConsolidationProgram((Identifiable) pair.getFirst()));
    }

    @Override
    public void updateAppState(long programNodeId, @NotNull AppsServlet.AppState state) {
        // The lookup is generic in its return type, so an id of another type fails with
        // ClassCastException at this assignment. No ServerAccessException is thrown here, unlike
        // the lookups below.
        ProgramNode programNode = IdentifiableManager.current().getIdentifiableThrowRuntimeException(programNodeId);
        programNode.setAppState(state);
    }

    @Override
    public @NotNull IDECheckout readCheckout(long executableSourceId, RevisionID revisionID) {
        // The revision id is passed through unchanged; what a null or unknown revision yields is
        // up to ExecutableSource.getCheckout.
        ExecutableSource executableSource = IdentifiableManager.current().getIdentifiableThrowRuntimeException(executableSourceId);

        return executableSource.getCheckout(revisionID);
    }

    @Override
    public @NotNull List<IdentifiableView> readExecutableSources() {
        List<IdentifiableView> result = new ArrayList<>();

        // Every ExecutableSource in the class index is turned into a view, so the result is empty
        // when the index is empty.
        Iterator<ExecutableSource> executableSourceIterator = SummaIndexManager.current().getExecutableSourceClassIndex().getAllElements();
        while (executableSourceIterator.hasNext()) {
            ExecutableSource executableSource = executableSourceIterator.next();
            result.add(executableSource.createIdentifiableView());
        }

        //sort alphabetically
        result.sort((IdentifiableView o1, IdentifiableView o2) ->
                String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName()));

        // Example: names "beta", "Alpha", "gamma" come back as "Alpha", "beta", "gamma". List.sort
        // is stable, so names equal ignoring case keep their index order. A null name makes the
        // comparator throw NullPointerException.
        return result;
    }

    @Override
    public Text readSoftwareVersion(long id) throws ServerAccessException {
        try {
            // The id must resolve to a DefaultBlueprint. Only the not-found case is wrapped; a
            // different type throws ClassCastException.
            return ((DefaultBlueprint) IdentifiableManager.current().getIdentifiable(id)).getSoftwareVersion();
        }
        catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public String executeReadingDownloadResource(long id) throws ServerAccessException {
        try {
            // Both a missing id and an IOException while downloading reach the caller as
            // ServerAccessException.
            return ((Blueprint) IdentifiableManager.current().getIdentifiable(id)).downloadResource();
        } catch (IdentifiableNotFoundException | IOException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public void createBlueprint(long folderId, long executableSourceId, @NotNull UUID dbUUID) throws ServerAccessException {
        try {
            // Both lookups run before the blueprint is constructed, so an unknown source or folder
            // id creates nothing.
            ExecutableSource es = (ExecutableSource) IdentifiableManager.current().getIdentifiable(executableSourceId);
            BlueprintFolder folder = (BlueprintFolder) IdentifiableManager.current().getIdentifiable(folderId);
            DefaultBlueprint blueprint = new DefaultBlueprint(es, dbUUID);
            // Setting the parent attaches the new blueprint to the folder; without this line it
            // would not appear under any folder.
            blueprint.setParent(folder);
        }
        catch (IdentifiableNotFoundException e) { throw new ServerAccessException(e); }
    }

    @Override
    public void createBlueprint(long folderId, @NotNull String url) throws ServerAccessException {

        try {
            BlueprintFolder folder = (BlueprintFolder) IdentifiableManager.current().getIdentifiable(folderId);
            // This variant builds the blueprint from a URL instead of an executable source and
            // attaches it the same way.
            DefaultBlueprint blueprint = new DefaultBlueprint(url);
            blueprint.setParent(folder);
        }
        catch (IdentifiableNotFoundException exception) {
            throw new ServerAccessException(exception);
        }
    }

    @Override
    public AppCopyContainer createCopyOfAppContainingNodes(IdentifiableView destination, IdentifiableView[] appNodes) throws ServerAccessException {
        final AppCopyContainer copyContainer = new AppCopyContainer();

        final Node parent;

        try {
            parent = (Node)IdentifiableManager.current().getIdentifiable(destination.getObjectID());
            // One context is shared by every node in the loop. It collects the updated and omitted
            // apps that are copied into the result after the loop.
            FinancialStatementServletImpl.AppCopyContext copyContext = new FinancialStatementServletImpl.AppCopyContext(parent, "appState");

            for (IdentifiableView appNodeView : appNodes) {
                final Node appNode = (Node) IdentifiableManager.current().getIdentifiable(appNodeView.getObjectID());
                // A ProgramNode whose app refuses copying is skipped entirely. No copy is made,
                // and none of its subtree is scanned or collected here.
                if (appNode instanceof ProgramNode && !((ProgramNode) appNode).getApp().canBeCopied(copyContext)) {
                    continue;
                }
                final Node child = (Node) appNode.createCopy(parent, copyContext);
                
                parent.addChild(child);
                
                // The version scan walks the original node's subtree, but execution containers are
                // collected from the new copy.
                if (child != null) {
                    appNode.getTreeIterator().forEachRemaining(node -> {
                        // Only assistant nodes reporting a newer version are listed. They go into
                        // the same updatedApps list that later also receives the context's updated
                        // apps, and no duplicates are removed.
                        if (node instanceof YouniversalAppAssistantNode && ((YouniversalAppAssistantNode) node).hasNewVersion()) {
                            copyContainer.getUpdatedApps().add(node.createIdentifiableView());
                        }
                    });
                    // Every AppProvider in the copied subtree, the copy itself included, gets an
                    // execution container so the caller can run them.
                    collectAppProviderChildren(child, copyContainer.getExecutionContainers());
                }
            }
            
            // These are appended only after all nodes have been processed, because the context
            // gathers them across the whole loop.
            for (ModuleOwner owner : copyContext.getUpdatedApps()) {
                copyContainer.getUpdatedApps().add(owner.createIdentifiableView());
            }
            for (ModuleOwner owner : copyContext.getOmittedApps()) {
                copyContainer.getOmittedApps().add(owner.createIdentifiableView());
            }
            // With an empty appNodes array the container holds only what the fresh context
            // reports.
            return copyContainer;
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public void updateBlueprintByFile(long blueprintId, String fileName) throws ServerAccessException {
        Blueprint blueprint;
        try {
            // The id must resolve to a DefaultBlueprint. IO failures while replacing the file are
            // wrapped like a missing id.
            blueprint = (Blueprint) IdentifiableManager.current().getIdentifiable(blueprintId);
            ((DefaultBlueprint)blueprint).updateToNewFile(fileName);
        } catch (IdentifiableNotFoundException | IOException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public RevisionContainer readHeadRevision(long executableSourceId) throws ServerAccessException {
        try {
            // The id must resolve to an ExecutableSource; the head revision comes straight from
            // it.
            final ExecutableSource identifiable = (ExecutableSource)IdentifiableManager.current().getIdentifiable(executableSourceId);
            return identifiable.getHeadRevision();
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public List<RevisionContainer> readRevisionContainers(long blueprintId) throws ServerAccessException {
        try {
            // The id is resolved as an ExecutableSource, not as a Blueprint, and its revision list
            // is returned as it comes.
            final ExecutableSource identifiable = (ExecutableSource) IdentifiableManager.current().getIdentifiable(blueprintId);
            return identifiable.getRevisionContainers();
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public AppContainer readAppContainer(long appProviderId) throws ServerAccessException {
        try {
            // Any AppProvider can answer here; its container is returned without changes.
            final AppProvider identifiable = (AppProvider)IdentifiableManager.current().getIdentifiable(appProviderId);
            return identifiable.getAppContainer();
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public void updateToHead(long blueprintId) throws ServerAccessException {
        try {
            // The id is cast to Blueprint and then to DefaultBlueprint, so only a DefaultBlueprint
            // passes both casts.
            final Blueprint identifiable = (Blueprint) IdentifiableManager.current().getIdentifiable(blueprintId);
            ((DefaultBlueprint)identifiable).updateToHead();
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public void createPlatformAssistantNode(long parentId, @NotNull Name name, String programId) throws ServerAccessException {
        try {
            final Node node = (Node)IdentifiableManager.current().getIdentifiable(parentId);
            // The program id and name go straight into the new assistant node, which is not
            // attached to anything yet.
            final YouniversalAppAssistantNode assistantNode = new YouniversalAppAssistantNode(programId, name);
            // The node is attached to the parent before installApp and runFinalization run, and
            // finalization runs last.
            node.addChild(assistantNode);
            assistantNode.installApp();
            assistantNode.runFinalization();
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    /**
     * Replaces the assistant's messages. Only the lookup sits in the try, so just a missing id
     * becomes ServerAccessException.
     */
    public void createHintsAndWarnings(long assistantId, List<TranslatableString> hints, List<TranslatableString> warnings) throws ServerAccessException {
        final YouniversalAppAssistantNode assistantNode;
        try {
            assistantNode = (YouniversalAppAssistantNode) IdentifiableManager.current().getIdentifiable(assistantId);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
        // Clearing first makes each call replace the earlier messages instead of adding to them. A
        // null list throws NullPointerException after the old messages are already gone.
        assistantNode.clearWarningsAndHints();
        // Warnings are added before hints, each tagged with its message type.
        warnings.forEach(warning -> assistantNode.addTextForMessageType(warning, MessageType.WARNING));
        hints.forEach(hint -> assistantNode.addTextForMessageType(hint, MessageType.HINT));
    }

    @Override
    public byte[] readAssistantModelBytes(long assistantId) throws ServerAccessException {
        try {
            final YouniversalAppAssistantNode node = (YouniversalAppAssistantNode) IdentifiableManager.current().getIdentifiable(assistantId);
            // The configuration bytes are returned as the node holds them.
            return node.getConfigurationData();
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public @NotNull Set<NameData<?>> readConsoAreasWithoutAuditTrailsForAssistant(long assistantNodeId, Set<Long> sourceAreaIds) throws ServerAccessException {
        try {
            AssistantNode assistantNode = (AssistantNode) IdentifiableManager.current().getIdentifiable(assistantNodeId);
            // The source area ids are passed unchanged; the node decides which conso areas lack
            // audit trails.
            return assistantNode.getConsoAreasWithoutAuditTrails(sourceAreaIds);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public @NotNull List<ReportExportContainer> readSubsidiaryReports(long folderNodeId) throws ServerAccessException {
        List<ReportExportContainer> reports = new ArrayList<>();
        try {
            // The id must resolve to a MultidimensionalTaskableFolderNode, although the walk
            // itself needs only a FolderNode.
            collectSubsidiaryReports((MultidimensionalTaskableFolderNode) IdentifiableManager.current().getIdentifiable(folderNodeId), reports);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
        // Callers get a read-only view, so adding to it throws UnsupportedOperationException. An
        // empty folder gives an empty list.
        return Collections.unmodifiableList(reports);
    }

    // walks non-empty sub folders recursively and collects the data of all assistant reports
    private void collectSubsidiaryReports(FolderNode folderNode, List<ReportExportContainer> reports) {
        // The raw double cast lets the children be read as Nodes whatever type getChildren
        // declares.
        for (Node child : (List<Node>) (List) folderNode.getChildren()) {
            // The report check comes first, so a node that is a report is never descended into,
            // even if it were also a folder. Reports are gathered depth-first in child order.
            if (child instanceof AssistantReportNode) {
                byte[] reportData = ((AssistantReportNode) child).getReportData();
                reports.add(new ReportExportContainer(child.getName().stringValue(), reportData));
            }
            else if (child instanceof FolderNode && child.getChildCount() > 0) {
                collectSubsidiaryReports((FolderNode) child, reports);
            }
        }
    }

    /**
     * Creates a program node directly in a tree. Only APP and SCRIPT are handled; DASHBOARD, which
     * doCreateProgramWorkspace accepts, ends in IllegalStateException here.
     */
    @NotNull
    public static Pair<AppProvider, IdentifiableView> doCreateProgramTreeNode(@NotNull IdentifiableView view, @NotNull IdentifiableView blueprintFolder, String name) {
        final NewProgramSpec newProgramSpec = new NewProgramSpec(blueprintFolder, name);
        switch (newProgramSpec.programType.getValue()) {
            case APP:
                // The supplier hands back the blueprint NewProgramSpec already loaded, so it is
                // not looked up a second time.
                return createAppPair(newProgramSpec.name, newProgramSpec.translations, view, () -> newProgramSpec.blueprint);
            case SCRIPT:
                // With forWorkspace false the script node is built with the tree parent and no
                // workspace wraps it.
                return createScriptPair(newProgramSpec.name, newProgramSpec.translations, view, () -> newProgramSpec.blueprint, false);
            // new types should go here
            default:
                throw new IllegalStateException("App type " + newProgramSpec.programType.getValue() + "not handled");
        }
    }

    /**
     * Creates a program together with a workspace in a folder. APP and DASHBOARD share one branch
     * and SCRIPT goes through createScriptPair.
     */
    public static AppProvider doCreateProgramWorkspace(IdentifiableView parentFolder, IdentifiableView blueprintFolder, String name) throws SequenceExecuteException {

        // TODO update workspace on changing blueprint

        // TODO add deleting of app/workspace on initializing error

        final NewProgramSpec newProgramSpec = new NewProgramSpec(blueprintFolder, name);
        switch (newProgramSpec.programType.getValue()) {
            case APP:
            case DASHBOARD:
                // The one-element array lets the lambda hand the new AppNode out, since a lambda
                // can only capture effectively final locals.
                final AppNode[] appNode = new AppNode[1];
                AppFactory.create(
                        app -> {
                            // The AppNode is built from the app passed in by AppFactory and marked
                            // INITIALIZED before it is wrapped.
                            appNode[0] = new AppNode(newProgramSpec.name, newProgramSpec.translations, app);
                            appNode[0].setAppState(AppState.INITIALIZED);
                            // The parent folder is looked up inside the factory callback, so its
                            // lookup runs during AppFactory.create.
                            final AbstractFolder abstractFolder = (AbstractFolder) IdentifiableManager.current()
                                .getIdentifiable(parentFolder.getObjectID());
                            // The workspace is what the callback returns to AppFactory; the
                            // AppNode inside it is what this method returns.
                            final AppWorkspace workspace = new AppWorkspace(newProgramSpec.name, newProgramSpec.translations, appNode[0]);
                            workspace.setParent(abstractFolder);
                            return workspace; },
                        () -> newProgramSpec.blueprint);
                return appNode[0];
            case SCRIPT:
                // forWorkspace true makes createScriptPair wrap the script node in a
                // ScriptAppWorkspace under the folder. Only the provider half of the pair is
                // returned.
                return createScriptPair(newProgramSpec.name, newProgramSpec.translations, parentFolder, () -> newProgramSpec.blueprint, true).getFirst();
                // new types should go here - see createProgramTreeNode method for example
            default:
                throw new IllegalStateException("App type " + newProgramSpec.programType.getValue() + "not handled");
        }
    }

    /**
     * Collects app providers from a subtree using an explicit stack instead of recursion. The
     * start node counts too.
     */
    public static void collectAppProviderChildren(Node serverNode, List<ProgramNodeExecutionContainer> containerList) {
        final Deque<Node> nodes = new ArrayDeque<>();
        nodes.push(serverNode);
        while (!nodes.isEmpty()) {
            final Node currentNode = nodes.pop();
            for (Node child : (List<Node>) (List) currentNode.getChildren()) {
                // Children are pushed in order and popped in reverse. For a root with children A
                // then B, B and its subtree are visited before A.
                nodes.push(child);
            }
            // The walk also descends into an AppProvider's children, so nested providers each get
            // their own container.
            if (currentNode instanceof AppProvider) {
               containerList.add(new ProgramNodeExecutionContainer(currentNode.createIdentifiableView(), isConsolidationProgram((Identifiable) currentNode)));
            }
        }
    }

    /**
     * Reads the blueprint's file header to get the program type and builds the locale-keyed name
     * map used when the program nodes are constructed.
     */
    private static class NewProgramSpec {

        NewProgramSpec(IdentifiableView blueprintId, String name) {
            // The container starts at UIName.NIL and is overwritten at once with the header's
            // program name.
            final DataContainer<UIName> dataContainer = new DataContainer<>(UIName.NIL);
            this.name = name;

            // The current UI language decides whether the requested name matches the header's
            // default name.
            final LanguageTag languageTag = UILocaleManager.getTranslationService().getLanguageTag();
            // Unlike the servlet endpoints, a failed lookup here is not turned into
            // ServerAccessException.
            blueprint = (DefaultBlueprint) ModelRoot.current().getIdentifiableManager()
                    .getIdentifiableThrowRuntimeException(blueprintId.getObjectID());
            // The program type comes from the blueprint header, not from the caller, and drives
            // the switches in the create methods.
            programType.setValue(blueprint.getIDEFileHeader().getProgramType());
            dataContainer.setValue(blueprint.getIDEFileHeader().getProgramName());
            //fill up the name container
            final ObjectIterable<RMap.RMapEntry<LanguageTag, Name>> localizedTexts = dataContainer.getValue().getLocalizedTexts();

            //find out what languages are available
            final ObjectIterable<RMap.RMapEntry<LanguageTag, Name>> availableProgramNameIter = localizedTexts
                    .filter(e -> !e.key().getLanguageCode().isNIL());
            //default should be language tag
            final long defaultCount = availableProgramNameIter
                    .filter(e -> e.key().equals(languageTag))
                    .filter(e -> e.value().stringValue().equals(name)).count();
            // Example: UI tag en, header names en "Ledger" and de "Hauptbuch". A requested name
            // "Ledger" counts 1, so both entries are copied. "My Ledger" counts 0, so the map
            // holds only the en key with "My Ledger".
            if (defaultCount == 0) {
                // When the name does not match, the header's translations are dropped, so other
                // languages get no entry at all.
                translations.put(ModelLocaleManager.getUILocaleKey(languageTag), this.name);
            }
            else {
                // Entries whose language code is NIL were filtered out above, so only real
                // languages reach the map.
                availableProgramNameIter.forEach(entry ->
                        translations.put(ModelLocaleManager.getUILocaleKey(entry.key()) , entry.value().stringValue()));
            }
        }

        /**
         * Loaded once here and later handed to AppFactory through a supplier by the create
         * methods.
         */
        private final DefaultBlueprint blueprint;
        /**
         * Holds the header's program type; the create switches read it through getValue.
         */
        private final ObjectContainer<ProgramType> programType = new ObjectContainer<>();
        /**
         * Keys come from ModelLocaleManager.getUILocaleKey and values are plain strings, although
         * the map is typed to Object.
         */
        private final Map<String , Object> translations = new HashMap<>();
        /**
         * The caller's requested name, used as the node name whatever the translation map holds.
         */
        private final String name;
    }

    /**
     * Builds a script program node through AppFactory and returns it with a view. forWorkspace
     * chooses between a folder workspace and a tree child.
     */
    private static Pair<AppProvider, IdentifiableView> createScriptPair(String name,
                                                                  Map<String , Object> translations,
                                                                  IdentifiableView parentFolder,
                                                                  Supplier<Blueprint> blueprintSource,
                                                                  boolean forWorkspace) throws SequenceExecuteException {
        final ScriptProgramNode[] scriptProgramNode = new ScriptProgramNode[1];

        AppFactory.create(
            moduleNode -> {
                // In the workspace case the node gets no tree parent and is marked INITIALIZED;
                // the workspace is returned to AppFactory instead of the node.
                if (forWorkspace) {
                    final AbstractFolder abstractFolder = (AbstractFolder) IdentifiableManager.current()
                        .getIdentifiable(parentFolder.getObjectID());
                    scriptProgramNode[0] = new ScriptProgramNode(name,
                        translations, moduleNode);
                    scriptProgramNode[0].setAppState(AppState.INITIALIZED);
                    final ScriptAppWorkspace workspace = new ScriptAppWorkspace(name, translations, scriptProgramNode[0]);
                    workspace.setParent(abstractFolder);
                    return workspace;
                }
                else {
                    // In the tree case the parent node is passed to the node's constructor, and
                    // the node itself is returned to AppFactory.
                    final Node parent = (Node) IdentifiableManager.current().getIdentifiable(parentFolder.getObjectID());
                    scriptProgramNode[0] = new ScriptProgramNode(name, translations, moduleNode, parent);
                    return scriptProgramNode[0];
                }
            },
            blueprintSource);

        // The view is built inside executeOnBaseIMDB and carried out through a one-element array.
        final IdentifiableView[] view = new IdentifiableView[1];
        AppFactory.executeOnBaseIMDB(() -> {
            try {
                final ScriptProgramNode node = scriptProgramNode[0];
                // If AppFactory left no node, the view stays null and the pair carries nulls.
                view[0] = node != null ? node.createIdentifiableView() : null;
            } catch (Exception e) {
                throw e;
            }
        });
        // The first element is the node from the callback, not the workspace, even when
        // forWorkspace is true.
        return Pair.create(scriptProgramNode[0], view[0]);
    }

    /**
     * Builds an AppNode under a tree parent and returns it with a view. The parent is looked up
     * inside the factory callback.
     */
    private static Pair<AppProvider, IdentifiableView> createAppPair (String name,
                                                                      Map<String , Object> translations,
                                                                      IdentifiableView parentNodeId,
                                                                      Supplier<Blueprint> blueprintSource) throws SequenceExecuteException {
        // The cast assumes AppFactory.create returns the object the callback built, here the
        // AppNode.
        final AppNode initialNode = (AppNode) AppFactory.create(
                app -> new AppNode(
                        name,
                        translations,
                        app,
                        (Node) IdentifiableManager.current().getIdentifiable(parentNodeId.getObjectID())
                ),
                blueprintSource);
        final IdentifiableView[] initialNodeView = new IdentifiableView[1];
        // As in createScriptPair, the view is created inside executeOnBaseIMDB; a null node gives
        // a null view.
        AppFactory.executeOnBaseIMDB(() -> {
            try {
                initialNodeView[0] = initialNode != null ? initialNode.createIdentifiableView() : null;
            } catch (Exception e) {
                throw e;
            }
        });
        return Pair.create(initialNode, initialNodeView[0]);
    }


    /**
     * A null or non-ProgramNode argument gives false, and so does any ProgramNode other than a
     * script or app node.
     */
    private static boolean isConsolidationProgram(@Nullable Identifiable programNode) {
        if (!(programNode instanceof ProgramNode)) {
            return false;
        }
        final ProgramNode node = (ProgramNode) programNode;
        // Both cases need the CONSOLIDATION type, but they read the ancestry the opposite way. A
        // script node counts only below a ConsolidatedFinancialStatementNode, an AppNode only when
        // no such ancestor exists.
        return node.getProgramType() == ProgramNode.ProgramType.CONSOLIDATION &&
                (programNode instanceof ScriptProgramNode ? findConsolidatedParent((ScriptProgramNode) programNode) != null :
                        programNode instanceof AppNode && findConsolidatedParent((AppNode) programNode) == null);
    }

    /**
     * Returns the nearest ConsolidatedFinancialStatementNode ancestor, or null after passing the
     * root. The node itself is never checked.
     */
    @Nullable
    private static ConsolidatedFinancialStatementNode findConsolidatedParent(@NotNull Node node) {
        // reimplement with iterator over all parents
        Node parent = node.getParent();
        while (parent != null) {
            if (parent instanceof ConsolidatedFinancialStatementNode) {
                return (ConsolidatedFinancialStatementNode) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

}
