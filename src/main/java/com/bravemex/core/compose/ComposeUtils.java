/*
 * Uses reflection on Jetpack Compose internals so that a Compose UI tree can be walked, described,
 * drawn onto a plain Android Canvas and partly hidden. A static initializer resolves the needed
 * classes, fields and methods once. Where the library has had more than one name for a class or
 * member, it tries each name in turn. It stores the first lookup failure instead of throwing. The
 * other helpers use these handles without null checks, so they rely on isSupported being true.
 * Node descriptions come from walking a node's modifier chain and matching test tags or layout ids
 * against redact and allow lists, and redaction works by clearing a node's placed flag.
 */
package com.bravemex.core.compose;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.bravemex.core.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComposeUtils {
  /**
   * Holds the first Throwable raised while resolving the handles below, or null when every lookup
   * succeeded; isSupported and getUnsupportedReason both read it.
   */
  private static final Throwable unsupportedReason;
  private static final Class<?> androidComposeViewClass;
  private static final Class<?> androidCanvasClass;
  private static final Class<?> semanticsModifierClass;
  private static final Class<?> layoutIdClass;
  private static final Field internalCanvasField;
  private static final Field rootNodeField;
  private static final Field modifierField;
  private static final Field isPlacedField;
  private static final Field outerModifierField;
  private static final Field innerModifierField;
  private static final Field propsField;
  private static final Field rectLeftField;
  private static final Field rectTopField;
  private static final Field rectRightField;
  private static final Field rectBottomField;
  private static final Field contentField;
  private static final Field layoutIdField;
  private static final Method drawMethod;
  private static final Method zSortedChildrenMethod;
  private static final Method measurePolicyMethod;
  private static final Method innerLayoutNodeWrapperMethod;
  private static final Method touchBoundsMethod;
  private static final Method semanticsConfigurationMethod;
  private static final Method measurePassDelegateMethod;

  static {
    // Values are gathered in locals inside the try and copied to the finals afterwards, because
    // each static final must be assigned exactly once on every path, including when a lookup
    // throws partway through. Handles resolved after a failure stay null.
    Throwable localErr = null;
    Class<?> localAndroidComposeViewClass = null;
    Class<?> localAndroidCanvasClass = null;
    Class<?> localSemanticsModifierClass = null;
    Class<?> localLayoutIdClass = null;
    Field localInternalCanvasField = null;
    Field localRootNodeField = null;
    Field localModifierField = null;
    Field localIsPlacedField = null;
    Field localOuterModifierField = null;
    Field localInnerModifierField = null;
    Field localPropsField = null;
    // setLayoutNodePlaced writes its flag straight into the isPlaced field that isLayoutNodePlaced reads
    // back, so redacting a node marks it unplaced; the same field and receiver rules apply to both
    // reads and writes.
    Field localRectLeftField = null;
    Field localRectTopField = null;
    Field localRectRightField = null;
    Field localRectBottomField = null;
    Field localContentField = null;
    Field localLayoutIdField = null;
    Method localDrawMethod = null;
    Method localZSortedChildrenMethod = null;
    Method localTouchBoundsMethod = null;
    Method localMeasurePolicyMethod = null;
    Method localInnerLayoutNodeWrapperMethod = null;
    Method localSemanticsConfigurationMethod = null;
    Method localMeasurePassDelegateMethod = null;

    try {
      localAndroidComposeViewClass = ReflectionUtils.getClass("androidx.compose.ui.platform.AndroidComposeView");
      localAndroidCanvasClass = ReflectionUtils.getClass("androidx.compose.ui.graphics.AndroidCanvas");
      Class<?> localLayoutNodeClass = ReflectionUtils.getClass("androidx.compose.ui.node.LayoutNode");
      Class<?> localCanvasClass = ReflectionUtils.getClass("androidx.compose.ui.graphics.Canvas");
      Class<?> localCombinedModifierClass = ReflectionUtils.getClass("androidx.compose.ui.CombinedModifier");

      // Each fallback chain uses maybeGetClass for the earlier names and checks for null, while
      // the last name uses getClass with no check after it, so only a miss on every name reaches
      // the catch.
      localSemanticsModifierClass = ReflectionUtils.maybeGetClass("androidx.compose.ui.semantics.SemanticsModifierCore");
      if (localSemanticsModifierClass == null)
        localSemanticsModifierClass = ReflectionUtils.maybeGetClass("androidx.compose.ui.semantics.AppendedSemanticsElement");
      if (localSemanticsModifierClass == null)
        localSemanticsModifierClass = ReflectionUtils.getClass("androidx.compose.ui.semantics.AppendedSemanticsModifierNodeElement");

      Class<?> localSemanticsConfigurationClass = ReflectionUtils.getClass("androidx.compose.ui.semantics.SemanticsConfiguration");
      Class<?> localInnerLayoutNodeWrapperClass = ReflectionUtils.maybeGetClass("androidx.compose.ui.node.LayoutNodeWrapper");
      if (localInnerLayoutNodeWrapperClass == null) 
        localInnerLayoutNodeWrapperClass = ReflectionUtils.getClass("androidx.compose.ui.node.NodeCoordinator");
      Class<?> localRectClass = ReflectionUtils.getClass("androidx.compose.ui.geometry.Rect");
      Class<?> localMutableVectorClass = ReflectionUtils.getClass("androidx.compose.runtime.collection.MutableVector");

      localLayoutIdClass = ReflectionUtils.maybeGetClass("androidx.compose.ui.layout.LayoutId");
      if (localLayoutIdClass == null)
        localLayoutIdClass = ReflectionUtils.maybeGetClass("androidx.compose.ui.layout.LayoutIdModifierElement");
      if (localLayoutIdClass == null)
        localLayoutIdClass = ReflectionUtils.getClass("androidx.compose.ui.layout.LayoutIdElement");

      localRootNodeField = ReflectionUtils.getField(localAndroidComposeViewClass, "root");
      localInternalCanvasField = ReflectionUtils.getField(localAndroidCanvasClass, "internalCanvas");
      // Made accessible so getAndroidCanvas can write a platform Canvas into a newly created
      // AndroidCanvas.
      localInternalCanvasField.setAccessible(true);
      localModifierField = ReflectionUtils.getField(localLayoutNodeClass, "modifier");
      localIsPlacedField = ReflectionUtils.maybeGetField(localLayoutNodeClass, "isPlaced");
      if (localIsPlacedField == null) { // fall back to the isPlaced field of the measure pass delegate
        // Taking this path leaves measurePassDelegateMethod non-null, which is what
        // setLayoutNodePlaced and isLayoutNodePlaced test to decide whether the flag lives on the
        // node or on its measure pass delegate.
        localMeasurePassDelegateMethod = ReflectionUtils.getMethod(localLayoutNodeClass, "getMeasurePassDelegate$ui_release");
        localIsPlacedField = ReflectionUtils.getField(ReflectionUtils.getClass("androidx.compose.ui.node.LayoutNodeLayoutDelegate$MeasurePassDelegate"), "isPlaced");
      }
      localIsPlacedField.setAccessible(true);
      localOuterModifierField = ReflectionUtils.getField(localCombinedModifierClass, "outer");
      localInnerModifierField = ReflectionUtils.getField(localCombinedModifierClass, "inner");
      // props is fetched through getBlacklistedField, unlike the other fields, and
      // getSemanticProperties only uses its value when it is a HashMap.
      localPropsField = ReflectionUtils.getBlacklistedField(localSemanticsConfigurationClass, "props");

      localRectTopField = ReflectionUtils.getField(localRectClass, "top");
      localRectLeftField = ReflectionUtils.getField(localRectClass, "left");
      localRectBottomField = ReflectionUtils.getField(localRectClass, "bottom");
      localRectRightField = ReflectionUtils.getField(localRectClass, "right");
      localContentField = ReflectionUtils.getField(localMutableVectorClass, "content");
      localLayoutIdField = ReflectionUtils.getField(localLayoutIdClass, "layoutId");
      localDrawMethod = ReflectionUtils.getMethod(localLayoutNodeClass, "draw$ui_release", localCanvasClass);
      localZSortedChildrenMethod = ReflectionUtils.getMethod(localLayoutNodeClass, "getZSortedChildren");
      localMeasurePolicyMethod = ReflectionUtils.getMethod(localLayoutNodeClass, "getMeasurePolicy");
      localSemanticsConfigurationMethod = ReflectionUtils.getMethod(localSemanticsModifierClass, "getSemanticsConfiguration");
      localInnerLayoutNodeWrapperMethod = ReflectionUtils.maybeGetMethod(localLayoutNodeClass, "getInnerLayoutNodeWrapper$ui_release");
      if (localInnerLayoutNodeWrapperMethod == null)
        localInnerLayoutNodeWrapperMethod = ReflectionUtils.getMethod(localLayoutNodeClass, "getInnerCoordinator$ui_release");
      localTouchBoundsMethod = ReflectionUtils.getMethod(localInnerLayoutNodeWrapperClass, "touchBoundsInRoot");
    } catch (Throwable err) {
      // The error is kept rather than rethrown, so loading this class still succeeds and callers
      // can learn through isSupported that the Compose internals did not match.
      localErr = err;
    }

    unsupportedReason = localErr;
    androidComposeViewClass = localAndroidComposeViewClass;
    androidCanvasClass = localAndroidCanvasClass;
    semanticsModifierClass = localSemanticsModifierClass;
    layoutIdClass = localLayoutIdClass;
    internalCanvasField = localInternalCanvasField;
    rootNodeField = localRootNodeField;
    outerModifierField = localOuterModifierField;
    innerModifierField = localInnerModifierField;
    modifierField = localModifierField;
    isPlacedField = localIsPlacedField;
    propsField = localPropsField;
    rectLeftField = localRectLeftField;
    rectTopField = localRectTopField;
    rectRightField = localRectRightField;
    rectBottomField = localRectBottomField;
    contentField = localContentField;
    layoutIdField = localLayoutIdField;
    drawMethod = localDrawMethod;
    zSortedChildrenMethod = localZSortedChildrenMethod;
    measurePolicyMethod = localMeasurePolicyMethod;
    innerLayoutNodeWrapperMethod = localInnerLayoutNodeWrapperMethod;
    touchBoundsMethod = localTouchBoundsMethod;
    semanticsConfigurationMethod = localSemanticsConfigurationMethod;
    measurePassDelegateMethod = localMeasurePassDelegateMethod;
  }

  /**
   * The receiver depends on which lookup succeeded at setup: the node itself when LayoutNode has
   * its own isPlaced field, otherwise the object returned by the measure pass delegate getter.
   */
  private static void setLayoutNodePlaced(Object node, boolean placed) throws IllegalAccessException, InvocationTargetException {
    if (measurePassDelegateMethod == null) {
      isPlacedField.set(node, placed);
    } else {
      Object measurePassDelegate = measurePassDelegateMethod.invoke(node);
      isPlacedField.set(measurePassDelegate, placed);
    }
  }

  /**
   * The canvas must be a Compose Canvas, such as the AndroidCanvas that getAndroidCanvas builds
   * around a platform Canvas.
   */
  protected static void drawToCanvas(Object node, Object canvas) throws IllegalAccessException, InvocationTargetException {
    drawMethod.invoke(node, canvas);
  }

  /**
   * Builds an AndroidCanvas through its no-argument constructor and sets its internal canvas, so
   * Compose draw calls issued on it land on the given platform Canvas.
   */
  protected static Object getAndroidCanvas(Canvas canvas) throws IllegalAccessException, InstantiationException {
    Object androidCanvas = androidCanvasClass.newInstance();
    internalCanvasField.set(androidCanvas, canvas);
    return androidCanvas;
  }

  /**
   * Children are fetched in z order as a MutableVector, and its content array field is returned as
   * is. A null vector, or content that is not an Object[], yields an empty array.
   */
  protected static Object[] getChildrenNodes(Object parentNode) throws IllegalAccessException, InvocationTargetException {
    Object mutableVector = zSortedChildrenMethod.invoke(parentNode);
    if (mutableVector == null)
      return new Object[0];

    Object array = contentField.get(mutableVector);
    if (array instanceof Object[])
      return (Object[])array;
    return new Object[0];
  }

  protected static Object getInnerModifier(Object modifier) throws IllegalAccessException {
    return innerModifierField.get(modifier);
  }

  /**
   * Asks the node's inner wrapper or coordinator for its touch bounds in root coordinates and
   * copies the four Float sides into a RectF. A null rect or any null side gives an all-zero
   * RectF.
   */
  public static RectF getLayoutNodeBounds(Object layoutNode) throws InvocationTargetException, IllegalAccessException {
    Object wrapper = innerLayoutNodeWrapperMethod.invoke(layoutNode);
    Object rect = touchBoundsMethod.invoke(wrapper);
    if (rect != null) {
      Float left = (Float) rectLeftField.get(rect);
      Float top = (Float) rectTopField.get(rect);
      Float right = (Float) rectRightField.get(rect);
      Float bottom = (Float) rectBottomField.get(rect);
      if (left != null && top != null && right != null && bottom != null) {
        return new RectF(
          left,
          top,
          right,
          bottom
        );
      }
    }
    return new RectF();
  }

  /**
   * The node is named after the class of its measure policy, or "Unknown" when it has none.
   */
  protected static String getMeasurePolicyName(Object layoutNode) throws InvocationTargetException, IllegalAccessException {
    Object measurePolicy = measurePolicyMethod.invoke(layoutNode);
    if (measurePolicy == null)
      return "Unknown";

    return getNameFromMeasurePolicy(measurePolicy.getClass());
  }

  protected static Object getModifier(Object layoutNode) throws IllegalAccessException {
    return modifierField.get(layoutNode);
  }

  /**
   * Anonymous and lambda classes have an empty simple name, so the name is cut from the full class
   * name instead. For example, "p.q.FooKt$1" has its last dot at 3 and its first $ at 9, giving
   * "FooKt", then "Foo" once the Kt suffix is dropped. A null class gives "".
   */
  protected static String getNameFromMeasurePolicy(Class<?> measurePolicy) {
    String policyName = measurePolicy != null ? measurePolicy.getSimpleName() : "";

    if (measurePolicy != null && policyName.isEmpty()) {
      String policyPath = measurePolicy.getName();
      // a $ sign separates an outer class name from its nested class name
      int lastDotPos = policyPath.lastIndexOf('.');
      int delimiterPos = policyPath.indexOf('$');
      // When there is no $ at all, indexOf returns -1 and the name stays empty. The same happens
      // when the first $ sits before the last dot.
      if (lastDotPos < delimiterPos)
        policyName = policyPath.substring(lastDotPos + 1, delimiterPos);
    }

    return policyName.endsWith("Kt")
      ? policyName.substring(0, policyName.length() - 2)
      : policyName;
  }

  /**
   * Builds a descriptor named after the measure policy and fills it from the node's modifiers; a
   * null node gives null rather than a descriptor.
   */
  protected static LayoutNodeDescriptor getNodeDescriptor(
    Object layoutNode,
    List<Object> redactedTestTags,
    List<Object> unredactedTestTags
  ) throws IllegalAccessException, InvocationTargetException {
    if (layoutNode == null)
      return null;

    String policyName = getMeasurePolicyName(layoutNode);
    LayoutNodeDescriptor nodeDescriptor = new LayoutNodeDescriptor(policyName);
    Object modifier = getModifier(layoutNode);

    // Walks the modifier chain starting from the node's top modifier. Each step inspects the
    // combined modifier and its inner part, then moves on to its outer part, until outer is null.
    while (modifier != null) {
      try {
        updateNodeDescriptor(nodeDescriptor, modifier, redactedTestTags, unredactedTestTags);
        updateNodeDescriptor(nodeDescriptor, getInnerModifier(modifier), redactedTestTags, unredactedTestTags);

        modifier = getOuterModifier(modifier);
      } catch (Throwable ex) {
        // Any exception ends the walk without losing what was already recorded. For example,
        // reading outer or inner from a modifier that is not a CombinedModifier throws here after
        // that modifier itself was already inspected.
        modifier = null;
      }
    }

    return nodeDescriptor;
  }

  protected static Object getOuterModifier(Object modifier) throws IllegalAccessException {
    return outerModifierField.get(modifier);
  }

  /**
   * The view must be an AndroidComposeView, as isAndroidComposeView checks, because the root field
   * belongs to that class.
   */
  protected static Object getRootNode(View androidComposeView) throws IllegalAccessException {
    return rootNodeField.get(androidComposeView);
  }

  protected static HashMap<?, ?> getSemanticProperties(Object modifier) throws IllegalAccessException, InvocationTargetException {
    // Only an exact instance of the resolved semantics class qualifies, since equals rejects
    // subclasses. A null result tells updateNodeDescriptor to try its other checks.
    if (!modifier.getClass().equals(semanticsModifierClass))
      return null;

    Object semanticsConfig = semanticsConfigurationMethod.invoke(modifier);
    Object props = propsField.get(semanticsConfig);
    return props instanceof HashMap
      ? (HashMap<?, ?>)props
      : null;
  }

  protected static Throwable getUnsupportedReason() {
    return unsupportedReason;
  }

  protected static Boolean isAndroidComposeView(View view) {
    // The class must match exactly, so subclasses of AndroidComposeView return false.
    return view.getClass().equals(androidComposeViewClass);
  }

  protected static Boolean isLayoutNodePlaced(Object layoutNode) throws IllegalAccessException, InvocationTargetException {
    // Reads the flag from the same receiver that setLayoutNodePlaced writes to, so a redacted node
    // reads back false.
    if (measurePassDelegateMethod == null) {
      return isPlacedField.getBoolean(layoutNode);
    } else {
      Object measurePassDelegate = measurePassDelegateMethod.invoke(layoutNode);
      return isPlacedField.getBoolean(measurePassDelegate);
    }
  }

  public static boolean isSupported() {
    // True only when the static setup finished with no lookup failure.
    return unsupportedReason == null;
  }

  /**
   * The node is recorded after it is hidden, so the list only ever holds nodes whose setLayoutNodePlaced
   * call succeeded.
   */
  protected static void redactNode(Object layoutNode, List<Object> redactedLayoutNodes) throws IllegalAccessException, InvocationTargetException {
    setLayoutNodePlaced(layoutNode, false);
    redactedLayoutNodes.add(layoutNode);
  }

  protected static void unredactNode(Object layoutNode) throws IllegalAccessException, InvocationTargetException {
    // Sets placed back to true. Unlike redactNode, it does not remove the node from any list.
    setLayoutNodePlaced(layoutNode, true);
  }

  /**
   * Checks a modifier in priority order: semantics properties first, then an exact LayoutId class
   * match, then any field named text found through maybeGetBlacklistedField. Only one branch runs
   * for each modifier.
   */
  protected static void updateNodeDescriptor(
    LayoutNodeDescriptor nodeDescriptor,
    Object modifier,
    List<Object> redactedTestTags,
    List<Object> unredactedTestTags
  ) throws IllegalAccessException, InvocationTargetException {
    HashMap<?, ?> semanticProps = getSemanticProperties(modifier);
    if (semanticProps != null) {
      updateNodeDescriptorSemantics(nodeDescriptor, semanticProps, redactedTestTags, unredactedTestTags);
    } else if (modifier.getClass().equals(layoutIdClass)) {
      updateNodeDescriptorLayoutId(nodeDescriptor, layoutIdField.get(modifier), redactedTestTags, unredactedTestTags);
    } else {
      Field textField = ReflectionUtils.maybeGetBlacklistedField(modifier.getClass(), "text");
      if (textField != null)
        updateNodeDescriptorText(nodeDescriptor, textField.get(modifier));
    }
  }

  protected static void updateNodeDescriptorLayoutId(
    LayoutNodeDescriptor nodeDescriptor,
    Object layoutId,
    List<Object> redactedTestTags,
    List<Object> unredactedTestTags
  ) {
    // A null id leaves the descriptor unchanged. Otherwise the id's string form is recorded before
    // any list is checked.
    if (layoutId == null)
      return;

    nodeDescriptor.setLayoutId(layoutId.toString());

    // redaction takes precedence over allowing
    for (Object redactedTestTag : redactedTestTags) {
      // Matching calls equals on the list entry with the id object itself, not its string form, so
      // an entry only matches an id of a type it considers equal. For example, a String entry
      // matches a String id "header".
      if (redactedTestTag.equals(layoutId)) {
        nodeDescriptor.redact();
        return;
      }
    }

    for (Object unredactedTestTag : unredactedTestTags) {
      if (unredactedTestTag.equals(layoutId)) {
        nodeDescriptor.allow();
        return;
      }
    }
  }

  protected static void updateNodeDescriptorSemantics(
    LayoutNodeDescriptor nodeDescriptor,
    HashMap<?, ?> semanticProps,
    List<Object> redactedTestTags,
    List<Object> unredactedTestTags
  ) {
    // Keys are matched by the suffix of their string form. A TestTag key sets the tag and runs the
    // same redact-then-allow check as layout ids, and a key ending in Text feeds
    // updateNodeDescriptorText.
    for (Map.Entry<?, ?> prop : semanticProps.entrySet()) {
      Object key = prop.getKey();
      if (key.toString().endsWith("TestTag")) {
        Object tag = prop.getValue();

        nodeDescriptor.setTestTag(tag.toString());

        for (Object redactedTestTag : redactedTestTags) {
          if (redactedTestTag.equals(tag)) {
            nodeDescriptor.redact();
            // A match returns at once, so later properties are skipped, including any text.
            // HashMap iteration order is unspecified, so whether text is seen before the tag
            // depends on that order.
            return;
          }
        }

        for (Object unredactedTestTag : unredactedTestTags) {
          if (unredactedTestTag.equals(tag)) {
            nodeDescriptor.allow();
            return;
          }
        }
      } else if (key.toString().endsWith("Text")) {
        updateNodeDescriptorText(nodeDescriptor, prop.getValue());
      }
    }
  }

  /**
   * A non-empty collection gives the string of the first element its iterator returns, a String is
   * used as is, and a class simply named AnnotatedString is used through toString. Any other type,
   * or an empty collection, leaves the text unchanged.
   */
  protected static void updateNodeDescriptorText(LayoutNodeDescriptor nodeDescriptor, Object text) {
    if (text == null)
      return;

    if (text instanceof Collection<?>) {
      Collection<?> texts = (Collection<?>) text;
      if (!texts.isEmpty())
        nodeDescriptor.setText(texts.iterator().next().toString());
    } else
      if (text instanceof String) {
      nodeDescriptor.setText((String) text);
    } else
      if (text.getClass().getSimpleName().equals("AnnotatedString")) {
      nodeDescriptor.setText(text.toString());
    }
  }
}
