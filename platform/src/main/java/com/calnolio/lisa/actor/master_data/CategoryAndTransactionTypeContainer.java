package com.calnolio.lisa.actor.master_data;

public class CategoryAndTransactionTypeContainer {
}
