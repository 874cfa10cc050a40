/*
 * Stand-in for the Strings helper of the maker's utils library, which no registry serves: fills
 * each {key} of a text with the value given for that key.
 */
package com.joanzapata.utils;

public final class Strings {

    private Strings() {
    }

    public static Builder format(String text) {
        return new Builder(text);
    }

    public static final class Builder {

        private String text;

        private Builder(String text) {
            this.text = text;
        }

        public Builder with(String key, Object value) {
            text = text.replace("{" + key + "}", String.valueOf(value));
            return this;
        }

        public String build() {
            return text;
        }
    }
}
