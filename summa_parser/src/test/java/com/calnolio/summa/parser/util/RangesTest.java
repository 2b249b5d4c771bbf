package com.calnolio.summa.parser.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import ln.xml.LNElement;

class RangesTest {

	@Test
	void functionAreaComesFromTheFirstRangeHoldingTheAccount() {
		Ranges ranges = new Ranges("100-199-VW;5-1200-ADM;A10-A20-S;2000|2999|VT-EU");

		assertEquals("VW", ranges.getFunction("0150")); // numeric: leading zeros don't count, first range wins
		assertEquals("ADM", ranges.getFunction("999")); // start 5 is padded to the end's length
		assertNull(ranges.getFunction("4"));
		assertNull(ranges.getFunction("1999"));
		assertEquals("S", ranges.getFunction("a.15")); // letters: upper-cased, other signs dropped
		assertNull(ranges.getFunction("A150")); // letters: longer than the bounds is outside
		assertEquals("VT-EU", ranges.getFunction("2500")); // "|" separates, so the function may hold "-"
	}

	@Test
	void storedRangesReadBackAndOldAttributeNamesStillLoad() {
		Ranges ranges = new Ranges("100-199-VW;A10-A20-S");
		ranges.setRangeMode(RangeMode.postKtoName.getPersistentName());
		Ranges back = new Ranges(ranges.getXMLElement("Ranges"));

		assertFalse(back.isPrefix());
		assertEquals("VW", back.getFunction("150"));
		assertEquals("S", back.getFunction("A20"));

		LNElement old = new LNElement("Ranges").setAttribute("prefix", "false").setAttribute("rangeMode", "preKtoNr");
		old.addChild(new LNElement("Range").setAttribute("startAccount", "4000").setAttribute("endAccount", "4999")
				.setAttribute("function", "PR"));
		Ranges legacy = new Ranges(old);

		assertFalse(legacy.isPrefix()); // "prefix" wins over "rangeMode"
		assertEquals("PR", legacy.getFunction("4711"));
		assertNull(legacy.getFunction("5000"));
	}
}
