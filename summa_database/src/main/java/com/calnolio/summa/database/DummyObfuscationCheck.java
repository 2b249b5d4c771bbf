package com.calnolio.summa.database;

/**
 * Marker classes whose names show whether the code has been obfuscated.
 */
public class DummyObfuscationCheck {
    public class IShouldBeFoundEvenInObfuscatedCode {
        
    }

    private class UnusedMarker {
        
    }
}
