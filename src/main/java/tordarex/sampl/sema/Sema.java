/*
 * Performs semantic analysis for the parser. Expression and statement callbacks check the types of
 * their operands, report problems through the diagnostic handler, and return either a typed AST
 * node or the shared INVALID node, which later callbacks pass through without further messages. A
 * declaration is handled by a per-declaration DeclSema, held in declSema from onDecl until
 * onDeclEnd; meanwhile the declarations it refers to are collected, and the finished Decl is
 * handed to the ASTConsumer. Dummy indices are bound to identifiers inside a stack of scopes that
 * enterScope and leaveScope open and close. A separate group of fields carries state across the
 * data callbacks, from onDataStart through templates, headers and object lists to onDataEnd.
 */
package tordarex.sampl.sema;

import tordarex.sampl.DiagnosticException;
import tordarex.sampl.DiagnosticHandler;
import tordarex.sampl.SAMPLException;
import tordarex.sampl.Source;
import tordarex.sampl.Tuple;
import tordarex.sampl.ast.BasicStmt;
import tordarex.sampl.ast.BinaryExpr;
import tordarex.sampl.ast.CallExpr;
import tordarex.sampl.ast.CheckDecl;
import tordarex.sampl.ast.CheckStmt;
import tordarex.sampl.ast.ColGroup;
import tordarex.sampl.ast.CompoundStmt;
import tordarex.sampl.ast.Condition;
import tordarex.sampl.ast.ConditionalExpr;
import tordarex.sampl.ast.ConstraintDecl;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.Direction;
import tordarex.sampl.ast.DoubleInequalityExpr;
import tordarex.sampl.ast.EmptyStmt;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.FixStmt;
import tordarex.sampl.ast.ForStmt;
import tordarex.sampl.ast.Function;
import tordarex.sampl.ast.IfStmt;
import tordarex.sampl.ast.ImplicationExpr;
import tordarex.sampl.ast.IndexDef;
import tordarex.sampl.ast.IndexedExpr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.IteratedExpr;
import tordarex.sampl.ast.JumpStmt;
import tordarex.sampl.ast.LetStmt;
import tordarex.sampl.ast.LoopContext;
import tordarex.sampl.ast.NetExpr;
import tordarex.sampl.ast.Node;
import tordarex.sampl.ast.NumericLiteral;
import tordarex.sampl.ast.ObjectiveDecl;
import tordarex.sampl.ast.Option;
import tordarex.sampl.ast.OptionStmt;
import tordarex.sampl.ast.OutputStmt;
import tordarex.sampl.ast.ParameterDecl;
import tordarex.sampl.ast.ParenExpr;
import tordarex.sampl.ast.PiecewiseLinearExpr;
import tordarex.sampl.ast.ProblemDecl;
import tordarex.sampl.ast.RangeExpr;
import tordarex.sampl.ast.ReadStmt;
import tordarex.sampl.ast.Referable;
import tordarex.sampl.ast.Reference;
import tordarex.sampl.ast.RepeatStmt;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.SetLiteral;
import tordarex.sampl.ast.Stmt;
import tordarex.sampl.ast.StringLiteral;
import tordarex.sampl.ast.SubscriptExpr;
import tordarex.sampl.ast.Suffix;
import tordarex.sampl.ast.SuffixDecl;
import tordarex.sampl.ast.SuffixExpr;
import tordarex.sampl.ast.TableDecl;
import tordarex.sampl.ast.TableIOStmt;
import tordarex.sampl.ast.UnaryExpr;
import tordarex.sampl.ast.VariableDecl;
import tordarex.sampl.parser.Action;
import tordarex.sampl.parser.DeclAction;
import tordarex.sampl.parser.DeclKind;
import tordarex.sampl.parser.Identifier;
import tordarex.sampl.parser.IdentifierTable;
import tordarex.sampl.parser.Parser;
import tordarex.sampl.parser.Token;
import tordarex.sampl.parser.TokenKind;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.SetType;
import tordarex.sampl.types.TupleType;
import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * Holds the state shared by all callbacks. One instance serves the top-level source and any
 * included sources, because onIncludeStmt parses them with a nested Parser that calls back into
 * this same object.
 */
public final class Sema implements Action {
  private DiagnosticHandler diagHandler;
  private ASTConsumer consumer;

  private Source source;

  private IdentifierTable identifiers;

  private IncludeDirProvider includes;

  // Declaration processor for the current declaration.
  private DeclSema declSema;
  /**
   * Set by enterRobustConstraintExpr and cleared at the start of every declaration in onDecl.
   * While it is set, random parameters with a dist attribute may be referenced and scenario
   * indexing is refused.
   */
  private boolean isRobustConstraintExpr;

  // A map of table names.
  private HashMap<String, TableDecl> tables;

  /**
   * Built-in suffixes keyed by their toString name, filled in the constructor. A name missing here
   * is reported as unknown unless its identifier is bound to a SuffixDecl.
   */
  private HashMap<String, Suffix> suffixes;

  /**
   * Stack of enclosing loops, pushed by onLoopStart and popped by onLoopEnd. The last element is
   * the innermost loop, which unnamed break and continue use, as do onForStmt and onRepeatStmt.
   */
  private List<LoopContext> loops = new ArrayList<LoopContext>();

  /**
   * Bound to the name Infinity by reset. onReference compares against this object so that uses of
   * Infinity are not recorded as references of a declaration.
   */
  private Decl infinity;

  /**
   * Created once in the constructor, so every reset binds Initial to the same ProblemDecl object.
   */
  private Decl initialProblem;
  /**
   * The scenario set, probability parameter and scenario tree declared so far. onDecl uses them to
   * report a second declaration of each kind, and reset clears them.
   */
  private Decl scenarioset;
  private Decl probability;
  private Decl tree;

  /** Scoping for dummy indices. */
  private Stack<List<Identifier>> scopes = new Stack<List<Identifier>>();

  /** Scope of scenario indexing or null if there isn't one. */
  private List<Identifier> scenarioScope;

  /** Declarations referenced by the current declaration. */
  private List<Decl> references;

  // Fields for data parsing.
  private boolean validData;
  /**
   * Parameters whose values the current data statement supplies, one per data column. It is null
   * for set data and after onDataEnd, in which case onObjectList treats rows as having no data
   * columns.
   */
  private ParameterDecl[] paramDecls;
  /**
   * Bit i is set when data column i must hold numbers; checkDataType reports a non-number token in
   * such a column.
   */
  private BitSet isDataNumeric = new BitSet();
  /**
   * Value used for '.' entries, already converted by getData. It is null when the data statement
   * has no default, and then '.' entries are skipped.
   */
  private Object defaultValue;
  /**
   * Key being assembled for the current row. The positions listed in wildcards are filled from row
   * tokens or header items, and the other positions come from a template such as [a,*].
   */
  private Object[] template;
  /**
   * The first numWildcards entries of wildcards are the template positions that each row fills, in
   * order; initKeys makes every position a wildcard.
   */
  private int numWildcards;
  private int[] wildcards;
  /**
   * Last key built. setTemplate fixes it when a template has no wildcards; otherwise onObjectList
   * rebuilds it for each row.
   */
  private Object key;
  /**
   * True for set data, where every row key is passed to consumer.onKey as a member.
   */
  private boolean handleKeys;
  /**
   * Taken from the tr marker of a table header. It swaps which wildcard the header items fill and
   * which the row labels fill.
   */
  private boolean transpose;
  /**
   * Column labels of a two-dimensional table, or null for plain lists; onDataEnd clears it.
   */
  private Object[] header;

  /**
   * Compares by identity with the shared INVALID node, which failing callbacks return.
   */
  static boolean isValid(Node node) {
    return node != Expr.INVALID;
  }

  static boolean isValidOrNull(Node node) {
    return node != Expr.INVALID;
  }

  /**
   * SYMBOLIC counts as constant arithmetic, and isString accepts it too, so a symbolic value
   * passes both numeric and string checks.
   */
  static boolean isConstArithmetic(Expr e) {
    Type type = e.getType();
    return type == Types.NUMERIC || type == Types.SYMBOLIC;
  }

  /**
   * Adds the variable-dependent types VARIABLE and EXPR to the constant ones. RANDOM is not
   * included here; handleBinaryArithExpr admits it separately.
   */
  static boolean isArithmetic(Expr e) {
    Type type = e.getType();
    return type == Types.NUMERIC || type == Types.SYMBOLIC || type == Types.VARIABLE ||
        type == Types.EXPR;
  }

  private static boolean isString(Expr e) {
    Type t = e.getType();
    return t == Types.STRING || t == Types.SYMBOLIC;
  }

  private static boolean isArithmeticOrString(Expr e) {
    return isArithmetic(e) || e.getType() == Types.STRING;
  }

  /**
   * True when a list is a single indexed expression, the indexed form of piecewise-linear
   * breakpoints or slopes, whose item count can't be checked here.
   */
  private static boolean isIndexed(List<Expr> exprs) {
    return exprs.size() == 1 && exprs.get(0) instanceof IndexedExpr;
  }

  /**
   * The expect helpers report at the expression and return false on failure. Callers combine
   * several of them with &= so that every bad operand still gets its own message.
   */
  boolean expectConstArithmeticExpr(Expr e) {
    if (isConstArithmetic(e))
      return true;
    report(e, "Expected constant arithmetic expression");
    return false;
  }

  final boolean expectArithmeticExpr(Expr e) {
    if (isArithmetic(e))
      return true;
    report(e, "Expected arithmetic expression");
    return false;
  }

  private boolean expectArithmeticOrStringExpr(Expr e) {
    if (e.getType() != Types.STRING && !isArithmetic(e)) {
      report(e, "Expected arithmetic or string expression");
      return false;
    }
    return true;
  }

  private boolean expectArithmeticOrLogicalExpr(Expr side) {
    if (!isArithmetic(side) && !side.hasLogicalType()) {
      report(side, "Expected arithmetic or logical expression");
      return false;
    }
    return true;
  }

  boolean expectSetExpr(Expr e) {
    if (e.getType() instanceof SetType)
      return true;
    report(e, "Expected set expression");
    return false;
  }

  /**
   * Meaningful only while a declaration is processed, because references is collected then and is
   * handed to the Decl and cleared in onDeclEnd.
   */
  boolean isScenariosetUsed() { return references != null && references.contains(scenarioset); }

  void enterRobustConstraintExpr() { isRobustConstraintExpr = true; }

  /**
   * Outside declarations, a scalar variable, objective or constraint stands for its current value,
   * so its type becomes NUMERIC. Callers that need the entity itself restore getOriginalType.
   */
  private Type convertReferenceType(Type type) {
    if (type == Types.VARIABLE || type == Types.OBJECTIVE || type == Types.CONSTRAINT)
      return Types.NUMERIC;
    return type;
  }

  /**
   * Conditions may be constant or logical, including the LOGICAL_EXPR that comparisons with
   * variables produce. A bare VARIABLE or EXPR is refused.
   */
  private boolean checkCondition(Expr condition) {
    Type t = condition.getType();
    if (t != Types.NUMERIC && t != Types.SYMBOLIC && t != Types.LOGICAL &&
        t != Types.LOGICAL_EXPR) {
      report(condition, "Expected constant arithmetic or logical expression");
      return false;
    }
    return true;
  }

  /**
   * Declarations that are not parameters always pass. A parameter with a dist attribute is
   * accepted only inside a robust constraint expression, as flagged by isRobustConstraintExpr.
   */
  private boolean checkRandomParameter(Token name, Decl decl) {
    if (!(decl instanceof ParameterDecl))
      return true;
    ParameterDecl paramDecl = (ParameterDecl)decl;
    if (paramDecl.hasDistAttr() && !isRobustConstraintExpr) {
      report(name.getStartPosition(),
             "Random parameter with dist attribute is used outside of robust constraint");
      return false;
    }
    return true;
  }

  /**
   * Each character of descriptor stands for one expected argument, so its length is the required
   * count. With descriptor "DD" and three arguments, the third is reported as too many and no type
   * checks follow.
   */
  boolean checkArgs(List<Expr> args, int rparenPos, String descriptor) {
    int expectedNumArgs = descriptor.length();
    int numArgs = args.size();
    if (numArgs != expectedNumArgs) {
      if (numArgs > expectedNumArgs) {
        report(args.get(expectedNumArgs), "Too many arguments");
      } else {
        report(rparenPos, "Too few arguments");
      }
      return false;
    }
    boolean isValid = true;
    for (int i = 0; i < numArgs; ++i) {
      Expr arg = args.get(i);
      if (!isConstArithmetic(arg)) {
        report(arg, "Type mismatch");
        isValid = false;
      }
    }
    return isValid;
  }

  /**
   * For an indexed entity the map's value type decides, so an indexed variable is accepted just
   * like a scalar variable.
   */
  private boolean checkPrintArg(Expr arg) {
    Type type = arg.getType();
    if (type instanceof MapType)
      type = ((MapType)type).getValueType();
    if (type == Types.NUMERIC ||
        type == Types.SYMBOLIC ||
        type == Types.STRING ||
        type == Types.LOGICAL ||
        type == Types.VARIABLE ||
        type == Types.OBJECTIVE ||
        type == Types.CONSTRAINT ||
        type instanceof SetType) {
      return true;
    }
    report(arg, "Invalid print argument");
    return false;
  }

  /**
   * Accepts three pairings: both sides arithmetic or net expressions, both string-like (STRING or
   * SYMBOLIC), or both sets. For "a" = 1 the left side fails the first test, the right side is
   * NUMERIC and not string-like, and neither side is a set, so a type mismatch is reported. Every
   * accepted case yields LOGICAL.
   */
  private Expr handleEqualityExpr(BinaryExpr.Kind kind, Expr lhs, Expr rhs) {
    if (     (!isArithmetic(lhs) && !(lhs instanceof NetExpr))
          || (!isArithmetic(rhs) && !(rhs instanceof NetExpr))	  
    	 ) {
      if (!isString(lhs) || !isString(rhs)) {
        if ( !(lhs.getType() instanceof SetType) || !(rhs.getType() instanceof SetType)) {
           // When rhs is INVALID its error has already been reported, so no second message is
           // added.
           if (isValid(rhs))
             report(lhs, "Type mismatch");
           return Expr.INVALID;
        }
      }
    }
    return new BinaryExpr(Types.LOGICAL, kind, lhs, rhs);
  }

  /**
   * Returns the result type this side would give on its own, or null after reporting. Net
   * expressions count as constant.
   */
  private Type checkRelationalSide(Expr side) {
    Type type = side.getType();
    if (type == Types.NUMERIC || type == Types.SYMBOLIC) {
      return Types.LOGICAL;
    } else if (type == Types.VARIABLE || type == Types.EXPR) {
      return Types.LOGICAL_EXPR;
    } else if (side instanceof NetExpr) {
      return Types.LOGICAL; 
    } else {
      report(side, "Expected arithmetic expression");
      return null;
    }
    
  }

  private Expr handleRelationalExpr(BinaryExpr.Kind kind, Expr lhs, Expr rhs) {
    Type lhsType = checkRelationalSide(lhs);
    Type rhsType = checkRelationalSide(rhs);
    if (lhsType == null || rhsType == null)
      return Expr.INVALID;
    // A variable on either side makes the comparison LOGICAL_EXPR. For x <= 3 with x a variable,
    // the left side already gives LOGICAL_EXPR; for 3 <= x, the right side's LOGICAL_EXPR
    // overrides the left's LOGICAL.
    if (rhsType == Types.LOGICAL_EXPR)
      lhsType = Types.LOGICAL_EXPR;
    return new BinaryExpr(lhsType, kind, lhs, rhs);
  }

  /**
   * Two constants give NUMERIC, as in 2 * 3. A VARIABLE, EXPR or RANDOM operand combined with an
   * arithmetic or RANDOM operand gives EXPR, as in 2 * x. Any other pairing, such as a string
   * operand, leaves type null and is reported as a mismatch.
   */
  private Expr handleBinaryArithExpr(BinaryExpr.Kind kind, Expr lhs, Expr rhs) {
    Type type = null;
    Type lhsType = lhs.getType();
    Type rhsType = rhs.getType();
    if (isConstArithmetic(lhs)) {
      if (isConstArithmetic(rhs)) {
        type = Types.NUMERIC;
      } else if (rhsType == Types.VARIABLE || rhsType == Types.EXPR) {
        type = Types.EXPR;
      } else if (rhsType == Types.RANDOM) {
        type = Types.EXPR;
      }
    } else if ((lhsType == Types.VARIABLE || lhsType == Types.EXPR || lhsType == Types.RANDOM) &&
               (isArithmetic(rhs) || rhsType == Types.RANDOM)) {
      type = Types.EXPR;
    }
    if (type == null) {
      if (isValid(rhs))
        report(lhs, "Type mismatch");
      return Expr.INVALID;
    }
    return new BinaryExpr(type, kind, lhs, rhs);
  }

  private Expr handleLogicalExpr(BinaryExpr.Kind kind, Expr lhs, Expr rhs) {
    if (!expectArithmeticOrLogicalExpr(lhs) || !expectArithmeticOrLogicalExpr(rhs))
      return Expr.INVALID;
    return new BinaryExpr(Types.LOGICAL, kind, lhs, rhs);
  }

  private Expr handleImplicationExpr(BinaryExpr.Kind kind, Expr lhs, Expr rhs) {
    return new BinaryExpr(Types.LOGICAL, kind, lhs, rhs);
  }

  /**
   * Union, difference and symmetric difference need equal dimensions, so a 1-dim set minus a 2-dim
   * set is refused. The result keeps the left set's type.
   */
  private Expr handleSetExpr(BinaryExpr.Kind kind, Expr lhs, Expr rhs) {
    if (!expectSetExpr(lhs) || !expectSetExpr(rhs))
      return Expr.INVALID;
    if (lhs.getDimension() != rhs.getDimension()) {
      if (isValid(rhs))
        report(lhs, "Dimension mismatch");
      return Expr.INVALID;
    }
    return new BinaryExpr(lhs.getType(), kind, lhs, rhs);
  }

  /**
   * Summing, multiplying or taking min or max over constants yields NUMERIC; an argument that
   * depends on variables yields EXPR.
   */
  private Expr handleIteratedArithExpr(
      IteratedExpr.Kind kind, Token op, Indexing indexing, Expr arg) {
    Type type = arg.getType();
    if (isConstArithmetic(arg)) {
      type = Types.NUMERIC;
    } else if (type == Types.EXPR || type == Types.VARIABLE) {
      type = Types.EXPR;
    } else {
      report(arg, "Expected arithmetic expression");
      return Expr.INVALID;
    }
    return new IteratedExpr(op.getStartPosition(), type, kind, indexing, arg);
  }

  private Expr handleIteratedCountingExpr(
      IteratedExpr.Kind kind, Token op, Indexing indexing, Expr arg) {
    return new IteratedExpr(op.getStartPosition(), Types.LOGICAL, kind, indexing, arg);
  }

  private Expr handleIteratedAlldiffExpr(
      IteratedExpr.Kind kind, Token op, Indexing indexing, Expr arg) {
    if (!expectArithmeticOrLogicalExpr(arg))
      return Expr.INVALID;
    return new IteratedExpr(op.getStartPosition(), Types.LOGICAL, kind, indexing, arg);
  }

  /**
   * exists and forall return before any check on their argument. Any other operator routed here
   * needs an arithmetic or logical argument.
   */
  private Expr handleIteratedLogicalExpr(
      IteratedExpr.Kind kind, Token op, Indexing indexing, Expr arg) {
    if (op.getKind() == TokenKind.KW_exists || op.getKind() == TokenKind.KW_forall)
      return new IteratedExpr(op.getStartPosition(), Types.LOGICAL, kind, indexing, arg);
    if (!expectArithmeticOrLogicalExpr(arg))
      return Expr.INVALID;
    return new IteratedExpr(op.getStartPosition(), Types.LOGICAL, kind, indexing, arg);
  }

  /**
   * Only a new name, an IndexDef made for an unbound identifier, can become a dummy index. It is
   * typed, bound to its identifier and recorded in the innermost scope so that leaveScope unbinds
   * it. Anything else returns false and is left to the caller to report.
   */
  private boolean handleIndexDef(Expr e, Type indexType) {
    if (!(e instanceof IndexDef))
      return false;
    IndexDef index = (IndexDef)e;
    Identifier id = index.getIdentifier();
    index.setType(indexType);
    scopes.lastElement().add(id);
    id.setDecl(index);
    return true;
  }

  /** Returns the set expression of an index expression. */
  static Expr getIndexSetExpr(Expr expr) {
    // For i in S the right side S is returned; a part written as a bare set expression is returned
    // unchanged.
    if (!(expr instanceof BinaryExpr))
      return expr;
    BinaryExpr binary = (BinaryExpr)expr;
    if (binary.getKind() != BinaryExpr.Kind.IN)
      return expr;
    return binary.getRHS();
  }

  /**
   * probability and expectation need exactly one indexing part whose set is a declared scenario
   * set, as in {s in SCEN}.
   */
  private boolean checkScenarioIndexing(Indexing indexing) {
    if (indexing.getNumParts() != 1) {
      report(indexing, "Expected scenario indexing only");
      return false;
    }
    Expr expr = getIndexSetExpr(indexing.getPart(0));
    SetDecl decl = (SetDecl)expr.getTarget();
    if (decl == null || !decl.isScenarioSet()) {
      report(indexing, "Expected scenario indexing");
      return false;
    }
    return true;
  }

  /**
   * Number tokens become Double, with d or D treated as the exponent marker, so 1.5d3 reads as
   * 1500.0. Other tokens keep their raw data.
   */
  private Object getData(Token token) {
    Object data = token.getData();
    if (token.is(TokenKind.NUMBER))
      data = Double.parseDouble(((String)data).replaceAll("[dD]", "e"));
    return data;
  }

  /**
   * Records the positions of * items as wildcards and stores the values of the other items. With
   * template (a,*,c), wildcards holds 1, numWildcards is 1 and key stays null, so each later row
   * fills position 1. With no * the key is complete at once: a Tuple of a copy of the items, or
   * the single item itself.
   */
  private void setTemplate(List<Token> items) {
    numWildcards = 0;
    int n = items.size();
    for (int i = 0; i < n; ++i) {
      Token item = items.get(i);
      if (item.is(TokenKind.STAR)) {
        wildcards[numWildcards++] = i;
      } else {
        template[i] = getData(item);
      }
    }
    if (numWildcards == 0) {
      key = template.length != 1 ? new Tuple(template.clone()) : template[0];
    } else {
      key = null;
    }
  }

  /**
   * Makes every key position a wildcard, so rows of a plain list supply the whole key. A size of 0
   * describes a scalar parameter.
   */
  private void initKeys(int keySize) {
    numWildcards = keySize;
    template = new Object[keySize];
    wildcards = new int[keySize];
    for (int i = 0; i < numWildcards; ++i)
      wildcards[i] = i;
  }

  /**
   * index is the data column whose bit in isDataNumeric decides whether only numbers are allowed.
   */
  private void checkDataType(int index, Token token) {
    if (!token.is(TokenKind.NUMBER) && isDataNumeric.get(index)) {
      report(token.getStartPosition(), "Expected number");
      validData = false;
    }
  }

  /**
   * A '.' entry means no value: it takes defaultValue, or is skipped when there is none. Values
   * reach the consumer only while validData holds, and index is passed on as the data column.
   */
  private void handleData(Object key, Token token, int index) {
    Object value;
    if (token.getData().equals(".")) {
      if (defaultValue == null)
        return;
      value = defaultValue;
    } else {
      checkDataType(index, token);
      value = getData(token);
    }
    if (validData)
      consumer.onData(key, value, index);
  }

  /**
   * A template must have one item per key position. With a wrong count the whole data statement is
   * marked invalid, so nothing more from it reaches the consumer.
   */
  private boolean checkTemplate(List<Token> items, int rparenPos) {
    int numItems = items.size();
    if (numItems == template.length)
      return true;
    validData = false;
    if (numItems > template.length)
      report(items.get(template.length).getStartPosition(), "Too many items");
    else
      report(rparenPos, "Too few items");
    return false;
  }

  /**
   * Declares a built-in deterministic parameter with no source position (-1) and binds the name to
   * it directly, without redeclaration checks.
   */
  private ParameterDecl addParameter(String name, Type type) {
    ParameterDecl decl = new ParameterDecl(-1, name, ParameterDecl.Kind.DETERMINISTIC);
    decl.setType(type);
    identifiers.get(name).setDecl(decl);
    return decl;
  }

  Suffix findSuffix(String name) { return suffixes.get(name); }

  /** Records a declaration that the declaration being processed, if any, refers to. */
  private void addReference(Decl decl) {
    // References made outside any declaration, such as in statements, are not collected.
    if (declSema == null)
      return;
    if (references == null)
      references = new ArrayList<Decl>();
    references.add(decl);
  }

  /**
   * Binds the built-in names: the Initial problem, Infinity, the solver status parameters, the
   * _var, _obj and _con entity maps with their name parameters, the handler set with its
   * parameters, and every Function. It runs from the constructor and from the reset statement
   * right after identifiers.reset().
   */
  private void reset() {
    identifiers.get("Initial").setDecl(initialProblem);

    infinity = new ParameterDecl(-1, "Infinity", ParameterDecl.Kind.DETERMINISTIC);
    infinity.setType(Types.NUMERIC);
    identifiers.get("Infinity").setDecl(infinity);

    addParameter("solve_result", Types.SYMBOLIC);
    addParameter("solve_result_num", Types.NUMERIC);
    addParameter("solve_exitcode", Types.NUMERIC);
    addParameter("_nvars", Types.NUMERIC);
    addParameter("_nobjs", Types.NUMERIC);
    addParameter("_ncons", Types.NUMERIC);
    Decl decl = addParameter("_varname", MapType.get(1, Types.SYMBOLIC));
    // One shared one-dimensional indexing with no parts serves _varname, _var, _objname, _obj,
    // _conname and _con, so each is a map over a single subscript.
    Indexing indexing = new Indexing(-1, -1, SetType.get(1), List.of(), null);
    decl.setIndexing(indexing);
    decl = new VariableDecl(-1, "_var", false);
    decl.setType(MapType.get(1, Types.VARIABLE));
    decl.setIndexing(indexing);
    identifiers.get("_var").setDecl(decl);
    decl = addParameter("_objname", MapType.get(1, Types.SYMBOLIC));
    decl.setIndexing(indexing);
    decl = new ObjectiveDecl(-1, "_obj", false);
    decl.setType(MapType.get(1, Types.OBJECTIVE));
    decl.setIndexing(indexing);
    identifiers.get("_obj").setDecl(decl);
    decl = addParameter("_conname", MapType.get(1, Types.SYMBOLIC));
    decl.setIndexing(indexing);
    decl = new ConstraintDecl(-1, "_con", false);
    decl.setType(MapType.get(1, Types.CONSTRAINT));
    decl.setIndexing(indexing);
    identifiers.get("_con").setDecl(decl);
    // _HANDLERS is a one-dimensional set; both handler parameters get their own indexing over that
    // same set type.
    decl = new SetDecl(-1, "_HANDLERS", false);
    SetType type = SetType.get(1);
    decl.setType(type);
    identifiers.get("_HANDLERS").setDecl(decl);
    decl = addParameter("_handler_desc", MapType.get(1, Types.SYMBOLIC));
    decl.setIndexing(new Indexing(-1, -1, type, List.of(), null));
    decl = addParameter("_handler_lib", MapType.get(1, Types.SYMBOLIC));
    decl.setIndexing(new Indexing(-1, -1, type, List.of(), null));
    addParameter("_default_handler_path", Types.SYMBOLIC);

    // Each Function is bound under its toString name. onCallExpr recognises calls by finding a
    // Function here, and onReference refuses using one as a value.
    for (Function function : Function.values())
      identifiers.get(function.toString()).setDecl(function);

    // Clear the special declarations. 
    scenarioset = null;
    probability = null;
    tree = null;
  }

  /**
   * The suffix map and the Initial problem must exist before reset binds names, so reset is called
   * last.
   */
  public Sema(DiagnosticHandler diagHandler, ASTConsumer consumer,
      IdentifierTable identifiers, IncludeDirProvider includes) {
    this.diagHandler = diagHandler;
    this.consumer = consumer;
    this.identifiers = identifiers;
    this.includes = includes;
    tables = new HashMap<String, TableDecl>();
    suffixes = new HashMap<String, Suffix>();
    for (Suffix s : Suffix.values())
      suffixes.put(s.toString(), s);
    initialProblem = new ProblemDecl(-1, "Initial");
    initialProblem.setType(Types.PROBLEM);
    reset();
  }

  /**
   * message is a String.format pattern filled from args. The diagnostic belongs to the current
   * source, which onIncludeStmt switches while an included file is parsed.
   */
  void report(int pos, String message, Object... args) {
    diagHandler.diagnostic(
        new DiagnosticException(String.format(message, args), source, pos));
  }

  /**
   * Messages on INVALID nodes are dropped, so an error inside a subexpression is reported once
   * rather than again by each enclosing expression.
   */
  void report(Node node, String message, Object... args) {
    if (!isValid(node))
      return;
    diagHandler.diagnostic(
        new DiagnosticException(String.format(message, args), source, node.getStart()));
  }

  /**
   * Marks the new declaration invalid before it reaches the consumer. The identifier keeps its
   * earlier binding, because onDecl does not rebind it in this case.
   */
  private void reportRedeclaration(Decl decl, Referable prevDecl) {
    decl.setInvalid();
    report(decl.getStart(), "Redeclaration of '%s'", decl.getName());
  }

  Referable find(String name) { return identifiers.get(name).getDecl(); }

  /**
   * Later diagnostics refer to s, and the consumer is told of the switch.
   */
  @Override public void onSourceStart(Source s) {
    source = s;
    consumer.onSourceSwitch(s);
  }

  @Override public void onSourceEnd() { }

  /**
   * Starts a declaration. It clears the robust flag, creates the DeclSema for the kind, records
   * the scenario set, probability parameter or tree so that a second one is reported, and binds
   * the name.
   */
  @Override public DeclAction onDecl(DeclKind kind, Token start, Token name, Token alias) {
    Identifier idInfo = name.getIdentifier();
    String id = idInfo.toString();

    int pos = start.getStartPosition();
    isRobustConstraintExpr = false;
    switch (kind) {
    case SUFFIX:
      declSema = new SuffixDeclSema(this, pos, id, false);
      break;
    case SET:
      declSema = new SetDeclSema(this, pos, id, false);
      break;
    case SCENARIOSET:
      declSema = new SetDeclSema(this, pos, id, true);
      if (scenarioset != null)
        report(pos, "Redefinition of scenario set");
      scenarioset = declSema.getDecl();
      break;
    case PARAMETER:
      declSema = new ParameterDeclSema(this, pos, id, ParameterDecl.Kind.DETERMINISTIC);
      break;
    case RANDOM:
      declSema = new ParameterDeclSema(this, pos, id, ParameterDecl.Kind.RANDOM);
      break;
    case PROBABILITY:
      declSema = new ParameterDeclSema(this, pos, id, ParameterDecl.Kind.PROBABILITY);
      if (probability != null)
        report(pos, "Redefinition of probability parameter");
      probability = declSema.getDecl();
      break;
    case VARIABLE:
      declSema = new VariableDeclSema(this, pos, id, false);
      break;
    case ARC:
      declSema = new VariableDeclSema(this, pos, id, true);
      break;
    case OBJECTIVE:
      // The flag is true only when the declaration starts with the maximize keyword.
      declSema = new ObjectiveDeclSema(this, pos, id, start.is(TokenKind.KW_maximize));
      break;
    case CONSTRAINT:
      declSema = new ConstraintDeclSema(this, pos, id, false);
      break;
    case NODE:
      declSema = new ConstraintDeclSema(this, pos, id, true);
      break;
    case PROBLEM:
      declSema = new ProblemDeclSema(this, pos, id);
      break;
    // Tables live in their own map, so a table name can coincide with another entity's name; the
    // early return skips identifier binding.
    case TABLE: {
      declSema = new TableDeclSema(this, pos, id);
      TableDecl decl = (TableDecl)declSema.getDecl();
      TableDecl prevDecl = tables.put(id, decl);
      if (prevDecl != null)
        reportRedeclaration(decl, prevDecl);
      return declSema;  // Early return since tables have their own namespace.
    }
    case TREE:
      declSema = new TreeDeclSema(this, pos, id);
      if (tree != null)
        report(pos, "Redefinition of scenario tree");
      tree = declSema.getDecl();
      break;
    }

    Decl decl = declSema.getDecl();
    Referable prevDecl = idInfo.getDecl();
    // A name already bound to a Decl is a redeclaration. A name bound to a dummy index is reported
    // and left bound to it. Any other binding, such as a built-in Function, is replaced by the new
    // declaration.
    if (prevDecl != null) {
      if (prevDecl instanceof Decl)
        reportRedeclaration(decl, prevDecl);
      else if (prevDecl instanceof IndexDef)
        report(name.getStartPosition(), "Name being declared can't be used in the declaration indexing.");
      else
        idInfo.setDecl(decl);
    }
    else
      idInfo.setDecl(decl);

    return declSema;
  }

  /**
   * A declaration with errors or without a closing semicolon (NOPOS) is still passed to the
   * consumer, marked invalid. Collected references move to the Decl. Clearing declSema ends
   * reference collection and makes later scalar references convert to values again.
   */
  @Override public void onDeclEnd(int semiPos) {
    Decl decl = declSema.getDecl();
    if (declSema.hasErrors() || semiPos == Parser.NOPOS)
      decl.setInvalid();
    decl.setEnd(semiPos);
    if (references != null) {
      decl.setReferences(references);
      references = null;
    }
    consumer.onDecl(decl);
    declSema = null;
  }

  /**
   * Invalid indexing, or a condition that is neither constant nor logical, drops the check without
   * passing anything to the consumer.
   */
  @Override public void onCheckDecl(int checkPos, Indexing indexing, Expr expr, int semiPos) {
    if (!isValidOrNull(indexing) || !checkCondition(expr))
      return;
    consumer.onDecl(new CheckDecl(checkPos, semiPos, indexing, expr));
  }

  /**
   * Returns null for any token other than IN, OUT or INOUT.
   */
  Direction convertDirection(Token inout) {
    switch (inout.getKind()) {
    case KW_IN:
      return Direction.IN;
    case KW_OUT:
      return Direction.OUT;
    case KW_INOUT:
      return Direction.INOUT;
    }
    return null;
  }

  /**
   * The column group ends after the direction keyword if there is one, else after the column name,
   * else at the expression's end. A missing column name stays null.
   */
  @Override
  public ColGroup onColumn(Indexing indexing, Expr expr, Token colName, Token inout) {
    int start = expr.getStart();
    String colNameStr = colName != null ? colName.getData().toString() : null;
    Direction dir = null;
    int end;
    if (inout != null) {
      dir = convertDirection(inout);
      end = inout.getStartPosition() + inout.getIdentifier().length();
    } else if (colNameStr != null) {
      end = colName.getStartPosition() + colNameStr.length();
    } else {
      end = expr.getEnd();
    }
    return new ColGroup(start, end, indexing, expr, colNameStr, dir);
  }

  /**
   * For a key column written as i ~ col, i becomes a symbolic dummy index in the current scope and
   * the result is a TILDE expression. col is resolved as a column name, so an unbound name gives
   * an unbound Reference rather than an error.
   */
  @Override public Expr onKeyColSpec(Token index, Token colName) {
    Expr ref = onReference(colName, ReferenceKind.COLUMN_NAME);
    if (index == null)
      return ref;
    assert index.isKeywordOrIdentifier();
    IndexDef indexDef = new IndexDef(index.getStartPosition(), index.getIdentifier());
    handleIndexDef(indexDef, Types.SYMBOLIC);
    return new BinaryExpr(Types.LOGICAL, BinaryExpr.Kind.TILDE, indexDef, ref);
  }

  /**
   * End positions are inclusive: a literal 12.5 starting at 10 spans 10 to 13.
   */
  @Override public Expr onNumericLiteral(Token number) {
    String str = (String)number.getData();
    double value = Double.parseDouble(str.replaceAll("[dD]", "e"));
    int start = number.getStartPosition();
    return new NumericLiteral(start, start + str.length() - 1, value);
  }

  /**
   * A value starting with a quote loses its first and last characters, and the end is computed
   * from the length of the remaining value.
   */
  @Override public Expr onStringLiteral(Token string) {
    String value = (String)string.getData();
    if (value.length() >= 2) {
      char c = value.charAt(0);
      if (c == '\'' || c == '"')
        value = value.substring(1, value.length() - 1);
    }
    int start = string.getStartPosition();
    return new StringLiteral(start, start + value.length() - 1, value);
  }

  /**
   * Adjacent string tokens are joined in order. The node runs from the first token's start to the
   * last character of the last token.
   */
  @Override public Expr onStringLiteral(List<Token> strings) {
    StringBuilder sb = new StringBuilder();
    int start = strings.get(0).getStartPosition();
    Token last = strings.get(strings.size() - 1);
    int end = last.getStartPosition() + ((String)last.getData()).length() - 1;
    for (Token str : strings)
      sb.append(str.getData());
    return new StringLiteral(start, end, sb.toString());
  }

  /**
   * The first member's dimension is the expected one, and every member is compared to it. A tuple
   * member must be a parenthesized list whose items are each arithmetic or string. For {(1,2),(3)}
   * the first member has dimension 2 and the second has dimension 1, so Too few items is reported.
   * An empty literal gets dimension 0.
   */
  @Override public Expr onSetLiteral(int lbracePos, List<Expr> members, int rbracePos) {
    int dimension = 0;
    if (!members.isEmpty()) {
      boolean isValid = true;
      Expr first = members.get(0);
      if (isValid(first))
        dimension = first.getType().getDimension();
      for (Expr member : members) {
        if (!isValid(member)) {
          isValid = false;
          continue;
        }
        int d = member.getType().getDimension();
        if (d != 1) {
          for (Expr item : ((ParenExpr)member).getItems())
            isValid &= expectArithmeticOrStringExpr(item);
        } else {
          isValid &= expectArithmeticOrStringExpr(member);
        }
        if (d != dimension) {
          isValid = false;
          report(member, d < dimension ? "Too few items" : "Too many items");
        }
      }
      if (!isValid)
        return Expr.INVALID;
    }
    return new SetLiteral(lbracePos, rbracePos, SetType.get(dimension), members);
  }

  /**
   * Table names resolve through the table map, everything else through the identifier's binding.
   * An unbound name becomes a new IndexDef when ALLOW_INDEX permits a dummy index, an unbound
   * Reference for column names, and otherwise an error.
   */
  @Override public Expr onReference(Token name, ReferenceKind kind) {
    assert name.isKeywordOrIdentifier();
    Identifier id = name.getIdentifier();
    Referable target =
        kind == ReferenceKind.TABLE_NAME ? tables.get(id.toString()) : id.getDecl();
    if (target == null) {
      if (kind == ReferenceKind.ALLOW_INDEX)
        return new IndexDef(name.getStartPosition(), id);
      if (kind == ReferenceKind.COLUMN_NAME)
        return new Reference(name.getStartPosition(), null, id, null);
      report(name.getStartPosition(), "'%s' is not declared", id);
      return Expr.INVALID;
    }
    Type type = target.getType();
    if (target instanceof Decl) {
      Decl decl = (Decl)target;
      if (!decl.isValid())
        return Expr.INVALID;
      // A bound declaration whose type is not yet set can't be used by its plain name.
      if (type == null) {
        report(name.getStartPosition(), "'%s' is not defined", id);
        return Expr.INVALID;
      }
      if (!checkRandomParameter(name, decl))
        return Expr.INVALID;
      if (decl != infinity)
        addReference(decl);
      if (declSema == null && decl.getIndexing() == null) {
        // Outside of declarations scalar variables, objectives and constraints
        // are referenced as numeric values.
        type = convertReferenceType(type);
      }
    } else if (target instanceof Function) {
      report(name.getStartPosition(), "Invalid use of function");
      return Expr.INVALID;
    }
    return new Reference(name.getStartPosition(), type, id, target);
  }

  /**
   * Checks that the name is an indexed declaration and that the number of subscripts matches the
   * map's dimension, then builds the SubscriptExpr with the map's value type.
   */
  @Override public Expr onSubscriptExpr(
      Token name, List<Expr> subscripts, int rbracketPos, boolean isTableName) {
    assert name.isKeywordOrIdentifier();
    Identifier id = name.getIdentifier();
    Referable named = isTableName ? tables.get(id.toString()) : id.getDecl();
    if (!(named instanceof Decl)) {
      report(name.getStartPosition(), named == null ? "'%s' is not declared"
          : named instanceof Function ? "Invalid use of function" : "'%s' can't have subscript", id);
      return Expr.INVALID;
    }
    Decl decl = (Decl)named;
    Type type = null;
    if (decl != null) {
      type = decl.getType();
      // The type of the declaration being processed may not be fixed yet.
      if (type == null && declSema != null)
        type = declSema.fixType();
    }
    if (!(type instanceof MapType)) {
      if (type != null)
        report(name.getStartPosition(), "'%s' can't have subscript", id);
      else
        report(name.getStartPosition(), "'%s' is not defined", id);
      return Expr.INVALID;
    }
    if (!checkRandomParameter(name, decl))
      return Expr.INVALID;
    addReference(decl);
    boolean isValid = true;
    int scenarioSubIndex = -1;
    Type itemType = ((MapType)type).getValueType();
    // Inside a declaration, the subscript at the scenario index position must be a SCENARIO dummy
    // index, and it makes the value an EXPR. Outside declarations, an element of a variable,
    // objective or constraint map is converted to its numeric value, as scalars are.
    if (declSema != null) {
      Indexing indexing = decl.getIndexing();
      if (indexing != null) {
        scenarioSubIndex = indexing.getScenarioSubIndex();
        // With too few subscripts there is none at the scenario index; that is reported below.
        if (scenarioSubIndex != -1 && scenarioSubIndex < subscripts.size()) {
          Expr sub = subscripts.get(scenarioSubIndex);
          if (sub.getType() != Types.SCENARIO) {
            report(sub, "Invalid scenario subscript");
            isValid = false;
          } else {
            itemType = Types.EXPR;
          }
        }
      }
    } else {
      itemType = convertReferenceType(itemType);
    }
    // For a parameter p over a 2-dim set, p[a] reports Too few subscripts at the bracket and
    // p[a,b,c] reports Too many subscripts at c.
    int numSubs = subscripts.size();
    int expectedNumSubs = type.getDimension();
    if (numSubs != expectedNumSubs) {
      if (numSubs > expectedNumSubs)
        report(subscripts.get(expectedNumSubs), "Too many subscripts");
      else
        report(rbracketPos, "Too few subscripts");
      isValid = false;
    }
    // Each subscript must be arithmetic or a string; a SCENARIO-typed subscript is accepted only
    // at the scenario position.
    for (int i = 0; i < numSubs; ++i) {
      Expr sub = subscripts.get(i);
      if (!isArithmeticOrString(sub) &&
          (sub.getType() != Types.SCENARIO || i != scenarioSubIndex)) {
        report(sub, "Expected arithmetic or string expression");
        isValid = false;
      }
    }
    if (!isValid)
      return Expr.INVALID;
    return new SubscriptExpr(name.getStartPosition(), rbracketPos, itemType, decl, subscripts);
  }

  /**
   * Suffixes apply to the entity, so the reference gets its original type back, undoing the
   * numeric conversion of scalars, before the SuffixExpr takes the suffix's own type.
   */
  @Override
  public Expr onSuffixExpr(Expr reference, Token suffix) {
    assert suffix.isKeywordOrIdentifier();
    if (!isValid(reference))
      return Expr.INVALID;
    String suffixName = suffix.getIdentifier().toString();
    Suffix decl = suffixes.get(suffixName);
    if (decl == null) {
      Identifier id = identifiers.get(suffixName);
      if (id == null || !(id.getDecl() instanceof SuffixDecl))
        report(suffix.getStartPosition(), "Unknown suffix '%s'", suffixName);
      return Expr.INVALID;
    }
    Referable refDecl = reference.getTarget();
    if (!decl.supports(refDecl)) {
      report(suffix.getStartPosition(),
          "Suffix '%s' can't be used with '%s'", suffixName, refDecl.getName());
      return Expr.INVALID;
    }

    reference.setType(reference.getOriginalType());
    return new SuffixExpr(suffix.getStartPosition(), decl.getType(), reference, decl);
  }

  /**
   * Checks each argument against the function's argTypes string, where D means an arithmetic
   * argument and S a set. Extra arguments stop the check at the first surplus one. Fewer arguments
   * are accepted only for VARARG functions, so with argTypes "DD" a single argument is an error
   * unless the function is VARARG. A null args list counts as no arguments, and every call is
   * NUMERIC.
   */
  @Override public Expr onCallExpr(Token name, List<Expr> args, int rparenPos) {
    assert name.isKeywordOrIdentifier();
    Identifier id = name.getIdentifier();
    Referable decl = id.getDecl();
    if (!(decl instanceof Function)) {
      report(name.getStartPosition(),
          decl == null ? "'%s' is not declared" : "'%s' is not a function", id);
      return Expr.INVALID;
    }
    Function funcDecl = (Function)decl;
    
    boolean isValid = true;
    String argTypes = funcDecl.getArgTypes();
    int numExpectedArgs = argTypes.length();
    int numArgs = args != null ? args.size() : 0;
    for (int i = 0; i < numArgs; ++i) {
      Expr arg = args.get(i);
      if (i >= numExpectedArgs) {
        report(arg, "Too many arguments");
        isValid = false;
        break;
      }
      char argType = argTypes.charAt(i);
      if (argType == 'D') {
        isValid &= expectArithmeticExpr(arg);
      } else {
        assert argType == 'S';
        isValid &= expectSetExpr(arg);
      }
    }
    if (numArgs < numExpectedArgs && funcDecl.getKind() != Function.Kind.VARARG) {
      report(rparenPos, "Too few arguments");
      isValid = false;
    }
    if (!isValid)
      return Expr.INVALID;
    return new CallExpr(name.getStartPosition(), rparenPos, Types.NUMERIC, funcDecl, args);
  }

  /**
   * A single item is plain grouping and keeps the item's type; two or more items form a tuple, so
   * (a,b) gets TupleType of 2.
   */
  @Override public Expr onParenExpr(int lparenPos, List<Expr> items,int rparenPos) {
    int numItems = items.size();
    Type type;
    if (numItems == 1) {
      Expr item = items.get(0);
      if (!isValid(item))
        return Expr.INVALID;
      type = item.getType();
    } else {
      type = TupleType.get(numItems);
    }
    return new ParenExpr(lparenPos, rparenPos, type, items);
  }

  /**
   * Unary plus and minus turn SYMBOLIC into NUMERIC and VARIABLE into EXPR, so -x is an expression
   * rather than a variable; not and ! give LOGICAL.
   */
  @Override public Expr onUnaryExpr(Token op, Expr arg) {
    Type type;
    if (op.is(TokenKind.MINUS) || op.is(TokenKind.PLUS)) {
      type = arg.getType();
      if (type == Types.NUMERIC) {
        // No conversion is necessary
      } else if (type == Types.SYMBOLIC) {
        type = Types.NUMERIC;
      } else if (type == Types.VARIABLE) {
        type = Types.EXPR;
      } else if (type != Types.EXPR) {
        report(arg, "Expected arithmetic expression");
        return Expr.INVALID;
      }
      UnaryExpr.Kind kind = op.is(TokenKind.PLUS)
          ? UnaryExpr.Kind.PLUS : UnaryExpr.Kind.MINUS;
      return new UnaryExpr(op.getStartPosition(), type, kind, arg);
    } else {
      assert op.is(TokenKind.EXCL) || op.is(TokenKind.KW_not);
      if (!expectArithmeticOrLogicalExpr(arg))
        return Expr.INVALID;
      return new UnaryExpr(op.getStartPosition(), Types.LOGICAL, UnaryExpr.Kind.NOT, arg);
    }
  }

  /**
   * Dispatches on the operator token. = and == both mean EQ, != and <> both mean NE, and the
   * arithmetic keyword operators share the arithmetic typing rules.
   */
  @Override public Expr onBinaryExpr(Expr lhs, Token op, Expr rhs, boolean hasNot) {
    Type type;
    switch (op.getKind()) {
    case PLUS:
      return handleBinaryArithExpr(BinaryExpr.Kind.ADD, lhs, rhs);
    case MINUS:
      return handleBinaryArithExpr(BinaryExpr.Kind.SUB, lhs, rhs);
    case KW_less:
      return handleBinaryArithExpr(BinaryExpr.Kind.LESS, lhs, rhs);
    case STAR:
      return handleBinaryArithExpr(BinaryExpr.Kind.MUL, lhs, rhs);
    case SLASH:
      return handleBinaryArithExpr(BinaryExpr.Kind.DIV, lhs, rhs);
    case KW_div:
      return handleBinaryArithExpr(BinaryExpr.Kind.IDIV, lhs, rhs);
    case KW_mod:
      return handleBinaryArithExpr(BinaryExpr.Kind.MOD, lhs, rhs);
    case LESS:
      return handleRelationalExpr(BinaryExpr.Kind.LT, lhs, rhs);
    case LESS_EQUAL:
      return handleRelationalExpr(BinaryExpr.Kind.LE, lhs, rhs);
    case EQUAL:  // Fallthrough
    case EQUAL_EQUAL:
      return handleEqualityExpr(BinaryExpr.Kind.EQ, lhs, rhs);
    case GREATER:
      return handleRelationalExpr(BinaryExpr.Kind.GT, lhs, rhs);
    case GREATER_EQUAL:
      return handleRelationalExpr(BinaryExpr.Kind.GE, lhs, rhs);
    case EXCL_EQUAL:  // Fallthrough
    case LESS_GREATER:
      return handleEqualityExpr(BinaryExpr.Kind.NE, lhs, rhs);
    case AMP:
      if (!expectArithmeticOrStringExpr(lhs) || !expectArithmeticOrStringExpr(rhs))
        return Expr.INVALID;
      return new BinaryExpr(Types.STRING, BinaryExpr.Kind.CONCAT, lhs, rhs);
    case PIPE_PIPE: // Fallthrough
    case KW_or:
      return handleLogicalExpr(BinaryExpr.Kind.OR, lhs, rhs);
    case AMP_AMP:  // Fallthrough
    case KW_and:
      return handleLogicalExpr(BinaryExpr.Kind.AND, lhs, rhs);
    case IMPLICATION:
      return handleImplicationExpr(BinaryExpr.Kind.IMPLICATION, lhs, rhs);
    case IMPLICATIONREV:
      return handleImplicationExpr(BinaryExpr.Kind.REVIMPLICATION, lhs, rhs);
    case IMPLICATIONBOTH:
      return handleImplicationExpr(BinaryExpr.Kind.BOTHIMPLICATION, lhs, rhs);
    // For a 1-dim set the left side must be arithmetic or a string. Otherwise it must be a tuple
    // of the same dimension, so (i,j) in S works when S is 2-dim and i in S does not. hasNot makes
    // it not in.
    case KW_in:
      {
        Type rhsType = rhs.getType();
        if (!(rhsType instanceof SetType)) {
          report(rhs, "Expected set expression");
          return Expr.INVALID;
        }
        int dimen = rhsType.getDimension();
        if (dimen == 1) {
          if (!expectArithmeticOrStringExpr(lhs))
            return Expr.INVALID;
        } else {
          if (!(lhs.getType() instanceof TupleType)) {
            report(lhs, "Expected tuple");
            return Expr.INVALID;
          }
          if (lhs.getDimension() != dimen) {
            report(lhs, "Dimension mismatch");
            return Expr.INVALID;
          }
        }
        BinaryExpr.Kind kind = hasNot ? BinaryExpr.Kind.NOTIN : BinaryExpr.Kind.IN;
        return new BinaryExpr(Types.LOGICAL, kind, lhs, rhs);
      }
    case KW_union:
      return handleSetExpr(BinaryExpr.Kind.UNION, lhs, rhs);
    case KW_diff:
      return handleSetExpr(BinaryExpr.Kind.DIFF, lhs, rhs);
    case KW_symdiff:
      return handleSetExpr(BinaryExpr.Kind.SYMDIFF, lhs, rhs);
    // The product's dimension is the sum of the two, so a 1-dim set cross a 2-dim set gives a
    // 3-dim set.
    case KW_cross:
      if (!expectSetExpr(lhs) || !expectSetExpr(rhs))
        return Expr.INVALID;
      type = SetType.get(lhs.getDimension() + rhs.getDimension());
      return new BinaryExpr(type, BinaryExpr.Kind.CROSS, lhs, rhs);
    // Both ^ and ** are exponentiation.
    case CARET:  // Fallthrough
    case STAR_STAR:
      return handleBinaryArithExpr(BinaryExpr.Kind.EXP, lhs, rhs);
    default:
      assert false : "Invalid binary operator.";
      return handleBinaryArithExpr(BinaryExpr.Kind.ADD, lhs, rhs);
    }
  }

  /**
   * Both bounds and the optional step must be constant, and a range is always a 1-dim set.
   */
  @Override public Expr onRangeExpr(Expr lhs, Expr rhs, Expr by) {
    if (!expectConstArithmeticExpr(lhs) || !expectConstArithmeticExpr(rhs) ||
        by != null && !expectConstArithmeticExpr(by)) {
      return Expr.INVALID;
    }
    return new RangeExpr(SetType.get(1), lhs, rhs, by);
  }

  /**
   * Validates the indexing first, then types the result by operator. atleast, atmost, exactly and
   * count all become COUNTING expressions of type LOGICAL.
   */
  @Override public Expr onIteratedExpr(Token op, Indexing indexing, Expr arg) {
    if (!isValid(indexing))
      return Expr.INVALID;
    Type type;
    IteratedExpr.Kind kind;
    switch (op.getKind()) {
    case KW_sum:
      return handleIteratedArithExpr(IteratedExpr.Kind.SUM, op, indexing, arg);
    case KW_prod: // Fallthrough
    case KW_product:
      return handleIteratedArithExpr(IteratedExpr.Kind.PROD, op, indexing, arg);
    case KW_min:
      return handleIteratedArithExpr(IteratedExpr.Kind.MIN, op, indexing, arg);
    case KW_max:
      return handleIteratedArithExpr(IteratedExpr.Kind.MAX, op, indexing, arg);
    case KW_exists:
      return handleIteratedLogicalExpr(IteratedExpr.Kind.EXISTS, op, indexing, arg);
    case KW_alldiff:
      return handleIteratedAlldiffExpr(IteratedExpr.Kind.ALLDIFF, op, indexing, arg);
    // Fallthrough
    case KW_atleast:
    case KW_atmost:
    case KW_exactly:
    case KW_count:
      return handleIteratedCountingExpr(IteratedExpr.Kind.COUNTING, op, indexing, arg);
    case KW_forall:
      return handleIteratedLogicalExpr(IteratedExpr.Kind.FORALL, op, indexing, arg);
    // The set's dimension follows the argument, so setof over a pair (i,i) gives a 2-dim set.
    case KW_setof:
      if (!isArithmeticOrString(arg) && !(arg.getType() instanceof TupleType)) {
        report(arg, "Expected arithmetic or string expression or tuple");
        return Expr.INVALID;
      }
      type = SetType.get(arg.getDimension());
      kind = IteratedExpr.Kind.SETOF;
      break;
    case KW_probability:
      if (!checkScenarioIndexing(indexing))
        return Expr.INVALID;
      Expr condition = indexing.getCondition();
      if (condition == null) {
        // There is no reason to create an iterated expression since it is always equal 1.
        report(indexing.getEnd(), "Expected ':'");
        return Expr.INVALID; 
      }
      // The probability of a constant condition is NUMERIC; a condition involving variables gives
      // EXPR.
      type = condition.getType() == Types.LOGICAL ? Types.NUMERIC : Types.EXPR;
      kind = IteratedExpr.Kind.PROBABILITY;
      break;
    case KW_expectation:
      if (!checkScenarioIndexing(indexing) || !expectArithmeticExpr(arg))
        return Expr.INVALID;
      type = arg.getType();
      kind = IteratedExpr.Kind.EXPECTATION;
      break;
    default:
      assert false : "Invalid binary operator.";
      return handleIteratedArithExpr(IteratedExpr.Kind.SUM, op, indexing, arg);
    }
    return new IteratedExpr(op.getStartPosition(), type, kind, indexing, arg);
  }

  /**
   * The result is a map whose dimension is the indexing's dimension and whose value type is the
   * argument's type.
   */
  @Override public Expr onIndexedExpr(Indexing indexing, Expr arg) {
    if (!isValid(indexing) || !isValid(arg))
      return Expr.INVALID;
    Type type = MapType.get(indexing.getDimension(), arg.getType());
    return new IndexedExpr(type, indexing, arg);
  }

  /**
   * An expression counts as an index if it is an in expression or is itself set-typed.
   */
  @Override public boolean isIndex(Expr expr) {
    if (expr instanceof BinaryExpr &&
        ((BinaryExpr)expr).getKind() == BinaryExpr.Kind.IN) {
      return true;
    }
    return expr.getType() instanceof SetType;
  }

  /**
   * Accepts either a bare set expression or i in S. For i in S the new names on the left are bound
   * as dummy indices and the expression takes their type; a bare set is returned as it is.
   */
  @Override public Expr onIndex(Expr expr) {
    // Check if the expression is an index expression.
    BinaryExpr binExpr = null;
    Expr setExpr;
    if (expr.getType() instanceof SetType) {
      setExpr = expr;
    } else {
      if (!(expr instanceof BinaryExpr)) {
        report(expr, "Expected set expression");
        return Expr.INVALID;
      }
      binExpr = (BinaryExpr)expr;
      if (binExpr.getKind() != BinaryExpr.Kind.IN) {
        report(expr, "Expected set expression");
        return Expr.INVALID;
      }
      setExpr = binExpr.getRHS();
    }

    Referable decl = setExpr.getTarget();
    boolean isValid = true;
    // A set expression's target, when present, is taken to be a SetDecl. Scenario indexing is
    // refused inside a robust constraint and when another scenario indexing is still open.
    // Otherwise the innermost scope becomes scenarioScope until leaveScope closes it.
    boolean isScenarioSet = decl != null && ((SetDecl)decl).isScenarioSet();
    if (isScenarioSet) {
      if (isRobustConstraintExpr) {
        report(expr, "Scenario indexing can't be used in a robust constraint");
        isValid = false;
      } else if (scenarioScope != null) {
        report(expr, "Nested scenario indexing");
        isValid = false;
      } else {
        scenarioScope = scopes.lastElement();
      }
    }

    if (binExpr == null)
      return isValid ? expr : Expr.INVALID;

    // Dummy indices are SYMBOLIC. Over a scenario set, in a declaration whose DeclSema asks for
    // scenario conversion, they become SCENARIO so that onSubscriptExpr can recognise them at the
    // scenario position.
    Type indexType = Types.SYMBOLIC;
    if (isScenarioSet && declSema != null && declSema.needsScenarioConversion()) {
      indexType = Types.SCENARIO;
    }
    Expr lhs = binExpr.getLHS();
    int rhsDimen = setExpr.getDimension();
    Type type;
    if (rhsDimen == 1) {
      if (!handleIndexDef(lhs, indexType)) {
        report(lhs, "Expected new index name");
        return Expr.INVALID;
      }
      type = lhs.getType();
    } else {
      // For a multi-dimensional set the left side must be a parenthesized list. Items that are not
      // new names are skipped, so (i,j) in S2 binds two names and gets TupleType of 2.
      int numDummyIndices = 0;
      for (Expr item : ((ParenExpr)lhs).getItems())
        numDummyIndices += handleIndexDef(item, indexType) ? 1 : 0;
      type = TupleType.get(numDummyIndices);
    }
    expr.setType(type);
    return isValid ? expr : Expr.INVALID;
  }

  @Override
  public void enterScope() { scopes.push(new ArrayList<Identifier>()); }

  /**
   * Unbinds each dummy index of the closed scope by setting its declaration to null. Closing the
   * scope that held scenario indexing allows scenario indexing again.
   */
  @Override
  public void leaveScope() {
    List<Identifier> scope = scopes.pop();
    for (Identifier id : scope)
      id.setDecl(null);
    if (scope == scenarioScope)
      scenarioScope = null;
  }

  /**
   * The dimension is the sum of the parts' dimensions, so {i in A, (j,k) in B} has dimension 3. An
   * invalid part, or a condition that is neither constant nor logical, makes the whole indexing
   * invalid.
   */
  @Override
  public Indexing onIndexingExpr(
      int lbracePos, List<Expr> parts, Expr condition, int rbracePos) {
    int dimension = 0;
    for (Expr part : parts) {
      if (!isValid(part))
        return Expr.INVALID;
      dimension += part.getDimension();
    }
    if (condition != null && !checkCondition(condition))
      return Expr.INVALID;
    return new Indexing(lbracePos, rbracePos, SetType.get(dimension), parts, condition);
  }

  /**
   * A missing else counts as NUMERIC. Equal types pass through for numeric, symbolic, string,
   * variable and EXPR results. NUMERIC with STRING gives SYMBOLIC, as in if c then "a" else 0, and
   * NUMERIC with VARIABLE or EXPR gives EXPR, so if c then x with no else is an EXPR. Two sets
   * must share a dimension; anything else is a type mismatch.
   */
  @Override
  public Expr onConditionalExpr(int ifPos, Expr condition, Expr thenExpr, Expr elseExpr) {
    if (!checkCondition(condition))
      return Expr.INVALID;
    Type thenType = thenExpr.getType();
    Type elseType = elseExpr != null ? elseExpr.getType() : Types.NUMERIC;
    Type type = null;
    if (thenType == elseType) {
      if (    thenType == Types.NUMERIC || thenType == Types.SYMBOLIC
          || thenType == Types.STRING    || thenType == Types.VARIABLE
          || thenType == Types.EXPR)
        type = thenType;
    } else if (thenType == Types.NUMERIC) {
      if (elseType == Types.STRING) {
        type = Types.SYMBOLIC;
      } else if (elseType == Types.VARIABLE) {
        type = Types.EXPR;
      } else if (elseType == Types.EXPR) {
        type = Types.EXPR;
      }
    } else if (elseType == Types.NUMERIC) {
      if (thenType == Types.STRING) {
        type = Types.SYMBOLIC;
      } else if (thenType == Types.VARIABLE) {
        type = Types.EXPR;
      } else if (thenType == Types.EXPR) {
        type = Types.EXPR;
      }
    } else if (thenType == Types.VARIABLE) {
      if (elseType == Types.EXPR)
        type = Types.EXPR;
    } else if (thenType instanceof SetType && elseType instanceof SetType) {
      if (((SetType)thenType).getDimension() != ((SetType)elseType).getDimension()) {
        if (isValid(elseExpr))
          report(thenExpr, "Dimension mismatch");
        return Expr.INVALID;
      }
      type = thenType;
    }
    if (type == null) {
      report(ifPos, "Type mismatch");
      return Expr.INVALID;
    }
    return new ConditionalExpr(ifPos, type, condition, thenExpr, elseExpr);
  }

  /**
   * The if part must be constant or logical. The token picks forward, reverse or two-way
   * implication, and the result is always EXPR.
   */
  @Override
  public Expr onImplicationExpr(Token op, Expr ifExpr, Expr thenExpr, Expr elseExpr) {
  	if (!checkCondition(ifExpr))
  		return Expr.INVALID;
  	ImplicationExpr.Direction dir;
  	if (op.is(TokenKind.IMPLICATION))
  		dir = ImplicationExpr.Direction.Normnal;
  	else if (op.is(TokenKind.IMPLICATIONREV))
  		dir = ImplicationExpr.Direction.Rev;
  	else
  		dir = ImplicationExpr.Direction.Both;
	  return new ImplicationExpr(ifExpr.getStart(), Types.EXPR, ifExpr,thenExpr, elseExpr, dir);
  }
  
  /**
   * LESS_EQUAL means lhs <= mid <= rhs; GREATER_EQUAL means the descending form.
   */
  @Override public Expr onDoubleInequalityExpr(Token op, Expr lhs, Expr mid, Expr rhs) {
    assert op.is(TokenKind.LESS_EQUAL) || op.is(TokenKind.GREATER_EQUAL);
    boolean lessEqual = op.is(TokenKind.LESS_EQUAL);
    return new DoubleInequalityExpr(null, lessEqual, lhs, mid, rhs);
  }

  /**
   * Unless either list is a single indexed expression, items must be constant and there must be
   * one more slope than breakpoints: <<1,3; -1,0,2>> has 2 breakpoints and 3 slopes. Applied to a
   * variable the result is EXPR, and to a constant it is NUMERIC.
   */
  @Override public Expr onPiecewiseLinearExpr(
      int lessLessPos, List<Expr> breakpoints, List<Expr> slopes,
      int greaterGreaterPos, Expr expr) {
    boolean valid = true;
    boolean indexed = false;
    if (!isIndexed(breakpoints)) {
      for (Expr breakpoint : breakpoints)
        valid &= expectConstArithmeticExpr(breakpoint);
    } else {
      indexed = true;
    }
    if (!isIndexed(slopes)) {
      for (Expr slope : slopes)
        valid &= expectConstArithmeticExpr(slope);
    } else {
      indexed = true;
    }
    if (!indexed) {
      int expectedNumSlopes = breakpoints.size() + 1;
      int numSlopes = slopes.size();
      if (numSlopes != expectedNumSlopes) {
        if (numSlopes > expectedNumSlopes)
          report(slopes.get(expectedNumSlopes), "Too many slopes");
        else
          report(greaterGreaterPos, "Too few slopes");
        valid = false;
      }
    }
    Type type;
    if (expr.getType() == Types.VARIABLE) {
      type = Types.EXPR;
    } else if (isConstArithmetic(expr)) {
      type = Types.NUMERIC;
    } else {
      report(expr, "Expected constant arithmetic expression or variable");
      return Expr.INVALID;
    }
    if (!valid)
      return Expr.INVALID;
    return new PiecewiseLinearExpr(
        lessLessPos, greaterGreaterPos, type, breakpoints, slopes, expr);
  }

  /**
   * Maps the keyword to its net kind; the operand is not type-checked here.
   */
  @Override public Expr onNetExpr(Token keyword, Token op, Expr expr) {
    NetExpr.Kind kind;
    switch (keyword.getKind()) {
    case KW_net_in:
      kind = NetExpr.Kind.NET_IN;
      break;
    case KW_net_out:
      kind = NetExpr.Kind.NET_OUT;
      break;
    case KW_to_come:
      kind = NetExpr.Kind.TO_COME;
      break;
    default:
      assert false : "Invalid net expression.";
      kind = NetExpr.Kind.NET_IN;
    }
    return new NetExpr(keyword.getStartPosition(), kind, expr);
  }

  /**
   * Invalid statements, including the INVALID that include statements return, are not forwarded.
   */
  @Override public void onTopLevelStmt(Stmt stmt) throws SAMPLException {
    if (isValid(stmt))
      consumer.onTopLevelStmt(stmt);
  }

  @Override public Stmt onEmptyStmt(Token semi) {
    return new EmptyStmt(semi.getStartPosition());
  }

  /**
   * Without a name, break or continue refers to the innermost loop. With a name, loops are
   * searched from innermost outwards by Identifier reference, so the nearest enclosing loop with
   * that name wins.
   */
  @Override public Stmt onJumpStmt(Token keyword, Token loopName, int semiPos) {
    boolean isContinue = keyword.is(TokenKind.KW_continue);
    if (loops.isEmpty()) {
      report(keyword.getStartPosition(), "'%s' is outside of a loop", keyword.getData());
      return Stmt.INVALID;
    }
    LoopContext loop = null;
    int lastIndex = loops.size() - 1;
    if (loopName != null) {
      assert loopName.isKeywordOrIdentifier();
      Identifier name = loopName.getIdentifier();
      for (int i = lastIndex; i >= 0; --i) {
        LoopContext li = loops.get(i);
        if (li.getName() == name) {
          loop = li;
          break;
        }
      }
      if (loop == null) {
        report(loopName.getStartPosition(), "'%s' is not a loop name", name);
        return Stmt.INVALID;
      }
    } else {
      loop = loops.get(lastIndex);
    }
    return new JumpStmt(keyword.getStartPosition(), semiPos, isContinue, loop);
  }

  /**
   * Keywords outside the handled set give INVALID without a message.
   */
  @Override
  public Stmt onBasicStmt(Token keyword, Expr expr, Expr filename, int semiPos) {
    BasicStmt.Kind kind;
    switch (keyword.getKind()) {
    case KW_shell:
      assert filename == null;
      kind = BasicStmt.Kind.SHELL;
      if (expr != null && !expectArithmeticOrStringExpr(expr))
        return Stmt.INVALID;
      break;
    case KW_solve:
      if (expr != null && expr.getType() != Types.PROBLEM) {
        if (!(expr.getTarget() instanceof ObjectiveDecl)) {
          report(expr, "Expected objective or problem");
          return Stmt.INVALID;
        }
        // solve takes a problem or an objective. onReference may have typed a scalar objective
        // reference as NUMERIC, so OBJECTIVE is set back here.
        expr.setType(Types.OBJECTIVE);
      }
      kind = BasicStmt.Kind.SOLVE;
      break;
    case KW_solution:
      assert filename == null;
      if (expr == null) {
        report(semiPos, "Expected arithmetic or string expression");
        return Stmt.INVALID;
      }
      if (!expectArithmeticOrStringExpr(expr))
        return Stmt.INVALID;
      kind = BasicStmt.Kind.SOLUTION;
      break;
    case KW_write:
      assert filename == null;
      kind = BasicStmt.Kind.WRITE;
      if (expr != null && !expectArithmeticOrStringExpr(expr))
        return Stmt.INVALID;
      break;
    case KW_reset:
      assert filename == null;
      if (expr != null) {
        report(expr, "Expected ';'");
        return Stmt.INVALID;
      }
      kind = BasicStmt.Kind.RESET;
      // The identifier table is cleared first, then reset() binds the built-in names again.
      identifiers.reset();
      reset();
      break;
    case KW_data:
      assert filename == null && expr == null;
      kind = BasicStmt.Kind.DATA;
      break;
    default:
      return Stmt.INVALID;
    }
    return new BasicStmt(keyword.getStartPosition(), semiPos, kind, expr, filename);
  }

  /**
   * Looks the file up in the include directories, parses it in place with a nested Parser, and
   * returns INVALID for the statement itself. Without an include provider the statement is dropped
   * without a message.
   */
  @Override
  public Stmt onIncludeStmt(Token keyword, Expr expr, Token end) throws SAMPLException {
    if (!(expr instanceof StringLiteral)) {
      report(expr, "Expected string");
      return Stmt.INVALID;
    }
    if (includes == null)
      return Stmt.INVALID;
    String filename = ((StringLiteral)expr).getValue();
    Source included = null;
    try {
      // The directories arrive as one newline-separated string and are searched in order; the
      // first directory holding the file wins. An IOException while opening the file is reported
      // with its message.
      for (String dir : includes.getIncludes().split("\n")) {
        String path = dir + File.separatorChar + filename;
        if (new File(path).exists()) {
          included = Source.newFileSource(path);
          break;
        }
      }
    } catch (IOException e) {
      // The file is there but can't be read, which is reported as such.
      report(expr, "%s", e.getMessage());
      return Stmt.INVALID;
    }
    if (included == null) {
      report(expr, "File not found");
      return Stmt.INVALID;
    }
    // The nested parser calls back into this Sema, so the included declarations and statements
    // reach the consumer through the usual callbacks. source points at the included file for
    // diagnostics and is restored in finally, even if parsing throws.
    Source savedSource = source;
    source = included;
    Parser parser = new Parser(this, identifiers, diagHandler);
    try {
      parser.parse(included, keyword.is(TokenKind.KW_data));
    } finally {
      source = savedSource;
      consumer.onSourceSwitch(source);
    }
    // The included content has already been delivered, so the include statement yields INVALID and
    // onTopLevelStmt forwards nothing for it.
    return Stmt.INVALID;
  }

  /**
   * An unknown or non-problem qualifier, or a value that is neither arithmetic nor string, leaves
   * the option with a null name; onOptionStmt then drops the whole statement.
   */
  @Override public Option onOption(Token name, Token option, Expr value) {
    assert option.isKeywordOrIdentifier();
    Identifier optionName = option.getIdentifier();
    Decl decl = null;

    int startPos;
    if (name != null) {
      startPos = name.getStartPosition();

      Identifier id = name.getIdentifier();
      Referable target = id.getDecl();
      if (target == null) {
        report(name.getStartPosition(), "'%s' is not declared", id);
        optionName = null;
      } else if (!(target instanceof ProblemDecl)) {
        report(name.getStartPosition(), "'%s' is not a problem name", id);
        optionName = null;
      } else {
        decl = (Decl)target;
      }
    } else {
      startPos = option.getStartPosition();
    }

    int endPos;
    if (value != null) {
      endPos = value.getEnd();
      if (!expectArithmeticOrStringExpr(value)) optionName = null;
    } else {
      endPos = option.getStartPosition();
    }

    return new Option(startPos, endPos, decl, optionName, value);
  }

  @Override public Stmt onOptionStmt(int optionPos, List<Option> options, int semiPos) {
    for (Option opt : options) {
      if (opt.getName() == null)
        return Stmt.INVALID;
    }
    return new OptionStmt(optionPos, semiPos, options);
  }

  @Override public Stmt onCheckStmt(int checkPos, int semiPos) {
    return new CheckStmt(checkPos, semiPos);
  }

  /**
   * Accepts equal types, NUMERIC taking SYMBOLIC, SYMBOLIC taking NUMERIC or STRING, and any set
   * taking a dimension-0 set such as the empty literal. So let S := {} works for a 2-dim S, while
   * let S := {1,2} on a 2-dim S reports a dimension mismatch.
   */
  @Override
  public Stmt onLetStmt(int letPos, Indexing indexing, Expr lhs, Expr rhs, int semiPos) {
    Referable decl = lhs.getTarget();
    if (decl == null) {
      report(lhs, "Expected a reference");
      return Stmt.INVALID;
    }
    if (!lhs.isAssignable()) {
      report(lhs, "Expression is not assignable");
      return Stmt.INVALID;
    }
    Type lhsType = lhs.getType(), rhsType = rhs.getType();
    if (!lhsType.equals(rhsType) || !isValid(lhs)) {
      if (!(lhsType == Types.NUMERIC && rhsType == Types.SYMBOLIC) &&
          !(lhsType == Types.SYMBOLIC &&
              (rhsType == Types.NUMERIC || rhsType == Types.STRING))) {
        if (!(lhsType instanceof SetType) || !(rhsType instanceof SetType)) {
          if (isValid(rhs))
            report(lhs, "Type mismatch");
          return Stmt.INVALID;
        }
        // An empty set literal has dimension 0 and can be assigned to any set.
        if (((SetType)rhsType).getDimension() != 0) {
          report(lhs, "Dimension mismatch");
          return Stmt.INVALID;
        }
      }
    }
    if (!isValid(indexing))
      return Stmt.INVALID;
    return new LetStmt(letPos, semiPos, indexing, lhs, rhs);
  }
  
  /**
   * Only an entity whose target reports the class name VariableMap can be fixed.
   */
  @Override public Stmt onFixStmt(int fixPos, Indexing indexing, Expr lhs, Expr rhs, int semiPos) {
    Referable decl = lhs.getTarget();
    if (decl == null) {
      report(lhs, "Expected a reference");
      return Stmt.INVALID;
    }
    if (!"VariableMap".equals(lhs.getTarget().getClassName())) {
      report(lhs, "Expected a variable");
      return Stmt.INVALID;
    }
    if(rhs != null) {
	    Type rhsType = rhs.getType();
	    if (rhsType != Types.NUMERIC)
	      report(rhs, "Numeric expression expected");
    }
    if (!isValid(indexing))
      return Stmt.INVALID;
    return new FixStmt(fixPos, semiPos, indexing, lhs, rhs);
  }

  /**
   * The else branch may be absent.
   */
  @Override public Stmt onIfStmt(int ifPos, Expr condition, Stmt thenStmt, Stmt elseStmt) {
    if (!checkCondition(condition) || !isValid(thenStmt) || !isValidOrNull(elseStmt))
      return Stmt.INVALID;
    return new IfStmt(ifPos, condition, thenStmt, elseStmt);
  }

  /**
   * Pushes a loop context before the body is parsed, so jump statements inside the body can find
   * it.
   */
  @Override public void onLoopStart(Token name) {
    Identifier id = null;
    if (name != null) {
      assert name.isKeywordOrIdentifier();
      id = name.getIdentifier();
    }
    loops.add(new LoopContext(id));
  }

  @Override public void onLoopEnd() {
    loops.remove(loops.size() - 1);
  }

  /**
   * Takes the innermost loop context, so it must run before onLoopEnd pops it; onRepeatStmt relies
   * on the same order.
   */
  @Override
  public Stmt onForStmt(int pos, Indexing indexing, Stmt body) {
    if (!isValid(indexing) || !isValid(body))
      return Stmt.INVALID;
    return new ForStmt(pos, loops.get(loops.size() - 1), indexing, body);
  }

  /**
   * Without a semicolon, the statement ends at the post-condition if there is one, otherwise at
   * the body.
   */
  @Override public Stmt onRepeatStmt(
      int repeatPos, Condition pre, Stmt body, Condition post, int semiPos) {
    boolean valid = isValid(body);
    if (pre != null && !checkCondition(pre.expr))
      valid = false;
    if (post != null && !checkCondition(post.expr))
      valid = false;
    if (!valid)
      return Stmt.INVALID;
    int end = semiPos;
    if (end == Parser.NOPOS)
      end = post != null ? post.expr.getEnd() : body.getEnd();
    return new RepeatStmt(
        repeatPos, end, loops.get(loops.size() - 1), pre, post, body);
  }

  /**
   * Returns the first invalid inner statement, the shared INVALID, instead of building the block.
   */
  @Override public Stmt onCompoundStmt(int lbracePos, List<Stmt> stmts, int rbracePos) {
    for (Stmt stmt : stmts) {
      if (!isValid(stmt))
        return stmt;
    }
    return new CompoundStmt(lbracePos, rbracePos, stmts);
  }

  /**
   * read needs at least one assignable argument and accepts only a '<' redirection. Output
   * statements check their arguments according to the kind and accept '>' or '>>'.
   */
  @Override
  public Stmt onIOStmt(
      Token keyword, Indexing indexing, List<Expr> args, Redirection r, int semiPos) {
    boolean valid = isValidOrNull(indexing);
    if (keyword.is(TokenKind.KW_read)) {
      if (args.isEmpty()) {
        report(semiPos, "Expected expression");
        valid = false;
      }
      for (Expr arg : args) {
        if (!arg.isAssignable()) {
          report(arg, "Invalid read argument");
          valid = false;
        }
      }
      Expr filename = null;
      if (r != null) {
        if (r.op != Redirection.Op.LESS) {
          report(r.opPos, "Expected '<'");
          valid = false;
        } else {
          filename = r.filename;
        }
      }
      return valid ? new ReadStmt(keyword.getStartPosition(), semiPos, indexing, args, filename)
          : Stmt.INVALID;
    }
    OutputStmt.Kind kind;
    switch (keyword.getKind()) {
    case KW_display:
      kind = OutputStmt.Kind.DISPLAY;
      for (Expr arg : args)
        valid &= checkPrintArg(arg);
      break;
    // expand works on entities, so each argument gets back its original type, undoing the numeric
    // conversion of scalar references. It must then be a variable, objective or constraint,
    // indexed or not.
    case KW_expand:
      kind = OutputStmt.Kind.EXPAND;
      for (Expr arg : args) {
        if (!isValid(arg)) {
          valid = false;
          continue;
        }
        Type type = arg.getOriginalType();
        arg.setType(type);
        if (type instanceof MapType)
          type = ((MapType)type).getValueType();
        if (type == Types.VARIABLE || type == Types.OBJECTIVE || type == Types.CONSTRAINT)
          continue;
        report(arg, "Expected variable, objective or constraint");
        valid = false;
      }
      break;
    case KW_print:
      kind = OutputStmt.Kind.PRINT;
      for (Expr arg : args)
        valid &= checkPrintArg(arg);
      break;
    // The format must be STRING-typed, so a SYMBOLIC value is not accepted as a format; the
    // remaining arguments are checked as for print.
    case KW_printf: {
      kind = OutputStmt.Kind.PRINTF;
      if (args.isEmpty()) {
        report(semiPos, "Expected expression");
        valid = false;
        break;
      }
      Expr format = args.get(0);
      if (!isValid(format)) {
        valid = false;
      } else if (format.getType() != Types.STRING) {
        report(format, "Expected string expression");
        valid = false;
      }
      int n = args.size();
      for (int i = 1; i < n; ++i)
        valid &= checkPrintArg(args.get(i));
      break;
    }
    // Each argument must refer to an entity, that is, have a target.
    case KW_xref:
      kind = OutputStmt.Kind.XREF;
      for (Expr arg : args) {
        if (!isValid(arg)) {
          valid = false;
          continue;
        }
        Referable ref = arg.getTarget();
        if (ref == null) {
          report(arg, "Expected entity reference");
          valid = false;
        }
      }
      break;
    default:
      assert false : "Invalid IO statement.";
      kind = OutputStmt.Kind.DISPLAY;
      for (Expr arg : args)
        valid &= checkPrintArg(arg);
    }

    Expr filename = null;
    boolean append = false;
    if (r != null) {
      // '>>' sets append; '>' writes without it.
      append = r.op == Redirection.Op.GREATER_GREATER;
      if (!append && r.op != Redirection.Op.GREATER) {
        report(r.opPos, "Expected '>' or '>>'");
        valid = false;
      } else {
        filename = r.filename;
      }
    }
    return valid
        ? new OutputStmt(keyword.getStartPosition(), semiPos, kind, indexing, args, filename, append)
        : Stmt.INVALID;
  }

  /**
   * Without a reference the statement is still built, with a null reference.
   */
  @Override public Stmt onProblemStmt(int problemPos, Expr ref, int semiPos) {
    if (ref != null) {
      Referable decl = ref.getTarget();
      if (!(decl instanceof ProblemDecl)) {
        report(ref, "expected problem name");
        return Stmt.INVALID;
      }
    }
    return new BasicStmt(problemPos, semiPos, BasicStmt.Kind.PROBLEM, ref, null);
  }

  /**
   * The statement is a write when the keyword is write, and a read otherwise.
   */
  @Override public Stmt onTableIOStmt(Token keyword, int tablePos, Expr ref, int semiPos) {
    if (!isValid(ref))
      return Stmt.INVALID;
    return new TableIOStmt(keyword.getStartPosition(), semiPos, keyword.is(TokenKind.KW_write), ref);
  }

  /**
   * Checks that the name is a set and that any subscripts match its indexing. validData becomes
   * true only after consumer.onDataStart, so an early return makes the following data be ignored.
   * handleKeys makes onObjectList pass each row key on as a member.
   */
  @Override
  public void onSetDataStart(int setPos, Token name, Subscript sub) throws SAMPLException {
    assert name.isKeywordOrIdentifier();
    validData = false;
    handleKeys = true;
    Identifier id = name.getIdentifier();
    Referable decl = id.getDecl();
    if (!(decl instanceof SetDecl)) {
      report(name.getStartPosition(), "'%s' is not a set", id);
      return;
    }
    SetDecl setDecl = (SetDecl)decl;
    initKeys(setDecl.getDimension());
    Object key = null;
    if (sub != null) {
      Indexing indexing = setDecl.getIndexing();
      if (indexing == null) {
        report(sub.lbracketPos, "'%s' can't have subscripts", id);
        return;
      }
      int dimension = indexing.getDimension();
      int numSubs = sub.items.size();
      if (dimension != numSubs) {
        if (dimension < numSubs)
          report(sub.items.get(dimension).getStartPosition(), "Too many subscripts");
        else
          report(sub.rbracketPos, "Too few subscripts");
        return;
      }
      List<Token> items = sub.items;
      int numItems = items.size();
      // For S[a,b] the key is Tuple(a,b); a single subscript a is used as it is.
      if (numItems != 1) {
        Object[] tupleItems = new Object[numItems];
        for (int i = 0; i < numItems; ++i)
          tupleItems[i] = getData(items.get(i));
        key = new Tuple(tupleItems);
      } else {
        key = getData(items.get(0));
      }
    } else if (setDecl.getIndexing() != null) {
      report(name.getStartPosition(), "'%s' doesn't have subscripts", id);
      return;
    }
    consumer.onDataStart(setDecl, key);
    validData = true;
  }

  /**
   * Starts data for one parameter. Column 0 is numeric when the value type is NUMERIC, and the key
   * size is the indexing's dimension, or 0 for a scalar.
   */
  @Override
  public void onDataStart(Token keyword, Token name, Token defaultValue)
      throws SAMPLException {
    assert name.isKeywordOrIdentifier();
    validData = false;
    handleKeys = false;
    Identifier id = name.getIdentifier();
    Referable named = id.getDecl();
    if (!(named instanceof ParameterDecl)) {
      report(name.getStartPosition(), "'%s' is not a parameter", id);
      return;
    }
    ParameterDecl decl = (ParameterDecl)named;
    Indexing indexing = decl.getIndexing();
    Type type = decl.getType();
    if (indexing != null)
      type = ((MapType)type).getValueType();
    isDataNumeric.set(0, type == Types.NUMERIC);
    this.defaultValue = null;
    if (defaultValue != null) {
      checkDataType(0, defaultValue);
      this.defaultValue = getData(defaultValue);
    }
    initKeys(indexing != null ? indexing.getDimension() : 0);
    paramDecls = new ParameterDecl[] { decl };
    consumer.onDataStart(paramDecls);
    validData = true;
  }

  /**
   * Starts data given in columns, optionally led by a set that collects the row keys. Each
   * parameter must be indexed and need as many subscripts as the set's dimension or, without a
   * set, as the first parameter. validData starts true and drops on any error.
   */
  @Override
  public void onDataStart(Token keyword, Token defaultValue, Token setName, List<Token> paramNames)
      throws SAMPLException {
    validData = true;
    handleKeys = false;

    SetDecl setDecl = null;
    int requiredDimension = 0;
    if (setName != null) {
      Identifier id = setName.getIdentifier();
      Referable decl = id.getDecl();
      if (!(decl instanceof SetDecl)) {
        report(setName.getStartPosition(), "'%s' is not a set", id);
        validData = false;
      } else {
        setDecl = (SetDecl)decl;
        initKeys(setDecl.getDimension());
        consumer.onDataStart(setDecl, null);
        handleKeys = true;
        requiredDimension = setDecl.getDimension();
      }
    }

    int numParams = paramNames.size();
    paramDecls = new ParameterDecl[numParams];
    int numericParamIndex = -1;
    for (int i = 0; i < numParams; ++i) {
      Token name = paramNames.get(i);
      assert name.isKeywordOrIdentifier();
      Identifier id = name.getIdentifier();
      Referable named = id.getDecl();
      if (!(named instanceof ParameterDecl)) {
        report(name.getStartPosition(), "'%s' is not a parameter", id);
        validData = false;
        continue;
      }
      ParameterDecl decl = (ParameterDecl)named;
      Indexing indexing = decl.getIndexing();
      if (indexing == null) {
        report(name.getStartPosition(), "'%s' can't have subscripts", id);
        validData = false;
        continue;
      }
      initKeys(indexing.getDimension());
      Type type = decl.getType();
      if (indexing != null)
        type = ((MapType)type).getValueType();
      boolean isNumeric = type == Types.NUMERIC;
      isDataNumeric.set(i, isNumeric);
      if (isNumeric)
        numericParamIndex = i;
      paramDecls[i] = decl;
      // For p over a 2-dim set listed with a 1-dim set S, the message reports 2 subscripts against
      // dimension 1.
      int dimension = decl.getType().getDimension();
      if (setDecl != null) {
        if (dimension != requiredDimension) {
          report(name.getStartPosition(),
              "'%s' requires %d subscript(s) while '%s' has dimension %d",
              decl.getName(), dimension, setDecl.getName(), requiredDimension);
          validData = false;
        }
      } else if (i != 0) {
        if (dimension != requiredDimension) {
          ParameterDecl firstDecl = paramDecls[0];
          report(name.getStartPosition(),
              "'%s' and '%s' require different number of subscripts (%d and %d)",
              firstDecl.getName(), decl.getName(), requiredDimension, dimension);
          validData = false;
        }
      } else {
        requiredDimension = dimension;
      }
    }

    this.defaultValue = null;
    // One default serves all columns; it is type-checked against the last numeric column found, if
    // any.
    if (defaultValue != null) {
      if (numericParamIndex != -1)
        checkDataType(numericParamIndex, defaultValue);
      this.defaultValue = getData(defaultValue);
    }

    if (validData)
      consumer.onDataStart(paramDecls);
  }

  /**
   * Turns a run of data tokens into rows, builds each row's key from the template and passes keys
   * and values to the consumer.
   */
  @Override
  public void onObjectList(List<Token> objects) {
    if (!validData)
      return;
    // A scalar parameter takes exactly one value. A second item is reported, and '.' sends the
    // default or nothing.
    if (paramDecls != null && paramDecls.length == 1 &&
        paramDecls[0].getIndexing() == null) {
      if (objects.size() > 1) {
        report(objects.get(1).getStartPosition(),
            "Too many values for '%s'", paramDecls[0].getName());
        validData = false;
        return;
      }
      Token token = objects.get(0);
      if (!token.getData().equals(".")) {
        checkDataType(0, token);
        if (validData)
          consumer.onData(getData(token));
      } else {
        if (defaultValue != null && validData)
          consumer.onData(defaultValue);
      }
      return;
    }
    int dataSize = paramDecls != null ? paramDecls.length : 0;
    // Without a header, a row is numRowWildcards key items followed by one item per data column.
    // With a header, a row is max(numWildcards - 1, 1) labels followed by one item per header
    // column. For a 2-dim parameter without a header, rowSize is 2 + 1 = 3.
    int startColWildcard = transpose ? 0 : numWildcards - 1;
    int startRowWildcard = transpose ? 1 : 0;
    int numRowWildcards, rowSize;
    if (header != null) {
      assert dataSize <= 1;
      numRowWildcards = Math.max(numWildcards - 1, 1);
      rowSize = numRowWildcards + header.length;
    } else {
      numRowWildcards = numWildcards;
      rowSize = numRowWildcards + dataSize;
    }
    int numObjects = objects.size();
    int numRows = numObjects / rowSize;
    // With rowSize 3 and 7 items, two full rows use 6 and the seventh starts a partial row, which
    // is reported as needing 2 more items.
    if (numObjects % rowSize != 0) {
      int badRowStart = numRows * rowSize;
      report(objects.get(badRowStart).getStartPosition(), "Expected %d more item(s)",
          badRowStart + rowSize - numObjects);
      validData = false;
      return;
    }
    int keySize = template.length;
    for (int i = 0; i < numObjects; i += rowSize) {
      Token token = objects.get(i);
      if (keySize != 1) {
        for (int j = 0; j < numRowWildcards; ++j)
          template[wildcards[startRowWildcard + j]] = getData(objects.get(i + j));
      }
      int dataStart = i + numRowWildcards;
      if (header == null) {
        // A one-position key is the row's first item. When the template already fixed that
        // position and no wildcard is left, the key from setTemplate is reused.
        if (keySize != 1) {
          key = new Tuple(Arrays.copyOf(template, keySize));
        } else if (numRowWildcards != 0) {
          key = getData(token);
        }
        if (handleKeys)
          consumer.onKey(key);
        for (int j = 0; j < dataSize; ++j)
          handleData(key, objects.get(dataStart + j), j);
      } else {
        // For a 2-dim parameter with header x y and row a 1 2, the row label fills wildcard 0 and
        // each header item fills wildcard 1, giving (a,x) with 1 and (a,y) with 2. Under tr the
        // roles swap, giving (x,a) and (y,a).
        for (int j = 0; j < header.length; ++j) {
          if (keySize != 1) {
            template[wildcards[startColWildcard]] = header[j];
            key = new Tuple(Arrays.copyOf(template, keySize));
          } else {
            key = header[j];
          }
          token = objects.get(dataStart + j);
          if (dataSize != 0) {
            handleData(key, token, 0);
          } else if (token.getData().equals("+")) {
            if (validData)
              consumer.onKey(key);
          } else if (!token.getData().equals("-")) {
            validData = false;
            report(token.getStartPosition(), "Expected '+' or '-'");
          }
        }
      }
    }
  }

  /**
   * Any nonzero trPos means the tr marker was present.
   */
  @Override
  public void onTableHeader(int trPos, int colonPos, List<Token> objects) {
    transpose = trPos != 0;
    int numObjects = objects.size();
    header = new Object[numObjects];
    for (int i = 0; i < numObjects; ++i)
      header[i] = getData(objects.get(i));
  }

  /**
   * Rows after a table header are handled like any object list, with header and transpose already
   * set.
   */
  @Override
  public void onRowList(int colonEqualPos, List<Token> objects) {
    onObjectList(objects);
  }

  @Override
  public void onSetTemplate(int lparenPos, List<Token> items, int rparenPos) {
    if (!checkTemplate(items, rparenPos))
      return;
    // A one-item template is itself a member and is sent at once. A template without wildcards is
    // a complete member too, while one with wildcards waits for rows to fill it.
    if (items.size() == 1) {
      consumer.onKey(getData(items.get(0)));
      return;
    }
    setTemplate(items);
    if (key != null)
      consumer.onKey(key);
  }

  @Override
  public void onParamTemplate(int lbracketPos, List<Token> items, int rbracketPos) {
    // paramDecls[0] is the parameter from onDataStart. A scalar parameter can't take a template,
    // so the data statement is dropped.
    if (paramDecls[0].getIndexing() == null) {
      report(lbracketPos, "'%s' can't have subscripts", paramDecls[0].getName());
      validData = false;
      return;
    }
    if (!checkTemplate(items, rbracketPos))
      return;
    setTemplate(items);
  }

  @Override
  public void onDataEnd(int semiPos) {
    // The default reaches the consumer once per valid parameter statement. The per-statement state
    // is then cleared, while transpose stays until the next table header sets it.
    if (validData && defaultValue != null && paramDecls != null)
      consumer.onDefaultData(defaultValue);
    paramDecls = null;
    defaultValue = null;
    template = null;
    header = null;
    key = null;
  }
}
