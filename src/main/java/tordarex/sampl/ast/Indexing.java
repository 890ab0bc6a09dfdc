/*
 * Expression node for a set-builder indexing: a list of parts and an optional condition, printed
 * as {parts: condition}. It can also record which part, and which position inside it, holds a
 * scenario set, and copyWithoutScenarioSet uses that record to build a reduced indexing without
 * that part.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.SetType;
import tordarex.sampl.types.Type;

import java.util.ArrayList;
import java.util.List;

public class Indexing extends Expr
{
	private List<Expr> parts;
	private Expr condition;
	private int scenarioPartIndex;
	private int scenarioSubIndex;

	public Indexing(int start, int end, Type type, List<Expr> parts, Expr condition)
	{
		super(start, end, type);
		this.parts = parts; 
		this.condition = condition;
		// -1 in both means no scenario index is recorded, which is what hasScenarioIndex tests.
		this.scenarioPartIndex = -1;
		this.scenarioSubIndex = -1;
	}

	public int getNumParts()
	{
		return parts.size();
	}

	public List<Expr> getParts()
	{
		return parts;
	}

	public Expr getPart(int i)
	{
		return parts.get(i);
	}

	public Expr getCondition()
	{
		return condition;
	}

	public boolean hasScenarioIndex()
	{
		return scenarioPartIndex >= 0;
	}

	public int getScenarioPartIndex()
	{
		return scenarioPartIndex;
	}

	public int getScenarioSubIndex()
	{
		return scenarioSubIndex;
	}

	public void setScenarioIndices(int partIndex, int subIndex)
	{
		this.scenarioPartIndex = partIndex;
		this.scenarioSubIndex = subIndex;
	}

	public Indexing copyWithoutScenarioSet()
	{
		// Removing the only part would leave nothing, so null is returned instead of a copy.
		if (this.parts.size() == 1)
			return null;
		List<Expr> parts = new ArrayList<>(this.parts);
		parts.remove(this.scenarioPartIndex);
		// The copy drops one dimension: if this indexing's dimension is 3, the copy is typed
		// SetType.get(2); it keeps the span and condition and starts with no scenario index
		// recorded.
		Type type = SetType.get(this.getDimension() - 1);
		return new Indexing(this.getStart(), this.getEnd(), type, parts, this.condition);
	}

	@Override
	public void format(StringBuilder sb)
	{
		sb.append('{');
		formatList(sb, parts);
		if (condition != null)
		{
			sb.append(": ");
			condition.format(sb);
		}
		sb.append('}');
	}

	@Override
	public void accept(ExprVisitor visitor)
	{
		visitor.visit(this);
	}
}
