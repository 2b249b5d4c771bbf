package com.calnolio.sarah.server.start;

import com.calnolio.permission.UserSecurityManager;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.delayedexecution.DelayedExecutionConfiguration;
import com.calnolio.sarah.database.model.delayedexecution.DelayedExecutionConfigurationService;
import com.calnolio.sarah.database.model.delayedexecution.DelayedExecutionManager;
import com.calnolio.sarah.database.model.delayedexecution.DelayedExecutionTask;
import com.calnolio.sarah.server.jobsystem.JobSystemControl;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.shared.SarahKeys.Constants.ScheduledTaskState;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.ServletRequest;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Schedulable;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;
import com.calnolio.user.shared.misc.SessionUser;

import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.time.point.DateTime;
import ln.base_log.Logger;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import ln.imdb.txn.Transaction;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The server's delayed execution job. While the model's settings (object 3807) allow planned actions, a call of a
 * servlet method marked {@link Schedulable} that the client sends as schedulable is not run at once but planned: it
 * becomes a {@link DelayedExecutionTask} of the model's {@link DelayedExecutionManager}. The job runs every
 * {@code delayedExecutionInterval} seconds (server setting, 60 by default; its next time is noted in
 * {@link JobSystemControl}) and then runs the planned calls one by one, as the user who planned them would, and notes
 * how each went; with the setting "only while no user is logged in" it waits for a run when no session is open.
 */
final class DelayedExecutionJob {

	private final ModelKey modelKey;
	private final int intervalSeconds;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "delayed execution job");
		thread.setDaemon(true);
		return thread;
	});

	private DelayedExecutionJob(@NotNull ModelKey modelKey, int intervalSeconds) {
		this.modelKey = modelKey;
		this.intervalSeconds = intervalSeconds;
	}

	/** Starts the job of the model; it first runs one interval from now. */
	@NotNull
	static DelayedExecutionJob start(@NotNull ModelKey modelKey, int intervalSeconds) {
		DelayedExecutionJob job = new DelayedExecutionJob(modelKey, intervalSeconds);
		job.planNextRun();
		job.timer.scheduleWithFixedDelay(job::run, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
		return job;
	}

	void stop() {
		timer.shutdownNow();
		JobSystemControl.getInstance().planDelayedExecutionJob(modelKey, DateTime.NIL, Collections.emptyList());
	}

	/**
	 * Plans the call instead of running it, where the method is schedulable and the settings allow planned actions:
	 * the parameter is checked and kept as a task for the job.
	 *
	 * @return whether the call was planned (else it is to be run at once)
	 */
	static boolean plan(@NotNull ServerSession session, int servletKey, @Nullable Method method, Object[] arguments) {
		if (method == null || !method.isAnnotationPresent(Schedulable.class) || arguments.length != 1
				|| !(arguments[0] instanceof SchedulableRequestMethodParameter)) {
			return false;
		}
		SchedulableRequestMethodParameter parameter = (SchedulableRequestMethodParameter) arguments[0];
		String user = session.getSessionUser().getAnonymousUser();
		return Boolean.TRUE.equals(FrameworkServlet.inAccess(session, true, "plan " + method.getName(), () -> {
			if (!Boolean.TRUE.equals(ModelRoot.current().getDelayedExecutionConfiguration().getSettings()
					.get(DelayedExecutionConfiguration.DELAYED_EXECUTION_ENABLED))) {
				return false;
			}
			DelayedExecutionConfigurationService service = service();
			if (!service.validate(parameter)) {
				throw new ServerAccessException(UIText.DE("Diese Aktion kann nicht geplant werden."));
			}
			DelayedExecutionTask task = new DelayedExecutionTask(
					Name.safeValueOf(DisplayDataFormatContextManager.toDisplayString(parameter.getJobTypeName())),
					service.createParameterConfig(parameter), user, servletKey, method.getAnnotation(MethodKey.class).value());
			DelayedExecutionManager manager = DelayedExecutionManager.getInstance();
			manager.schedule(task);
			Transaction.current().addUndo(() -> manager.remove(task));
			return true;
		}));
	}

	/** Notes the next run in the job control (which the task overview and the settings dialog show). */
	private void planNextRun() {
		JobSystemControl.getInstance().planDelayedExecutionJob(modelKey, DateTime.valueOf(LocalDateTime.now().plusSeconds(intervalSeconds)),
				Collections.emptyList());
	}

	/** Runs the planned calls, if the settings let the job run now. */
	void run() {
		try {
			planNextRun();
			List<Object[]> due = access(false, "delayed execution job", () -> {
				Map<String, Object> settings = ModelRoot.current().getDelayedExecutionConfiguration().getSettings();
				List<Object[]> calls = new ArrayList<>();
				if (Boolean.TRUE.equals(settings.get(DelayedExecutionConfiguration.DELAYED_EXECUTION_ENABLED))
						&& (!Boolean.TRUE.equals(settings.get(DelayedExecutionConfiguration.NO_USERS_LOGGED_IN_OPTION_ENABLED))
								|| SessionManager.instance().getDatabaseUserSessions(modelKey).isEmpty())) {
					for (DelayedExecutionTask task : DelayedExecutionManager.getInstance().getScheduledTasks()) {
						calls.add(new Object[] { task.getObjectID(), task.getParameters().toTransient(), task.getPlanner(), task.getServletKey(),
								task.getMethodKey() });
					}
				}
				return calls;
			});
			for (Object[] call : due) {
				runCall((Long) call[0], (SchedulableRequestMethodParameter) call[1], (String) call[2], (Integer) call[3], (Integer) call[4]);
			}
		} catch (Exception e) {
			Logger.fatal(e);
		}
	}

	/** Runs one planned call through the servlet as the planning user's call would, and notes how it went. */
	private void runCall(long taskOID, @NotNull SchedulableRequestMethodParameter parameter, @NotNull String planner, int servletKey,
			int methodKey) throws Exception {
		ScheduledTaskState state = ScheduledTaskState.FAILED;
		try {
			SessionUser user = access(false, "delayed execution job", () -> {
				service().validate(parameter);
				return LoginServlet.sessionUserOf(planner);
			});
			ServerSession session = new ServerSession(modelKey, user, new UserSecurityManager(user, user.getPermissionStore()));
			FrameworkServlet.handle(session, new ServletRequest(ServletRequest.Kind.SERVLET, session.getSessionID(),
					UUID.randomUUID().toString(), servletKey, methodKey, new Object[] { parameter }, null, null, false, false))
					.getResultOrThrow();
			state = ScheduledTaskState.SUCCEEDED;
		} catch (Exception e) {
			Logger.fatal(e);
		}
		ScheduledTaskState result = state;
		access(true, "delayed execution job", () -> {
			for (DelayedExecutionTask task : DelayedExecutionManager.getInstance().getScheduledTasks()) {
				if (task.getObjectID() == taskOID) {
					task.setState(result);
				}
			}
			return null;
		});
	}

	private <T> T access(boolean write, @NotNull String name, @NotNull Callable<T> call) throws Exception {
		Object result = IMDBManager.instance().getBaseIMDB(modelKey).getDatabaseAccessExecutor()
				.execute(write ? SarahWriteAccess.createSarahWriteAccess("DelayedExecution", name, call)
						: SarahReadAccess.createSarahReadAccess("DelayedExecution", name, call));
		@SuppressWarnings("unchecked")
		T typed = (T) result;
		return typed;
	}

	@NotNull
	private static DelayedExecutionConfigurationService service() {
		return ServiceLoader.load(DelayedExecutionConfigurationService.class, DelayedExecutionJob.class.getClassLoader()).findFirst()
				.orElseThrow(() -> new IllegalStateException("no delayed execution configuration service"));
	}
}
