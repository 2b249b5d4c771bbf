/*
 * Stacks two SheetTables in a border layout, the upper one in the center and the lower one at the
 * south edge, and forwards most calls to both of them. Usability, focus and the horizontal
 * printing values come from the upper table alone. For printing, the two act as one tall
 * component. The lower table starts at the upper one's print height, and its page breaks are
 * shifted down by that height.
 */
package com.calnolio.lisa.widgets.sheet;

import com.calnolio.lisa.util.print.PrintContext;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.Usable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Two sheets shown one above the other with the same column widths, such as data rows above a row of totals. The
 * upper one takes the free height.
 */
public class DoubleSheetTable extends LNPanel implements Usable, PrintableComponent {

	private final SheetTable sheetTable1;
	private final SheetTable sheetTable2;

	public DoubleSheetTable(@NotNull Sheet sheet1, @NotNull Sheet sheet2) {
		super(new BorderLayout());
		setOpaque(false);
		// Each table listens to its own sheet, so the two sheets change independently of each
		// other. Only a shared width controller ties their columns together.
		sheetTable1 = new SheetTable(sheet1);
		sheetTable2 = new SheetTable(sheet2);
		add(sheetTable1, BorderLayout.CENTER);
		add(sheetTable2, BorderLayout.SOUTH);
	}

	/** The upper table. */
	@NotNull
	public SheetTable getSheetTable1() {
		return sheetTable1;
	}

	/** The lower table. */
	@NotNull
	public SheetTable getSheetTable2() {
		return sheetTable2;
	}

	/** Both tables take their column widths from the controller, so their columns line up. */
	public void setColumnWidthController(@Nullable ColumnWidthController controller) {
		// SheetTable passes the controller on to its sheet, and the sheet fires a width change, so
		// both tables reset their column widths at once.
		sheetTable1.setColumnWidthController(controller);
		sheetTable2.setColumnWidthController(controller);
	}

	public void setSelectionPolicy(int selectionPolicy) {
		sheetTable1.setSelectionPolicy(selectionPolicy);
		sheetTable2.setSelectionPolicy(selectionPolicy);
	}

	public void setSelectionPolicy(int selectionPolicy, int columnSelectionPolicy) {
		sheetTable1.setSelectionPolicy(selectionPolicy, columnSelectionPolicy);
		sheetTable2.setSelectionPolicy(selectionPolicy, columnSelectionPolicy);
	}

	@Override
	public void setUsable(boolean usable) {
		sheetTable1.setUsable(usable);
		sheetTable2.setUsable(usable);
	}

	@Override
	public boolean isUsable() {
		// The lower table is not asked. setUsable keeps the two tables equal unless one of them is
		// changed directly.
		return sheetTable1.isUsable();
	}

	@Override
	public void requestFocus() {
		sheetTable1.requestFocus();
	}

	@Override
	public boolean requestFocusInWindow() {
		return sheetTable1.requestFocusInWindow();
	}

	// ------------------------------------------------------------------ printing: the lower table below the upper

	@Override
	public Dimension getPrintSize() {
		Dimension upper = sheetTable1.getPrintSize();
		Dimension lower = sheetTable2.getPrintSize();
		return new Dimension(Math.max(upper.width, lower.width), upper.height + lower.height);
	}

	@Override
	public void preparePrinting() {
		sheetTable1.preparePrinting();
		sheetTable2.preparePrinting();
	}

	@Override
	public void print(PrintContext context) {
		sheetTable1.print(context);
		// The upper table's print height is where the lower table starts in page coordinates.
		int offset = sheetTable1.getPrintSize().height;
		Graphics2D g = context.getGraphics();
		Rectangle area = context.getPrintArea();
		// Paints the lower table only when the print area reaches below the upper one. Example:
		// the upper table is 400 high and the area has y 300 and height 200, so it ends at 500,
		// which is more than 400, and the lower table is painted.
		if (area.y + area.height > offset) {
			// A copy of the graphics, so the translate and clip below don't stay on the context's
			// graphics; the finally block disposes of it.
			Graphics2D lower = (Graphics2D) g.create();
			try {
				lower.translate(0, offset);
				// The clip is moved into the lower table's coordinates. With the numbers above, y
				// is 300 - 400 = -100 and the height is 200, so the lower table's first 100 pixels
				// show.
				lower.clipRect(area.x, area.y - offset, area.width, area.height);
				// The lower table is painted straight from its JTable onto the shifted graphics,
				// not through its print method.
				sheetTable2.getTable().getJTable().paint(lower);
			} finally {
				lower.dispose();
			}
		}
	}

	@Override
	public int[] getPreferredVerticalPageBreaks() {
		int[] upper = sheetTable1.getPreferredVerticalPageBreaks();
		int[] lower = sheetTable2.getPreferredVerticalPageBreaks();
		int offset = sheetTable1.getPrintSize().height;
		int[] breaks = new int[upper.length + lower.length];
		System.arraycopy(upper, 0, breaks, 0, upper.length);
		for (int i = 0; i < lower.length; i++) {
			// Moves each lower break into combined coordinates: with an upper height of 400, a
			// lower break at 50 becomes 450. The upper breaks come first, so the array stays
			// ascending when both inputs are ascending.
			breaks[upper.length + i] = offset + lower[i];
		}
		return breaks;
	}

	@Override
	public int[] getPreferredHorizontalPageBreaks() {
		// Horizontal breaks and the repeating width and height come from the upper table only.
		return sheetTable1.getPreferredHorizontalPageBreaks();
	}

	@Override
	public int getHorizontalRepeatingWidth() {
		return sheetTable1.getHorizontalRepeatingWidth();
	}

	@Override
	public int getVerticalRepeatingHeight() {
		return sheetTable1.getVerticalRepeatingHeight();
	}
}
