package com.bravemex.core.compose;

/**
 * What ComposeUtils reads off one layout node. Redaction takes precedence: once redact() is called
 * the node stays redacted whatever allow() says.
 */
public class LayoutNodeDescriptor {
  private final String name;
  private String testTag;
  private String layoutId;
  private String text;
  /**
   * Nothing resets this flag, so a descriptor stays redacted once redact() has been called.
   */
  private boolean redacted;
  private boolean allowed;

  public LayoutNodeDescriptor(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getTestTag() {
    return testTag;
  }

  public void setTestTag(String testTag) {
    this.testTag = testTag;
  }

  public String getLayoutId() {
    return layoutId;
  }

  public void setLayoutId(String layoutId) {
    this.layoutId = layoutId;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void redact() {
    redacted = true;
  }

  public void allow() {
    allowed = true;
  }

  public boolean isRedacted() {
    return redacted;
  }

  public boolean isAllowed() {
    // This is checked on each read, so calling allow() before or after redact() gives the same
    // result. A node on both lists is not allowed.
    return allowed && !redacted;
  }
}
