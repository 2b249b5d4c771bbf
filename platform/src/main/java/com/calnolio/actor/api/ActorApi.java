package com.calnolio.actor.api;

public interface ActorApi {
}
