package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube;

import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;
import com.calnolio.summa.shared.biintegration.DimensionType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.modeling.cube.ElementTuple;

/**
 * The class represents an abstract aggregate block. Hereby every combination of all levels (of all
 * hierarchies), which are added to the Summa cube aggregates over another part of the data cube.
 */
public class AggregateBlock
{
	private final List<XMLAMember> members;

	/**
	 * Iterator for the possible conjunction of all aggregate blocks for the given set of levels.
	 */
	static class CombinationIterator implements Iterator<AggregateBlock>
	{
		/**
		 * Has one list per map entry, in the map's iteration order. That order fixes the member
		 * order in every block.
		 */
		private final List<List<XMLAMember>> memberLists;
		private final int[] positions;
		/**
		 * Makes the first hasNext report the all-zero combination without advancing.
		 */
		private boolean initial = true;

		CombinationIterator(Map<DimensionType, List<XMLAMember>> setMembers)
		{
			this.memberLists = new ArrayList<List<XMLAMember>>(setMembers.values());

			positions = new int[setMembers.size()];
			// initial all member positions with 0
			for (int positionIdx : positions)
				positions[positionIdx] = 0;
		}

		/**
		 * Works like an odometer. hasNext advances the positions and next only reads them, so each
		 * next must follow exactly one hasNext. Example: list sizes 2 and 3 give
		 * (0,0),(0,1),(0,2),(1,0),(1,1),(1,2), then false.
		 */
		@Override
		public boolean hasNext()
		{
			// at the beginning return true, independently which aggregate blocks have to be added.
			if (initial)
			{
				initial = false;
				return true;
			}

			// check, if all member list positions are already reached the last position. In this case stop filling the
			// set.
			// skip hierarchies, which have only one level or skip lists which are already checked for reaching the last
			// position.
			for (int iterator = positions.length - 1; iterator >= 0; iterator--)
			{
				// A list with one member always stays at position 0, so it is skipped. The first
				// list is never skipped, so the loop can still end.
				while (iterator > 0 && memberLists.get(iterator).size() == 1)
				{
					iterator--;
				}
				if (positions[iterator] < memberLists.get(iterator).size() - 1)
				{
					positions[iterator]++;
					return true;
				}

				if (iterator == 0)
				{
					return false;
				}
				// This digit rolled over, so it is reset and the loop carries into the next list
				// to the left.
				positions[iterator] = 0;
			}
			return false;
		}

		@Override
		public AggregateBlock next()
		{
			// extract all members from all member list on the position from the position array and add it to the list.
			final List<XMLAMember> members = new ArrayList<XMLAMember>();
			for (int index = 0; index < this.positions.length; index++)
			{
				int memberPosition = positions[index];
				members.add(memberLists.get(index).get(memberPosition));
			}
			return new AggregateBlock(members);
		}

		/** (non-Javadoc)
		 * @see java.util.Iterator#remove() */
		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Constructor with an ordered list of the members which represents the root of this aggregate set.
	 * 
	 * @param members
	 *            an ordered list of the members which represents the root of this aggregate set.
	 */
	AggregateBlock(List<XMLAMember> members)
	{
		// Copied so later changes to the caller's list do not change this block.
		this.members = new ArrayList<XMLAMember>(members);
	}

	/**
	 * Adds this aggregate set to the given List of ElementTuples
	 * 
	 * @param tuples
	 *            the tuples to write to
	 */
	void addToTuples(List<? extends ElementTuple> tuples)
	{
		// Every member of the block is added to every tuple.
		for (ElementTuple tuple : tuples)
		{
			for (XMLAMember member : members)
			{
				member.addToElementTuple(tuple);
			}
		}
	}
}
