/*
 * Builds the code-completion context for a caret position in a CGA document. It finds the
 * innermost AST node under the caret and the nearest nodes ending before and starting after it,
 * and stores their regions per Position slot. It also scans the raw text back from the completion
 * offset to find the operator or call name being typed (op) and the argument being filled
 * (paramPos). Template variables are set at construction, while getTemplateSet later combines node
 * kinds, the token stream and the CGACursorContextMatcher tables to pick a proposal set, which is
 * then cached. A lazily created change collection holds edits until applyChangeCollection runs.
 */
package com.talmetra.lang.cga.editor;

import static com.talmetra.text.cga.CGARefactoringUtils.Position.NODE;
import static com.talmetra.text.cga.CGARefactoringUtils.Position.POST_NODE;
import static com.talmetra.text.cga.CGARefactoringUtils.Position.PRE_NODE;

import com.esri.cgapp.CGAScanner;
import com.esri.lang.cga.CGAEnvironment.Selector;
import com.esri.lang.cga.CGARegion;
import com.esri.lang.cga.ICGAEnvironment;
import com.esri.lang.cga.ast.AbstractConditional;
import com.esri.lang.cga.ast.AbstractSplit;
import com.esri.lang.cga.ast.AbstractSplitNode;
import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.FunctionInstance;
import com.esri.lang.cga.ast.ITypedNode;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.OperationSequence;
import com.esri.lang.cga.ast.RuleInstance;
import com.esri.lang.cga.ast.Scatter;
import com.esri.lang.cga.ast.Split;
import com.esri.lang.cga.ast.Style;
import com.esri.lang.cga.ast.StyleDecl;
import com.talmetra.lang.cga.CGAFunctionEnvironment;
import com.talmetra.lang.cga.NodeUtilities;
import com.talmetra.lang.cga.ast.CGATemplateTranslator;
import com.talmetra.lang.cga.ast.CGATemplates;
import com.talmetra.lang.cga.parser.TreeUtilities;
import com.talmetra.text.cga.CGAChangeCollection;
import com.talmetra.text.cga.CGARefactoringUtils.Position;
import com.talmetra.text.cga.ICGAChangeCollectionProvider;
import com.talmetra.text.cga.ICGAEditor;
import com.talmetra.text.cga.ICGAEnvironmentProvider;

import java.util.Iterator;
import java.util.List;

import org.antlr.runtime.Token;
import org.corebounce.editors.EditorUtilities;
import org.corebounce.io.XFile;
import org.corebounce.math.Vector3Df;
import org.corebounce.rcp.Log;
import org.corebounce.util.IRegionXFile;
import org.corebounce.util.RegionUtilities;
import org.corebounce.util.RegionXFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateBuffer;
import org.eclipse.jface.text.templates.TemplateException;
import org.eclipse.jface.text.templates.TemplateTranslator;

/**
 * Document/Cursor context for code completion. 
 */
public class CGACursorContext
    extends DocumentTemplateContext
    implements ICGAEnvironmentProvider, ICGAChangeCollectionProvider
{
    /**
     * Shared logger; in this class it only records the failure that makes newForCaretPosition fall
     * back to an empty context.
     */
    private static final Log log = Activator.getDefault().log;

	/**
	 * Partition markers; every factory path in this class passes NO_PARTITION, and toString prints
	 * the value.
	 */
	public static final int
		NO_PARTITION = -1, DEFINITIONS = -2;
	
	public static final Class<CGACursorContext> 
		CLS_CGACursorContext = CGACursorContext.class;

	/** Nodes at a given context. */
	private final CGANode[] nodes = new CGANode[Position.values().length];

	/** Regions at a given context. */
	private final IRegionXFile[] regions = new IRegionXFile[Position.values().length];

	
	/** Full regions at a given context. */
	private final IRegionXFile[] fullRegions = new IRegionXFile[Position.values().length];

	/** Content partition at "position". */
	protected final int partition;
	
	/** Caret offset the context was created for. */
	private final int caretPosition;
	
	/** Mouse click location */
	private final Vector3Df clickLocation;
	
	/** CGA Editor, null in unit tests. */
	protected ICGAEditor editor;
	
	/** Code evaluation environment. */
	protected final CGAFunctionEnvironment env;
	
	/** Pending change collection. */
	protected CGAChangeCollection changeCollection;
	
	/**
	 * Cached result of getTemplateSetInternal. It is null until getTemplateSet is first called and
	 * is never cleared, so it reflects the context as it was at first use.
	 */
	private CGAFunctionEnvironment.TemplateSet templateSet;
	
	/**
	 * Style in effect at the completion offset, chosen once in the constructors by the static
	 * getStyle.
	 */
	private final Style style;

	
	/**
	 * Operator or call name found to the left of the caret by setArgPos, for example "&&", "<=", a
	 * function identifier, or a SPECIAL selector's enum name set by findArgListStart. It stays
	 * null when nothing is recognised.
	 */
	String op;
	/**
	 * opStart is the document offset where op begins. paramPos is the zero-based argument index
	 * being edited; it defaults to 1 and becomes 0 right after '(' or '!'.
	 */
	int opStart, paramPos = 1;
	
    /**
     * Selectors whose names findArgListStart compares with the identifier before the '(' that
     * precedes an enclosing '{' block. A match stores the selector's enum name in op.
     */
    static final Selector[] SPECIAL = {Selector.COMP, Selector.F_COMP, Selector.B_COMP, Selector.S_COMP,
        Selector.SPLIT_SETB_1, Selector.SPLIT_SETB_2, Selector.SETBACK_F, Selector.SETBACK_FF,
        Selector.SETBACK_P, Selector.SETBACK_PF, Selector.SETBACK_AREA_F,
        Selector.SETBACK_AREA_FF, Selector.SETBACK_AREA_FP, Selector.SETBACK_AREA_FPF,
        Selector.SETBACK_AREA_FPP, Selector.SETBACK_AREA_FPPF, Selector.SETBACK_PER_EDGE,
        Selector.SHAPEL, Selector.SHAPEO, Selector.SHAPEU, Selector.INNERRECTANGLE};
	
	/**
	 * Constructor for unit tests.
	 */
    public CGACursorContext(
		    CGAFunctionEnvironment env, 
		    IRegionXFile position, 
		    Vector3Df clickLocation,
		    int caretPosition)
	{
		// Here the completion region is the given region itself, rather than the empty region at
		// the caret that the node-based constructors use.
		super(CGAContentAssistProcessor.CGA_CONTEXT_TYPE, env.getDocument(), position.getStart(), position.getLength()); 
		this.env = env;
		this.caretPosition = caretPosition;
		
		// getStart() is the completion offset just set by super, so the style is the one declared
		// last before the region start.
		style = getStyle(getStart(), env);
		partition = CGACursorContext.NO_PARTITION;
		this.clickLocation = clickLocation;
		set(NODE, position);
		// Only the NODE region slots are filled here and the node slots stay null. init still
		// derives op and paramPos from the completion region.
		init(position);
	}


	CGACursorContext(
			ICGAEditor editor,
			CGAFunctionEnvironment env,
			CGANode position,
			CGANode preNode,
			CGANode postNode,
			Vector3Df clickLocation,
			int caretPosition)
    {
		// Same as the partition-taking editor constructor, with NO_PARTITION.
		this(editor, env, position, preNode, postNode, clickLocation, caretPosition, NO_PARTITION);
    }


    CGACursorContext(
		    CGAFunctionEnvironment env, 
		    CGANode position, 
		    CGANode preNode, 
		    CGANode postNode, 
		    Vector3Df clickLocation,
		    int caretPosition,
		    int partition)
	{
		// A negative caret position is clamped to offset 0 because the template context needs a
		// real document offset. The raw value is still kept in caretPosition, which
		// getTemplateSetInternal branches on.
		super(CGAContentAssistProcessor.CGA_CONTEXT_TYPE, env.getDocument(), caretPosition >= 0 ? caretPosition : 0, 0); 
		this.env = env;
		this.partition = partition;
		this.caretPosition = caretPosition;
		
		style = getStyle(getStart(), env);
		
		this.clickLocation = clickLocation;
		set(NODE, position);
		set(PRE_NODE, preNode);
		set(POST_NODE, postNode);
		// With no node, init skips setArgPos, so op stays null and paramPos stays 1.
		init(position == null ? null : position.getRegion());
	}

	
	CGACursorContext(
			ICGAEditor editor,
			CGAFunctionEnvironment env,
			CGANode position,
			CGANode preNode,
			CGANode postNode,
			Vector3Df clickLocation,
			int caretPosition,
			int partition)
    {
		// The editor is assigned only after delegation, so init has already run while editor was
		// still null; nothing in init reads it.
		this(env, position, preNode, postNode, clickLocation, caretPosition, partition);
		this.editor = editor;
    }
	
	
	/**
	 * Sets up argument tracking and the template variables used when templates expand. The shape
	 * placeholders come from the style. case_body is the return type's default value when the
	 * node's root is a function definition or function instance, and otherwise comes from the
	 * style and getType().
	 */
	private void init(IRegionXFile location)
	{
		if(location != null)
		{
			// setArgPos reads the completion region, not location; location only decides whether
			// the scan runs at all.
			setArgPos(location, caretPosition);
		}
		
		setVariable("shape_or_op", CGATemplates.getNOPShape(getStyle()));
		setVariable("shape", CGATemplates.getNOPShape(getStyle()));

		CGANode root = NodeUtilities.getRoot(nodes[Position.NODE.ordinal()]);
		if(root instanceof Definition)
		{
			// The default is taken from one instance of the definition; if that instance is not a
			// function instance, case_body is left unset.
			DefinitionInstance instance = ((Definition)root).getAnyInstance();
				
			if(instance instanceof FunctionInstance)
			{
				setVariable(
					"case_body", ((FunctionInstance)instance).getSignature().getReturnType().getDefaultValueString());
			}
		}
		else if(root instanceof FunctionInstance)
		{
			setVariable("case_body", ((FunctionInstance)root).getSignature().getReturnType().getDefaultValueString());
		}
		else
		{
			setVariable("case_body", CGATemplates.getCaseShapeOrValue(getStyle(), getType()));
		}
	}

	
	/**
	 * Scans left from the caret over identifier characters to find where the word being typed
	 * starts. Example: with "split" at 5..9 and caret 10, the result has start 5 and length 5. If
	 * a character cannot be read, the start falls back to the caret (an empty word); if the region
	 * cannot be built, an all-zero region is returned.
	 */
	private static IRegionXFile getWordRegion(CGAFunctionEnvironment env, int caretPosition)
	{
		int i = caretPosition - 1;
		IDocument document = env.getDocument();
		
		try
		{
			// The loop stops on the first non-identifier character or at -1, one before the word
			// start, so the increment moves back onto the word.
			for(; i >= 0 && CGAScanner.isIdPart(document.getChar(i)); i--);
			i++;
		}
		catch (Throwable e)
		{
			i = caretPosition;
		}

		try
		{
			// The third argument is the line containing the caret; the length is the distance from
			// the word start to the caret.
			return new RegionXFile(env.getCompilationUnit().getFile(), i, document.getLineOfOffset(caretPosition), caretPosition - i);
		}
		catch(Throwable t)
		{
			return new RegionXFile(env.getCompilationUnit().getFile(), 0, 0, 0);
		}
	}


	
	/**
	 * Classifies the last non-whitespace character of the completion region. A just-typed operator
	 * puts its text in op, and '(' or '!' also set paramPos to 0. Any other character starts a
	 * backwards search for an enclosing argument list: its callee name becomes op and paramPos is
	 * the comma count. An exception, such as reading before offset 0, keeps whatever was set
	 * before it was thrown.
	 */
	private void setArgPos(IRegionXFile location, int caretPosition)
	{
		int start = this.getCompletionOffset();
		int end = start + this.getCompletionLength();

		IDocument d = this.getDocument();

		try
		{
			// This is the last character inside the completion region; with an empty region at the
			// caret it is the character just before the caret.
			opStart = start + getCompletionLength() - 1;

			while(CGAScanner.isWhitespace(d.getChar(opStart))) { opStart--; }

			char c = d.getChar(opStart);
			// The previous character tells two-character operators apart from one-character ones.
			char prev = d.getChar(opStart - 1);

			switch(c)
			{
				case '!':
					op = d.get(opStart, 1);
					paramPos = 0;
					
					break;
				case '(':
					// Right after '(', the first argument is being typed, and getOp reads the
					// identifier before the parenthesis.
					paramPos = 0;
					op = getOp();
					
					break;
				case '&':
					// A single '&' is not an operator here, so op stays null.
					if(prev != '&') { break; }
					op = "&&";
					
					break;
				case '|':
					if(prev == '|') { op = "||"; break; }
					// Starting on '|', findArgListStart goes straight to its '|' case, which can
					// set op to a SPECIAL selector name and always returns -1 there.
					if(findArgListStart(opStart) < 0) { break; }
					
					break;
				case '=':
					// '=' counts only as the end of "<=", ">=" or "=="; a lone '=' leaves op null.
					if(prev != '<' &&  prev != '>' && prev != '=') { break; }
					op = d.get(opStart-1, 2);
					
					break;
				case '*':
				case '+':
				case '<':
					op = d.get(opStart, 1);
					
					break;
				case '>':
					// An arrow "->" is not read as a comparison, so op stays null.
					if(prev == '-') { break; }
					op = ">";
					
					break;
				case '-':
					// "--" is not treated as an operator.
					if(prev == '-') { break; }
					op = "-";
					
					break;
				case '/':
					op = prev != '/' && prev != '*' ? d.get(opStart, 1) : "";
					
					break;
				default:
					// Example: in "f(a, b" with the caret after b, the search returns the '('
					// offset, getOp reads "f", and findArgPos counts one comma at depth 1 (n = 2),
					// so paramPos is 1.
					opStart = findArgListStart(opStart);
					if(opStart < 0) { break; }

					op = getOp();
					// getOp has moved opStart to the identifier's first character, so the count
					// starts at the callee name.
					paramPos = findArgPos(opStart, end);
					
					break;
			}
		}
		catch (Throwable t) {}
	}

	
	/**
	 * A null node leaves the slot untouched, so the region variant can still fill it afterwards,
	 * as newForCaretPosition does.
	 */
	private void set(Position position, CGANode node)
	{
		if(node != null)
		{
			nodes[position.ordinal()] = node;
			regions[position.ordinal()] = node.getRegion();
			fullRegions[position.ordinal()] = node.getFullRegion();
		}
	}
	
	
	/**
	 * Stores the same region as both normal and full region and leaves the node slot unchanged.
	 */
	private void set(Position position, IRegionXFile location)
	{
		regions[position.ordinal()] = location;
		fullRegions[position.ordinal()] = location;
	}

	
	@Override
	public String toString()
	{
		// Calling toString computes and caches the template set as a side effect.
		return new StringBuilder(getTemplateSet().toString()).append(':')
			.append(toString(nodes[Position.PRE_NODE.ordinal()])).append("|")
			.append(toString(nodes[Position.NODE.ordinal()])).append("|")
			.append(toString(nodes[Position.POST_NODE.ordinal()]))
			.append("|p:").append(toString(getParentNode(nodes[Position.NODE.ordinal()])))
			.append(" /").append(getCaretPosition()).append(":").append(partition).append(":")
			.append(op).append("@").append(paramPos)
			.toString();
	}
	
	private static CGANode getParentNode(CGANode node)
	{
		return node == null ? null : node.getParentNode();
	}
	
	
	private static String toString(CGANode node)
	{
		return node == null ? "null" : new StringBuilder().append(node).
				append("(").append(node.getClass().getSimpleName()).append(")").toString();
	}

	
	/**
	 * Returns null for contexts built without an editor.
	 */
	public ICGAEditor getEditor()
	{
		return this.editor;
	}
	
	
	@Override
	public CGAFunctionEnvironment getCGAEnvironment()
	{
		return env;
	}

	
	@Override
	public IProject getProject()
	{
		// The project is resolved through the editor's resource.
		return EditorUtilities.getResource(this.editor).getProject();
	}

	
	public int getCaretPosition()
	{
		return caretPosition;
	}

	
	
	/**
	 * Replaces the completion offset and length, for example to widen completion to a whole node.
	 */
	public void setCompletionRegion(IRegionXFile r)
	{
		this.setCompletionOffset(r.getStart());
		this.setCompletionLength(r.getLength());
	}
	
	public void setCompletionRegion(IRegion r)
	{
		this.setCompletionOffset(r.getOffset());
		this.setCompletionLength(r.getLength());
	}
	

	/**
	 * A slot is null if neither a node nor a region was set for it. The getStart, getLength and
	 * getEnd variants dereference it, so they throw NullPointerException in that case.
	 */
	public IRegionXFile getRegion(Position position)
	{
		return regions[position.ordinal()];
	}

	
	public IRegionXFile getFullRegion(Position position)
	{
		return fullRegions[position.ordinal()];
	}

	
	public int getStart(Position position)
	{
		return getRegion(position).getStart();
	}

	
	public int getStartFull(Position position)
	{
		return getFullRegion(position).getStart();
	}

	
	public int getLength(Position position)
	{
		return getRegion(position).getLength();
	}

	
	public int getLengthFull(Position position)
	{
		return getFullRegion(position).getLength();
	}

	
	public int getEnd(Position position)
	{
		return RegionUtilities.end(getRegion(position));
	}

	
	public int getEndFull(Position position)
	{
		return RegionUtilities.end(getFullRegion(position));
	}

	
	/**
	 * Static offset helpers that take a context and return a boxed insertion offset.
	 */
	public static Integer nodeStart(CGACursorContext context)
	{
		return context.getStart(NODE);
	}
	
	
	public static Integer nodeStartFull(CGACursorContext context)
	{
		return context.getStartFull(NODE);
	}

	
	/**
	 * Scans forward from the node's end to the first '{' and returns the offset after it. Example:
	 * a '{' at 39 gives 40. If the document ends first, the read failure stops the scan and the
	 * result is one past the last offset tried.
	 */
	public static Integer splitOpStart(CGACursorContext context)
	{
		int r = context.getEnd(NODE);
		
		try
		{
			for(char c = context.getDocument().getChar(r); c != '{'; c = context.getDocument().getChar(++r));
		}
		catch (Throwable t) {}
		
		return r + 1; // skip '{'
	}


	/**
	 * One character past the node start.
	 */
	public static Integer nodeStart1(CGACursorContext context)
	{
		return context.getStart(NODE) + 1;
	}

	public static Integer nodeEnd(CGACursorContext context)
	{
		return context.getEndFull(NODE);
	}

	/**
	 * If the node is its parent's only child, the result is the node's start; otherwise it is the
	 * end of its full region. Nodes without a parent get the end. The NODE slot must hold a node.
	 */
	public static Integer nodeEndIfNotSingle(CGACursorContext context)
	{
		CGANode node = context.get(NODE);
		CGANode parent = node.getParentNode();
		
		if(parent != null && parent.getChildNodes().length == 1)
		{
			return nodeStart(context);
		}
		else
		{
			return nodeEnd(context);
		}
	}

	
	public static Integer postNodeStart(CGACursorContext context)
	{
		return context.getStart(POST_NODE);
	}

	
	/**
	 * Returns the end of the previous node's full region. Inside a split whose previous node
	 * starts with '|', it scans forward for the next '|' before any '}' and returns the offset
	 * after it. Example: a pre-node ending at 50 with the next '|' at 52 gives 53.
	 */
	public static Integer preNodeEnd(CGACursorContext context)
	{
		int r = context.getEndFull(PRE_NODE);
		
		IDocument document = context.getDocument();
		
		try
		{
			if(context.get(NODE) instanceof AbstractSplit && 
				document.getChar(context.getStartFull(PRE_NODE)) == '|')
			{
				for(int i = r; i < document.getLength(); i++)
				{
					if(document.getChar(i) == '|')
					{
						// abutted
						r = i+1;
						break;
					}
					else if(document.getChar(i) == '}')
					{
						break;
					}
				}
			}
		}
		catch (Throwable t) {}
		
		return r;
	}
	

	/** Attempts to match a particular context. */
	public <T> T match(CGACursorContextMatcher[] matchers)
	{
		// Matchers are tried in array order and the first non-null result wins, so the array order
		// is the priority.
		for(int i = 0, end = matchers.length; i < end; i++)
		{
			@SuppressWarnings("unchecked")
			T t = (T) matchers[i].match(this);
			if(t != null) { return t; }
		}
		
		return null;
	}
	
	
	/** Attempts to match a particular context and filter proposals out if there is no match. */
	public <T> T match(
			String prefix, 
			CGACursorContextMatcher[] matchers, 
			List<ICompletionProposal> coll,
			boolean builtin,
			boolean user)
	{
		// Only the first matching matcher prunes coll. Proposals whose display string lacks the
		// prefix are removed, and template proposals are removed by the builtin and user flags. If
		// nothing matches, coll stays as the matchers left it and null is returned.
		for(int i = 0, end = matchers.length; i < end; i++)
		{
			@SuppressWarnings("unchecked")
			T t = (T) matchers[i].match(this, coll);
			if(t == null)
			{
				continue;
			}
			
			// coll may be null; getTemplateSetInternal passes null to use the matchers without
			// pruning.
			if(coll != null)
			{
				for(Iterator<ICompletionProposal> it = coll.iterator(); it.hasNext(); )
				{
					ICompletionProposal proposal = it.next();
					if(!proposal.getDisplayString().startsWith(prefix))
					{
						it.remove();
					}
					else if(proposal instanceof CGATemplateProposal)
					{
						CGATemplateProposal ctp = (CGATemplateProposal) proposal;
						if(!builtin && ctp.isBuiltin())
						{
							it.remove();
						}
						else if(!user && !ctp.isBuiltin())
						{
							it.remove();
						}
					}
				}
			}
			
			return t;
		}
		
		return null;
	}
	

	public int getPosition()
	{
		// Falls back to the document end when no position matcher applies.
		Integer i = match(CGACursorContextMatcher.POS_MATCHERS);
		return i == null ? getDocument().getLength() : i;
	}

	
	public boolean isUnitTest()
	{
		return editor == null ? true : false;
	}
	
	
	/**
	 * Creates a new context for a caret position.
	 */
	public static CGACursorContext newForCaretPosition(ICGAEditor editor, CGAFunctionEnvironment env, int caretPosition)
	{
		// The label lets comment or other non-code partitions jump straight to the empty-context
		// fallback at the end.
		creating:
		if(caretPosition >= 0)
		{
			try
			{
				// get partition
				ITypedRegion typedRegion = TextUtilities.getPartition(env.getDocument(), 
					"com.talmetra.lang.cga.partitioner", caretPosition, true);
				
				String type = typedRegion.getType();
				
				// only code and string partitions get a node context,
				// an empty context is created otherwise
				if(!IDocument.DEFAULT_CONTENT_TYPE.equals(type) &&
						!CGAScanner.ContentType.CGA_STRING.name().equals(type))
				{
					break creating;
				}
				
				CGANode before = null;
				CGANode after = null;
				
				CGANode match = findNode(env, caretPosition);

				int start = caretPosition;
				int end = caretPosition;
				
				// For these container kinds the neighbour search is anchored at the caret, not the
				// node's span. before and after then become the nodes around the caret inside the
				// container, rather than nodes outside it.
				if(match != null && 
					!(match instanceof OperationSequence) &&
					!(match instanceof AbstractSplitNode) &&
					!(match instanceof Scatter) &&
					!(match instanceof Split) &&
					!(match instanceof StyleDecl) &&
					!(match instanceof DefinitionInstance))
				{
					start = match.getFullRegion().getStart();
					end = RegionUtilities.end(match.getFullRegion());
				}
				
				// Nearest-neighbour search: before minimises the gap from a node's end to start,
				// and after minimises the gap from end to a node's start.
				int minBefore = Integer.MAX_VALUE;
				int minLengthBefore = Integer.MAX_VALUE;
				
				int minAfter = Integer.MAX_VALUE;
				int minLengthAfter = Integer.MAX_VALUE;

				for(CGANode n : NodeUtilities.getLocalNodesInPostOrder(env))
				{
					if(n == null) 
					{
						continue;
					}
					IRegionXFile f = n.getFullRegion();
					if(f == null)
					{
						continue;
					}
					
					// Ties on the gap go to the shorter node. Example: with start 42, two nodes
					// ending at 40 with lengths 10 and 4 both give c = 2, and the length-4 node is
					// kept.
					int c = start - RegionUtilities.end(f);
					int l = f.getLength();
					
					if((c >= 0 && c < minBefore) || (c == minBefore && l < minLengthBefore))
					{
						minBefore = c;
						minLengthBefore = l;
						before = n;
					}
					
					// Same rule on the other side, measuring from end to the node's start; l is
					// reused from the full region.
					c = f.getStart() - end;
					
					if((c >= 0 && c < minAfter) || (c == minAfter && l < minLengthAfter))
					{
						minAfter = c;
						minLengthAfter = l;
						after = n;
					}
				}

				CGACursorContext ctx = editor == null
						? new CGACursorContext(env, match, before, after, null, caretPosition, CGACursorContext.NO_PARTITION) 
						: new CGACursorContext(editor, env, match, before, after, null, caretPosition, CGACursorContext.NO_PARTITION);
					
				// When no node covers the caret, the word being typed becomes the NODE region. op
				// and paramPos are then computed, which the constructor skipped because its node
				// was null.
				if(ctx.get(Position.NODE) == null)
				{
					ctx.set(NODE, getWordRegion(env, caretPosition));
					ctx.setArgPos(getWordRegion(env, caretPosition), caretPosition);
				}
				
				return ctx;
			}
			catch (Throwable t)
			{
				// Any failure is logged and falls through to an empty context.
				log.warning(t);
			}
		}
		
		// Empty context, with no nodes and the caret as an empty completion region.
		return editor == null
				? new CGACursorContext(env, null, null, null, null, caretPosition, CGACursorContext.NO_PARTITION) 
				: new CGACursorContext(editor, env, null, null, null, null, caretPosition, CGACursorContext.NO_PARTITION);
	}

	
	/**
	 * Gets the first root node in the specified range.
	 */
	public static CGANode getFirstNodeInRange(final com.talmetra.lang.cga.CGAEnvironment env, int start, int end)
	{
		// Returns the first local root node, in NodeUtilities order, that belongs to this file and
		// whose region intersects the start..end range.
		final XFile file = env.getCompilationUnit().getFile();
		
    	for(CGANode n : NodeUtilities.getLocalRootNodes(env))
    	{
    		if(n == null ||
    			!file.equals(n.getReferringFile()) ||
    			!RegionUtilities.intersectsTextRange(n.getRegion(), start, end))
    		{
    			continue;
    		}
    		
    		return n;
    	}
    	
    	return null;
	}

	
	/**
	 * Gets a node at caret position.
	 */
	public static CGANode findNode(CGAFunctionEnvironment env, int caretPosition)
	{
		// Style declarations are searched first, skipping synthetic ones, then static imports.
		// After that the search descends into the first local root node whose full region touches
		// the caret.
		final XFile 
			file = env.getCompilationUnit().getFile();

		CGANode match = null;
		
		// search style decls
		for(Style s : env.getStyles())
		{
			for(StyleDecl d : s.getDeclarations())
			{
				if(d.getTreeNode() instanceof TreeUtilities.Synthetic) { continue; }
				
				if(file.equals(d.getReferringFile()) && 
					RegionUtilities.intersectsTextRange(d.getFullRegion(), caretPosition, 0))
				{	
					return d;
				}
			}
		}
		
		for(Import i : env.getStaticImports())
		{
			IRegionXFile f = i.getFullRegion();
			
			if(file.equals(i.getReferringFile()) && 
				RegionUtilities.intersectsTextRange(f, caretPosition, 0))
			{	
				return i;
			}
		}
		
		// Only the first root node that touches the caret is descended into.
		mainloop:
		for(CGANode n : NodeUtilities.getLocalRootNodes(env))
		{
			if(n == null) { continue; }
			
			IRegionXFile f = n.getFullRegion();

			if(file.equals(n.getReferringFile()) && RegionUtilities.intersectsTextRange(f, caretPosition, 0))
			{
				match = findNodeRecr(env, n, caretPosition);
				break mainloop;
			}
		}
		
		return match;
	}
	
	
	/**
	 * Recursively finds the innermost node at the caret position.
	 */
	private static CGANode findNodeRecr(CGAFunctionEnvironment env, 
			CGANode n, int caretPosition)
	{
		// Imports are returned whole. Children are checked from last to first, so when several
		// touch the caret, the later child wins.
		if(n instanceof Import)
		{
			return n;
		}
		
		CGANode[] children = n.getChildNodes();
		
		for(int i = children.length; --i >= 0;)
		{
			CGANode child = children[i];
			
			if(child != null && RegionUtilities.intersectsTextRange(child.getFullRegion(), caretPosition, 0))
			{
				return findNodeRecr(env, child, caretPosition);
			}
		}
		
		return n;
	}
	
	
	/**
	 * @return the node
	 */
	public CGANode get(Position position)
	{
		return nodes[position.ordinal()];
	}

	
	/**
	 * @return the node type
	 */
	public Class<? extends CGANode> getType(Position position)
	{
		// Concrete class of the node in the slot, or null if the slot is empty.
		return nodes[position.ordinal()] == null ? null : nodes[position.ordinal()].getClass();
	}

	
	public Class<? extends CGANode> getParentType(Position position)
	{
		CGANode parent = getParent(position);
		return parent == null ? null : parent.getClass();
	}
	
	
	/**
	 * Parent of the node in the slot, or null if either is missing.
	 */
	public CGANode getParent(Position position)
	{
		CGANode n = nodes[position.ordinal()];
		return n == null ? null : n.getParentNode();
	}


	/**
	 * countArgs returns the argument count; one is subtracted for a zero-based index, with a floor
	 * of 0. Example: "f(a, b, " gives 3, so 2.
	 */
	private int findArgPos(int start, int end) throws BadLocationException 
	{
		int[] pos = new int[] { start   };
		int n = countArgs(pos, end);
		return Math.max(0, n - 1);
	}
	
	
	/**
	 * pos is a one-element array so the caller can see where the scan stopped. Parenthesis depth i
	 * is tracked while skipping strings and comments, and only commas at depth 1 count. The first
	 * comma makes n 2, since one comma means two arguments. The scan stops at a structural
	 * character or at the parenthesis that closes the list.
	 */
	int countArgs(int[] pos, int end) throws BadLocationException 
	{
		IDocument doc = getDocument();

		// b is one past the scan start and marks where argument text begins when no comma was
		// seen.
		int i = 0, n = 0, b = pos[0] + 1;
		boolean inString = false, inCom1 = false, inCom2 = false;
		char c, t;
		
		for(; pos[0] < end; pos[0]++)
		{
			c = doc.getChar(pos[0]);
			
			if(inString)
			{
				switch(c)
				{
					case '\\':
						// A backslash skips the escaped character, so an escaped quote does not
						// end the string.
						pos[0]++; break;
					case '\"':
						inString = false; break;
				}
			}
			else if(inCom1)
			{
				if(c == '\n')
				{
					inCom1 = false;
				}
			}
			else if(inCom2)
			{
				if(c == '*' && doc.getChar(pos[0] + 1) == '/')
				{
					inCom2 = false; 
				}
			}
			else
			{
				switch(c)
				{
					case ':':
					case '[':
					case ']':
					case '{':
					case '|':
					case '}':
						{
							return n;
						}
					case '(':
						i++; 
						break;
					case ')':
					{
						i--;
						
						// At the closing parenthesis of the list, with no commas, there is one
						// argument if the text inside is non-blank and zero otherwise.
						if(i <= 0) 
						{ 
							if(n > 0) { return n; }
							
							String argList = doc.get(b, pos[0] - b).trim();
							return argList.length() == 0 ? 0 : 1;
						}
						
						break;
					}
					case '\"':
						inString = true; 
						break;
					case '/':
						t = doc.getChar(pos[0] + 1);
						if(t == '/') { inCom1 = true; }
						else if(t == '*') { inCom2 = true; }
						break;
					case ',':
						// Commas inside nested calls are not counted.
						if(i != 1) { /* nested */ break; }
						switch(n)
						{
							case 0: n = 2; break;
							default: n++; break;
						}
						break;
				}
			}
		}
		
		return n;
	}
	
	
	/**
	 * Walks backwards from start: ')' raises the depth and '(' lowers it, so the first '(' that
	 * drives the depth below 0 opens the list containing start, and its offset is returned. '=',
	 * ':', brackets and '}' end the search with -1. Reaching offset 0 returns 0, without reading
	 * that character.
	 */
	private int findArgListStart(int start) throws BadLocationException 
	{
		IDocument doc = getDocument();

		int i = 0;
		boolean inString = false, inCom1 = false, inCom2 = false;
		char c, t;
		
		for(; start > 0; start--)
		{
			c = doc.getChar(start);
			
			if(inString)
			{
				switch(c)
				{
					case '\"':
						// A quote preceded by a backslash is escaped, so the string continues.
						inString = doc.getChar(start - 1) == '\\';	
						break;
				}
			}
			else if(inCom1)
			{
				if(c == '/' && doc.getChar(start - 1) == '/')
				{
					inCom1 = false; 
					start--;
				}
			}
			else if(inCom2)
			{
				if(c == '*' && doc.getChar(start - 1) == '/')
				{
					inCom2 = false; 
					start--;
				}
			}
			else
			{
				switch(c)
				{
					case '=':
					case ':':
					case '[':
					case ']':
					case '}':
						return -1;
					case '|':
					case '{':
					{
						// Moves to the '{' of the current block, skips whitespace, and moves on to
						// the '(' before it. The name ending just before that '(' is then compared
						// with each SPECIAL selector.
						while(doc.getChar(start) != '{') { start--; }
						while(CGAScanner.isWhitespace(doc.getChar(start))) { start--; }
						while(doc.getChar(start) != '(') { start--; }
						// Selector signatures are looked up through the environment as an
						// ICGAEnvironment.
						if(!(this.getCGAEnvironment() instanceof ICGAEnvironment))
						{
							return -1;
						}
						ICGAEnvironment e = this.getCGAEnvironment();
						for(Selector s : SPECIAL)
						{
							int slen = s.getSignature(e).getName().length();
							if(!doc.get(start - slen, slen).equals(s.getSignature(e).getName())) { continue; }
							op = s.name();
							return -1;
						}
						return -1;
					}
					case '(':
						i--;
						if(i < 0) 
						{ 
							return start; 
						}
						break;
					case ')':
						i++;
						break;
					case '\"':
						inString = true; 
						break;
					case '/':
						t = doc.getChar(start - 1);
						if(t == '*') { inCom2 = true; start--; }
						break;
					case ',':
						if(i < 0) { return -1; }
						break;
				}
			}
		}
		
		return start;
	}

	
	/**
	 * Reads the identifier ending before opStart, skipping whitespace, and leaves opStart on its
	 * first character. Example: in "x = comp (" with '(' at 9, the scan steps to 8, skips to 7,
	 * collects "comp" from 7 down to 4, and ends with opStart 4.
	 */
	private String getOp() throws BadLocationException
	{
		opStart--;
		String s = "";
		while(CGAScanner.isWhitespace(getDocument().getChar(opStart))) { opStart--; }
		while(CGAScanner.isIdPart(getDocument().getChar(opStart))) 
			{ s = getDocument().getChar(opStart) + s; opStart--; }
		opStart++;
		return s;
	}
	
	
	public Vector3Df getClickLocation()
	{
		return clickLocation;
	}
	
	
	public CGAFunctionEnvironment.TemplateSet getTemplateSet()
	{
		// Computed once on first request.
		if(templateSet == null)
		{
			templateSet = getTemplateSetInternal();
		}
		return templateSet;
	}

	
	/**
	 * Decides which proposal set applies. A negative caret uses only the matcher tables.
	 * Otherwise, outside code and string partitions the result is NONE. Inside them, the caret is
	 * checked in turn against the version region, a definition header, a pending operator and the
	 * last relevant token, before falling back to the matchers.
	 */
	private CGAFunctionEnvironment.TemplateSet getTemplateSetInternal()
	{
		try
		{
			// Negative caret positions are not tied to a document offset, so only the matcher
			// tables decide.
			if(caretPosition < 0)
			{
				Object o = match("", CGACursorContextMatcher.TEMPLATE_SET_MATCHERS, null, true, true);
				
				if(o == CGAFunctionEnvironment.TemplateSet.OPERATIONS_AND_RULES)
				{
					if(caretPosition - 1 >= 0)
					{
						char c = env.getDocument().getChar(caretPosition - 1);
						if(c == '\n')
						{
							return CGAFunctionEnvironment.TemplateSet.DEFINITIONS;
						}
					}
				}

				return o instanceof CGAFunctionEnvironment.TemplateSet 
						? (CGAFunctionEnvironment.TemplateSet) o
						: CGAFunctionEnvironment.TemplateSet.NONE;
			}
			
			ITypedRegion typedRegion = TextUtilities.getPartition(env.getDocument(), 
					"com.talmetra.lang.cga.partitioner", caretPosition, true);
				
			String type = typedRegion.getType();
			
			// templates are only offered in code and string partitions
			if(IDocument.DEFAULT_CONTENT_TYPE.equals(type) ||
					CGAScanner.ContentType.CGA_STRING.name().equals(type))
			{
				// Nothing is offered before the end of the version region.
				if(caretPosition < RegionUtilities.end(env.getVersionRegion()))
				{
					return CGAFunctionEnvironment.TemplateSet.NONE;
				}
		
				CGANode node = get(NODE);
				if(node instanceof DefinitionInstance && !RegionUtilities.contains(node.getRegion(), caretPosition))
				{
					// The caret lies in a definition but outside its node region, so tokens after
					// the header's last token are scanned to the rule arrow or the '=' that starts
					// the body.
					int p = node.getTreeNode().getTokenStopIndex();
					
					if(node instanceof RuleInstance)
					{
						while(!env.getToken(++p).getText().equals("-->")) { }
						// Up to the end of the "-->" token nothing is offered; after it,
						// operations and rules are offered.
						return caretPosition < RegionUtilities.end(new CGARegion(env
							.getBuildState(node.getDefiningFile()), env.getToken(p))) 
								? CGAFunctionEnvironment.TemplateSet.NONE
								: CGAFunctionEnvironment.TemplateSet.OPERATIONS_AND_RULES;
					}
					else if(node instanceof FunctionInstance)
					{
						while(!env.getToken(++p).getText().equals("=")) { }
						return caretPosition < RegionUtilities.end(new CGARegion(env
							.getBuildState(node.getDefiningFile()), env.getToken(p))) 
								? CGAFunctionEnvironment.TemplateSet.NONE
								: CGAFunctionEnvironment.TemplateSet.FUNCTIONS;
					}
				}
				else if(node == null)
				{
					// A non-empty op from setArgPos means an argument is being typed, so parameter
					// proposals apply.
					if(this.op != null && this.op.length() > 0 && this.paramPos >= 0)
					{
						return CGAFunctionEnvironment.TemplateSet.PARAM;
					}
					// last relevant token before the caret
					int j = -1;
					// j ends on the last token scanned whose type is not 109 or -1. The scan also
					// includes the first token starting after the caret before it stops.
					for(int i = 0; i < env.getNumTokens(); i++)
					{
						Token t = env.getToken(i);
						if(t.getType() != 109 && t.getType() != -1) { j = i; }
						if(new CGARegion(env.getCompilationUnit(), env.getToken(i)).getStart() > caretPosition)
							{ break; }
					}
					
					if(j >= 0)
					{
						switch(env.getToken(j).getType())
						{
							case 78: { return CGAFunctionEnvironment.TemplateSet.OPERATIONS_AND_RULES; }
							case 100:
								{
									j--;
									// Earlier tokens of type 109 are skipped backwards before the
									// preceding token type is checked.
									while(j > 0 && env.getToken(j).getType() == 109) { j--; }
									if(env.getToken(j).getType() == 44)
									{
										return CGAFunctionEnvironment.TemplateSet.FUNCTIONS;
									}
									if(env.getToken(j).getType() == 57)
									{
										j--;
										while(j > 0 && env.getToken(j).getType() == 109) { j--; }
										if(env.getToken(j).getType() == 44)
										{
											return CGAFunctionEnvironment.TemplateSet.FUNCTIONS;
										}
									}
								}
								break;
							case 14:
								{
									j--;
									while(j > 0 && env.getToken(j).getType() == 109) { j--; }
									if(env.getToken(j).getType() == 42)
									{
										return CGAFunctionEnvironment.TemplateSet.OPERATIONS_AND_RULES;
									}
									return CGAFunctionEnvironment.TemplateSet.FLOAT_FUNCTIONS;
								}
							case 44: { return CGAFunctionEnvironment.TemplateSet.FUNCTIONS; }
							default:
								if("}".equals(env.getToken(j).getText()) || env.getToken(j).getType() == 10)
								{
									return CGAFunctionEnvironment.TemplateSet.OPERATIONS_AND_RULES;
								}
								break;
						}
					}
				}
				
				// The matcher tables decide the remaining cases.
				Object o = match("", CGACursorContextMatcher.TEMPLATE_SET_MATCHERS, null, true, true);
				
				if(o == CGAFunctionEnvironment.TemplateSet.OPERATIONS_AND_RULES)
				{
					if(caretPosition - 1 >= 0)
					{
						char c = env.getDocument().getChar(caretPosition - 1);
						// Right after a newline, OPERATIONS_AND_RULES is narrowed to DEFINITIONS.
						if(c == '\n')
						{
							return CGAFunctionEnvironment.TemplateSet.DEFINITIONS;
						}
					}
				}

				return o instanceof CGAFunctionEnvironment.TemplateSet 
						? (CGAFunctionEnvironment.TemplateSet) o
						: CGAFunctionEnvironment.TemplateSet.NONE;
			}
		}
        catch (Throwable t) 
        { 
            t.printStackTrace();
        }
        
		// Reached on an error or outside code and string partitions.
		return caretPosition < 0 ? CGAFunctionEnvironment.TemplateSet.DEFINITIONS : CGAFunctionEnvironment.TemplateSet.NONE;
	}
	
	
	public void resetChangeCollection()
	{
		// Discards pending changes without applying them; the next getChangeCollection call
		// creates a fresh one.
		changeCollection = null;
	}

	
	/**
	 * The title and refactoring flag are used only when the collection is created; later calls
	 * return the existing one and ignore them.
	 */
	public CGAChangeCollection getChangeCollection(String title, boolean refactoring)
	{
		if(changeCollection == null)
		{
			changeCollection = new CGAChangeCollection(title, refactoring);
		}
		
		return changeCollection;
	}

	
	public void applyChangeCollection()
	{
		// Does nothing without pending changes. The collection is kept after applying.
		if(changeCollection != null)
		{
			changeCollection.apply(null, true);
		}
	}

	
	public AbstractConditional getConditional(Position position)
	{
		return getConditional(get(position));
	}

	
	/**
	 * Returns the nearest AbstractConditional, starting with the node itself and walking up its
	 * parents; null if there is none.
	 */
	private AbstractConditional getConditional(CGANode n)
	{
		if(n == null) { return null; }
		if(n instanceof AbstractConditional) { return (AbstractConditional) n; }
		return getConditional(getParentNode(n));
	}

	
	/**
	 * Picks the style whose declaration in this file starts latest before the offset. Example:
	 * with declarations at 10 and 80, offset 100 gives the style declared at 80 and offset 50 the
	 * one at 10. The default style's own declarations are skipped, and it is returned when the
	 * file is unknown or nothing matches.
	 */
	private static Style getStyle(int caretPosition, CGAFunctionEnvironment env)
	{
		XFile f = env.getCompilationUnit().getDefiningFile();
		
		Style defaultStyle = env.getDefaultStyle();
		if(f == null) { return defaultStyle; }
		
		int pos = -1;
		Style style = defaultStyle;
		
		for(Style s : env.getStyles())
		{
			if(s == style) { continue; }
			
			for(StyleDecl d : s.getDeclarations())
			{
				int p = d.getRegion().getStart();
				
				if(f.equals(d.getDefiningFile()) && p >= 0 && p < caretPosition && p > pos)
				{
					pos = p;
					style = s;
				}
			}
		}
		
		return style;
	}

	
	public Style getStyle()
	{
		return style;
	}
	
	
	/**
	 * This context always reports the shape type, which init uses for the case_body default.
	 */
	public ITypedNode.CGAType getType()
	{
		return ITypedNode.CGAType.SHAPE;
	}
	
	
	@Override
	public TemplateBuffer evaluate(Template template) throws BadLocationException, TemplateException
	{
		if(!canEvaluate(template))
			return null;
		
		// The CGA translator replaces the default template translator, and the context type then
		// resolves variables such as those set in init.
		TemplateTranslator translator= new CGATemplateTranslator();
		
		TemplateBuffer buffer= translator.translate(template);
		getContextType().resolve(buffer, this);
		
		return buffer;
	}

	
	/**
	 * Reusable one-element position buffer handed to countArgs by findArgListEnd.
	 */
	private int[] argPosRef = new int[1];
	
	
	/**
	 * Scans at most 64 characters from start with countArgs and returns the offset where the scan
	 * stopped: the list's closing ')', a structural character, or start + 64. A read error returns
	 * start.
	 */
	public int findArgListEnd(int start)
	{
		int end;
		
		try
		{
			argPosRef[0] = start;
			countArgs(argPosRef, start + 64);
			end = argPosRef[0];
		}
		catch (BadLocationException e) 
		{
			end = start;
		}
		
		return end;
	}

}
