package com.calnolio.lisa.actor.spi;

public class ActorAppender {
}
