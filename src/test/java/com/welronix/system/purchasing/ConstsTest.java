/*
 * One test fixes valueOf's mapping at both ends. The defined numbers 0, 1 and 7 map to their
 * codes, while 9 above the range and -1 below zero both give RESULT_ERROR rather than null or an
 * exception.
 */
package com.welronix.system.purchasing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Store response numbers map to their codes; numbers the store does not define read as an error. */
public class ConstsTest
{
	@Test
	public void responseCodesFollowTheStoreNumbering()
	{
		assertEquals(Consts.ResponseCode.RESULT_OK, Consts.ResponseCode.valueOf(0));
		assertEquals(Consts.ResponseCode.RESULT_USER_CANCELED, Consts.ResponseCode.valueOf(1));
		assertEquals(Consts.ResponseCode.RESULT_ITEM_ALREADY_OWNED, Consts.ResponseCode.valueOf(7));
		assertEquals(Consts.ResponseCode.RESULT_ERROR, Consts.ResponseCode.valueOf(9));
		assertEquals(Consts.ResponseCode.RESULT_ERROR, Consts.ResponseCode.valueOf(-1));
	}
}
