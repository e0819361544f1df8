/* Stand-in for the Backendless SDK's query options: page size (10 unless set) and sort options. */
package com.backendless.persistence;

import java.util.ArrayList;
import java.util.List;

public class QueryOptions {

    private int pageSize = 10;
    private int offset = 0;
    private final List<String> sortBy = new ArrayList<>();

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getOffset() {
        return offset;
    }

    /** Such as "created desc". */
    public void addSortByOption(String sortBy) {
        this.sortBy.add(sortBy);
    }

    public List<String> getSortBy() {
        return sortBy;
    }
}
