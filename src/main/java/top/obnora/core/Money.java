package top.obnora.core;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An amount of money in fen, stored as such.
 */
@Getter
@AllArgsConstructor
public class Money {
    private final long fen;
}
