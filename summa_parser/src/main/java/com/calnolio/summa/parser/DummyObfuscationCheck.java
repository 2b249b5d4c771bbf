/*
 * Declares two empty nested classes, one private and one public, both non-static.
 */
package com.calnolio.summa.parser;

public class DummyObfuscationCheck {
    
    private class EmptyPlaceholder {
        
    }
    
    public class IShouldBeFoundEvenInObfuscatedCode {
        
    }
}
