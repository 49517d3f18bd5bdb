/*
 * Stand-in for the host platform's query filter. Only "=" is used: a property, or a dotted path such as
 * "project.id", equals a value; a reference property is compared by its pk.
 */
package kd.bos.orm.query;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.value = value;
    }

    /**
     * Values are compared as text, as the database compares a pk with its string form.
     */
    public boolean matches(DynamicObject object) {
        Object current = object;
        for (String part : property.split("\\.")) {
            current = current instanceof DynamicObject ? ((DynamicObject) current).get(part) : null;
        }
        if (current instanceof DynamicObject) {
            current = ((DynamicObject) current).getPkValue();
        }
        return current != null && value != null && current.toString().equals(value.toString());
    }
}
