package com.torravio.dto.financial;

/**
 * Stand-in for the platform's financial request item: the account it moves.
 */
public class ItemRequest {

    private final String account;

    public ItemRequest(String account) {
        this.account = account;
    }

    public String getAccount() {
        return account;
    }
}
