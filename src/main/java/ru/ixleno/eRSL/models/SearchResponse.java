/*
 * Search response: the query, paging numbers, total hits, search time, found records, facet
 * results and a spelling replacement. SearchFacetResult nests through subresult, so facets form a
 * tree of any depth.
 */
package ru.ixleno.eRSL.models;

public class SearchResponse extends SearchResultItemBase {
    public String query;
    public int PageSize;
    public int PageNumber;
    public int TotalHits;
    public String SearchTime;
    public FindedRecord[] items;
    public SearchFacetResult[] SearchFacetResult;
    public AutoSpell AutoSpell;
    public String debugInfo;

    public class SearchFacetResult {
        public int value;
        public String label;
        public String labelLastComponent;
        public int numSubResults;
        public SearchFacetResult[] subresult;
    }

    public class AutoSpell {
        public String replacedString;
        public String newString;
    }
}
