/*
 * Stand-in for the host platform's database: the stored objects of every entity, in memory. It hands out
 * copies, so that a change is stored only when it is saved.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();

    private static long nextId = 1000L;

    /**
     * Stores a copy of the object under its entity and pk; an object without a pk is given one.
     */
    public static synchronized void save(DynamicObject object) {
        if (object.getPkValue() == null) {
            object.set("id", nextId++);
        }
        TABLES.computeIfAbsent(object.getEntityName(), name -> new LinkedHashMap<>())
            .put(object.getPkValue().toString(), object.copy());
    }

    /**
     * Copies of the stored objects that match every filter, in the order "property [asc|desc]" when
     * one is given, else in the order they were first stored.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static synchronized List<DynamicObject> find(String entityName, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject stored : TABLES.getOrDefault(entityName, Map.of()).values()) {
            if (Arrays.stream(filters).allMatch(filter -> filter.matches(stored))) {
                found.add(stored.copy());
            }
        }
        if (orderBy != null) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> comparator = Comparator.comparing(
                object -> (Comparable) object.get(order[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
            found.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        return found;
    }
}
