package com.welronix.util;

import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class supports posting notifications to registered observers.  Notifications
 * can be delivered on the calling thread or on the main thread.
 * <h2>Usage</h2>
 * All observers register using the {@link #addObserver} method.  Only methods
 * with the standard phrasing <code>methodName(Notification param)</code> can
 * be registered, and only the name of the selector should be passed in.  When
 * registering the observer, the following additional (optional) information
 * can be passed in:
 * <ul>
 * <li>Notification Name.  If specified, the observer will only be called when
 * notifications are posted with that name.</li>
 * <li>Sender.  If specified, the observer will only be called with
 * notifications are posted for the same sender object.</li>
 * </ul>
 * A registered observer will be called every time a notification meeting all
 * its registered criteria is sent using the
 * {@link #postNotification} method.
 * <h3>Notes</h3>
 * <ul>
 * <li>This implementation holds a weak reference to all observers.  So an
 * observer must have strong references elsewhere to it for calls to be made
 * for that observer.</li>
 * </ul>
 * 
 * <h2>Example Usage</h2>
 * <pre><code>
public class MyNotificationObserver {
	private void notificationMethod(Notification n) {
		// this code block will be executed everytime a notification is sent
		// that matches the registration criteria below
	}
	
	public void registerNotification() {
		NotificationCenter.getDefaultCenter().addObserver(this, "notificationMethod", "MyNotification", null);
	}
}
 * </code></pre>
 * 
 * @see Notification
 */
public class NotificationCenter {
	private static final NotificationCenter defaultCenter = new NotificationCenter();
	/**
	 * Receives every RowWeakReference, whether it points to an observer or to a sender, once its
	 * referent has been collected.
	 */
	private static ReferenceQueue<Object> cleanupQueue = new ReferenceQueue<Object>();

	public static NotificationCenter getDefaultCenter() {
		return defaultCenter;
	}

	static {
		// Removes rows whose observer or sender has been garbage collected.
		Thread thread = new Thread(new Runnable() {
			// Runs forever as a daemon thread. Removal is done under the center's lock, the
			// same lock that addObserver and postNotification use.
			public void run() {
				while (true) {
					try {
						RowWeakReference ref = (RowWeakReference) cleanupQueue
								.remove();
						synchronized (defaultCenter) {
							defaultCenter.removeRow(ref.row);
						}
					} catch (InterruptedException e) {
					}
				}
			}
		}, "Notification Table Cleanup Thread");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The observer and the sender are held as weak references. The selector is
	 * invoked with the posted Notification.
	 */
	private static class Row {
		public Row(Object observer, Method selector, String name, Object sender) {
			// The row stays reachable from its weak references, so the cleanup thread can find
			// which row to purge.
			this.observer = new RowWeakReference(observer, this);
			this.selector = selector;
			this.name = name;
			this.sender = sender == null ? null : new RowWeakReference(sender,
					this);
		}

		public void setRemoved() {
			this.removed = true;
		}

		public void post(Notification notification) {
			// A row copied out for posting may have been removed since then; this check skips it.
			if (!removed) {
				Object target = this.observer.get();
				if (target != null) {
					try {
						this.selector.invoke(target, notification);
					} catch (InvocationTargetException e) {
						Log.tagE("NotificationCenter",
								"Exception raised during notification post",
								e.getCause() != null ? e.getCause() : e);
						// An exception thrown by an observer is logged and then asserted, and the
						// remaining rows are still notified.
						Asserts.CSAssert(false,
								"Exception raised during posting of %s",
								notification);
					} catch (Exception e) {
						Log.tagE("NotificationCenter",
								"Exception raised trying to invoke notification target",
								e);
						Asserts.CSAssert(false,
								"Exception raised trying to post %s",
								notification);
					}
				}
			}
		}

		WeakReference<Object> observer;
		Method selector;
		String name;
		WeakReference<Object> sender;
		boolean removed;
	}

	private static class RowWeakReference extends WeakReference<Object> {
		public RowWeakReference(Object referent, Row row) {
			super(referent, cleanupQueue);
			this.row = row;
		}

		public Row row;
	}

	/**
	 * Per-observer index of rows, used by removeObserver. The four tables below split rows by
	 * whether a name and a sender are given, so that a post only checks the lists that could
	 * match.
	 */
	private final WeakIdentityHashMap<Object, List<Row>> observerLookupTable;
	private final List<Row> noNameNoSender;
	private final HashMap<String, List<Row>> noSenderTable;
	private final WeakIdentityHashMap<Object, List<Row>> noNameTable;
	private final WeakIdentityHashMap<Object, HashMap<String, List<Row>>> table;

	private NotificationCenter() {
		this.observerLookupTable = new WeakIdentityHashMap<Object, List<Row>>();
		this.noNameNoSender = new ArrayList<Row>();
		this.noSenderTable = new HashMap<String, List<Row>>();
		this.noNameTable = new WeakIdentityHashMap<Object, List<Row>>();
		this.table = new WeakIdentityHashMap<Object, HashMap<String, List<Row>>>();
	}

	/**
	 * Sender keys are compared by identity, while names are compared with equals.
	 */
	public void addObserver(Object observer, Method selector, String name,
			Object sender) {
		if (selector != null) {
			// Lets private handler methods be invoked.
			selector.setAccessible(true);
		}
		Row row = new Row(observer, selector, name, sender);
		synchronized (this) {
			List<Row> observerRows = observerLookupTable.get(observer);
			if (observerRows == null) {
				observerRows = new ArrayList<Row>();
				observerLookupTable.put(observer, observerRows);
			}
			observerRows.add(row);
			if (name == null) {
				if (sender == null) {
					this.noNameNoSender.add(row);
				} else {
					List<Row> list = this.noNameTable.get(sender);
					if (list == null) {
						list = new ArrayList<Row>();
						this.noNameTable.put(sender, list);
					}
					list.add(row);
				}
			} else if (sender == null) {
				List<Row> list = this.noSenderTable.get(name);
				if (list == null) {
					list = new ArrayList<Row>();
					this.noSenderTable.put(name, list);
				}
				list.add(row);
			} else {
				HashMap<String, List<Row>> subTable = this.table.get(sender);
				if (subTable == null) {
					subTable = new HashMap<String, List<Row>>();
					this.table.put(sender, subTable);
				}
				List<Row> list = subTable.get(name);
				if (list == null) {
					list = new ArrayList<Row>();
					subTable.put(name, list);
				}
				list.add(row);
			}
		}
	}
	
	public void addObserver(Object observer, String selector, String name, Object sender) {
		Method method = ReflectionUtils.findMethod(observer, selector, Notification.class);
		if (method != null) {
			addObserver(observer, method, name, sender);
		} else {
			Asserts.CSAssert(false, "No method could be found named \"%s(Notification n)\" on %s for notifications.  Did you forget to include a Notification object in the method signature?", selector, String.valueOf(observer));
		}
	}
	
	private static class RunnableWrapper {
		NotificationRunnable runnable;
		
		public RunnableWrapper(NotificationRunnable r) {
			this.runnable = r;
		}
		
		public void run(Notification notification) {
			this.runnable.run(notification);
		}
	}
	
	/**
	 * Creates an observer using the notification and notification sender "filters".  The returned observer object should be
	 * retained for as long as you want to listen to the notifications.  When the notification observer object is no longer strongly
	 * referenced, this notification center will automatically stop listening to events.
	 * @param notificationName The name of the notification to listen for.  If null, all notifications from {@code sender} will cause
	 * the runnable to be run.  
	 * @param sender The sender of the messages to listen to.  If null, all notifications with a name of {@code notificationName}
	 * will cause the runnable to be run. 
	 * @param nr The runnable to run when the criteria match.
	 * @return A transient observer object that should be strongly referenced for as long as {@code nr} should be run.
	 */
	public Object addObserver(String notificationName, Object sender, NotificationRunnable nr) {
		RunnableWrapper rw = new RunnableWrapper(nr);
		// The wrapper is held only weakly; if the caller drops it, the callbacks stop.
		addObserver(rw, "run", notificationName, sender);
		return rw;
	}

	public void postNotification(Notification notification) {
		String name = notification.getName();
		Object sender = notification.getObject();
		// Rows are copied under the lock and invoked outside it, so an observer can add or remove
		// observers while it is being called.
		ArrayList<Row> rowList = new ArrayList<Row>();
		synchronized (this) {
			rowList.addAll(this.noNameNoSender);
			List<Row> list = this.noSenderTable.get(name);
			if (list != null) {
				rowList.addAll(list);
			}
			// Notifications with a null sender reach only the observers that did not filter by
			// sender.
			if (sender != null) {
				list = this.noNameTable.get(sender);
				if (list != null) {
					rowList.addAll(list);
				}
				HashMap<String, List<Row>> subTable = this.table.get(sender);
				if (subTable != null) {
					list = subTable.get(name);
					if (list != null) {
						rowList.addAll(list);
					}
				}
			}
		}
		for (Row row : rowList) {
			row.post(notification);
		}
	}

	public void postNotificationOnMainThread(final Notification notification) {
		Director.runOnMainThread(new Runnable() {
			public void run() {
				NotificationCenter.this.postNotification(notification);
			}
		});
	}

	public void postNotification(String name, Object sender) {
		postNotification(new Notification(name, sender));
	}

	public void postNotificationOnMainThread(final String notificationName,
			final Object notificationSender) {
		Director.runOnMainThread(new Runnable() {
			public void run() {
				NotificationCenter.this.postNotification(notificationName,
						notificationSender);
			}
		});
	}

	public void postNotification(String name, Object sender,
			Map<String, ?> userInfo) {
		postNotification(new Notification(name, sender, userInfo));
	}

	public void postNotificationOnMainThread(final String notificationName,
			final Object sender, final Map<String, ?> userInfo) {
		Director.runOnMainThread(new Runnable() {
			public void run() {
				NotificationCenter.this.postNotification(notificationName,
						sender, userInfo);
			}
		});
	}

	public void removeObserver(Object observer) {
		removeObserver(observer, null, null);
	}

	public synchronized void removeObserver(Object observer, String name,
			Object sender) {
		List<Row> list = this.observerLookupTable.get(observer);
		List<Row> purgeList = null;
		if (list != null) {
			// A filter for a specific sender also removes rows whose sender has already been
			// collected.
			for (Row row : list) {
				if (sender == null || (row.sender != null
						&& (row.sender.get() == sender
						|| row.sender.get() == null))) {
					if (name == null || (row.name != null && row.name.equals(name))) {
						if (purgeList == null) {
							purgeList = new ArrayList<Row>();
						}
						purgeList.add(row);
					}
				}
			}
			if (purgeList != null) {
				list.removeAll(purgeList);
				for (Row row : purgeList) {
					removeRow(row);
				}
				if (list.size() == 0) {
					this.observerLookupTable.remove(observer);
				}
			}
		}
	}

	/**
	 * The caller must hold this center's lock. If the observer has already been collected, it
	 * cannot be looked up, so only the filter tables are cleaned here.
	 */
	private void removeRow(Row row) {
		row.setRemoved();
		Object observer = row.observer.get();
		if (observer != null) {
			List<Row> rows = this.observerLookupTable.get(observer);
			if (rows != null) {
				rows.remove(row);
				if (rows.size() == 0) {
					this.observerLookupTable.remove(observer);
				}
			}
		}
		if (row.sender == null) {
			if (row.name == null) {
				this.noNameNoSender.remove(row);
			} else {
				List<Row> list = this.noSenderTable.get(row.name);
				if (list != null) {
					list.remove(row);
					if (list.size() == 0) {
						this.noSenderTable.remove(row.name);
					}
				} else {
					Asserts
							.CSAssert(
									false,
									"Inconsistency detected in Notification Center: active observer not present in noSenderTable for %s",
									row.name);
				}
			}
		} else {
			Object sender = row.sender.get();
			// If the sender is gone, the weak tables are assumed to have already dropped its
			// entry.
			if (sender != null) {
				if (row.name == null) {
					List<Row> list = this.noNameTable.get(sender);
					if (list != null) {
						list.remove(row);
						if (list.size() == 0) {
							this.noNameTable.remove(sender);
						}
					} else {
						Asserts
								.CSAssert(
										false,
										"Inconsistency detected in Notification Center: active observer not present in noNameTable for %s",
										sender);
					}
				} else {
					HashMap<String, List<Row>> subtable = this.table
							.get(sender);
					if (subtable == null) {
						Asserts
								.CSAssert(
										false,
										"Inconsistency detected in Notification Center: active observer not present in table for %s: %s",
										sender,row.name);
					} else {
						List<Row> list = subtable.get(row.name);
						if (list != null) {
							list.remove(row);
							if (list.size() == 0) {
								subtable.remove(row.name);
								if (subtable.size() == 0) {
									this.table.remove(sender);
								}
							}
						} else {
							Asserts
									.CSAssert(
											false,
											"Inconsistency detected in Notification Center: active observer not present in senderNameToListTable for %s: %s",
											sender, row.name);
						}
					}
				}
			}
		}
	}
	
	public interface NotificationRunnable {
		public void run(Notification n);
	}
}
