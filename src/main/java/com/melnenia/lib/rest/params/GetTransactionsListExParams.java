/*
 * Immutable holder of the credentials, paging window and filters for a transaction list request,
 * with value equality. equals compares all six fields, using TextUtils.equals so that two null
 * strings match. hashCode hashes the same six values, so equal instances always hash equally.
 */
package com.melnenia.lib.rest.params;

import android.text.TextUtils;

/**
 * Параметры запроса списка транзакций: страница (offset, count) и фильтры.
 */
public class GetTransactionsListExParams {

    private String login;
    private String password;
    /**
     * Offset and count are stored as given; nothing here checks that they are non-negative.
     */
    private int offset;
    private int count;
    private boolean withoutRefunds;
    private String searchText;

    public GetTransactionsListExParams(String login, String password, int offset, int count, boolean withoutRefunds, String searchText) {
        this.login = login;
        this.password = password;
        this.offset = offset;
        this.count = count;
        this.withoutRefunds = withoutRefunds;
        this.searchText = searchText;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public int getOffset() {
        return offset;
    }

    public int getCount() {
        return count;
    }

    public boolean isWithoutRefunds() {
        return withoutRefunds;
    }

    public String getSearchText() {
        return searchText;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GetTransactionsListExParams)) return false;
        GetTransactionsListExParams p = (GetTransactionsListExParams) o;
        return offset == p.offset && count == p.count && withoutRefunds == p.withoutRefunds
                && TextUtils.equals(login, p.login) && TextUtils.equals(password, p.password)
                && TextUtils.equals(searchText, p.searchText);
    }

    @Override
    public int hashCode() {
        // Primitives are boxed into the array, so a change in any field that equals compares also
        // changes the hash.
        return java.util.Arrays.hashCode(new Object[]{login, password, offset, count, withoutRefunds, searchText});
    }
}
