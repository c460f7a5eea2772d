package com.belvolix.blasttools.utils;

/**
 * RxJava2 不能发送 null，用它包装可能为 null 的值
 */
public class OptionalObj<T> {
    private final T value;

    public OptionalObj(T value) {
        this.value = value;
    }

    /**
     * @return 包装的值，可能为 null
     */
    public T getIncludeNull() {
        return value;
    }
}
