package com.calnolio.base.string;

public class Qid {
}
