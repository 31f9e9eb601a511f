package ru.alrelia.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.alrelia.data.GenericStream;

/**
 * Gson adapter that keeps the concrete class of a GenericStream: it is written as
 * {"class": name, "data": fields} and read back as the same class. The saved downloads need it for
 * LoadedItem.stream.
 */
public class GenericStreamAdapter implements JsonSerializer<GenericStream>, JsonDeserializer<GenericStream> {
    private static final String CLASS = "class";
    private static final String DATA = "data";

    @Override
    public JsonElement serialize(GenericStream src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        result.addProperty(CLASS, src.getClass().getName());
        // The concrete class has no adapter of its own, so Gson writes its fields by reflection.
        result.add(DATA, context.serialize(src, src.getClass()));
        return result;
    }

    @Override
    public GenericStream deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        String className = object.get(CLASS).getAsString();
        try {
            return context.deserialize(object.get(DATA), Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new JsonParseException(e);
        }
    }
}
