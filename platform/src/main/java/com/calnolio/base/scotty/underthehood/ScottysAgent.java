package com.calnolio.base.scotty.underthehood;

public interface ScottysAgent {
}
