/*
 * Builds a Consumer that passes one shared StringBuilder and each outside-window reason to
 * Stop._lambda$getAvailableOutsideServiceWindowReasons$7, so a whole stream writes into that
 * single builder.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Consumer;

final class OutsideServiceWindowReasonCollectConsumer {
    static Consumer<StopOutsideServiceWindowReasonTypeMap> create(final StringBuilder target) {
        return new Consumer<StopOutsideServiceWindowReasonTypeMap>() {
            @Override
            public void accept(final StopOutsideServiceWindowReasonTypeMap outsideWindowReason) {
                Stop._lambda$getAvailableOutsideServiceWindowReasons$7(target, outsideWindowReason);
            }
        };
    }
}
