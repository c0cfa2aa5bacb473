package com.torravio.common.exception;

import java.text.MessageFormat;

/**
 * Stand-in for the platform's business exception: an unchecked error with a readable code.
 */
public class TorravioException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String code;

    public TorravioException(String code, String message, Object[] params) {
        super(MessageFormat.format(message, params));
        this.code = code;
    }

    public TorravioException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
