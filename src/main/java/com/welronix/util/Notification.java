/*
 * Set once by a constructor and then only read; the two-argument constructor passes null for
 * userInfo. The map is stored by reference, not copied, so later changes by the sender show
 * through getUserInfo.
 */
package com.welronix.util;

import java.util.Map;

/**
 * What {@link NotificationCenter} posts to its observers: a name, the object that sent it
 * (may be null) and an optional map of extra values (null when none was given).
 */
public class Notification {
	private final String name;
	private final Object object;
	private final Map<String, ?> userInfo;

	public Notification(String name, Object object) {
		this(name, object, null);
	}

	public Notification(String name, Object object, Map<String, ?> userInfo) {
		this.name = name;
		this.object = object;
		this.userInfo = userInfo;
	}

	public String getName() {
		return name;
	}

	public Object getObject() {
		return object;
	}

	public Map<String, ?> getUserInfo() {
		return userInfo;
	}

	@Override
	public String toString() {
		// The extra values are left out of this text.
		return "Notification " + name + " from " + object;
	}
}
