/*
 * Lists every token kind, and declaration order matters: operators span the ordinals from PLUS up
 * to but not including LBRACKET, and only keywords follow IDENTIFIER, so the classification
 * methods are plain ordinal comparisons. New operators must go before LBRACKET and new keywords
 * after IDENTIFIER, or classification and IdentifierTable's keyword preload shift. Each constant's
 * text is returned by toString.
 */
package tordarex.sampl.parser;

public enum TokenKind {
	/**
	 * Non-keyword kinds give their text explicitly; angle brackets mark placeholders with no fixed
	 * spelling.
	 */
	UNKNOWN("<unknown>"),
	EOF("<EOF>"),
	NUMBER("<number>"),
	STRING("<string>"),
	COMMENT("<comment>"),
	PLUS("+"),
	MINUS("-"),
	STAR("*"),
	SLASH("/"),
	CARET("^"),
	STAR_STAR("**"),
	TILDE("~"),
	EXCL("!"),
	EXCL_EQUAL("!="),
	LESS_GREATER("<>"),
	AMP("&"),
	AMP_AMP("&&"),
	PIPE("|"),
	PIPE_PIPE("||"),
	EQUAL("="),
	EQUAL_EQUAL("=="),
	IMPLICATION("==>"),
	IMPLICATIONREV("<=="),
	IMPLICATIONBOTH("<==>"),
	COLON_EQUAL(":="),
	LESS("<"),
	LESS_EQUAL("<="),
	GREATER(">"),
	GREATER_EQUAL(">="),
	LESS_LESS("<<"),
	GREATER_GREATER(">>"),
	LBRACKET("["),
	RBRACKET("]"),
	LPAREN("("),
	RPAREN(")"),
	LBRACE("{"),
	RBRACE("}"),
	DOT("."),
	DOT_DOT(".."),
	COMMA(","),
	COLON(":"),
	SEMI(";"),
	S_DOT_T_DOT("s.t."),
	/**
	 * Boundary: isKeywordOrIdentifier counts this kind and all after it, isKeyword only those
	 * after it.
	 */
	IDENTIFIER("<identifier>"),
	/**
	 * Keyword text is the constant name without KW_, case kept, so KW_alldiff gives alldiff and
	 * KW_IN gives IN, distinct from KW_in.
	 */
	KW_alldiff,
	KW_and,
	KW_arc,
	KW_atleast,
	KW_atmost,
	KW_binary,
	KW_break,
	/**
	 * Arguments are (startOnly, samplOnly); this one is SAMPL-only, so an AMPL-only
	 * IdentifierTable leaves it out.
	 */
	KW_bundles(false, true),
	KW_by,
	KW_card,
	KW_check,
	KW_circular,
	KW_close,
	KW_coeff,
	KW_commands,
	KW_complements,
	KW_continue,
	KW_count,
	KW_cover,
	KW_cross,
	KW_data,
	KW_default,
	KW_diff,
	KW_dimen,
	KW_display,
	KW_dist,
	KW_div,
	KW_delete,
	KW_drop,
	KW_else,
	/**
	 * (true, false) marks a kind as start-only without being SAMPL-only.
	 */
	KW_end(true, false),
	KW_exactly,
	KW_exists,
	KW_exit(true, false),
	KW_expand,
	KW_expectation(false, true), // SAMPL
	KW_first,
	KW_fix,
	KW_for,
	KW_forall,
	KW_from,
	KW_IN,
	KW_INOUT,
	KW_if,
	KW_implication,
	KW_implicationrev,
	KW_implicationboth,
	KW_in,
	KW_include,
	KW_integer,
	KW_interval,
	KW_last,
	KW_less,
	KW_let,
	KW_load,
	KW_LOCAL,
	KW_logical,
	KW_max,
	KW_maximize,
	KW_min,
	KW_minimize,
	KW_mod,
	KW_model,
	KW_multibranch(false, true), // SAMPL
	KW_net_in,
	KW_net_out,
	KW_next,
	KW_prev,
	KW_node,
	KW_not,
	KW_nway(false, true), // SAMPL
	KW_OUT,
	KW_obj,
	KW_objective,
	KW_option,
	KW_or,
	KW_ord,
	KW_ordered,
	KW_param,
	KW_print,
	KW_printf,
	KW_probability(false, true), // SAMPL
	KW_problem,
	KW_prod,
	KW_product,
	KW_purge,
	KW_q(true, false),
	KW_quit(true, false),
	KW_random(false, true), // SAMPL
	KW_read,
	KW_repeat,
	KW_reset,
	KW_restore,
	KW_scenarioset(false, true), // SAMPL
	KW_set,
	KW_setof,
	KW_shell,
	KW_solution,
	KW_solve,
	KW_stage(false, true), // SAMPL
	KW_subj,
	KW_subject,
	KW_suffix,
	KW_sum,
	KW_symbolic,
	KW_symdiff,
	KW_table,
	KW_then,
	KW_tlist,
	KW_to,
	KW_to_come,
	KW_tr("(tr)"),
	KW_tree(false, true), // SAMPL
	KW_twostage(false, true), // SAMPL
	KW_unfix,
	KW_union,
	KW_until,
	KW_var,
	KW_while,
	KW_within,
	KW_write,
	KW_xref,
	;

	private String str;
	private boolean startOnly;
	private boolean samplOnly;

	private static final int OPERATOR_START;
	private static final int OPERATOR_END;
	private static final int ID_START;

	static {
		// Computed after all constants exist, since enum constructors cannot read these static
		// fields.
		OPERATOR_START = PLUS.ordinal();
		OPERATOR_END = LBRACKET.ordinal();
		ID_START = IDENTIFIER.ordinal();
	}

	/**
	 * The prefix assert runs only with assertions enabled; substring(3) removes exactly the three
	 * characters of KW_.
	 */
	private TokenKind(boolean startOnly, boolean isSAMPLOnly) {
		String s = super.toString();
		assert(s.startsWith("KW_"));
		this.str = s.substring(3);
		this.startOnly = startOnly;
		this.samplOnly = isSAMPLOnly;
	}

	private TokenKind() {
		this(false, false);
	}

	/**
	 * Leaves startOnly and samplOnly at their default false.
	 */
	private TokenKind(String s) {
		this.str = s;
	}

	@Override
	public final String toString() {
		return str;
	}

	/**
	 * PLUS is the first operator; LBRACKET, the upper bound, is excluded and answers false.
	 */
	public final boolean isOperator() {
		return ordinal() >= OPERATOR_START && ordinal() < OPERATOR_END;
	}

	public final boolean isKeywordOrIdentifier() {
		return ordinal() >= ID_START;
	}

	public final boolean isKeyword() {
		return ordinal() > ID_START;
	}

	public final boolean isIdentifier() {
		return ordinal() == ID_START;
	}

	public final boolean isObject() {
		return this == NUMBER || this == STRING;
	}

	public final boolean isStartOnly() {
		return startOnly;
	}

	public final boolean isSAMPLOnly() {
		return samplOnly;
	}
}
