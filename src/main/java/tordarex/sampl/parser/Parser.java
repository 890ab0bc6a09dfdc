/*
 * Turns AMPL-style model, command and data text into a series of callbacks on an Action, by
 * recursive descent over tokens from a Lexer. The field token is the one-token lookahead shared by
 * the parse methods: each starts with it on its first token and leaves it on the first token it
 * did not use. Some methods re-lex that token in DATA, FILENAME or OPTION mode, where the text
 * follows other rules. The public parse method loops over top-level items, switching between model
 * and data parsing through parsingData, and reports each DiagnosticException to the
 * DiagnosticHandler before skipping ahead to a likely statement start. Scopes opened on the Action
 * for index names are closed in finally blocks, so enterScope and leaveScope stay paired when
 * parsing fails.
 */
package tordarex.sampl.parser;

import tordarex.sampl.DiagnosticException;
import tordarex.sampl.DiagnosticHandler;
import tordarex.sampl.Precedence;
import tordarex.sampl.SAMPLException;
import tordarex.sampl.Source;
import tordarex.sampl.ast.ColGroup;
import tordarex.sampl.ast.Condition;
import tordarex.sampl.ast.Direction;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.Option;
import tordarex.sampl.ast.Stmt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// A recursive descent parser for AMPL models and data.
public final class Parser {
	/**
	 * Owns the source and the current position; its token data and identifier describe the current
	 * lookahead, not the token last consumed.
	 */
	private Lexer lexer;
	/**
	 * Kind of the current lookahead token; it is null from construction until parse loads the
	 * first token.
	 */
	private TokenKind token;
	/**
	 * Receives the parse results as callbacks; the parser builds no tree itself and passes on the
	 * Expr, Stmt and Indexing objects the action returns.
	 */
	private Action action;
	/**
	 * Errors caught in parse, and lexer errors met during recovery, are reported here and parsing
	 * goes on.
	 */
	private DiagnosticHandler diagHandler;
	/**
	 * When true, the top-level loop in parse dispatches data statements (param, var, set) instead
	 * of declarations; parse, a bare data include, recovery and unrecognised data tokens all
	 * change it.
	 */
	private boolean parsingData;
	/**
	 * When set, parseTemplateItemList collects no items and returns null instead of a list.
	 */
	private boolean skipLists;

	/**
	 * Offset used where no source position applies, such as an unopenable file or a semicolon that
	 * was never read.
	 */
	public static int NOPOS = -1;

	// Flags for parseExpr/parseNameExpr/parseUnaryExpr.
	private static final int OPTIONAL = 1;     // expression is optional
	private static final int INDEX = 2;        // allow index as primary expression
	private static final int TUPLE = 4;        // allow tuple as primary expression
	private static final int COLUMN_NAME = 8;  // allow column name

	/**
	 * Advances to the next token in the default lexing mode, discarding the current one.
	 */
	private void consumeToken() throws SAMPLException {
		token = lexer.lex(Lexer.Mode.DEFAULT);
	}

	/**
	 * The position is read before lexing, so it belongs to the token being consumed, not to the
	 * new lookahead.
	 */
	private int consumeAndGetPosition() throws SAMPLException {
		int pos = lexer.getTokenPosition();
		token = lexer.lex(Lexer.Mode.DEFAULT);
		return pos;
	}

	/**
	 * The Token snapshot is taken before lexing, because afterwards the lexer describes the next
	 * token.
	 */
	private Token consumeAndGetToken() throws SAMPLException {
		Token last = lexer.createToken();
		token = lexer.lex(Lexer.Mode.DEFAULT);
		return last;
	}

	/**
	 * After an error, skips tokens until a semicolon, a statement or declaration keyword, or end
	 * of file. The current token is consumed before any check, so the token where the error was
	 * raised is never the one the scan stops on. With recover false it only loads the first token,
	 * unless lexing that token fails, in which case recovery is switched on.
	 */
	private void consumeTokenWithRecovery(boolean recover) throws SAMPLException {
		for (;;) {
			try {
				consumeToken();
				if (!recover)
					return;  // There is no recovery for the 1st token.
				// Recovery always resumes in model mode, so text after a bad data statement is
				// parsed as declarations and commands.
				parsingData = false;
				// The recovery procedure is as follows: we skip tokens in files until we encounter
				// one of the following:
				//   - ; (semicolon)
				//   - a keyword that is a start of a statement or declaration; or
				//   - the end of file.
				switch (token) {
				// Separators and operators:
				case SEMI:
				// Declaration keywords:
				case KW_param:
				case KW_random:
				case KW_probability:
				case KW_var:
				case KW_arc:
				case KW_set:
				case KW_scenarioset:
				case KW_tree:
				case KW_subject:
				case KW_subj:
				case S_DOT_T_DOT:
				case KW_node:
				case KW_minimize:
				case KW_maximize:
				case KW_problem:
				case KW_table:
				// Run-time commands:
				case KW_shell:
				case KW_solve:
				case KW_option:
				case KW_check:
				case KW_solution:
				case KW_write:
				case KW_display:
				case KW_end:
				case KW_q:
				case KW_quit:
				case KW_exit:
				case KW_expand:
				case KW_print:
				case KW_printf:
				case KW_read:
				case KW_let:
				case KW_if:
				case KW_for:
				case KW_repeat:
				case KW_reset:
				case KW_data:
				case KW_model:
				case KW_load:
				case KW_delete:
				case KW_purge:
				case KW_xref:
				// End of file.
				case EOF:
					return;
				default:
					break;
				}
			} catch (DiagnosticException e) {
				// A lexer error, even while loading the first token, turns recovery on for the
				// tokens that follow.
				diagHandler.diagnostic(e);
				recover = true;
			}
		}
	}

	// Consumes the current token in data mode and returns it.
	private Token consumeTokenInData() throws SAMPLException {
		// Only the token that follows is lexed in DATA mode; the returned token keeps the kind it
		// was lexed with.
		Token last = lexer.createToken();
		token = lexer.lex(Lexer.Mode.DATA);
		return last;
	}

	/**
	 * Builds, but does not throw, a diagnostic at the current token's position; callers throw the
	 * result.
	 */
	private DiagnosticException error(String message) {
		return new DiagnosticException(message, lexer.getSource(), lexer.getTokenPosition());
	}

	/**
	 * Used for errors reported at an earlier position, such as the opening brace of an empty
	 * indexing.
	 */
	private DiagnosticException error(int offset, String message) {
		return new DiagnosticException(message, lexer.getSource(), offset);
	}

	/**
	 * Checks the current token without consuming it and returns its position; statement parsers
	 * use it for the final ';' so that parseStmt or parse can consume the separator.
	 */
	private int expect(TokenKind kind) throws SAMPLException {
		if (token != kind)
			throw error(String.format("Expected '%s'", kind));
		return lexer.getTokenPosition();
	}

	/**
	 * Like expect but also advances; the returned position is that of the consumed token.
	 */
	private int expectAndConsume(TokenKind kind) throws SAMPLException {
		if (token != kind)
			throw error(String.format("Expected '%s'", kind));
		return consumeAndGetPosition();
	}

	/**
	 * Keywords are accepted wherever a name is expected, so a name may be a word the lexer reports
	 * as a keyword.
	 */
	private void expectKeywordOrIdentifier() throws SAMPLException {
		if (!token.isKeywordOrIdentifier())
			throw error("Expected identifier");
	}

	/**
	 * Compares the raw text of the current token, which lets the parser test words such as tr,
	 * table or default whatever token kind the current lexing mode gave them.
	 */
	private boolean isTokenEqualTo(String text) {
		return text.equals(lexer.getTokenData());
	}

	/**
	 * Higher numbers bind tighter. For example, in "a + b * c < d" the * (MULTIPLICATIVE) groups
	 * first, then + (ADDITIVE), then < (RELATIONAL). A result of UNKNOWN (0) stops
	 * parseRhsOfBinaryExpr, because every caller passes minPrec >= LOGICAL_OR.
	 */
	private static int getBinOpPrecedence(TokenKind tk) {
		switch (tk) {
		case PLUS:
		case MINUS:
		case KW_less:
			return Precedence.ADDITIVE;
		case STAR:
		case SLASH:
		case KW_div:
		case KW_mod:
			return Precedence.MULTIPLICATIVE;
		case LESS:
		case LESS_EQUAL:
		case EQUAL:
		case EQUAL_EQUAL:
		case GREATER:
		case GREATER_EQUAL:
		case EXCL_EQUAL:
		case LESS_GREATER:
			return Precedence.RELATIONAL;
		case DOT_DOT:
			return Precedence.RANGE;
		case AMP:
			return Precedence.CONCATENATION;
		case PIPE_PIPE:
		case KW_or:
			return Precedence.LOGICAL_OR;
		case AMP_AMP:
		case KW_and:
			return Precedence.LOGICAL_AND;
		case KW_in:
		case KW_not:
			return Precedence.MEMBERSHIP;
		case KW_union:
		case KW_diff:
		case KW_symdiff:
			return Precedence.UNION;
		case KW_cross:
			return Precedence.CROSS;
		case CARET:  // right associative
		case STAR_STAR:
			// Both operators are consumed inside parseUnaryExpr before it returns, so they are not
			// expected here; with assertions disabled they fall through to UNKNOWN.
			assert false;
		default:
			break;
		}
		return Precedence.UNKNOWN;  // not a binary op
	}

	private Expr parseString() throws SAMPLException {
		// Returns null, consuming nothing, when the token is neither a string nor '(', so callers
		// such as the table string list can use it as an optional parse; a '(' is parsed as a full
		// expression that includes the parentheses.
		if (token == TokenKind.STRING)
			return action.onStringLiteral(consumeAndGetToken());
		if (token == TokenKind.LPAREN) // a parenthesized string expression
			return parseExpr();
		return null;
	}

	private Expr parseFilename() throws SAMPLException {
		// The current token, such as a '>' redirection operator, is discarded by lexing the next
		// token in FILENAME mode, so a bare file name is read as a single token.
		token = lexer.lex(Lexer.Mode.FILENAME);
		Expr expr = parseString();
		if (expr == null)
			throw error("Expected filename");
		return expr;
	}

	// Parses a possibly empty binary expression.
	private Expr parseExpr(int minPrec, int flags) throws SAMPLException {
		Expr lhs = parseUnaryExpr(flags);
		// Null comes back only when flags contain OPTIONAL and no operand starts here; otherwise
		// parseUnaryExpr throws.
		if (lhs == null)
			return lhs;
		return parseRhsOfBinaryExpr(lhs, minPrec, false);
	}

	// Parses a network expression in a flow balance constraint body.
	private Expr parseNetExpr(int minPrec) throws SAMPLException {
		Token keyword = null;
		// net_in, net_out and to_come open a network term that may be followed by '+' and more
		// terms: "net_in + 5" gives onNetExpr(net_in, +, 5), and "net_in" alone gives a null op
		// and rhs.
		switch (token) {
		case KW_net_in:
		case KW_net_out:
		case KW_to_come:
			keyword = consumeAndGetToken();
			break;
		case KW_atleast:
		case KW_atmost:
		case KW_exactly:
			return parseCountingExpr();
		default:
			// An ordinary expression that may end in '+ net_in' and the like.
			Expr lhs = parseUnaryExpr(0);
			// allowNetExpr lets a trailing "+ net_in" end the expression, for example "x +
			// net_out" becomes onNetExpr(net_out, +, x).
			return parseRhsOfBinaryExpr(lhs, minPrec, true);
		}
		Token op = null;
		Expr rhs = null;
		if (token == TokenKind.PLUS) {
			op = consumeAndGetToken();
			// ADDITIVE precedence stops the term before comparison operators, so "net_in + x <= y"
			// leaves "<= y" for parseBasicConstraintExpr.
			rhs = parseExpr(Precedence.ADDITIVE);
		}
		return action.onNetExpr(keyword, op, rhs);
	}

	private Expr parseCountingExpr() throws SAMPLException {
		// The keyword was already checked by parseNetExpr, so it is consumed without a test.
		Token keyword = consumeAndGetToken();
		if (!keyword.is(TokenKind.KW_count)) {
			parseUnaryExpr(0);
			Expr constraint = parseIteratedExpr(keyword, Precedence.MULTIPLICATIVE);
			return constraint;
		}

		try {
			action.enterScope();
			parseIndexing();
			expectAndConsume(TokenKind.LPAREN);
			Expr countCondition = parseExpr();
			expectAndConsume(TokenKind.RPAREN);
			Expr rhs = parseRhsOfBinaryExpr(countCondition, 0, false);
			return rhs;

		} finally {
			action.leaveScope();
		}
	}

	/**
	 * Shorthand with no flags, so the operand must be present.
	 */
	private Expr parseExpr(int minPrec) throws SAMPLException {
		return parseExpr(minPrec, 0);
	}

	private Expr parseExpr() throws SAMPLException {
		// LOGICAL_OR is the lowest non-zero level, so every binary operator is accepted.
		return parseExpr(Precedence.LOGICAL_OR, 0);
	}

	// Parses an expression where operators have >= minPrec precedence.
	private Expr parseRhsOfBinaryExpr(Expr lhs, int minPrec, boolean allowNetExpr) throws SAMPLException {
		// Precedence climbing. For "a + b * c": lhs is a, '+' (ADDITIVE) is taken, rhs is b, the
		// lookahead '*' is MULTIPLICATIVE and higher, so the recursive call with minPrec ADDITIVE
		// + 1 folds b * c first, giving a + (b * c). With equal levels, as in "a - b - c", no
		// recursion happens and the loop builds (a - b) - c, so these operators group to the left.
		int nextTokenPrec = getBinOpPrecedence(token);
		while (nextTokenPrec >= minPrec) {
			// "not in" arrives as two tokens: 'not' is dropped once 'in' is confirmed to follow,
			// and the 'in' token becomes the operator, with hasNot passed to onBinaryExpr.
			boolean hasNot = token == TokenKind.KW_not;
			if (hasNot) {
				consumeToken();
				if (token != TokenKind.KW_in)
					throw error("Expected 'in'");
			}
			Token op = consumeAndGetToken();
			
			// Flow balance network expressions.
			if (allowNetExpr && op.is(TokenKind.PLUS))
				switch (token) {
				case KW_net_in:
				case KW_net_out:
				case KW_to_come:
					// The net term returns at once, so it must be the last term; only the
					// outermost call from parseNetExpr sets allowNetExpr, and the recursive calls
					// below pass false.
					return action.onNetExpr(consumeAndGetToken(), op, lhs);
				default:
					break;
				}

			// Parse the unary expression after the binary operator.
			Expr rhs = parseUnaryExpr(0);

			// After the recursion the lookahead binds no tighter than prec, which the assert
			// checks; refreshing nextTokenPrec keeps the loop test in step with the token the
			// recursion left.
			int prec = nextTokenPrec;
			nextTokenPrec = getBinOpPrecedence(token);
			if (prec < nextTokenPrec) {
				rhs = parseRhsOfBinaryExpr(rhs, prec + 1, false);
				nextTokenPrec = getBinOpPrecedence(token);
			}
			assert prec >= nextTokenPrec;

			// A "by" step after a range is parsed at the ADDITIVE level, so "1 .. n by 2 + 1" takes "2 + 1"
			// as the step. The lookahead precedence is then refreshed for the loop test.
			if (op.is(TokenKind.DOT_DOT)) {
				Expr by = null;
				if (token == TokenKind.KW_by) {
					consumeToken();
					by = parseExpr(Precedence.ADDITIVE);
					nextTokenPrec = getBinOpPrecedence(token);
				}
				lhs = action.onRangeExpr(lhs, rhs, by);
				// continue skips onBinaryExpr, so a range is built only through onRangeExpr.
				continue;
			}
			lhs = action.onBinaryExpr(lhs, op, rhs, hasNot);
		}
		return lhs;
	}

	private Expr parseUnaryExpr(int flags) throws SAMPLException {
		// Parses one operand and then an optional trailing ^ or **; binary operators after that
		// are left to parseRhsOfBinaryExpr.
		Expr expr = null;
		switch (token) {
		// Iterated operators:
		case KW_probability:
		case KW_ord:
		case KW_first:
		case KW_last:
		case KW_next:
		case KW_prev:
		case KW_sum:
		case KW_prod:
		case KW_product:
		case KW_min:
		case KW_max:
		case KW_expectation: {
			// Without a following '{' these keywords are read as ordinary names, so "min(a, b)" or
			// "ord(i)" reaches parseNameExpr as a call.
			Token op = consumeAndGetToken();
			if (token != TokenKind.LBRACE) {
				expr = parseNameExpr(op, 0);
				break;
			}
			// The argument stops below MULTIPLICATIVE level, so "sum {i in I} x[i] * c[i] + 1"
			// sums the products and adds 1 once.
			expr = parseIteratedExpr(op, Precedence.MULTIPLICATIVE);
			break;
		}
		// Logic expressions:
		case KW_if:
			expr = parseConditionalExpr();
			break;
		// Unary operators:
		case PLUS:
		case MINUS:
			// The operand is itself a unary expression that takes its own trailing ^, so "-x^2" is
			// -(x^2), while "-a * b" is (-a) * b.
			expr = action.onUnaryExpr(consumeAndGetToken(), parseUnaryExpr(0));
			break;
		case KW_not:
		case EXCL:
			// As with the signs, "not a and b" negates only a.
			expr = action.onUnaryExpr(consumeAndGetToken(), parseUnaryExpr(0));
			break;
		case KW_count:
		case KW_setof: {
			Token op = consumeAndGetToken();
			if (token != TokenKind.LBRACE) {
				// Without a '{', count and setof are read as names, as in a call.
				expr = parseNameExpr(op, 0);
				break;
			}
			// setof takes its operand at the ADDITIVE level, union at UNION, and the others at
			// MULTIPLICATIVE, so "sum {i in I} x[i] + 1" adds 1 after the sum.
			expr = parseIteratedExpr(op, op.is(TokenKind.KW_setof) ? Precedence.ADDITIVE : Precedence.MULTIPLICATIVE);
			break;
		}
		case KW_union: {
			Token op = consumeAndGetToken();
			if (token != TokenKind.LBRACE) {
				expr = parseNameExpr(op, 0);
				break;
			}
			// The iterated union takes its argument at UNION level.
			expr = parseIteratedExpr(op, Precedence.UNION);
			break;
		}
		case NUMBER:
			expr = action.onNumericLiteral(consumeAndGetToken());
			break;
		case STRING:
			expr = action.onStringLiteral(consumeAndGetToken());
			break;
		case IDENTIFIER:
			// flags pass through, so an identifier inside an indexing or a table column can become
			// an index or column reference.
			expr = parseNameExpr(consumeAndGetToken(), flags);
			break;
		case LPAREN: {
			// The first '(' of an indexing dimension adds TUPLE, so in "{(i, j) in S}" the names i
			// and j, each followed by ',' or ')', are index references; a '(' inside that tuple
			// clears INDEX instead.
			int lparenPos = consumeAndGetPosition();
			// Tuple inside a tuple is not a tuple and is treated as an
			// arithmetic subexpression.
			if ((flags & TUPLE) != 0)
				flags &= ~INDEX;
			else
				flags |= TUPLE;
			flags &= ~COLUMN_NAME;  // Inhibit column name.
			// A single item and a list both reach onParenExpr, so "(a + b)" arrives with one item
			// and "(a, b)" with two.
			List<Expr> items = parseExprList(Precedence.LOGICAL_OR, flags);
			int rparenPos = expectAndConsume(TokenKind.RPAREN);
			expr = action.onParenExpr(lparenPos, items, rparenPos);
			break;
		}
		case LBRACE: {
			// The scope holds the brace's index names for the optional expression after it and is
			// closed in finally even when parsing fails: "{i in I} x[i]" becomes onIndexedExpr,
			// while a set literal such as "{1, 2}" takes no expression.
			action.enterScope();
			try {
				expr = parseIndexingOrSetLiteral();
				if (expr instanceof Indexing) {
					Expr arg = parseExpr(Precedence.MULTIPLICATIVE, OPTIONAL);  // supply expression
					if (arg != null)
						expr = action.onIndexedExpr((Indexing)expr, arg);
				}
			} finally {
				action.leaveScope();
			}
			break;
		}
		case KW_exists:
		case KW_alldiff:
		case KW_forall: {
			Token op = consumeAndGetToken();
			// exists, forall and alldiff may wrap their indexing and argument in parentheses, as
			// in "forall ({i in I} x[i] > 0)", and then the ')' is required; the argument is taken
			// at LOGICAL_AND level.
			boolean inScope = false;
			if (token == TokenKind.LPAREN) {
				inScope = true;
				consumeToken();
			}
			if (token != TokenKind.LBRACE)
				expr = parseNameExpr(op, 0);
			else
				expr = parseIteratedExpr(op, Precedence.LOGICAL_AND);
			if (inScope) {
				expectAndConsume(TokenKind.RPAREN);
			}
			break;
		}

		case LESS_LESS: {
			// Piecewise-linear expression.
			int lessLessPos = consumeAndGetPosition();
			// In "<<b1, b2; s1, s2, s3>> x" the breakpoints and slopes are comma lists split by
			// ';', and the argument after '>>' is one unary expression.
			List<Expr> breakpoints = parseExprList();
			expectAndConsume(TokenKind.SEMI);
			List<Expr> slopes = parseExprList();
			int greaterGreaterPos = expectAndConsume(TokenKind.GREATER_GREATER);
			expr = parseUnaryExpr(0);
			expr = action.onPiecewiseLinearExpr(
					lessLessPos, breakpoints, slopes, greaterGreaterPos, expr);
			break;
		}
		default:
			// A keyword or identifier starts an operand only if the lexer's current identifier has
			// a declaration or the token reports isStartOnly; anything else counts as absent,
			// which throws unless OPTIONAL is set.
			if (!token.isKeywordOrIdentifier() ||
					(lexer.getIdentifier().getDecl() == null && !token.isStartOnly())) {
				if ((flags & OPTIONAL) == 0)
					throw error("Expected expression");
				return null;  // No action is called if the expression is absent.
			}
			expr = parseNameExpr(consumeAndGetToken(), flags);
		}

		// ** and ^ bind tighter than other binary operators and are right associative.
		if (token == TokenKind.CARET || token == TokenKind.STAR_STAR) {
			Token op = consumeAndGetToken();
			// Recursing through parseUnaryExpr makes the chain group to the right: in "a ^ b ^ c"
			// the right operand is b ^ c, and "2 ^ -x" accepts the sign.
			expr = action.onBinaryExpr(expr, op, parseUnaryExpr(0), false);
		}

		return expr;
	}

	private Expr parseNameExpr(Token name, int flags) throws SAMPLException {
		// After the name, '(' makes a call, "card {...}" a one-argument call, '[' a subscript, and
		// anything else a reference whose kind depends on flags.
		assert(name.isKeywordOrIdentifier());
		if (token == TokenKind.LPAREN) {
			consumeToken();
			List<Expr> args = null;
			// args stays null for "f()", so onCallExpr receives null rather than an empty list.
			if (token != TokenKind.RPAREN)
				args = parseExprList();
			int rparenPos = expectAndConsume(TokenKind.RPAREN);
			return action.onCallExpr(name, args, rparenPos);
		}
		if (name.is(TokenKind.KW_card) && token == TokenKind.LBRACE) {
			consumeToken();
			ArrayList<Expr> args = new ArrayList<Expr>();
			args.add(parseExpr());
			int rbracePos = expectAndConsume(TokenKind.RBRACE);
			return action.onCallExpr(name, args, rbracePos);
		}
		Expr expr = null;
		if (token == TokenKind.LBRACKET) {  // subscript
			expr = parseSubscriptExpr(name, false);
		} else {  // plain reference
			// With INDEX alone a name is an index only when 'in' follows, as in "i in I"; inside a
			// tuple it must be followed by ',' or ')'. These references return before the suffix
			// check below.
			if ((flags & INDEX) != 0) {
				if ((flags & TUPLE) == 0) {
					if (token == TokenKind.KW_in)
						return action.onReference(name, Action.ReferenceKind.ALLOW_INDEX);
				}
				else if (token == TokenKind.COMMA || token == TokenKind.RPAREN)
					return action.onReference(name, Action.ReferenceKind.ALLOW_INDEX);
			} else if ((flags & COLUMN_NAME) != 0) {
				// Column names in a table declaration return at once and so never take a suffix.
				return action.onReference(name, Action.ReferenceKind.COLUMN_NAME);
			}
			expr = action.onReference(name, Action.ReferenceKind.DEFAULT);
		}
		// Suffix access.
		if (token == TokenKind.DOT) {
			// One suffix may follow a reference or subscript, as in "x[i].lb"; calls return
			// earlier and never reach here.
			consumeToken();
			expectKeywordOrIdentifier();
			expr = action.onSuffixExpr(expr, consumeAndGetToken());
		}
		return expr;
	}

	private Expr parseRefOrSubscriptExpr(boolean isTableName) throws SAMPLException {
		// Used for arc and coefficient targets and for table names; isTableName changes the
		// reference kind and is passed on to onSubscriptExpr.
		expectKeywordOrIdentifier();
		Token name = consumeAndGetToken();
		if (token == TokenKind.LBRACKET)
			return parseSubscriptExpr(name, isTableName);
		return action.onReference(name,
				isTableName ? Action.ReferenceKind.TABLE_NAME : Action.ReferenceKind.DEFAULT);
	}

	private Expr parseSubscriptExpr(Token name, boolean isTableName) throws SAMPLException {
		// The index list is parsed at full precedence with no flags, so "x[i + 1, j]" takes two
		// ordinary expressions.
		assert(token == TokenKind.LBRACKET);
		consumeToken();
		List<Expr> indices = parseExprList();
		int rbracketPos = expectAndConsume(TokenKind.RBRACKET);
		return action.onSubscriptExpr(name, indices, rbracketPos, isTableName);
	}

	private Expr parseIteratedExpr(Token op, int argPrec) throws SAMPLException {
		assert(op.is(TokenKind.KW_sum) || op.is(TokenKind.KW_prod) ||
				op.is(TokenKind.KW_product) || op.is(TokenKind.KW_min) ||
				op.is(TokenKind.KW_max) || op.is(TokenKind.KW_exists) ||
				op.is(TokenKind.KW_forall) || op.is(TokenKind.KW_union) ||
				op.is(TokenKind.KW_setof) || op.is(TokenKind.KW_alldiff) ||
				op.is(TokenKind.KW_expectation) || op.is(TokenKind.KW_probability)
				|| op.is(TokenKind.KW_atleast) || op.is(TokenKind.KW_atmost) || op.is(TokenKind.KW_exactly)
				|| op.is(TokenKind.KW_count));
		assert(token == TokenKind.LBRACE);
		Expr arg = null;

		// probability takes only an indexing, without an argument expression.
		Indexing indexing;
		// The scope is entered before the indexing so its index names are visible in the argument,
		// and it is left in finally before onIteratedExpr is called.
		try {
			action.enterScope();
			indexing = parseIndexing();
			if (!op.is(TokenKind.KW_probability))
				arg = parseExpr(argPrec);
		} finally {
			action.leaveScope();
		}
		return action.onIteratedExpr(op, indexing, arg);
	}

	Indexing parseIndexingTail(int lbracePos, List<Expr> exprs) throws SAMPLException {
		// The first dimension was parsed by the caller, which needed it to choose between indexing
		// and set literal, so it goes through onIndex here and is replaced in place.
		exprs.set(0, action.onIndex(exprs.get(0)));
		// Parse the remaining indexing dimensions.
		while (token == TokenKind.COMMA) {
			consumeToken();
			// The MEMBERSHIP level takes "i in I" whole and leaves it to onIndex. Lower-level
			// operators, such as a comparison, end the dimension.
			Expr expr = action.onIndex(parseExpr(Precedence.MEMBERSHIP, INDEX));
			exprs.add(expr);
		}

		// Parse indexing condition expression.
		Expr condition = null;
		// The condition after ':' is a full expression, as in "{i in I, j in J: i < j}".
		if (token == TokenKind.COLON) {
			consumeToken();
			condition = parseExpr();
		}
		int rbracePos = expectAndConsume(TokenKind.RBRACE);
		return action.onIndexingExpr(lbracePos, exprs, condition, rbracePos);
	}

	private Expr parseIndexingOrSetLiteral() throws SAMPLException {
		assert(token == TokenKind.LBRACE);
		// Package-private helpers and this method share the convention that the '{' has not yet
		// been consumed on entry.
		int lbracePos = consumeAndGetPosition();

		ArrayList<Expr> exprs = new ArrayList<Expr>();

		// "{}" is an empty set literal here, though parseIndexing rejects it.
		if (token == TokenKind.RBRACE) {
			int rbracePos = consumeAndGetPosition();
			return action.onSetLiteral(lbracePos, exprs, rbracePos);
		}

		// Parse the first expression to determine if this is an indexing or set literal.
		Expr expr = parseExpr(Precedence.MEMBERSHIP, INDEX);
		exprs.add(expr);
		// The first item was parsed with INDEX so that "i in I" can form an index; action.isIndex
		// then decides, so "{i in I}" continues as an indexing and "{1, 2, 3}" as a set literal.
		if (action.isIndex(expr))
			return parseIndexingTail(lbracePos, exprs);

		while (token == TokenKind.COMMA) {
			consumeToken();
			// Later items are parsed without INDEX, so in "{1, i in I}" the second item is an
			// ordinary membership test.
			expr = parseExpr(Precedence.MEMBERSHIP);
			exprs.add(expr);
		}
		int rbracePos = expectAndConsume(TokenKind.RBRACE);
		return action.onSetLiteral(lbracePos, exprs, rbracePos);
	}

	private Indexing parseIndexing() throws SAMPLException {
		assert(token == TokenKind.LBRACE);
		int lbracePos = consumeAndGetPosition();
		// Unlike parseIndexingOrSetLiteral, an empty brace pair is an error, reported at the '{'
		// position.
		if (token == TokenKind.RBRACE)
			throw error(lbracePos, "Empty indexing");
		ArrayList<Expr> exprs = new ArrayList<Expr>();
		// No isIndex check is made here; the first expression is handed to parseIndexingTail
		// whatever it is.
		exprs.add(parseExpr(Precedence.MEMBERSHIP, INDEX));
		return parseIndexingTail(lbracePos, exprs);
	}

	private Expr parseConditionalExpr() throws SAMPLException {
		assert(token == TokenKind.KW_if);
		int ifPos = consumeAndGetPosition();

		// The condition is a full expression; the then and else branches are parsed at CONDITIONAL
		// level.
		Expr ifExpr = parseExpr();
		expectAndConsume(TokenKind.KW_then);

		// Right associative: a then b else if c then d ==> a then b else (if c then d)
		Expr thenExpr = parseExpr(Precedence.CONDITIONAL);

		// A missing else leaves elseExpr null for onConditionalExpr.
		Expr elseExpr = null;
		if (token == TokenKind.KW_else) {
			consumeToken();
			elseExpr = parseExpr(Precedence.CONDITIONAL);
		}
		return action.onConditionalExpr(ifPos, ifExpr,thenExpr, elseExpr);
	}

	private Expr parseConstraintExpr() throws SAMPLException {
		// One complements or implication operator may join two basic constraints; neither repeats,
		// so a second complements is left for the caller.
		Expr expr = parseBasicConstraintExpr();
		if (token == TokenKind.KW_complements) {
			Token op = consumeAndGetToken();
			Expr rhs = parseBasicConstraintExpr();
			expr = action.onBinaryExpr(expr, op, rhs, false);
		} else if (token == TokenKind.IMPLICATION || token == TokenKind.IMPLICATIONREV ||
				token == TokenKind.IMPLICATIONBOTH) {
			Token op = consumeAndGetToken();
			Expr rhs = parseBasicConstraintExpr();
			Expr elseExpr = null;
			// Only the implication forms accept an else branch.
			if (token == TokenKind.KW_else) {
				consumeToken();
				elseExpr = parseBasicConstraintExpr();
			}
			expr = action.onImplicationExpr(op, expr, rhs, elseExpr);
		}
		return expr;
	}

	private Expr parseBasicConstraintExpr() throws SAMPLException {
		// Sides are parsed at ADDITIVE level so the comparison operators are left for the switch
		// below, and each side may be a network term.
		Expr expr = parseNetExpr(Precedence.ADDITIVE);
		switch (token) {
		case LESS:
		case LESS_EQUAL:
		case GREATER:
		case GREATER_EQUAL: {
			Token op = consumeAndGetToken();
			Expr mid = parseNetExpr(Precedence.ADDITIVE);
			// A repeat of the same operator makes a double inequality: "0 <= x <= 5" gives
			// onDoubleInequalityExpr(<=, 0, x, 5). A different second operator, as in "0 <= x >=
			// 5", is not consumed here, and the first comparison is returned as a binary
			// expression.
			if (token == op.getKind()) {  // double inequality
				consumeToken();
				// The third operand is an ordinary expression, not a network term.
				Expr rhs = parseExpr(Precedence.ADDITIVE);
				expr = action.onDoubleInequalityExpr(op, expr, mid, rhs);
			}
			else
				expr = action.onBinaryExpr(expr, op, mid, false);
			break;
		}
		case EQUAL:
		case EQUAL_EQUAL: {
			// Equality takes one right-hand side and has no double form.
			Token op = consumeAndGetToken();
			Expr rhs = parseNetExpr(Precedence.ADDITIVE);
			expr = action.onBinaryExpr(expr, op, rhs, false);
			break;
		}
		default:
			break;
		}
		return expr;
	}

	private List<Expr> parseExprList(int minPrec, int flags) throws SAMPLException {
		// OPTIONAL applies to the first item only: an empty list returns null, but after a comma
		// an item is required, so "a," reports "Expected expression".
		Expr expr = parseExpr(minPrec, flags);
		if (expr == null && (flags & OPTIONAL) != 0) {
			return null;
		}
		ArrayList<Expr> exprs = new ArrayList<Expr>();
		exprs.add(expr);
		flags &= ~OPTIONAL;
		while (token == TokenKind.COMMA) {
			consumeToken();
			expr = parseExpr(minPrec, flags);
			exprs.add(expr);
		}
		return exprs;
	}

	private List<Expr> parseExprList() throws SAMPLException {
		// Full precedence and no flags, so every item is required.
		return parseExprList(Precedence.LOGICAL_OR, 0);
	}

	// Parses a tree attribute if present; returns whether one was parsed.
	private boolean parseTreeAttr(DeclAction declAction) throws SAMPLException {
		// twostage takes an optional "{expr}", nway requires it, and multibranch, tlist and
		// bundles require a brace parsed as indexing or set literal. Anything else returns false
		// without consuming a token, so callers can try other attribute forms.
		switch (token) {
		case KW_twostage:
		case KW_nway: {
			Token keyword = consumeAndGetToken();
			Expr arg = null;
			if (token == TokenKind.LBRACE) {
				consumeToken();
				arg = parseExpr();
				expectAndConsume(TokenKind.RBRACE);
			} else if (keyword.is(TokenKind.KW_nway)) {
				throw error("Expected '{'");
			}
			declAction.onUnaryAttr(keyword, arg);
			return true;
		}
		case KW_multibranch:
		case KW_tlist:
		case KW_bundles: {
			Token keyword = consumeAndGetToken();
			expect(TokenKind.LBRACE);
			Expr arg = parseIndexingOrSetLiteral();
			declAction.onUnaryAttr(keyword, arg);
			return true;
		}
		default:
			return false;
		}
	}

	private void parseDecl(Token startToken, DeclKind declKind) throws SAMPLException {
		// The name may be a keyword, since expectKeywordOrIdentifier accepts both.
		expectKeywordOrIdentifier();
		Token name = consumeAndGetToken();

		Token alias = null;
		// A string right after the name is taken as the alias, except when declKind is TABLE.
		if (token == TokenKind.STRING && declKind != DeclKind.TABLE)
			alias = consumeAndGetToken();

		boolean enteredScope = false, startedDecl = false;
		int semiPos = NOPOS;
		try {
			// onDecl runs before startedDecl is set, so if it or the indexing fails, onDeclEnd is
			// not called; after that point onDeclEnd always runs, with semiPos still NOPOS when an
			// error cut the declaration short.
			DeclAction declAction = action.onDecl(declKind, startToken, name, alias);

			// Parse indexing expression.
			if (token == TokenKind.LBRACE) {
				// This scope stays open until the finally block, so index names are visible in the
				// attributes and the body, as in "param p {i in I} default i".
				action.enterScope();
				enteredScope = true;
				declAction.onIndexing(parseIndexing());
			}
			startedDecl = true;

			// Attributes repeat until an unrecognised token, and commas between them are optional.
			for (;;) {
				// A comma with no recognised attribute after it reaches the default case and
				// reports "Expected attribute".
				boolean hasComma = token == TokenKind.COMMA;
				if (hasComma)
					consumeToken();
				switch (token) {
				case LESS:
				case LESS_EQUAL:
				case EQUAL:
				case EQUAL_EQUAL:
				case GREATER:
				case GREATER_EQUAL:
				case EXCL_EQUAL:
				case LESS_GREATER:
				case KW_in:
				case KW_default:
				case KW_by:
				case KW_within: {
					// The value is an expression at CONDITIONAL level; the operator token itself
					// tells onUnaryAttr which attribute it is.
					Token op = consumeAndGetToken();
					Expr expr = parseExpr(Precedence.CONDITIONAL);
					declAction.onUnaryAttr(op, expr);
					break;
				}
				// Type and direction attributes.
				case KW_binary:
				case KW_integer:
				case KW_logical:
				case KW_symbolic:
				case KW_ordered:
				case KW_circular:
				case KW_IN:
				case KW_OUT:
				case KW_INOUT:
				case KW_LOCAL:
					// These words carry no value, so only the token is passed on.
					declAction.onBasicAttr(consumeAndGetToken());
					break;
				case KW_dimen: {
					Token op = consumeAndGetToken();
					Expr expr = parseExpr(Precedence.CONDITIONAL);
					declAction.onUnaryAttr(op, expr);
					break;
				}
				case KW_suffix: {
					// A suffix attribute is a name followed by a required expression.
					int suffixPos = consumeAndGetPosition();
					expectKeywordOrIdentifier();
					Token suffix = consumeAndGetToken();
					Expr expr = parseExpr(Precedence.CONDITIONAL);
					declAction.onSuffixAttr(suffixPos, suffix, expr);
					break;
				}
				case KW_from:
				case KW_to: {
					// Arc from/to attributes.
					Token keyword = consumeAndGetToken();
					// The node reference may be subscripted, and the optional expression after it,
					// such as the 2.5 in "from n1 2.5", is parsed at MULTIPLICATIVE level.
					Expr ref = parseRefOrSubscriptExpr(false);
					Expr expr = parseExpr(Precedence.MULTIPLICATIVE, OPTIONAL);
					declAction.onArcAttr(keyword, ref, expr);
					break;
				}
				case KW_coeff:
				case KW_cover:
				case KW_obj: {
					Token keyword = consumeAndGetToken();
					Indexing attrIndexing = null;
					if (token == TokenKind.LBRACE)
						attrIndexing = parseIndexing();
					Expr ref = parseRefOrSubscriptExpr(false);
					// coeff and obj require a coefficient, cover makes it optional; each may start
					// with its own indexing.
					Expr coef = parseExpr(Precedence.MULTIPLICATIVE, keyword.is(TokenKind.KW_cover) ? OPTIONAL : 0);
					declAction.onCoeffAttr(keyword, attrIndexing, ref, coef);
					break;
				}
				case COLON_EQUAL: {
					// After ':=' a tree attribute keyword is tried first; otherwise the value is
					// an expression, as in "param p := 5".
					Token op = consumeAndGetToken();
					if (!parseTreeAttr(declAction))
						declAction.onUnaryAttr(op, parseExpr(Precedence.CONDITIONAL));
					break;
				}
				case KW_dist: {
					// A distribution attribute is "dist name(args)" with a required argument list.
					int distPos = consumeAndGetPosition();
					expectKeywordOrIdentifier();
					Token distName = consumeAndGetToken();
					expectAndConsume(TokenKind.LPAREN);
					List<Expr> args = parseExprList();
					int rparenPos = expectAndConsume(TokenKind.RPAREN);
					declAction.onDistAttr(distPos, distName, args, rparenPos);
					break;
				}
				default:
					// Tree attributes may also appear without ':='; any other token ends the
					// attribute list.
					if (parseTreeAttr(declAction))
						break;
					if (hasComma)
						throw error("Expected attribute");
					// onEndAttrs is called once, when the attribute list ends and before any body
					// is parsed.
					declAction.onEndAttrs();
					// Parse declaration expression.
					if (token == TokenKind.COLON) {
						// Objectives take an expression that may hold network terms, constraints
						// and nodes a constraint expression, problems a list of names; for other
						// kinds the ':' is not consumed and the semicolon check below reports it.
						switch (declKind) {
						case OBJECTIVE: {
							int colonPos = consumeAndGetPosition();
							// LOGICAL_OR level lets the objective use every binary operator.
							Expr expr = parseNetExpr(Precedence.LOGICAL_OR);
							declAction.onDeclExpr(colonPos, expr);
							break;
						}
						case CONSTRAINT:
						case NODE: {
							int colonPos = consumeAndGetPosition();
							Expr expr = parseConstraintExpr();
							declAction.onDeclExpr(colonPos, expr);
							break;
						}
						case PROBLEM: {
							int colonPos = consumeAndGetPosition();
							ArrayList<Token> names = new ArrayList<Token>();
							expectKeywordOrIdentifier();
							// "problem P: x, y, c;" collects names until no comma follows.
							for (;;) {
								names.add(consumeAndGetToken());
								if (token != TokenKind.COMMA)
									break;
								consumeToken();
								expectKeywordOrIdentifier();
							}
							declAction.onProblemItems(colonPos, names);
							break;
						}
						default:
							break;
						}
					} else if (declKind == DeclKind.CONSTRAINT) {
						// A constraint must have a body, while other kinds may end with ';' right
						// after the attributes.
						throw error("Expected ':'");
					}
					// The semicolon position is stored before returning so the finally block
					// passes it to onDeclEnd.
					semiPos = expectAndConsume(TokenKind.SEMI);
					return;
				}
			}
		} finally {
			if (enteredScope)
				action.leaveScope();
			if (startedDecl)
				action.onDeclEnd(semiPos);
		}
	}

	// Parses a problem declaration or statement.
	private Stmt parseProblemDeclOrStmt(boolean allowDecl) throws SAMPLException {
		assert(token == TokenKind.KW_problem);
		Token problem = consumeAndGetToken();

		// Parse an optional name; an already declared name or no name at all
		// makes this a problem statement.
		Token name = token.isKeywordOrIdentifier() ? lexer.createToken() : null;
		// The name is inspected without being consumed: a declared name is re-read by parseExpr,
		// which also accepts a subscript, and an undeclared one by parseDecl. "problem;" has no
		// name and gives a null reference.
		if ((name != null && name.getIdentifier().getDecl() != null) || token == TokenKind.SEMI) {
			Expr ref = name != null ? parseExpr() : null;
			int semiPos = expectAndConsume(TokenKind.SEMI);
			return action.onProblemStmt(problem.getStartPosition(), ref, semiPos);
		}

		// Parse problem declaration.
		if (!allowDecl)
			throw error("Expected ';'");
		// A declaration is allowed only when allowDecl is set; elsewhere an undeclared name
		// reports "Expected ';'".
		parseDecl(problem, DeclKind.PROBLEM);
		// Null tells the caller that a declaration was parsed, not a statement.
		return null;
	}

	// Parses an optional inout.
	private Token parseInOut() throws SAMPLException {
		// Returns null, consuming nothing, when the token is not IN, OUT or INOUT.
		if (token != TokenKind.KW_IN && token != TokenKind.KW_OUT &&
				token != TokenKind.KW_INOUT) {
			return null;
		}
		return consumeAndGetToken();

	}

	private void parseTableDecl() throws SAMPLException {
		assert(token == TokenKind.KW_table);
		Token table = consumeAndGetToken();
		expectKeywordOrIdentifier();
		Token name = consumeAndGetToken();
		// onDecl runs before the try, so an exception from it skips the finally; onDeclEnd runs
		// only once startedDecl is set after the indexing.
		DeclAction declAction = action.onDecl(DeclKind.TABLE, table, name, null);

		boolean enteredScope = false, startedDecl = false;
		int semiPos = NOPOS;
		try {
			// Parse indexing expression.
			if (token == TokenKind.LBRACE) {
				action.enterScope();
				enteredScope = true;
				declAction.onIndexing(parseIndexing());
			}
			startedDecl = true;

			// An optional direction comes before the strings.
			Token inout = parseInOut();

			// Parse a list of strings.
			ArrayList<Expr> strings = new ArrayList<Expr>();
			// Strings may be separated by commas or by nothing; the list ends at the first token
			// parseString does not accept, which must then be ':'.
			for (;;) {
				Expr expr = parseString();
				if (expr == null)
					break;
				if (token == TokenKind.COMMA)
					consumeToken();
				strings.add(expr);
			}

			expectAndConsume(TokenKind.COLON);

			// Parse a key set expression.
			Expr keySet = null;

			// Key set direction.
			Direction direction = null;
			// The key set comes before the brackets and must be followed by one of the arrows <-,
			// <-> or ->. EXPONENTIATION is above every binary operator, so only a unary expression is
			// taken and "<" or "-" is left as the start of the arrow.
			if (token != TokenKind.LBRACKET) {
				keySet = parseExpr(Precedence.EXPONENTIATION);
				// "<-" gives IN and "<->" gives INOUT, both after the MINUS is checked; "->" gives
				// OUT. With '[' right after ':' there is no key set, and keySet and direction stay
				// null.
				if (token == TokenKind.LESS) {
					consumeToken();
					expectAndConsume(TokenKind.MINUS);
					if (token == TokenKind.GREATER) {
						consumeToken();
						direction = Direction.INOUT;
					} else {
						direction = Direction.IN;
					}
				} else if (token == TokenKind.MINUS) {
					consumeToken();
					expectAndConsume(TokenKind.GREATER);
					direction = Direction.OUT;
				} else {
					throw error("Expected '<-', '<->', or '->'");
				}
			}

			int lbracketPos = expectAndConsume(TokenKind.LBRACKET);

			// Parse key columns.
			List<Expr> keyCols = new ArrayList<Expr>();
			// Key column names need a scope, opened here if the indexing did not open one; the
			// finally block closes it either way.
			if (token.isKeywordOrIdentifier()) {
				if (!enteredScope) {
					action.enterScope();
					enteredScope = true;
				}
				for (;;) {
					Expr key;
					// This local token shadows the field, so this.token is the lookahead: "i ~
					// ITEM" passes (i, ITEM) to onKeyColSpec and a lone "ITEM" passes (null,
					// ITEM).
					Token token = consumeAndGetToken();
					if (token.isKeywordOrIdentifier() && this.token == TokenKind.TILDE) {
						consumeToken();
						key = action.onKeyColSpec(token, consumeAndGetToken());
					} else {
						key = action.onKeyColSpec(null, token);
					}
					keyCols.add(key);
					if (this.token != TokenKind.COMMA)
						break;
					consumeToken();
				}
			}

			int rbracketPos = expectAndConsume(TokenKind.RBRACKET);

			// After ']' an optional direction and an optional "in expr" may follow.
			Token keyInout = parseInOut();

			Expr inExpr = null;
			if (token == TokenKind.KW_in) {
				consumeToken();
				inExpr = parseExpr();
			}

			// A comma may separate the key part from the data columns.
			if (token == TokenKind.COMMA)
				consumeToken();

			// Parse a data column list.
			List<ColGroup> dataCols = null;
			// A table with no data columns ends right after the key part and passes null dataCols.
			if (token != TokenKind.SEMI) {
				dataCols = parseColumnGroupList();
				if (token != TokenKind.SEMI)
					throw error("Expected ';'");
			}

			assert(token == TokenKind.SEMI);
			// Unlike the statement parsers, the ';' is consumed here, and its position reaches
			// onDeclEnd through semiPos.
			semiPos = consumeAndGetPosition();
			declAction.onTableBody(inout, strings, keySet, direction,
					lbracketPos, keyCols, rbracketPos,
					keyInout, inExpr, dataCols);

		} finally {
			if (enteredScope)
				action.leaveScope();
			if (startedDecl)
				action.onDeclEnd(semiPos);
		}
	}

	private List<ColGroup> parseColumnGroupList()
			throws SAMPLException {
		ArrayList<ColGroup> colGroups = new ArrayList<ColGroup>();
		for (;;) {
			ColGroup colGroup = parseColGroup();
			// A null group ends the list; a comma at that point is skipped so the caller sees the
			// ';'.
			if (colGroup == null) {
				if (token == TokenKind.COMMA)
					consumeToken();
				break;
			}
			colGroups.add(colGroup);
			if (token == TokenKind.COMMA)
				consumeToken();
			else
				break;
		}
		return colGroups;
	}

	private ColGroup parseColGroup() throws SAMPLException {
		// Without a brace the spec may be absent and null comes back. With a brace it must be an
		// indexing, and the spec may be wrapped in '<' '>', as in "{j in J} <x[j]>"; the scope
		// holding j is closed in finally.
		if (token != TokenKind.LBRACE)
			return parseColSpec(null);
		action.enterScope();
		try {
			Expr expr = parseIndexingOrSetLiteral();
			if (!(expr instanceof Indexing))
				throw error(expr.getStart(), "Expected column specifier");
			Indexing indexing = (Indexing)expr;
			if (token == TokenKind.LESS) {
				// Indexed column specifier enclosed in < >.
				expectAndConsume(TokenKind.LESS);
				ColGroup colGroup = parseColSpec(indexing);
				expectAndConsume(TokenKind.GREATER);
				return colGroup;
			} else {
				// Indexed column specifier without brackets.
				return parseColSpec(indexing);
			}
		} finally {
			action.leaveScope();
		}
	}

	private ColGroup parseColSpec(Indexing indexing)
			throws SAMPLException {
		// COLUMN_NAME turns a bare name into a column-name reference; OPTIONAL is added only
		// without indexing, so after an indexing a spec is required.
		int flags = COLUMN_NAME;
		if (indexing == null)
			flags |= OPTIONAL;
		Expr expr = parseExpr(Precedence.MEMBERSHIP, flags);
		if (expr == null)
			return null;
		Token colName = null;
		// "expr ~ name" gives the column a name, which may be a string, keyword or identifier.
		if (token == TokenKind.TILDE) {
			consumeToken();
			if (token.isKeywordOrIdentifier() || this.token == TokenKind.STRING)
				colName = consumeAndGetToken();
			else
				throw error("Expected column name");
		}
		Token inout = null;
		if (token == TokenKind.KW_IN || token == TokenKind.KW_OUT || token == TokenKind.KW_INOUT)
			inout = consumeAndGetToken();
		return action.onColumn(indexing, expr, colName, inout);
	}

	private Stmt parseJumpStmt() throws SAMPLException {
		assert(token == TokenKind.KW_break || token == TokenKind.KW_continue);
		Token keyword = consumeAndGetToken();
		// "break;" or "break outer;" names the loop only when a name follows.
		Token loopName = null;
		if (token.isKeywordOrIdentifier())
			loopName = consumeAndGetToken();
		// The ';' is left for parseStmt or parse to consume.
		int semiPos = expect(TokenKind.SEMI);
		return action.onJumpStmt(keyword, loopName, semiPos);
	}

	private Stmt parseBasicStmt() throws SAMPLException {
		assert(token == TokenKind.KW_shell || token == TokenKind.KW_solve || token == TokenKind.KW_reset);
		Token keyword = consumeAndGetToken();
		// The argument is optional, as in "solve;", and is parsed at MEMBERSHIP level so the '>'
		// check below sees a redirection; shell and solve accept a file name, reset does not.
		Expr expr = parseExpr(Precedence.MEMBERSHIP, OPTIONAL);
		Expr filename = null;
		if (token == TokenKind.GREATER && !keyword.is(TokenKind.KW_reset))
			filename = parseFilename();
		int semiPos = expect(TokenKind.SEMI);
		return action.onBasicStmt(keyword, expr, filename, semiPos);
	}

	private List<Option> parseOptionList() throws SAMPLException {
		ArrayList<Option> options = new ArrayList<Option>();
		// An option statement with no names gives an empty list.
		if (!token.isKeywordOrIdentifier())
			return options;
		for (;;) {
			// The option name is kept as a Token and the following token is lexed in OPTION mode,
			// so the value is read by that mode's rules.
			Token option = lexer.createToken();
			Token name = null;
			token = lexer.lex(Lexer.Mode.OPTION);
			Expr value;
			switch (token) {
			// In "prefix.name value" the part before '.' becomes name and the part after becomes
			// the option.
			case DOT:
				// Parse <name> . <option>.
				consumeToken();
				expectKeywordOrIdentifier();
				name = option;
				option = lexer.createToken();
				token = lexer.lex(Lexer.Mode.OPTION);
				if (token == TokenKind.STRING) {  // string literal
					value = action.onStringLiteral(consumeAndGetToken());
					break;
				}
				value = parseExpr(Precedence.LOGICAL_OR, OPTIONAL);
				break;
			case STRING: {  // string literal
				Token first = lexer.createToken();
				token = lexer.lex(Lexer.Mode.OPTION);
				// Several adjacent string literals form one value.
				if (token != TokenKind.STRING) {
					value = action.onStringLiteral(first);
					break;
				}
				// "'a' 'b' 'c'" gives one onStringLiteral call with three tokens; a single string
				// uses the one-token form.
				List<Token> tokens = new ArrayList<Token>();
				tokens.add(first);
				do {
					tokens.add(lexer.createToken());
					token = lexer.lex(Lexer.Mode.OPTION);
				} while (token == TokenKind.STRING);
				value = action.onStringLiteral(tokens);
				break;
			}
			default:
				// The value is optional, so "option solver;" passes a null value to onOption.
				value = parseExpr(Precedence.LOGICAL_OR, OPTIONAL);
				break;
			}
			options.add(action.onOption(name, option, value));
			// Options are comma separated, and each one after a comma must start with a name.
			if (token != TokenKind.COMMA)
				break;
			consumeToken();
			expectKeywordOrIdentifier();
		}
		return options;
	}

	private Stmt parseOptionStmt() throws SAMPLException {
		assert(token == TokenKind.KW_option);
		int optionPos = consumeAndGetPosition();
		List<Option> options = parseOptionList();
		// The ';' is left for the caller.
		int semiPos = expect(TokenKind.SEMI);
		return action.onOptionStmt(optionPos, options, semiPos);
	}

	private Stmt parseCheckDeclOrStmt(boolean allowDecl) throws SAMPLException {
		assert(token == TokenKind.KW_check);
		int checkPos = consumeAndGetPosition();
		boolean enteredScope = false;
		Indexing indexing = null;
		Expr expr = null;
		int semiPos;
		try {
			// With allowDecl, "check {i in I}: expr;", "check: expr;" and "check expr;" declare a
			// check. A bare "check;" parses no expression and becomes a check statement, as does
			// any check when allowDecl is false, where only ';' may follow.
			if (allowDecl) {
				// Parse check declaration.
				int flags = 0;
				if (token == TokenKind.LBRACE) {
					action.enterScope();
					enteredScope = true;
					indexing = parseIndexing();
					expectAndConsume(TokenKind.COLON);
				} else if (token == TokenKind.COLON) {
					consumeToken();
				} else {
					flags = OPTIONAL;
				}
				// OPTIONAL is set only in the form without braces or ':', so those two forms
				// require an expression.
				expr = parseExpr(Precedence.LOGICAL_OR, flags);
			}
			semiPos = expect(TokenKind.SEMI);
		} finally {
			if (enteredScope)
				action.leaveScope();
		}
		// Call either onCheckStmt or onCheckDecl.
		if (expr == null)
			return action.onCheckStmt(checkPos, semiPos);
		// A declaration returns null so callers treat it as no statement.
		action.onCheckDecl(checkPos, indexing, expr, semiPos);
		return null;
	}

	private Stmt parseFixUnfixStmt() throws SAMPLException {
		assert(token == TokenKind.KW_fix || token == TokenKind.KW_unfix);
		// Also parses unfix, drop and restore through parseStmt: "fix {i in I} x[i] := 0;" has an
		// optional indexing and an optional ":= value".
		int fixPos = consumeAndGetPosition();

		Indexing indexing = null;
		Expr rhs = null;

		boolean enteredScope = false;
		Expr lhs;
		int semiPos;
		try {
			if (token == TokenKind.LBRACE) {
				action.enterScope();
				enteredScope = true;
				indexing = parseIndexing();
			}
			lhs = parseExpr();
			// Anything other than ';' after the target must be ':='.
			if (token != TokenKind.SEMI) {
				expectAndConsume(TokenKind.COLON_EQUAL);
				rhs = parseExpr();
			}
			semiPos = expect(TokenKind.SEMI);
		} finally {
			if (enteredScope)
				action.leaveScope();
		}
		return action.onFixStmt(fixPos, indexing, lhs, rhs, semiPos);
	}

	private Stmt parseLetStmt() throws SAMPLException {
		assert(token == TokenKind.KW_let);
		int letPos = consumeAndGetPosition();

		Indexing indexing = null;

		boolean enteredScope = false;
		Expr lhs, rhs;
		int semiPos;
		try {
			if (token == TokenKind.LBRACE) {  // indexing expression
				action.enterScope();
				enteredScope = true;
				indexing = parseIndexing();
			}
			lhs = parseExpr();
			// Unlike fix, let requires ':='; the indexing scope covers both sides and is closed
			// before onLetStmt.
			expectAndConsume(TokenKind.COLON_EQUAL);
			rhs = parseExpr();
			semiPos = expect(TokenKind.SEMI);
		} finally {
			if (enteredScope)
				action.leaveScope();
		}
		return action.onLetStmt(letPos, indexing, lhs, rhs, semiPos);
	}

	private Stmt parseIfStmt() throws SAMPLException {
		assert(token == TokenKind.KW_if);
		int ifPos = consumeAndGetPosition();

		Expr condition = parseExpr();
		expectAndConsume(TokenKind.KW_then);

		// Right associative: a then b else if c then d ==> a then b else (if c then d)
		Stmt thenStmt = parseStmt();

		// parseStmt() consumes a ';' after the then branch, which lets "if c then let x := 1; else
		// let x := 2;" reach the else.
		Stmt elseStmt = null;
		if (token == TokenKind.KW_else) {
			consumeToken();
			elseStmt = parseStmt();
		}
		return action.onIfStmt(ifPos, condition, thenStmt, elseStmt);
	}

	private Stmt parseForStmt(boolean topLevel) throws SAMPLException {
		assert(token == TokenKind.KW_for);
		int forPos = consumeAndGetPosition();

		// Parse loop name if present.
		Token name = token.isKeywordOrIdentifier() ? consumeAndGetToken() : null;

		// An optional loop name comes first; the indexing brace is required.
		if (token != TokenKind.LBRACE)
			throw error("Expected indexing");

		// onLoopStart runs before the scope opens, and the finally block leaves the scope and then
		// calls onLoopEnd, so both stay paired when the indexing or body fails.
		action.onLoopStart(name);
		try {
			// Parse the loop indexing expression.
			action.enterScope();
			Indexing indexing = parseIndexing();

			// The body scope is shared with the for scope.
			Stmt body = parseStmt(false, false);

			// The body was parsed with consumeSemi false, so a ';' ending it is left for the
			// enclosing parser.
			return action.onForStmt(forPos, indexing, body);
		} finally {
			action.leaveScope();
			action.onLoopEnd();
		}
	}

	private Stmt parseRepeatStmt() throws SAMPLException {
		assert(token == TokenKind.KW_repeat);
		int repeatPos = consumeAndGetPosition();

		// Parse loop name if present.
		Token name = null;
		// until and while are not taken as loop names, so "repeat while c {...}" has no name.
		if (token.isKeywordOrIdentifier() && token != TokenKind.KW_until && token != TokenKind.KW_while)
			name = consumeAndGetToken();

		action.onLoopStart(name);
		try {
			// Parse precondition.
			Condition precondition = null;
			// "repeat while c {...};" tests before the body and "repeat {...} until c;" after it;
			// both conditions may be present.
			switch (token) {
			case KW_until:
				consumeToken();
				precondition = new Condition(true, parseExpr());
				break;
			case KW_while:
				consumeToken();
				precondition = new Condition(false, parseExpr());
				break;
			default:
				break;
			}

			// Parse loop body.
			Stmt body = parseCompoundStmt();

			// Parse postcondition.
			Condition postcondition = null;
			// semiPos stays NOPOS without a postcondition; with one, the ';' is checked but not
			// consumed.
			int semiPos = NOPOS;
			switch (token) {
			case KW_until:
				consumeToken();
				postcondition = new Condition(true, parseExpr());
				semiPos = expect(TokenKind.SEMI);
				break;
			case KW_while:
				consumeToken();
				postcondition = new Condition(false, parseExpr());
				semiPos = expect(TokenKind.SEMI);
				break;
			default:
				break;
			}
			return action.onRepeatStmt(repeatPos, precondition, body, postcondition, semiPos);
		} finally {
			// onLoopEnd pairs with onLoopStart; repeat opens no scope.
			action.onLoopEnd();
		}
	}

	private Stmt parseCompoundStmt() throws SAMPLException {
		int lbracePos = expectAndConsume(TokenKind.LBRACE);
		ArrayList<Stmt> stmts = new ArrayList<Stmt>();
		// Statements are read until '}', each consuming its own trailing ';'; end of file inside
		// the block ends in the error parseStmt raises for it.
		while (token != TokenKind.RBRACE)
			stmts.add(parseStmt());
		int rbracePos = consumeAndGetPosition();
		return action.onCompoundStmt(lbracePos, stmts, rbracePos);
	}

	private Stmt parseReadTableOrIOStmt() throws SAMPLException {
		assert(token == TokenKind.KW_display || token == TokenKind.KW_expand || token == TokenKind.KW_print ||
				token == TokenKind.KW_printf || token == TokenKind.KW_read || token == TokenKind.KW_xref ||
				token == TokenKind.KW_delete || token == TokenKind.KW_purge);

		Token keyword = consumeAndGetToken();

		// "read table t;" goes to table I/O instead of an item list.
		if (keyword.is(TokenKind.KW_read) && token == TokenKind.KW_table)
			return parseTableIOStmt(keyword);

		Expr indexing = null;
		Action.Redirection redirection = null;
		List<Expr> exprs = null;

		boolean hasColon = false;
		boolean enteredScope = false;
		int semiPos;
		try {
			// A leading brace has three readings: "{i in I} x[i]" is an indexed item whose scope
			// closes at once; "{i in I}: x[i], y[i]" is an indexing over the whole list, whose
			// scope stays open for it; any other brace expression, set literals included, becomes
			// the first item below.
			if (token == TokenKind.LBRACE) {
				// Parse indexing or set literal.
				action.enterScope();
				enteredScope = true;
				indexing = parseIndexingOrSetLiteral();
				if (indexing instanceof Indexing) {
					Expr arg = parseExpr(Precedence.MULTIPLICATIVE, OPTIONAL);  // supply expression
					if (arg != null) {
						indexing = action.onIndexedExpr((Indexing)indexing, arg);
						action.leaveScope();
						enteredScope = false;
					} else if (token == TokenKind.COLON) {
						hasColon = true;
						consumeToken();
					}
				}
			}

			// Parse display item list.
			// A comma right after a brace expression means more items follow, and at least one is
			// then required.
			if (indexing == null || hasColon || token != TokenKind.COMMA)
				exprs = parseExprList(Precedence.MEMBERSHIP, OPTIONAL);
			else {
				consumeToken();
				exprs = parseExprList(Precedence.MEMBERSHIP, 0);
			}

			// Parse redirection.
			Action.Redirection.Op op = null;
			// The operator's position is recorded, then parseFilename lexes past it in FILENAME
			// mode, so "> out.txt" reads the file name as one token.
			switch (token) {
			case LESS:
				op = Action.Redirection.Op.LESS;
				break;
			case GREATER:
				op = Action.Redirection.Op.GREATER;
				break;
			case GREATER_GREATER:
				op = Action.Redirection.Op.GREATER_GREATER;
				break;
			default:
				break;
			}
			if (op != null) {
				redirection = new Action.Redirection(lexer.getTokenPosition(), op);
				redirection.filename = parseFilename();
			}

			// An empty item list is passed on as an empty list, not null.
			if (exprs == null)
				exprs = new ArrayList<Expr>();

			// Once the brace expression moves into the list, indexing is either null or an
			// Indexing from the ':' form, which makes the cast below hold.
			if (indexing != null && !hasColon) {
				// Reinterpret indexing expression as the first item.
				exprs.add(0, indexing);
				indexing = null;
			}

			// The ';' is left for the caller.
			semiPos = expect(TokenKind.SEMI);
		} finally {
			if (enteredScope)
				action.leaveScope();
		}
		return action.onIOStmt(keyword, (Indexing)indexing, exprs, redirection, semiPos);
	}

	private Stmt parseWriteStmt() throws SAMPLException {
		assert(token == TokenKind.KW_write || token == TokenKind.KW_solution);
		// The keyword is kept and the next token is lexed in FILENAME mode, so "table" is
		// recognised by its text; after write it selects table output, after solution it does not.
		Token keyword = lexer.createToken();
		token = lexer.lex(Lexer.Mode.FILENAME);
		if (keyword.is(TokenKind.KW_write) && isTokenEqualTo("table"))
			return parseTableIOStmt(keyword);
		Expr expr = null;
		// Without a string or '(' no file name is given and expr stays null.
		if (token == TokenKind.STRING)  // filename is a quoted string
			expr = action.onStringLiteral(consumeAndGetToken());
		else if (token == TokenKind.LPAREN)  // filename is an expression
			expr = parseExpr();
		int semiPos = expect(TokenKind.SEMI);
		return action.onBasicStmt(keyword, expr, null, semiPos);
	}

	private Stmt parseTableIOStmt(Token keyword) throws SAMPLException
	{
		assert(keyword.is(TokenKind.KW_read) || keyword.is(TokenKind.KW_write));
		assert(token == TokenKind.KW_table || isTokenEqualTo("table"));
		// Consumes the table word, whether it came as a keyword after read or as text after write.
		int tablePos = consumeAndGetPosition();
		// The table reference may be subscripted and is marked as a table name.
		Expr expr = parseRefOrSubscriptExpr(true);
		int semiPos = expect(TokenKind.SEMI);
		return action.onTableIOStmt(keyword, tablePos, expr, semiPos);
	}

	private Stmt parseIncludeStmt() throws SAMPLException {
		assert(token == TokenKind.KW_model || token == TokenKind.KW_data ||
				token == TokenKind.KW_commands || token == TokenKind.KW_load ||
				token == TokenKind.KW_include);
		Token keyword = lexer.createToken();
		// The file name is lexed in FILENAME mode right after the keyword.
		token = lexer.lex(Lexer.Mode.FILENAME);
		// "data;" with no file name turns data mode on for the following text, and the other
		// keywords turn it off; the ';' is not consumed here, and its position is passed as the
		// end.
		if (token == TokenKind.SEMI) {  // no filename
			parsingData = keyword.is(TokenKind.KW_data);
			return action.onBasicStmt(keyword, null, null, lexer.getTokenPosition());
		}
		Expr expr = null;
		// Parse filename.
		if (token == TokenKind.STRING) {  // filename is a quoted string
			expr = action.onStringLiteral(lexer.createToken());
		} else {  // filename is an expression
			assert(token == TokenKind.LPAREN);
			consumeToken();
			expr = parseExpr();
			if (token != TokenKind.RPAREN)
				throw error("Expected ')'");
		}
		// With a file name, the closing token (the string itself or ')') is consumed and passed as
		// end, and no ';' is required here.
		Token end = consumeAndGetToken();
		return action.onIncludeStmt(keyword, expr, end);
	}

	// Parses a (declaration) statement and optionally consumes the statement
	// separator.
	private Stmt parseStmt(boolean topLevel, boolean consumeSemi) throws SAMPLException {
		Stmt stmt;
		// topLevel decides whether problem and check may be declarations and picks the error text;
		// consumeSemi lets nested statements take their ';', while the top-level loop consumes it
		// after onTopLevelStmt.
		switch (token) {
		case SEMI:  // empty statement
			// An empty ';' is consumed here as its own statement.
			return action.onEmptyStmt(consumeAndGetToken());
		case KW_problem:
			stmt = parseProblemDeclOrStmt(topLevel);
			break;
		case KW_shell:
		case KW_solve:
		case KW_reset:
			stmt = parseBasicStmt();
			break;
		case KW_option:
			stmt = parseOptionStmt();
			break;
		case KW_check:
			stmt = parseCheckDeclOrStmt(topLevel);
			break;
		case KW_solution:
		case KW_write:
			stmt = parseWriteStmt();
			break;
		case KW_display:
		case KW_expand:
		case KW_print:
		case KW_printf:
		case KW_read:
		case KW_delete:
		case KW_purge:
		case KW_xref:
			stmt = parseReadTableOrIOStmt();
			break;
		case KW_let:
			stmt = parseLetStmt();
			break;
		case KW_if:  // if statement
			stmt = parseIfStmt();
			break;
		case KW_for:
			stmt = parseForStmt(topLevel);
			break;
		case KW_repeat:
			stmt = parseRepeatStmt();
			break;
		case LBRACE:  // compound statement
			stmt = parseCompoundStmt();
			break;
		case KW_break:
		case KW_continue:
			stmt = parseJumpStmt();
			break;
		case KW_fix:
			stmt = parseFixUnfixStmt();
			break;
		// drop, restore and unfix share the fix form, and only the keyword position is passed on.
		case KW_drop:
		case KW_restore:
		case KW_unfix:
			stmt = parseFixUnfixStmt();
			break;
		default:
			throw error(topLevel ? "Expected declaration or statement" : "Expected statement");
		}
		// A null stmt from a problem or check declaration also reaches here and is returned as is.
		if (consumeSemi && token == TokenKind.SEMI)
			consumeToken();
		return stmt;
	}

	private Stmt parseStmt() throws SAMPLException {
		return parseStmt(false, true);
	}

	private void parseSetData() throws SAMPLException {
		assert(token == TokenKind.KW_set);
		int setPos = consumeAndGetPosition();

		expectKeywordOrIdentifier();
		// From the name on, tokens are lexed in DATA mode.
		Token name = consumeTokenInData();
		Action.Subscript sub = null;
		// Parse subscript list
		if (token == TokenKind.LBRACKET) {
			// In "set S[a, b] := ..." each subscript must be a data object, with commas between
			// them.
			sub = new Action.Subscript();
			sub.lbracketPos = consumeTokenInData().getStartPosition();
			ArrayList<Token> items = new ArrayList<Token>();
			for (;;) {
				if (!token.isObject())
					throw error("Expected object");
				items.add(consumeTokenInData());
				if (token != TokenKind.COMMA)
					break;
				consumeTokenInData();
			}
			sub.items = items;
			if (token != TokenKind.RBRACKET)
				throw error("Expected ']'");
			sub.rbracketPos = consumeTokenInData().getStartPosition();
		}

		// An '=' or ':=' before the members is optional.
		if (token == TokenKind.EQUAL || token == TokenKind.COLON_EQUAL)
			consumeTokenInData();

		action.onSetDataStart(setPos, name, sub);
		parseSetSpecList();
		assert(token == TokenKind.SEMI);
		// The ';' is consumed with a default-mode lex, so the top-level loop checks the next
		// keyword in that mode.
		action.onDataEnd(consumeAndGetPosition());
	}

	private void parseParameterData() throws SAMPLException {
		assert(token == TokenKind.KW_param || token == TokenKind.KW_var);

		// The keyword is consumed in default mode, so default and ':' after it arrive as tokens of
		// that mode.
		Token keyword = consumeAndGetToken();
		Token defaultValue = null;
		switch (token) {
		// "param default 0 : ..." reads the default object in data mode and then requires the ':'
		// of the column form.
		case KW_default:
			consumeTokenInData();
			if (!token.isObject())
				throw error("Expected object");
			defaultValue = consumeTokenInData();
			if (token != TokenKind.COLON)
				throw error("Expected ':'");
			// Fall through.
		case COLON: {  // [set] : name list
			// Column form: "param : p q := ..." lists several parameters. With a second ':', as in
			// "param : S : p q := ...", names starts as [S], S moves to setName, and p and q are
			// added after it.
			consumeToken();
			expectKeywordOrIdentifier();
			ArrayList<Token> names = new ArrayList<Token>();
			names.add(consumeAndGetToken());
			Token setName = null;
			switch (token) {
			case COLON:  // set : list
				setName = names.remove(0);
				consumeToken();
				expectKeywordOrIdentifier();
				// Fall through.
			default:
				while (token.isKeywordOrIdentifier())
					names.add(consumeAndGetToken());
				// The names end at ':=' or '=', which is consumed in data mode before the values.
				if (token != TokenKind.EQUAL && token != TokenKind.COLON_EQUAL)
					throw error("Expected ':='");
				// Fall through.
			case EQUAL:
			case COLON_EQUAL:
				consumeTokenInData();
				break;
			}
			// setName is null when no set is named.
			action.onDataStart(keyword, defaultValue, setName, names);
			parseMultiValueList();
			break;
		}
		default:
			// Parse name and optional default and := before a value list.
			Token name = consumeTokenInData();
			// Single form: "param p := ..." or "param p default 0 := ...". In data mode default
			// arrives as a STRING token matched by its text; any other string is left as the first
			// value, and ':=' is optional.
			switch (token) {
			case STRING:  // default
				if (!isTokenEqualTo("default"))
					break;
				consumeTokenInData();
				if (!token.isObject())
					throw error("Expected object");
				defaultValue = consumeTokenInData();
				if (token != TokenKind.EQUAL && token != TokenKind.COLON_EQUAL)
					break;
				// Fall through.
			case EQUAL:  // name := value
			case COLON_EQUAL:
				consumeTokenInData();
				break;
			default:
				break;
			}
			action.onDataStart(keyword, name, defaultValue);
			parseParameterSpecList();
			break;
		}
		// The spec-list parsers return only with ';' as the lookahead.
		assert(token == TokenKind.SEMI);
		action.onDataEnd(consumeAndGetPosition());
	}

	private void parseSetSpecList() throws SAMPLException {
		for (;;) {
			switch (token) {
			case SEMI:
				return;
			case LPAREN:
			case KW_tr: {
				// parseSetTemplate returns NOPOS for a template such as "(a, *)", which plain
				// values follow, and a position for tr or "(tr)", which must be followed by a
				// table.
				int trPos = parseSetTemplate();
				if (trPos != NOPOS)
					parseTable(trPos);
				break;
			}
			case NUMBER:
			case STRING:
				parseValueList();
				break;
			case COLON:
				parseTable(0);
				break;
			default:
				throw error("Expected ';'");
			}
			// Commas between specs are optional.
			if (token == TokenKind.COMMA)  // optional comma
				consumeTokenInData();
		}
	}

	private void parseParameterSpecList() throws SAMPLException {
		// hasComma records a comma after the last spec, so a comma followed by ';' reports
		// "Expected parameter data".
		boolean hasComma = false;
		for (;;) {
			switch (token) {
			case LPAREN: {  // transpose
				// "(tr)" transposes the table that follows, and the position of '(' is passed on
				// as trPos.
				int trPos = consumeTokenInData().getStartPosition();
				if (!isTokenEqualTo("tr"))
					throw error("Expected 'tr'");
				consumeTokenInData();
				if (token != TokenKind.RPAREN)
					throw error("Expected ')'");
				consumeTokenInData();
				parseTable(trPos);
				break;
			}
			case COLON:
				parseTable(0);
				break;
			case NUMBER:
			case STRING:
				parseValueList();
				break;
			case LBRACKET:
				parseParameterTemplate();
				break;
			case KW_tr: {
				int trPos = lexer.getTokenPosition() + 1;
				consumeTokenInData();
				parseTable(trPos);
				break;
			}
			default:
				if (hasComma)
					throw error("Expected parameter data");
				if (token != TokenKind.SEMI)
					throw error("Expected ';'");
				return;  // success
			}
			hasComma = token == TokenKind.COMMA;
			if (hasComma)
				consumeTokenInData();
		}
	}

	private void parseMultiValueList() throws SAMPLException {
		// Templates and value lists repeat until ';'; a comma between specs is not accepted here,
		// though value lists skip their own commas.
		for (;;) {
			switch (token) {
			case SEMI:
				return;
			case LBRACKET:
				parseParameterTemplate();
				break;
			case NUMBER:
			case STRING:
				parseValueList();
				break;
			default:
				throw error("Expected ';'");
			}
		}
	}

	private void parseTable(int trPos) throws SAMPLException {
		// The header is the optional ':' and the column objects up to ':='; the rows are every
		// object after ':=' up to the first non-object, passed to onRowList as one flat list.
		int colonPos = NOPOS;
		// Parse optional colon.
		if (token == TokenKind.COLON)
			colonPos = consumeTokenInData().getStartPosition();
		// Parse the table header.
		ArrayList<Token> objects = new ArrayList<Token>();
		while (token.isObject())
			objects.add(consumeTokenInData());
		action.onTableHeader(trPos, colonPos, objects);
		// ':=' is required between header and rows.
		if (token != TokenKind.COLON_EQUAL)
			throw error("Expected ':='");
		int colonEqualPos = consumeTokenInData().getStartPosition();
		objects = new ArrayList<Token>();
		while (token.isObject())
			objects.add(consumeTokenInData());
		action.onRowList(colonEqualPos, objects);
	}

	private void parseValueList() throws SAMPLException {
		assert(token.isObject() || token == TokenKind.DOT);
		// Objects and '.' tokens are collected into one list, skipping commas between them; the
		// loop takes at least one token, which callers ensure by checking the lookahead first.
		ArrayList<Token> objects = new ArrayList<Token>();
		do {
			objects.add(consumeTokenInData());
			if (token == TokenKind.COMMA)
				consumeTokenInData();
		} while (token.isObject() || token == TokenKind.DOT);
		action.onObjectList(objects);
	}

	private int parseSetTemplate() throws SAMPLException {
		assert(token == TokenKind.LPAREN || token == TokenKind.KW_tr);
		// A bare tr returns its own position and "(tr)" the '(' position; a template such as "(a,
		// *, c)" goes to onSetTemplate, and NOPOS tells the caller no table follows. An optional
		// ':=' after the template is consumed.
		if (token == TokenKind.KW_tr) {  // transpose
			int pos = lexer.getTokenPosition();
			consumeTokenInData();
			return pos;
		}
		int lparenPos = consumeTokenInData().getStartPosition();
		// (tr) transposes the following table.
		if (isTokenEqualTo("tr")) {
			consumeTokenInData();
			if (token != TokenKind.RPAREN)
				throw error("Expected ')'");
			consumeTokenInData();
			return lparenPos;
		}
		List<Token> items = parseTemplateItemList();
		if (token != TokenKind.RPAREN)
			throw error("Expected ')'");
		int rparenPos = consumeTokenInData().getStartPosition();
		if (token == TokenKind.COLON_EQUAL)
			consumeTokenInData();
		action.onSetTemplate(lparenPos, items, rparenPos);
		return NOPOS;  // No table follows.
	}

	private void parseParameterTemplate()
			throws SAMPLException {
		assert(token == TokenKind.LBRACKET);
		// "[a, *]" is a parameter template; an optional ':=' after it is consumed.
		int lbracketPos = consumeTokenInData().getStartPosition();
		List<Token> items = parseTemplateItemList();
		if (token != TokenKind.RBRACKET)
			throw error("Expected ']'");
		int rbracketPos = consumeTokenInData().getStartPosition();
		if (token == TokenKind.COLON_EQUAL)
			consumeTokenInData();
		action.onParamTemplate(lbracketPos, items, rbracketPos);
	}

	private List<Token> parseTemplateItemList()
			throws SAMPLException {
		// Items are ':', '*', numbers or strings separated by commas, and the list ends at the
		// first item not followed by a comma. With skipLists the tokens are not collected and null
		// is returned.
		ArrayList<Token> items = skipLists ? null : new ArrayList<Token>();
		for (;;) {
			switch (token) {			
			case COLON:
			case STAR:
			case NUMBER:
			case STRING:
				if (!skipLists)
					items.add(lexer.createToken());
				consumeTokenInData();
				if (token != TokenKind.COMMA)
					return items;
				consumeTokenInData();
				break;
			default:
				throw error("Expected template item");
			}
		}
	}

	public Parser(Action action, IdentifierTable identifiers,
			DiagnosticHandler diagHandler) {
		// The parser creates and owns its lexer; the lookahead stays null until parse loads the
		// first token.
		lexer = new Lexer(identifiers);
		token = null;
		this.action = action;
		this.diagHandler = diagHandler;
	}

	public void setTokenHandler(TokenHandler tokenHandler) {
		// Passed straight to the lexer.
		lexer.setTokenHandler(tokenHandler);
	}

	public void setSkipLists() {
		// Once set, the flag is never cleared.
		skipLists = true;
	}

	public void parse(Source source, boolean isData) throws SAMPLException {
		// Each call sets a new source on the same lexer; isData starts in data mode.
		lexer.setSource(source);

		parsingData = isData;
		action.onSourceStart(source);

		// Load the first token.
		consumeTokenWithRecovery(false);

		// Each pass parses one item: declarations continue the loop at once, statements go through
		// onTopLevelStmt. The loop returns at end of file or on end, q, quit or exit, and a
		// DiagnosticException is reported before recovery resumes at the next statement start.
		for (;;) {
			try {
			Stmt stmt = null;
			if (!parsingData) {
				// Parse a declaration or statement:
				switch (token) {
				case KW_param:
					parseDecl(consumeAndGetToken(), DeclKind.PARAMETER);
					continue;
				// random must be followed by param, while probability may stand alone.
				case KW_random: {
					Token random = consumeAndGetToken();
					expectAndConsume(TokenKind.KW_param);
					parseDecl(random, DeclKind.RANDOM);
					continue;
				}
				case KW_probability: {
					Token probability = consumeAndGetToken();
					if (token == TokenKind.KW_param)
						consumeToken();
					parseDecl(probability, DeclKind.PROBABILITY);
					continue;
				}
				case KW_var:
					parseDecl(consumeAndGetToken(), DeclKind.VARIABLE);
					continue;
				case KW_arc:
					parseDecl(consumeAndGetToken(), DeclKind.ARC);
					continue;
				case KW_set:
					parseDecl(consumeAndGetToken(), DeclKind.SET);
					continue;
				case KW_scenarioset:
					parseDecl(consumeAndGetToken(), DeclKind.SCENARIOSET);
					continue;
				case KW_tree:
					parseDecl(consumeAndGetToken(), DeclKind.TREE);
					continue;
				case S_DOT_T_DOT:
					parseDecl(consumeAndGetToken(), DeclKind.CONSTRAINT);
					continue;
				case KW_subject: {
					Token subject = consumeAndGetToken();
					expectAndConsume(TokenKind.KW_to);
					parseDecl(subject, DeclKind.CONSTRAINT);
					continue;
				}
				case KW_subj: {
					Token subj = consumeAndGetToken();
					expectAndConsume(TokenKind.KW_to);
					parseDecl(subj, DeclKind.CONSTRAINT);
					continue;
				}
				case KW_node:
					parseDecl(consumeAndGetToken(), DeclKind.NODE);
					continue;
				case KW_minimize:
				case KW_maximize:
					parseDecl(consumeAndGetToken(), DeclKind.OBJECTIVE);
					continue;
				case KW_table:
					parseTableDecl();
					continue;
				case KW_problem:
					stmt = parseProblemDeclOrStmt(true);
					break;
				// A bare identifier at top level starts a constraint without "subject to"; it is
				// not consumed first, so parseDecl reads it as the name and it also serves as the
				// start token.
				case IDENTIFIER:
					parseDecl(lexer.createToken(), DeclKind.CONSTRAINT);
					continue;
				// exit must be followed by ';', which is checked but not consumed before the
				// source ends; end, q and quit end it with nothing more.
				case KW_exit: {
					consumeToken();
					expect(TokenKind.SEMI);
					// Fall through.
				}
				case KW_end:
				case KW_q:
				case KW_quit:
				case EOF:
					action.onSourceEnd();
					return;
				case KW_suffix:
					parseDecl(consumeAndGetToken(), DeclKind.SUFFIX);
					continue;
				// Include statements:
				case KW_data:
				case KW_load:
				case KW_model:
				case KW_include:
				case KW_commands:
					stmt = parseIncludeStmt();
					break;
				default:
					stmt = parseStmt(true, false);
					break;
				}
			} else {
				// Parse data section.
				switch (token) {
				case KW_param:
				case KW_var:
					parseParameterData();
					continue;
				case KW_set:
					parseSetData();
					continue;
				case SEMI: // empty statement
					stmt = action.onEmptyStmt(consumeAndGetToken());
					break;
				// Include statements:
				case KW_data:
				case KW_load:
				case KW_model:
				case KW_include:
				case KW_commands:
					stmt = parseIncludeStmt();
					break;
				// Any other token leaves data mode without being consumed, and the next pass
				// parses it as model text.
				default:
					// Anything else switches back to model mode.
					parsingData = false;
					continue;
				}
			}
			// The statement's ';' is consumed here, since statement parsers leave it.
			if (stmt != null) {
				action.onTopLevelStmt(stmt);
				if (token == TokenKind.SEMI)
					consumeToken();
			}
			} catch (DiagnosticException e) {
				diagHandler.diagnostic(e);
				// At end of file no recovery is done, and the next pass sees EOF and ends the
				// source.
				if (token != TokenKind.EOF)
					consumeTokenWithRecovery(true);
			}
		}
	}

	public void parse(String filename, boolean isData) throws SAMPLException {
		Source source = null;
		try {
			// A file that cannot be opened is reported as a diagnostic at NOPOS and nothing is
			// parsed, so onSourceStart is not called.
			source = Source.newFileSource(filename);
		} catch (IOException e) {
			diagHandler.diagnostic(error(NOPOS, e.getMessage()));
			return;
		}
		parse(source, isData);
	}
}
