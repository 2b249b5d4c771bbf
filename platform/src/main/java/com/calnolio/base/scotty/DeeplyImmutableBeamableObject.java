package com.calnolio.base.scotty;

public abstract class DeeplyImmutableBeamableObject {
}
