package com.tune;

/**
 * STAND-IN for the Tune SDK's event item (see Tune).
 */
public class TuneEventItem {
	private final String name;
	private int quantity;

	public TuneEventItem(String name) {
		this.name = name;
	}

	public TuneEventItem withQuantity(int quantity) {
		this.quantity = quantity;
		return this;
	}

	@Override
	public String toString() {
		return name + " x" + quantity;
	}
}
