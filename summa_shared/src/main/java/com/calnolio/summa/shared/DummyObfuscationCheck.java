package com.calnolio.summa.shared;

/** contains marker classes for checking the obfuscation */
public class DummyObfuscationCheck {

	/** this class keeps its name even in obfuscated code */
	public class IShouldBeFoundEvenInObfuscatedCode {
		// nothing to do here
	}

	/** this class gets renamed by obfuscation */
	private class UnusedMarker {
		// nothing to do here
	}
	
}
