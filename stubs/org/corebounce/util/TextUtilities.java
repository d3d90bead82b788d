/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.util;

import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * String helpers: file names and extensions, counting, escaping, unique names.
 */
public final class TextUtilities {

	private TextUtilities() {
	}

	/**
	 * @return a text for messages: a resource's workspace path, "null" for null, else {@code String.valueOf}
	 */
	public static String toString(Object o) {
		return o instanceof IResource ? ((IResource) o).getFullPath().toString() : String.valueOf(o);
	}

	/**
	 * @return whether the file name (or path) ends in '.' and one of the extensions (case ignored)
	 */
	public static boolean hasFileExtension(String fileName, String... extensions) {
		String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		return dot >= 0 && isOneOf(name.substring(dot + 1), extensions);
	}

	/**
	 * @return whether the resource's extension is one of the extensions (case ignored)
	 */
	public static boolean hasFileExtension(IResource resource, String... extensions) {
		return resource.getFileExtension() != null && isOneOf(resource.getFileExtension(), extensions);
	}

	private static boolean isOneOf(String extension, String... extensions) {
		for (String e : extensions)
			if (extension.equalsIgnoreCase(e))
				return true;
		return false;
	}

	/**
	 * @return the last segment of a path without its extension ("a/b.cga" gives "b")
	 */
	public static String getFileNameWithoutExtension(String path) {
		return stripFileExtension(path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1));
	}

	/**
	 * @return the path without the extension of its last segment ("a/b.cga" gives "a/b")
	 */
	public static String stripFileExtension(String path) {
		int dot = path.lastIndexOf('.');
		return dot > Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) ? path.substring(0, dot) : path;
	}

	/**
	 * @return whether the name is allowed as name of a workspace file
	 */
	public static boolean isValidWorkspaceFilename(String name) {
		return ResourcesPlugin.getWorkspace().validateName(name, IResource.FILE).isOK();
	}

	/**
	 * @return how often the character occurs in the text
	 */
	public static int count(String text, char c) {
		int result = 0;
		for (int i = text.indexOf(c); i >= 0; i = text.indexOf(c, i + 1))
			result++;
		return result;
	}

	/**
	 * @return the text escaped for a double-quoted source string literal (backslash, quotes, control characters)
	 */
	public static String escapeAsSourceString(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '\\': result.append("\\\\"); break;
				case '"': result.append("\\\""); break;
				case '\n': result.append("\\n"); break;
				case '\r': result.append("\\r"); break;
				case '\t': result.append("\\t"); break;
				default: result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * @return {@code name} if it is not used yet, else {@code name} followed by the smallest number from 1 on
	 *         that makes it unused
	 * @param add whether to add the result to {@code used}
	 */
	public static String makeUniqueByNumber(String name, Set<String> used, boolean add) {
		String result = name;
		for (int i = 1; used.contains(result); i++)
			result = name + i;
		if (add)
			used.add(result);
		return result;
	}
}
