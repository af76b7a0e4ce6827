/* Stand-in of the kd.bos form platform (a host program not available here): the record store, in memory, by entity
 * name and id, filled at start with the preset data of src/main/resources/presetdata.json. Records come back as
 * copies with every reference resolved to the current stored record; whole records, whatever the select list. */
package kd.bos.servicehelper;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, Map<String, DynamicObject>> STORE = new HashMap<>();

    static {
        // Unlike the platform helper, which reads from the database, this stub keeps records only
        // in a static in-memory map for as long as the class stays loaded. If the preset file is
        // missing or cannot be read, class initialization fails, and every later use of the helper
        // throws.
        try (Reader reader = new InputStreamReader(
                BusinessDataServiceHelper.class.getResourceAsStream("/presetdata.json"), StandardCharsets.UTF_8)) {
            Map<String, List<Map<String, Object>>> preset = new GsonBuilder()
                    .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                    .fromJson(reader, new TypeToken<Map<String, List<Map<String, Object>>>>() { }.getType());
            preset.forEach((entity, records) -> records.forEach(values -> {
                DynamicObject record = new DynamicObject(new DynamicObjectType(entity));
                values.forEach(record::set);
                save(record);
            }));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    /** The records matching every filter, ordered by "path" or "path desc". */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        Stream<DynamicObject> records = STORE.getOrDefault(entityName, Map.of()).values().stream()
                .map(BusinessDataServiceHelper::copy)
                .filter(record -> Arrays.stream(filters).allMatch(filter -> filter.test(record)));
        if (orderBy != null) {
            String[] order = orderBy.trim().split("\\s+");
            @SuppressWarnings({ "unchecked", "rawtypes" })
            Comparator<DynamicObject> comparator = Comparator.comparing(
                    record -> (Comparable) QFilter.valueOf(record, order[0]),
                    Comparator.nullsLast(Comparator.naturalOrder()));
            records = records.sorted(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        return records.toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] records = load(entityName, selectProperties, filters);
        return records.length == 0 ? null : records[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "", filters);
    }

    public static DynamicObject[] load(Object[] pkIds, DynamicObjectType type) {
        return load(type.getName(), "", new QFilter[] { new QFilter("id", "in", Arrays.asList(pkIds)) });
    }

    /** Stores a copy; a record without an id gets a new one. */
    public static void save(DynamicObject record) {
        Object id = record.getPkValue();
        if (id == null || "0".equals(id.toString())) {
            record.set("id", DB.genLongIds(record.getDynamicObjectType().getName(), 1)[0]);
        }
        STORE.computeIfAbsent(record.getDynamicObjectType().getName(), key -> new LinkedHashMap<>())
                .put(record.getPkValue().toString(), copy(record));
    }

    private static DynamicObject copy(DynamicObject record) {
        DynamicObject copy = new DynamicObject(record.getDynamicObjectType());
        record.getValues().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                ((DynamicObjectCollection) value).forEach(row -> rows.add(copy(row)));
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                DynamicObject stored = STORE.getOrDefault(ref.getDynamicObjectType().getName(), Map.of())
                        .get(String.valueOf(ref.getPkValue()));
                copy.set(name, copy(stored != null ? stored : ref));
            } else {
                copy.set(name, value);
            }
        });
        return copy;
    }
}
