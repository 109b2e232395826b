package top.obnora.repository;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The page window a caller asks for.
 */
@Getter
@AllArgsConstructor
public class PaginationForm {
    /**
     * Rows to skip.
     */
    private final long drop;
    /**
     * Rows to return.
     */
    private final long take;
}
