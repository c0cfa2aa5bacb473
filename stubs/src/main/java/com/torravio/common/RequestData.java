package com.torravio.common;

import com.torravio.dto.management.Detail;

/**
 * Stand-in for the platform's request data: the detail of the request that this thread runs.
 */
public final class RequestData {

    private static final ThreadLocal<Detail> DETAIL = new ThreadLocal<Detail>();

    private RequestData() {
    }

    public static Detail getDetail() {
        return DETAIL.get();
    }

    public static void setDetail(Detail detail) {
        DETAIL.set(detail);
    }
}
