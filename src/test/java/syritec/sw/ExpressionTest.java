/*
 * Checks expressions in the sw package: how operations are built, simplified, copied and compared.
 * Expression_Operation keeps its operands as children of its expression node, which ops and op
 * read back. Building an operation merges an operand that is the same operation, as shown for Plus
 * and Multiply, and collapses some constant cases, as the operand counts show. Scope and Int
 * supply a parent branch and integer constants for the tests.
 */
package syritec.sw;

import static org.junit.Assert.*;

import org.junit.Test;

import syritec.sw.Expression_Operation.Operation;
import syritec.tree.AbstractBranch;

public class ExpressionTest {
    /**
     * Scope is a minimal branch named "top" that serves as the parent for named expressions and
     * their copies.
     */
    static class Scope extends AbstractBranch<String, Dynamic.Node, Dynamic.Branch> implements Dynamic.Branch {
        private static final long serialVersionUID = 1L;
        Scope() {super("top", null, -1, Dynamic.Node.class, Dynamic.Branch.class);}
    }

    /** An integer constant, which sw itself does not have. */
    static class Int extends Expression_ConstantString {
        /**
         * The integer is kept as its decimal text in the constant-string base. getInteger parses
         * it back, and copy rebuilds the constant from that value.
         */
        Int(final String _name, final Expression.Branch _parent, final int _value) {super(_name, _parent, "" + _value);}
        @Override public Integer getInteger() {return Integer.valueOf(this.getString());}
        @Override public Expression copy(final String _name, final Expression.Branch _parent) {return new Int(_name, _parent, this.getInteger());}
    }

    static Expression.Branch ops(final Expression e) {return (Expression.Branch)e.getExpressionNode();}
    /**
     * op reads the i-th operand from the child at index i of the operation's expression node.
     */
    static Expression op(final Expression e, final int i) {return ops(e).get(i).getValue().getExpression();}
    static Int i(final int v) {return new Int(null, null, v);}
    static Expression_Operation o(final Operation p, final Expression... e) {return new Expression_Operation(p, e);}

    @Test public void expressionsBuildCopyAndCompare() {
        final Scope top = new Scope();
        final Expression_ConstantString a = new Expression_ConstantString("a", top, "A");
        final Expression_ConstantString b = new Expression_ConstantString("b", top, "B");
        final Expression_Reference ra = new Expression_Reference(a.getDynamicNode());
        final Expression_NamedReference n = new Expression_NamedReference("n");
        // sum gets ra, n+b and a, and the inner Plus is merged into it, so it holds four operands:
        // ra, n, b and a.
        final Expression_Operation sum = new Expression_Operation("sum", top, Operation.Plus, ra, o(Operation.Plus, n, b), a);
        assertEquals(4, ops(sum).size());
        // sum has references among its operands and is not constant, while a Plus of two string
        // constants is.
        assertFalse(sum.isConstant());
        assertTrue(o(Operation.Plus, a, b).isConstant());
        final Expression copy = sum.copy("sum2", top);
        assertSame(top, copy.getDynamicNode().getParent());
        // The copy lands under top with the new name and compares the same in both directions.
        assertTrue(copy.isSame(sum) && sum.isSame(copy));
        assertTrue(op(copy, 0) instanceof Expression_Reference && op(copy, 1).isSame(n));
        final Expression eq = new Expression_Operation("eq", top, Operation.Eq, ra, b).copy("eq2", top);
        assertEquals(2, ops(eq).size());
        // An Eq with one operand must fail an assertion when it is built. This only happens when
        // the JVM runs with assertions enabled; otherwise fail() is reached.
        try {
            o(Operation.Eq, a);
        } catch (final AssertionError e) {
            return;
        }
        fail();
    }

    @Test public void flattening() {
        final Expression x = new Expression_NamedReference("x"), y = new Expression_NamedReference("y");
        // A Multiply inside a Multiply is merged, so x, y, y gives 3 operands.
        assertEquals(3, ops(o(Operation.Multiply, o(Operation.Multiply, x, y), y)).size());
        // A Multiply inside a Plus is a different operation and stays one operand, leaving 2.
        assertEquals(2, ops(o(Operation.Plus, x, o(Operation.Multiply, x, y))).size());
        // Minus is not merged either, so Minus(x, Minus(x, y)) keeps 2 operands; merging would
        // change its value.
        assertEquals(2, ops(o(Operation.Minus, x, o(Operation.Minus, x, y))).size());
        // After merging, the product holds a 0, and the whole product collapses to the single
        // constant 0.
        final Expression z = o(Operation.Multiply, x, o(Operation.Multiply, y, i(0)), y);
        assertEquals(1, ops(z).size());
        assertEquals(Integer.valueOf(0), op(z, 0).getInteger());
    }

    @Test public void identityAndOverride() {
        final Expression x = new Expression_NamedReference("x");
        // Adding 0 is dropped, leaving x as the only operand.
        final Expression identity = o(Operation.Plus, i(0), x);
        assertEquals(1, ops(identity).size());
        assertTrue(op(identity, 0).isSame(x));
        // Or with -1, which has all bits set, collapses to a single constant whatever x is. Xor
        // with -1 is kept, giving 2 operands.
        final Expression override = o(Operation.BitOr, x, i(-1), x);
        assertEquals(1, ops(override).size());
        assertNotNull(op(override, 0).getInteger());
        assertEquals(2, ops(o(Operation.BitXor, x, i(-1))).size());
    }

    @Test public void isSame() {
        final Scope top = new Scope();
        final Expression_ConstantString a = new Expression_ConstantString("a", top, "A");
        final Expression_ConstantString b = new Expression_ConstantString("b", top, "A");
        final Expression x = new Expression_NamedReference("x"), y = new Expression_NamedReference("y");
        // Constant strings compare by their text, so a and b match despite their different names;
        // named references compare by name.
        assertTrue(a.isSame(b) && x.isSame(new Expression_NamedReference("x")));
        assertFalse(x.isSame(y) || x.isSame(a) || a.isSame(new Expression_ConstantString("B")));
        assertFalse(x.isSame(new Expression_NamedReference((String) null)) || x.isSame(new Expression_NamedReference("r", top, top)));
        // The reference built from top matches one that is simply named "top", while the one named
        // "x" does not match it.
        assertTrue(new Expression_NamedReference("top").isSame(new Expression_NamedReference("r", top, top)));
        final Expression_Operation xy = o(Operation.Lt, x, y);
        // Both operand order and the operation count: x<y differs from y<x and from x>y.
        assertFalse(xy.isSame(o(Operation.Lt, y, x)) || xy.isSame(o(Operation.Gt, x, y)) || xy.isSame(x));
        final Expression_Operation sum = o(Operation.Plus, x, y);
        // The number of operands counts as well.
        assertFalse(sum.isSame(o(Operation.Plus, x, y, x)));
        final Expression ra = new Expression_Operation("r", top, Operation.Plus, new Expression_Reference(a.getDynamicNode()));
        final Expression rb = new Expression_Operation("s", top, Operation.Plus, new Expression_Reference(b.getDynamicNode()));
        // ra and rb point at different nodes, so they differ even though both nodes hold the text
        // "A". A copy of ra still points at a and matches.
        assertFalse(ra.isSame(rb));
        assertTrue(ra.isSame(ra.copy("t", top)));
    }
}
