package com.welronix.pbachallenge.userdata.saving;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Put this on a field in a ReflectionPLSavable that you which you know you might not be present in 
 * the data being loaded. Without @OptionalField, an exception will be thrown when deserializing 
 * if that field is not present. Another way for fields not to be present when deserializing is to
 * add a field to an object in a new version of the app while supporting loading of data saved by
 * the previous version. In this case, you should pick an appropriate default value in the constructor 
 * and use @OptionalField to indicate that it might be missing.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface OptionalField {

}
