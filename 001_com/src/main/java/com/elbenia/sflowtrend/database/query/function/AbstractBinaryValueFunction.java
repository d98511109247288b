/*
 * Represents a two-operand arithmetic value function: subclasses supply createBinary to build an
 * instance and combine to compute the long result. The operand constructor rejects operands whose
 * units differ and works out one shared decimal scale, plus a power-of-ten factor per operand that
 * lifts its raw value to that scale. At evaluation each operand's raw long is read from the
 * Counter, multiplied by its factor and passed to combine together with the counter's own value.
 * Labels, keys, flags and sources all merge the two operands, and the unit is taken from the left
 * operand.
 */
package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query.Counter;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueUnit;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class AbstractBinaryValueFunction extends AbstractLongValueFunction {

    /**
     * Operands are null in instances built by the three-argument constructor; create and withArgs
     * still work on such an instance, and getLabel then returns the bare signature.
     */
    private ValueExpression left, right;
    /**
     * commonScale is the larger operand scale; leftScale and rightScale are the multipliers that
     * bring each operand up to it.
     */
    private int leftScale, rightScale, commonScale;
    private int hashValue;

    protected AbstractBinaryValueFunction(LocalisedString description, String leftArgName, String rightArgName) {
        super(description, false, leftArgName, rightArgName);

        // Name-only hash for instances without operands; the operand constructor replaces it.
        hashValue = getName2().hashCode();
    }

    protected AbstractBinaryValueFunction(
        LocalisedString description,
        ValueExpression left,
        ValueExpression right,
        String leftArgName,
        String rightArgName)
        throws IllegalParameterException
    {
        this(description, leftArgName, rightArgName);

        this.left = left;
        this.right = right;

        // Units must match exactly, because the result reports the left unit as the unit of both.
        if (!left.getUnit().equals(right.getUnit())) {
            throw new IllegalParameterException(
                "AbstractBinaryValueFunction.AbstractBinaryValueFunction",
                ServerResource.queryParamUnitsMismatch,
                getName2(), left.getName(), right.getName());
        }

        // XOR gives swapped operands the same hash; equals still tells them apart by position.
        hashValue = getName2().hashCode() ^ left.hashCode() ^ right.hashCode();

        this.commonScale = Math.max(left.getScale(), right.getScale());

        // The scale factors depend on commonScale, so they must be computed after it is set.
        this.leftScale = scaleFor(left);
        this.rightScale = scaleFor(right);
    }

    @Override
    public AbstractFunction create(LocalisedString description, List<Object> args) throws IllegalParameterException {
        if (args.size() == 2) {
            Object leftObj = args.get(0);
            Object rightObj = args.get(1);

            if (leftObj instanceof ValueExpression && rightObj instanceof ValueExpression) {
                return createBinary(description, (ValueExpression) leftObj, (ValueExpression) rightObj);
            } else {
                // Reports whichever argument is not a ValueExpression, checking the left one
                // first.
                rejectValueArgument("create", leftObj instanceof ValueExpression ? rightObj : leftObj);
            }
        } else {
            throwArgCount("create");
        }

        return null;
    }

    @Override
    public AbstractFunction withArgs(List<Object> args) throws IllegalParameterException {
        // A leading String is taken as a resource key for the description; for example ["key", a,
        // b] builds the description from "key" and calls create with [a, b].
        if (!(args.get(0) instanceof String)) {
            return create(null, args);
        } else {
            return create(
                new LocalisedString(ServerResource.class, (String) args.get(0)),
                args.subList(1, args.size()));
        }
    }

    /**
     * Example: if the left scale is 2 and the right scale is 0, commonScale is 2, so this returns
     * 1 for the left and 10^2 = 100 for the right, and a right value of 5 becomes 500.
     */
    private int scaleFor(ValueExpression expression) {
        int currentScale = expression.getScale();

        if (currentScale == this.commonScale) {
            return 1;
        } else {
            return (int) Math.pow(10d, this.commonScale - currentScale);
        }
    }

    protected abstract AbstractBinaryValueFunction createBinary(LocalisedString description, ValueExpression left, ValueExpression right) throws IllegalParameterException ;

    protected abstract long combine(long left, long right, long counter);

    @Override
    public long evaluateLong(Counter counter) throws QueryUnknownFieldException {
        // Both operands are lifted to commonScale before combine sees them, so subclasses can add
        // or compare them directly.
        return combine(
            counter.getValueFor(this.left) * this.leftScale,
            counter.getValueFor(this.right) * this.rightScale,
            counter.getLongValue());
    }

    @Override
    public int getScale() {
        return commonScale;
    }

    @Override
    public String getLabel(Locale locale) {
        if (this.left != null && this.right != null) {
            StringBuilder sb = new StringBuilder(getName2());

            sb.append('(');
            appendLabel(locale, sb)
                .append(this.left.getLabel(locale))
                .append(", ")
                .append(this.right.getLabel(locale))
                .append(')');

            return sb.toString();
        } else {
            return describeSignature();
        }
    }

    @Override
    public Set<SFlowField> getKeys() {
        Set<SFlowField> keys = this.left.getKeys();
        keys.addAll(this.right.getKeys());
        return keys;
    }

    @Override
    public ValueUnit getUnit() {
        return this.left.getUnit();
    }

    @Override
    public Set<ValueField> getFlags() {
        Set<ValueField> mask = this.left.getFlags();
        mask.addAll(this.right.getFlags());
        return mask;
    }

    @Override
    public Set<AccumulatorFunction> getSources() {
        // Copies the left sources into a new set before adding the right ones.
        Set<AccumulatorFunction> accums0 = new HashSet<AccumulatorFunction>(this.left.getSources());

        accums0.addAll(this.right.getSources());

        return accums0;
    }

    @Override public int hashCode() {
        return hashValue;
    }

    @Override public boolean equals(Object o) {
        if (o instanceof AbstractBinaryValueFunction) {
            AbstractBinaryValueFunction ef = (AbstractBinaryValueFunction) o;

            // Operands are compared by position and null-safely, alongside the function name.
            return getName2().equals(ef.getName2()) &&
                    (this.left != null ? this.left.equals(ef.left) : ef.left == null) &&
                    (this.right != null ? this.right.equals(ef.right) : ef.right == null);
        }

        return false;
    }

}
