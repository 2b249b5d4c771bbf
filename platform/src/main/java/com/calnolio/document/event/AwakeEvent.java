package com.calnolio.document.event;

public class AwakeEvent {
}
