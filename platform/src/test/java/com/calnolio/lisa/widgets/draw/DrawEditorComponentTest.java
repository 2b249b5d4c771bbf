package com.calnolio.lisa.widgets.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;

import org.junit.jupiter.api.Test;

/**
 * "Bild bearbeiten" shows the editor of the image as its whole content: a new image node's 100 x 100 placeholder
 * gives it room to work (it opened at 179 x 138 with the buttons), a larger image its own size.
 */
class DrawEditorComponentTest {

	@Test
	void aSmallImagesEditorAsksForTheEditingAreaALargeOneForItsSize() {
		DrawEditorComponent editor = new DrawEditorComponent(false);
		editor.getDrawModel().setSize(100, 100);
		assertEquals(new Dimension(400, 300), editor.getPreferredSize());
		editor.getDrawModel().setSize(640, 480);
		Dimension large = editor.getPreferredSize();
		assertEquals(true, large.width >= 640 && large.height >= 480, large.toString());
	}
}
