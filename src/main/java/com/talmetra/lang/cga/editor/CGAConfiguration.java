/*
 * Configures an Eclipse source viewer for CGA text: document partitioning, syntax coloring,
 * content assist, delayed background reconciling, hovers, double-click handling and line-comment
 * prefixes. The viewer calls these getters, and several of them pass work to the editor given at
 * construction, which supplies the grammar scanner and the hovers and is handed to the assist
 * processor and reconciling strategy. The double-click strategy and presentation reconciler are
 * built on first request and cached, while a new content assistant and reconciler are made on each
 * call. The partitioning id string is repeated in three methods and must stay identical in all of
 * them.
 */
package com.talmetra.lang.cga.editor;

import com.esri.cgapp.CGAPartitionScanner;
import com.esri.cgapp.CGAScanner;
import com.talmetra.text.cga.CGADoubleClickStrategy;
import com.talmetra.text.cga.CGAReconcilingStrategy;
import com.talmetra.text.cga.ICGAEditor;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.rules.BufferedRuleBasedScanner;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

/**
 * Configuration for CGA source viewers
 */
public class CGAConfiguration extends TextSourceViewerConfiguration
{

  /**
   * The same array instance is returned by getDefaultPrefixes for every content type, so all
   * callers share it.
   */
  private static final String[] CGA_COMMENT_PREFIXES = new String[] { "# ", "#", "" };

  /**
   * Our text double click strategy.
   */
  private CGADoubleClickStrategy doubleClickStrategy;

  /**
   * Our presentation reconciler.
   */
  private PresentationReconciler reconciler;

  /**
   * Associated editor.
   */
  private ICGAEditor editor;

  /**
   * Basic scanner with just one color (used for non-default colors).
   */
  static class SingleTokenScanner extends BufferedRuleBasedScanner
  {
    /**
     * With no rules added, the scanner answers every character with this token, so a whole
     * partition gets one style.
     */
    public SingleTokenScanner(Token token) {
      setDefaultReturnToken(token);
    }
  }

  /**
   * Create the CGA source viewer configuration with the associated editor
   * and preference store.
   * 
   * @param editor
   *          The associated editor.
   * @param store
   *          The preference store.
   */
  public CGAConfiguration(ICGAEditor editor, IPreferenceStore store) {

    // The store goes to the superclass, which reads the general text-editor preferences from it.
    super(store);

    // Kept for content assist, reconciling, the grammar scanner and both hovers, so it must be
    // non-null before those getters are called.
    this.editor = editor;

  }

  /**
   * The partition types come from the partition scanner, while the presentation reconciler below
   * registers handlers only for the three enum names plus the default type.
   */
  public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
    return CGAPartitionScanner.getContentTypes();
  }

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.jface.text.source.SourceViewerConfiguration#getConfiguredDocumentPartitioning
   * (org.eclipse.jface.text.source.ISourceViewer)
   */
  public String getConfiguredDocumentPartitioning(ISourceViewer sourceViewer)
  {
    // This id must match the strings passed to the content assistant and presentation reconciler,
    // or they would read partitions from a different partitioning.
    return "com.talmetra.lang.cga.partitioner";
  }

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.jface.text.source.SourceViewerConfiguration#getDoubleClickStrategy
   * (org.eclipse.jface.text.source.ISourceViewer, java.lang.String)
   */
  public ITextDoubleClickStrategy getDoubleClickStrategy(ISourceViewer sourceViewer,
      String contentType)
  {
    // Built lazily on the first request and then reused for every content type.
    if (doubleClickStrategy == null)
      doubleClickStrategy = new CGADoubleClickStrategy();
    return doubleClickStrategy;
  }

  /*
   * (non-Javadoc)
   * @seeorg.eclipse.jface.text.source.SourceViewerConfiguration#
   * getContentAssistant(org.eclipse.jface.text.source.ISourceViewer)
   */
  public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {

    // Not cached, so each call yields a fresh assistant and processor.
    ContentAssistant assistant = new ContentAssistant();

    // Registered only for the default content type, so completion is offered only outside the
    // comment and string partitions.
    assistant.setContentAssistProcessor(new CGAContentAssistProcessor(editor),
        IDocument.DEFAULT_CONTENT_TYPE);
    assistant.enablePrefixCompletion(true);
    assistant.enableAutoInsert(false);
    assistant.setProposalPopupOrientation(21);
    assistant.setDocumentPartitioning("com.talmetra.lang.cga.partitioner");
    assistant.setContextInformationPopupOrientation(IContentAssistant.CONTEXT_INFO_BELOW);

    return assistant;
  }

  /*
   * (non-Javadoc)
   * @seeorg.eclipse.jface.text.source.SourceViewerConfiguration#
   * getReconciler(org.eclipse.jface.text.source.ISourceViewer)
   */
  public IReconciler getReconciler(ISourceViewer sourceViewer) {

    // The false argument makes the reconciler non-incremental, so the strategy is given the whole
    // document rather than the changed region.
    MonoReconciler reconciler = new MonoReconciler(new CGAReconcilingStrategy(editor), false);

    // Progress reported by the strategy is discarded.
    reconciler.setProgressMonitor(new NullProgressMonitor());
    // Reconciling runs only after typing has paused for 1000 milliseconds.
    reconciler.setDelay(1000);

    return reconciler;
  }

  /***************************************************************************
   * PRESENTATION RECONCILER *
   **************************************************************************/

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.jface.text.source.SourceViewerConfiguration#getPresentationReconciler
   * (org.eclipse.jface.text.source.ISourceViewer)
   */
  public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {

    // Built only on the first call; the colors are fetched from the registry at that time and
    // reused by the cached instance afterwards.
    if (reconciler == null) {

      reconciler = new PresentationReconciler();
      reconciler.setDocumentPartitioning("com.talmetra.lang.cga.partitioner");

      // single line comments
      DefaultDamagerRepairer dr = new DefaultDamagerRepairer(new SingleTokenScanner(
          CGAScanner.ContentType.CGA_SL_COMMENT.getAttrToken(CGAColorRegistry
              .getSingleLineCommentColor())));

      // One object serves as both damager and repairer, keyed by the enum constant's name, so it
      // applies only to partitions whose type string equals that name.
      reconciler.setDamager(dr, CGAScanner.ContentType.CGA_SL_COMMENT.name());
      reconciler.setRepairer(dr, CGAScanner.ContentType.CGA_SL_COMMENT.name());

      //multi-line comments
      dr = new DefaultDamagerRepairer(new SingleTokenScanner(CGAScanner.ContentType.CGA_COMMENT
          .getAttrToken(CGAColorRegistry.getCommentColor())));

      reconciler.setDamager(dr, CGAScanner.ContentType.CGA_COMMENT.name());
      reconciler.setRepairer(dr, CGAScanner.ContentType.CGA_COMMENT.name());

      // strings
      dr = new DefaultDamagerRepairer(new SingleTokenScanner(CGAScanner.ContentType.CGA_STRING
          .getAttrToken(CGAColorRegistry.getStringColor())));

      reconciler.setDamager(dr, CGAScanner.ContentType.CGA_STRING.name());
      reconciler.setRepairer(dr, CGAScanner.ContentType.CGA_STRING.name());

      // entire grammar
      dr = new DefaultDamagerRepairer(this.editor.getCGAScanner());

      reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
      reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
    }
    return reconciler;
  }

  /*
   * (non-Javadoc)
   * @seeorg.eclipse.jface.text.source.SourceViewerConfiguration#
   * getAnnotationHover(org.eclipse.jface.text.source.ISourceViewer)
   */
  public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer) {
    // Annotation hovering is supplied entirely by the editor.
    return this.editor.getAnnotationHover(sourceViewer);
  }

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.jface.text.source.SourceViewerConfiguration#getTextHover(org.
   * eclipse.jface.text.source.ISourceViewer, java.lang.String)
   */
  public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
    // The content type is ignored, so the same editor hover is used in every partition.
    return this.editor.getTextHover(sourceViewer);
  }

  /*
   * (non-Javadoc)
   * @seeorg.eclipse.jface.text.source.SourceViewerConfiguration#
   * getDefaultPrefixes(org.eclipse.jface.text.source.ISourceViewer,
   * java.lang.String)
   */
  public String[] getDefaultPrefixes(ISourceViewer sourceViewer, String contentType) {
    // These prefixes are what the viewer uses when toggling line comments.
    return CGA_COMMENT_PREFIXES;
  }

}
