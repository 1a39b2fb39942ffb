/*
 * Categories of log source, one stamped on each entry.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.model;

public enum FrLogDataType {
    DEFAULT,
    METRIC,
    TRANSACTION,
    SUPPORT,
    UNDEFINED
}
