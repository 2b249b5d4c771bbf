package com.calnolio.lisa.doc.editor.actions;

import com.calnolio.lisa.doc.html.InfoBlock;
import com.calnolio.lisa.doc.html.MediaPart;
import com.calnolio.lisa.doc.html.MediaPartModifierBrowser;
import com.calnolio.lisa.doc.html.MediaPartPath;

/**
 * Removes the to-do boxes (info blocks of type {@link #TODO_TYPE}) from a document, e.g. before it
 * is published.
 */
public class RemoveToDosBrowser extends MediaPartModifierBrowser {

	/** The info block type of a to-do box. */
	public static final byte TODO_TYPE = 5;

	@Override
	public byte check(MediaPartPath path) {
		MediaPart part = path.getLast();
		if (part instanceof InfoBlock && ((InfoBlock) part).getType() == TODO_TYPE) {
			removeChild(path.getLastParent(), part);
			return SKIP_CHILDREN;
		}
		return CONTINUE;
	}
}
