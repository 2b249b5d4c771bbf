package com.calnolio.lisa.doc.html;

/**
 * A browser that may change the parts it visits; the document browses a copy of each child list,
 * so parts may be added or removed on the way.
 */
public abstract class MediaPartModifierBrowser implements MediaPartBrowser {
}
