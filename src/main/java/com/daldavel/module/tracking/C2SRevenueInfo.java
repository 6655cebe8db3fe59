package com.daldavel.module.tracking;

/**
 * One purchase as the trackers report it; price is kept as text and read as a number, 0 when it
 * is not one.
 */
public class C2SRevenueInfo {
	public String gamePid;
	public String title;
	public String description;
	public String currency;
	public String price;
	public int itemCount;
	public String refId;

	public float getPriceFloat() {
		return (float) getPriceDouble();
	}

	public double getPriceDouble() {
		// A null, empty or non-numeric price throws and is caught, so it reads as 0; "1.99" gives
		// 1.99.
		try {
			return Double.parseDouble(price);
		} catch (Exception e) {
			return 0;
		}
	}
}
