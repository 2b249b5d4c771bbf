/*
 * Keeps one session's view of the data levels as a writable tree of named references and a flat
 * list of converted data levels, each exposed through a binding that filters entries by the
 * session's permissions. Callers fill both collections through resetContents and then feed
 * database model events into onModelEvent. That method converts affected objects on the calling
 * thread and passes the list and tree mutations it makes to actorAccess as runnables. Public
 * methods create or look up a data level after permission checks, which throw
 * ActorRuntimeException carrying a NO_PERMISSION failure.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.datalevel;

import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.binding.TrivialBinding;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.collection.tree.WBranch;
import com.calnolio.base.collection.tree.WNode;
import com.calnolio.base.collection.tree.WTree;
import com.calnolio.base.time.MonthOfYear;
import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.fi_api.common.CustomFailureReason;
import com.calnolio.fi_api.common.GenericIdentifiableRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.bindings.ListBinding;
import com.calnolio.fi_api.common.bindings.ListFilterModification;
import com.calnolio.fi_api.common.bindings.TreeBinding;
import com.calnolio.fi_api.common.bindings.TreeFilterModification;
import com.calnolio.fi_api.datalevel.DataLevel;
import com.calnolio.fi_api.datalevel.DataLevelRef;
import com.calnolio.fi_api.datalevel.PlanningDataLevelRef;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.database.notification.SortChildrenEvent;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevelElement;
import com.calnolio.summa.database.model.datalevel.TimeLevelFolder;
import com.calnolio.summa.database.model.datalevel.TimeLevelModel;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor._internal.AbstractDataModelHandler;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;

/**
 * A handler that provides a permission-filtered tree and list of all data levels.
 */
final class DataLevelStore extends AbstractDataModelHandler {

    /**
     * Starts as a single placeholder branch with oid -1, so the tree has a root until
     * resetContents replaces it.
     */
    private final WTree<NamedRef> tree = WTree.of(
            WBranch.of(
                    NamedRef.of(GenericIdentifiableRef.of(-1L), "Placeholder before reset")
            )
    );

    /**
     * Permission-filtered view over tree, returned by tree().
     */
    private final TreeBinding<NamedRef> treeBinding;

    /**
     * Unfiltered list; in this class it is mutated only inside runnables passed to actorAccess.
     */
    private final WList<DataLevel> dataLevelList = WList.of();

    private final ListBinding<DataLevel> listBinding;

    DataLevelStore(final String sessionId, final Consumer<Runnable> actorAccess) {
        super(actorAccess);
        // Wraps the raw tree unchanged and layers the session's tree permission filter on top, so
        // readers of tree() see only permitted nodes.
        this.treeBinding = TreeBinding.modifyTree(
                TrivialBinding.of(tree),
                new TreeFilterModification<>(tree, new DataLevelTreePermissionFilter(sessionId))
        );
        // The registered listener ignores every event.
        treeBinding.value().onTreeChanged(event -> { });
        // Same layering as the tree: the raw list is filtered per session by
        // DataLevelListPermissionFilter.
        this.listBinding = ListBinding.modifyList(
                TrivialBinding.of(dataLevelList),
                new ListFilterModification<>(
                        new DataLevelListPermissionFilter(sessionId)
                )
        );
        listBinding.value().onListChanged(event -> { });
    }

    public RList<DataLevel> dataLevels() {
        return listBinding.value();
    }

    public RTree<NamedRef> tree() {
        return treeBinding.value();
    }

    /**
     * Fails with NO_PERMISSION before anything is created unless the session may configure time
     * levels. The first and last months of the interval become a month range, and the new level is
     * placed in the time level model's root folder.
     */
    public DataLevelRef newPlanningDataLevel(final String name, final MonthOfYearInterval dateRange) {
        checkConfigurePermission();
        final MonthOfYear first = dateRange.first();
        final MonthOfYear last = dateRange.last();
        final PlanningTimeLevel version = PlanningTimeLevel.createPlanningTimeLevel(
                PeriodFactory.createMonthRange(
                        Month.create(first.year(), first.month()),
                        Month.create(last.year(), last.month())
                ),
                NameAndAttributes.valueOf(Name.valueOf(name)),
                true,
                SummaRoot.current().getTimeLevelModel().getTimeLevelRootFolder(),
                null
        );
        // The new level is initialised right after creation with the current session user's name,
        // and the returned ref wraps its object id.
        PlanningTimeLevel.initPlanningTimeLevel(version, -1L, Map.of(), SessionManager.currentSession().getSessionUser().getName());
        return PlanningDataLevelRef.of(version.getObjectID());
    }

    /**
     * The permission check runs before the object is loaded. checkWorkspaceElement then rejects
     * objects outside the data level workspace with a bad-request failure before conversion.
     */
    public DataLevel lookupDataLevel(final DataLevelRef dataLevel) {
        checkShowPermission(dataLevel);
        return DataLevelConverter.convert(
                checkWorkspaceElement(
                        IdentifiableManager.current().getIdentifiableThrowRuntimeException(dataLevel.oid)
                )
        );
    }

    /**
     * Turns a model object into the tree payload; onModelEvent uses it to locate the parent node
     * of inserts and removals.
     */
    @Override
    protected NamedRef convertIdentifiable(final Identifiable identifiable) {
        return DataLevelConverter.toNamedRef(identifiable);
    }

    /**
     * Converts a tree data node into the same NamedRef payload form as convertIdentifiable.
     */
    @Override
    protected NamedRef convertTreeDataNode(final TreeDataNode node) {
        return DataLevelConverter.convertNode(node);
    }


    /**
     * Replaces list and tree content with the given arguments.
     */
    void resetContents(final RList<DataLevel> dataLevelList, final WNode<NamedRef> tree) {
        // Both replacements share one runnable, so list and tree are swapped together, the list
        // first.
        actorAccess.accept(() -> {
            this.dataLevelList.reset(dataLevelList);
            this.tree.reset(tree);
        });
    }

    /**
     * Dispatches on the event's type; events of any other type change nothing.
     */
    void onModelEvent(final ModelEvent event) {
        if (event instanceof IdentifiableInsertEvent) {
            final IdentifiableInsertEvent insertEvent = (IdentifiableInsertEvent) event;
            final Identifiable insertedChild = insertEvent.getInsertedChild();
            // An inserted TimeLevel adds one converted entry. An inserted folder instead walks its
            // whole subtree and adds every TimeLevel found at any depth.
            if (insertedChild instanceof TimeLevel) {
                final DataLevel dataLevel = DataLevelConverter.convert(insertedChild);
                actorAccess.accept(() -> dataLevelList.inject(dataLevel));
            } else if (insertedChild instanceof TimeLevelFolder) {
                final IList<DataLevel> list = streamTree(
                        insertedChild,
                        identifiable -> {
                            try {
                                return identifiable instanceof TimeLevelFolder
                                        ? ((TimeLevelFolder) identifiable).getChildren().stream()
                                        : Stream.empty();
                            } catch (final ActorRuntimeException e) {
                                throw e;
                            }
                        }
                )
                        .filter(identifiable -> identifiable instanceof TimeLevel)
                        .map(identifiable -> (TimeLevel) identifiable)
                        .map(DataLevelConverter::convert)
                        .collect(IList.collector());
                actorAccess.accept(() -> dataLevelList.injectAll(list));
            }
            // This tree step runs for every inserted child type, not only the two list cases
            // above.
            final NamedRef parent = convertIdentifiable(insertEvent.getParent());
            final int index = insertEvent.getInsertedChildIndex();
            // The branch copies the inserted object's hierarchy, expanding only folders. It is
            // built outside actorAccess and only attached inside it.
            final WBranch<NamedRef> child = createBranchWithChildHierarchy(
                    insertedChild,
                    identifiable -> identifiable instanceof TimeLevelFolder,
                    identifiable -> ((TimeLevelFolder) identifiable).getChildren()
            );
            actorAccess.accept(() -> {
                try {
                    // If the parent node is not in the tree, the branch is dropped and the tree
                    // stays unchanged.
                    if (tree.contains(parent)) {
                        tree
                                .node(parent)
                                .asBranch()
                                .children()
                                .injectAt(index, child);
                    }
                } catch (final ActorRuntimeException e) {
                    throw e;
                }
            });
        } else if (event instanceof IdentifiableRemoveEvent) {
            // First removes list entries whose oid equals the removed child's oid.
            final IdentifiableRemoveEvent removeEvent = (IdentifiableRemoveEvent) event;
            actorAccess.accept(() -> {
                try {
                    // extractIf takes out every matching entry, not only the first.
                    dataLevelList.extractIf(
                            dataLevel -> {
                                try {
                                    return dataLevel.ref().oid == removeEvent.getRemovedChildOID();
                                } catch (final ActorRuntimeException e) {
                                    throw e;
                                }
                            }
                    );
                } catch (final ActorRuntimeException e) {
                    throw e;
                }
            });
            // Then detaches the child at the event's index under the parent and drops list entries
            // matching any of its descendants, which covers levels nested inside a removed folder.
            // If the parent is absent from the tree, only the first step takes effect.
            final NamedRef parent = convertIdentifiable(removeEvent.getParent());
            actorAccess.accept(() -> {
                if (tree.contains(parent)) {
                    tree
                            .node(parent)
                            .asBranch()
                            .children()
                            .extractAtReturningElement(removeEvent.getRemovedChildIndex())
                            .descendants()
                            .forEach(
                                    namedRefRNode -> dataLevelList.extractIf(
                                            dataLevel -> {
                                                try {
                                                    return dataLevel.ref().oid == namedRefRNode.payload().oid();
                                                } catch (final ActorRuntimeException e) {
                                                    throw e;
                                                }
                                            }
                                    )
                            );
                }
            });
        } else if (event instanceof IdentifiableEditEvent) {
            final IdentifiableEditEvent editEvent = (IdentifiableEditEvent) event;
            final Identifiable identifiable = editEvent.getIdentifiable();
            // An edited TimeLevel replaces the first list entry with the same oid in place,
            // keeping its position. If no entry matches, nothing is added.
            if (identifiable instanceof TimeLevel) {
                final DataLevel dataLevel = DataLevelConverter.convert(identifiable);
                actorAccess.accept(() -> {
                    final int indexOfPreviousContent = dataLevelList.indexOfFirstMatch(
                            dl -> {
                                try {
                                    return dl.ref().oid == dataLevel.ref().oid;
                                } catch (final ActorRuntimeException e) {
                                    throw e;
                                }
                            }
                    );
                    // indexOfFirstMatch yields a negative index when nothing matches, so the
                    // replacement is skipped.
                    if (indexOfPreviousContent >= 0) {
                        dataLevelList.replaceAt(indexOfPreviousContent, dataLevel);
                    }
                });
            }
            // Tree nodes are updated for every edited object, whether or not it is a TimeLevel.
            applyEditEvent(editEvent, tree);
        } else if (event instanceof SortChildrenEvent) {
            final SortChildrenEvent sortEvent = (SortChildrenEvent) event;
            // The tree applies the new child order directly. The list has no parent structure, so
            // its order is rebuilt from the model's time level iterator instead.
            applySortEvent(sortEvent, tree);
            // re-sort dataLevelList by complete reset
            final WList<DataLevel> sortedList = WList.of();
            // The sorted copy is built on the calling thread; only the clear and refill run
            // through actorAccess, in a single runnable.
            SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(false)
                    .forEachRemaining(
                            timeLevel -> sortedList.inject(DataLevelConverter.convert(timeLevel))
                    );
            actorAccess.accept(() -> {
                dataLevelList.clear();
                dataLevelList.injectAll(sortedList);
            });
        }
    }

    /**
     * Requires the CONFIGURE_TIME_LEVELS permission; the failure message names the data level
     * workspace.
     */
    private void checkConfigurePermission() {
        try {
            if (!com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS)) {
                throw new ActorRuntimeException(
                        Failure.ofReason(
                                CustomFailureReason.NO_PERMISSION,
                                DisplayDataFormatContextManager.toDisplayString(
                                        UIText.textDE("Sie haben nicht die Berechtigung Objekte für den Arbeitsbereich '%1' zu bearbeiten!")
                                                .param("%1", UIName.DE("Datenebenen"))
                                                .build()
                                )
                        )
                );
            }
        } catch (final ActorRuntimeException e) {
            throw e;
        }
    }

    /**
     * Any one of three permissions is enough: the general show permission, access to all time
     * levels, or access to this level's oid.
     */
    private void checkShowPermission(final DataLevelRef dataLevel) {
        final var security = com.calnolio.permission.SecurityManager.current();
        try {
            if (security.hasPermission(SummaPermissions.TimeLevelPermissions.SHOW_TIME_LEVELS)
                    || security.hasPermission(SummaPermissions.createAllTimeLevelAccessPermission(false))
                    || security.hasPermission(SummaPermissions.createTimeLevelAccessPermission(dataLevel.oid, false))
            ) {
                return;
            } else {
                // The failure message contains the requested oid.
                throw new ActorRuntimeException(
                        Failure.ofReason(
                                CustomFailureReason.NO_PERMISSION,
                                DisplayDataFormatContextManager.toDisplayString(
                                        UIText.textDE("Sie haben nicht die Berechtigung das Objekt '%1' zu sehen!")
                                                .param("%1", dataLevel.oid)
                                                .build()
                                )
                        )
                );
            }
        } catch (final ActorRuntimeException e) {
            throw e;
        }
    }

    /**
     * Accepts time level elements and the time level model itself; any other object yields a
     * bad-request failure.
     */
    private Identifiable checkWorkspaceElement(final Identifiable identifiable) {
        try {
            if (identifiable instanceof TimeLevelElement) {
                return identifiable;
            } else if (identifiable instanceof TimeLevelModel) {
                return identifiable;
            }
            throw new ActorRuntimeException(Failure.badRequest(
                    "The given element is not an element of the data level workspace."
            ));
        } catch (final ActorRuntimeException e) {
            throw e;
        }
    }

}
