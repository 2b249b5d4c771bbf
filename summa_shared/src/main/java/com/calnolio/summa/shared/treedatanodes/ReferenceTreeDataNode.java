/*
 * A tree node that points to another object by targetOID. Its displayed name is translated by that
 * target's OID unless nameNotTranslated is set. toString formats through toData, and toData
 * returns getNameData, so text output follows the same rule. stripToTreeDataNode copies the node
 * through the protected copy constructor, which relies on updateBy.
 */
package com.calnolio.summa.shared.treedatanodes;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocaleManager;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

public final class ReferenceTreeDataNode extends TreeDataNode {

	private long targetOID;
	/**
	 * When true, getNameData returns the stored name unchanged. When false, it translates the
	 * name.
	 */
	private boolean nameNotTranslated;

	public ReferenceTreeDataNode(long objOID, @NotNull NameData name, String delegateClass, long targetOID,
			boolean nameNotTranslated, URIPath uriPath) {
		super(objOID, name, delegateClass, uriPath);
		this.targetOID = targetOID;
		this.nameNotTranslated = nameNotTranslated;
	}

	public final long getTargetOID() {
		return targetOID;
	}

	@Override
	public void updateBy(Updatable item) {
		super.updateBy(item);
		if (item instanceof ReferenceTreeDataNode) {
			final ReferenceTreeDataNode irv = (ReferenceTreeDataNode) item;
			this.targetOID = irv.targetOID;
			this.nameNotTranslated = irv.nameNotTranslated;
		} else {
			Logger.fatal(Text.safeValueOf("I was updated by an Item of Class: " + item.getClass().getName()));
		}
	}

	protected ReferenceTreeDataNode(ReferenceTreeDataNode node) {
		// node.getNameData() goes through the override below, so when the source's flag is false,
		// the name passed up is already the translated one.
		super(node.getObjectID(), node.getNameData(), node.getDelegateClass(), node.getUriPath());
		// Copies the base state, targetOID and the flag. The argument is always a
		// ReferenceTreeDataNode, so the fatal branch is not reached here.
		updateBy(node);
	}

	@Override
	public TreeDataNode stripToTreeDataNode() {
		return new ReferenceTreeDataNode(this);
	}
    
	@Override
	public String toString() {
		return DisplayDataFormatContextManager.toDisplayString(this::toData);
	}

	public @NotNull
	Data toData() {
		return getNameData();
	}

	@Override
    public @NotNull
    NameData getNameData() {
        if (nameNotTranslated) {
            return super.getNameData();
        }
		// Translation is keyed by the target's OID, not by this node's own object ID.
		return ModelLocaleManager.getInstance().translate(getTargetOID(), super.getNameData(), UILocaleManager.getTranslationService());
	}

}
