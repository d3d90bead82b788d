/*
 * Supplies the editor's user-visible strings. Each constant names a key, and value() reads the
 * matching text from one resource bundle that is loaded when the enum is initialized. If the
 * bundle failed to load or lacks the key, the text comes from I18Ncaf.flagText applied to the
 * constant's name instead.
 */
package com.talmetra.lang.cga.editor;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.corebounce.caf.I18Ncaf;

public enum I18N {
	
	/**
	 * Each constant's name is also its bundle key, because toString is not overridden. Renaming a
	 * constant therefore requires renaming its bundle entry too.
	 */
	FILE_sourceNode_getReferringFile_getName_CONTAINS_ERRORS,
	FILE_context_getCGAEnvironment_getCompilationUnit_getName_CONTAINS_ERRORS,
	CREATING_CHANGE,
	ADDING_IMPORT_FOR_imports_i_getName,
	CONTAINER,
	FILE_NAME,
	SHOW_DEFINITION,
	FIND_THE_DEFINITION_OF_THIS_CGA_ELEMENT_AND_SELECT_IT,
	FIND_REFERENCES,
	FIND_UNUSED_DECLARATIONS,
	FIND_REFERENCES_OF_THIS_CGA_DEFINITION,
	RENAME_,
	RENAME_SHAPE,
	RENAME_ELEMENT,
	ALL_SELECTED_derivables_length,
	NO_RULE_FILE,
	EMPTY_SELECTION,
	ASSIGN_TO,
	ASSIGN_ruleFile_getName_TO,
	INSERT_RULE,
	RULE_NAME,
	RENAME_RULE,
	NEW_NAME,
	REPLACE_,
	INSERT_,
	INSERT_SHAPE,
	REPALCE_proposal_getDisplayString,
	CHOOSE_RULE_FILE,
	ADD_IMPORT,
	ADD_RULE_TO_STYLE_style_getName,
	ADD_RULE,
	ADD_type_TO_STYLE_style_getName,
	type_NAME,
	REPLACE,
	NEW_RULE_,
	ADD_RULE_,
	ADD_SHAPE,
	ADD_ATTRIBUTE_,
	ADD_CONSTANT_,
	ADD_FUNCTION_,
	IMPORT_RULES_,
	SELECT_SHAPES,
	ADD_OPERATION,
	INSERT,
	SNIPPETS,
	SAVE_CGA_FILE_,
	CGA_RULE_FILE,
	THIS_WIZARD_CREATES_A_NEW_CGA_RULE_FILE_WITH_CGA_EXTENSION_THAT_CAN_BE_OPENED_BY_A_CGA_RULE_EDITOR,
	SELECT_RULES_FOLDER,
	CREATE_A_PROJECT_BEFORE_CREATING_A_RULE_FILE,
	PROJECT_FOLDER_MUST_BE_SPECIFIED,
	PROJECT_FOLDER_MUST_EXIST,
	PROJECT_FOLDER_MUST_BE_WRITABLE,
	FILE_NAME_MUST_BE_SPECIFIED,
	FILE_NAME_MUST_BE_VALID,
	FILE_EXTENSION_MUST_BE_RuleFile_CGA_EXT,
	CHARACTER_NOT_ALLOWED_IN_RULE,
	RULES_SHOULD_BE_PLACED_IN_THE_PROJECT_RULES_FOLDER,
	FILE_ALREADY_EXISTS,
	DO_YOU_REALLY_WANT_TO_OVERWRITE_THE_FILE,
	ERROR,
	CREATING_fileName,
	PROJECT_FOLDER_containerName_DOES_NOT_EXIST,
	OPENING_FILE_FOR_EDITING_,
	NAME,
	UPDATE_REFERENCES, 
	RENAMING_TextUtilities_toString_element,
	CREATING_CHANGE_,
	MOVING_TextUtilities_toString_element,
	FILE_cgaNode_getReferringFile_getName_CONTAINS_ERRORS,
	RENAMING_cgaNode,
	RENAMING_cgaNode_TO_getNewName,
	RULE_FILE_MUST_NOT_COEXIST
	;
	    
	/**
	 * Loaded once during class initialization. It is null when loading failed, and both value
	 * methods check for that before each lookup.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = getBundle();
	
	static ResourceBundle getBundle() {
		try {
			// The custom Control only changes where bundles are looked for. For base name I18N and
			// locale de_CH, super gives I18N_de_CH, which becomes /OSGI-INF/l10n/I18N_de_CH.
			return ResourceBundle.getBundle("I18N", Locale.getDefault(), new ResourceBundle.Control() {
				@Override  
				public String toBundleName(String baseName, Locale locale) {
					// bundles are looked up under /OSGI-INF/l10n/
					String bundleName = super.toBundleName(baseName, locale);  
					return new StringBuilder("/OSGI-INF/l10n/").append(bundleName).toString();
				}				
			});	
		} catch (Throwable e) {
			// Any failure is printed and turned into null, so the enum still initializes without a
			// bundle.
			e.printStackTrace();
			return null;
		}
	}      
	    
	public String value() { 
		if (RESOURCE_BUNDLE != null && RESOURCE_BUNDLE.containsKey(this.toString())) { 
			return RESOURCE_BUNDLE.getString(this.toString());
		} else {
			return I18Ncaf.flagText(this.toString());
		}
	}
	
	public String value(Object ... args) {
		if (RESOURCE_BUNDLE != null && RESOURCE_BUNDLE.containsKey(this.toString())) {
			// The arguments fill the pattern's {0}, {1}, … placeholders in order. When the key is
			// absent, the fallback text ignores the arguments.
			return MessageFormat.format(RESOURCE_BUNDLE.getString(this.toString()), args);
		} else {
			return I18Ncaf.flagText(this.toString());
		}
	}
	
}
