/*
 * Supplies the three checkbox states and a single shared renderer for multi-state checkboxes. The
 * states come in the order partly checked, checked, unchecked. The renderer draws only for
 * PARTLY_CHECKED, filling a small square that is blue when focused and dark grey otherwise.
 */
package com.calnolio.summa.client.sections.audittrail.dpsectiontabs;

import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.util.LNMultiCheckBox;
import com.calnolio.summa.shared.container.businessevent.audittrail.CheckboxState;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.Color;
import java.awt.Graphics;

import ln.base_util.Util;

class CheckboxStateHelper {
    private static final Color backgroundBlue = LookAndFeel.COLOR_BACKGROUND_BLUE;
    private static final Color borderGrey = LookAndFeel.COLOR_BORDER_DARK_GREY;
    private static final Object[] states = new Object[] {
            CheckboxState.PARTLY_CHECKED,
            CheckboxState.CHECKED,
            CheckboxState.UNCHECKED
    };

    private static PartlyCheckedRenderer renderer = null;

    private CheckboxStateHelper() {}

    static Object[] getStates() {
        // A copy is returned so callers cannot reorder or replace entries in the shared array.
        return states.clone();
    }

    static PartlyCheckedRenderer getRenderer() {
        // Created on the first call and then reused by every later caller.
        if (renderer == null) {
            renderer = new PartlyCheckedRenderer();
        }
        return renderer;
    }

    static class PartlyCheckedRenderer implements LNMultiCheckBox.ContentRenderer {
        public void paintContent(Graphics g, Object value, boolean focused, UIScaleContext uicsc) {
            if (Util.equals(value, CheckboxState.PARTLY_CHECKED)){
                paintSquare(g, focused, uicsc);
            }
        }

        private void paintSquare(Graphics g, boolean focused, UIScaleContext uicsc) {
            g.setColor(focused ? backgroundBlue : borderGrey);
            // The square is drawn at a fixed unscaled offset of (2, 1), and only its 7-pixel side
            // is scaled by the UI scale context.
            g.fillRect(2, 1, uicsc.scaleValue(7), uicsc.scaleValue(7));
        }
    }
}
