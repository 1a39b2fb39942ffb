package com.valbevan.fusionreactor.plugin.observability.log.internal.shipper;

import com.valbevan.fusionreactor.plugin.observability.log.internal.model.FrLogDataType;

/**
 * Group shipping settings are stored as strings. DEFAULT_VALUE "false" means a group is not
 * shipped until it is configured.
 */
public interface ILogGroupConfig {
    /**
     * Property for config shipping of transaction logs.
     */
    String TRANSACTION_LOG_GROUP_PROPERTY = "log.shipping.transaction";

    /**
     * Property for config shipping of metric logs.
     */
    String METRIC_LOG_GROUP_PROPERTY = "log.shipping.metric";

    /**
     * Property for config shipping of support logs.
     */
    String SUPPORT_LOG_GROUP_PROPERTY = "log.shipping.support";

    /**
     * Default value for log shipping config.
     */
    String DEFAULT_VALUE = "false";

    /**
     * Gets the value of {@link #TRANSACTION_LOG_GROUP_PROPERTY}.
     *
     * @return the transaction log shipping setting
     */
    String getTransactionLogsShipping();

    /**
     * Gets the value of {@link #METRIC_LOG_GROUP_PROPERTY}.
     *
     * @return the metric log shipping setting
     */
    String getMetricLogsShipping();

    /**
     * Gets the value of {@link #SUPPORT_LOG_GROUP_PROPERTY}.
     *
     * @return the support log shipping setting
     */
    String getSupportLogsShipping();

    /**
     * Sets the property {@link #TRANSACTION_LOG_GROUP_PROPERTY}.
     *
     * @param value the value for the property
     */
    void setTransactionLogsShipping(String value);

    /**
     * Sets the property {@link #METRIC_LOG_GROUP_PROPERTY}.
     *
     * @param value the value for the property
     */
    void setMetricLogsShipping(String value);

    /**
     * Sets the property {@link #SUPPORT_LOG_GROUP_PROPERTY}.
     *
     * @param value the value for the property
     */
    void setSupportLogsShipping(String value);

    /**
     * Returns whether logs of the given data type should be shipped, based on the group settings
     * above.
     */
    boolean shouldShipLog(FrLogDataType frDataType);
}
