package com.calnolio.lisa.doc.editor.actions;

public class RemoveToDosBrowser {
}
