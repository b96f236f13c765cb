/*
 * Holds the paycode, count and order id that parseOrderInfo reads for Purchase.order.
 */
package com.game.pay.mm;

public class UnipayBean {
	public String paycode;
	public int paycnt;
	public String orderid;
	
	@Override
	public String toString(){
		return "UnipayBean[paycode=" + paycode + ",paycnt=" + paycnt + ",orderid=" + orderid + "]";
	}
}
