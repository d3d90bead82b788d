/*
 * Creates and keeps the single plug-in instance in a static field, which the constructor sets, and
 * loads the editor's message bundle when it is built, logging a severe message if the bundle is
 * missing. getDefault builds an instance itself when called before the platform has done so.
 */
package com.talmetra.lang.cga.editor;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {
  
  /**
   * Plug-in ID
   */
  public static final String ID = IDUtilities.id(Activator.class);

  /**
   * The shared instance
   */
  private static Activator plugin;
  
  /**
   * Resource bundle.
   */
  private ResourceBundle resourceBundle;
  
  /**
   * Class logger
   */
  public Log log = Log.get(this);

  /**
   * Registers itself as the shared instance before loading the bundle, so any later construction
   * replaces the earlier instance; on a missing bundle resourceBundle stays null.
   */
  public Activator() {
    
    setPlugin(this);
    
    try {
      resourceBundle = ResourceBundle.getBundle("com.talmetra.lang.cga.editor.CGAEditorMessages");
    } catch (MissingResourceException x) {
      log.severe("Could not get editor messages.", x);
    }
  }

  private static void setPlugin(Activator plugin) {
    Activator.plugin = plugin;
  }

  /**
   * Returns the shared instance.
   */
  public static Activator getDefault() {
    // Prints a warning and constructs an instance here when called before the platform has created
    // one.
    if (plugin == null) {
      System.err.println(Activator.class.getName() + ".getDefault called before plugin initialization.");
      plugin = new Activator();
    }
    return plugin;
  }

  /**
   * Returns null if loading the message bundle failed in the constructor.
   */
  public ResourceBundle getResourceBundle() {
    return resourceBundle;
  }

}
