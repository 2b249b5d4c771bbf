package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.util.LNMultiCheckBox;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.Color;
import java.awt.Graphics;

import ln.base_util.Util;

/**
 * Contains a renderer class that allows to display icons instead of text inside an
 * {@link LNMultiCheckBox}.
 */
class LNMultiCheckBoxConsolidatablePermissionRenderer {

    /**
     * Active cells draw in blue and inactive ones in the border grey; only the cross uses these
     * colors.
     */
    private static final Color ACTIVE_COLOR = LookAndFeel.COLOR_BACKGROUND_BLUE;
    private static final Color BORDER_COLOR = LookAndFeel.COLOR_BORDER_DARK_GREY;
    private static LNMultiCheckBoxRenderer sharedRenderer = null;

    /**
     * Returns a shared renderer instance, creating it on first use.
     *
     * @return a shared renderer instance.
     */
    static LNMultiCheckBoxRenderer getRenderer() {
        // Created on first use and then shared by every caller; the renderer has no fields, so one
        // instance serves all boxes.
        if (sharedRenderer == null) {
            sharedRenderer = new LNMultiCheckBoxRenderer();
        }
        return sharedRenderer;
    }

    /**
     * A content renderer, that paints an LNCheckBox instance do display {@link ChildrenMode#EXCLUDE_CHILDREN},
     * a cross image for {@link ChildrenMode#INCLUDE_CHILDREN}.
     */
    public static class LNMultiCheckBoxRenderer implements LNMultiCheckBox.ContentRenderer {

        @Override
        public void paintContent(Graphics g, Object content, boolean isActive, UIScaleContext uiScaleContext) {
            // Any other content, including NONE, leaves the cell unpainted.
            if (Util.equals(content, ChildrenMode.INCLUDE_CHILDREN)) {
                paintCross(g, isActive);
            } else if (Util.equals(content, ChildrenMode.EXCLUDE_CHILDREN)) {
                paintCheckBox(g, isActive);
            }
        }

        private void paintCheckBox(Graphics g, boolean isActive) {
            // A fresh check box is built on every paint; it is always selected, and only its
            // enabled state follows isActive.
            LNCheckBox checkBox = new LNCheckBox();
            checkBox.setSelected(true);
            checkBox.setEnabled(isActive);
            // Shifts the origin by (-1, 5) for the check box; the reverse shift after painting
            // restores the caller's origin, otherwise later painting on the same Graphics would
            // land offset.
            g.translate(-1, 5);
            checkBox.setSize(checkBox.getPreferredSize());
            checkBox.paint(g);
            g.translate(1, -5);
        }

        private void paintCross(Graphics g, boolean isActive) {
            // The three strokes stay within x 2 to 6 and y 2 to 7.
            g.setColor((isActive) ? ACTIVE_COLOR : BORDER_COLOR);

            // \
            g.drawLine(2, 3, 6, 6);
            // /
            g.drawLine(2, 6, 6, 3);
            // |
            g.drawLine(4, 2, 4, 7);
        }
    }

    /**
     * The different children mode values that may appear in a drop down.
     */
    enum ChildrenMode {
        NONE,
        INCLUDE_CHILDREN,
        EXCLUDE_CHILDREN;
    }
}
