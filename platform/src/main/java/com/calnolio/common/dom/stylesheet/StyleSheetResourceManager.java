package com.calnolio.common.dom.stylesheet;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.calnolio.common.dom.base.style.StyleableDOMRootNode;
import com.calnolio.common.dom.stylesheet.elements.resources.font.FontConfigContainer;

/** Gives the style sheet editor the resources it refers to: fonts and other styleable documents. */
public interface StyleSheetResourceManager {

	/** Whether the object with the ID is a font resource. */
	boolean isFontResource(long resourceID);

	/** The TrueType fonts available to style sheets. */
	@NotNull
	List<FontConfigContainer> getTrueTypeFonts();

	/** The styleable document of the object with the ID; null if there is none. */
	@Nullable
	StyleableDOMRootNode getStyleableRootNode(long objectID);

	/** The style sheets whose names match the filter text. */
	@NotNull
	List<StyleableDOMRootNode> getExternalStyleSheetList(String filterText);
}
