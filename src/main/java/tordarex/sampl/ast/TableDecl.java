package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

import java.util.Collections;
import java.util.List;

/**
 * Model table declaration.
 */
public class TableDecl extends Decl {

    /**
     * The list fields start empty rather than null, so getters return an empty list until a setter
     * runs.
     */
    private List<Expr> strings = Collections.emptyList();
    /**
     * keySet, direction and inExpr stay null until setKeySpec is called.
     */
    private Expr keySet;
    private Direction direction;
    private List<Expr> keyCols = Collections.emptyList();
    private Expr inExpr;
    private boolean hasSetNames;
    private List<ColGroup> dataCols = Collections.emptyList();

    /**
     * Creates a new table declaration.
     */
    public TableDecl(int start, String name) {
        super(start, Types.TABLE, name);
    }

    /**
     * Gets the table strings.
     */
    public List<Expr> getStrings() {
        return strings;
    }

    /**
     * Sets the strings for the table.
     */
    public void setStrings(List<Expr> strings) {
        // The list is stored as given, so a null argument makes getStrings return null.
        this.strings = strings;
    }

    /**
     * Gets the table key set.
     */
    public Expr getKeySet() {
        return keySet;
    }

    /**
     * Gets the table key direction.
     */
    public Direction getDirection() {
        return direction;
    }

    /**
     * Gets the table key columns.
     */
    public List<Expr> getKeyCols() {
        return keyCols;
    }

    /**
     * Gets the expression in the IN clause.
     */
    public Expr getInExpr() {
        return inExpr;
    }

    public boolean hasSetNames() {
        return hasSetNames;
    }

    /**
     * Sets the table key specification.
     */
    public void setKeySpec(Expr keySet, Direction direction, List<Expr> keyCols,
        Expr inExpr, boolean hasSetNames) {
        this.keySet = keySet;
        this.direction = direction;
        this.keyCols = keyCols;
        this.inExpr = inExpr;
        this.hasSetNames = hasSetNames;
    }

    /**
     * Gets the table data columns.
     */
    public List<ColGroup> getDataCols() {
        return dataCols;
    }

    /**
     * Sets the table data columns.
     */
    public void setDataCols(List<ColGroup> cols) {
        this.dataCols = cols;
    }

    @Override
    public String getClassName() {
        return "TableMap";
    }

    @Override
    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }
}
