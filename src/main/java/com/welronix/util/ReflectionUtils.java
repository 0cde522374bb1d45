/*
 * Reflection helpers that find a method up a class hierarchy and call it, with argument types
 * taken either from the arguments' runtime classes or from explicit value/type pairs. Each call
 * reports success as a boolean. Calls by name go through findMethod and then the Method overload
 * of executeMethod, which logs and asserts on failure instead of throwing. The class also looks up
 * classes by name and reads public static constants with a fallback value.
 */
package com.welronix.util;

import com.welronix.system.crashreport.Asserts;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ReflectionUtils
{
	/**
	 * A Class argument matches only static methods, and any other object matches only instance
	 * methods. The search stops at the first declaration found while walking up the superclasses,
	 * so a mismatch there returns null rather than searching further.
	 */
	public static Method findMethod(Object obj, String name, Class<?>...paramTypes)
	{
		Method method = null;
		if (obj != null)
		{
			boolean isClass = obj instanceof Class;
			Class<?> clazz = isClass ? (Class<?>)obj : obj.getClass();

			while (clazz != null && method == null)
			{
				try
				{
					method = clazz.getDeclaredMethod(name, paramTypes);
				}
				catch (NoSuchMethodException e)
				{
				}
				
				if (method == null)
				{
					clazz = clazz.getSuperclass();
				}
			}
			
			if (method != null)
			{
				// Static methods are only returned for classes, instance methods only for objects
				if (isClass == Modifier.isStatic(method.getModifiers()))
				{
					// getDeclaredMethod also finds private and protected methods, so access is
					// opened before the method is returned.
					method.setAccessible(true);
				}
				else
				{
					method = null;
				}
			}
		}
		return method;
	}
	
	public static boolean executeMethod(String name, Object obj, Object... params)
	{
		boolean result = false;
		if (obj != null)
		{
			Class<?>[] paramTypes = null;
			if (params != null)
			{
				paramTypes = new Class<?>[params.length];
				for (int i = 0; i < params.length; ++i)
				{
					// getDeclaredMethod needs exact types, so a boxed Integer argument matches an
					// Integer parameter, not an int one.
					paramTypes[i] = params[i].getClass();
				}
			}
			result = executeMethod(findMethod(obj, name, paramTypes), obj, params);
		}
		return result;
	}
	
	// params holds value/type pairs: value0, Class0, value1, Class1, ...
	public static boolean executeMethodWithTypes(String name, Object obj, Object... params)
	{
		boolean result = false;
		if (obj != null)
		{
			Class<?>[] paramTypes = null;
			Object[] paramValues = null;
			if (params != null)
			{
				// For example, ("x", String.class, 3, int.class) gives types [String, int] and
				// values ["x", 3]. An odd count returns false.
				if (params.length % 2 == 1)
					return result;
				paramTypes = new Class<?>[params.length / 2];
				paramValues = new Object[params.length / 2];
				for (int i = 0; i < params.length; i += 2)
				{
					if (params[i + 1].getClass() == Class.class)
					{
						paramTypes[i / 2] = Class.class.cast(params[i + 1]);
						paramValues[i / 2] = params[i];
					}
					else
						return result;
				}
			}
			result = executeMethod(findMethod(obj, name, paramTypes), obj, paramValues);
		}
		return result;
	}
	
	public static boolean executeMethod(Method m, Object obj, Object... values)
	{
		boolean result = false;
		if (m != null && obj != null)
		{
			Throwable t = null;
			try
			{
				m.invoke(obj, values);
			}
			catch (InvocationTargetException e)
			{
				// The target's own exception is unwrapped from InvocationTargetException so that
				// the log shows the real cause. The invoked method's return value is discarded.
				t = e;
				if (t.getCause() != null)
				{
					t = t.getCause();
				}
			}
			catch (Exception e)
			{
				t = e;
			}
			
			if (t != null)
			{
				Log.tagE("ReflectionUtils", "Method execution failed.", t);
				Asserts.CSAssert(false, "Method of name \"%s\" could not be executed on object of type %s (%s)", m.getName(), obj.getClass().getCanonicalName(), obj);
			}
			else
			{
				result = true;
			}
		}
		return result;
	}
	
	public static class MethodRunner implements Runnable
	{
		private Object obj;
		private Method runMethod;
		
		public MethodRunner(Object obj, String methodName)
		{
			this.obj = obj;
			// The method is resolved once, with no parameter types. If nothing matches, run() does
			// nothing.
			runMethod = findMethod(obj, methodName);
		}
		
		public void run()
		{
			executeMethod(runMethod, obj);
		}
	}

	public static Class<?> classForName(String name)
	{
		Class<?> result = null;
		try
		{
			result = Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
		}
		return result;
	}

	public static <T> T getConst(Class<?> constClass, Class<T> type, String... fieldNames)
	{
		T value = null;
		try
		{
			Field f = null;
			for (String fieldName : fieldNames)
			{
				try
				{
					f = constClass.getField(fieldName);
					
					if (!Modifier.isStatic(f.getModifiers()) || f.getType() != type)
					{
						// The first name found decides the result: a non-static or wrongly typed
						// field returns a new instance from the no-arg constructor, and any
						// exception leaves null.
						return type.newInstance();
					}
					
					break;
				}
				catch (NoSuchFieldException e)
				{
				}
			}
	
			value = (T)(f == null ? type.newInstance() : f.get(null));
		}
		catch (Exception e)
		{
		}
		return value;
	}
}
