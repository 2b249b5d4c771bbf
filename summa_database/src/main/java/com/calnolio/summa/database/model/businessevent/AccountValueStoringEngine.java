package com.calnolio.summa.database.model.businessevent;

import com.calnolio.changeevent.database.model.ChangeEventContextProvider;
import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateCounter;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateMap;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AccountValueUpdate;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.EntryExtentEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger.ConsolidationSaldoSwitchImportHandler;
import com.calnolio.summa.database.model.businessevent.listener.ValueDependentBEModificationController;
import com.calnolio.summa.database.model.changeevent.util.parameter.ReasonParameter;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevelModel;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Spliterators;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class capsulating the operations that modify bookings or account values.
 */
public class AccountValueStoringEngine {


    // hide constructor
    private AccountValueStoringEngine() {
        // Only static members are used, and this also blocks creation through reflection.
        throw new UnsupportedOperationException( "snh" );
    }

    /**
     * Creates {@link BusinessEventDataContainer}s for the given {@link BusinessEvent}s and updates (i.e. applies
     * the corresponding data containers to) these business events.
     *
     * @param businessEvents       the {@link BusinessEvent}s to update
     * @param entryUpdateValidator the validator for the entry updates
     * @param withinUpdateRunner   code to run within the update, or {@code null}
     */
    public static void updateBusinessEvents( Iterator<BusinessEvent> businessEvents,
                                             @NotNull EntryUpdateValidator entryUpdateValidator,
                                             @Nullable WithinUpdateRunner withinUpdateRunner ) {
        // The whole iterator is drained into an array before any entry is cancelled or updated.
        BusinessEvent[] valuations = StreamSupport.stream( Spliterators.spliteratorUnknownSize( businessEvents, -1 ), false )
                .toArray( BusinessEvent[]::new );
        updateBusinessEvents( valuations, BusinessEvent::generateDataContainer, entryUpdateValidator, withinUpdateRunner );
    }

    /**
     * Creates data containers with the given function and updates the {@code businessEvents} with them.
     *
     * @param businessEvents            the {@link BusinessEvent}s to update
     * @param businessEventDataFunction the function creating the data container of a business event
     * @param entryUpdateValidator      the validator for the entry updates
     * @param withinUpdateRunner        code to run within the update, or {@code null}
     */
    public static void updateBusinessEvents( BusinessEvent[] businessEvents,
                                             Function<BusinessEvent, BusinessEventDataContainer> businessEventDataFunction,
                                             @NotNull EntryUpdateValidator entryUpdateValidator,
                                             @Nullable WithinUpdateRunner withinUpdateRunner ) {
        updateBusinessEvents( businessEvents, businessEventDataFunction, null, entryUpdateValidator, withinUpdateRunner );
    }

    /**
     * Creates data containers with the given function and updates the {@code businessEvents} with them.
     *
     * @param businessEvents            the {@link BusinessEvent}s to update
     * @param businessEventDataFunction the function creating the data container of a business event
     * @param bookingEntryFilters       an array of entry filters, one for each business event, or {@code null}. Each
     *                                  filter defines which entries to cancel and which entries to preserve during the
     *                                  update or will be {@code null}, which indicates that all entries will be
     *                                  canceled and recalculated
     * @param entryUpdateValidator      the validator for the entry updates
     * @param withinUpdateRunner        code to run within the update, or {@code null}
     */
    public static void updateBusinessEvents( BusinessEvent[] businessEvents,
                                             Function<BusinessEvent, BusinessEventDataContainer> businessEventDataFunction,
                                             @Nullable BookingEntryFilter[] bookingEntryFilters,
                                             @NotNull EntryUpdateValidator entryUpdateValidator,
                                             WithinUpdateRunner withinUpdateRunner ) {
        // One handler is kept per time level, so the updates of all events on a level are stored
        // together in one pass.
        Map<TimeLevel, EntryUpdateHandler> entryUpdateHandlers = new HashMap<>();

        // All containers are built before any entry is cancelled, so the data function sees every
        // event in its state before the update.
        BusinessEventDataContainer[] dataContainers = Stream.of( businessEvents )
                .map( businessEventDataFunction )
                .toArray( BusinessEventDataContainer[]::new );

        // Cancel entries of all business events whose containers contain changes, one handler per time level.
        for( int i = 0; i < businessEvents.length; i++ ) {
            // Events without changes get no handler and no cancellation. If no event has changes,
            // the map stays empty and nothing is stored or recorded.
            if( !BusinessEventDataContainer.isNoChangesContainer( dataContainers[ i ] ) ) {
                EntryUpdateHandler handler = entryUpdateHandlers.computeIfAbsent( businessEvents[ i ].getTimeLevel(),
                        k -> new EntryUpdateHandler( k, entryUpdateValidator ) );
                // When filters are passed, the array must be at least as long as businessEvents,
                // since it is indexed in step with it. A null element means all entries of that
                // event are cancelled.
                handler.cancelEntries( businessEvents[ i ], bookingEntryFilters == null ? null : bookingEntryFilters[ i ] );
            }
        }

        // Run the caller's code within the update.
        if( withinUpdateRunner != null ) {
            // When requested, the cancellations are stored and the handlers reset first, so the
            // runner works on account values without the cancelled entries. The later storeEntries
            // then stores only what applyUpdate produces.
            if( withinUpdateRunner.storeValuesBeforeExecuting() )
                entryUpdateHandlers.values().forEach( AccountValueStoringEngine::storeEntries );

            withinUpdateRunner.run();
        }

        // Finally update and recalculate the entry for each of the business events
        boolean[] entryChanged = new boolean[ businessEvents.length ];
        for( int i = 0; i < businessEvents.length; i++ ) {
            if( BusinessEventDataContainer.isNoChangesContainer( dataContainers[ i ] ) )
                continue;

            // Always finds a handler, because the cancel loop created one for every time level
            // holding an event whose container has changes. This holds only if the same containers
            // are checked and getTimeLevel returns the same level in both loops.
            EntryUpdateHandler handler = entryUpdateHandlers.get( businessEvents[ i ].getTimeLevel() );

            businessEvents[ i ].applyUpdate( dataContainers[ i ], handler,
                    bookingEntryFilters == null ? null : bookingEntryFilters[ i ] );
            // Only events that reached applyUpdate get a change event below.
            entryChanged[ i ] = true;
        }

        // Repost all account value updates of all time levels.
        entryUpdateHandlers.values().forEach( AccountValueStoringEngine::storeEntries );

        // For changed entries, create change events
        for( int i = 0; i < businessEvents.length; i++ ) {
            if( !entryChanged[ i ] )
                continue;

            // Change events and model edit events follow only after the account values of all
            // levels have been stored.
            createChangeEvent( entryUpdateValidator.getUpdateType(), businessEvents[ i ] );
            businessEvents[ i ].scheduleModelEditEvent();
            // The caller's array is modified. After return, every updated position holds null and
            // only events whose container had no changes remain.
            businessEvents[ i ] = null;
        }
    }


    /**
     * Adds the given business events to the journals of their time levels, applies their data containers and stores
     * the resulting account values per time level.
     */
    public static void storeBusinessEvents( @Nullable Consumer<TimeLevel> withinTimeLevelStart,
                                            @NotNull Map<TimeLevel, Map<BusinessEvent, BusinessEventDataContainer>> timeLevelDataContainerMap,
                                            @Nullable Consumer<BusinessEvent> withinBusinessEventAction,
                                            @NotNull BiFunction<BusinessEvent, BusinessEventDataContainer, Month> postingFunction,
                                            @NotNull EntryUpdateValidator entryUpdateValidator ) {

        // Each time level gets its own handler, which is stored before the next level starts.
        for( Map.Entry<TimeLevel, Map<BusinessEvent, BusinessEventDataContainer>> entryUpdateListItem : timeLevelDataContainerMap.entrySet() ) {
            TimeLevel timeLevel = entryUpdateListItem.getKey();
            if( null != withinTimeLevelStart )
                withinTimeLevelStart.accept( timeLevel );

            EntryUpdateHandler handler = new EntryUpdateHandler( timeLevel, entryUpdateValidator );

            for( Map.Entry<BusinessEvent, BusinessEventDataContainer> item : entryUpdateListItem.getValue().entrySet() ) {
                BusinessEventDataContainer bedc = item.getValue();
                BusinessEvent be = item.getKey();
                if( null != withinBusinessEventAction )
                    withinBusinessEventAction.accept( be );

                // Post the business event
                timeLevel.getJournal( be.getFinancialArea() ).addBusinessEvent( be, postingFunction.apply( be, bedc ) );

                // If necessary generate bookings and calculate account values
                if( !BusinessEventDataContainer.isNoChangesContainer( bedc ) ) {
                    be.applyUpdate( bedc, handler, null );
                    be.scheduleModelEditEvent();
                }
            }

            // And now update account values.
            storeEntries( handler );
        }
    }


    /**
     * Cancels the values/bookings/account entries of the given business events.
     *
     * @param withinTimeLevelStart      a method to be applied at the beginning of a time level handling
     * @param entryUpdateValidator      the validator for the entry updates
     * @param timeLevelBusinessEventMap a map with all affected time levels and {@link BusinessEvent}s
     */
    public static void cancelBusinessEvents( @Nullable Consumer<TimeLevel> withinTimeLevelStart,
                                             @NotNull EntryUpdateValidator entryUpdateValidator,
                                             @NotNull Map<TimeLevel, Set<BusinessEvent>> timeLevelBusinessEventMap ) {

        // Loop through all time levels in map
        for( Map.Entry<TimeLevel, Set<BusinessEvent>> entryUpdateListItem : timeLevelBusinessEventMap.entrySet() ) {
            TimeLevel timeLevel = entryUpdateListItem.getKey();
            if( null != withinTimeLevelStart )
                withinTimeLevelStart.accept( timeLevel );

            EntryUpdateHandler handler = new EntryUpdateHandler( timeLevel, entryUpdateValidator );

            // Loop through all BusinessEvents in set
            for( BusinessEvent be : entryUpdateListItem.getValue() ) {
                handler.cancelEntries( be, null );

                timeLevel.getJournal( be.getFinancialArea() ).removeBusinessEvent( be );

                be.scheduleModelEditEvent();
            }

            // Calculate all outstanding account variations for this level
            storeEntries( handler );
        }
    }


    /**
     * Cancels the bookings of the single business event, removes it from its journal, stores the
     * resulting account values and kills it.
     */
    public static void cancelBusinessEvent( BusinessEvent businessEvent ) {
        cancelBusinessEvents( null, new DefaultEntryUpdateValidator( businessEvent, EntryUpdateValidatorProperties.getAllValidator() ),
                Collections.singletonMap( businessEvent.getTimeLevel(), Collections.singleton( businessEvent ) ) );
        businessEvent.kill();
    }


    // Stores the updates produced by the given enhancer chain.
    public static void executeEnhancer( AVUpdateEnhancer enhancer ) {
        storeUpdates( enhancer );
    }


    /**
     * Clears the current account value storage for the given {@link PlanningTimeLevel} and recalculates each of its
     * booking entries. The new account value updates are then stored.
     *
     * @param planningTimeLevel planning time level that will be recalculated
     * @param statusListener listener for displaying status updates
     * @param textToDisplay message to display in the status listener
     */
    public static void recalculateAccountValueStorage(
            final PlanningTimeLevel planningTimeLevel,
            final StatusListener statusListener,
            @NotNull final Data textToDisplay ) {
        // The storage of the level is cleared first, so the stored result comes only from the
        // extents of the current entries.
        LNValueStorage.current().clear( planningTimeLevel );
        EntryExtentEnhancer entryExtentEnhancer = new EntryExtentEnhancer();

        Iterator entries = EntryManager.getEntries( planningTimeLevel );
        while( entries.hasNext() ) {
            // Each element of the raw iterator is cast, so anything that is not a BookingEntry
            // throws ClassCastException.
            entryExtentEnhancer.createUpdates( (BookingEntry)entries.next() );
        }

        // Reports the storing phase after all entries are recalculated and before the updates are
        // stored.
        statusListener.statusChanged( new Status( (byte)3, textToDisplay, (Data)UIText.DE( "Buchungen speichern" ) ) );
        storeUpdates( entryExtentEnhancer );
    }


    /**
     * Fits all business events of the given time level to the new month range. Business events for which no
     * container is returned are removed and killed, the others are recalculated.
     * <p>
     * The method also stores the resulting account value updates.
     *
     * @param timeLevel      the time level whose business events are fitted
     * @param range          the new month range to fit this time level to
     * @param statusListener the status listener to notify about the progress
     */
    public static void fitToTimeLevelMonthRange( TimeLevel timeLevel, MonthRange range, StatusListener statusListener ) {
        // Model edit events are scheduled only after all updates of the level are stored at the
        // end of the method.
        List<BusinessEvent> changedEvents = new ArrayList<>();
        EntryUpdateHandler entryUpdateHandler = new EntryUpdateHandler( timeLevel,
                StructureChangeEntryUpdateValidator.getTimeLevelMonthRangeChangeValidatorInstance() );
        int bookingCount = 0;
        for( Iterator<BusinessEvent> it = businessEventIterator( timeLevel ); it.hasNext(); ) {
            // Counts every visited event, including removed ones, so the first status shows 1.
            bookingCount++;
            BusinessEvent event = it.next();
            // A null container means the event does not fit the new range and is removed and
            // killed. A no-changes container leaves the event untouched.
            BusinessEventDataContainer container = event.fitToTimeLevelMonthRange( range );

            if( container != null ) {
                if( !BusinessEventDataContainer.isNoChangesContainer( container ) ) {
                    // cancel and reactivate entries for all calculated events
                    if( timeLevel instanceof PlanningTimeLevel ) {
                        // for planning levels, we disable the change events for calc booking
                        ChangeEventService.get().disable( "AccountValueStoringEngine: noCalculateBookingLogs" );
                    }

                    // Cancel, apply and reset happen per event on the one shared handler. Its
                    // enhancer keeps collecting updates, which are stored only once at the end of
                    // the method.
                    entryUpdateHandler.cancelEntries( event, null );
                    event.applyUpdate( container, entryUpdateHandler, null );
                    entryUpdateHandler.reset();
                    if( timeLevel instanceof PlanningTimeLevel )
                        ChangeEventService.get().enable( "AccountValueStoringEngine: noCalculateBookingLogs" );

                    // This is outside the disabled section, so the month range change event is
                    // created on planning levels as well.
                    createChangeEvent( StructureChangeEntryUpdateValidator.getTimeLevelMonthRangeChangeValidatorInstance()
                            .getUpdateType(), event );

                    changedEvents.add( event );
                }
            }
            else {
                // remove obsolete event from time level
                entryUpdateHandler.cancelEntries( event, null );
                entryUpdateHandler.reset();
                timeLevel.getJournal( event.getFinancialArea() ).removeBusinessEvent( event );
                if( event instanceof ChangeEventOwner ) {
                    if( event instanceof ChangeEventContextProvider ) {
                        // The change event is created before kill while the event can still supply
                        // its name. It is only created when the event is both a ChangeEventOwner
                        // and a ChangeEventContextProvider.
                        ChangeEventService.get().create( (ChangeEventOwner)event, (ChangeEventContextProvider)event, 1008,
                                new ChangeEventParameter[] { new HiddenNameParameter( event.getNameData() ) } );
                    }
                }
                // The service is disabled only around kill, with the same key string passed to
                // disable and enable. The removal change event above was already created before
                // this point.
                ChangeEventService.get().disable( "AccountValueStoringEngine: noKillLog" );
                event.kill();
                ChangeEventService.get().enable( "AccountValueStoringEngine: noKillLog" );
            }

            // One status update is sent per visited event, carrying the running count.
            statusListener.statusChanged( new Status( (byte)3,
                    UIText.textDE( "Zeitraum von '%1' anpassen" ).param( "%1", (Data)timeLevel.getName_2() ).build(),
                    UIText.textDE( "Buchung %1 errechnen" ).param( "%1", bookingCount ).build() ) );
        }

        statusListener.statusChanged( new Status( (byte)3,
                UIText.textDE( "Zeitraum von '%1' anpassen" ).param( "%1", (Data)timeLevel.getName_2() ).build(),
                (Data)UIText.DE( "Buchungen speichern" ) ) );
        // A single store covers every event of the level, both recalculated and removed.
        storeUpdates( entryUpdateHandler.getEntryExtentEnhancer() );
        for( BusinessEvent event : changedEvents )
            event.scheduleModelEditEvent();
    }


    /**
     * Creates a new {@link XMLHandler} that will be used to handle XML import of the given time level.
     */
    public static XMLHandler createXMLHandler( TimeLevel timeLevel ) {
        return new XMLHandler( timeLevel );
    }


    /**
     * Finishes the current generation of the given handler and stores the account value updates it produced.
     *
     * @param entryUpdateHandler the active {@link EntryUpdateHandler} which handled the entry updates to be stored
     * @return the counter of the stored updates
     */
    public static AVUpdateCounter storeEntries( EntryUpdateHandler entryUpdateHandler ) {

        // Finish generation in handler
        entryUpdateHandler.reset();

        // Store account value updates
        return storeUpdates( entryUpdateHandler.getEntryExtentEnhancer() );
    }


    /**
     * Stores the given data container to update the given {@link BusinessEvent}. If an {@link EntryUpdateHandler} is
     * passed, bookings are generated by it, but the account value updates are not stored here.
     *
     * @param businessEvent  the business event to update
     * @param containerToUpdate  the container which will be applied to the business event for update
     * @param entryUpdateHandler  handler or {@code null}. If passed, this handler will be used to handle entry
     *                           updates. Note that this means, that account values must only be expected after
     *                           the handler's entries have been stored
     */
    public static void storeBusinessEvent( BusinessEvent businessEvent,
                                           BusinessEventDataContainer containerToUpdate,
                                           @Nullable EntryUpdateHandler entryUpdateHandler ) {
        // With a passed handler, bookings are generated but nothing is stored. The caller must
        // call storeEntries on that handler to get account values.
        if( entryUpdateHandler != null ) {
            // Let the provided handler handle the new entries for the booking.
            storeBusinessEvent( businessEvent, containerToUpdate, entryUpdateHandler, () -> { } );
        }
        else {
            DefaultEntryUpdateValidator entryUpdateValidator = new DefaultEntryUpdateValidator( businessEvent,
                    EntryUpdateValidatorProperties.getAllValidator() );

            // Create a handler specific to this booking to immediately store the account updates.
            final EntryUpdateHandler localEntryUpdateHandler = new EntryUpdateHandler( businessEvent.getTimeLevel(),
                    entryUpdateValidator, ( entry ) -> true ); // all entries handled
            // The local handler is stored right after generation, before the change event is
            // created.
            storeBusinessEvent( businessEvent, containerToUpdate, localEntryUpdateHandler,
                    () -> storeEntries( localEntryUpdateHandler ) );
        }
    }


    /**
     * Stores the given data container to update the given {@link BusinessEvent}.
     *
     * @param businessEvent  the business event to update
     * @param containerToUpdate  the container which will be applied to the business event for update
     * @param entryUpdateHandler  the handler used to handle the entry updates
     * @param onGenerated a function to be executed after the bookings are generated
     */
    public static void storeBusinessEvent( BusinessEvent businessEvent,
                                           BusinessEventDataContainer containerToUpdate,
                                           EntryUpdateHandler entryUpdateHandler,
                                           Runnable onGenerated ) {

        TimeLevel timeLevel = businessEvent.getTimeLevel();

        // actually update post and generate booking entry
        businessEvent.applyUpdate( containerToUpdate, entryUpdateHandler, null );

        // Add the business event to the journal
        timeLevel.getJournal( businessEvent.getFinancialArea() ).
                addBusinessEvent( businessEvent, entryUpdateHandler.getLastMonth() );

        // complete generation and store account value updates
        onGenerated.run();

        // This reason is not among the cases handled in createChangeEvent, so the call falls to
        // the default branch and creates no change event.
        createChangeEvent( EntryUpdateValidator.UpdateReason.CREATE_NEW_PLANNING_TIMELEVEL, businessEvent );

        businessEvent.scheduleModelEditEvent();
    }


    /**
     * Updates a single BusinessEvent, storing the update directly to the account value storage.
     *
     * @param businessEvent  the business event to update
     * @param containerToUpdate  the data container to apply
     * @param bookingEntryFilter the filter indicating which entries to cancel and which entries to keep (i.e. which
     *                           entries to leave untouched), or {@code null} if all entries are to be recalculated
     * @param entryUpdateValidatorProperties the properties of the validator for the entry updates
     */
    static void updateSingleBusinessEvent( BusinessEvent businessEvent,
                                           BusinessEventDataContainer containerToUpdate,
                                           BookingEntryFilter bookingEntryFilter,
                                           EntryUpdateValidatorProperties entryUpdateValidatorProperties ) {

        TimeLevel timeLevel = businessEvent.getTimeLevel();
        EntryUpdateValidator validator = new DefaultEntryUpdateValidator( businessEvent, entryUpdateValidatorProperties );
        EntryUpdateHandler entryUpdateHandler = new EntryUpdateHandler( timeLevel, validator );

        // First cancel outdated entries
        entryUpdateHandler.cancelEntries( businessEvent, bookingEntryFilter );

        // Finally create new entries and calculate account value updates
        businessEvent.applyUpdate( containerToUpdate, entryUpdateHandler, bookingEntryFilter );

        // Repost updates, i.e. calculate account values and store them into the storage.
        AVUpdateCounter avUpdateCounter = storeEntries( entryUpdateHandler );

        // If updates have been created, create a corresponding change event.
        if( avUpdateCounter.getUpdateCount() > 0 ) {
            // A change event is created only when storing produced at least one account value
            // update. The model edit event is scheduled either way.
            createChangeEvent( validator.getUpdateType(), businessEvent );
        }

        businessEvent.scheduleModelEditEvent();
    }



    /**
     * Kills a {@link BusinessEvent} after cancelling its entries and removing it from its journal.
     *
     * @param businessEvent the business event to kill
     */
    static void killBusinessEvent( BusinessEvent businessEvent ) {
        TimeLevel timeLevel = businessEvent.getTimeLevel();

        // First cancel dependent entries
        EntryUpdateHandler entryUpdateHandler = new EntryUpdateHandler( timeLevel,
                new DefaultEntryUpdateValidator( businessEvent, EntryUpdateValidatorProperties.getAllValidator() ) );
        // The order is cancel, store, remove from the journal, then kill, so the values are
        // reposted while the event is still attached.
        entryUpdateHandler.cancelEntries( businessEvent, null );

        // Then repost entries so all AV changes can be calculated.
        storeEntries( entryUpdateHandler );

        // Remove business event from time level.
        timeLevel.getJournal( businessEvent.getFinancialArea() ).removeBusinessEvent( businessEvent );

        businessEvent.kill();
    }


    /**
     * Removes all business events from all journals of the passed time level and kills them.
     *
     * @param timeLevel the time level to clear
     */
    public static void clearTimeLevel( TimeLevel timeLevel ) {

        EntryUpdateHandler entryUpdateHandler = new EntryUpdateHandler( timeLevel,
                StructureChangeEntryUpdateValidator.getKillPlanningTimeLevelValidatorInstance() );

        // Iterate through all journals in the time level and kill all events
        for( Journal journal : timeLevel.getJournalList() ) {
            for( Iterator<BusinessEvent> it = journal.getBusinessEvents(); it.hasNext(); ) {
                BusinessEvent businessEvent = it.next();

                // cancel all bookings for the business event
                entryUpdateHandler.cancelEntries( businessEvent, null );

                // remove business event from journal
                journal.removeBusinessEvent( businessEvent );

                // call kill() for the business event
                businessEvent.kill();
            }
        }
        // Finishes the generation only. This method stores no account value updates.
        entryUpdateHandler.reset();
    }

    /**
     * Gets all {@link AccountValueUpdate}s from the given map and, if the model is initialized, notifies about the
     * modified journals and changed actual time level values.
     *
     * @param avUpdateMap an AVUpdateMap containing AccountvalueUpdates
     * @param avUpdateCounter AVUpdateCounter where updated actual time level are stored, if any
     *
     * @return the {@link AccountValueUpdate}s of this map
     */
    public static AccountValueUpdate[] getAVUpdatesAndUnsynchronizeIfNecessary( AVUpdateMap avUpdateMap,
                                                                                 AVUpdateCounter avUpdateCounter ) {
        // Building the array fills the counter with the modified journals and changed months, so
        // it must run before the counter is read below.
        AccountValueUpdate[] avUpdates = avUpdateMap.buildUpdateArray( avUpdateCounter );
        // Journal notifications and actual time level invalidation happen only once the model is
        // initialized. Before that only the update array is returned.
        if( ModelRoot.isModelInitialized() ) {
            // Invalidate changed actual time level values of the modified journals.
            Iterator<Long> modifiedJournalIds = avUpdateCounter.getModifiedJournals();
            ValueDependentBEModificationController instance = ValueDependentBEModificationController.getInstance();
            TimeLevelModel timeLevelModel = SummaRoot.current().getTimeLevelModel();
            while( modifiedJournalIds.hasNext() ) {
                final long modifiedJournaId = modifiedJournalIds.next();
                instance.addModifiedJournal( modifiedJournaId );
                // A null month means no actual time level month changed for this journal, so
                // nothing is invalidated for it.
                Month month = avUpdateCounter.getFirstChangedActualTLMonth( modifiedJournaId );
                if( null != month ) {
                    // A journal id that cannot be resolved raises a runtime exception instead of
                    // returning null.
                    Journal journal = (Journal)IdentifiableManager.current()
                            .getIdentifiableThrowRuntimeException( modifiedJournaId );
                    timeLevelModel.actualTimeLevelValuesChanged( month, journal.getFinancialArea() );
                }
            }
        }

        return avUpdates;
    }


    private static Iterator<BusinessEvent> businessEventIterator( TimeLevel timeLevel ) {
        return new BusinessEventIterator( timeLevel );
    }


    /**
     * Stores the updates of the given enhancer.
     *
     * @param enhancer the {@link AVUpdateEnhancer} whose enhanced updates must be stored
     */
    private static AVUpdateCounter storeUpdates( AVUpdateEnhancer enhancer ) {

        // Apply enhances to fill up update map, as long as there are enhancers left.
        AVUpdateMap avUpdateMap = new AVUpdateMap();

        // Enhancers form a chain, and each one adds to the same map. Empty updates are cleared
        // after every step, so the next enhancer and the final emptiness check see only non-empty
        // updates.
        AVUpdateEnhancer currentEnhancer = enhancer;
        while( currentEnhancer != null ) {
            currentEnhancer.enhance( avUpdateMap );
            avUpdateMap.clearEmptyUpdates();
            currentEnhancer = currentEnhancer.getNextEnhancer();
        }

        // Create an account value update counter which counts the updates handled.
        AVUpdateCounter avUpdateCounter = new AVUpdateCounter();

        // No need to go any further, if map is empty
        if( avUpdateMap.isEmpty() )
            return avUpdateCounter;

        // While the model is not initialized, add the consolidation saldo switch updates as well.
        if( !ModelRoot.isModelInitialized() ) {
            ConsolidationSaldoSwitchImportHandler.addUpdates( avUpdateMap );
        }

        AccountValueUpdate[] avUpdates = getAVUpdatesAndUnsynchronizeIfNecessary( avUpdateMap, avUpdateCounter );
        LNValueStorage.current().store( avUpdates );
        return avUpdateCounter;
    }


    // Creates the change event matching the update reason; no event for other reasons.
    private static void createChangeEvent( EntryUpdateValidator.UpdateReason updateReason, BusinessEvent businessEvent ) {
        // Change events need an event that is both a ChangeEventOwner and a
        // ChangeEventContextProvider. Any other event is skipped silently.
        if( !(businessEvent instanceof ChangeEventOwner) || !(businessEvent instanceof ChangeEventContextProvider) )
            return;

        // The default code, used by every system edit reason below. Only USER_EDIT replaces it.
        int changeEventCode = 1007;
        ChangeEventParameter changeEventParameter;

        switch( updateReason ) {

            case SYSTEM_EDIT_REASON_MERGE_BUSINESS_UNIT:
                changeEventParameter = new ReasonParameter( (byte)1 );
                break;

            case SYSTEM_EDIT_REASON_MERGE_ACCOUNT:
                changeEventParameter = new ReasonParameter( (byte)2 );
                break;

            case SYSTEM_EDIT_REASON_MERGE_VALUATION_LEVEL:
                changeEventParameter = new ReasonParameter( (byte)3 );
                break;

            case SYSTEM_EDIT_REASON_CHANGE_TRANSACTION_CATEGORY:
                changeEventParameter = new ReasonParameter( (byte)4 );
                break;

            case SYSTEM_EDIT_REASON_ADJUST_TIME_LEVEL_MONTH_RANGE:
                changeEventParameter = new ReasonParameter( (byte)5 );
                break;

            case SYSTEM_EDIT_REASON_REVALIDATION:
                changeEventParameter = new ReasonParameter( (byte)6 );
                break;

            case USER_EDIT:
                // For USER_EDIT the code depends on whether the event is a historical rate event.
                // The parameter array then holds a single null element.
                if( SummaRoot.current().getCurrencyFacade().isHistoricalRateBE( businessEvent ) ) {
                    changeEventCode = 5021;
                }
                else {
                    changeEventCode = 5013;
                }
                changeEventParameter = null;
                break;

            // Any other reason produces no change event.
            default:
                return;
        }

        ChangeEventService.get().create( (ChangeEventOwner)businessEvent, (ChangeEventContextProvider)businessEvent,
                changeEventCode, new ChangeEventParameter[] { changeEventParameter } );
    }


    /**
     * Handles the entry updates of business events imported from XML for a single time level.
     */
    public static class XMLHandler {


        /**
         * One handler serves every element imported for this time level, and it accumulates their
         * updates until storeAVUpdates.
         */
        private EntryUpdateHandler entryUpdateHandler;


        XMLHandler( TimeLevel timeLevel ) {
            entryUpdateHandler = new EntryUpdateHandler( timeLevel, XMLImportEntryUpdateValidator.getInstance() );
        }


        /**
         * Each element is applied and the handler is reset, but nothing is stored here. Storing is
         * left to storeAVUpdates.
         */
        void applyXmlElement( BusinessEvent businessEvent, LNElement updateElement ) {
            // Apply updates to the business event.
            businessEvent.applyUpdate( businessEvent.generateUpdateContainer( updateElement ),
                    entryUpdateHandler, null );

            // Reset handler so that current set of updates are properly handled.
            entryUpdateHandler.reset();
        }


        public int getEntryCount() {
            return entryUpdateHandler.getEntryCount();
        }


        public void resetEntryCounter() {
            entryUpdateHandler.resetEntryCount();
        }


        /**
         * Returns 0 while the handler has no enhancer yet.
         */
        public int getAVUpdateCount() {
            EntryExtentEnhancer entryExtentEnhancer = entryUpdateHandler.getEntryExtentEnhancer();
            if( entryExtentEnhancer == null )
                return 0;

            else
                return entryExtentEnhancer.getAVUpdateCount();
        }


        /**
         * Does nothing while the handler has no enhancer.
         */
        public void storeAVUpdates() {
            EntryExtentEnhancer entryExtentEnhancer = entryUpdateHandler.getEntryExtentEnhancer();
            if( entryExtentEnhancer != null )
                storeUpdates( entryExtentEnhancer );
        }
    }


    /**
     * An iterator which returns all business events on a single time level.
     */
    public static class BusinessEventIterator implements Iterator<BusinessEvent> {

        private List<Journal> journals;
        private int journalIndex = 0;
        private Iterator<BusinessEvent> eventIterator;

        BusinessEventIterator( TimeLevel timeLevel ) {
            this.journals = timeLevel.getJournalList();
        }


        @Override
        public boolean hasNext() {
            // Loops past journals with no events, so true is returned only when an event is
            // actually available.
            while( true ) {
                if( eventIterator != null && eventIterator.hasNext() )
                    return true;

                // no journals left
                if( journalIndex >= journals.size() )
                    return false;

                // continue with the business events of the next journal
                eventIterator = journals.get( journalIndex ).getBusinessEvents();
                // The index moves past the journal whose events are now being iterated.
                journalIndex++;
            }
        }


        @Override
        public BusinessEvent next() {
            // Calling hasNext moves eventIterator on to the next non-empty journal before reading
            // from it.
            if( !hasNext() )
                throw new NoSuchElementException();

            return eventIterator.next();
        }


        @Override
        public void remove() {
            // Removal through this iterator is not supported, and journals must be changed through
            // their own methods.
            throw new UnsupportedOperationException();
        }
    }
}
