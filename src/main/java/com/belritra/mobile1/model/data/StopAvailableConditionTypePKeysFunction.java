/*
 * Supplies a Function that maps each StopItemExceptionTypeMap to the Object returned by
 * Stop._lambda$getAvailableConditionTypePKeys$20, for use in a stream map step.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Function;

final class StopAvailableConditionTypePKeysFunction {
    static Function<StopItemExceptionTypeMap, Object> create() {
        return new Function<StopItemExceptionTypeMap, Object>() {
            @Override
            public Object apply(final StopItemExceptionTypeMap exceptionTypeMap) {
                return Stop._lambda$getAvailableConditionTypePKeys$20(exceptionTypeMap);
            }
        };
    }
}
