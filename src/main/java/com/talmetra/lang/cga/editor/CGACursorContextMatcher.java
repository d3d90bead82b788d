/*
 * Maps the shape of the syntax tree around a cursor to an editor action or a template set. Each
 * matcher holds four type patterns: the node before the cursor, the node at it, the node after it,
 * and the parent of the node at it. It also holds either a static handler method found by
 * reflection or a fixed result object. The match methods read those types from a CGACursorContext,
 * test each slot with one shared type test, and then return the fixed result or the handler's
 * return value, with null meaning no match. Four public tables hold ready-made matchers, and a
 * second match form compares two matchers' patterns instead of a context.
 */
package com.talmetra.lang.cga.editor;

import com.esri.lang.cga.ast.AbstractConditional;
import com.esri.lang.cga.ast.AbstractSplit;
import com.esri.lang.cga.ast.BoolLiteral;
import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.Call;
import com.esri.lang.cga.ast.CaseLabel;
import com.esri.lang.cga.ast.CombineSplit;
import com.esri.lang.cga.ast.CombineSplitNode;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.Else;
import com.esri.lang.cga.ast.FloatLiteral;
import com.esri.lang.cga.ast.FormalParameter;
import com.esri.lang.cga.ast.FunctionConditional;
import com.esri.lang.cga.ast.FunctionInstance;
import com.esri.lang.cga.ast.ICGANode;
import com.esri.lang.cga.ast.IInvocation;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.InnerRectangle;
import com.esri.lang.cga.ast.Invocation;
import com.esri.lang.cga.ast.Literal;
import com.esri.lang.cga.ast.OperationSequence;
import com.esri.lang.cga.ast.PFunctionConditional;
import com.esri.lang.cga.ast.PRuleConditional;
import com.esri.lang.cga.ast.ParameterReference;
import com.esri.lang.cga.ast.RuleCompSplit;
import com.esri.lang.cga.ast.RuleConditional;
import com.esri.lang.cga.ast.RuleInstance;
import com.esri.lang.cga.ast.Scatter;
import com.esri.lang.cga.ast.SelectorStr;
import com.esri.lang.cga.ast.Setback;
import com.esri.lang.cga.ast.ShapeLUO;
import com.esri.lang.cga.ast.Split;
import com.esri.lang.cga.ast.SplitArea;
import com.esri.lang.cga.ast.SplitNode;
import com.esri.lang.cga.ast.Stacked;
import com.esri.lang.cga.ast.StrLiteral;
import com.talmetra.lang.cga.CGAFunctionEnvironment;
import com.talmetra.text.cga.CGARefactoringUtils;

import java.lang.reflect.Method;
import java.util.List;

import org.corebounce.rcp.Log;
import org.corebounce.util.ClassUtilities;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Instances do not change after construction, since every field is final and set in a constructor.
 * In the tables, a slot of ANY accepts anything, a slot of null demands that the context reports
 * no type for that position, and a class accepts that class or any subtype. Rows with the same
 * node slot are told apart by their pre, post or parent slot; for example, the completion rows for
 * CaseLabel call insertPCase under PRuleConditional and insertCase under RuleConditional. Because
 * a failed match returns null, a caller scanning a table in array order gets the first matching
 * row, which is why rows carry notes on what must come first.
 */
public class CGACursorContextMatcher {
    
    /**
     * Wildcard sentinel, compared by identity in the private match helper. It must stay above the
     * tables: static fields are set in textual order, and the tables pass it to constructors. It
     * is also the default parentType of the five-argument method constructor.
     */
    public static final Class<ANY> ANY = ANY.class;
    
    /**
     * Exists only so that its Class object can serve as the wildcard; this file never creates an
     * instance. Extending CGANode lets ANY.class fit every slot, including parentType, which is
     * typed Class<? extends CGANode>. As a nested class of its own, it cannot be equal to a real
     * AST node type.
     */
    static final class ANY extends CGANode {
        protected ANY() {
            // No real node backs the sentinel, so the parent constructor gets null.
            super(null);
        }
    }

    /**
     * Read during class initialization from the plug-in activator, so the activator must exist
     * before this class loads. It sits above the tables because the method-based constructor may
     * log while they are built, and a field declared further down would still be null at that
     * point.
     */
    private static final Log log = Activator.getDefault().log;
    
    /**
     * Pattern for the parent of the node at the cursor, tested against
     * context.getParentType(NODE). Method-based matchers built with five arguments get ANY here.
     * Template-set rows set it explicitly, and a null there only matches when the context reports
     * no parent type.
     */
    private final Class<? extends CGANode> parentType;
    /**
     * Patterns for the nodes before, at and after the cursor, read from the context at PRE_NODE,
     * NODE and POST_NODE. Each is ANY, null or a class, and is judged by the rules of the private
     * match helper.
     */
    private final Class<? extends ICGANode> preType;
    private final Class<? extends ICGANode> nodeType;
    /**
     * Some invocation and template rows key mainly on this slot, as (ANY, ANY, IInvocation) does,
     * since the wildcards leave the post node as the only real test.
     */
    private final Class<? extends ICGANode> postType;
    
    /**
     * Handler resolved by reflection. It is null when the matcher carries a fixed result or when
     * the lookup failed. It is invoked with a null target, so only a static handler can be called
     * successfully.
     */
    private final Method method;
    /**
     * Fixed answer returned on a match without calling anything; when non-null it takes precedence
     * over method. Only the template-set constructor sets it, and the tables pass a
     * CGAFunctionEnvironment.TemplateSet value there.
     */
    private final Object result;
    
    //////////////////////////////////
    // node matchers (any position cursor at) 
    
    public static final CGACursorContextMatcher[] POS_MATCHERS = new CGACursorContextMatcher[] {
                // ANY Case -> ? -> ANY (in case firthly refactored to Call)
                new CGACursorContextMatcher(ANY, CaseLabel.class, ANY, CGACursorContext.class, "nodeStart"),
                
                // ANY Else -> ? -> ANY (in case firthly refactored to Call)
                new CGACursorContextMatcher(ANY, Else.class, ANY, CGACursorContext.class, "nodeStart"),
                
                // SplitNode -> Split|SplitArea -> SplitNode -> ? // must be before AbstractSplit rule
                new CGACursorContextMatcher(SplitNode.class, Split.class, ANY, CGACursorContext.class, "preNodeEnd"),
                
                // ? -> SplitNode -> ANY // must be before AbstractSplit rule
                new CGACursorContextMatcher(SelectorStr.class, SplitNode.class, ANY, CGACursorContext.class, "nodeStartFull"),

                // ? -> SplitNode -> ANY // must be before AbstractSplit rule
                new CGACursorContextMatcher(IInvocation.class, SplitNode.class, ANY, CGACursorContext.class, "preNodeEnd"),

                // IInvocation -> Split|SplitArea -> SplitNode -> ? // must be before AbstractSplit rule
                new CGACursorContextMatcher(IInvocation.class, Split.class, ANY, CGACursorContext.class, "preNodeEnd"),
                
                // ANY -> Split|SplitArea -> ANY
                new CGACursorContextMatcher(ANY, Split.class, ANY, CGACursorContext.class, "splitOpStart"),

                // CombineSplitNode -> CombineSplit -> CombineSplitNode -> ? // must be before AbstractCombine rule
                new CGACursorContextMatcher(CombineSplitNode.class, CombineSplit.class, ANY, CGACursorContext.class, "preNodeEnd"),
                
                // ? -> CombineSplitNode -> ANY
                new CGACursorContextMatcher(SelectorStr.class, CombineSplitNode.class, null, CGACursorContext.class, "nodeStart"),

                // ? -> CombineSplitNode -> ANY
                new CGACursorContextMatcher(FloatLiteral.class, CombineSplitNode.class, null, CGACursorContext.class, "nodeStart"),

                // ? -> CombineSplitNode -> ANY
                new CGACursorContextMatcher(Call.class, CombineSplitNode.class, null, CGACursorContext.class, "nodeStart"),

                // ? -> CombineSplitNode -> ANY
                new CGACursorContextMatcher(ParameterReference.class, CombineSplitNode.class, null, CGACursorContext.class, "nodeStart"),

                // IInvocation -> CombineSplitNode -> ? // must be before AbstractCombine rule
                new CGACursorContextMatcher(IInvocation.class, CombineSplitNode.class, null, CGACursorContext.class, "preNodeEnd"),

                // IInvocation -> CombineSplitNode -> ANY // must be before AbstractCombine rule
                new CGACursorContextMatcher(IInvocation.class, CombineSplitNode.class, ANY, CGACursorContext.class, "preNodeEnd"),

                // OperationSequence -> CombineSplitNode -> ANY
                new CGACursorContextMatcher(OperationSequence.class, CombineSplitNode.class, ANY, CGACursorContext.class, "preNodeEnd"),
                
                
                // ANY -> AbstractCombine(CombineSplit, RuleCompSplit,..) -> ANY
                new CGACursorContextMatcher(ANY, CombineSplit.class, ANY, CGACursorContext.class, "splitOpStart"),
                
                // ANY -> Scatter -> ?
                new CGACursorContextMatcher(ANY, Scatter.class, null, CGACursorContext.class, "preNodeEnd"),

                // ANY -> Scatter -> ANY
                new CGACursorContextMatcher(ANY, Scatter.class, ANY, CGACursorContext.class, "postNodeStart"),

                // ANY -> IInvocation -> ANY // must be after Scatter
                new CGACursorContextMatcher(ANY, IInvocation.class, ANY, CGACursorContext.class, "nodeEndIfNotSingle"),
                
                // ANY -> Call !(DefinitionInstance) -> ANY // must be after IInvovation
                new CGACursorContextMatcher(ANY, Call.class, ANY, CGACursorContext.class, "nodeStart"),
                
                // ? -> DefinitionInstance -> ANY // must be before ? -> CGANode -> ANY rule
                new CGACursorContextMatcher(null, DefinitionInstance.class, null, CGACursorContext.class, "nodeStart"),

                // ? -> DefinitionInstance -> CGANode // must be before -> CGANode -> ANY rule
                new CGACursorContextMatcher(null, DefinitionInstance.class, CGANode.class, CGACursorContext.class, "postNodeStart"),
                
                // ANY -> Stacked -> ANY
                new CGACursorContextMatcher(ANY, Stacked.class, ANY, CGACursorContext.class, "nodeStart1"),

                // _ -> ? -> _
                new CGACursorContextMatcher(CGANode.class, null, null, CGACursorContext.class, "preNodeEnd"),
                
                // ANY -> OperationSequence(in condition) -> POST
                new CGACursorContextMatcher(ANY, OperationSequence.class, ANY, CGACursorContext.class, "postNodeStart", AbstractConditional.class),
                
                // _ -> OperationSequence -> ANY
                new CGACursorContextMatcher(CGANode.class, OperationSequence.class, ANY, CGACursorContext.class, "preNodeEnd"),
                
                //.node1(node2) -> _ -> [FLT if not last parameter]
                new CGACursorContextMatcher(IInvocation.class, null, DefinitionInstance.class, CGACursorContext.class, "preNodeEnd"),
                
                //.node1(node2,node3...) -> _ -> [FLT if not last parameter]
                new CGACursorContextMatcher(OperationSequence.class, null, DefinitionInstance.class, CGACursorContext.class, "preNodeEnd"),
                
                // ANY -> ANY -> CGANode
                new CGACursorContextMatcher(ANY, ANY, CGANode.class, CGACursorContext.class, "postNodeStart"), 
                
                // Any -> Literal -> Any // must be at the end
                new CGACursorContextMatcher(ANY, Literal.class, ANY, CGACursorContext.class, "nodeStart"),

            };
    
    //////////////////////////////////
    // invocation matchers (cursor inside invocation or just ahead of selection)
    
    public static final CGACursorContextMatcher[] INVOC_MATCHERS = new CGACursorContextMatcher[] {
            
                // ANY -> IInvocation -> any
                new CGACursorContextMatcher(ANY, IInvocation.class, ANY, CGAModifications.class, "insertInvocation"),

                // any -> invocation -> ANY
                new CGACursorContextMatcher(ANY, ANY, IInvocation.class, CGAModifications.class, "insertInvocation"),

                // .alignSplit -> _ -> _
                // Attention: these modify post node
                new CGACursorContextMatcher(DefinitionInstance.class, null, null, CGAModifications.class, "insertInvocation"),

                // ? -> invocation -> any
                new CGACursorContextMatcher(IInvocation.class, ANY, ANY, CGAModifications.class, "insertInvocation"),

                // ? -> .alignSplit -> any
                // Attention: these modify post node
                new CGACursorContextMatcher(null, DefinitionInstance.class, CGANode.class, CGAModifications.class, "insertInvocation"),

                // ? -> param -> split
                // Attention: these modify post node
                new CGACursorContextMatcher(FormalParameter.class, DefinitionInstance.class, CGANode.class, CGAModifications.class, "insertInvocation"),

                // OperationSequence -> _ -> ANY
                new CGACursorContextMatcher(OperationSequence.class, null, ANY, CGAModifications.class, "insertInvocation"),
                
            };

    //////////////////////////////////
    // completion matchers (any position cursor at) 
    
    public static final CGACursorContextMatcher[] COMPLETION_MATCHERS = new CGACursorContextMatcher[] {
                // ANY -> Import -> ANY
                new CGACursorContextMatcher(ANY, Import.class, ANY, CGAContentAssistProcessor.class, "none"),

                // split selectors
                // Selector(split sel or op?)| -> Invoc(sel) -> Invoc(split, xii)
                new CGACursorContextMatcher(Invocation.class, Invocation.class, null, CGAContentAssistProcessor.class, "insertSplitSel"),
                
                // Invoc() -> Invoc(split, xii)
                new CGACursorContextMatcher(ANY, Invocation.class, ANY, CGAContentAssistProcessor.class, "insertOperation"),
                
                // SplitNode -> Split|SplitArea -> SplitNode(Selector)
                new CGACursorContextMatcher(SplitNode.class, Split.class, SplitNode.class, CGAContentAssistProcessor.class, "insertSplitNodeBar"),

                // SplitNode -> SplitNode -> ? // must be before AbstractSplit rule
                new CGACursorContextMatcher(SplitNode.class, SplitNode.class, ANY, CGAContentAssistProcessor.class, "insertSplitNodeBar"),

                // Selector -> Split -> _
                new CGACursorContextMatcher(SelectorStr.class, Split.class, null, CGAContentAssistProcessor.class, "insertSplitNodeBar"),

                // Selector -> SplitArea -> _
                new CGACursorContextMatcher(SelectorStr.class, SplitArea.class, null, CGAContentAssistProcessor.class, "insertSplitNodeBar"),

                // Selector -> SplitNode -> ? // must be before AbstractSplit rule
                new CGACursorContextMatcher(SelectorStr.class, SplitNode.class, ANY, CGAContentAssistProcessor.class, "insertSplitNodeBar"),
                
                // Invoc -> Split|SplitArea  -> SplitNode // must be before AbstractSplit rule
                new CGACursorContextMatcher(IInvocation.class, SplitNode.class, ANY, CGAContentAssistProcessor.class, "insertBarSplitNode"),
                
                // Invoc -> Split|SplitArea  -> ?TODO .split
                new CGACursorContextMatcher(IInvocation.class, Split.class, ANY, CGAContentAssistProcessor.class, "insertBarSplitNode"),

                // CGANode -> Split|SplitArea(no selector)|Scatter -> _
                new CGACursorContextMatcher(CGANode.class, Split.class, null, CGAContentAssistProcessor.class, "insertBarSplitNode"),

                // ANY -> Split|SplitArea  -> selector
                new CGACursorContextMatcher(ANY, Split.class, SelectorStr.class, CGAContentAssistProcessor.class, "insertBarSplitNode"),
                
                // ANY -> Split|SplitArea  -> ?
                new CGACursorContextMatcher(ANY, Split.class, ANY, CGAContentAssistProcessor.class, "insertSplitNodeBar"),
                
                
                // ANY -> Selector -> ANY // must be before ANY -> AbstractSplit -> ANY rule
                new CGACursorContextMatcher(ANY, SelectorStr.class, ANY, CGAContentAssistProcessor.class, "insertSplitNodeBar", SplitNode.class),
                
                // Invoc -> SplitArea -> SplitNode
                new CGACursorContextMatcher(IInvocation.class, SplitArea.class, ANY, CGAContentAssistProcessor.class, "insertBarSplitNode"),
                
                // CGANode -> SplitArea(no selector) -> _
                new CGACursorContextMatcher(CGANode.class, SplitArea.class, null, CGAContentAssistProcessor.class, "insertBarSplitNode"),
                
                // ANY -> SplitArea  -> selector
                new CGACursorContextMatcher(ANY, SplitArea.class, SelectorStr.class, CGAContentAssistProcessor.class, "insertBarSplitNode"),
                
                // ANY -> SplitArea  -> ?
                new CGACursorContextMatcher(ANY, SplitArea.class, ANY, CGAContentAssistProcessor.class, "insertSplitNodeBar"),
           
            
                // CombineSplitNode -> CombineSplit -> CombineSplitNode(Selector.. )
                new CGACursorContextMatcher(CombineSplitNode.class, CombineSplit.class, CombineSplitNode.class, CGAContentAssistProcessor.class, "insertCombineSplitNodeBar"),
                
                // CombineSplitNode -> CombineSplitNode -> ?
                new CGACursorContextMatcher(CombineSplitNode.class, CombineSplitNode.class, ANY, CGAContentAssistProcessor.class, "insertCombineSplitNodeBar"),
                
                // anim -> selector             | -> RuleCompSplit
                new CGACursorContextMatcher(SelectorStr.class, RuleCompSplit.class, null, CGAContentAssistProcessor.class, "insertCombineSplitNodeBar"),
            
                // Selector -> CombineSplitNode -> CombineSplitNode // must be after CombineSplitNode rules
                new CGACursorContextMatcher(SelectorStr.class, CombineSplitNode.class, CombineSplitNode.class, CGAContentAssistProcessor.class, "insertCombineSplitNodeBar"),
                
                // Float -> CombineSplitNode -> CombineSplitNode // must be after CombineSplitNode rules
                new CGACursorContextMatcher(FloatLiteral.class, CombineSplitNode.class, CombineSplitNode.class, CGAContentAssistProcessor.class, "insertCombineSplitNodeBar"),
                
                // Call-> CombineSplitNode -> CombineSplitNode // must be after CombineSplitNode rules
                new CGACursorContextMatcher(Call.class, CombineSplitNode.class, CombineSplitNode.class, CGAContentAssistProcessor.class, "insertCombineSplitNodeBar"),
              
                // ParameterReference -> CombineSplitNode -> CombineSplitNode // must be after CombineSplitNode rules
                new CGACursorContextMatcher(ParameterReference.class, CombineSplitNode.class, CombineSplitNode.class, CGAContentAssistProcessor.class, "insertCombineSplitNodeBar"),
              
                // Invoc -> CombineSplitNode -> _ // attention: updates pos node!
                new CGACursorContextMatcher(IInvocation.class, CombineSplitNode.class, null, CGAContentAssistProcessor.class, "insertBarCombineSplitNode"),
                
                // Invoc -> CombineSplitNode -> ANY(after XXX:...)
                new CGACursorContextMatcher(IInvocation.class, CombineSplitNode.class, ANY, CGAContentAssistProcessor.class, "insertOperation"),
                
                // CGANode -> CombineSplit -> _
                new CGACursorContextMatcher(CGANode.class, CombineSplit.class, null, CGAContentAssistProcessor.class, "insertBarCombineSplitNode"),

                // CGANode -> CombineSplit -> ANY(after XXX:...)
                new CGACursorContextMatcher(CGANode.class, CombineSplit.class, ANY, CGAContentAssistProcessor.class, "insertBarCombineSplitNode", OperationSequence.class),
                
                // ANY -> CombineSplit... -> ANY
                new CGACursorContextMatcher(ANY, CombineSplit.class, ANY, CGAContentAssistProcessor.class, "insertCombineSplitNodeBar"),

                // ANY -> SelectorStr -> ANY // must be after CombineSplit rules
                new CGACursorContextMatcher(ANY, SelectorStr.class, ANY, CGAContentAssistProcessor.class, "insertCombineSplitNodeBar", CombineSplitNode.class),


                // move case of Else to Call
                // ANY -> Case -> ANY(after :|Call(!refactored)) // must be before insertCaseElse
                new CGACursorContextMatcher(ANY, CaseLabel.class, ANY, CGAContentAssistProcessor.class, "insertPCase", PRuleConditional.class),
                new CGACursorContextMatcher(ANY, CaseLabel.class, ANY, CGAContentAssistProcessor.class, "insertCase", RuleConditional.class),
                // ANY -> Else -> ANY(after :|Call(!refactored)) // must be before insertCaseElse
                new CGACursorContextMatcher(ANY, Else.class, ANY, CGAContentAssistProcessor.class, "insertPCase", PRuleConditional.class),
                new CGACursorContextMatcher(ANY, Else.class, ANY, CGAContentAssistProcessor.class, "insertCase", RuleConditional.class),

                // ANY -> ANY(after single: nothing, after :|Call(!refactored)) TO Call if single 
                // must be before insertCaseElse
                new CGACursorContextMatcher(ANY, ANY, ANY, CGAContentAssistProcessor.class, "insertOperation", PRuleConditional.class),
                new CGACursorContextMatcher(ANY, ANY, ANY, CGAContentAssistProcessor.class, "insertOperation", RuleConditional.class),


                // ANY -> Case -> ANY(after :|Call(!refactored)) // must be before insertCaseElse
                new CGACursorContextMatcher(ANY, CaseLabel.class, ANY, CGAContentAssistProcessor.class, "insertPCase", PFunctionConditional.class),
                new CGACursorContextMatcher(ANY, CaseLabel.class, ANY, CGAContentAssistProcessor.class, "insertCase", FunctionConditional.class),
                // ANY -> Else -> ANY(after :|Call(!refactored)) // must be before insertCaseElse
                new CGACursorContextMatcher(ANY, Else.class, ANY, CGAContentAssistProcessor.class, "insertPCase", PFunctionConditional.class),
                new CGACursorContextMatcher(ANY, Else.class, ANY, CGAContentAssistProcessor.class, "insertCase", FunctionConditional.class),

                // ANY -> Call -> ANY(after single)     // must be after insertSingle
                new CGACursorContextMatcher(ANY, Call.class, ANY, CGAContentAssistProcessor.class, "insertCaseElse"),
                // ANY -> Literal -> ANY(after single)  // must be after insertSingle
                new CGACursorContextMatcher(ANY, Literal.class, ANY, CGAContentAssistProcessor.class, "insertCaseElse"),
                
                // invoc -> OperationSequence -> invoc
                new CGACursorContextMatcher(IInvocation.class, OperationSequence.class, IInvocation.class, CGAContentAssistProcessor.class, "insertSplitSel"),

                // ANY -> OperationSequence -> ANY
                new CGACursorContextMatcher(ANY, OperationSequence.class, ANY, CGAContentAssistProcessor.class, "insertOperation"),
                
                // invoc -> _ -> _
                new CGACursorContextMatcher(IInvocation.class, null, null, CGAContentAssistProcessor.class, "insertOperation"),
                 
                // OperationSequence -> _ -> _
                new CGACursorContextMatcher(OperationSequence.class, null, null, CGAContentAssistProcessor.class, "insertOperation"),
                
                // ? -> .alignSplit -> any
                new CGACursorContextMatcher(null, DefinitionInstance.class, CGANode.class, CGAContentAssistProcessor.class, "insertOperation"),
                
                // ? -> param -> split
                new CGACursorContextMatcher(FormalParameter.class, DefinitionInstance.class, CGANode.class, CGAContentAssistProcessor.class, "insertOperation"),

                // func -> _ -> _
                new CGACursorContextMatcher(FunctionInstance.class, null, null, CGAContentAssistProcessor.class, "insertFunction"),
                
            };
    
    /*
     * TEMPLATE SETS
     */
    public static final CGACursorContextMatcher[] TEMPLATE_SET_MATCHERS = new CGACursorContextMatcher[] {

                    // ANY -> BoolLiteral -> ANY
                    new CGACursorContextMatcher(ANY, BoolLiteral.class, ANY, CGAFunctionEnvironment.TemplateSet.BOOL_FUNCTIONS, ANY),

                    // ANY -> SelectorStr -> ANY // must be before TemplateSet.SPLIT
                    new CGACursorContextMatcher(ANY, SelectorStr.class, ANY, CGAFunctionEnvironment.TemplateSet.NONE, ANY),

                    // ANY -> Case -> cond
                    new CGACursorContextMatcher(ANY, CaseLabel.class, ANY, CGAFunctionEnvironment.TemplateSet.OPERATIONS_AND_RULES, RuleConditional.class),
                    
                    // ANY -> Case -> cond
                    new CGACursorContextMatcher(ANY, CaseLabel.class, ANY, CGAFunctionEnvironment.TemplateSet.FUNCTIONS, FunctionConditional.class),
                    
                    // ANY -> StrLiteral -> ANY
                    new CGACursorContextMatcher(ANY, StrLiteral.class, ANY, CGAFunctionEnvironment.TemplateSet.STR_FUNCTIONS, ANY),
                    
                    // ANY -> FloatLiteral -> ANY
                    new CGACursorContextMatcher(ANY, FloatLiteral.class, ANY, CGAFunctionEnvironment.TemplateSet.FLOAT_FUNCTIONS, ANY),
                    
                    // _ -> _ -> _
                    new CGACursorContextMatcher(null, null, null, CGAFunctionEnvironment.TemplateSet.DEFINITIONS, null),
                    
                    //_ -> invocation -> .name
                    //.name - its  post node, invoc is first node
                    //_ -> invocation -> node(not start of defintion)
                    new CGACursorContextMatcher(IInvocation.class, null, DefinitionInstance.class, CGAFunctionEnvironment.TemplateSet.OPERATIONS_AND_RULES, null),
                    
                    // _ -> OperationSequence -> ANY
                    new CGACursorContextMatcher(OperationSequence.class, null, ANY, CGAFunctionEnvironment.TemplateSet.OPERATIONS_AND_RULES, null),
                    
                    // Any -> (definition post) -> DefinitionInstance -> Any
                    // Attention: this is set for definition post node! PostNode rules are moved to post
                    new CGACursorContextMatcher(ANY, null, DefinitionInstance.class, CGAFunctionEnvironment.TemplateSet.DEFINITIONS, null),
                    
                    // >> first
                    // ANY -> FunctionCall -> param
                    new CGACursorContextMatcher(ANY, FunctionInstance.class, ANY, CGAFunctionEnvironment.TemplateSet.FUNCTIONS, null),
                    
                    // FunctionCall -> Invoc -> nextCombineNode
                    // IInvocation -> CombineSplitNode -> ANY // must be before AbstractCombine rule
                    new CGACursorContextMatcher(IInvocation.class,CombineSplitNode.class, ANY, CGAFunctionEnvironment.TemplateSet.OPERATIONS_AND_RULES, CombineSplit.class),
                    // OperationSequence -> CombineSplitNode -> ANY
                    new CGACursorContextMatcher(OperationSequence.class,CombineSplitNode.class, ANY, CGAFunctionEnvironment.TemplateSet.OPERATIONS_AND_RULES, CombineSplit.class),
                    
                    // ANY -> nodeclass(CombineSplitNode) -> parentclass
                    new CGACursorContextMatcher(ANY, CombineSplitNode.class, ANY, CGAFunctionEnvironment.TemplateSet.COMP_SPLIT, RuleCompSplit.class),
                    new CGACursorContextMatcher(ANY, CombineSplitNode.class, ANY, CGAFunctionEnvironment.TemplateSet.SETBACK, Setback.class),
                    new CGACursorContextMatcher(ANY, CombineSplitNode.class, ANY, CGAFunctionEnvironment.TemplateSet.SHAPELUO, ShapeLUO.class),
                    new CGACursorContextMatcher(ANY, CombineSplitNode.class, ANY, CGAFunctionEnvironment.TemplateSet.INNERRECTANGLE, InnerRectangle.class),
                    
                    
                    // FunctionCall -> Invoc -> nextSplitNode
                    // IInvocation -> SplitNode -> ANY // must be before AbstractSplit rule
                    // any invocation rule
                    new CGACursorContextMatcher(IInvocation.class,SplitNode.class, ANY, CGAFunctionEnvironment.TemplateSet.OPERATIONS_AND_RULES, SplitNode.class),
                    // any invocation rule
                    new CGACursorContextMatcher(IInvocation.class,SplitNode.class, ANY, CGAFunctionEnvironment.TemplateSet.OPERATIONS_AND_RULES, Split.class),
                    
                    
                    // ANY -> nodeclass(SplitNode) -> parentclass
                    // any Split or any 
                    new CGACursorContextMatcher(ANY, SplitNode.class, ANY, CGAFunctionEnvironment.TemplateSet.SPLIT, SplitNode.class),
                    new CGACursorContextMatcher(ANY, SplitNode.class, ANY, CGAFunctionEnvironment.TemplateSet.SPLIT, Split.class),
                    new CGACursorContextMatcher(ANY, SplitNode.class, ANY, CGAFunctionEnvironment.TemplateSet.SPLIT_AREA, SplitArea.class),
                    
                    // any Split|Combine| ... cond support
                    // ANY -> AbstractSplit -> _ // must be after specific splits/combines
                    new CGACursorContextMatcher(null, AbstractSplit.class, null, CGAFunctionEnvironment.TemplateSet.OPERATIONS_AND_RULES, ANY),
                    new CGACursorContextMatcher(ANY, ShapeLUO.class, ANY, CGAFunctionEnvironment.TemplateSet.SHAPELUO, ANY),
                    new CGACursorContextMatcher(ANY, InnerRectangle.class, ANY, CGAFunctionEnvironment.TemplateSet.INNERRECTANGLE, ANY),
                    
                    
                    new CGACursorContextMatcher(null, AbstractSplit.class, ANY, CGAFunctionEnvironment.TemplateSet.NONE, ANY),
                    
                    new CGACursorContextMatcher(ANY, Scatter.class, IInvocation.class, CGAFunctionEnvironment.TemplateSet.SCATTER, ANY),
                    new CGACursorContextMatcher(ANY, Scatter.class, ANY, CGAFunctionEnvironment.TemplateSet.SCATTER, ANY),
                    
                    new CGACursorContextMatcher(ANY, IInvocation.class, ANY, CGAFunctionEnvironment.TemplateSet.OPERATIONS_AND_RULES, OperationSequence.class),
                    new CGACursorContextMatcher(ANY, OperationSequence.class, ANY, CGAFunctionEnvironment.TemplateSet.OPERATIONS_AND_RULES, RuleInstance.class),
                    new CGACursorContextMatcher(ANY, OperationSequence.class, ANY, CGAFunctionEnvironment.TemplateSet.OPERATIONS_AND_RULES, CombineSplitNode.class),
                    new CGACursorContextMatcher(ANY, null, null, CGAFunctionEnvironment.TemplateSet.OPERATIONS_AND_RULES, null),
                    
                    new CGACursorContextMatcher(ANY, RuleInstance.class, OperationSequence.class, CGAFunctionEnvironment.TemplateSet.OPERATIONS_AND_RULES, null),
                    
                    //.rules
                    new CGACursorContextMatcher(ANY, RuleInstance.class, ANY, CGAFunctionEnvironment.TemplateSet.RULES, null),
                    
                    // rule conditional
                     new CGACursorContextMatcher(ANY, ANY, ANY, CGAFunctionEnvironment.TemplateSet.OPERATIONS_AND_RULES, OperationSequence.class),
                     new CGACursorContextMatcher(ANY, ANY, ANY, CGAFunctionEnvironment.TemplateSet.OPERATIONS_AND_RULES, RuleConditional.class),
                    
                     // functionConditional
                     new CGACursorContextMatcher(ANY, ANY, ANY, CGAFunctionEnvironment.TemplateSet.FUNCTIONS, FunctionConditional.class),
                     
                  };
    
    
    /**
     * Method-based matcher with no parent restriction. It delegates with parentType ANY, so the
     * parent of the node at the cursor is never tested.
     */
    public CGACursorContextMatcher(Class<? extends ICGANode> preType, Class<? extends ICGANode> nodeType, Class<? extends ICGANode> postType, 
            Class<?> handlerClass, String methodName) {
        this(preType, nodeType, postType, handlerClass, methodName, ANY);
    }
    
    /**
     * Method-based matcher that looks up methodName on handlerClass and leaves result null, so
     * match always goes through the handler.
     */
    public CGACursorContextMatcher(Class<? extends ICGANode> preType, Class<? extends ICGANode> nodeType, Class<? extends ICGANode> postType, 
            Class<?> handlerClass, String methodName, Class<? extends CGANode> parentType) {
        
        this.preType = preType;
        this.nodeType = nodeType;
        this.postType = postType;
        this.parentType = parentType;
        // Result stays null here, because this constructor only builds method-based matchers and
        // match falls through to the handler whenever result is null.
        this.result = null;
        // The two lookups run in turn. If a handler has both a one-argument and a two-argument
        // overload, the second success overwrites the first, so the two-argument one is kept.
        // Class.getMethod finds public methods only, and a failed lookup just leaves the earlier
        // value in place.
        Method method = null;
        try {
            // First form: methodName(CGACursorContext), the signature that match(context) is able
            // to call.
            method = handlerClass.getMethod(methodName, CGACursorContext.CLS_CGACursorContext);
        } catch (Throwable e) {
        }
        // Second form takes the context plus a List, the signature that match(context, proposals)
        // is able to call.
        try {
            // List<ICompletionProposal> for completion processor
            method = handlerClass.getMethod(methodName, CGACursorContext.CLS_CGACursorContext, ClassUtilities.CLS_List);
        } catch (Throwable e) {
        }
        // Neither form was found. The failure is logged as severe with a NoSuchMethodError, but
        // construction continues with a null method. For a table row, the bad name therefore shows
        // up in the log when the class initializes, not as an exception.
        if(method==null) {
            log.severe("No such method:'"+methodName+"' - PLEASE REPORT", new NoSuchMethodError(methodName));
        }
        // Assigned once at the end, so the final field holds whichever lookup succeeded last.
        this.method = method;
    }


    /**
     * Result-based matcher used by TEMPLATE_SET_MATCHERS: the fourth argument is the fixed result
     * and the fifth is the parent pattern. For example, the row (ANY, CaseLabel, ANY, FUNCTIONS,
     * FunctionConditional) returns FUNCTIONS only when the case label's parent is a
     * FunctionConditional. The same slots under a RuleConditional yield OPERATIONS_AND_RULES from
     * the row before it.
     */
    public CGACursorContextMatcher(Class<? extends ICGANode> preType, Class<? extends ICGANode> nodeType, Class<? extends ICGANode> postType, Object result,
            Class<? extends CGANode> parentType) {
        this.preType = preType;
        this.nodeType = nodeType;
        this.postType = postType;
        this.parentType = parentType;
        this.result = result;
        // No handler is looked up, so getMethod returns null for these matchers.
        this.method = null;
    }


    /**
     * Tests the pattern against a cursor context and returns result or the one-argument handler's
     * value, or null on any mismatch. Slots are checked in the order pre, node, post, parent,
     * stopping at the first failure. Take a context with a SplitNode before the cursor, a Split at
     * it and any node after it: the POS_MATCHERS row (SplitNode, Split, ANY) passes all four
     * checks, its parent slot being ANY by default, and calls preNodeEnd.
     */
    public Object match(CGACursorContext context) {
        // PRE_NODE is the node just before the cursor. A null pattern here fails whenever the
        // context reports a type at that position.
        if(!match(preType, context.getType(CGARefactoringUtils.Position.PRE_NODE))) {
            return null;
        }
        // NODE is the node the cursor sits in or on. Its type and its parent's type feed the
        // second and fourth checks.
        if(!match(nodeType, context.getType(CGARefactoringUtils.Position.NODE))) {
            return null;
        }
        // POST_NODE is the node after the cursor. Rows with null here only match when the context
        // reports nothing following.
        if(!match(postType, context.getType(CGARefactoringUtils.Position.POST_NODE))) {
            return null;
        }
        // The parent tested is that of the node at the cursor, not of the pre or post node.
        if(!match(parentType, context.getParentType(CGARefactoringUtils.Position.NODE))) {
            return null;
        }
        // A fixed result skips the call, so template-set matchers never touch method.
        if(result!=null) {
            return result;
        }
        try {
            // Static call with the context as the only argument. If method holds the two-argument
            // form, reflection rejects the argument count, and the exception ends up in the catch
            // below.
            return method.invoke(null, context);
        } catch (Throwable e) {
            // Any throwable is logged without a dialog and reported as no match instead of
            // propagating. This includes a null method, a wrong argument count, or an exception
            // from the handler wrapped by reflection.
            log.severeNoDialog(e);
            return null;
        }
    }

    /**
     * Checks whether this matcher's pattern covers another's, slot by slot, with this matcher's
     * types as expected and the other's as actual. For this (ANY, Split, ANY) and other
     * (SplitNode, Split, ANY), both with parent ANY, every slot passes and the answer is true.
     * Swapped, the pre slot compares SplitNode with ANY and fails, because a concrete expected
     * type never accepts an actual ANY. Neither result nor method takes part.
     */
    public boolean match(CGACursorContextMatcher matcher) {
        // Each slot goes through the same helper as in match(context), so the wildcard and null
        // rules are identical in both uses.
        if(!match(preType, matcher.preType)) {
            return false;
        }
        if(!match(nodeType, matcher.nodeType)) {
            return false;
        }
        if(!match(postType, matcher.postType)) {
            return false;
        }
        // The parent slot counts too, so two rows that differ only in parent do not cover each
        // other unless one parent class is a supertype of the other.
        if(!match(parentType, matcher.parentType)) {
            return false;
        }
        return true;
    }
    
    /**
     * Same four checks as match(context), but the caller's proposal list is passed to a
     * two-argument handler. A fixed result is still returned without a call.
     */
    public Object match(CGACursorContext context, List<ICompletionProposal> proposals) {
        if(!match(preType, context.getType(CGARefactoringUtils.Position.PRE_NODE))) {
            return null;
        }
        if(!match(nodeType, context.getType(CGARefactoringUtils.Position.NODE))) {
            return null;
        }
        if(!match(postType, context.getType(CGARefactoringUtils.Position.POST_NODE))) {
            return null;
        }
        if(!match(parentType, context.getParentType(CGARefactoringUtils.Position.NODE))) {
            return null;
        }
        if(result!=null) {
            return result;
        }
        try {
            // Fails, and is logged by the catch, when method holds only the one-argument form.
            return method.invoke(null, context, proposals);
        } catch (Throwable e) {
            log.severeNoDialog(e);
            return null;
        }
    }

    /**
     * Slot test shared by both match forms. The order of checks matters: ANY comes first, so a
     * wildcard accepts even a missing node, and null comes next, so an empty expectation needs an
     * empty actual.
     */
    private static boolean match(final Class<? extends ICGANode> expected, final Class<? extends ICGANode> actual) {
        if(expected==ANY) {
            return true;
        }
        // A null pattern means the position must be empty. Expected null with actual Call.class
        // gives false; expected null with actual null gives true.
        if(expected==null) {
            if(actual==null) {
                return true;
            }
            return false;
        }
        // A concrete pattern needs a concrete type at that position.
        if(actual==null) {
            return false;
        }
        // An actual ANY, as passed from another matcher's wildcard slot, is not covered by a
        // concrete pattern even though ANY extends CGANode. Expected CGANode with actual ANY gives
        // false here, where isAssignableFrom would have given true.
        if(actual==ANY) {
            return false;
        }
        // Subtype test: expected must be the same class as actual or a supertype of it. An
        // expected interface such as IInvocation accepts every class implementing it, so one row
        // covers every such node kind.
        return expected.isAssignableFrom(actual);
    }
    
    @Override
    public String toString() {
        // Renders the four slots in the order pre|node|post|p:parent. For example, the
        // default-parent matcher (ANY, Split, null) prints (ANY)|(Split)|null|p:(ANY).
        return ""+toString(preType)+"|"+toString(nodeType)+"|"+toString(postType)+"|p:"+toString(parentType);
    }

    /**
     * Empty slots print as null; others print as the simple class name in parentheses.
     */
    private static String toString(Class<? extends ICGANode> type) {
        return type==null ? "null" : "("+type.getSimpleName()+")";
    }

    /**
     * Resolved handler, or null both for result-based matchers and for matchers whose lookup
     * failed in the constructor.
     */
    public Method getMethod() {
        return method;
    }

    
}
