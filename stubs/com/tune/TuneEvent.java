/*
 * Builder values are only stored; toString joins them for Tune.measureEvent to keep as text.
 */
package com.tune;

import java.util.List;

/**
 * STAND-IN for the Tune SDK's event (see Tune).
 */
public class TuneEvent {
	private final String name;
	private List<TuneEventItem> items;
	private double revenue;
	private String currency;
	private String refId;

	public TuneEvent(String name) {
		this.name = name;
	}

	public TuneEvent withEventItems(List<TuneEventItem> items) {
		this.items = items;
		return this;
	}

	public TuneEvent withRevenue(double revenue) {
		this.revenue = revenue;
		return this;
	}

	public TuneEvent withCurrencyCode(String currency) {
		this.currency = currency;
		return this;
	}

	public TuneEvent withAdvertiserRefId(String refId) {
		this.refId = refId;
		return this;
	}

	@Override
	public String toString() {
		return name + " " + items + " " + revenue + " " + currency + " " + refId;
	}
}
