/* Stand-in of the kd.bos form platform (a host program not available here): a query condition, evaluated on records.
 * "=", "!=", "in", "not in" on a property path (a.b follows references, YEAR(x) is a date's year); a reference
 * compares by its id and values compare by their string form. and/or join further conditions, left to right. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(Boolean.TRUE);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        nests.add(new QFilter(property, cp, value));
        nestIsAnd.add(Boolean.FALSE);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    public boolean test(DynamicObject record) {
        String actual = key(valueOf(record, property));
        boolean result;
        // Only =, !=, in and not in are evaluated here. The kd.bos QFilter also takes other
        // compare types, such as > or like.
        switch (cp) {
            case "=":
            case "!=":
                result = actual.equals(key(value)) == "=".equals(cp);
                break;
            case "in":
            case "not in":
                result = ((Collection<?>) value).stream().anyMatch(v -> actual.equals(key(v))) == "in".equals(cp);
                break;
            default:
                throw new IllegalArgumentException("unsupported compare type " + cp);
        }
        for (int i = 0; i < nests.size(); i++) {
            result = nestIsAnd.get(i) ? result && nests.get(i).test(record) : result || nests.get(i).test(record);
        }
        return result;
    }

    /** The value at a property path of a record; null where the path breaks off. */
    public static Object valueOf(DynamicObject record, String path) {
        if (path.startsWith("YEAR(")) {
            Date date = (Date) valueOf(record, path.substring(5, path.length() - 1));
            if (date == null) {
                return null;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar.get(Calendar.YEAR);
        }
        Object current = record;
        for (String name : path.split("\\.")) {
            current = current instanceof DynamicObject ? ((DynamicObject) current).get(name) : null;
        }
        return current;
    }

    private static String key(Object value) {
        return String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
    }
}
