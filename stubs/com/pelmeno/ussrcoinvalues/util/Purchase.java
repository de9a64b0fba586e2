/*
 * Part of the billing stand-in (see IabHelper): a purchase of one SKU. The stand-in makes none.
 */
package com.pelmeno.ussrcoinvalues.util;

public class Purchase {

	private final String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
