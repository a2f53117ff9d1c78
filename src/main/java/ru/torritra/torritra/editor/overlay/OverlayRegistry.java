/*
 * Gson factory that maps a base class to its registered subtypes through a label held in a field
 * of each JSON object. Register subtypes and labels with registerSubtype before handing the
 * factory to Gson: create copies the registrations into its own adapter maps when Gson first asks
 * for the base type, and a later registration is not seen by that adapter. Reading parses the
 * whole value into a tree, picks the delegate adapter by the label and converts the tree. Writing
 * picks the delegate by the value's exact runtime class and copies its tree to the output.
 */
package ru.torritra.torritra.editor.overlay;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes the subtypes of a base class by a type field that the classes themselves keep
 * (the field stays in the JSON, both ways). The label is the field's value as a string.
 */
public final class OverlayRegistry implements TypeAdapterFactory {
    /**
     * Only a type token whose raw type is exactly this class is handled; a subtype asked for
     * directly falls through to Gson's other factories.
     */
    private final Class<?> baseType;
    private final String typeField;
    /**
     * Maps each label to its subtype in registration order; a second registration under the same
     * label replaces the earlier class.
     */
    private final Map<String, Class<?>> labelToSubtype = new LinkedHashMap<>();

    private OverlayRegistry(Class<?> baseType, String typeField) {
        this.baseType = baseType;
        this.typeField = typeField;
    }

    public static OverlayRegistry of(Class<?> baseType, String typeField) {
        return new OverlayRegistry(baseType, typeField);
    }

    public OverlayRegistry registerSubtype(Class<?> type, String label) {
        labelToSubtype.put(label, type);
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(final Gson gson, TypeToken<R> type) {
        // Returning null tells Gson this factory does not handle the type, so Gson goes on to the
        // next factory.
        if (type.getRawType() != baseType) {
            return null;
        }
        final Map<String, TypeAdapter<?>> adapters = new LinkedHashMap<>();
        final Map<Class<?>, TypeAdapter<?>> adaptersByClass = new LinkedHashMap<>();
        for (Map.Entry<String, Class<?>> entry : labelToSubtype.entrySet()) {
            // getDelegateAdapter skips this factory, so each subtype gets Gson's ordinary adapter
            // rather than this one again.
            TypeAdapter<?> adapter = gson.getDelegateAdapter(this, TypeToken.get(entry.getValue()));
            adapters.put(entry.getKey(), adapter);
            // If one class is registered under two labels, both labels read, but writing uses the
            // adapter stored last for that class.
            adaptersByClass.put(entry.getValue(), adapter);
        }
        return new TypeAdapter<R>() {
            @Override
            public R read(JsonReader in) throws IOException {
                JsonElement element = Streams.parse(in);
                if (element.isJsonNull()) {
                    return null;
                }
                JsonElement label = element.getAsJsonObject().get(typeField);
                if (label == null) {
                    throw new JsonParseException("no field named " + typeField);
                }
                // getAsString lets a numeric label match too: a field holding 3 is looked up as
                // "3".
                TypeAdapter<?> adapter = adapters.get(label.getAsString());
                if (adapter == null) {
                    throw new JsonParseException("unknown subtype " + label.getAsString());
                }
                @SuppressWarnings("unchecked")
                R result = (R) adapter.fromJsonTree(element);
                return result;
            }

            @Override
            @SuppressWarnings("unchecked")
            public void write(JsonWriter out, R value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                // The lookup is by exact class, so an instance of an unregistered subclass of a
                // registered subtype ends up in the exception below.
                TypeAdapter<R> adapter = (TypeAdapter<R>) adaptersByClass.get(value.getClass());
                if (adapter == null) {
                    throw new JsonParseException("unregistered subtype " + value.getClass().getName());
                }
                JsonObject object = adapter.toJsonTree(value).getAsJsonObject();
                Streams.write(object, out);
            }
        };
    }
}
