/*
 * Supplies a Function that maps each StopExceptionTypeMap to the Object returned by
 * Stop._lambda$getAvailableExceptionTypePKeys$19, for use in a stream map step.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Function;

final class StopAvailableExceptionTypePKeysFunction {
    static Function<StopExceptionTypeMap, Object> create() {
        return new Function<StopExceptionTypeMap, Object>() {
            @Override
            public Object apply(final StopExceptionTypeMap exceptionTypeMap) {
                return Stop._lambda$getAvailableExceptionTypePKeys$19(exceptionTypeMap);
            }
        };
    }
}
