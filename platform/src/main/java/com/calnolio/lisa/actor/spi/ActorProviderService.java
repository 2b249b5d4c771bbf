package com.calnolio.lisa.actor.spi;

public interface ActorProviderService {
}
