package com.calnolio.sarah.database.model.xml;

import java.util.function.BiConsumer;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Sets a restored reference with a lambda once all objects are restored; nothing is set where the
 * element has no object ID in the attribute.
 */
public class XMLImportIdentifiableLambdaSetter implements XMLImportFinalizer.Finalizer {

	private final Runnable action;

	public <T> XMLImportIdentifiableLambdaSetter(@NotNull T target, @NotNull LNElement element, @NotNull String attributeName,
			@NotNull BiConsumer<T, Identifiable> setter) {
		if (XMLUtil.containsAttribute(element, attributeName) && XMLUtil.getLong(element, attributeName) != -1) {
			long objectID = XMLUtil.getLong(element, attributeName);
			this.action = () -> setter.accept(target, XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(objectID));
		} else {
			this.action = () -> {
			};
		}
	}

	@Override
	public void execute() {
		action.run();
	}
}
