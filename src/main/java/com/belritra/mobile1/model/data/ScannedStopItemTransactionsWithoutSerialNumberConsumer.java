/*
 * Builds a Consumer over Stop that passes the same target list with every stop to
 * Stop._lambda$getScannedStopItemTransactionsWithoutSerialNumber$5.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Consumer;

import java.util.List;

final class ScannedStopItemTransactionsWithoutSerialNumberConsumer {
    static Consumer<Stop> create(final List target) {
        return new Consumer<Stop>() {
            @Override
            public void accept(final Stop stop) {
                Stop._lambda$getScannedStopItemTransactionsWithoutSerialNumber$5(target, stop);
            }
        };
    }
}
