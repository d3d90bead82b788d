/*
 * Supplies the CGA editor's syntax colours: it writes default values for twelve colour preference
 * keys and pushes the colours onto the static CGAScanner tokens as text attributes. Each public
 * getter reads an RGB string from the plug-in's preference store, parses it with StringConverter
 * and resolves it to an SWT Color through ColorRegistry. initializeDefaultPreferences writes the
 * defaults first and only then calls setScannerColorTokens, so the scanner reads colours after
 * they have values. The preference store is fetched lazily from the Activator and cached in a
 * static field shared by all getters.
 */
package com.talmetra.lang.cga.editor;

import com.esri.cgapp.CGAScanner;

import org.corebounce.rcp.ColorRegistry;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.osgi.service.prefs.Preferences;

public class CGAColorRegistry extends AbstractPreferenceInitializer
{
  /**
   * Preference keys; each value is an RGB in StringConverter's text form, such as "127,127,127"
   * for INIT_COLOR.
   */
  private static final String CGA_DEFAULT_COLOR = "CGA_DEFAULT_COLOR";
  private static final String CGA_STRING_COLOR = "CGA_STRING_COLOR";
  private static final String CGA_COMMENT_COLOR = "CGA_COMMENT_COLOR";
  private static final String CGA_SL_COMMENT_COLOR = "CGA_SL_COMMENT_COLOR";
  private static final String CGA_CONSTANT_COLOR = "CGA_CONSTANT_COLOR";
  private static final String CGA_ANNOTATION_COLOR = "CGA_ANNOTATION_COLOR";
  private static final String CGA_ATTR_COLOR = "CGA_ATTR_COLOR";
  private static final String CGA_FUNCTION_COLOR = "CGA_FUNCTION_COLOR";
  private static final String CGA_BULTIN_FUNCTION_COLOR = "CGA_BULTIN_FUNCTION_COLOR";
  private static final String CGA_KEYWORD_COLOR = "CGA_KEYWORD_COLOR";
  private static final String CGA_OPERATION_COLOR = "CGA_OPERATION_COLOR";
  private static final String CGA_BULTIN_OPERATION_COLOR = "CGA_BULTIN_OPERATION_COLOR";
  /**
   * Mid grey used as the default for every key, so all tokens share one colour until a user sets
   * another.
   */
  private static final RGB INIT_COLOR = new RGB(127, 127, 127);
  /**
   * Cached store; the first getPrefs call fills it and may trigger Activator.getDefault's fallback
   * construction.
   */
  private static IPreferenceStore prefs = null;


  private static IPreferenceStore getPrefs() {
    if (prefs == null) {
      prefs = Activator.getDefault().getPreferenceStore();
    }
    return prefs;
  }

  /**
   * Parses the stored string back to an RGB; the other getters repeat this pattern with their own
   * key.
   */
  public static Color getDefaultColor() {
    return ColorRegistry.getSWTColor(StringConverter.asRGB(getPrefs().getString(CGA_DEFAULT_COLOR)));
  }

  public static Color getStringColor() {
    return ColorRegistry.getSWTColor(StringConverter.asRGB(getPrefs().getString(CGA_STRING_COLOR)));
  }

  public static Color getCommentColor() {
    return ColorRegistry.getSWTColor(StringConverter.asRGB(getPrefs().getString(CGA_COMMENT_COLOR)));
  }

  public static Color getSingleLineCommentColor() {
    return ColorRegistry.getSWTColor(StringConverter.asRGB(getPrefs().getString(CGA_SL_COMMENT_COLOR)));
  }

  public static Color getConstantColor() {
    return ColorRegistry.getSWTColor(StringConverter.asRGB(getPrefs().getString(CGA_CONSTANT_COLOR)));
  }

  public static Color getAnnotationColor() {
    return ColorRegistry.getSWTColor(StringConverter.asRGB(getPrefs().getString(CGA_ANNOTATION_COLOR)));
  }

  public static Color getAttributeColor() {
    return ColorRegistry.getSWTColor(StringConverter.asRGB(getPrefs().getString(CGA_ATTR_COLOR)));
  }

  public static Color getFunctionColor() {
    return ColorRegistry.getSWTColor(StringConverter.asRGB(getPrefs().getString(CGA_FUNCTION_COLOR)));
  }

  public static Color getBuiltinFunctionColor() {
    return ColorRegistry.getSWTColor(StringConverter.asRGB(getPrefs().getString(CGA_BULTIN_FUNCTION_COLOR)));
  }

  public static Color getKeywordColor() {
    return ColorRegistry.getSWTColor(StringConverter.asRGB(getPrefs().getString(CGA_KEYWORD_COLOR)));
  }

  public static Color getOperationColor() {
    return ColorRegistry.getSWTColor(StringConverter.asRGB(getPrefs().getString(CGA_OPERATION_COLOR)));
  }

  public static Color getBuiltinOperationColor() {
    return ColorRegistry.getSWTColor(StringConverter.asRGB(getPrefs().getString(CGA_BULTIN_OPERATION_COLOR)));
  }

  /**
   * Initialize default properties.
   */
  public void initializeDefaultPreferences() {

    // Writes into the default-scope node named by Activator.ID, so these values act only as
    // defaults beneath values the user sets.
    Preferences node = DefaultScope.INSTANCE.getNode(Activator.ID);

    // Every key gets the same INIT_COLOR string.
    node.put(CGA_DEFAULT_COLOR, StringConverter.asString(INIT_COLOR));
    node.put(CGA_STRING_COLOR, StringConverter.asString(INIT_COLOR));
    node.put(CGA_COMMENT_COLOR, StringConverter.asString(INIT_COLOR));
    node.put(CGA_SL_COMMENT_COLOR, StringConverter.asString(INIT_COLOR));
    node.put(CGA_CONSTANT_COLOR, StringConverter.asString(INIT_COLOR));
    node.put(CGA_ANNOTATION_COLOR, StringConverter.asString(INIT_COLOR));
    node.put(CGA_ATTR_COLOR, StringConverter.asString(INIT_COLOR));
    node.put(CGA_FUNCTION_COLOR, StringConverter.asString(INIT_COLOR));
    node.put(CGA_BULTIN_FUNCTION_COLOR, StringConverter.asString(INIT_COLOR));
    node.put(CGA_KEYWORD_COLOR, StringConverter.asString(INIT_COLOR));
    node.put(CGA_OPERATION_COLOR, StringConverter.asString(INIT_COLOR));
    node.put(CGA_BULTIN_OPERATION_COLOR, StringConverter.asString(INIT_COLOR));
    // the scanner's colours can be read once the defaults are in place
    setScannerColorTokens();

  }

  /**
   * Sets each token's data to a TextAttribute with no background colour: keyword and built-in
   * function bold, attribute and constant italic, the rest plain; string and both comment colours
   * are not applied here.
   */
  private static void setScannerColorTokens() {
    // The tokens are static fields of CGAScanner, so these attributes are shared by every user of
    // those tokens.
    CGAScanner.DEFAULT.setData(new TextAttribute(getDefaultColor()));
    CGAScanner.KEYWORD.setData(new TextAttribute(getKeywordColor(), null, SWT.BOLD));
    CGAScanner.ATTR.setData(new TextAttribute(getAttributeColor(), null, SWT.ITALIC));
    CGAScanner.CONSTANT.setData(new TextAttribute(getConstantColor(), null, SWT.ITALIC));
    CGAScanner.FUNCTION.setData(new TextAttribute(getFunctionColor()));
    CGAScanner.ANNOTATION.setData(new TextAttribute(getAnnotationColor()));
    CGAScanner.BULTIN_FUNCTION.setData(new TextAttribute(getBuiltinFunctionColor(), null, SWT.BOLD));
    CGAScanner.OPERATION.setData(new TextAttribute(getOperationColor()));
    CGAScanner.BULTIN_OPERATION.setData(new TextAttribute(getBuiltinOperationColor()));
  }

}
