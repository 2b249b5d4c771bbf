/*
 * Leaf node of a container tree that wraps one identifiable view and, once set, one script. It
 * takes its object ID and display name from the view. Every constructor chains to the
 * four-argument form, which defaults the master node path to URIPath.NIL and the script to null.
 * The script may be set only while it is null and must be set before it is read; breaking either
 * rule throws IllegalStateException. Iterating a leaf yields just this container.
 */
package com.calnolio.summa.shared.etl.fsa;

import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.util.Arrays;
import java.util.Iterator;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public class ScriptContainer extends AbstractScriptContainer {
	private final IdentifiableView identifiableView;
	private final URIPath masterNodePath;
	/**
	 * Transient, so Java serialization skips it: a deserialized container holds a null script and
	 * needs setScript before getScript succeeds.
	 */
	private transient Script script;

	public ScriptContainer(ScriptFolderContainer p, IdentifiableView identifiableView) {
		this(p, identifiableView, (Script) null);
	}

	public ScriptContainer(IdentifiableView identifiableView, Script script) {
		this(null, identifiableView, script);
	}

	public ScriptContainer(ScriptFolderContainer p, IdentifiableView identifiableView, Script script) {
		this(p, identifiableView, URIPath.NIL, script);
	}

	public ScriptContainer(ScriptFolderContainer p, IdentifiableView identifiableView, URIPath masterNodePath) {
		this(p, identifiableView, masterNodePath, null);
	}

	public ScriptContainer(ScriptFolderContainer p, IdentifiableView identifiableView, URIPath masterNodePath, Script script) {
		super(identifiableView.getObjectID(), p);
		this.identifiableView = identifiableView;
		this.script = script;
		this.masterNodePath = masterNodePath;
	}

	@Override
	public ScriptFolderContainer getParent() {
		return (ScriptFolderContainer) this.parent;
	}

	public void setScript(Script script) {
		if (this.script != null) {
			throw new IllegalStateException("script is set already, reset should not be necessary!");
		}
		this.script = script;
	}

	public Script getScript() {
		if (this.script == null) {
			throw new IllegalStateException("script is null, please set first!");
		}
		return script;
	}

	@Override
	@NotNull
	public NameData getName() {
		return identifiableView.getNameData();
	}

	public IdentifiableView getIdentifiableView() {
		return identifiableView;
	}

	public URIPath getMasterNodePath() {
		return masterNodePath;
	}

	@Override
	public Iterator<AbstractScriptContainer> iterator() {
		return Arrays.asList((AbstractScriptContainer) this).iterator();
	}
}
