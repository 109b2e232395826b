package top.obnora.repository;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One page of rows and the total count of rows the unpaged query gives.
 */
@Getter
@AllArgsConstructor
public class PaginationData<T> {
    private final long count;
    private final List<T> data;
}
