/*
 * Builds a Consumer of item PKeys that passes each key, with the captured palletId, to the bound
 * stop's _lambda$updatePalletForItems$14.
 */
package com.belritra.mobile1.model.data;

import com.annimon.stream.function.Consumer;

final class StopPalletItemsUpdateConsumer {
    static Consumer<Long> create(final Stop stop, final String palletId) {
        return new Consumer<Long>() {
            @Override
            public void accept(final Long PKey) {
                stop._lambda$updatePalletForItems$14(palletId, PKey);
            }
        };
    }
}
