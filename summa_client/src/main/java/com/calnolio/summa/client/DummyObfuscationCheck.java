package com.calnolio.summa.client;

/**
 * Holds no state or behaviour; it only declares two empty nested classes.
 */
public class DummyObfuscationCheck {
    private class PlaceholderMarker {
    }

    /**
     * has to keep its name to be found after obfuscation
     */
    public class IShouldBeFoundEvenInObfuscatedCode {
    }

}
