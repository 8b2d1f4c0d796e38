// Stand-in for the host platform: a text in the current language; its JSON form is the plain text.
package kd.bos.dataentity.entity;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public class LocaleString {
    @JsonValue
    private final String localeValue;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public LocaleString(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocaleString && Objects.equals(localeValue, ((LocaleString) other).localeValue);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(localeValue);
    }

    @Override
    public String toString() {
        return localeValue;
    }
}
