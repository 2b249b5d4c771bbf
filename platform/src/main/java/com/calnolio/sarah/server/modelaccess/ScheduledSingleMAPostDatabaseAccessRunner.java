package com.calnolio.sarah.server.modelaccess;

import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.server.session.Session;

import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseAccessPostRunner;

import org.jetbrains.annotations.NotNull;

/**
 * Work scheduled after the current database access committed that runs in one model access of its own (a read
 * access or a write access) on the same database. Subclasses put the work into {@link #run()}.
 */
public abstract class ScheduledSingleMAPostDatabaseAccessRunner implements DatabaseAccessPostRunner {

	@NotNull
	private final String name;
	@NotNull
	private final String userName;
	private final boolean readOnly;
	/** The permissions of the user the work runs for: those of the thread that scheduled it, or of the session. */
	@org.jetbrains.annotations.Nullable
	private final SecurityManager securityManager;

	/**
	 * Runs on behalf of the user of the current database access.
	 *
	 * @param readOnly whether a read access suffices (else a write access)
	 */
	public ScheduledSingleMAPostDatabaseAccessRunner(@NotNull String name, boolean readOnly) {
		this(name, userNameOf(DatabaseAccess.current()), readOnly, SecurityManager.getIfPresent());
	}

	/**
	 * Runs on behalf of the user of the session.
	 *
	 * @param readOnly whether a read access suffices (else a write access)
	 */
	public ScheduledSingleMAPostDatabaseAccessRunner(@NotNull String name, @NotNull Session session, boolean readOnly) {
		this(name, session.getSessionUser().getName(), readOnly, session.getSecurityManager());
	}

	private ScheduledSingleMAPostDatabaseAccessRunner(@NotNull String name, @NotNull String userName, boolean readOnly,
			@org.jetbrains.annotations.Nullable SecurityManager securityManager) {
		this.name = name;
		this.userName = userName;
		this.readOnly = readOnly;
		this.securityManager = securityManager;
	}

	@NotNull
	private static String userNameOf(@NotNull DatabaseAccess access) {
		if (access instanceof SarahReadAccess) {
			return ((SarahReadAccess) access).getUserName();
		}
		if (access instanceof SarahWriteAccess) {
			return ((SarahWriteAccess) access).getUserName();
		}
		return access.getName();
	}

	@Override
	public DatabaseAccess createDatabaseAccess() {
		if (readOnly) {
			return new SarahReadAccess(userName, name) {
				@Override
				protected void execute() {
					runWithPermissions();
				}
			};
		}
		return new SarahWriteAccess(userName, name) {
			@Override
			protected void execute() {
				runWithPermissions();
			}
		};
	}

	/** Runs the work with the permissions of the user it runs for attached to the thread. */
	private void runWithPermissions() {
		SecurityManager previous = SecurityManager.getIfPresent();
		SecurityManager.restoreToThread(securityManager != null ? securityManager : previous);
		try {
			run();
		} finally {
			SecurityManager.restoreToThread(previous);
		}
	}
}
