// Stand-in for the host platform: JSON by fields (getters never run), using Jackson.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public final class SerializationUtils {
    private static final ObjectMapper MAPPER = newMapper();
    private static final ObjectMapper MAPPER2 = newMapper();

    private SerializationUtils() {
    }

    private static ObjectMapper newMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // Null fields are left out; map entries are kept as they are.
        mapper.setDefaultPropertyInclusion(
                JsonInclude.Value.construct(JsonInclude.Include.NON_NULL, JsonInclude.Include.ALWAYS));
        return mapper;
    }

    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new KDException(e, BosErrorCode.systemError, "cannot write JSON: " + e.getOriginalMessage());
        }
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new KDException(e, BosErrorCode.systemError, "cannot read JSON: " + e.getOriginalMessage());
        }
    }

    /** An ArrayList of the given element type. */
    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(ArrayList.class, type));
        } catch (JsonProcessingException e) {
            throw new KDException(e, BosErrorCode.systemError, "cannot read JSON: " + e.getOriginalMessage());
        }
    }

    /** A mapper set up like the one above, for callers that build their own types. */
    public static ObjectMapper getObjectMapper2() {
        return MAPPER2;
    }
}
