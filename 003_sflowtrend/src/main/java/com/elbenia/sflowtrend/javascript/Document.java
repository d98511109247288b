package com.elbenia.sflowtrend.javascript;

import com.elbenia.sflowtrend.http.MimeType;

import org.mozilla.javascript.ScriptableObject;

/**
 * Provides access to a html or xml document for the scripting language.
 */
public class Document extends ScriptableObject {

  private static final long serialVersionUID = 1L;
  private static final String CLASS_NAME = "Document";
  
  private StringBuilder buffer = new StringBuilder();
  private MimeType mimeType = MimeType.textHtml;
  
  
  /** Creates a Document scriptable. */
  public Document(){
    super();
  }


  /** Script constructor. */
  public void jsConstructor(){
    // A (valid) Document has an empty buffer. There is no separate open needed, as is the
    // case in a full web browser environment.
  }


  /* (non-Javadoc)
   * @see org.mozilla.javascript.ScriptableObject#getClassName()
   */
  @Override public String getClassName(){
    return CLASS_NAME;
  }


  /**
   * Writes the given string to the buffer.
   * @param text the formatted text to write.
   */
  public void write(String text){
    buffer.append(text);
  }
  
  /**
   * Writes the given string to the buffer. Just appends to the buffer.
   * @param text the formatted text to write.
   */
  public void jsFunction_write(String text){
    write(text);
  }

  /**
   * Writes the given string to the buffer, and adds a newline. Just appends to the buffer.
   * @param text the formatted text to write.
   */
  public void jsFunction_writeln(String text){
    write(text);
    // Each writeln adds a single newline character after the text.
    write("\n");
  }

  /**
   * Opens the document for a new output string. Resets the buffer to empty.
   */
  public void open(){
    // Replaces the buffer instead of clearing it; earlier getText results stay as they were.
    buffer = new StringBuilder();
  }

  /**
   * Opens the document for a new output string. Resets the buffer to empty.
   */
  public void jsFunction_open(){
    open();
  }

  
  /**
   * Returns the current mime encoding.
   * @return the current mime encoding.
   */
  public MimeType getMimeType() {
    return mimeType;
  }

  /**
   * Returns the current mime encoding.
   * @return the current mime encoding.
   */
  public String jsGet_mimeType() {
    return getMimeType().getMimeType();
  }

  /**
   * Sets the current mime encoding, if a valid mime type string is passed. If the string
   * is not recognized, the mime type is set to {@link MimeType#contentUnknown}.
   * @param mimeType the string representation of the mime type to set.
   */
  public void jsSet_mimeType(String mimeType) {
    // Unknown strings produce null from the lookup and are mapped to contentUnknown, so mimeType
    // is never left null here.
    this.mimeType = MimeType.fromMimeType(mimeType);
    if(this.mimeType == null)
      this.mimeType = MimeType.contentUnknown;
  }


  /**
   * Returns the buffer content as a String.
   * @return the text written so far.
   */
  public String getText(){
    return buffer.toString();
  }
}
