/*
 * Declaration categories that Action.onDecl receives to say what is being declared.
 */
package tordarex.sampl.parser;

public enum DeclKind {
	SET, SCENARIOSET, PARAMETER, RANDOM, PROBABILITY,
	VARIABLE, ARC, OBJECTIVE, CONSTRAINT, NODE,
	PROBLEM,
	TABLE, TREE, SUFFIX,
}
