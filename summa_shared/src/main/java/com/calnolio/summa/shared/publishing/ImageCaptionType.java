/*
 * Ways to caption an image, each holding a label that toString renders through
 * DisplayDataFormatContextManager; None is labelled with a plain Text dash rather than a UIText.
 */
package com.calnolio.summa.shared.publishing;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public enum ImageCaptionType {
	
	None(Text.valueOf("-")),
	ElementName(UIText.DE("Name")),
	Individual(UIText.DE("Individuell"));

	private final Data label;

	ImageCaptionType(@NotNull Data label)
	{
		this.label = label;
	}

	@Override
	public String toString()
	{
		return DisplayDataFormatContextManager.toDisplayString(label);
	}
}
