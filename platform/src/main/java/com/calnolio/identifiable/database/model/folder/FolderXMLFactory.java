package com.calnolio.identifiable.database.model.folder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.NotNull;

import ln.xml.LNElement;

/**
 * Builds a folder (with its children) from the element a folder wrote of itself: the element names
 * the folder's class in its attribute "class", and that class has a constructor taking the element.
 */
public final class FolderXMLFactory {

	private FolderXMLFactory() {
	}

	@NotNull
	public static FolderElement create(@NotNull LNElement element) {
		String className = element.getAttribute("class");
		if (className == null) {
			throw new IllegalArgumentException("folder element <" + element.getName() + "> names no class");
		}
		Class<?> type;
		try {
			type = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("unknown folder class " + className, e);
		}
		if (!FolderElement.class.isAssignableFrom(type)) {
			throw new IllegalArgumentException(className + " is no folder element");
		}
		try {
			Constructor<?> constructor = type.getDeclaredConstructor(LNElement.class);
			constructor.setAccessible(true);
			return (FolderElement) constructor.newInstance(element);
		} catch (NoSuchMethodException | InstantiationException | IllegalAccessException e) {
			throw new IllegalStateException("can't create " + className, e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new IllegalStateException("can't create " + className, cause);
		}
	}
}
