package com.calnolio.lisa.doc.html;

public abstract class MediaPartModifierBrowser {
}
