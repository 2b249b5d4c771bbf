package com.calnolio.sarah.server.jobsystem;

import com.calnolio.common.dom.taskmanagement.elements.JobExecutionTrigger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ln.base_data.time.point.DateTime;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

/**
 * What the job system has planned for the delayed execution job of each model: the next time it runs and the
 * triggers (events rather than times) that make it run.
 */
public final class JobSystemControl {

	private static final JobSystemControl INSTANCE = new JobSystemControl();

	private final Map<ModelKey, DateTime> nextExecutionTimes = new ConcurrentHashMap<>();
	private final Map<ModelKey, List<JobExecutionTrigger>> nonDeterministicTriggers = new ConcurrentHashMap<>();

	private JobSystemControl() {
	}

	@NotNull
	public static JobSystemControl getInstance() {
		return INSTANCE;
	}

	/** Records the plan of the model's delayed execution job; a NIL time means it runs at no fixed time. */
	public void planDelayedExecutionJob(@NotNull ModelKey modelKey, @NotNull DateTime nextExecutionTime,
			@NotNull Collection<? extends JobExecutionTrigger> triggers) {
		nextExecutionTimes.put(modelKey, nextExecutionTime);
		nonDeterministicTriggers.put(modelKey, Collections.unmodifiableList(new ArrayList<>(triggers)));
	}

	/** The next time the model's delayed execution job runs; NIL where none is planned. */
	@NotNull
	public DateTime getNextExecutionTimeForDelayedExecutionJob(@NotNull ModelKey modelKey) {
		return nextExecutionTimes.getOrDefault(modelKey, DateTime.NIL);
	}

	/** The triggers that make the model's delayed execution job run; empty where none are planned. */
	@NotNull
	public List<JobExecutionTrigger> getNonDeterministicTriggersForDelayedExecutionJobs(@NotNull ModelKey modelKey) {
		return nonDeterministicTriggers.getOrDefault(modelKey, Collections.emptyList());
	}
}
