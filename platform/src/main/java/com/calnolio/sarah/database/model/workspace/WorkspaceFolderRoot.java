package com.calnolio.sarah.database.model.workspace;

import ln.base_data.i18n.UIName;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.database.model.ModelRoot;

/**
 * The root folder of the workspace tree.
 */
public class WorkspaceFolderRoot extends AbstractWorkspaceFolder {

	/** The element whose name the root is shown with; null for the model itself. */
	private Identifiable nameDelegate;

	public WorkspaceFolderRoot() {
		super(UIName.DE("Arbeitsbereiche"));
	}

	/** Reads the root folder with the whole workspace tree below it. */
	public WorkspaceFolderRoot(@NotNull LNElement element) {
		super(element);
	}

	public WorkspaceFolderRoot(LogConstructorElement element) {
		super(element);
	}

	public WorkspaceFolderRoot(InstanceConstructorElement element) {
		super(element);
	}

	/** The object whose name the root is shown with: the element set as delegate, else the model itself. */
	@NotNull
	public Identifiable getNameDelegate() {
		Identifiable delegate = (Identifiable) _ln_getChangeManager(Transaction.current())
				.getFieldValue(this, super._ln_getFieldCount(), Transaction.current());
		return delegate != null ? delegate : ModelRoot.current();
	}

	/** Shows the root with the name of the given element (e.g. the workspace of the workspace manager). */
	public void setNameDelegate(@Nullable Identifiable delegate) {
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, super._ln_getFieldCount(), delegate, txn);
	}

	@Override
	public int _ln_getFieldCount() {
		return super._ln_getFieldCount() + 1;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		return index < super._ln_getFieldCount() ? super._ln_getFieldValue(index) : ownField(index, nameDelegate);
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < super._ln_getFieldCount()) {
			super._ln_setFieldValue(index, value);
		} else {
			ownField(index, null);
			nameDelegate = (Identifiable) value;
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		return index < super._ln_getFieldCount() ? super._ln_getFieldName(index) : ownField(index, "nameDelegate");
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		return index < super._ln_getFieldCount() ? super._ln_isSwappedField(index) : ownField(index, false);
	}

	private <T> T ownField(int index, T value) {
		if (index != super._ln_getFieldCount()) {
			throw new IllegalStateException("wrong index: " + index);
		}
		return value;
	}

	@Override
	protected int getRootFolderListIndex() {
		return 0;
	}
}
