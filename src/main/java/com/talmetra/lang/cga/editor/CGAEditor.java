/*
 * Editor of CGA rule files that keeps a compiled environment of its unsaved text together with the
 * document modification stamp it was compiled from. getCGAEnvironment compiles anew through
 * updateModel whenever that stamp no longer matches the document. updateModel hands the text to
 * the shared CGAGlobalBuildState, turns the problems in this file into error or warning
 * annotations, and refreshes the outline on the UI thread. The text hover widens the offset to the
 * identifier around it and shows the declaration's source text, taken from the environment of the
 * file that declares it.
 */
package com.talmetra.lang.cga.editor;

import com.esri.cgapp.CGAPartitionScanner;
import com.esri.cgapp.CGAScanner;
import com.esri.lang.cga.CGAProblem;
import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.IReferent;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.Reference;
import com.esri.lang.cga.ast.RuleInstance;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.lang.cga.CGAFunctionEnvironment;
import com.talmetra.lang.cga.actions.AssignRuleFileContributionItem;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.text.cga.ICGAEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.io.XFile;
import org.corebounce.util.IRegionXFile;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.DefaultAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.editors.text.ForwardingDocumentProvider;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.TextEditorAction;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Editor of CGA rule files.
 */
public class CGAEditor extends TextEditor implements ICGAEditor {

	/** Document partitioning of CGA documents. */
	public static final String PARTITIONING = "com.talmetra.lang.cga.partitioner";

	/**
	 * The text editor framework's own error and warning annotation types; updateProblems picks one
	 * per problem by its severity.
	 */
	private static final String ERROR_TYPE = "org.eclipse.ui.workbench.texteditor.error";

	private static final String WARNING_TYPE = "org.eclipse.ui.workbench.texteditor.warning";

	private final CGAScanner scanner = new CGAScanner();

	/** The problem annotations of the last compilation. */
	private final List<Annotation> problemAnnotations = new ArrayList<Annotation>();

	/**
	 * Written under the editor's lock in updateModel but read without it, so volatile makes the
	 * latest write visible to other threads.
	 */
	private volatile CGAFunctionEnvironment env;

	/** Modification stamp of the document that env was compiled from. */
	private volatile long envStamp = IDocumentExtension4.UNKNOWN_MODIFICATION_STAMP;

	/**
	 * Created on demand in getAdapter, and made anew once the previous page's control is disposed.
	 */
	private CGAContentOutlinePage outline;

	public CGAEditor() {
		setEditorContextMenuId("#CGAEditorContext");
		setSourceViewerConfiguration(new CGAConfiguration(this, getPreferenceStore()));
		// Each document the file provider hands out gets the CGA partitioner through setupDocument
		// before the viewer configuration uses it.
		setDocumentProvider(new ForwardingDocumentProvider(PARTITIONING, CGAEditor::setupDocument, new TextFileDocumentProvider()));
	}

	@Override
	protected void initializeKeyBindingScopes() {
		setKeyBindingScopes(new String[] { "com.talmetra.lang.cga.editor.context" });
	}

	@Override
	protected void createActions() {
		super.createActions();
		// comments or uncomments the selected lines with the configuration's comment prefixes
		IAction toggleComment = new TextEditorAction(Activator.getDefault().getResourceBundle(), "ToggleComment.", this) {
			@Override
			public void run() {
				ITextSelection selection = (ITextSelection) getSelectionProvider().getSelection();
				// Only the first default prefix is used, trimmed so that whitespace around it does
				// not spoil the startsWith test.
				String prefix = getSourceViewerConfiguration().getDefaultPrefixes(getSourceViewer(), IDocument.DEFAULT_CONTENT_TYPE)[0].trim();
				try {
					IRegion line = getDocument().getLineInformation(selection.getStartLine());
					// The first selected line alone decides: if it is commented, the prefix is
					// stripped from every selected line, otherwise it is added to every line.
					boolean commented = getDocument().get(line.getOffset(), line.getLength()).trim().startsWith(prefix);
					getSourceViewer().getTextOperationTarget().doOperation(commented ? ITextOperationTarget.STRIP_PREFIX : ITextOperationTarget.PREFIX);
				} catch (BadLocationException e) {
					Activator.getDefault().log.warning(e);
				}
			}
		};
		toggleComment.setActionDefinitionId("com.talmetra.lang.cga.commands.toggleComment");
		setAction("ToggleComment", toggleComment);
	}

	/** Partitions a CGA document under PARTITIONING. */
	public static void setupDocument(IDocument document) {
		// Registered under PARTITIONING first and connected afterwards, so connect partitions the
		// document's current content.
		FastPartitioner partitioner = new FastPartitioner(new CGAPartitionScanner(), CGAPartitionScanner.getContentTypes());
		((IDocumentExtension3) document).setDocumentPartitioner(PARTITIONING, partitioner);
		partitioner.connect(document);
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (IContentOutlinePage.class.equals(adapter)) {
			// A page whose control does not exist yet is kept; only a disposed one is replaced.
			if (outline == null || outline.getControl() != null && outline.getControl().isDisposed())
				outline = new CGAContentOutlinePage(this);
			return adapter.cast(outline);
		}
		return super.getAdapter(adapter);
	}

	@Override
	protected void editorContextMenuAboutToShow(IMenuManager menu) {
		super.editorContextMenuAboutToShow(menu);
		CGAMenu.addToMenu((MenuManager) menu);
		// a menu of our own: its Popup item relabels it "Assign <file> to" and hides it without a rule file or shapes
		MenuManager assign = new MenuManager(I18N.ASSIGN_TO.value(), "com.talmetra.lang.cga.assign.editor");
		assign.add(new AssignRuleFileContributionItem.Popup());
		menu.add(assign);
	}

	/** The environment of the edited text, compiled anew if the text changed since; null if there is none. */
	public CGAFunctionEnvironment getCGAEnvironment() {
		IDocument document = getDocument();
		// A document without stamps always yields UNKNOWN, equal to the initial envStamp, so it is
		// compiled only while env is still null.
		if (document != null && (env == null || envStamp != getModificationStamp(document)))
			updateModel();
		return env;
	}

	/** The context at the caret, null without an environment. */
	public CGACursorContext getCursorContext() {
		CGAFunctionEnvironment environment = getCGAEnvironment();
		ISourceViewer viewer = getSourceViewer();
		if (environment == null || viewer == null)
			return null;
		// The widget's caret offset can differ from the document offset when text is folded, hence
		// the conversion.
		return CGACursorContext.newForCaretPosition(this, environment, widgetOffset2ModelOffset(viewer, viewer.getTextWidget().getCaretOffset()));
	}

	public StyledText getTextWidget() {
		ISourceViewer viewer = getSourceViewer();
		return viewer == null ? null : viewer.getTextWidget();
	}

	@Override
	public CGAScanner getCGAScanner() {
		return scanner;
	}

	@Override
	public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer) {
		return new DefaultAnnotationHover();
	}

	@Override
	public ITextHover getTextHover(ISourceViewer sourceViewer) {
		return new ITextHover() {

			@Override
			public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
				IDocument document = textViewer.getDocument();
				int start = offset;
				int end = offset;
				try {
					// Widens the offset to the identifier around it: in "a Lot b", offset 4 gives
					// start 2 and end 5, the region (2, 3) of "Lot".
					while (start > 0 && CGAScanner.isIdPart(document.getChar(start - 1)))
						start--;
					while (end < document.getLength() && CGAScanner.isIdPart(document.getChar(end)))
						end++;
				} catch (BadLocationException e) {
					// An offset outside the document gives an empty region at the offset.
					return new Region(offset, 0);
				}
				return new Region(start, end - start);
			}

			@Override
			public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
				return getDeclarationText(hoverRegion.getOffset());
			}
		};
	}

	/** The declaration text of the reference at the offset, null if there is none. */
	private String getDeclarationText(int offset) {
		CGAFunctionEnvironment environment = getCGAEnvironment();
		CGANode node = environment == null ? null : CGACursorContext.findNode(environment, offset);
		// Imports are references too, but hover shows declarations only.
		if (!(node instanceof Reference) || node instanceof Import)
			return null;
		IReferent referent = ((Reference) node).getFirstReferent();
		if (referent == null || referent.isBuiltin() || referent.getFullRegion() == null)
			return null;
		XFile file = referent.getReferringFile();
		// A referent of this file uses this editor's environment, so the region matches the
		// unsaved text; any other file uses the global state's latest environment for that file.
		Object declaring = file.equals(environment.getCompilationUnit().getFile()) ? environment
				: CGAGlobalBuildState.getDefault().getCGAEnvironment(file);
		// This also covers a null environment from the global state.
		if (!(declaring instanceof CGAFunctionEnvironment))
			return null;
		IRegionXFile region = referent.getFullRegion();
		try {
			// The region's offsets index the declaring environment's document, not necessarily the
			// edited one.
			return ((CGAFunctionEnvironment) declaring).getDocument().get(region.getStart(), region.getLength()).trim();
		} catch (BadLocationException e) {
			return null;
		}
	}

	/**
	 * Compiles the edited text, marks its problems as annotations and shows the result in the outline.
	 * Runs in any thread.
	 */
	@Override
	public void updateModel() {
		IDocument document = getDocument();
		IFile file = ResourceUtil.getFile(getEditorInput());
		if (document == null || file == null)
			return;
		CGAFunctionEnvironment environment;
		synchronized (this) {
			// The stamp is taken before the text is read; an edit made in between leaves envStamp
			// older than the document, so the next getCGAEnvironment compiles again.
			long stamp = getModificationStamp(document);
			environment = CGAGlobalBuildState.getDefault().getCGAEnvironment(XFile.get(file), document.get());
			env = environment;
			envStamp = stamp;
		}
		// Annotations are replaced outside the editor's lock, with the local environment so that a
		// concurrent update cannot swap it midway.
		updateProblems(getDocumentProvider().getAnnotationModel(getEditorInput()), document, environment);
		Runnable showOutline = () -> {
			if (outline != null && outline.getControl() != null && !outline.getControl().isDisposed() && environment != null)
				outline.setOutline(environment);
		};
		// Display.getCurrent is non-null only on the UI thread; elsewhere the outline update is
		// posted to that thread, because widgets may be touched only there.
		if (Display.getCurrent() != null)
			showOutline.run();
		else
			Display.getDefault().asyncExec(showOutline);
	}

	/** Replaces the problem annotations with those of the environment's problems in the edited file. */
	private void updateProblems(IAnnotationModel model, IDocument document, CGAFunctionEnvironment environment) {
		if (model == null)
			return;
		Map<Annotation, Position> added = new HashMap<Annotation, Position>();
		if (environment != null) {
			XFile file = environment.getCompilationUnit().getFile();
			for (CGAProblem problem : environment.getProblems()) {
				IRegionXFile region = problem.getRegion();
				// Problems located in imported files are skipped; problems without a region or
				// file are kept for this file.
				if (region != null && region.getFile() != null && !region.getFile().equals(file))
					continue;
				// Clamps the region to the document: with length 10, start 12 and length 5 give
				// start 10 and length 0.
				int start = region == null ? 0 : Math.min(region.getStart(), document.getLength());
				int length = region == null ? 0 : Math.min(region.getLength(), document.getLength() - start);
				// A zero-length problem inside the text gets one character so it stays visible; at
				// the document's end it keeps length 0.
				if (length == 0 && start < document.getLength())
					length = 1;
				added.put(new Annotation(problem.getSeverity() == CGAProblem.ERROR ? ERROR_TYPE : WARNING_TYPE, false, problem.getMessage()),
						new Position(start, length));
			}
		}
		// replaceAnnotations removes the previous problem annotations and adds the new ones in one
		// call; the lock keeps concurrent updates from mixing their lists.
		synchronized (problemAnnotations) {
			((IAnnotationModelExtension) model).replaceAnnotations(problemAnnotations.toArray(new Annotation[problemAnnotations.size()]), added);
			problemAnnotations.clear();
			problemAnnotations.addAll(added.keySet());
		}
	}

	/** Selects the shapes of the scene that the given rules of this file derive. */
	public void selectShapeTreeNodesInModel(Set<RuleInstance> rules) {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (model == null)
			return;
		Set<String> names = new HashSet<String>();
		// Only the names of the rules' definitions are passed on, so two instances of one rule
		// count once.
		for (RuleInstance rule : rules)
			names.add(rule.definition.getName());
		model.selectShapes(ResourceUtil.getFile(getEditorInput()), names);
	}

	private IDocument getDocument() {
		IDocumentProvider provider = getDocumentProvider();
		// Null while there is no provider; the provider itself may also return null for the input.
		return provider == null ? null : provider.getDocument(getEditorInput());
	}

	private static long getModificationStamp(IDocument document) {
		// Documents without modification stamps all report UNKNOWN_MODIFICATION_STAMP.
		return document instanceof IDocumentExtension4 ? ((IDocumentExtension4) document).getModificationStamp()
				: IDocumentExtension4.UNKNOWN_MODIFICATION_STAMP;
	}
}
