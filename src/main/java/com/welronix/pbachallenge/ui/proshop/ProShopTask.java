package com.welronix.pbachallenge.ui.proshop;

import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.crashreport.Asserts;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.ObjectUtil;
import com.welronix.util.ResultOrError;

/**
 * Represents a task to be done involving the ProShop -- a PurchasableItem to
 * buy or view or a Screen to view.
 * <p>
 * This class provides methods to create the three types of ProShopTasks, as
 * well as getters to query what happens with this instance, as well as
 * getters for its properties.
 */
public final class ProShopTask {

	private final TaskType type;
	private final PurchasableItem item;
	private final String screenIdentifier;
	private final String source;
	private final Dictionary context;

	/**
	 * Creates and returns a ProShopTask of type TaskType.VIEW_ITEM, with the
	 * provided arguments
	 *
	 * @param item - the non-null PurchasableItem to view
	 * @param source
	 *            - a String identifying the source of the view attempt, for
	 *            analytics purposes
	 * @return a ProShopTask of type TaskType.VIEW_ITEM, with the provided
	 *         arguments
	 */
	public static ProShopTask createViewItemTask(PurchasableItem item,
			String source) {
		// Item tasks leave screenIdentifier null. The screen factory uses this null to fall back
		// to the item's category.
		return new ProShopTask(TaskType.VIEW_ITEM, item, null, source, null);
	}

	/**
	 * Creates and returns a ProShopTask of type TaskType.BUY_ITEM, with the
	 * provided arguments
	 *
	 * @param item - the non-null PurchasableItem to buy
	 * @param source
	 *            - a String identifying the source of the buy attempt, for
	 *            analytics purposes
	 * @return a ProShopTask of type TaskType.BUY_ITEM, with the provided
	 *         arguments
	 */
	public static ProShopTask createBuyItemTask(PurchasableItem item,
			String source) {
		return new ProShopTask(TaskType.BUY_ITEM, item, null, source, null);
	}

	/**
	 * Creates and returns a ProShopTask of type TaskType.VIEW_SCREEN, with the
	 * provided arguments
	 *
	 * @param screen - the String screen identifier to view
	 * @param source
	 *            - a String identifying the source of the viewing
	 *            attempt, for analytics purposes
	 * @return a ProShopTask of type TaskType.VIEW_SCREEN, with the provided
	 *         arguments
	 */
	public static ProShopTask createViewScreenTask(String screen, String source) {
		return new ProShopTask(TaskType.VIEW_SCREEN, null, screen, source, null);
	}

	/**
	 * Parses "type:product?name=value&name=value", where type is viewscreen, view or buy. For
	 * example, "buy:x?a=1&b" gives BUY_ITEM for product "x" with context {a=1}, and the parameter
	 * "b" is logged and dropped.
	 */
	public static ProShopTaskResult createTaskFromTaskCode(SaveGame saveGame, String taskCode, String inferredSource) {
		int colonIndex = taskCode.indexOf(':');
		if (colonIndex == -1) {
			Log.d("No task type in task code %s", taskCode);
			return new ProShopTaskResult(null, "The specified task definition is malformed");
		}

		// The type keywords must match the taskString values in TaskType. Changing one without the
		// other breaks parsing.
		String taskString = taskCode.substring(0, colonIndex);
		final TaskType type;
		if (taskString.equals("viewscreen")) {
			type = TaskType.VIEW_SCREEN;
		} else if (taskString.equals("view")) {
			type = TaskType.VIEW_ITEM;
		} else if (taskString.equals("buy")) {
			type = TaskType.BUY_ITEM;
		} else {
			Log.d("Invalid task type \"%s\" in task code %s", taskString, taskCode);
			return new ProShopTaskResult(null, "The specified task definition is invalid");
		}

		// Only the first ':' separates the type from the product, so any later colons stay in the
		// product string.
		String product = taskCode.substring(colonIndex + 1);
		int paramIndex = product.indexOf('?');
		Dictionary context = null;
		if (paramIndex != -1) {
			// A '=' in a value stays in the value, because each parameter is split only at its
			// first '='. A repeated name keeps the last value. If no parameter is valid, context
			// stays null, not empty.
			String[] params = product.substring(paramIndex + 1).split("&");
			product = product.substring(0, paramIndex);
			for (String param: params) {
				int equalsIndex = param.indexOf('=');
				if (equalsIndex == -1) {
					Log.d("Invalid parameter (ignoring): %s", param);
				} else {
					if (context == null) {
						context = new Dictionary();
					}
					String name = param.substring(0, equalsIndex);
					String value = param.substring(equalsIndex + 1);
					context.put(name, value);
				}
			}
		}

		PurchasableItem item = null;
		String screenId = null;
		String errorMessage = null;
		switch(type) {
		case VIEW_ITEM:
		{
			// View and buy look the item up in different ways: view by identifier, buy by product
			// code.
			PurchasableItem.PurchasableItemResult result = PurchasableItem.createPurchasableItemWithResult(saveGame, product);
			item = result.result;
			errorMessage = result.error;
		}
		break;
		case BUY_ITEM:
		{
			PurchasableItem.PurchasableItemResult result = PurchasableItem.createPurchasableItemWithProductCode(saveGame, product);
			item = result.result;
			errorMessage = result.error;
		}
		break;
		case VIEW_SCREEN:
			// screen identifiers are raw strings
			screenId = product;
			break;
		}

		final ProShopTaskResult taskResult;

		// A task is built whenever an item or screen was found, even if an error message was also
		// returned. The result can then carry both.
		if (item != null || screenId != null) {
			// The source is always inferredSource here. A null source trips the assertion in the
			// constructor.
			taskResult = new ProShopTaskResult(new ProShopTask(type, item, screenId, inferredSource, context), errorMessage);
		} else {
			taskResult = new ProShopTaskResult(null, errorMessage);
		}
		return taskResult;
	}

	public ProShopTask(TaskType type, PurchasableItem item,
			String screenIdentifier, String source, Dictionary context) {
		this.type = type;
		this.item = item;
		this.screenIdentifier = screenIdentifier;
		this.source = source;
		// The assertion runs after the fields are assigned, so if assertions do not throw, a null
		// source is still stored.
		Asserts.CSAssert(source != null);
		this.context = context;
	}

	/**
	 * Gets the TaskType for this ProShopTask
	 *
	 * @return the TaskType for this ProShopTask
	 */
	public TaskType getTask() {
		return type;
	}

	/**
	 * Gets the String source identifying the source of the creation of this
	 * ProShopTask
	 *
	 * @return the String source identifying the source of the creation of this
	 *         ProShopTask
	 */
	public String getSource() {
		return source;
	}

	/**
	 * Gets the PurchasableItem for this ProShopTask
	 *
	 * @return the PurchasableItem for this ProShopTask if a view or buy task,
	 *         or null if this is not a view or buy task
	 * @see #getTask()
	 */
	public PurchasableItem getItem() {
		return item;
	}

	/**
	 * Gets the screen to view for this ProShopTask
	 *
	 * @return the String screen identifier for this ProShopTask if a view task,
	 *         or null if this is not a view task
	 * @see #getTask()
	 */
	public String getScreenIdentifier() {
		return screenIdentifier;
	}

	public Dictionary getContext() {
		return context;
	}

	/**
	 * Source is left out on purpose, so the same task from different sources compares equal.
	 * hashCode must stay consistent with this.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ProShopTask)) {
			return false;
		}
		ProShopTask other = (ProShopTask) o;

		return type == other.type
				&& ObjectUtil.isEqual(item, other.item)
				&& ObjectUtil.isEqual(screenIdentifier , other.screenIdentifier)
				&& ObjectUtil.isEqual(context, other.context);
	}

	@Override
	public int hashCode() {
		// The constants stand in for null fields. XOR-ing them keeps the hash defined when any
		// field is missing.
		return type.hashCode()
				^ (item == null ? 123 : item.hashCode())
				^ (screenIdentifier == null ? 456 : screenIdentifier.hashCode())
				^ (context == null ? 789 : context.hashCode());
	}

	@Override
	public String toString() {
		final String pref;
		switch (type) {
		case VIEW_ITEM:
			pref = "{View Item: ";
			break;
		case BUY_ITEM:
			pref = "{Buy Item: ";
			break;
		case VIEW_SCREEN:
			pref = "{View Screen: ";
			break;
		default:
			pref = "{?:";
			break;
		}

		final StringBuilder sb = new StringBuilder(pref);

		// A VIEW_SCREEN task always shows its screen, even when null. Other types show it only if
		// it is set.
		if (screenIdentifier != null || type == TaskType.VIEW_SCREEN) {
			sb.append("screen=");
			sb.append(screenIdentifier);
			sb.append(", ");
		}

		if (item != null || type != TaskType.VIEW_SCREEN) {
			sb.append("item=");
			sb.append(item);
			sb.append(", ");
		}

		sb.append("source=");
		sb.append(source);
		sb.append(", ");

		if (context != null && context.size() > 0) {
			sb.append("context=");
			sb.append(context);
			sb.append(", ");
		}

		// Drops the trailing ", ". The source field is always appended, so there are always at
		// least two characters to remove.
		sb.delete(sb.length() - 2, sb.length());

		sb.append("}");

		return sb.toString();
	}

	/**
	 * Enum defining the kinds of ProShopTask. These include different types for purchase and
	 * view.
	 */
	public enum TaskType {
		/**
		 * These strings are the type keywords that createTaskFromTaskCode parses.
		 */
		VIEW_SCREEN("viewscreen"), VIEW_ITEM("view"), BUY_ITEM("buy");

		private final String taskString;

		TaskType(String taskString) {
			this.taskString = taskString;
		}

		public String taskString() {
			return taskString;
		}
	}

	/**
	 * Holds a task, an error, or both. Parsing can return a task together with a non-null error
	 * message.
	 */
	public static class ProShopTaskResult extends ResultOrError<ProShopTask, String> {
		public ProShopTaskResult(ProShopTask result, String error) {
			super(result, error);
		}
	}
}
