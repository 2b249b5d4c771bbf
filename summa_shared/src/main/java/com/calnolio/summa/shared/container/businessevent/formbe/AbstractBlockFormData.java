/*
 * Keeps a form's ordered list of blocks and a view-context map, and folds the checkFor result of
 * each block into one status for the whole form. Subclasses supply the remaining FormData members.
 */
package com.calnolio.summa.shared.container.businessevent.formbe;

import com.calnolio.lisa.time.MonthRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractBlockFormData implements FormData {

	private Map formViewContextData;
	private List<FormBlockData> blocks;

	public AbstractBlockFormData() {
		blocks = new ArrayList<FormBlockData>();
	}

	public Map getFormViewContextData() {
		return formViewContextData;
	}

	public void setFormViewContextData(Map formViewContextData) {
		this.formViewContextData = formViewContextData;
	}

	public int getBlockCount() {
		return blocks.size();
	}

	@Override
	public FormBlockData getBlock(int index) {
		return blocks.get(index);
	}

	public void addBlock(FormBlockData block) {
		blocks.add(block);
	}

	public void removeBlock(FormBlockData block) {
		blocks.remove(block);
	}

	@Override
	public int checkFor(FormValueContext formValueContext, MonthRange previousTimeLevelRange, MonthRange newTimeLevelRange,
			boolean removeUnspecifiedProfitCenters, boolean clearAllValues) {
		int result = UNCHANGED;
		// Blocks are checked in list order, and the first INVALID ends the loop, so later blocks
		// are left unchecked. Otherwise the larger code wins, so any CHANGED block outranks
		// UNCHANGED. An empty list yields UNCHANGED.
		for (FormBlockData block : blocks) {
			int blockResult = block.checkFor(formValueContext, previousTimeLevelRange, newTimeLevelRange, removeUnspecifiedProfitCenters, clearAllValues);
			if (blockResult == INVALID) {
				result = INVALID;
				break;
			} else {
				result = Math.max(blockResult, result);
			}
		}

		return result;
	}
}
