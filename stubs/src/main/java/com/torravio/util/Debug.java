/*
 * Writes debug text to an SLF4J logger at info level.
 */
package com.torravio.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's debug log.
 */
public final class Debug {

    private static final Logger log = LoggerFactory.getLogger(Debug.class);

    private Debug() {
    }

    public static void info(String text) {
        log.info(text);
    }
}
