package com.calnolio.actor.underthehood;

public class ActorApiContext {
}
