/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

import static com.esri.lang.cga.CGATokens.*;

import com.esri.lang.cga.CGACompiler;
import com.esri.lang.cga.CGAEnvironment.Selector;
import com.esri.lang.cga.CGAProblem;
import com.esri.lang.cga.ICGAEnvironment;
import com.esri.lang.cga.ast.ITypedNode.CGAType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;
import org.corebounce.io.XFile;

/**
 * Hand-written recursive-descent parser and linker of CGA rule files.
 */
public final class CGAParser
{
	private static final int[][] LEVELS = {{OR}, {AND}, {EQ, NE, LT, GT, LE, GE}, {PLUS, MINUS}, {STAR, SLASH, PERCENT}};
	private static final int ANY_FUNCTION = Style.FUNCTIONS | Style.ATTRIBUTES | Style.CONSTANTS;

	private static final class ParseError extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
		final int token;

		ParseError(String message, int token)
		{
			super(message, null, false, false);
			this.token = token;
		}
	}

	private final CGACompilationUnit cu;
	private final List<Token> toks;
	private final int[] sig;
	private final CGACompiler.ImportResolver resolver;
	private final Deque<CGANode> open = new ArrayDeque<>();
	private int pos, last = -1, annotStart = -1;
	private Style style;
	private DefinitionInstance current;

	private CGAParser(CGACompilationUnit cu, CGACompiler.ImportResolver resolver)
	{
		this.cu = cu;
		this.toks = cu.getTokens();
		this.resolver = resolver;
		this.sig = toks.stream().filter(t -> t.getType() != HIDDEN).mapToInt(Token::getTokenIndex).toArray();
		this.style = cu.getDefaultStyle();
	}

	public static CGACompilationUnit compile(ICGAEnvironment env, XFile file, String text, CGACompiler.ImportResolver resolver)
	{
		CGACompilationUnit cu = new CGACompilationUnit(env, file, text == null ? "" : text);
		CGAParser p = new CGAParser(cu, resolver);
		p.parse();
		p.link();
		return cu;
	}

	// ---- token access

	private int idx(int k)
	{
		return sig[Math.min(pos + k, sig.length - 1)];
	}

	private int t(int k)
	{
		return toks.get(idx(k)).getType();
	}

	private String x(int k)
	{
		return toks.get(idx(k)).getText();
	}

	private int next()
	{
		last = idx(0);
		if(pos < sig.length - 1) { pos++; }
		return last;
	}

	/** Whether token k directly follows the token before it. */
	private boolean adjacent(int k)
	{
		return idx(k) == (k == 0 ? last : idx(k - 1)) + 1;
	}

	private ParseError error(String message)
	{
		return new ParseError(message, idx(0));
	}

	private int expect(int type, String what)
	{
		if(t(0) != type)
		{
			throw error("'" + what + "' expected instead of '" + (t(0) == EOF ? "end of file" : x(0)) + "'");
		}
		return next();
	}

	// ---- node building

	private <T extends CGANode> T open(T n)
	{
		n.unit = cu;
		n.start = idx(0);
		if(!open.isEmpty()) { open.peek().add(n); }
		open.push(n);
		return n;
	}

	private <T extends CGANode> T leaf(T n)
	{
		open(n);
		next();
		close();
		return n;
	}

	/** Ends the innermost open node at the last consumed token. */
	private CGANode close()
	{
		CGANode n = open.pop();
		if(n.stop >= 0) { n.fullStop = Math.max(last, n.stop); }
		else { n.stop = last; }
		return n;
	}

	private void problem(int severity, String message, CGANode n)
	{
		cu.problem(severity, message, n.start, n.stop);
	}

	// ---- top level

	private void parse()
	{
		while(t(0) != EOF)
		{
			int top = pos;
			try
			{
				top();
			}
			catch(ParseError e)
			{
				cu.problem(CGAProblem.ERROR, e.getMessage(), e.token, e.token);
				while(!open.isEmpty()) { close(); }
				current = null;
				annotStart = -1;
				if(pos == top || !atLineStart(idx(0)) || !startsTop(t(0))) { next(); }
				while(t(0) != EOF && !(atLineStart(idx(0)) && startsTop(t(0)))) { next(); }
			}
		}
	}

	private boolean atLineStart(int i)
	{
		int s = start(toks.get(i));
		return s == 0 || cu.getText().charAt(s - 1) == '\n';
	}

	private static boolean startsTop(int type)
	{
		return type == ID || type == ATTR || type == CONST || type == STYLE || type == IMPORT || type == VERSION || type == ANNOT;
	}

	private void top()
	{
		if(t(0) != ANNOT && t(0) != ATTR && t(0) != CONST && t(0) != ID) { annotStart = -1; }
		switch(t(0))
		{
			case VERSION:
				cu.versionStart = next();
				cu.versionStop = expect(STRING, "version string");
				break;
			case IMPORT:
				parseImport();
				break;
			case STYLE:
				parseStyle();
				break;
			case ANNOT:
				if(annotStart < 0) { annotStart = idx(0); }
				next();
				expect(ID, "annotation name");
				if(t(0) == LPAREN) { skipParens(); }
				break;
			case ATTR:
			case CONST:
				int kind = t(0) == ATTR ? FunctionInstance.ATTRIBUTE : FunctionInstance.CONSTANT;
				if(t(1) != ID) { next(); throw error("name expected"); }
				FunctionInstance f = beginDef(new FunctionInstance(x(1), kind));
				next();
				f.stop = next();
				f.arrow = expect(ASSIGN, "=");
				body(false);
				endDef();
				break;
			case ID:
				int end = skipHeader(pos);
				boolean rule = pos + 1 >= sig.length || toks.get(sig[end]).getType() != ASSIGN;
				DefinitionInstance d = beginDef(rule ? new RuleInstance(x(0)) : new FunctionInstance(x(0), FunctionInstance.FUNCTION));
				d.stop = next();
				if(t(0) == LPAREN) { params(d); }
				if(t(0) == WITH) { locals(); }
				d.arrow = rule ? expect(ARROW, "-->") : expect(ASSIGN, "=");
				body(rule);
				endDef();
				break;
			default:
				throw error("unexpected '" + x(0) + "'");
		}
	}

	private void skipParens()
	{
		int depth = 0;
		do
		{
			depth += t(0) == LPAREN ? 1 : t(0) == RPAREN ? -1 : 0;
			next();
		}
		while(depth > 0 && t(0) != EOF);
	}

	/** The position in sig after "name (params) with (locals)" starting at position p. */
	private int skipHeader(int p)
	{
		p++;
		for(int round = 0; round < 2; round++)
		{
			if(round == 1 && p < sig.length && toks.get(sig[p]).getType() == WITH) { p++; }
			if(p < sig.length && toks.get(sig[p]).getType() == LPAREN)
			{
				for(int depth = 0; p < sig.length - 1; p++)
				{
					int type = toks.get(sig[p]).getType();
					depth += type == LPAREN ? 1 : type == RPAREN ? -1 : 0;
					if(depth == 0 || type == ARROW || type == ASSIGN) { break; }
				}
				p++;
			}
		}
		return Math.min(p, sig.length - 1);
	}

	private boolean definitionAhead()
	{
		int type = toks.get(sig[skipHeader(pos)]).getType();
		return type == ARROW || type == ASSIGN;
	}

	private <T extends DefinitionInstance> T beginDef(T d)
	{
		d.style = style;
		open(d);
		d.fullStart = leadingComments(annotStart >= 0 ? annotStart : d.start);
		annotStart = -1;
		cu.roots.add(d);
		current = d;
		return d;
	}

	private void endDef()
	{
		close();
		current = null;
	}

	/** The first of the comment tokens directly before token i (no blank line between), else i. */
	private int leadingComments(int i)
	{
		int best = i;
		for(int j = i - 1; j >= 0 && toks.get(j).getType() == HIDDEN; j--)
		{
			String s = toks.get(j).getText();
			if(s.startsWith("/")) { best = j; }
			else if(s.indexOf('\n') != s.lastIndexOf('\n')) { break; }
		}
		return best;
	}

	private void parseImport()
	{
		int kw = next();
		Import imp = new Import();
		imp.unit = cu;
		if(t(0) == ID && t(1) == COLON)
		{
			imp.prefix = x(0);
			imp.start = imp.stop = next();
			next();
		}
		open.push(imp);
		imp.path = leaf(new StrLiteral());
		if(toks.get(imp.path.start).getType() != STRING)
		{
			open.pop();
			throw new ParseError("import path expected", imp.path.start);
		}
		open.pop();
		if(imp.stop < 0) { imp.start = imp.stop = imp.path.start; }
		imp.fullStart = leadingComments(kw);
		imp.fullStop = last;
		imp.name = imp.prefix;
		cu.roots.add(imp);
		cu.imports.add(imp);
		CGACompilationUnit target = resolver == null ? null : resolver.resolve(cu.getFile(), imp.path.getValue());
		if(target == null)
		{
			problem(CGAProblem.ERROR, "cannot resolve import \"" + imp.path.getValue() + "\"", imp.path);
		}
		imp.referent = target;
	}

	private void parseStyle()
	{
		int kw = next();
		int n = expect(ID, "style name");
		StyleDecl d = new StyleDecl(toks.get(n).getText());
		d.unit = cu;
		d.start = kw;
		d.stop = n;
		if(t(0) == EXTENDS)
		{
			next();
			d.base = expect(ID, "base style name");
		}
		d.fullStop = last;
		Style s = cu.getStyle(d.name);
		if(s == null)
		{
			s = new Style(cu, d.name);
			cu.styles.add(s);
		}
		if(s.start < 0)
		{
			s.start = kw;
			s.stop = n;
		}
		s.decls.add(d);
		d.style = s;
		style = s;
		cu.roots.add(d);
	}

	private void params(DefinitionInstance d)
	{
		next();
		while(t(0) != RPAREN)
		{
			if(t(0) != ID) { throw error("parameter name expected"); }
			leaf(new FormalParameter(x(0)));
			if(t(0) != COMMA) { break; }
			next();
		}
		expect(RPAREN, ")");
	}

	private void locals()
	{
		next();
		expect(LPAREN, "(");
		while(t(0) == ID)
		{
			open(new FormalParameter(x(0)));
			next();
			expect(DEFINE, ":=");
			expr();
			close();
			if(t(0) == COMMA) { next(); }
		}
		expect(RPAREN, ")");
	}

	// ---- bodies

	private void body(boolean rule)
	{
		if(t(0) == CASE)
		{
			open(rule ? new RuleConditional() : new FunctionConditional());
			while(t(0) == CASE)
			{
				open(new CaseLabel());
				next();
				expr();
				expect(COLON, ":");
				body(rule);
				close();
			}
			elseBranch(rule, true);
			close();
		}
		else if(t(0) == FLOAT && t(1) == PERCENT)
		{
			open(rule ? new PRuleConditional() : new PFunctionConditional());
			while(t(0) == FLOAT && t(1) == PERCENT)
			{
				open(new CaseLabel());
				leaf(new FloatLiteral(Double.parseDouble(x(0))));
				next();
				expect(COLON, ":");
				body(rule);
				close();
			}
			elseBranch(rule, false);
			close();
		}
		else if(rule)
		{
			operations(true);
		}
		else
		{
			expr();
		}
	}

	private void elseBranch(boolean rule, boolean required)
	{
		if(t(0) == ELSE)
		{
			open(new Else());
			next();
			expect(COLON, ":");
			body(rule);
			close();
		}
		else if(required)
		{
			throw error("'else' expected");
		}
	}

	private void operations(boolean required)
	{
		open(new OperationSequence());
		int n = 0;
		for(; t(0) == LBRACKET || (t(0) == ID && !definitionAhead()); n++)
		{
			operation();
		}
		if(n == 0 && required) { throw error("operation or rule expected"); }
		close();
	}

	private void operation()
	{
		if(t(0) == LBRACKET)
		{
			open(new Stacked());
			next();
			operations(false);
			expect(RBRACKET, "]");
			close();
			return;
		}
		String name = x(0);
		boolean call = t(1) == LPAREN;
		Invocation inv = open(!call ? new Invocation()
			: name.equals("split") ? new Split()
			: name.equals("splitArea") ? new SplitArea()
			: name.equals("comp") ? new RuleCompSplit()
			: name.startsWith("setback") ? new Setback()
			: name.matches("shape[LUO]") ? new ShapeLUO()
			: name.equals("innerRectangle") ? new InnerRectangle()
			: name.equals("splitAndSetbackPerimeter") ? new SplitAndSetbackPerimeter()
			: name.equals("scatter") ? new Scatter() : new Invocation());
		inv.name = qualifiedName();
		inv.style = style;
		if(t(0) == LPAREN) { inv.argc = args(inv); }
		if(inv instanceof Split)
		{
			expect(LBRACE, "{");
			splitEntries();
			expect(RBRACE, "}");
			if(t(0) == STAR) { next(); }
		}
		else if(inv instanceof CombineSplit)
		{
			combineEntries((CombineSplit) inv, true);
		}
		else if(inv instanceof Scatter)
		{
			expect(LBRACE, "{");
			operations(false);
			expect(RBRACE, "}");
		}
		close();
	}

	private String qualifiedName()
	{
		StringBuilder b = new StringBuilder(x(0));
		expect(ID, "name");
		while(t(0) == DOT && adjacent(0) && t(1) == ID && adjacent(1))
		{
			next();
			b.append('.').append(x(0));
			next();
		}
		return b.toString();
	}

	private int args(Reference r)
	{
		next();
		int n = 0;
		while(t(0) != RPAREN)
		{
			Set<String> allowed = new LinkedHashSet<>();
			for(Signature s : Signature.getBuiltins(r.name)) { allowed.addAll(s.getParamConstraints(n)); }
			if(!allowed.isEmpty() && t(0) == ID && (t(1) == COMMA || t(1) == RPAREN))
			{
				SelectorStr s = leaf(new SelectorStr());
				if(!allowed.contains(s.toString()))
				{
					problem(CGAProblem.ERROR, "'" + s + "' is not one of " + String.join(", ", allowed), s);
				}
			}
			else
			{
				expr();
			}
			n++;
			if(t(0) != COMMA) { break; }
			next();
		}
		expect(RPAREN, ")");
		return n;
	}

	private void splitEntries()
	{
		do
		{
			open(new SplitNode());
			if(t(0) == LBRACE)
			{
				next();
				splitEntries();
				expect(RBRACE, "}");
				if(t(0) == STAR) { next(); }
			}
			else
			{
				if(t(0) == TILDE || t(0) == QUOTE) { next(); }
				expr();
				expect(COLON, ":");
				operations(true);
			}
			close();
		}
		while(t(0) == BAR && next() >= 0);
	}

	private void combineEntries(CombineSplit op, boolean rule)
	{
		op.selector = selectorOf(op);
		expect(LBRACE, "{");
		do
		{
			open(new CombineSplitNode());
			if(t(0) == ID && (t(1) == COLON || t(1) == ASSIGN))
			{
				SelectorStr s = leaf(new SelectorStr());
				List<String> names = op.selector == null ? List.of() : op.selector.getNames();
				if(!names.isEmpty() && !names.contains(s.toString()))
				{
					problem(CGAProblem.ERROR, "'" + s + "' is not a selector of " + op.name, s);
				}
			}
			else
			{
				expr();
			}
			if(t(0) == ASSIGN) { next(); }
			else { expect(COLON, ":"); }
			if(rule) { operations(true); }
			else { expr(); }
			close();
		}
		while(t(0) == BAR && next() >= 0);
		expect(RBRACE, "}");
	}

	private Selector selectorOf(CombineSplit op)
	{
		if(op instanceof RuleCompSplit) { return Selector.COMP; }
		CGANode[] args = op.getParams();
		if(op instanceof FunctionCompSplit)
		{
			String type = args.length > 0 ? args[0].toString() : "f";
			return type.equals("e") ? Selector.B_COMP : type.equals("v") ? Selector.S_COMP : Selector.F_COMP;
		}
		Selector byName = null, byCount = null;
		for(Selector s : Selector.valuesro())
		{
			Signature sig = s.getSignature(null);
			if(!sig.getName().equals(op.name)) { continue; }
			if(byName == null) { byName = s; }
			if(sig.getParamCount() != args.length) { continue; }
			if(byCount == null) { byCount = s; }
			boolean arrays = true;
			for(int i = 0; i < args.length; i++)
			{
				arrays &= (sig.getParamType(i) == CGAType.FLOAT_ARRAY) == (args[i] instanceof Call && "[]".equals(((Call) args[i]).name));
			}
			if(arrays) { return s; }
		}
		return byCount != null ? byCount : byName;
	}

	// ---- expressions

	private CGANode expr()
	{
		return binary(0);
	}

	private CGANode binary(int level)
	{
		if(level == LEVELS.length) { return unary(); }
		CGANode left = binary(level + 1);
		while(contains(LEVELS[level], t(0)))
		{
			Call c = new Call();
			c.unit = cu;
			c.start = left.start;
			c.name = x(0);
			c.builtin = Signature.create(level < 3 ? CGAType.BOOL : CGAType.FLOAT, c.name, 2);
			CGANode p = left.parent;
			p.children.set(p.children.indexOf(left), c);
			c.parent = p;
			c.add(left);
			open.push(c);
			next();
			binary(level + 1);
			close();
			left = c;
		}
		return left;
	}

	private static boolean contains(int[] types, int type)
	{
		for(int t : types)
		{
			if(t == type) { return true; }
		}
		return false;
	}

	private CGANode unary()
	{
		if(t(0) == MINUS || t(0) == NOT)
		{
			Call c = open(new Call());
			c.name = x(0);
			c.builtin = Signature.create(t(0) == NOT ? CGAType.BOOL : CGAType.FLOAT, c.name, 1);
			next();
			unary();
			return close();
		}
		switch(t(0))
		{
			case FLOAT:
				return leaf(new FloatLiteral(Double.parseDouble(x(0))));
			case STRING:
				return leaf(new StrLiteral());
			case TRUE:
			case FALSE:
				return leaf(new BoolLiteral(t(0) == TRUE));
			case LPAREN:
				next();
				CGANode n = expr();
				expect(RPAREN, ")");
				return n;
			case LBRACKET:
				Call a = open(new Call());
				a.name = "[]";
				next();
				int count = 0;
				for(; t(0) != RBRACKET; count++)
				{
					expr();
					if(t(0) != COMMA) { count++; break; }
					next();
				}
				expect(RBRACKET, "]");
				a.builtin = Signature.create(CGAType.UNKNOWN, a.name, count);
				return close();
			case ID:
				if(atLineStart(idx(0)) && definitionAhead()) { throw error("expression expected"); }
				FormalParameter param = findParameter(x(0));
				if(param != null && !(t(1) == DOT && adjacent(1)) && t(1) != LPAREN)
				{
					ParameterReference r = leaf(new ParameterReference());
					r.name = param.name;
					r.referent = param;
					return r;
				}
				boolean comp = x(0).equals("comp") && t(1) == LPAREN;
				Reference r = open(comp ? new FunctionCompSplit() : new Call());
				r.name = qualifiedName();
				if(t(0) == LPAREN)
				{
					int argc = args(r);
					if(comp) { ((FunctionCompSplit) r).argc = argc; }
				}
				if(comp) { combineEntries((FunctionCompSplit) r, false); }
				return close();
			default:
				throw error("expression expected instead of '" + (t(0) == EOF ? "end of file" : x(0)) + "'");
		}
	}

	private FormalParameter findParameter(String name)
	{
		if(current != null)
		{
			for(CGANode c : current.children)
			{
				if(c instanceof FormalParameter && ((FormalParameter) c).name.equals(name)) { return (FormalParameter) c; }
			}
		}
		return null;
	}

	// ---- linking

	private void link()
	{
		Style def = cu.getDefaultStyle();
		for(Style s : cu.styles)
		{
			for(StyleDecl d : s.decls)
			{
				if(d.base < 0) { continue; }
				Style b = cu.getStyle(toks.get(d.base).getText());
				if(b == null || b == s)
				{
					cu.problem(CGAProblem.ERROR, "unknown base style '" + toks.get(d.base).getText() + "'", d.base, d.base);
				}
				else if(s.base == null)
				{
					s.base = b;
				}
			}
			if(s != def && s.base == null) { s.base = def; }
		}
		for(CGANode n : cu.roots)
		{
			if(!(n instanceof DefinitionInstance)) { continue; }
			DefinitionInstance d = (DefinitionInstance) n;
			int pc = d.getParamCount();
			Map<Integer, Definition> m = d.style.definitions.computeIfAbsent(d.name, k -> new java.util.LinkedHashMap<>());
			Definition dn = m.get(pc);
			if(dn == null)
			{
				dn = new Definition(d.style, d.name, pc, false);
				dn.unit = cu;
				dn.start = d.start;
				dn.stop = d.arrow >= 0 ? d.arrow : d.stop;
				m.put(pc, dn);
			}
			else
			{
				problem(CGAProblem.ERROR, "duplicate definition of '" + d.name + "' with " + pc + " parameters", d);
			}
			dn.instances.add(d);
			d.definition = dn;
			if(d instanceof RuleInstance) { d.signature = Signature.create(CGAType.SHAPE, d.name, pc); }
		}
		for(Style s : cu.styles) { inherit(s, new HashSet<>()); }
		for(CGANode n : cu.roots) { resolve(n); }
		for(CGANode n : cu.roots)
		{
			if(n instanceof FunctionInstance) { signature((FunctionInstance) n, new HashSet<>()); }
			n.buildTree();
		}
		for(Style s : cu.styles)
		{
			if(s.start >= 0) { s.tree = tree(s.start, s.stop); }
			for(Map<Integer, Definition> m : s.definitions.values())
			{
				for(Definition d : m.values()) { d.tree = tree(d.start, d.stop); }
			}
		}
		cu.tree = tree(0, toks.size() - 1);
	}

	private CommonTree tree(int start, int stop)
	{
		CommonTree t = new CommonTree(toks.get(start));
		t.setTokenStartIndex(start);
		t.setTokenStopIndex(stop);
		return t;
	}

	/** Adds the base style's definitions that s does not override, as synthetic definitions. */
	private void inherit(Style s, Set<Style> seen)
	{
		if(s.base == null || !seen.add(s)) { return; }
		inherit(s.base, seen);
		for(Map<Integer, Definition> bm : s.base.definitions.values())
		{
			for(Definition b : bm.values())
			{
				Map<Integer, Definition> m = s.definitions.computeIfAbsent(b.name, k -> new java.util.LinkedHashMap<>());
				if(m.containsKey(b.paramCount)) { continue; }
				Definition d = new Definition(s, b.name, b.paramCount, true);
				d.unit = b.unit;
				d.start = b.start;
				d.stop = b.stop;
				d.instances.addAll(b.instances);
				m.put(b.paramCount, d);
			}
		}
	}

	private void resolve(CGANode n)
	{
		for(CGANode c : n.children) { resolve(c); }
		if(!(n instanceof Invocation || n instanceof Call) || ((Reference) n).builtin != null) { return; }
		Reference r = (Reference) n;
		boolean rule = n instanceof Invocation;
		int argc = rule ? ((Invocation) n).argc : n.children.size();
		Style s = styleOf(n);
		int dot = r.name.indexOf('.');
		if(dot > 0)
		{
			for(Import i : cu.imports)
			{
				if(i.prefix.equals(r.name.substring(0, dot)))
				{
					r.prefix = i.prefix + ".";
					r.name = r.name.substring(dot + 1);
					if(i.referent == null) { return; }
					CGACompilationUnit target = (CGACompilationUnit) i.referent;
					s = target.getStyle(s.getName()) != null ? target.getStyle(s.getName()) : target.getDefaultStyle();
					break;
				}
			}
		}
		Definition d = s.lookup(r.name, argc, rule ? Style.RULES : ANY_FUNCTION);
		if(d == null && r.prefix.isEmpty())
		{
			for(Import i : cu.imports)
			{
				if(d == null && i.prefix.isEmpty() && i.referent != null)
				{
					d = ((CGACompilationUnit) i.referent).getDefaultStyle().lookup(r.name, argc, rule ? Style.RULES : ANY_FUNCTION);
				}
			}
		}
		if(d != null)
		{
			r.referent = d.getAnyInstance();
			return;
		}
		boolean other = false;
		for(Signature b : r.prefix.isEmpty() ? Signature.getBuiltins(r.name) : List.<Signature>of())
		{
			if(b.getParamCount() == argc && b.isRuleOrOperation() == rule)
			{
				r.builtin = b;
				return;
			}
			other = true;
		}
		if(other || s.lookup(r.name, -1, rule ? Style.RULES : ANY_FUNCTION) != null)
		{
			problem(CGAProblem.ERROR, "'" + r + "' does not take " + argc + " arguments", r);
		}
		else if(rule && argc == 0)
		{
			problem(CGAProblem.WARNING, "undefined rule '" + r + "', the shape is a leaf", r);
		}
		else
		{
			problem(CGAProblem.ERROR, "undefined " + (rule ? "rule or operation '" : "function or attribute '") + r + "'", r);
		}
	}

	private Style styleOf(CGANode n)
	{
		for(; n != null; n = n.parent)
		{
			if(n instanceof DefinitionInstance) { return ((DefinitionInstance) n).style; }
		}
		return cu.getDefaultStyle();
	}

	private Signature signature(FunctionInstance f, Set<FunctionInstance> busy)
	{
		if(f.signature == null)
		{
			CGAType type = CGAType.UNKNOWN;
			if(busy.add(f) && !f.children.isEmpty())
			{
				type = typeOf(f.children.get(f.children.size() - 1), busy);
			}
			f.signature = Signature.create(type, f.name, f.getParamCount());
		}
		return f.signature;
	}

	private CGAType typeOf(CGANode n, Set<FunctionInstance> busy)
	{
		if(n instanceof FloatLiteral) { return CGAType.FLOAT; }
		if(n instanceof BoolLiteral) { return CGAType.BOOL; }
		if(n instanceof StrLiteral) { return CGAType.STR; }
		if(n instanceof AbstractConditional)
		{
			CGANode[] cases = ((AbstractConditional) n).getCases();
			return cases.length == 0 || cases[0].children.isEmpty() ? CGAType.UNKNOWN
				: typeOf(cases[0].children.get(cases[0].children.size() - 1), busy);
		}
		if(n instanceof Call)
		{
			Call c = (Call) n;
			if("[]".equals(c.name))
			{
				CGAType e = c.children.isEmpty() ? CGAType.UNKNOWN : typeOf(c.children.get(0), busy);
				return e == CGAType.FLOAT ? CGAType.FLOAT_ARRAY : e == CGAType.BOOL ? CGAType.BOOL_ARRAY
					: e == CGAType.STR ? CGAType.STR_ARRAY : CGAType.UNKNOWN;
			}
			if("+".equals(c.name) && c.children.size() == 2
				&& (typeOf(c.children.get(0), busy) == CGAType.STR || typeOf(c.children.get(1), busy) == CGAType.STR))
			{
				return CGAType.STR;
			}
			if(c.builtin != null) { return c.builtin.getReturnType(); }
			if(c.referent instanceof FunctionInstance)
			{
				FunctionInstance f = (FunctionInstance) c.referent;
				return f.unit == cu ? signature(f, busy).getReturnType()
					: f.signature == null ? CGAType.UNKNOWN : f.signature.getReturnType();
			}
		}
		return CGAType.UNKNOWN;
	}
}
