/*
 * Supplies the ordered assignment states for an LNMultiCheckBox and one shared renderer that
 * paints a small glyph for each state. Negative gets a minus, positive a plus, don't-check a
 * cross, and non-assign is left blank. Glyphs use the accent color when the box is selected and
 * the dark border color otherwise.
 */
package com.calnolio.summa.client.sections.statistic.statisticsmanager;

import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.util.LNMultiCheckBox;
import com.calnolio.summa.shared.container.StatisticModelAssignment;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.Color;
import java.awt.Graphics;

import ln.base_util.Util;

/**
 * Special renderers for LNMultiCheckBox containing different states
 * of assignment for StatisticModelAssignments
 */
public final class LNMultiCheckBoxAssignmentStateRenderer {

    private static final Color accentColor = LookAndFeel.COLOR_BACKGROUND_BLUE;
    private static final Color borderColor = LookAndFeel.COLOR_BORDER_DARK_GREY;
    /**
     * The states are kept in a State array but exposed as Object[]. getStateValues hands back this
     * same array, and NON_ASSIGN is its first entry.
     */
    private static final Object[] stateValues = new StatisticModelAssignment.State[]{
            StatisticModelAssignment.State.NON_ASSIGN,
            StatisticModelAssignment.State.POSITIVE_ASSIGN,
            StatisticModelAssignment.State.NEGATIVE_ASSIGN,
            StatisticModelAssignment.State.DONT_CHECK
    };
    private static LNMultiCheckBoxRenderer renderer = null;

    public static Object[] getStateValues() {
        return stateValues;
    }

    /**
     * The renderer is built on the first call and the same instance is returned after that.
     */
    public static LNMultiCheckBoxRenderer getLNMultiCheckBoxRenderer() {
        if (renderer == null) {
            renderer = new LNMultiCheckBoxRenderer();
        }
        return renderer;
    }


    /**
     * Renderer for LNMultiCheckBox
     */
    public static class LNMultiCheckBoxRenderer implements LNMultiCheckBox.ContentRenderer {

        /**
         * Any value other than the three listed states, including NON_ASSIGN and null, draws
         * nothing. The box then stays empty.
         */
        public void paintContent(Graphics g, Object value, boolean selected, UIScaleContext uiScale) {
            if (Util.equals(value, StatisticModelAssignment.State.NEGATIVE_ASSIGN)) {
                this.drawMinus(g, selected);
            } else if (Util.equals(value, StatisticModelAssignment.State.POSITIVE_ASSIGN)) {
                this.drawPlus(g, selected);
            } else if (Util.equals(value, StatisticModelAssignment.State.DONT_CHECK)) {
                this.drawCross(g, selected);
            }
        }

        /**
         * The second pair of diagonals sits one pixel wider than the first, from x 2 to 9 instead
         * of 3 to 8. Together they make a cross two pixels thick inside fixed coordinates.
         */
        private void drawCross(Graphics g, boolean selected) {
            g.setColor(selected ? accentColor : borderColor);

            g.drawLine(3, 2, 8, 8);
            g.drawLine(8, 2, 3, 8);

            g.drawLine(2, 2, 9, 8);
            g.drawLine(9, 2, 2, 8);
        }

        private void drawMinus(Graphics g, boolean selected) {
            g.setColor(selected ? accentColor : borderColor);

            int xStart = 3;
            int xLen = 5;

            // A drawRect with height 0 paints a horizontal line from x 3 to x 8, because the width
            // of 5 is inclusive. The rows at y 4 and y 5 give a bar two pixels high.
            g.drawRect(xStart, 4, xLen, 0);
            g.drawRect(xStart, 5, xLen, 0);
        }

        private void drawPlus(Graphics g, boolean selected) {
            g.setColor(selected ? accentColor : borderColor);

            int xStart = 3;
            int xLen = 5;

            g.drawRect(xStart, 4, xLen, 0);
            g.drawRect(xStart, 5, xLen, 0);

            int yStart = 2;
            int yLen = 5;

            // This adds a vertical bar two pixels wide at x 5 and 6, running from y 2 to y 7. It
            // crosses the horizontal bar at rows 4 and 5 to form the plus.
            g.drawRect(xStart + 2, yStart, 0, yLen);
            g.drawRect(xStart + 3, yStart, 0, yLen);

        }
    }
}
