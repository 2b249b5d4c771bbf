package com.calnolio.actor_stage;

public class StaticExecutionContext {
}
