/*
 * Exposes the root folder node of a statement tree as a persistent REST resource that cannot be
 * edited, filed under the executable statement folder manager. Either constructor stores the node,
 * taken directly or from an InnerMultidimensionalTree, and most getters then pass calls through to
 * it. The read handler fills the message from the node and lists only those children that are
 * themselves statement workspace elements. Updates are always refused, while delete removes both
 * the wrapper and the node. The indexed _ln_ accessors expose the single persistent field "root"
 * at index 0.
 */
package com.calnolio.summa.database.model.fi.smartaccounting.rql.workspace;

import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.tree.TaskableFolderNode;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.tree.rql.RQLWrapper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.RQLSmartAccountingStatementWorkspaceElement;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.folder._message._ExecutableSmartAccountingStatementFolderRQLCapable;

import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Bool;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Skin;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_data.uri.URI;
import ln.base_util.Castable;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.Resource;
import calnolio.api.rest.Skinnable;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.api.rest.exceptions.UpdateException;

import org.jetbrains.annotations.NotNull;

/**
 * Wraps the root node of a smart accounting statement tree so that it can be served through the REST interface.
 */
public class SmartAccountingStatementRQLRootWrapper extends DefaultPersistentObject implements RQLSmartAccountingStatementWorkspaceElement, Skinnable, Castable<TaskableFolderNode>, RQLWrapper, DefaultObjectGraphMember {

	/**
	 * Every getter that passes calls through reads this node, and the indexed accessors treat it
	 * as the only persistent field.
	 */
	private TaskableFolderNode root;

	private static int _ln_zero = 0;
	private static int _ln_one = 1;

	/**
	 * The tree's root is read once here, so a later change of root in that tree is not followed.
	 */
	public SmartAccountingStatementRQLRootWrapper(InnerMultidimensionalTree root) {
		this.root = root.getRoot();
	}
	
	public SmartAccountingStatementRQLRootWrapper(TaskableFolderNode root) {
		this.root = root;
	}
	
	@Override
	@NotNull
	public TaskableFolderNode getCastedInstance()
	{
		return root;
	}

	@Override
	public URIPathSegment getPathSegment() {
		// The URI segment is the encoded domain ID of the node, so it changes if that ID changes.
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(root.getDomainID()));
	}
	
	@Override
	public Resource getParentResource() {
		// Looked up from the current SummaRoot on every call rather than stored.
		return SummaRoot.current().getExecutableSmartAccountingStatementFolderRestManager();
	}

	public TaskableFolderNode getRoot() {
		return root;
	}
	
	@Read
	public void readSmartAccountingStatementRQLRootWrapper(_ExecutableSmartAccountingStatementFolderRQLCapable.Read read) throws ResourceException {
		// One computed name fills both the name field and the any-name field.
		Name name = RQLUtil.getName(root);
		read.setName(name);
		read.setAnyName(AnyName.valueOf((NameData) name));
		read.setLevel(RQLUtil.calculateLevel(root, false));
		read.setIcon(root.getSymbol());
		read.setRowFormat(RowFormat.valueOf(root.getRowFormatID()));
		read.setDescription(RQLUtil.getBinary(root.getMediaDocument()));
		// In the REST view the root has no parent.
		read.setParent(null);
		// Children that are not statement workspace elements are skipped, and the rest are copied
		// into a new list first, so the iterator covers the children as they were at read time.
		read.setChildrenIterator(root.getChildren().stream().filter(c -> c instanceof RQLSmartAccountingStatementWorkspaceElement)
				.map(c -> (RQLSmartAccountingStatementWorkspaceElement) c).collect(Collectors.toList()).iterator());;
		read.setContinueIfFailure(Bool.FALSE);
		read.setExecutionStatus(null);
		
		// Runs only after all the setters above have filled the message.
		read.fillRowData();
	}
	
	/**
	 * Every update request fails with an UpdateException that carries a German UI text.
	 */
	@Update
	public void updateSmartAccountingStatementRoot(_ExecutableSmartAccountingStatementFolderRQLCapable.Update update) {
		// the root may not be changed
		throw new UpdateException((Data) UIText.DE("Diese Ressource darf nicht geändert werden!"));
	}
	
	@Override
	public URI getIdentifier() {
		return root.getIdentifier();
	}

	/**
	 * The interface's default delete runs first, then the wrapped node itself is deleted.
	 */
	@Delete
	@Override
	public void delete() {
		RQLSmartAccountingStatementWorkspaceElement.super.delete();
		root.delete();
	}

	@Override
	public Tree getTree() {
		return root.getTree();
	}

	@Override
	public Skin getSkin() {
		return root.getSkin();
	}

	@Override
	public Name getName() {
		return root.getName();
	}

	/**
	 * Always returns Name.TYPE, whatever the root holds.
	 */
	public NameData.NameDataType getNameDataType() {
		return Name.TYPE;
	}

	@Override
	public TaskableFolderNode getUnwrappedElement() {
		return root;
	}

	/**
	 * Index 0 returns root, and any other index leaves the switch and throws
	 * IllegalStateException.
	 */
	@Override
	public Object _ln_getFieldValue(int ln_Index) {

		try {
			switch (ln_Index) {
				case 0:
					return (Object) root;
			}
		}
		catch (UpdateException ex) {
			throw checkUpdateException(ex);
		}
	
		throw new IllegalStateException("wrong index: " + ln_Index);
	}

	/**
	 * Index 0 casts the value to TaskableFolderNode, so a value of another type throws
	 * ClassCastException before root is replaced.
	 */
	@Override
	public void _ln_setFieldValue(int ln_Index, Object ln_Value) {

		try {
			switch (ln_Index) {
				case 0:
					this.root = (TaskableFolderNode) ln_Value;
					return;
			}
		}
		catch (UpdateException ex) {
			throw checkUpdateException(ex);
		}
			
		throw new IllegalStateException("wrong index: " + ln_Index);
	}

	@Override
	public int _ln_getFieldCount() {
		// This must equal the number of indexes the switches above accept.
		return 1;
	}

	@Override
	public String _ln_getFieldName(int ln_Index) {
		
		try {
			switch (ln_Index) {
				case 0:
					return "root";
			}
		}
		catch (UpdateException ex) {
			throw checkUpdateException(ex);
		}

		throw new IllegalStateException("wrong index: " + ln_Index);
	}

	@Override
	public boolean _ln_isSwappedField(int ln_Index) {
	
		try {
			switch (ln_Index) {
				case 0:
					// root is stored in place, not in swap data.
					return false;
			}
		}
		catch (UpdateException ex) {
			throw checkUpdateException(ex);
		}
		
		throw new IllegalStateException("wrong index: " + ln_Index);
	}
	
	/**
	 * The restore constructors only pass data to the superclass and set no field here.
	 */
	public SmartAccountingStatementRQLRootWrapper(InstanceConstructorElement ln_Data) {
		super(ln_Data);
	}

	private Object readField(int ln_Index, Transaction ln_Txn) {
		// Regular field indexes are used with no offset.
		return _ln_getChangeManager(ln_Txn).getFieldValue(this, ln_Index + 0, ln_Txn);
	}

	private void writeField(Object ln_Object, int ln_Index, Transaction ln_Txn) {
		_ln_getChangeManager(ln_Txn).setFieldValue(this, ln_Index + 0, ln_Object, ln_Txn);
	}

	private Object readSwapField(int ln_Index, Transaction ln_Txn) {
		// Swap indexes are shifted past the superclass fields: with index 0 and a superclass count
		// of 3, slot 3 is read.
		return ln_Txn.readSwapData(this, ln_Index + super._ln_getFieldCount());
	}

	private void writeSwapField(Object ln_Object, int ln_Index, Transaction ln_Txn) {
		ln_Txn.writeSwapData(this, ln_Index + super._ln_getFieldCount(), (Data) ln_Object);
	}

	public SmartAccountingStatementRQLRootWrapper(LogConstructorElement ln_Data) {
		super(ln_Data);
	}

	
	/**
	 * Returns the exception unchanged, so callers rethrow the original.
	 */
	private static calnolio.api.rest.exceptions.UpdateException checkUpdateException(calnolio.api.rest.exceptions.UpdateException ex) { 
		return ex;
	}

}
