/*
 * Part of the billing stand-in (see IabHelper): the owned purchases, of which there are none.
 */
package com.pelmeno.ussrcoinvalues.util;

public class Inventory {

	public Purchase getPurchase(String sku) {
		return null;
	}
}
