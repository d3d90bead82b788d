package com.talmetra.lang.cga.ast;

import com.esri.lang.cga.ast.ITypedNode;
import com.esri.lang.cga.ast.Signature;
import com.talmetra.lang.cga.editor.Activator;

import java.util.function.IntFunction;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Source texts of a signature (declaration and invocation) and the plug-in's icons.
 */
public class SignatureEx {

	/** Symbolic name of the bundle that holds /icons. */
	static final String PLUGIN_ID = "com.talmetra.lang.cga.editor";

	private final Signature signature;

	private SignatureEx(Signature signature) {
		this.signature = signature;
	}

	public static SignatureEx get(Signature signature) {
		return new SignatureEx(signature);
	}

	/** "Name" or "Name(p1, p2)": the head of a declaration. */
	public String toDeclarationString() {
		return withParams(i -> "p" + (i + 1));
	}

	/** "Name" or "Name(0, false)": an invocation with the default value of each parameter type. */
	public String toInvoactionString() {
		return withParams(i -> defaultValue(signature.getParamType(i)));
	}

	/** The name, followed by the text of each parameter in parentheses if there are any. */
	private String withParams(IntFunction<String> param) {
		StringBuilder result = new StringBuilder(signature.getName());
		if (signature.getParamCount() > 0) {
			result.append('(');
			for (int i = 0; i < signature.getParamCount(); i++) {
				if (i > 0)
					result.append(", ");
				result.append(param.apply(i));
			}
			result.append(')');
		}
		return result.toString();
	}

	static String defaultValue(ITypedNode.CGAType type) {
		String value = type == null ? null : type.getDefaultValueString();
		return value == null || value.isEmpty() ? "0" : value;
	}

	/**
	 * The descriptor of an icon of the plug-in, cached in its image registry. The key is an icon name ("currentRule"
	 * for /icons/currentRule.png) or a path in the plug-in ("/icons/builtins.png").
	 */
	public static ImageDescriptor getImageDescriptor(String key) {
		String path = toPath(key);
		ImageRegistry registry = Activator.getDefault().getImageRegistry();
		ImageDescriptor result = registry.getDescriptor(path);
		if (result == null) {
			result = AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, path);
			if (result == null)
				result = ImageDescriptor.getMissingImageDescriptor();
			registry.put(path, result);
		}
		return result;
	}

	/** The image of an icon of the plug-in (see getImageDescriptor); owned by the registry, not to be disposed. */
	public static Image getImage(String key) {
		getImageDescriptor(key);
		return Activator.getDefault().getImageRegistry().get(toPath(key));
	}

	private static String toPath(String key) {
		return key.startsWith("/") ? key : "/icons/" + key + ".png";
	}
}
