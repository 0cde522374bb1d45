package com.welronix.util;

public class ObjectUtil {
  
  public static boolean isEqual(Object o1, Object o2) {
    // True when both are null or both are non-null.
    if (o1 == null == (o2 == null)) {
      if (o1 == null) {
        return true; // (o1 == null) == (o2 == null)
      }
      else { // if o1 != null, then so is o2
        return o1.equals(o2);
      }
    }
    return false;
  }

  /**
   * Returns true as soon as any argument is null. An empty argument list gives false.
   */
  public static boolean hasNull(Object ... args){
    boolean hasNull = false;
    for (Object obj : args) {
      if (obj == null) {
        hasNull = true;
        break;
      }
    }
    return hasNull;
  }
  
  /**
   * Non-null sorts before null. Two nulls, or two non-nulls, compare as 0 whatever their values.
   */
  public static int compareForNull(Object o1, Object o2){
    if ((o1 != null && o2 != null) || (o1 == null && o2 == null)){
      return 0;
    }
    return (o1 != null) ? -1 : 1;
  }
 
  /**
   * Gets the immediate class name of the objects class without the package included in the name. This is useful for general logging.
   * @param object The object you want to get the short name of. If this is null, it returns NULL instead of an error.
   * @return A string containing the name of the objects class, not including package names. "NULL" if the objects class is null.
   */
  public static String getShortClassName(Object object) {
      return (object != null) ? getShortClassName(object.getClass()) : "NULL";
  }
  
  /**
   * Gets the short name of the given class (i.e. not including the package name).
   * @param clazz The class you want to get the short name of.
   * @return A string that is the short name of the given class (without package names).
   */
  public static String getShortClassName(Class<? extends Object> clazz) {
      // Nested classes keep their binary name after the last dot, for example Outer$Inner.
      String name = clazz.getName();
      int lastDot = name.lastIndexOf('.');
      // No dot means the default package, so the name is returned as is.
      if (lastDot >= 0) {
          name = name.substring(lastDot + 1);
      }
      return name;
  }

}
