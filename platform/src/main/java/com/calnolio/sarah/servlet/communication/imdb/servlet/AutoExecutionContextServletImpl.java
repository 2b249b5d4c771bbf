package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.sarah.database.model.autoexecute.AutoStorable;
import com.calnolio.sarah.database.model.autoexecute.AutoTaskable;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.autoexecute.AutoExecutableResult;
import com.calnolio.sarah.shared.autoexecute.AutoExecutionClassContext;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.AutoExecutionContextServlet;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Function;

import ln.base_data.i18n.UIText;
import ln.imdb.DatabaseAccess;

import org.jetbrains.annotations.NotNull;

/**
 * What a client needs to run a task automatically: how to build the task, the model's own steps
 * before the run and on its failure, and storing the result at its target. Each call runs its own
 * access: reading the context in a read access, the rest in a write access.
 */
public class AutoExecutionContextServletImpl extends AbstractIMDBServlet implements AutoExecutionContextServlet {

	@Override
	public AutoExecutionClassContext executeReadAutoTaskableFactoryClassContext(long autoTaskableObjectID) throws ServerAccessException {
		return ServletObjects.execute(session(), SarahReadAccess.createSarahReadAccess(getAnonymousUserId(),
				"AutoExecutionContextServlet.readContext", () -> {
					AutoTaskable taskable = taskable(autoTaskableObjectID, false);
					try {
						return taskable.getAutoTaskExecutionContext();
					} catch (IOException e) {
						throw new ServerAccessException(e);
					}
				}));
	}

	@Override
	public void executeBeforeAutoTaskStart(long autoTaskableObjectID) throws ServerAccessException {
		runModelStep(autoTaskableObjectID, "AutoExecutionContextServlet.beforeStart", AutoTaskable::getOptionalTaskBeforeAutoTaskStart);
	}

	@Override
	public void executeOnAutoTaskException(long autoTaskableObjectID, String message) throws ServerAccessException {
		runModelStep(autoTaskableObjectID, "AutoExecutionContextServlet.onException",
				taskable -> taskable.getOptionalTaskOnAutoTaskException(message));
	}

	/** Stores the result at the context's store target, which must take results of the result's kind. */
	@Override
	@SuppressWarnings("unchecked")
	public void executeStore(AutoExecutionClassContext classContext, AutoExecutableResult result) throws ServerAccessException {
		ServletObjects.execute(session(), SarahWriteAccess.createSarahWriteAccess(getAnonymousUserId(), "AutoExecutionContextServlet.store",
				() -> {
					AutoStorable<Object> target = ServletObjects.find(classContext.getStoreTargetOID(), AutoStorable.class);
					ServletObjects.checkPermission(target, true);
					try {
						target.store(result);
					} catch (ClassCastException e) {
						throw new ServerAccessException(UIText.DE("Das Ergebnis passt nicht zum Element, bei dem es gespeichert werden soll."));
					}
				}));
	}

	/** Runs the model's step of the task (where it has one) in a write access. */
	private void runModelStep(long autoTaskableObjectID, @NotNull String name,
			@NotNull Function<AutoTaskable, Optional<DatabaseAccess.Executable>> step) throws ServerAccessException {
		ServletObjects.execute(session(), SarahWriteAccess.createSarahWriteAccess(getAnonymousUserId(), name, () -> {
			Optional<DatabaseAccess.Executable> executable = step.apply(taskable(autoTaskableObjectID, true));
			if (executable.isPresent()) {
				executable.get().execute();
			}
		}));
	}

	@NotNull
	private static AutoTaskable taskable(long objectID, boolean write) throws ServerAccessException {
		AutoTaskable taskable = ServletObjects.find(objectID, AutoTaskable.class);
		ServletObjects.checkPermission(taskable, write);
		return taskable;
	}

	@NotNull
	private LNFCSession session() {
		return (LNFCSession) getSession();
	}
}
