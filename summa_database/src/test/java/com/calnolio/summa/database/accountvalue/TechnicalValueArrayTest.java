/*
 * Tests TechnicalValueArray sums over different period offsets, its immutable view and totals
 * started from getEmptyArray.
 */
package com.calnolio.summa.database.accountvalue;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import ln.imdb.persistent.LongArray;

class TechnicalValueArrayTest {

	@Test
	void postingsOverDifferentPeriodRangesAddUpToOneRange() {
		// An account's values for periods 2..4, then postings for periods 0..1 and 3..5 from the store.
		TechnicalValueArray account = new TechnicalValueArray(new long[] {1, 2, 3}, 2);
		account.sum(new TechnicalValueArray(new long[] {10, 20}, 0));
		LongArray stored = new LongArray();
		stored.addEntry(100, 3);
		stored.addEntry(200, 5);
		account.sub(stored);

		assertEquals(0, account.getOffset());
		// The sum widens the range to periods 0..4 as 10, 20, 1, 2, 3; subtracting 100 at period 3
		// gives -98, and 200 at period 5 extends it to -200.
		assertArrayEquals(new long[] {10, 20, 1, -98, 3, -200}, account.getArrayCopy());
		// A period past the end reads as 0.
		assertEquals(0, account.getValue(6));
		assertEquals(10 + 20 + 1 - 98, account.getCumulatedValue(3));
		// Beyond the last period the cumulated value is the total: -67 + 3 - 200 = -264.
		assertEquals(-264, account.getCumulatedValue(99));
	}

	@Test
	void immutableValuesStayUnchangedAndGiveMutableCopies() {
		TechnicalValueArray values = new TechnicalValueArray(new long[] {5, 7}, 3);
		TechnicalValueArray immutable = values.getImmutableTechnicalValueArray();

		assertThrows(UnsupportedOperationException.class, () -> immutable.sum(values));
		TechnicalValueArray copy = immutable.getMutableTechnicalValueArray().neg();
		assertArrayEquals(new long[] {-5, -7}, copy.getArrayCopy());
		assertArrayEquals(new long[] {5, 7}, immutable.getArrayCopy());
		// All zeros count as empty, whatever the offset.
		assertEquals(true, new TechnicalValueArray(new long[] {0, 0}, 4).isEmpty());
	}

	@Test
	void aTotalStartedFromTheEmptyArrayLeavesItsFirstSummandAlone() {
		TechnicalValueArray first = new TechnicalValueArray(new long[] {5, 7}, 1);
		// The empty array must not hand back the first summand itself, or the next sum would
		// change first as well.
		TechnicalValueArray total = TechnicalValueArray.getEmptyArray().sum(first);
		total.sum(new TechnicalValueArray(new long[] {1, 1}, 1));

		assertArrayEquals(new long[] {6, 8}, total.getArrayCopy());
		assertArrayEquals(new long[] {5, 7}, first.getArrayCopy());
	}
}
