package com.talmetra.lang.cga;

import com.esri.lang.cga.CGACompiler;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.FunctionInstance;
import com.esri.lang.cga.ast.ITypedNode.CGAType;
import com.esri.lang.cga.ast.Style;
import com.talmetra.cityengine.version.CGAVersion;

import java.util.LinkedHashSet;
import java.util.Set;

import org.corebounce.io.XFile;
import org.eclipse.jface.text.templates.Template;

/**
 * The editor's environment of one compiled rule file: the compiled file with its imports, and the
 * selector names of the operations.
 */
public class CGAEnvironment extends com.esri.lang.cga.CGAEnvironment
{
	private final XFile file;

	protected CGAEnvironment(XFile file)
	{
		this.file = file;
	}

	/** Compiles the text as the content of this environment's file. */
	protected void compile(String text, CGACompiler.ImportResolver resolver)
	{
		setCompilationUnit(CGACompiler.compile(this, file, text, resolver));
	}

	/** The "version" statement of the current CGA version. */
	public static Template getVersionTemplate()
	{
		return new Template("version", "CGA version", CGAFunctionEnvironment.TemplateSet.DEFINITIONS.getContextId(),
			"version \"" + CGAVersion.CGA_VERSIONS[0][1] + "\"", true);
	}

	/**
	 * The selector names valid in the braces of the operation; for set, the names of the attributes of
	 * the value type.
	 */
	public Iterable<String> getSelectors(com.esri.lang.cga.CGAEnvironment.Selector op)
	{
		if(!op.name().startsWith("SET_"))
		{
			return op.getNames();
		}
		CGAType type = op.getSignature(this).getParamType(0);
		Set<String> result = new LinkedHashSet<>();
		for(Style s : getStyles())
		{
			for(Definition d : s.getDeclaredDefinitions(Style.ATTRIBUTES, 0))
			{
				FunctionInstance f = (FunctionInstance) d.getAnyInstance();
				if(f.getSignature() != null && f.getSignature().getReturnType() == type)
				{
					result.add(d.getName());
				}
			}
		}
		return result;
	}
}
