/*
 * Writes one Date as a property list's root and parses the bytes back. Date.equals compares
 * milliseconds, so the round trip must keep them exactly.
 */
package com.welronix.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.junit.Test;

/** A date written to a property list (a save's date, the daily spin's day) reads back as the same date. */
public class PropertyListWriterTest
{
	@Test
	public void dateReadsBackTheSame() throws Exception
	{
		Date date = new Date(1797163200000L); // 2026-12-13 12:00 UTC
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PropertyListWriter.writeObjectToStream(date, out);
		assertEquals(date, new PropertyList(out.toByteArray()).getRootObject());
	}
}
