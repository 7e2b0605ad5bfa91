package com.adobe.fre;

/**
 * Stands in for the AIR runtime's FREObject: it holds one ActionScript value. Reading it as a kind
 * that it does not hold throws, as the runtime does.
 */
public class FREObject {
    private final Object value;

    private FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(boolean value) {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) {
        return new FREObject(value);
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public int getAsInt() {
        return as(Integer.class);
    }

    public String getAsString() {
        return as(String.class);
    }

    public boolean getAsBool() {
        return as(Boolean.class);
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }

    private <T> T as(Class<T> kind) {
        if (!kind.isInstance(this.value)) {
            throw new IllegalStateException("type mismatch: " + this.value + " is no " + kind.getSimpleName());
        }
        return kind.cast(this.value);
    }
}
