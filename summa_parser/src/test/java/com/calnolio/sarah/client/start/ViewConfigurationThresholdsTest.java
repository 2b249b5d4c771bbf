package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigImpl;
import com.calnolio.summa.client.viewconfig.TrafficLightConfiguration;
import com.calnolio.summa.client.viewconfig.ViewConfigurationDialogCreator;

/**
 * Konfiguration der Ansicht's thresholds for the traffic lights: a percentage typed shows whole, in the user's format, and is the
 * dialog's result.
 */
class ViewConfigurationThresholdsTest {

	@Test
	void aTypedThresholdShowsWholeInTheUsersFormat() throws Exception {
		// the dialog's content, built as its dialog builds it (the dialog's window needs the client's screen)
		Constructor<ViewConfigurationDialogCreator> creator = ViewConfigurationDialogCreator.class.getDeclaredConstructor(ClarkAppFrameViewConfig.class);
		creator.setAccessible(true);
		ViewConfigurationDialogCreator dialog = creator.newInstance(new ClarkAppFrameViewConfigImpl());
		PercentageNumberField yellow = (PercentageNumberField) field(dialog, "yellowRangeField");
		SwingUtilities.invokeAndWait(() -> {
			// negative Abweichung ab ticked, 10 typed and the field left with Tab: committed and shown anew, as its focus lost does
			((AbstractButton) field(dialog, "yellowRangeCheckBox")).doClick();
			yellow.setText("10");
			try {
				yellow.commitEdit();
			} catch (ParseException e) {
				throw new IllegalStateException(e);
			}
			yellow.setValue(yellow.getValue());
			Container content = (Container) field(dialog, "contentPanel");
			content.setSize(content.getPreferredSize());
			LedgerPeriodicityTest.layOut(content);
		});
		assertEquals("10,00\u00a0%", yellow.getText());
		assertTrue(yellow.getWidth() - yellow.getInsets().left - yellow.getInsets().right >= yellow.getFontMetrics(yellow.getFont()).stringWidth(yellow.getText()),
				yellow.getWidth() + " px");
		Method result = ViewConfigurationDialogCreator.class.getDeclaredMethod("buildTrafficLightConfiguration");
		result.setAccessible(true);
		assertEquals(0.1, ((TrafficLightConfiguration) result.invoke(dialog)).getYellowRange(), 1e-9);
	}

	private static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
