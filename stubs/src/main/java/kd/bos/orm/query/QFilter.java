// Stand-in of the platform's query filter: "property cp value", joined with and/or from left to
// right. A trailing true compares with another field. The store evaluates it in memory
// (kd.bos.stub.QueryEngine).
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final boolean isField;
    private final Boolean constant;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    public QFilter(String property, String cp, Object value, boolean isField) {
        this(property, cp, value, isField, null);
    }

    private QFilter(String property, String cp, Object value, boolean isField, Boolean constant) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
        this.isField = isField;
        this.constant = constant;
    }

    /** The constant forms "1=1" and "1!=1". */
    public static QFilter of(String expression, Object... params) {
        String compact = expression.replace(" ", "");
        if ("1=1".equals(compact)) {
            return new QFilter(null, null, null, false, Boolean.TRUE);
        }
        if ("1!=1".equals(compact) || "1<>1".equals(compact) || "1=0".equals(compact)) {
            return new QFilter(null, null, null, false, Boolean.FALSE);
        }
        // Any other expression throws in this stub, unlike the platform's QFilter.of, which parses
        // a general filter expression and fills its ? marks from params.
        throw new UnsupportedOperationException("QFilter.of supports the constant forms only: " + expression);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean isField() {
        return isField;
    }

    /** TRUE or FALSE for the constant forms, else null. */
    public Boolean getConstant() {
        return constant;
    }

    /** Each joined filter as {"and" or "or", QFilter}, in the order joined. */
    public List<Object[]> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(constant != null ? constant.toString() : property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
