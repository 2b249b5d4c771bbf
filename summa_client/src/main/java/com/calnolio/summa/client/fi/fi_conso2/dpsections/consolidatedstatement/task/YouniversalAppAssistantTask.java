/*
 * Runs a Youniversal App assistant node from the client side and blocks until it ends. start loads
 * the assistant model from the container's bytes and builds an execution context from the
 * container's group, data level, month range and node. In one actor call it then creates a process
 * logger, turns the model into settings, validates them, executes them through the assistant
 * worker and streams log entries into the caller's ProcessLogger until execution ends. Hints and
 * warnings from the result are then sent to the apps servlet on a background executor. interrupt
 * may run on another thread while start waits; the two share the interrupted flag, logPublisher
 * and cancelAction.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.task;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.AbortablePromise;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.Result;
import com.calnolio.actor.async.streams.Publisher;
import com.calnolio.actor_stage.StaticExecutionContext;
import com.calnolio.api.processlogger.ProcessLoggerWriteAccess;
import com.calnolio.app_base.AppContext;
import com.calnolio.app_base.context_provider.ContextProvider;
import com.calnolio.app_descriptor.AppDescriptor;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.DeeplyImmutableBeamableObject;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.string.Name;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;
import com.calnolio.base.time.MonthOfYear;
import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.fi_api.FiBasisActorApi;
import com.calnolio.fi_api.common.MasterCapableRef;
import com.calnolio.fi_api.datalevel.ActualDataLevelRef;
import com.calnolio.fi_api.datalevel.DataLevelRef;
import com.calnolio.fi_api.datalevel.PlanningDataLevelRef;
import com.calnolio.fi_api.group.GroupRef;
import com.calnolio.fi_app_integration.AssistantExecutionContext;
import com.calnolio.fi_app_integration.AssistantWorkerApi;
import com.calnolio.fi_app_integration.dto.AssistantExecutionResult;
import com.calnolio.fi_app_integration.dto.AssistantScriptConfig;
import com.calnolio.fi_app_shared.assistant.AssistantModel;
import com.calnolio.fi_app_ui.format.NumberFormatSetting;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.platform_api.ProcessLoggerActorApi;
import com.calnolio.platform_api.processlogger.ProcessLogItem;
import com.calnolio.platform_client.YouniversalAppsClientComponent;
import com.calnolio.sarah.client.actor.ClientStageApplicationComponent;
import com.calnolio.sarah.client.apps.access.ui.processlogger.ProcessLogEntrySubscriber;
import com.calnolio.sarah.client.communication.framework.servlet.Lock;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.AppsServlet;
import com.calnolio.summa.client.program.AssistantExecutionException;
import com.calnolio.summa.client.program.AssistantTask;
import com.calnolio.summa.client.program.DefaultValidationMessageCallback;
import com.calnolio.summa.client.program.model.AssistantModelLoader;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.autoexecute.YouniversalAppAssistantContainer;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class YouniversalAppAssistantTask implements AssistantTask {
   private final YouniversalAppAssistantContainer container;
   private final Lock lock;
   private Publisher<ProcessLogItem> logPublisher;
   private Runnable cancelAction;
   private volatile boolean interrupted;

   public YouniversalAppAssistantTask(YouniversalAppAssistantContainer container, Lock lock) throws LicenseException {
      this.container = container;
      this.lock = lock;
   }

   @Override
   public void kill() {
   }

   @Override
   public void start(@NotNull ProcessLogger logger) throws AssistantExecutionException {
      // This object id is used in the broken-app message, when the context provider is created, as
      // the MasterCapableRef and as the target of the hints and warnings.
      long youniversalAppsObjectId = this.container.getAssistantNode().getObjectID();
      // A broken container fails here, before any app descriptor or model is loaded.
      if (this.container.isBroken()) {
         throw new AssistantExecutionException("The Youniversal App " + youniversalAppsObjectId + " is broken!");
      } else {
         AppDescriptor descriptor = YouniversalAppsClientComponent.instance().getAppDescriptor(this.container.getAppId());
         ContextProvider contextProvider = YouniversalAppsClientComponent.instance().createContextProvider(youniversalAppsObjectId, descriptor, this.container.getVersion(), Map.of());
         // The model loads inside an actor on the client stage with a bounded wait; a load failure
         // comes back as a failed Result and is wrapped into AssistantExecutionException below.
         Result<?> result = ClientStageApplicationComponent.getInstance().executeAsActorAndWait(() -> {
            // The model bytes are read against the FI basis API address, routed through the remote
            // stage alias given here.
            return AssistantModelLoader.loadData(IByteList.of(this.container.getModelBytes()), FiBasisActorApi.ADDRESS.withRemoteStageAlias("LNFOS"));
         }, 30000L);
         if (result.isFailed()) {
            throw new AssistantExecutionException(new ActorRuntimeException(result.failure()));
         } else {
            // A successful Result that holds null fails at once with NullPointerException instead
            // of deep inside the chain.
            AssistantModel model = Objects.requireNonNull((AssistantModel)result.value());
            Name assistantNodeName = Name.of(this.container.getAssistantNode().getName());
            MasterCapableRef masterCapableRef = MasterCapableRef.of(youniversalAppsObjectId);
            GroupRef groupRef = GroupRef.of(this.container.getGroupOid());
            MonthOfYearInterval periodInterval = this.toPeriodInterval(this.container);
            // The time level of the data level oid decides which ref type wraps that same oid: an
            // actual time level gives ActualDataLevelRef, any other gives PlanningDataLevelRef.
            TimeLevelTreeDataNode timeLevel = DimensionAccess.getInstance().getTimeLevel(this.container.getDataLevelOid());
            DataLevelRef dataLevelRef;
            if (timeLevel.isActualTimeLevel()) {
               dataLevelRef = ActualDataLevelRef.of(this.container.getDataLevelOid());
            } else {
               dataLevelRef = PlanningDataLevelRef.of(this.container.getDataLevelOid());
            }

            // The lambdas below capture this context, and the settings and validation steps
            // receive it.
            YouniversalAppAssistantExecutionContext executionContext = new YouniversalAppAssistantExecutionContext(contextProvider, assistantNodeName, masterCapableRef, groupRef, dataLevelRef, periodInterval);
            // Collects the messages that model.validate reports.
            DefaultValidationMessageCallback validationMessageCallback = new DefaultValidationMessageCallback();
            // The unbounded wait keeps start blocked through execution and log shutdown; only a
            // failed step or interrupt ends it sooner.
            result = ClientStageApplicationComponent.getInstance().executeAsActorAndWait(() -> {
               // The process logger is created first because its actor address is needed twice:
               // the worker executes against it and the log stream is requested from it.
               return ((ProcessLoggerWriteAccess)contextProvider.get(ProcessLoggerWriteAccess.class)).createProcessLogger().thenAwait((actorAddress) -> {
                  // The same group, data level, period, master and node name that went into the
                  // execution context also go into the script config.
                  return model.toSettings(executionContext).thenMap((settings) -> {
                     return new AssistantScriptConfig(settings, groupRef, dataLevelRef, periodInterval, masterCapableRef, assistantNodeName);
                  }).thenAwait((assistantScriptConfig) -> {
                     // Settings that fail validation stop the chain before execution, as a failed
                     // promise does.
                     return model.validate(validationMessageCallback, executionContext).thenAwait((validationSuccessful) -> {
                        // When validation resolves false, the chain fails with a bad-request
                        // failure naming the node, so the worker is never called and start throws
                        // at the failure check.
                        return validationSuccessful ? Promise.value(assistantScriptConfig) : Promise.<AssistantScriptConfig>failed(Failure.badRequest("The settings of the assistant " + assistantNodeName + " are not valid!"));
                     });
                  }).comment(YouniversalAppAssistantTask.class, "lambda$start$5", "YouniversalAppAssistantTask.java", 131).thenAwait((assistantScriptConfig) -> {
                     // The worker API comes from the app's context provider, so it is only looked
                     // up once settings have passed validation.
                     AssistantWorkerApi assistantWorkerApi = (AssistantWorkerApi)contextProvider.get(AssistantWorkerApi.class);
                     // The logger address passed here is the one whose entries are streamed to the
                     // caller's logger below.
                     AbortablePromise<AssistantExecutionResult> executionPromise = assistantWorkerApi.execute(assistantScriptConfig, actorAddress);
                     Promise<Void> logPromise = Promise.pending().comment(YouniversalAppAssistantTask.class, "lambda$start$4", "YouniversalAppAssistantTask.java", 136);
                     ProcessLogEntrySubscriber subscriber = new ProcessLogEntrySubscriber(logger, logPromise);
                     // Set before the interrupted flag is read, so from here on interrupt can
                     // abort execution through this action.
                     this.cancelAction = executionPromise::abort;
                     // An interrupt that came before execution began aborts it now.
                     if (this.interrupted) {
                        executionPromise.abort();
                     }
                     // Log entries are requested for the same logger address that execution writes
                     // to, and the subscriber forwards them to the caller's logger.
                     this.logPublisher = ((ProcessLoggerActorApi)contextProvider.get(ProcessLoggerActorApi.class)).requestLogEntries(actorAddress);
                     this.logPublisher.collect(subscriber);
                     // The chain's value is whatever this resolves to; start reads it as the
                     // AssistantExecutionResult.
                     return subscriber.waitAndShutdownLogger(contextProvider, executionPromise, actorAddress);
                  }).comment(YouniversalAppAssistantTask.class, "lambda$start$5", "YouniversalAppAssistantTask.java", 134);
               }).comment(YouniversalAppAssistantTask.class, "lambda$start$6", "YouniversalAppAssistantTask.java", 121);
            }, Long.MAX_VALUE);
            // A failure in logger creation, settings, validation or execution surfaces as
            // ActorRuntimeException, unlike the model load failure above, which becomes
            // AssistantExecutionException.
            if (result.isFailed()) {
               throw new ActorRuntimeException(result.failure());
            } else {
               AssistantExecutionResult executionResult = Objects.requireNonNull((AssistantExecutionResult)result.value());
               // Reporting is handed to an executor, so start can return before the servlet call
               // is made.
               this.reportHintsAndWarnings(executionResult, logger);
            }
         }
      }
   }

   @Override
   public IdentifiableView getResourceNode() {
      return this.container.getAssistantNode();
   }

   /**
    * Cancels the log stream, then aborts execution, inside one actor call with a wait of 20. Both
    * fields are assigned only after start has reached execution; an earlier interrupt is noted,
    * and start aborts the execution as soon as it begins.
    */
   public void interrupt() {
      this.interrupted = true;
      ClientStageApplicationComponent.getInstance().executeAsActorAndWait(() -> {
         if (this.logPublisher != null) {
            this.logPublisher.cancel();
         }
         if (this.cancelAction != null) {
            this.cancelAction.run();
         }
         return Promise.okVoid();
      }, 20L);
   }

   private <T extends PackagedResponseServlet> T getServlet(Class<T> servletClass) {
      // With no lock the servlet is fetched directly; otherwise it is fetched through the lock the
      // task handler passed in.
      return this.lock == null ? ServletAccess.get(servletClass) : ServletAccess.get(servletClass, this.lock, false);
   }

   private void reportHintsAndWarnings(@NotNull AssistantExecutionResult result, @NotNull ProcessLogger logger) {
      StaticExecutionContext.getExecutor().execute(() -> {
         try {
            // Both result streams are collected into lists and sent with the assistant node's
            // object id; any exception goes to the caller's logger because this runs on an
            // executor thread where nothing else would see it.
            this.getServlet(AppsServlet.class).createHintsAndWarnings(this.container.getAssistantNode().getObjectID(), (List)result.hints.collect(Collectors.toList()), (List)result.warnings.collect(Collectors.toList()));
         } catch (Exception e) {
            logger.logError(e);
         }

      });
   }

   @NotNull
   private MonthOfYearInterval toPeriodInterval(YouniversalAppAssistantContainer container) {
      // Each end of the container's month range is rebuilt as a MonthOfYear from its year and
      // month number, and the two ends form the interval.
      Month firstMonth = container.getMonthRange().getFirstMonth();
      Month lastMonth = container.getMonthRange().getLastMonth();
      return MonthOfYearInterval.of(MonthOfYear.of(firstMonth.getYear(), firstMonth.getMonthOfYear()), MonthOfYear.of(lastMonth.getYear(), lastMonth.getMonthOfYear()));
   }

   @EnhancedBySuperJava
   static final class YouniversalAppAssistantExecutionContext extends DeeplyImmutableBeamableObject implements AssistantExecutionContext {
      /**
       * Both constructors check a finished instance against this info.
       */
      static final BeamInfo<YouniversalAppAssistantExecutionContext> beamInfo = BeamInfo.of(YouniversalAppAssistantExecutionContext.class, 779, 6240);
      private final Name assistantNodeName;
      private final MasterCapableRef masterCapableRef;
      private final GroupRef groupRef;
      private final DataLevelRef dataLevelRef;
      private final String remoteStageAlias;
      private final MonthOfYearInterval periodInterval;

      @EnhancedBySuperJava
      private YouniversalAppAssistantExecutionContext(ContextProvider contextProvider, Name assistantNodeName, MasterCapableRef masterCapableRef, GroupRef groupRef, DataLevelRef dataLevelRef, MonthOfYearInterval periodInterval) {
         this.assistantNodeName = assistantNodeName;
         this.masterCapableRef = masterCapableRef;
         this.groupRef = groupRef;
         this.dataLevelRef = dataLevelRef;
         // The remote stage alias is read from the app context under the key "remoteStage" when
         // the object is built, so a later change in the context does not reach this object; the
         // getter may return null.
         this.remoteStageAlias = (String)((AppContext)contextProvider.get(AppContext.class)).get("remoteStage");
         this.periodInterval = periodInterval;
         // Runs after every field is assigned, so the check sees the complete object.
         beamInfo.validate(this);
      }

      @NotNull
      public MasterCapableRef getMasterCapableRef() {
         return this.masterCapableRef;
      }

      @NotNull
      public ActorAddress getProcessLoggerActorAddress() {
         throw new UnsupportedOperationException();
      }

      @NotNull
      public Name getAssistantNodeName() {
         return this.assistantNodeName;
      }

      @NotNull
      public DataLevelRef getDataLevelRef() {
         return this.dataLevelRef;
      }

      @NotNull
      public GroupRef getGroupRef() {
         return this.groupRef;
      }

      @Nullable
      public String getRemoteStageAlias() {
         return this.remoteStageAlias;
      }

      @NotNull
      public NumberFormatSetting getNumberFormatSetting() {
         throw new UnsupportedOperationException();
      }

      @NotNull
      public MonthOfYearInterval getPeriodInterval() {
         return this.periodInterval;
      }

      @GeneratedBySuperJava
      public BeamId beamId() {
         return beamInfo.beamId();
      }

      @GeneratedBySuperJava
      protected YouniversalAppAssistantExecutionContext(BeamableObjectReader reader) throws IOException {
         super(reader);
         ValueReader fieldReader = reader.position("assistantNodeName");
         this.assistantNodeName = (Name)fieldReader.readBeamableParticle(Name.BEAM_INFO);
         this.masterCapableRef = (MasterCapableRef)fieldReader.readBeamable(MasterCapableRef.class);
         this.groupRef = (GroupRef)fieldReader.readBeamable(GroupRef.class);
         this.dataLevelRef = (DataLevelRef)fieldReader.readBeamable(DataLevelRef.class);
         this.remoteStageAlias = fieldReader.readString();
         this.periodInterval = (MonthOfYearInterval)fieldReader.readBeamable(MonthOfYearInterval.class);
         reader.validate(this, beamInfo);
      }

      @GeneratedBySuperJava
      protected static void $write(YouniversalAppAssistantExecutionContext me, ValueWriter w) throws IOException {
         // Writes the fields in the same order the reader constructor reads them; changing one
         // order without the other breaks reading.
         w.writeBeamableParticle(me.assistantNodeName).writeBeamable(me.masterCapableRef).writeBeamable(me.groupRef).writeBeamable(me.dataLevelRef).writeString(me.remoteStageAlias).writeBeamable(me.periodInterval);
      }
   }
}
