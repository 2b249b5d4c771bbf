package com.calnolio.sarah.database.apps;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import com.calnolio.sarah.server.model.util.SequenceExecuteException;
import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseAccessException;
import ln.imdb.ModuleIMDB;
import ln.imdb.txn.Transaction;

/**
 * Makes the apps of module owners.
 */
public final class AppFactory {

	private AppFactory() {
	}

	/**
	 * Runs the work on the base database of the current model: at once where the current transaction
	 * works on it, else in a read access of the base database (waiting for it).
	 *
	 * @throws SequenceExecuteException what the work threw, or why the base database couldn't be used
	 */
	public static void executeOnBaseIMDB(@NotNull DatabaseAccess.Executable work) throws SequenceExecuteException {
		ModuleIMDB current = Transaction.current().getIMDB();
		try {
			ModuleIMDB base = current.getDatabase().getBaseIMDB();
			if (base == current) {
				work.execute();
				return;
			}
			base.executeParallelAndWait(new DatabaseAccess("executeOnBaseIMDB") {
				@Override
				protected void execute() throws Exception {
					work.execute();
				}
			});
		} catch (SequenceExecuteException e) {
			throw e;
		} catch (DatabaseAccessException e) {
			throw new SequenceExecuteException(e.getTargetException());
		} catch (Exception e) {
			throw new SequenceExecuteException(e);
		}
	}

	/**
	 * A new app of the blueprint, owned by the owner.
	 *
	 * @throws NullPointerException if the supplier gives no blueprint
	 */
	@NotNull
	public static PersistentApp create(@NotNull ModuleOwner owner, @NotNull Supplier<? extends Blueprint> blueprint) {
		return new PersistentApp(owner, Objects.requireNonNull(blueprint.get(), "blueprint"));
	}

	/**
	 * A new app of the blueprint whose owner is made for it (e.g. a workspace around the node of
	 * the app); returns the owner.
	 */
	@NotNull
	public static <O extends ModuleOwner> O create(@NotNull Function<PersistentApp, O> ownerFactory,
			@NotNull Supplier<? extends Blueprint> blueprint) {
		PersistentApp app = new PersistentApp(Objects.requireNonNull(blueprint.get(), "blueprint"));
		O owner = Objects.requireNonNull(ownerFactory.apply(app), "owner");
		if (app.getOwner() == null) {
			app.setOwner(owner);
		}
		return owner;
	}

	/**
	 * An app without a blueprint, for owners read from files written before apps had
	 * blueprints. Such apps keep the owner loadable but can't run; restoring a model that still
	 * holds one is refused.
	 */
	@NotNull
	public static PersistentApp createLegacy(@NotNull ModuleOwner owner) {
		return new PersistentApp(owner, (Blueprint) null);
	}
}
