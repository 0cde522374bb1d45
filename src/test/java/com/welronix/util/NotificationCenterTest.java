/*
 * Registers this test as an observer by method name, then posts under that name and under another,
 * removes the observer and posts again. Each time it counts what reached gotNote.
 */
package com.welronix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** An observer gets the notifications posted under its name, and none after it is removed. */
public class NotificationCenterTest
{
	private final List<Notification> received = new ArrayList<Notification>();

	/**
	 * Reached only through the name passed to addObserver, never called directly, so the unused
	 * warning is suppressed.
	 */
	@SuppressWarnings("unused")
	private void gotNote(Notification note)
	{
		received.add(note);
	}

	@Test
	public void deliversByNameUntilRemoved()
	{
		NotificationCenter center = NotificationCenter.getDefaultCenter();
		Object sender = new Object();
		center.addObserver(this, "gotNote", "TestNote", null);

		center.postNotification("TestNote", sender, Collections.singletonMap("answer", 42));
		// A post under a different name must not reach gotNote, so the count stays at 1.
		center.postNotification("OtherNote", sender);
		assertEquals(1, received.size());
		assertSame(sender, received.get(0).getObject());
		assertEquals(42, received.get(0).getUserInfo().get("answer"));

		center.removeObserver(this);
		center.postNotification("TestNote", sender);
		// Still 1 after the third post, so nothing arrived after removeObserver.
		assertEquals(1, received.size());
	}
}
