package com.calnolio.actor.annotation;

public @interface ActorApiId {
}
