/*
 * Wraps Java reflection lookups of classes, declared fields and declared methods, and makes each
 * field or method accessible before returning it. Each lookup comes as a pair: the throwing form
 * does the work, and the maybeGet form calls it and turns the not-found exception into null.
 */
package com.bravemex.core.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection lookups whose results are accessible. The get forms throw when the name is absent,
 * the maybeGet forms return null.
 */
public class ReflectionUtils {
  public static Class<?> getClass(String name) throws ClassNotFoundException {
    // The one-argument Class.forName uses the caller's class loader and initialises the class it
    // loads.
    return Class.forName(name);
  }

  public static Class<?> maybeGetClass(String name) {
    try {
      return getClass(name);
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  public static Field getField(Class<?> cls, String name) throws NoSuchFieldException {
    // getDeclaredField finds only fields declared on cls itself, so inherited fields must be
    // looked up on the superclass that declares them.
    Field field = cls.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  public static Field maybeGetField(Class<?> cls, String name) {
    try {
      return getField(cls, name);
    } catch (NoSuchFieldException e) {
      return null;
    }
  }

  /**
   * Looks the field up by calling Class.getDeclaredField reflectively, so that Android's hidden-API
   * list sees the platform's own caller.
   */
  public static Field getBlacklistedField(Class<?> cls, String name) throws NoSuchFieldException {
    try {
      Method getDeclaredField = Class.class.getDeclaredMethod("getDeclaredField", String.class);
      // The lookup is made by invoking Class.getDeclaredMethod's result on cls, so cls is the
      // receiver and name the only argument.
      Field field = (Field) getDeclaredField.invoke(cls, name);
      field.setAccessible(true);
      return field;
    } catch (InvocationTargetException e) {
      // A missing name arrives wrapped in InvocationTargetException; unwrapping it lets callers
      // catch the same NoSuchFieldException that getField throws, and any other cause becomes
      // unchecked.
      if (e.getCause() instanceof NoSuchFieldException)
        throw (NoSuchFieldException) e.getCause();
      throw new IllegalStateException(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Only an absent name becomes null here; the IllegalStateException from a failed reflective call
   * still propagates.
   */
  public static Field maybeGetBlacklistedField(Class<?> cls, String name) {
    try {
      return getBlacklistedField(cls, name);
    } catch (NoSuchFieldException e) {
      return null;
    }
  }

  public static Method getMethod(Class<?> cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
    Method method = cls.getDeclaredMethod(name, parameterTypes);
    method.setAccessible(true);
    return method;
  }

  public static Method maybeGetMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
    try {
      return getMethod(cls, name, parameterTypes);
    } catch (NoSuchMethodException e) {
      return null;
    }
  }
}
