package com.calnolio.actor.underthehood.writer;

public class ReturnValueWriter {
}
