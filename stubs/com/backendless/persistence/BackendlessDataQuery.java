/* Stand-in for the Backendless SDK's query: a where clause and query options. */
package com.backendless.persistence;

public class BackendlessDataQuery {

    private String whereClause;
    private QueryOptions queryOptions = new QueryOptions();

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public void setQueryOptions(QueryOptions queryOptions) {
        this.queryOptions = queryOptions;
    }

    public QueryOptions getQueryOptions() {
        return queryOptions;
    }
}
