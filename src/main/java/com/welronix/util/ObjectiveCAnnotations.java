package com.welronix.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines a number of annotations that can be used to alter how Objective-C code is generated. 
 */
public class ObjectiveCAnnotations {

  /**
   * Defines how a class will be converted to Objective-C. 
   */
  @Retention(RetentionPolicy.SOURCE)
  @Documented
  @Target(ElementType.TYPE)
  public @interface ObjCClass{
    /**
     * The class type that this class should be converted to.
     * Defaults to ClassType.Class
     */
    ClassType type() default ClassType.Class;

    /**
     * If this is set, the value will be used as raw code to be inserted as the reference type used in the Objective-C code. This overrides type(). When this is 
     * set, two objc class files are not created, only a .h file with an automatically generated array class is created.
     */
    String objcReferenceType() default "";
    
    /**
     * If this is set, this the class is looked up in a name replacements table. If there names replacements table doesn't exist, the default class name
     * prefix is prepended to the beggining of the class (but only if it's not already there).
     */
    String value() default "";
    
    /**
     * The pattern to use in the names replacement file to lookup the name of the object.
     */
    String defaultPattern() default "";
    
    /**
     * The name of the class to default to. If it's set to the empty string, the default class prefix will be used to prefix the class name.
     */
    String defaultPrefix() default "";
    
    /**
     * Optional, like the other elements here. Compare Package#objcInclude, which has no default.
     */
    String objcInclude() default "";
  }
  
  /**
   * Defines what kind of Objective-C type something should be.
   * @see ClassType#Class
   * @see ClassType#Struct
   * @see ClassType#Enum
   */
  public enum ClassType {
    /**
     * A regular Objective-C class
     */
    Class,
    
    /**
     * A C style struct
     */
    Struct,
    
    /**
     * An enum (NSEnum/NS_ENUM)
     */
    Enum
  }

  /**
   * Defines how a method should be converted to Objective-C. 
   */
  @Retention(RetentionPolicy.SOURCE)
  @Documented
  @Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
  public @interface Method{
    
    /**
     * The type of Objective-C method or function that we should create for this particular method.
     * @see MethodType
     */
    MethodType type() default MethodType.Method;
    
    /**
     * What the user should call instead of calling this method in Objective-C.
     * @see MethodType#Method
     */
    String toPort() default "";
    
    /**
     * What the actual method call should look like.
     * @see MethodType#Method
     */
    String methodCall() default "";
    
    /**
     * For use with StaticConstructor type methods. This tells what the new class function to call should be named.
     */
    String value() default "";
  }
  
  /**
   * Defines exactly what kind of Objective-C method or function to create for a particular method. 
   *
   */
  public enum MethodType{
    /**
     * Will cause the tool to generate an Objective-C method for the java method. This will do exactly what the java method does most likely, but in
     * Objective-C method wrapper code.
     * @see Method#toPort()
     * @see Method#methodCall()
     */
    Method,
    
    /**
     * Will cause the tool to use Method#methodCall() to call the Objective-C function with the given name
     * @see Method#methodCall()
     */
    Function,
    
    /**
     * Will cause the tool to use Method#methodCall() to call the Objective-C function with the given name which is a C struct or other simple data type.
     * @see Method#methodCall()
     */
    StructFunction,
    
    /**
     * Will cause the tool to generate an Objective-C Constructor/initializer method to be generated wrapping the java constructor.
     */
    Constructor,
    
    /**
     * Will cause the tool to use Method#methodCall() to call the Objective-C function with the given name without using the typical
     * init or alloc/init call to a constructor followed by autorelease. This would support
     * class constructor functions that do just that with a java factory method call.
     * @see Method#methodCall()
     */
    StaticConstructor
  }
  
  /**
   * Defines how a field should be converted to Objective-C. Fields can only be converted to properties or method calls. Properties can't be C style
   * dataypes(structs). 
   */
  @Retention(RetentionPolicy.SOURCE)
  @Documented
  @Target({ElementType.METHOD, ElementType.FIELD})
  public @interface Property{

    /**
     * If this is empty, the converter will use the same name as the java property. This allows the Objective-C property to have a different name,
     * which may be needed to conform to requirements.
     */
    String value() default "";

    /**
     * If provided, this will provide the name of the java field that this @Property is for. This is only needed for enum values.
     */
    String field() default "";

    /**
     * If this is given, it overrides automatically assuming that the getter name is just the name of the property. This is useful for shorting up property
     * names when doing getMyProperty, since with getter names, they might not have a "set" versions.
     */
    String getterName() default "";
    
    /**
     * If this is given, it overrides automatically assuming that the setter name is just "set" + upperCase(the name of the property). 
     */
    String setterName() default "";
  }
  
  
  /**
   * Defines how a static field should be converted to Objective-C. 
   */
  @Retention(RetentionPolicy.SOURCE)
  @Documented
  @Target(ElementType.FIELD)
  public @interface StaticField{

    /**
     * The name to use for the field in Objective-C.
     */
    String value();
  }
  
  /**
   * SOURCE retention means the compiler drops this annotation. Only tools reading the Java source
   * see it, never reflection. Target PACKAGE limits it to a package declaration, which in Java is
   * written in a package-info.java file.
   */
  @Retention(RetentionPolicy.SOURCE)
  @Documented
  @Target(ElementType.PACKAGE)
  public @interface Package{
    String objcInclude();
  }
  
  
  /**
   * Applies to types only. Like every annotation in this class it is kept in source only, so
   * reflection on a class never sees it.
   */
  @Retention(RetentionPolicy.SOURCE)
  @Documented
  @Target(ElementType.TYPE)
  public @interface Block{
    String value() default "";
    
    /**
     * Optional; defaults to the empty string.
     */
    String method() default "";
    
    /**
     * Optional; defaults to the empty string.
     */
    String signature() default "";
  }
  
}
