package com.calnolio.fi_app_shared.assistant;

import com.calnolio.actor.async.Promise;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_app_integration.AssistantExecutionContext;
import com.calnolio.fi_app_integration.ValidationMessageCallback;

import org.jetbrains.annotations.NotNull;

/**
 * The stored configuration of an app assistant. Each app beams its own model class; the client materializes it from
 * the stored bytes and runs the assistant through these members.
 */
public abstract class AssistantModel extends BeamableObject {

	private static final long serialVersionUID = 1L;

	/** The adjustment levels (consolidation areas) the assistant books into. */
	@NotNull
	public abstract ObjectIterable<? extends Ref> getTargetAdjustmentLevelRefs();

	/** The settings the assistant's worker runs with, for the context. */
	@NotNull
	public abstract Promise<Beamable> toSettings(@NotNull AssistantExecutionContext context);

	/** Checks the model for the context, reporting hints and warnings to the callback; true where it may run. */
	@NotNull
	public abstract Promise<Boolean> validate(@NotNull ValidationMessageCallback callback, @NotNull AssistantExecutionContext context);
}
