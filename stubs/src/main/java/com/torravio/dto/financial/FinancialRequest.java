package com.torravio.dto.financial;

import java.util.List;

/**
 * Stand-in for the platform's financial request, built by Detail.toFinancialRequest from the
 * records of the detail's table ITEMS (one item each, its account in field CCUENTA).
 */
public class FinancialRequest {

    private final List<ItemRequest> items;

    public FinancialRequest(List<ItemRequest> items) {
        this.items = items;
    }

    public List<ItemRequest> getItems() {
        return items;
    }
}
