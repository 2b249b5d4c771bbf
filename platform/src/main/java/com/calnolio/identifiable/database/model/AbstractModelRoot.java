package com.calnolio.identifiable.database.model;

import com.calnolio.identifiable.database.model.listener.KillingVetoerMessageManager;
import com.calnolio.sarah.database.model.util.ModelFileManager;

import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

/**
 * The root object of a module database.
 */
public abstract class AbstractModelRoot extends DefaultIdentifiable {

	/**
	 * A root built inside an access on a module database that has no root yet becomes its root at
	 * once, so the parts it builds can reach it through current().
	 */
	protected AbstractModelRoot(long objectID, NameData name) {
		super(objectID, name);
		if (Transaction.containsTransaction() && Transaction.current().getIMDB().getRoot() == null) {
			Transaction.current().getIMDB().setRoot(this);
		}
	}

	protected AbstractModelRoot(LNElement element) {
		super(element);
	}

	protected AbstractModelRoot(LogConstructorElement element) {
		super(element);
	}

	protected AbstractModelRoot(InstanceConstructorElement element) {
		super(element);
	}

	/** The root of the current transaction's database. */
	public static AbstractModelRoot current() {
		return (AbstractModelRoot) Transaction.current().getIMDB().getRoot();
	}

	/** Keeps the files stored with the model. */
	public abstract ModelFileManager getModelFileManager();

	public ModelFileManager getModelFileHandler() {
		return getModelFileManager();
	}

	/** Tells why a killing vetoer keeps an object from being killed; null where the model has none. */
	@Nullable
	public KillingVetoerMessageManager getKillingVetoerMessageManager() {
		return null;
	}

	/** Whether the identifiable was removed from this database. */
	public boolean isDeleted(Identifiable identifiable) {
		return IdentifiableManager.current().isDeleted(identifiable.getObjectID());
	}
}
