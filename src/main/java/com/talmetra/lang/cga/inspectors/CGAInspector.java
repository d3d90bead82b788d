/*
 * Builds the outline tree of a CGA file for a JFace TreeViewer and wires up its drag and open
 * actions. prepareViewer installs the Outline and Labels providers and sets the environment as
 * input. The viewer then calls getElements first, which rebuilds the children map that
 * getChildren, getParent and hasChildren read afterwards. A drag runs dragStart, dragSetData and
 * dragFinished in that order, and the three share the static dragText. open selects a node's
 * region in the editor, and Labels take their icons from SignatureEx's image registry.
 */
package com.talmetra.lang.cga.inspectors;

import com.esri.lang.cga.ICGABuildState;
import com.esri.lang.cga.ICGAEnvironment;
import com.esri.lang.cga.ast.CGACompilationUnit;
import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.FormalParameter;
import com.esri.lang.cga.ast.FunctionInstance;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.Style;
import com.esri.lang.cga.ast.StyleDecl;
import com.talmetra.lang.cga.ast.SignatureEx;
import com.talmetra.lang.cga.editor.CGAContentOutlinePage;
import com.talmetra.lang.cga.parser.TreeUtilities;
import com.talmetra.text.cga.ICGAEditor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.io.XFile;
import org.corebounce.util.IRegionXFile;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;

/**
 * The outline of a CGA file: its imports, then its attributes, constants, functions and rules in source order,
 * those of a declared style below the style. Outline elements can be dragged as text and opened in the editor.
 */
public class CGAInspector {

	/** The text of the elements being dragged, null while nothing is dragged. */
	private static String dragText;

	private CGAInspector() {
	}

	/** Shows the outline of input in the viewer; the page gets the viewer's drags. */
	public static void prepareViewer(TreeViewer viewer, CGAContentOutlinePage page, ICGAEnvironment input) {
		// Providers are replaced only when others are installed, so repeated calls keep the
		// current Outline and its map.
		if (!(viewer.getContentProvider() instanceof Outline)) {
			viewer.setContentProvider(new Outline());
			viewer.setLabelProvider(new Labels());
		}
		// The drag source is registered only once per control, so preparing the same viewer again
		// adds no second one.
		if (viewer.getControl().getData(DND.DRAG_SOURCE_KEY) == null)
			viewer.addDragSupport(DND.DROP_COPY, new Transfer[] { TextTransfer.getInstance() }, page);
		// Setting the input makes the viewer call getElements, which rebuilds the outline for this
		// environment.
		viewer.setInput(input);
	}

	/** Starts a drag of the selected elements that have source text. */
	public static void dragStart(TreeViewer viewer, DragSourceEvent event) {
		StringBuilder text = new StringBuilder();
		// Source texts of the selected nodes are joined with newlines, and elements without text
		// are skipped; selecting rules A and B gives "A text\nB text".
		for (Object o : ((IStructuredSelection) viewer.getSelection()).toList()) {
			String t = o instanceof CGANode ? fullText((CGANode) o) : null;
			if (t != null)
				text.append(text.length() > 0 ? "\n" : "").append(t);
		}
		// If nothing has text, dragText is null and doit is false, which cancels the drag.
		dragText = text.length() > 0 ? text.toString() : null;
		event.doit = dragText != null;
	}

	/** Hands the dragged elements' source text to the drop target. */
	public static void dragSetData(TreeViewer viewer, DragSourceEvent event) {
		// Data is supplied only for the text transfer type and only while dragStart has left text.
		if (dragText != null && TextTransfer.getInstance().isSupportedType(event.dataType))
			event.data = dragText;
	}

	/** Ends the drag. */
	public static void dragFinished(TreeViewer viewer, DragSourceEvent event) {
		// Cleared so the next drag cannot reuse this text.
		dragText = null;
	}

	/** Selects the opened element's text in the editor. */
	public static void open(ICGAEditor editor, OpenEvent event) {
		Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
		IRegionXFile region = element instanceof CGANode ? ((CGANode) element).getRegion() : null;
		if (region != null)
			editor.selectAndReveal(region.getStart(), region.getLength());
	}

	/** Children of the outline: the style declarations hold the definitions of their style. */
	private static class Outline implements ITreeContentProvider {
		/**
		 * Maps each parent (the viewer input or a StyleDecl) to its children in insertion order.
		 * Only getElements fills it, so the other methods see the tree from the last getElements
		 * call.
		 */
		private final Map<Object, List<CGANode>> children = new LinkedHashMap<Object, List<CGANode>>();

		@Override
		public Object[] getElements(Object input) {
			// The input is mapped to an empty roots list even when it cannot be used, so
			// getChildren(input) still returns an empty array.
			children.clear();
			List<CGANode> roots = new ArrayList<CGANode>();
			children.put(input, roots);
			if (!(input instanceof ICGAEnvironment))
				return new Object[0];
			ICGABuildState unit = ((ICGAEnvironment) input).getCompilationUnit();
			if (!(unit instanceof CGACompilationUnit))
				return new Object[0];
			XFile file = unit.getFile();
			Map<Style, StyleDecl> styles = new LinkedHashMap<Style, StyleDecl>();
			List<CGANode> definitions = new ArrayList<CGANode>();
			for (CGANode n : ((CGACompilationUnit) unit).getRootNodes()) {
				// Skips null nodes, nodes from other (imported) files, and synthetic nodes that
				// have no source text.
				if (n == null || !file.equals(n.getReferringFile()) || n.getTreeNode() instanceof TreeUtilities.Synthetic)
					continue;
				if (n instanceof Import) {
					roots.add(n);
				} else if (n instanceof StyleDecl) {
					// Only the first declaration of each style is kept. Definitions of that style
					// all go under it, and later declarations are left out.
					if (!styles.containsKey(((StyleDecl) n).getStyle()))
						styles.put(((StyleDecl) n).getStyle(), (StyleDecl) n);
				} else if (n instanceof DefinitionInstance || n instanceof Definition) {
					definitions.add(n);
				}
			}
			// A second pass, run once all styles are known, so a definition written before its
			// style declaration still lands under it. A null style or an undeclared style sends
			// the definition to the root.
			for (CGANode n : definitions) {
				StyleDecl decl = styles.get(styleOf(n));
				if (decl == null)
					roots.add(n);
				else
					children.computeIfAbsent(decl, k -> new ArrayList<CGANode>()).add(n);
			}
			// Root order is imports, then unstyled definitions in source order, then style
			// declarations.
			roots.addAll(styles.values());
			return roots.toArray();
		}

		@Override
		public Object[] getChildren(Object parent) {
			List<CGANode> result = children.get(parent);
			return result == null ? new Object[0] : result.toArray();
		}

		@Override
		public Object getParent(Object element) {
			// A linear search that returns the first parent whose list holds the element, or null
			// for the input and for unknown elements.
			for (Map.Entry<Object, List<CGANode>> e : children.entrySet()) {
				if (e.getValue().contains(element))
					return e.getKey();
			}
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			return getChildren(element).length > 0;
		}

		private static Style styleOf(CGANode n) {
			// A Definition is placed by the style of any of its instances; with no instance it
			// gets null and goes to the root.
			DefinitionInstance instance = n instanceof Definition ? ((Definition) n).getAnyInstance() : (DefinitionInstance) n;
			return instance == null ? null : instance.getStyle();
		}
	}

	/** Names with parameters and the icons of their kind. */
	private static class Labels extends LabelProvider {

		@Override
		public String getText(Object element) {
			if (element instanceof Import)
				return ((Import) element).getPrefix() + " : " + ((Import) element).getPath();
			if (element instanceof StyleDecl)
				return "style " + ((StyleDecl) element).getName();
			DefinitionInstance instance = instanceOf(element);
			if (instance == null)
				return super.getText(element);
			StringBuilder params = new StringBuilder();
			// Only FormalParameters without child nodes are named: parameters a and b give "Lot(a,
			// b)", and none gives "Lot".
			for (CGANode c : instance.getChildNodes()) {
				if (c instanceof FormalParameter && c.getChildNodes().length == 0)
					params.append(params.length() > 0 ? ", " : "").append(((FormalParameter) c).getName());
			}
			return params.length() > 0 ? instance.getName() + "(" + params + ")" : instance.getName();
		}

		@Override
		public Image getImage(Object element) {
			if (element instanceof Import)
				return SignatureEx.getImage("import");
			if (element instanceof StyleDecl)
				return SignatureEx.getImage("style");
			DefinitionInstance instance = instanceOf(element);
			if (instance instanceof FunctionInstance) {
				FunctionInstance f = (FunctionInstance) instance;
				// isAttribute is tested before isConst, so an instance reporting both gets the
				// "attr" icon.
				return SignatureEx.getImage(f.isAttribute() ? "attr" : f.isConst() ? "const" : "function");
			}
			// An element that is neither an import, a style nor a definition gets no icon.
			return instance == null ? null : SignatureEx.getImage("rule");
		}

		private static DefinitionInstance instanceOf(Object element) {
			if (element instanceof Definition)
				return ((Definition) element).getAnyInstance();
			return element instanceof DefinitionInstance ? (DefinitionInstance) element : null;
		}
	}

	/** The node's text with its comments, from its compiled file. */
	private static String fullText(CGANode node) {
		// The build state of the node's own file comes first, then the environment's compilation
		// unit as a fallback.
		IRegionXFile region = node.getFullRegion();
		ICGAEnvironment env = node.getCGAEnvironment();
		ICGABuildState unit = env == null ? null : env.getBuildState(node.getReferringFile());
		if (unit == null && env != null)
			unit = env.getCompilationUnit();
		if (region == null || !(unit instanceof CGACompilationUnit))
			return null;
		String text = ((CGACompilationUnit) unit).getText();
		// Start and end are clamped to the text length. With 10 characters, start 8 and length 5
		// give substring(8, 10) and not an exception.
		int start = Math.min(region.getStart(), text.length());
		return text.substring(start, Math.min(text.length(), start + region.getLength()));
	}
}
