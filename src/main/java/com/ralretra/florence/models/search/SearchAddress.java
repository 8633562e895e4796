/*
 * Serializable search reply: a list of entries that is null until assigned, plus a key string that
 * is empty by default.
 */
package com.ralretra.florence.models.search;

import java.io.Serializable;
import java.util.List;

public class SearchAddress implements Serializable {
    public List<SearchAddressEntity> results;
    public String key = "";
}
