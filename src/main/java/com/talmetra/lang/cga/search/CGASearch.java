package com.talmetra.lang.cga.search;

import com.esri.lang.cga.ICGABuildState;
import com.esri.lang.cga.ICGAEnvironment;
import com.esri.lang.cga.ast.CGACommon;
import com.esri.lang.cga.ast.CGACompilationUnit;
import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.ICGANode;
import com.esri.lang.cga.ast.IReferent;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.Reference;
import com.esri.lang.cga.ast.Style;
import com.esri.lang.cga.ast.StyleDecl;
import com.talmetra.lang.cga.CGAEnvironment;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.lang.cga.NodeUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.corebounce.io.XFile;
import org.corebounce.util.IRegionXFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Finds the references to CGA declarations in their file and in the files that import it.
 */
public class CGASearch {

	/**
	 * One shared instance; it holds no state between searches.
	 */
	private static final CGASearch DEFAULT = new CGASearch();

	/** "[attr|const] Style$" at the start of a node's text: the explicit style of a definition or reference. */
	private static final Pattern EXPLICIT_STYLE = Pattern.compile(
			"^\\s*(?:(?:attr|const)\\s+)?([A-Za-z_][A-Za-z0-9_]*)" + Pattern.quote(CGACommon.STYLE_SEP));

	private static final Pattern EXTENDS = Pattern.compile("\\bextends\\s+([A-Za-z_][A-Za-z0-9_]*)");

	public static CGASearch getDefault() {
		return DEFAULT;
	}

	/**
	 * The references to referent in its file and in the files that import it (directly or through other files):
	 * every Reference whose first referent is the referent; for an Import, the references through its prefix.
	 * For a StyleDecl: the references with that explicit style and, as raw elements, the Styles that extend it.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Collection<Reference> findAllReferences(IReferent referent, IProgressMonitor pm) {
		List<Reference> result = new ArrayList<Reference>();
		// A StyleDecl is searched by the explicit style written in front of references, not by
		// referent identity.
		String styleName = referent instanceof StyleDecl ? ((StyleDecl) referent).getName() : null;
		// A style that extends the searched one can be met in several environments; the set keeps
		// it once, in the order it was found.
		Set<Style> extending = new LinkedHashSet<Style>();
		for (ICGAEnvironment env : getEnvironments(referent)) {
			if (pm != null && pm.isCanceled())
				throw new OperationCanceledException();
			XFile file = env.getCompilationUnit().getFile();
			for (CGANode root : rootNodes(env))
				collect(root, referent, styleName, file, result);
			if (styleName != null) {
				for (Style style : env.getStyles()) {
					for (StyleDecl decl : style.getDeclarations()) {
						Matcher m = EXTENDS.matcher(sourceText(decl));
						// Only declarations written in this environment's own file are matched
						// here, because sourceText reads the text through this environment.
						if (file.equals(decl.getReferringFile()) && m.find() && m.group(1).equals(styleName))
							extending.add(style);
					}
				}
			}
		}
		((Collection) result).addAll(extending);
		return result;
	}

	private static void collect(CGANode node, IReferent referent, String styleName, XFile file, List<Reference> result) {
		if (node == null)
			return;
		// Import is a Reference too, but it goes to the else branch. Only nodes written in this
		// environment's file count, so a node reached through several environments is collected
		// once.
		if (node instanceof Reference && !(node instanceof Import) && file.equals(node.getReferringFile())) {
			Reference reference = (Reference) node;
			boolean found;
			if (styleName != null)
				found = getExplictStyle(reference).equals(styleName + CGACommon.STYLE_SEP);
			else if (referent instanceof Import)
				found = file.equals(referent.getReferringFile())
						&& reference.getPrefix().equals(((Import) referent).getPrefix() + ".");
			else
				found = isSame(reference.getFirstReferent(), referent);
			if (found)
				result.add(reference);
		} else if (node instanceof Import && isSame(((Import) node).getFirstReferent(), referent)) {
			result.add((Reference) node);
		}
		for (CGANode child : node.getChildNodes())
			collect(child, referent, styleName, file, result);
	}

	/** The environments of the referent's file and of all files that import it. */
	private static List<ICGAEnvironment> getEnvironments(IReferent referent) {
		List<ICGAEnvironment> result = new ArrayList<ICGAEnvironment>();
		ICGAEnvironment own = referent.getCGAEnvironment();
		XFile ownFile = own == null ? null : own.getCompilationUnit().getFile();
		XFile definingFile = referent.getReferringFile();
		Set<XFile> files = new LinkedHashSet<XFile>();
		List<XFile> todo = new ArrayList<XFile>();
		// Both the file the referent is written in and the file of its environment seed the walk.
		if (definingFile != null)
			todo.add(definingFile);
		if (ownFile != null)
			todo.add(ownFile);
		// Depth-first walk over the files that depend on each file. The set ends cycles and skips
		// files reached twice.
		while (!todo.isEmpty()) {
			XFile file = todo.remove(todo.size() - 1);
			if (!files.add(file))
				continue;
			for (XFile dependent : CGAGlobalBuildState.getDefault().getDependentFiles(file))
				todo.add(dependent);
		}
		for (XFile file : files) {
			ICGAEnvironment env = CGAGlobalBuildState.getDefault().getCGAEnvironment(file);
			// When the global build state has no environment for the referent's own file, the
			// referent's environment is used.
			if (env == null && file.equals(ownFile))
				env = own;
			if (env != null)
				result.add(env);
		}
		return result;
	}

	private static Iterable<CGANode> rootNodes(ICGAEnvironment env) {
		// Editor environments give their local roots. Other environments give their compilation
		// unit's roots, or none if the unit is not a CGACompilationUnit.
		if (env instanceof CGAEnvironment)
			return NodeUtilities.getLocalRootNodes((CGAEnvironment) env);
		ICGABuildState unit = env.getCompilationUnit();
		return unit instanceof CGACompilationUnit ? ((CGACompilationUnit) unit).getRootNodes() : new ArrayList<CGANode>();
	}

	/** Whether two referents are the same declaration (possibly compiled twice, by two environments). */
	static boolean isSame(IReferent a, IReferent b) {
		if (a == b)
			return true;
		if (a == null || b == null || a.getClass() != b.getClass() || !Objects.equals(a.getReferringFile(), b.getReferringFile()))
			return false;
		IRegionXFile ra = a.getFullRegion(), rb = b.getFullRegion();
		return ra != null && rb != null && ra.getStart() == rb.getStart() && a.toString().equals(b.toString());
	}

	/**
	 * The explicit style prefix of a definition or reference as written ("Style$"), "" if it names no style.
	 */
	public static String getExplictStyle(ICGANode node) {
		if (!(node instanceof CGANode))
			return "";
		String text = sourceText((CGANode) node);
		Matcher m = EXPLICIT_STYLE.matcher(text);
		// A text starting "const Night" followed by STYLE_SEP gives "Night" plus STYLE_SEP. Text
		// with no explicit style gives "".
		return m.find() ? m.group(1) + CGACommon.STYLE_SEP : "";
	}

	/** The text of the node's region in its file. */
	private static String sourceText(CGANode node) {
		IRegionXFile region = node.getRegion();
		ICGAEnvironment env = node.getCGAEnvironment();
		if (region == null || env == null)
			return "";
		ICGABuildState unit = env.getCompilationUnit();
		// The region indexes the node's own file, so a node from another file is read through that
		// file's build state.
		if (!Objects.equals(unit.getFile(), node.getReferringFile()))
			unit = env.getBuildState(node.getReferringFile());
		if (!(unit instanceof CGACompilationUnit))
			return "";
		String text = ((CGACompilationUnit) unit).getText();
		// Both ends are clamped, so a region past the end of the text gives a shorter or empty
		// string instead of throwing.
		int start = Math.min(region.getStart(), text.length());
		return text.substring(start, Math.min(text.length(), start + region.getLength()));
	}
}
