package top.obnora.core;

import lombok.AllArgsConstructor;
import lombok.Getter;

public final class Units {
    private Units() {
    }

    /**
     * An amount of money in fen.
     */
    @Getter
    @AllArgsConstructor
    public static class Money {
        private final long fen;
    }

    /**
     * A weight in grams.
     */
    @Getter
    @AllArgsConstructor
    public static class Weight {
        private final long g;
    }
}
